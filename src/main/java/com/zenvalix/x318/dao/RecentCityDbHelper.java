package com.zenvalix.x318.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The cities picked last in the city selector: table {@code recentcity(id, name, date)}, date in
 * epoch milliseconds.
 */
public class RecentCityDbHelper extends SQLiteOpenHelper {
    public static final String DB_NAME = "recentcity.db";
    private static final int DB_VERSION = 1;

    public RecentCityDbHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS recentcity (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, date INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
