package com.zalderia.health.tools;

import android.content.Context;
import android.content.SharedPreferences;

/** Flags kept in the "smartam" preferences file. */
public class MySharedPf {
    private static MySharedPf instance;
    private Context context;

    private MySharedPf() {
    }

    public static synchronized MySharedPf getInstance(Context context) {
        if (instance == null) {
            instance = new MySharedPf();
        }
        // the latest application context, so a new Application (e.g. a new test) is followed
        instance.context = context.getApplicationContext();
        return instance;
    }

    private SharedPreferences sp() {
        return context.getSharedPreferences("smartam", Context.MODE_PRIVATE);
    }

    public boolean getBoolean(String key, boolean def) {
        return sp().getBoolean(key, def);
    }

    public void putBoolean(String key, boolean value) {
        sp().edit().putBoolean(key, value).commit();
    }
}
