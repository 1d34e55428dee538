/*
 * Keeps one identifier string in udid.txt under Tools.BasePath. getudid returns the stored value;
 * when reading the file gives null or an empty string, it generates a new value with Tools.getUUID
 * and saves it.
 */
package com.zalderia.health.tools;

import android.content.Context;

import java.io.File;

public class UserUdid {

    public static String getudid(Context context) {
        String path = Tools.BasePath + "udid.txt";
        String msg = Tools.readFile(path);
        if (msg == null || msg.equals("")) {
            msg = Tools.getUUID();
            saveudid(msg, context);
        }
        System.out.print(msg);
        return msg;
    }

    public static void saveudid(String msg, Context context) {
        String path = Tools.BasePath + "udid.txt";
        // Null or empty values are never written; otherwise the old file is deleted before the new
        // value is written.
        if (msg != null && !msg.equals("")) {
            System.out.println(msg);
            File f = new File(path);
            f.delete();
            Tools.writeToFile(path, msg);
        }
    }

}
