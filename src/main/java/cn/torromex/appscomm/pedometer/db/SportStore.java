package cn.torromex.appscomm.pedometer.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import cn.torromex.appscomm.pedometer.model.SportData;

/**
 * 运动数据库: one row per date and type (2 = the day's totals) of the finished days synced from
 * the watch.
 */
public class SportStore {

    /**
     * The one helper of the process, made on the application context by the first store.
     */
    private static Helper sharedHelper;
    private final Helper helper;

    public SportStore(Context context) {
        helper = sharedHelper(context);
    }

    private static synchronized Helper sharedHelper(Context context) {
        if (sharedHelper == null) {
            sharedHelper = new Helper(context.getApplicationContext());
        }
        return sharedHelper;
    }

    /**
     * @return the stored record, or null when the date has none
     */
    public SportData queryByDate(String date, int type) {
        Cursor cursor = helper.getReadableDatabase().query("sport",
                new String[]{"step", "calories", "distance", "sporttime"},
                "date = ? AND type = ?", new String[]{date, String.valueOf(type)}, null, null, null);
        try {
            if (!cursor.moveToFirst()) {
                return null;
            }
            SportData sportData = new SportData();
            sportData.step = cursor.getString(0);
            sportData.calories = cursor.getString(1);
            sportData.distance = cursor.getString(2);
            sportData.sporttime = cursor.getString(3);
            return sportData;
        } finally {
            cursor.close();
        }
    }

    /**
     * Stores (or replaces) the record of a date and type.
     */
    public void save(String date, int type, int step, int calories, int distance, int sporttime) {
        ContentValues values = new ContentValues();
        values.put("date", date);
        values.put("type", type);
        values.put("step", step);
        values.put("calories", calories);
        values.put("distance", distance);
        values.put("sporttime", sporttime);
        helper.getWritableDatabase().insertWithOnConflict("sport", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    static class Helper extends SQLiteOpenHelper {

        Helper(Context context) {
            super(context, "sport.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE sport (date TEXT NOT NULL, type INTEGER NOT NULL, step INTEGER NOT NULL,"
                    + " calories INTEGER NOT NULL, distance INTEGER NOT NULL, sporttime INTEGER NOT NULL,"
                    + " PRIMARY KEY (date, type))");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
