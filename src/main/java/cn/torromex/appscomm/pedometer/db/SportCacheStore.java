package cn.torromex.appscomm.pedometer.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import cn.torromex.appscomm.pedometer.model.SportCacheData;

/**
 * 运动缓存数据库: the totals of the day in progress, as last read from the watch. It holds one
 * row; once that day is over its totals are in SportStore.
 */
public class SportCacheStore {

    /**
     * The one helper of the process, made on the application context by the first store.
     */
    private static Helper sharedHelper;
    private final Helper helper;

    public SportCacheStore(Context context) {
        helper = sharedHelper(context);
    }

    private static synchronized Helper sharedHelper(Context context) {
        if (sharedHelper == null) {
            sharedHelper = new Helper(context.getApplicationContext());
        }
        return sharedHelper;
    }

    /**
     * @return the cached totals of the date, zero when there are none (never null)
     */
    public SportCacheData queryByDate(String date) {
        SportCacheData sportCacheData = new SportCacheData();
        Cursor cursor = helper.getReadableDatabase().query("sport_cache",
                new String[]{"step", "calories", "distance", "sporttime"},
                "date = ?", new String[]{date}, null, null, null);
        try {
            if (cursor.moveToFirst()) {
                sportCacheData.step = cursor.getInt(0);
                sportCacheData.calories = cursor.getInt(1);
                sportCacheData.distance = cursor.getInt(2);
                sportCacheData.sporttime = cursor.getInt(3);
            }
        } finally {
            cursor.close();
        }
        return sportCacheData;
    }

    /**
     * Replaces the cache with the totals of the day in progress.
     */
    public void save(String date, int step, int calories, int distance, int sporttime) {
        ContentValues values = new ContentValues();
        values.put("date", date);
        values.put("step", step);
        values.put("calories", calories);
        values.put("distance", distance);
        values.put("sporttime", sporttime);
        SQLiteDatabase db = helper.getWritableDatabase();
        db.beginTransaction();
        try {
            db.delete("sport_cache", null, null);
            db.insert("sport_cache", null, values);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    static class Helper extends SQLiteOpenHelper {

        Helper(Context context) {
            super(context, "sport_cache.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE sport_cache (date TEXT PRIMARY KEY, step INTEGER NOT NULL,"
                    + " calories INTEGER NOT NULL, distance INTEGER NOT NULL, sporttime INTEGER NOT NULL)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
