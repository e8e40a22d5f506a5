package cn.torromex.appscomm.pedometer.util;

import android.util.Log;

/**
 * The app's one log call. The tag is a Class (logged by its simple name) or any other object.
 */
public class Logger {

    public static void log(Object tag, String msg) {
        Log.d(tag instanceof Class ? ((Class) tag).getSimpleName() : String.valueOf(tag), String.valueOf(msg));
    }
}
