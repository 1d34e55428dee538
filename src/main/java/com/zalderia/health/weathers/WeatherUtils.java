/*
 * Obtains a one-shot device location through the AMap client, uses the reported city to fetch a
 * weather JSON document over HTTP, parses today's forecast into a WeatherInfo, and packs it into a
 * byte packet sent over BLE. Everything starts from weatherFunction; the listener continues the
 * chain, and the OkHttp callback runs parsing and sending on OkHttp's worker thread. The HTTP
 * client, location client and location option are static and shared across calls.
 */
package com.zalderia.health.weathers;

import android.text.TextUtils;
import android.util.Log;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.zalderia.health.MyApplication;
import com.zalderia.health.service.MyBleService;
import com.zalderia.health.tools.BleHandler;
import com.zalderia.health.tools.Tools;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WeatherUtils {

    /**
     * Built lazily on the first getWeather call with 10-second connect and read timeouts, then
     * reused for every later request.
     */
    private static OkHttpClient client;
    // 天气源地址 (%s = 城市)
    public static String weatherUrl = "http://wthrcdn.etouch.cn/weather_mini?city=%s";

    /**
     * Created in weatherFunction and set back to null by the listener after a successful fix, so
     * the next weatherFunction call builds a fresh client; the option object is kept and reused.
     */
    private static AMapLocationClient mlocationClient = null;
    private static AMapLocationClientOption mLocationOption = null;
    private static AMapLocationListener mListener = new AMapLocationListener() {

        @Override
        public void onLocationChanged(AMapLocation aMapLocation) {
            // An error code of 0 is success. On failure the error is only logged and the client is
            // left running rather than destroyed.
            if (null != aMapLocation && aMapLocation.getErrorCode() == 0) {

                try {
                    // The HTTP request is enqueued asynchronously, so this catch covers only
                    // building and enqueuing it, not the response handling.
                    getWeather(aMapLocation.getCity());
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Destroying the client after the first good fix is what makes each
                // weatherFunction call a single lookup.
                if (mlocationClient != null) {
                    // 停止定位
                    mlocationClient.stopLocation();
                    // 销毁定位客户端
                    mlocationClient.onDestroy();
                    mlocationClient = null;
                }

            } else if (aMapLocation != null) {
                String errText = "定位失败," + aMapLocation.getErrorCode() + ": " + aMapLocation.getErrorInfo();
                Log.e("AmapErr", errText);
            }
        }
    };

    public static void weatherFunction() {
        if (mlocationClient == null) {
            mlocationClient = new AMapLocationClient(MyApplication.getInstance());
        }

        if(mLocationOption == null){
            mLocationOption = new AMapLocationClientOption();
        }

        //设置定位回调监听
        mlocationClient.setLocationListener(mListener);
        //设置高精度定位模式
        mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        //设置单次定位
        mLocationOption.setOnceLocationLatest(true);
        //设置定位参数
        mlocationClient.setLocationOption(mLocationOption);

        // 停止定位
        mlocationClient.stopLocation();
        // 启动定位
        mlocationClient.startLocation();

    }

    private static void getWeather(String city) {
        // The city name is inserted as-is in place of %s in the query string.
        String Url = String.format(weatherUrl, city);

        if(client == null) {
            client = new OkHttpClient.Builder()
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .readTimeout(10, TimeUnit.SECONDS)
                    .build();
        }

        Request requestPost = new Request.Builder()
                .url(Url)
                .get()
                .build();

        Call call = client.newCall(requestPost);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("getWeather", "request fail!");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // A null result from parseWeather skips sending, so an unparseable body produces
                // no BLE traffic.
                String string = response.body().string();
                Log.d("getWeather", string);

                WeatherInfo weatherInfo = parseWeather(string);
                if (weatherInfo != null) {
                    sendToDevice(weatherInfo);
                }
            }
        });
    }

    // 数据包: 头 + 日期, 之后每项以 {0x00, 序号} 开头, 以 0x00 结尾
    private static void sendToDevice(WeatherInfo weatherInfo) {

        // Layout: these 3 header bytes, the date, then five fields each prefixed by {0x00, n} for
        // n = 1..5, then one closing 0x00. With a 3-byte date and 2-byte fields that is
        // 3+3+5×(2+2)+1 = 27 bytes before Tools.makeSend.
        byte[] head = new byte[]{0x03, 0x0d, 0x00};
        byte[] weatherData = null;
        byte[] weatherIndex1 = new byte[]{0x00, 0x01};
        byte[] weatherIndex2 = new byte[]{0x00, 0x02};
        byte[] weatherIndex3 = new byte[]{0x00, 0x03};
        byte[] weatherIndex4 = new byte[]{0x00, 0x04};
        byte[] weatherIndex5 = new byte[]{0x00, 0x05};
        byte[] weatherIndex6 = new byte[]{0x00};

        try {
            weatherData = MyBleService.byteMerger(head, weatherInfo.getDate().getBytes("utf-8"));
            weatherIndex1 = MyBleService.byteMerger(weatherIndex1, weatherInfo.getHighTemp().getBytes("utf-8"));
            weatherIndex2 = MyBleService.byteMerger(weatherIndex2, weatherInfo.getLowTemp().getBytes("utf-8"));
            weatherIndex3 = MyBleService.byteMerger(weatherIndex3, weatherInfo.getFengXiang().getBytes("utf-8"));
            weatherIndex4 = MyBleService.byteMerger(weatherIndex4, weatherInfo.getFengLi().getBytes("utf-8"));
            weatherIndex5 = MyBleService.byteMerger(weatherIndex5, weatherInfo.getType().getBytes("utf-8"));

            byte[] weatherData2 = MyBleService.byteMerger(weatherData, weatherIndex1);
            byte[] weatherData3 = MyBleService.byteMerger(weatherData2, weatherIndex2);
            byte[] weatherData4 = MyBleService.byteMerger(weatherData3, weatherIndex3);
            byte[] weatherData5 = MyBleService.byteMerger(weatherData4, weatherIndex4);
            byte[] weatherData6 = MyBleService.byteMerger(weatherData5, weatherIndex5);
            byte[] weatherData7 = MyBleService.byteMerger(weatherData6, weatherIndex6);

            // The assembled packet is passed through Tools.makeSend, and that result is what goes
            // to the BLE handler.
            weatherData7 = Tools.makeSend(weatherData7);

            BleHandler.getInstance(MyApplication.getInstance()).sendMsg(weatherData7);

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only the first forecast entry is read. The method returns null for an empty body or when any
     * key is missing or of the wrong type, since getJSONObject/getString throw JSONException.
     */
    private static WeatherInfo parseWeather(String body) {
        WeatherInfo weatherInfo = null;
        if (!TextUtils.isEmpty(body)) {
            try {
                weatherInfo = new WeatherInfo();

                JSONObject weatherJson = new JSONObject(body);
                JSONObject data = weatherJson.getJSONObject("data");
                JSONArray forecast = data.getJSONArray("forecast");
                JSONObject weatherForecast = forecast.getJSONObject(0);

                /*今天的天气情况*/
                weatherInfo.setDate(weatherForecast.getString("date"));/*日期*/
                weatherInfo.setHighTemp(weatherForecast.getString("high"));/*最高气温*/
                weatherInfo.setLowTemp(weatherForecast.getString("low"));/*最低气温*/
                weatherInfo.setFengXiang(weatherForecast.getString("fengxiang"));/*风向*/
                weatherInfo.setFengLi(parseFengLi(weatherForecast.getString("fengli")));/*风力*/
                weatherInfo.setType(weatherForecast.getString("type"));/*天气情况*/

            } catch (JSONException e) {
                e.printStackTrace();
                weatherInfo = null;
            }
        }
        return weatherInfo;
    }

    // 取出方括号中的内容, 支持嵌套
    private static String parseFengLi(String fengli) {
        String ret = "";
        if (!TextUtils.isEmpty(fengli)) {
            Pattern pt = Pattern.compile("(?<=\\[)(\\S+)(?=\\])");
            Matcher mc = pt.matcher(fengli);
            while (mc.find()) {
                // Each recursion strips one bracket level; when the inner text has no further
                // brackets the match itself is used. With several matches, the last one overwrites
                // ret.
                if (!TextUtils.isEmpty(parseFengLi(mc.group()))) {
                    ret = parseFengLi(mc.group());
                } else {
                    ret = mc.group();
                }
            }
        }
        return ret;
    }
}
