package com.zenvalix.x318.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * The city list of the city selector: table {@code city(id, name, pinyin)}. The list ships as the
 * text asset {@link #CITY_LIST}, one city a line as {@code name,pinyin} (pinyin in lower-case
 * latin letters; lines starting with '#' are comments); {@link #createDataBase()} fills the table
 * from it on first use.
 */
public class CityDbHelper extends SQLiteOpenHelper {
    public static final String DB_NAME = "city.db";
    public static final String CITY_LIST = "cities.csv";
    private static final int DB_VERSION = 1;

    private final Context context;

    public CityDbHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
        this.context = context;
    }

    /** Fills the city table from the asset unless it holds cities already. */
    public void createDataBase() throws IOException {
        SQLiteDatabase db = getWritableDatabase();
        if (DatabaseUtils.queryNumEntries(db, "city") > 0) {
            return;
        }
        BufferedReader reader = new BufferedReader(new InputStreamReader(context.getAssets().open(CITY_LIST), "UTF-8"));
        db.beginTransaction();
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.length() == 0 || line.startsWith("#")) {
                    continue;
                }
                int comma = line.indexOf(',');
                if (comma <= 0) {
                    continue;
                }
                String name = line.substring(0, comma).trim();
                String pinyin = line.substring(comma + 1).trim();
                if (name.length() == 0 || pinyin.length() == 0) {
                    continue;
                }
                ContentValues values = new ContentValues();
                values.put("name", name);
                values.put("pinyin", pinyin);
                db.insert("city", null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            reader.close();
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS city (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, pinyin TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
