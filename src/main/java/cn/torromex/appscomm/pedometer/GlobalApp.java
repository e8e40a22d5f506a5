package cn.torromex.appscomm.pedometer;

import android.app.Application;

import java.util.Calendar;

import cn.torromex.appscomm.pedometer.util.DeviceSettings;

/**
 * The application. Holds the one instance that DeviceSettings and Prefs use, and the day the
 * activity pages show.
 */
public class GlobalApp extends Application {

    private static GlobalApp instance;
    private final Calendar calendar = Calendar.getInstance();

    public static GlobalApp getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before DeviceSettings loads: its static fields read files and preferences through it.
        instance = this;
        DeviceSettings.initPickerOptions();
    }

    public Calendar getCalendar() {
        return calendar;
    }

    /**
     * Copies the time into the held Calendar, so pages keeping it see the change.
     */
    public void setCalendar(Calendar c) {
        calendar.setTimeInMillis(c.getTimeInMillis());
    }
}
