/*
 * Opens the SQLite file health.db and, when that file is first created, builds four tables: sport,
 * sleep, blood and heart, each keyed by an autoincrement id. getInstance keeps one helper for the
 * process and returns its writable database on every call.
 */
package com.zalderia.health.tools;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "health.db";
    private static final int DATABASE_VERSION = 1;

    private static DBHelper dbHelper;

    /**
     * The Context of the first call is kept; getWritableDatabase opens the file on each call and
     * runs onCreate if the file does not exist yet.
     */
    public static synchronized SQLiteDatabase getInstance(Context context) {
        if (dbHelper == null) {
            dbHelper = new DBHelper(context);
        }
        return dbHelper.getWritableDatabase();
    }

    public DBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        String sql;

        // SQLite treats the (128) sizes only as type affinity hints, so they set no length or
        // range limit; "if not exists" makes a repeated run harmless.
        sql = "CREATE TABLE if not exists sport (" +
                "id integer PRIMARY KEY AUTOINCREMENT NOT NULL," +
                "timeFormet varchar(128)," +
                "begindate integer(128)," +
                "step integer(128)," +
                "des integer(128)," +
                "cakl integer(128)," +
                "enddate integer(128));";
        db.execSQL(sql);

        sql = "CREATE TABLE if not exists sleep (" +
                "id integer PRIMARY KEY AUTOINCREMENT NOT NULL," +
                "beginTime integer(128)," +
                "endTime integer(128)," +
                "dsCount integer(128)," +
                "qsCount integer(128)," +
                "dsTimes integer(128)," +
                "qsTimes integer(128)," +
                "mlist text(128)," +
                "timeFormet varchar(128));";
        db.execSQL(sql);

        sql = "CREATE TABLE if not exists blood (" +
                "id integer PRIMARY KEY AUTOINCREMENT NOT NULL," +
                "rtime integer(128)," +
                "rtimeFormat varchar(128)," +
                "SBP integer(128)," +
                "DBP integer(128));";
        db.execSQL(sql);

        sql = "CREATE TABLE if not exists heart (" +
                "id integer PRIMARY KEY AUTOINCREMENT NOT NULL," +
                "rtime integer(128)," +
                "rtimeFormat varchar(128)," +
                "heartTimes integer(128));";
        db.execSQL(sql);
    }

    /**
     * SQLiteOpenHelper calls this only when DATABASE_VERSION is higher than the version stored in
     * the existing database file.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("ALTER TABLE person ADD COLUMN other STRING");
    }
}
