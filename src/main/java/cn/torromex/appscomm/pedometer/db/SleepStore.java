package cn.torromex.appscomm.pedometer.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 睡眠数据库: minutes of sleep per date (the sleep that ended on that date), synced from the
 * watch.
 */
public class SleepStore {

    /**
     * The one helper of the process, made on the application context by the first store.
     */
    private static Helper sharedHelper;
    private final Helper helper;

    public SleepStore(Context context) {
        helper = sharedHelper(context);
    }

    private static synchronized Helper sharedHelper(Context context) {
        if (sharedHelper == null) {
            sharedHelper = new Helper(context.getApplicationContext());
        }
        return sharedHelper;
    }

    /**
     * @return the minutes slept, 0 when the date has no record
     */
    public int getMinutes(String date) {
        Cursor cursor = helper.getReadableDatabase().query("sleep", new String[]{"minutes"},
                "date = ?", new String[]{date}, null, null, null);
        try {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } finally {
            cursor.close();
        }
    }

    /**
     * Stores (or replaces) the minutes of a date.
     */
    public void save(String date, int minutes) {
        ContentValues values = new ContentValues();
        values.put("date", date);
        values.put("minutes", minutes);
        helper.getWritableDatabase().insertWithOnConflict("sleep", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    static class Helper extends SQLiteOpenHelper {

        Helper(Context context) {
            super(context, "sleep.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE sleep (date TEXT PRIMARY KEY, minutes INTEGER NOT NULL)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
