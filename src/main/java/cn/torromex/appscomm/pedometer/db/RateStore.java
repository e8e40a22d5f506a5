/*
 * Keeps heart-rate days in a local SQLite table until they are uploaded. saveRates merges records
 * from the watch into one row per date, loadRates returns the rows still waiting for upload, and
 * markUploaded sets their flag once they have been sent. A single lazily built instance serves all
 * callers, and its methods are synchronized so that merges and reads do not interleave.
 */
package cn.torromex.appscomm.pedometer.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

import cn.torromex.appscomm.pedometer.GlobalApp;
import cn.torromex.appscomm.pedometer.model.HeartRateRecord;

/**
 * 心率数据库: one row per date (average, 5-minute values, uploaded flag).
 */
public class RateStore {

    private static RateStore instance;
    private final Helper helper;

    private RateStore(Context context) {
        helper = new Helper(context.getApplicationContext());
    }

    /**
     * The instance is built on the first call from the application object, and synchronized keeps
     * two threads from each building one.
     */
    public static synchronized RateStore getInstance() {
        if (instance == null) {
            instance = new RateStore(GlobalApp.getInstance());
        }
        return instance;
    }

    /**
     * Inserts or updates each date; an update keeps the stored average or values when the record
     * has none.
     */
    public synchronized void saveRates(List<HeartRateRecord> records) {
        SQLiteDatabase db = helper.getWritableDatabase();
        db.beginTransaction();
        try {
            for (HeartRateRecord record : records) {
                ContentValues values = new ContentValues();
                // The flag is always written, so saving a day sets its upload state from the
                // record.
                values.put("flag", record.flag);
                // The average is written only when it is positive and the values only when
                // present, so an update keeps what is stored. A new row takes the schema's
                // avg_rate default of 0 and null values.
                if (record.avgRate > 0) {
                    values.put("avg_rate", record.avgRate);
                }
                if (record.values != null) {
                    values.put("rate_values", record.values);
                }
                // The update runs first, and the row is inserted only when no row has this date,
                // which keeps one row per date as the primary key requires.
                if (db.update("heart_rate", values, "date = ?", new String[]{record.date}) == 0) {
                    values.put("date", record.date);
                    db.insert("heart_rate", null, values);
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * @return the days that have values and are not uploaded yet
     */
    public synchronized List<HeartRateRecord> loadRates() {
        List<HeartRateRecord> list = new ArrayList<>();
        // The query returns only rows that are not uploaded and have non-empty values, oldest date
        // first; columns 0-2 go to the HeartRateRecord constructor in that order.
        Cursor cursor = helper.getReadableDatabase().query("heart_rate", new String[]{"avg_rate", "date", "flag", "rate_values"},
                "flag = 0 AND rate_values IS NOT NULL AND rate_values != ''", null, null, null, "date");
        try {
            while (cursor.moveToNext()) {
                HeartRateRecord record = new HeartRateRecord(cursor.getInt(0), cursor.getString(1), cursor.getInt(2));
                record.values = cursor.getString(3);
                list.add(record);
            }
        } finally {
            cursor.close();
        }
        return list;
    }

    /**
     * @param dates "d1,d2," as HeartRateSyncManager builds it
     */
    public synchronized void markUploaded(String dates) {
        ContentValues values = new ContentValues();
        values.put("flag", 1);
        // split drops the trailing empty piece, so "d1,d2," makes two updates. Each update runs on
        // its own, outside a transaction.
        for (String date : dates.split(",")) {
            helper.getWritableDatabase().update("heart_rate", values, "date = ?", new String[]{date});
        }
    }

    static class Helper extends SQLiteOpenHelper {

        Helper(Context context) {
            super(context, "heart_rate.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE heart_rate (date TEXT PRIMARY KEY, avg_rate INTEGER NOT NULL DEFAULT 0, rate_values TEXT, flag INTEGER NOT NULL DEFAULT 0)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
