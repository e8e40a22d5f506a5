package cn.torromex.appscomm.pedometer.bluetooth;

import java.util.ArrayList;
import java.util.List;

/**
 * What the watch last answered, filled by the commands' handleResponse before their callbacks run.
 */
public class DeviceData {

    public static String watchId = "";
    public static String firmwareVersion = "";
    public static int batteryLevel;

    public static int goalStep, goalDistance, goalCalories, goalSportTime, goalSleep;

    public static boolean pushCall, pushMissedCall, pushSms, pushEmail, pushSocial, pushCalendar, pushAnti;

    public static int reminderCount;
    // one int[] {type, hour, minute, cycle} per reminder
    public static List<int[]> reminders = new ArrayList<>();

    // 1 = active + resting calories
    public static int caloriesType;

    // index = slot (2 call .. 7 calendar); 0 none, 2 single, 4/7 double
    public static int[] vibrationModes = new int[10];
    public static int vibrationMode;

    public static boolean inactivityAlertSwitch;
    public static int inactivityAlertInterval, inactivityAlertStartHour, inactivityAlertStartMin,
            inactivityAlertEndHour, inactivityAlertEndMin, inactivityAlertCycle;

    // watch face: date, time (1 = 12h, 2 = 24h), battery, lunar, screen, background, sport, user name
    public static int dateFormat, timeFormat, batteryShow, lunarFormat, screenFormat, backgroundStyle,
            sportDataShow, usernameFormat;

    public static int currentLanguage, otaLanguage;
    public static String otaLanguageVersion = "";
}
