/*
 * Reads and writes the app's settings in one private SharedPreferences file, which is looked up
 * through the app singleton on every call. get picks the typed getter from the type code. put
 * picks the setter from the value's runtime type, removes the key for null and stores any other
 * object as its toString text.
 */
package cn.torromex.appscomm.pedometer.util;

import android.content.Context;
import android.content.SharedPreferences;

import cn.torromex.appscomm.pedometer.GlobalApp;

/**
 * The app's stored settings, in one preferences file. Type codes: 1 String, 2 Integer, 4 Boolean;
 * a missing key reads as "", 0 or false.
 */
public class Prefs {

    private static SharedPreferences prefs() {
        return GlobalApp.getInstance().getSharedPreferences("pedometer", Context.MODE_PRIVATE);
    }

    public static Object get(String key, int type) {
        switch (type) {
            case 2:
                return prefs().getInt(key, 0);
            case 4:
                return prefs().getBoolean(key, false);
            // Any type code other than 2 and 4 reads a String, so code 1 and unknown codes behave
            // the same.
            default:
                return prefs().getString(key, "");
        }
    }

    public static void put(String key, Object value) {
        SharedPreferences.Editor editor = prefs().edit();
        if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value == null) {
            // Removing the key makes a later get return the type's default again.
            editor.remove(key);
        } else {
            editor.putString(key, value.toString());
        }
        // apply saves to disk in the background, but the next get already sees the new value.
        editor.apply();
    }
}
