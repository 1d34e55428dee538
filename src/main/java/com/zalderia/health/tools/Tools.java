package com.zalderia.health.tools;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.amap.api.maps2d.model.LatLng;
import com.zalderia.health.MyApplication;
import com.zalderia.health.R;
import com.zalderia.health.model.PhoneModel;
import com.zalderia.health.model.RunInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * Static helpers: watch frames, messages, files and the settings and records kept in the
 * "smartam" preferences file.
 */
public class Tools {

    /** App data folder, ending with a separator. */
    public static String BasePath = basePath();

    private static String basePath() {
        File dir = null;
        if (MyApplication.getInstance() != null) {
            dir = MyApplication.getInstance().getExternalFilesDir(null);
        }
        if (dir == null) {
            dir = new File(Environment.getExternalStorageDirectory(), "health");
        }
        return dir.getAbsolutePath() + File.separator;
    }

    // ---------------------------------------------------------------- frames

    /**
     * Frames a command [group, id, params...] as [group, id, lenLo, lenHi, params..., crcLo, crcHi],
     * len being the total frame length. An empty command gives just the length and the check.
     */
    public static byte[] makeSend(byte[] cmd) {
        int head = Math.min(cmd.length, 2);
        int len = cmd.length + 4;
        byte[] frame = new byte[len - 2];
        System.arraycopy(cmd, 0, frame, 0, head);
        frame[head] = (byte) len;
        frame[head + 1] = (byte) (len >> 8);
        System.arraycopy(cmd, head, frame, head + 2, cmd.length - head);
        return makeCRC16(frame);
    }

    /** data followed by its CRC-16/MODBUS, low byte first. */
    public static byte[] makeCRC16(byte[] data) {
        int crc = 0xFFFF;
        for (byte b : data) {
            crc ^= b & 0xFF;
            for (int i = 0; i < 8; i++) {
                crc = (crc & 1) != 0 ? (crc >> 1) ^ 0xA001 : crc >> 1;
            }
        }
        byte[] out = Arrays.copyOf(data, data.length + 2);
        out[data.length] = (byte) crc;
        out[data.length + 1] = (byte) (crc >> 8);
        return out;
    }

    /** Splits data into records of size bytes; a short tail is dropped. */
    public static List<byte[]> makeSendMsg(byte[] data, int size) {
        List<byte[]> list = new ArrayList<byte[]>();
        for (int i = 0; i + size <= data.length; i += size) {
            list.add(Arrays.copyOfRange(data, i, i + size));
        }
        return list;
    }

    public static byte[] byteMerger(byte[] bt1, byte[] bt2) {
        byte[] bt3 = new byte[bt1.length + bt2.length];
        System.arraycopy(bt1, 0, bt3, 0, bt1.length);
        System.arraycopy(bt2, 0, bt3, bt1.length, bt2.length);
        return bt3;
    }

    public static String logbyte(byte[] b) {
        if (b == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02X ", x & 0xFF));
        }
        return sb.toString().trim();
    }

    // ---------------------------------------------------------------- UI

    /** Short toast; works with any context and from any thread. */
    public static void showAlert3(final Context context, final String msg) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    showAlert3(context, msg);
                }
            });
            return;
        }
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    /** Confirm dialog; OK calls ok, cancel only closes. */
    public static void showAlert2(Context context, String msg, DialogInterface.OnClickListener ok) {
        new AlertDialog.Builder(context)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, ok)
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    public static int dip2px(Context context, float dpValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    /** "1,3,5" (1 = Monday ... 7 = Sunday) to short day names in the app's language. */
    public static String weekname(String valueArray, Context context) {
        String[] names = DateFormatSymbols.getInstance(
                context.getResources().getConfiguration().locale).getShortWeekdays();
        StringBuilder sb = new StringBuilder();
        if (valueArray != null) {
            for (String s : valueArray.split(",")) {
                s = s.trim();
                if (s.matches("[1-7]")) {
                    // Calendar numbers the days from Sunday = 1
                    sb.append(names[Integer.parseInt(s) % 7 + 1]).append(' ');
                }
            }
        }
        return sb.toString().trim();
    }

    // ---------------------------------------------------------------- files

    /** Creates BasePath/sub if needed; its path without a trailing separator, or null. */
    public static String creatFile(String sub) {
        File dir = new File(BasePath + sub);
        dir.mkdirs();
        return dir.isDirectory() ? dir.getAbsolutePath() : null;
    }

    public static String getUUID() {
        return UUID.randomUUID().toString();
    }

    public static void writeToFile(String path, String text) {
        File file = new File(path);
        file.getParentFile().mkdirs();
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            out.write(text.getBytes("UTF-8"));
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /** The file's text, or null when it cannot be read. */
    public static String readFile(String path) {
        FileInputStream in = null;
        try {
            in = new FileInputStream(path);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) {
                bos.write(buf, 0, n);
            }
            return bos.toString("UTF-8");
        } catch (IOException e) {
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /** Full paths of the files in dir. */
    public static List<String> getFileList(String dir) {
        List<String> list = new ArrayList<String>();
        File[] files = new File(dir).listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.isFile()) {
                    list.add(f.getAbsolutePath());
                }
            }
        }
        return list;
    }

    // ---------------------------------------------------------------- preferences

    private static SharedPreferences sp(Context context) {
        return context.getSharedPreferences("smartam", Context.MODE_PRIVATE);
    }

    private static void putInt(String key, int value, Context context) {
        sp(context).edit().putInt(key, value).commit();
    }

    private static void putString(String key, String value, Context context) {
        sp(context).edit().putString(key, value).commit();
    }

    public static void saveStep(int step, Context context) {
        putInt("step", step, context);
    }

    public static int readStep(Context context) {
        return sp(context).getInt("step", 10000);
    }

    public static void saveSleep(int sleep, Context context) {
        putInt("sleep", sleep, context);
    }

    public static int readSleep(Context context) {
        return sp(context).getInt("sleep", 8);
    }

    public static void saveAge(int age, Context context) {
        putInt("age", age, context);
    }

    public static int readAge(Context context) {
        return sp(context).getInt("age", 25);
    }

    /** The saved age, 0 while the profile was never saved. */
    public static int readInitAge(Context context) {
        return sp(context).getInt("age", 0);
    }

    public static void saveSex(int sex, Context context) {
        putInt("sex", sex, context);
    }

    public static int readSex(Context context) {
        return sp(context).getInt("sex", 0);
    }

    public static void saveKg(int kg, Context context) {
        putInt("kg", kg, context);
    }

    public static int readKg(Context context) {
        return sp(context).getInt("kg", 60);
    }

    public static void saveCm(int cm, Context context) {
        putInt("cm", cm, context);
    }

    public static int readCm(Context context) {
        return sp(context).getInt("cm", 170);
    }

    public static void saveAuto(int minutes, Context context) {
        putInt("auto", minutes, context);
    }

    public static int readAuto(Context context) {
        return sp(context).getInt("auto", 0);
    }

    public static void saveDv(int value, Context context) {
        putInt("dv", value, context);
    }

    public static int readDv(Context context) {
        return sp(context).getInt("dv", 150);
    }

    public static void saveDvo(boolean open, Context context) {
        sp(context).edit().putBoolean("dvo", open).commit();
    }

    public static boolean readDvo(Context context) {
        return sp(context).getBoolean("dvo", false);
    }

    public static void saveFw(boolean open, Context context) {
        sp(context).edit().putBoolean("fw", open).commit();
    }

    public static boolean readFw(Context context) {
        return sp(context).getBoolean("fw", false);
    }

    public static void saveHan(int hand, Context context) {
        putInt("han", hand, context);
    }

    public static int readHan(Context context) {
        return sp(context).getInt("han", 0);
    }

    public static void saveUnit(int group, int value, Context context) {
        putInt("unit" + group, value, context);
    }

    public static int readUnit(int group, Context context) {
        return sp(context).getInt("unit" + group, 0);
    }

    /** Notification switches: 0 master, 1 call, 2 SMS, 3..12 apps. */
    public static void saveNoti(List<Integer> list, Context context) {
        StringBuilder sb = new StringBuilder();
        for (Integer v : list) {
            sb.append(sb.length() > 0 ? "," : "").append(v);
        }
        putString("noti", sb.toString(), context);
    }

    public static List<Integer> readNoti(Context context) {
        List<Integer> list = new ArrayList<Integer>();
        String s = sp(context).getString("noti", "");
        if (s.length() > 0) {
            for (String v : s.split(",")) {
                list.add(Integer.valueOf(v));
            }
        }
        while (list.size() < 13) {
            list.add(0);
        }
        return list;
    }

    public static void saveInt(String key, int value, Context context) {
        putInt(key, value, context);
    }

    public static int readInt(String key, Context context, int def) {
        return sp(context).getInt(key, def);
    }

    public static void saveString(String key, String value, Context context) {
        putString(key, value, context);
    }

    public static String readString(String key, Context context, String def) {
        return sp(context).getString(key, def);
    }

    /** null forgets the address. */
    public static void saveBleAddress(String address, Context context) {
        if (address == null) {
            sp(context).edit().remove("bleaddress").commit();
        } else {
            putString("bleaddress", address, context);
        }
    }

    public static String readBleAddress(Context context) {
        return sp(context).getString("bleaddress", null);
    }

    public static void saveLogin(boolean login, Context context) {
        sp(context).edit().putBoolean("login", login).commit();
    }

    public static void saveColckTitle(Context context, int index, String title) {
        putString("clocktitle" + index, title, context);
    }

    public static String readColckTitle(Context context, int index) {
        return sp(context).getString("clocktitle" + index, context.getString(R.string.alarm_clock));
    }

    // ---------------------------------------------------------------- record stores (JSON text)

    private static JSONArray readArray(String key, Context context) {
        try {
            return new JSONArray(sp(context).getString(key, "[]"));
        } catch (JSONException e) {
            return new JSONArray();
        }
    }

    /** Stores one ECG recording under its "yyyy-MM-dd HH:mm:ss" time; the same time replaces it. */
    public static void saveHrList(List<Integer> samples, String timeStr, Context context) {
        List<String> keys = readHrList(context);
        if (!keys.contains(timeStr)) {
            keys.add(timeStr);
        }
        sp(context).edit()
                .putString("hr_" + timeStr, new JSONArray(samples).toString())
                .putString("hrlist", new JSONArray(keys).toString())
                .commit();
    }

    /** Times of the stored ECG recordings, newest first. */
    public static List<String> readHrList(Context context) {
        JSONArray arr = readArray("hrlist", context);
        List<String> keys = new ArrayList<String>();
        for (int i = 0; i < arr.length(); i++) {
            keys.add(arr.optString(i));
        }
        Collections.sort(keys, Collections.reverseOrder());
        return keys;
    }

    /** The samples of one ECG recording (empty when unknown). */
    public static List<Integer> readHrData(String timeStr, Context context) {
        JSONArray arr = readArray("hr_" + timeStr, context);
        List<Integer> list = new ArrayList<Integer>();
        for (int i = 0; i < arr.length(); i++) {
            list.add(arr.optInt(i));
        }
        return list;
    }

    public static void delHrList(String timeStr, Context context) {
        List<String> keys = readHrList(context);
        keys.remove(timeStr);
        sp(context).edit()
                .remove("hr_" + timeStr)
                .putString("hrlist", new JSONArray(keys).toString())
                .commit();
    }

    public static void addPhone(Context context, PhoneModel phone) {
        JSONArray arr = readArray("phonelist", context);
        try {
            arr.put(new JSONObject().put("name", phone.name).put("phone", phone.phone));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        putString("phonelist", arr.toString(), context);
    }

    public static List<PhoneModel> getPhone(Context context) {
        JSONArray arr = readArray("phonelist", context);
        List<PhoneModel> list = new ArrayList<PhoneModel>();
        for (int i = 0; i < arr.length(); i++) {
            JSONObject o = arr.optJSONObject(i);
            PhoneModel m = new PhoneModel();
            m.name = o.optString("name");
            m.phone = o.optString("phone");
            list.add(m);
        }
        return list;
    }

    /** Saved runs, newest first. */
    public static List<RunInfo> getRunList(Context context) {
        JSONArray arr = readArray("runlist", context);
        List<RunInfo> list = new ArrayList<RunInfo>();
        for (int i = 0; i < arr.length(); i++) {
            JSONObject o = arr.optJSONObject(i);
            RunInfo info = new RunInfo();
            info.listUuid = o.optString("listUuid");
            info.type = o.optInt("type");
            info.heartTimes = o.optInt("heartTimes");
            info.runTime = o.optInt("runTime");
            info.desSize = (float) o.optDouble("desSize", 0);
            info.kmh = (float) o.optDouble("kmh", 0);
            info.ps = o.optString("ps");
            info.timeFormat = o.optString("timeFormat");
            list.add(info);
        }
        return list;
    }

    public static void saveRunList(List<RunInfo> list, Context context) {
        JSONArray arr = new JSONArray();
        for (RunInfo info : list) {
            try {
                arr.put(new JSONObject()
                        .put("listUuid", info.listUuid)
                        .put("type", info.type)
                        .put("heartTimes", info.heartTimes)
                        .put("runTime", info.runTime)
                        .put("desSize", info.desSize)
                        .put("kmh", info.kmh)
                        .put("ps", info.ps)
                        .put("timeFormat", info.timeFormat));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        putString("runlist", arr.toString(), context);
    }

    public static void addRun(RunInfo info, Context context) {
        List<RunInfo> list = getRunList(context);
        list.add(0, info);
        saveRunList(list, context);
    }

    /** Stores a run's track as [[lat, lng], ...] under its listUuid. */
    public static void addRunMsg(List<LatLng> points, String listUuid, Context context) {
        JSONArray arr = new JSONArray();
        for (LatLng p : points) {
            try {
                arr.put(new JSONArray().put(p.latitude).put(p.longitude));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        putString("run_" + listUuid, arr.toString(), context);
    }

    public static List<LatLng> readRunMsg(String listUuid, Context context) {
        JSONArray arr = readArray("run_" + listUuid, context);
        List<LatLng> list = new ArrayList<LatLng>();
        for (int i = 0; i < arr.length(); i++) {
            JSONArray p = arr.optJSONArray(i);
            list.add(new LatLng(p.optDouble(0), p.optDouble(1)));
        }
        return list;
    }

    public static void delRunMsg(String listUuid, Context context) {
        sp(context).edit().remove("run_" + listUuid).commit();
    }
}
