/*
 * Turns page requests into watch commands and queues them on the BleCommandManager singleton. read
 * and set wrap a group byte and int arguments, each cut to its low byte, in a DeviceCommand with
 * CODE_READ or CODE_SET; multi-byte values are passed as shifted pieces, lowest byte first. Each
 * answer goes to the callback the caller passed, except the connect-time requests in requestData,
 * which name this instance and forward each answer to the listener last set by registerCallback or
 * resumeListening. Queue and connection calls go straight to BleCommandManager, and the upgrade
 * listener to ConnectionController.
 */
package cn.torromex.appscomm.pedometer.util;

import java.util.Calendar;

import cn.torromex.appscomm.pedometer.bluetooth.BleCommand;
import cn.torromex.appscomm.pedometer.bluetooth.BleCommandManager;
import cn.torromex.appscomm.pedometer.bluetooth.DeviceData;
import cn.torromex.appscomm.pedometer.bluetooth.OtherFunction;
import cn.torromex.appscomm.pedometer.bluetooth.UpgradeListener;
import cn.torromex.appscomm.pedometer.bluetooth.core.cmd.GetBatteryCommand;
import cn.torromex.appscomm.pedometer.bluetooth.protocol.command.DeviceCommand;
import cn.torromex.appscomm.pedometer.callback.BluetoothCallback;
import cn.torromex.appscomm.pedometer.device.bluetooth.firmware.FirmwareUpdateCommand;
import cn.torromex.appscomm.pedometer.dfu.ConnectionController;

import static cn.torromex.appscomm.pedometer.bluetooth.ProtocolConstants.*;

/**
 * Builds the commands the pages ask for and queues them on BleCommandManager (bytes in
 * ProtocolConstants); each answer goes to the caller's callback.
 */
public class BleCommander implements BluetoothCallback {

    /**
     * Eager singleton, so every page shares one forwarding target.
     */
    private static final BleCommander instance = new BleCommander();

    // gets the answers of the connect-time requests; home is the first one registered
    private BluetoothCallback listener = null;
    /**
     * Set by the first registerCallback and never replaced, so resumeListening always returns to
     * it.
     */
    private BluetoothCallback homeListener = null;

    public static BleCommander getInstance() {
        return instance;
    }

    /**
     * Every command, read or set, passes through here to the manager's queue.
     */
    private static void send(BleCommand command) {
        BleCommandManager.getInstance().sendCommand(command);
    }

    /**
     * data may be empty; each int becomes one byte of the payload.
     */
    private static void read(BluetoothCallback cb, byte group, int... data) {
        send(new DeviceCommand(cb, group, CODE_READ, toBytes(data)));
    }

    private static void set(BluetoothCallback cb, byte group, int... data) {
        send(new DeviceCommand(cb, group, CODE_SET, toBytes(data)));
    }

    /**
     * Keeps only the low 8 bits: 300 becomes 44 (0x2C) and -1 becomes 0xFF.
     */
    private static byte[] toBytes(int[] values) {
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            bytes[i] = (byte) values[i];
        }
        return bytes;
    }

    /**
     * SynBluetoothDataNewService checks this and refuses to start a sync when it is false.
     */
    public boolean isConnected() {
        return BleCommandManager.getInstance().isReady();
    }

    public void disconnect() {
        BleCommandManager.getInstance().disconnect();
    }

    public void reset() {
        BleCommandManager.getInstance().clearCommandQueue();
    }

    /**
     * The queue is emptied before the disconnect is asked for.
     */
    public void prepare() {
        reset();
        disconnect();
    }

    public void setAddress(String mac) {
        BleCommandManager.getInstance().setDeviceAddress(mac);
    }

    /**
     * Empties watchId and firmwareVersion along with the queue, so values from a previously bound
     * watch are not kept.
     */
    public void prepareBind() {
        reset();
        DeviceData.watchId = "";
        DeviceData.firmwareVersion = "";
    }

    public void abortBind() {
        reset();
    }

    /**
     * Every call replaces listener, so only the latest registrant gets forwarded answers.
     */
    public void registerCallback(BluetoothCallback cb) {
        if (homeListener == null) {
            homeListener = cb;
        }
        listener = cb;
    }

    /**
     * The home page is shown again: it gets the connect-time answers again.
     */
    public void resumeListening() {
        listener = homeListener;
    }

    /**
     * Connect-time requests: firmware version, unit (below 0: the stored one), notification
     * switches, languages (kept by OtherFunction) and battery.
     */
    public void requestData(BluetoothCallback cb, int unit) {
        // These requests name this instance as callback, so their answers reach listener through
        // the forwarding methods below.
        getFirmwareVersion(this);
        // A negative unit means the stored one, read from the Prefs key unit with 2 as default:
        // unit -1 with nothing stored sends 2.
        setUnit(this, unit < 0 ? (Integer) Prefs.get("unit", 2) : unit);
        readNotificationSettings(this);
        // The language answer goes to OtherFunction rather than to listener.
        send(new FirmwareUpdateCommand(OtherFunction.getInstance(), 1, 0));
        getBattery(this);
    }

    @Override
    public void onBluetoothSuccessCallBack(Object command) {
        // With no listener registered, the answer is dropped.
        if (listener != null) {
            listener.onBluetoothSuccessCallBack(command);
        }
    }

    @Override
    public void onBluetoothFailedCallBack(Object command) {
        if (listener != null) {
            listener.onBluetoothFailedCallBack(command);
        }
    }

    public void getBattery(BluetoothCallback cb) {
        send(new GetBatteryCommand(cb, 1, 0));
    }

    public void getWatchId(BluetoothCallback cb) {
        read(cb, GROUP_WATCH_ID, 0);
    }

    public void getFirmwareVersion(BluetoothCallback cb) {
        read(cb, GROUP_FIRMWARE_VERSION, 0);
    }

    public void setTime(BluetoothCallback cb) {
        // year and year >> 8 send the year lowest byte first; Calendar months start at 0, so 1 is
        // added to send 1 to 12.
        Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        set(cb, GROUP_TIME, year, year >> 8, c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH),
                c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND));
    }

    public void sendBindStart(BluetoothCallback cb) {
        set(cb, GROUP_BIND_START, 0);
    }

    public void sendBindEnd(BluetoothCallback cb) {
        set(cb, GROUP_BIND_END, 0);
    }

    public void deleteSportData(BluetoothCallback cb) {
        set(cb, GROUP_DELETE_SPORT, 0);
    }

    public void deleteSleepData(BluetoothCallback cb) {
        set(cb, GROUP_DELETE_SLEEP, 0);
    }

    /**
     * Height and weight go as two bytes each, low byte first, so values up to 65535 survive;
     * gender and age keep only their low byte.
     */
    public void setUserInfo(BluetoothCallback cb, int gender, int age, int height, int weight) {
        set(cb, GROUP_USER_INFO, gender, age, height, height >> 8, weight, weight >> 8);
    }

    public void setUnit(BluetoothCallback cb, int unit) {
        set(cb, GROUP_UNIT, unit);
    }

    public void resetDevice(BluetoothCallback cb) {
        set(cb, GROUP_RESET, 0);
    }

    public void getGoals(BluetoothCallback cb) {
        read(cb, GROUP_GOALS, 0);
    }

    /**
     * The goal id comes first, then four bytes lowest first: 10000 (0x2710) is sent as 0x10, 0x27,
     * 0x00, 0x00.
     */
    private void setGoal(BluetoothCallback cb, byte goal, int value) {
        set(cb, GROUP_GOALS, goal, value, value >> 8, value >> 16, value >> 24);
    }

    public void setStepGoal(BluetoothCallback cb, int value) {
        setGoal(cb, GOAL_STEP, value);
    }

    public void setDistanceGoal(BluetoothCallback cb, int value) {
        setGoal(cb, GOAL_DISTANCE, value);
    }

    public void setCaloriesGoal(BluetoothCallback cb, int value) {
        setGoal(cb, GOAL_CALORIES, value);
    }

    public void setSporttimeGoal(BluetoothCallback cb, int value) {
        setGoal(cb, GOAL_SPORT_TIME, value);
    }

    public void setSleepGoal(BluetoothCallback cb, int value) {
        setGoal(cb, GOAL_SLEEP, value);
    }

    public void requestReminderCount(BluetoothCallback cb) {
        read(cb, GROUP_REMINDER_COUNT, 0);
    }

    /**
     * count is sent as the single argument byte, so values above 255 wrap.
     */
    public void readReminders(BluetoothCallback cb, int count) {
        read(cb, GROUP_REMINDERS, count);
    }

    public void readNotificationSettings(BluetoothCallback cb) {
        read(cb, GROUP_SWITCHES, 0);
    }

    /**
     * One switch per command: the index byte picks it and the next byte is 1 for on, 0 for off.
     */
    private void setSwitch(BluetoothCallback cb, byte index, boolean on) {
        set(cb, GROUP_SWITCHES, index, on ? 1 : 0);
    }

    public void setCallNotification(BluetoothCallback cb, boolean on) {
        setSwitch(cb, SWITCH_CALL, on);
    }

    public void setMissedCallNotification(BluetoothCallback cb, boolean on) {
        setSwitch(cb, SWITCH_MISSED_CALL, on);
    }

    public void setSmsNotification(BluetoothCallback cb, boolean on) {
        setSwitch(cb, SWITCH_SMS, on);
    }

    public void setEmailNotification(BluetoothCallback cb, boolean on) {
        setSwitch(cb, SWITCH_EMAIL, on);
    }

    public void setSocialNotification(BluetoothCallback cb, boolean on) {
        setSwitch(cb, SWITCH_SOCIAL, on);
    }

    public void setCalendarNotification(BluetoothCallback cb, boolean on) {
        setSwitch(cb, SWITCH_CALENDAR, on);
    }

    public void setAntiLostNotification(BluetoothCallback cb, boolean on) {
        setSwitch(cb, SWITCH_ANTI_LOST, on);
    }

    public void readVibrationMode(BluetoothCallback cb, int slot) {
        read(cb, GROUP_VIBRATION, slot);
    }

    public void setVibrationMode(BluetoothCallback cb, int len, byte slot, byte mode) {
        set(cb, GROUP_VIBRATION, slot, mode);
    }

    public void getInactivityAlert(BluetoothCallback cb) {
        read(cb, GROUP_INACTIVITY, 0);
    }

    /**
     * Seven bytes in the order on (1 or 0), cycle, interval, start hour and minute, end hour and
     * minute, each cut to its low byte.
     */
    public void setInactivityAlert(BluetoothCallback cb, boolean on, int cycle, int interval,
                                   int startHour, int startMin, int endHour, int endMin) {
        set(cb, GROUP_INACTIVITY, on ? 1 : 0, cycle, interval, startHour, startMin, endHour, endMin);
    }

    public void getCaloriesType(BluetoothCallback cb) {
        read(cb, GROUP_CALORIES_TYPE, 0);
    }

    public void setCaloriesType(BluetoothCallback cb, boolean activeAndResting) {
        set(cb, GROUP_CALORIES_TYPE, activeAndResting ? 1 : 0);
    }

    public void getWatchFace(BluetoothCallback cb) {
        read(cb, GROUP_WATCH_FACE, 0);
    }

    /**
     * Eight one-byte fields, sent in parameter order.
     */
    public void setWatchFace(BluetoothCallback cb, int date, int time, int battery, int lunar,
                             int screen, int background, int sport, int username) {
        set(cb, GROUP_WATCH_FACE, date, time, battery, lunar, screen, background, sport, username);
    }

    /**
     * Asks the watch to restart in firmware-update mode.
     */
    public void enterUpgradeMode() {
        set(null, GROUP_UPGRADE_MODE, 1);
    }

    /**
     * Drops what is queued for the normal link.
     */
    public void resetUpgradeMode() {
        reset();
    }

    public void prepareUpgrade(UpgradeListener listener, String mac) {
        setUpgradeListener(listener);
    }

    public void stopUpgrade() {
        setUpgradeListener(null);
    }

    /**
     * The upgrade listener is held by ConnectionController rather than by this class.
     */
    public void setUpgradeListener(UpgradeListener listener) {
        ConnectionController.getInstance().setUpgradeListener(listener);
    }
}
