/*
 * One instance serves all three authorities, so every query and insert shares one database.
 */
package standin;

// A stand-in for the phone's own SMS, call-log and contacts providers, which Robolectric lacks: one
// in-memory SQLite database under their authorities, with the uris and columns the app queries; a
// new row notifies its uri, as the system's providers do.

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowContentResolver;

public class Phone extends ContentProvider {
    private SQLiteDatabase db;

    /** The providers, registered for this test. */
    public static Phone install() {
        Phone phone = Robolectric.setupContentProvider(Phone.class, "sms");
        ShadowContentResolver.registerProviderInternal("call_log", phone);
        ShadowContentResolver.registerProviderInternal("com.android.contacts", phone);
        return phone;
    }

    public void contact(String name, String number) {
        ContentValues v = new ContentValues();
        v.put("display_name", name);
        v.put("data1", number);
        insert(Uri.parse("content://com.android.contacts/data/phones"), v);
    }

    /** An unread SMS arrives in the inbox now; returns its time. */
    public long sms(String from, String body) {
        ContentValues v = new ContentValues();
        long date = System.currentTimeMillis();
        v.put("address", from);
        v.put("body", body);
        v.put("date", date);
        v.put("type", 1);
        v.put("read", 0);
        insert(Uri.parse("content://sms/inbox"), v);
        return date;
    }

    /** The dialer logs a new missed call. */
    public void missedCall(String number) {
        ContentValues v = new ContentValues();
        v.put("number", number);
        v.put("date", System.currentTimeMillis());
        v.put("type", 3);
        v.put("new", 1);
        insert(Uri.parse("content://call_log/calls"), v);
    }

    private static String table(Uri uri) {
        return uri.getAuthority().equals("sms") ? "sms" : uri.getAuthority().equals("call_log") ? "calls" : "data";
    }

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("create table sms (_id integer primary key, address text, person text, body text, date integer, type integer, read integer)");
        db.execSQL("create table calls (_id integer primary key, number text, date integer, type integer, new integer)");
        db.execSQL("create table data (_id integer primary key, display_name text, data1 text)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        // A filter uri matches only an identical data1 and drops the caller's selection, unlike
        // Android's contacts provider, which matches numbers loosely.
        if (uri.getPathSegments().contains("filter")) { // contacts/data/phones/filter/<number>
            selection = "data1 = ?";
            args = new String[]{uri.getLastPathSegment()};
        }
        return db.query(table(uri), projection, selection, args, null, null, order);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Uri row = ContentUris.withAppendedId(uri, db.insert(table(uri), null, values));
        getContext().getContentResolver().notifyChange(row, null);
        return row;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
