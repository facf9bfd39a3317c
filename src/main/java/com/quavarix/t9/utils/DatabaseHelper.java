/*
 * Creates the app_list table, which caches each app's package, name, pinyin list, open count, last
 * open time and icon, and rebuilds that table when the schema version rises.
 */
package com.quavarix.t9.utils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * id is the primary key, so a plain INSERT of an id that is already stored fails.
     */
    private static final String CREATE_TABLE_APP_ICONS = "CREATE TABLE IF NOT EXISTS " +
            "app_list" +
            " (" +
            "id TEXT PRIMARY KEY," +
            "packageName TEXT," +
            "appName TEXT," +
            "appNamePinYinList TEXT," +
            "openNum int," +
            "lastOpenTime long," +
            "icon BLOB)";

    public DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE_APP_ICONS);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // An upgrade discards all cached rows, and the table is then rebuilt empty.
        db.execSQL("DROP TABLE IF EXISTS " + "app_list");
        onCreate(db);
    }
}
