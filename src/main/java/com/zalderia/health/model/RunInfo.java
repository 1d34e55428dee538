/*
 * Holds one workout's summary; makeKmh fills kmh and ps from runTime and desSize.
 */
package com.zalderia.health.model;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

//一次运动记录, 轨迹点按 listUuid 另存
public class RunInfo implements Serializable {
    public String listUuid = UUID.randomUUID().toString();
    public String timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
    //运动类型
    public int type;
    //平均心率
    public int heartTimes;
    //秒
    public int runTime;
    //公里
    public float desSize;
    public float kmh;
    //配速 分'秒"
    public String ps = "0'0\"";

    /**
     * Speed is km × 3600 / s, and pace is seconds per km. For example, 5 km in 1800 s gives 10
     * km/h and 360 s, shown as 6'0". Either value keeps its old content when its divisor is zero.
     */
    public void makeKmh() {
        if (runTime > 0) {
            kmh = desSize * 3600 / runTime;
        }
        if (desSize > 0) {
            int secs = (int) (runTime / desSize);
            ps = (secs / 60) + "'" + (secs % 60) + "\"";
        }
    }
}
