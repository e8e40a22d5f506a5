/*
 * Keeps the watch's reminders in a local SQLite table, one row per reminder with its int fields
 * joined as comma-separated text. Every ReminderStore shares one process-wide helper, so stores
 * made on different contexts open the same database. save replaces the whole table in one step,
 * and getCount and clear act on the same table.
 */
package cn.torromex.appscomm.pedometer.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.List;

/**
 * 提醒数据库: the watch's reminders, each stored as its fields (an int[] as the watch sends them)
 * joined with commas.
 */
public class ReminderStore {

    /**
     * The one helper of the process, made on the application context by the first store.
     */
    private static Helper sharedHelper;
    private final Helper helper;

    public ReminderStore(Context context) {
        helper = sharedHelper(context);
    }

    /**
     * synchronized keeps two first stores from each building a helper; later calls ignore the
     * context they pass.
     */
    private static synchronized Helper sharedHelper(Context context) {
        if (sharedHelper == null) {
            sharedHelper = new Helper(context.getApplicationContext());
        }
        return sharedHelper;
    }

    public int getCount() {
        return (int) DatabaseUtils.queryNumEntries(helper.getReadableDatabase(), "reminder");
    }

    public void clear() {
        helper.getWritableDatabase().delete("reminder", null, null);
    }

    /**
     * Replaces the stored reminders with these (DeviceData.reminders).
     */
    public void save(List<?> reminders) {
        // The delete and the inserts share one transaction: if any step throws, endTransaction
        // rolls back and the old reminders remain.
        SQLiteDatabase db = helper.getWritableDatabase();
        db.beginTransaction();
        try {
            db.delete("reminder", null, null);
            for (Object reminder : reminders) {
                StringBuilder fields = new StringBuilder();
                // Each element must be an int[] or the cast throws. For example, {1, 8, 30} is
                // stored as "1,8,30", and an empty array is stored as an empty string.
                for (int field : (int[]) reminder) {
                    fields.append(fields.length() == 0 ? "" : ",").append(field);
                }
                ContentValues values = new ContentValues();
                values.put("fields", fields.toString());
                db.insert("reminder", null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    static class Helper extends SQLiteOpenHelper {

        Helper(Context context) {
            super(context, "reminder.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE reminder (id INTEGER PRIMARY KEY AUTOINCREMENT, fields TEXT NOT NULL)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
