/*
 * Runs one sync of the watch's stored days and reports the outcome to a bound listener. startSync
 * posts sync to the main-thread handler. sync queues a sport and a sleep command for each of the
 * SYNC_DAYS days plus a battery read, records them in pendingCommands and isWaitingBattery, and
 * arms a 30-second timeout. Each awaited success saves its data and strikes itself off; once the
 * list is empty and the battery has answered, the sync time is stored and finishSync(true) runs. A
 * failure of any awaited command, or the timeout, calls finishSync(false), which clears all sync
 * state.
 */
package cn.torromex.appscomm.pedometer.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import cn.torromex.appscomm.pedometer.bluetooth.BleCommand;
import cn.torromex.appscomm.pedometer.bluetooth.BleCommandManager;
import cn.torromex.appscomm.pedometer.bluetooth.DeviceData;
import cn.torromex.appscomm.pedometer.bluetooth.ProtocolConstants;
import cn.torromex.appscomm.pedometer.bluetooth.protocol.command.SleepDayCommand;
import cn.torromex.appscomm.pedometer.bluetooth.protocol.command.SportDayCommand;
import cn.torromex.appscomm.pedometer.callback.BluetoothCallback;
import cn.torromex.appscomm.pedometer.callback.SyncListener;
import cn.torromex.appscomm.pedometer.db.SleepStore;
import cn.torromex.appscomm.pedometer.db.SportCacheStore;
import cn.torromex.appscomm.pedometer.db.SportStore;
import cn.torromex.appscomm.pedometer.util.BleCommander;
import cn.torromex.appscomm.pedometer.util.ByteUtil;
import cn.torromex.appscomm.pedometer.util.DeviceSettings;
import cn.torromex.appscomm.pedometer.util.Logger;
import cn.torromex.appscomm.pedometer.util.Prefs;

/**
 * 同步手环数据: reads each day the watch keeps (steps, distance, calories, sport time, sleep) and
 * the battery, stores them and tells the listener once, on the main thread.
 */
public class SynBluetoothDataNewService extends Service implements BluetoothCallback {

    static final Class TAG = SynBluetoothDataNewService.class;
    /**
     * Milliseconds the whole sync may take before timeoutTask ends it as failed: 30 * 1000 = 30
     * 000 ms.
     */
    private static final int SYNC_TIMEOUT = 30 * 1000;

    private final IBinder binder = new Binder();
    /**
     * Bound to the main looper, so sync and timeoutTask run on the main thread whatever thread
     * calls startSync.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * May be null; finishSync then skips the report.
     */
    private SyncListener syncListener;
    /**
     * The running sync's day commands still waiting for their reply.
     */
    private final List<BleCommand> pendingCommands = new ArrayList<>();
    /**
     * True from sync until the battery answer or finishSync; success needs this false and
     * pendingCommands empty.
     */
    private boolean isWaitingBattery = false;
    private SportStore sportStore;
    private SportCacheStore sportCacheStore;
    private SleepStore sleepStore;

    /**
     * Posted by sync and removed by finishSync; it fires only if not all awaited answers came
     * within SYNC_TIMEOUT.
     */
    private final Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            Logger.log(TAG, "同步超时...");
            finishSync(false);
        }
    };

    /**
     * Returned by onBind, so a bound client calls getService to reach setSyncListener and
     * startSync.
     */
    public class Binder extends android.os.Binder {
        public SynBluetoothDataNewService getService() {
            return SynBluetoothDataNewService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sportStore = new SportStore(this);
        sportCacheStore = new SportCacheStore(this);
        sleepStore = new SleepStore(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        // Stops a pending timeout from calling finishSync and the listener after the service is
        // gone.
        handler.removeCallbacks(timeoutTask);
        super.onDestroy();
    }

    public void setSyncListener(SyncListener syncListener) {
        this.syncListener = syncListener;
    }

    /**
     * Starts a new sync (dropping one still running); may be called from any thread.
     */
    public void startSync() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                sync();
            }
        });
    }

    final void sync() {
        // Clearing the timeout and the list first drops a sync still running: its late day answers
        // no longer match pendingCommands and are ignored.
        handler.removeCallbacks(timeoutTask);
        pendingCommands.clear();
        // Not connected: it ends at once as failed, so the listener still gets exactly one
        // syncFinish(false).
        if (!BleCommander.getInstance().isConnected()) {
            Logger.log(TAG, "设备没有连接,无法同步...");
            finishSync(false);
            return;
        }
        Logger.log(TAG, "开始同步运动和睡眠数据...");
        // Stays true until finishSync clears it, on success, failure or timeout.
        DeviceSettings.isSyncing = true;
        List<BleCommand> commands = new ArrayList<>();
        // Two commands per day, sport then sleep; day 0 is the one onBluetoothSuccessCallBack
        // saves to the cache.
        for (int day = 0; day < ProtocolConstants.SYNC_DAYS; day++) {
            commands.add(new SportDayCommand(this, day));
            commands.add(new SleepDayCommand(this, day));
        }
        // The list is filled before the commands are queued, so an answer that comes back quickly
        // is already recognized.
        pendingCommands.addAll(commands);
        isWaitingBattery = true;
        handler.postDelayed(timeoutTask, SYNC_TIMEOUT);
        BleCommandManager.getInstance().addCommands(commands);
        // This service is the callback, and the answer is matched below by its group rather than
        // by the object.
        BleCommander.getInstance().getBattery(this);
    }

    @Override
    public void onBluetoothSuccessCallBack(Object command) {
        // contains (by equals) limits saving to commands of the running sync; anything else falls
        // through to the final return.
        if (command instanceof SportDayCommand && pendingCommands.contains(command)) {
            SportDayCommand sport = (SportDayCommand) command;
            // Today's totals go to the cache, finished days to the sport table.
            if (sport.day == 0) {
                sportCacheStore.save(sport.date, sport.step, sport.calories, sport.distance, sport.sporttime);
            } else {
                sportStore.save(sport.date, 2, sport.step, sport.calories, sport.distance, sport.sporttime);
            }
            pendingCommands.remove(command);
        } else if (command instanceof SleepDayCommand && pendingCommands.contains(command)) {
            SleepDayCommand sleep = (SleepDayCommand) command;
            sleepStore.save(sleep.date, sleep.minutes);
            pendingCommands.remove(command);
        } else if (command instanceof BleCommand && ((BleCommand) command).getGroup() == ProtocolConstants.GROUP_BATTERY && isWaitingBattery) {
            Logger.log(TAG, "同步电量:" + DeviceData.batteryLevel);
            Prefs.put("sp_last_sync_battery", DeviceData.batteryLevel);
            isWaitingBattery = false;
        } else {
            // An answer outside this sync must not reach the completion check.
            return;
        }
        // Both parts are needed: with every day saved but no battery answer yet, the sync keeps
        // waiting until the answer or the timeout.
        if (pendingCommands.isEmpty() && !isWaitingBattery) {
            saveSyncTime();
            finishSync(true);
        }
    }

    @Override
    public void onBluetoothFailedCallBack(Object command) {
        // Only an awaited command fails the sync; finishSync empties the list, so further failures
        // of the same sync are ignored.
        if (pendingCommands.contains(command)
                || (command instanceof BleCommand && ((BleCommand) command).getGroup() == ProtocolConstants.GROUP_BATTERY && isWaitingBattery)) {
            Logger.log(TAG, "同步命令失败:" + command);
            finishSync(false);
        }
    }

    /**
     * Stored as SettingUI reads it: "HH:mm#hh:mm#0|1" (0 AM, 1 PM) and "yyyy/MM/dd".
     */
    private void saveSyncTime() {
        // Example: at 14:05 this stores "14:05#02:05#1", since Calendar.AM_PM is 0 for AM and 1
        // for PM.
        Calendar now = Calendar.getInstance();
        Prefs.put("last_sync_time", new SimpleDateFormat("HH:mm#hh:mm", Locale.US).format(now.getTime())
                + "#" + now.get(Calendar.AM_PM));
        // Type 9 selects the yyyy/MM/dd pattern in ByteUtil.formatDate.
        Prefs.put("last_sync_date", ByteUtil.formatDate(now.getTimeInMillis(), 9));
    }

    /**
     * All sync state is cleared before the listener is told, so a new sync started from syncFinish
     * begins clean.
     */
    final void finishSync(boolean isSuccess) {
        handler.removeCallbacks(timeoutTask);
        pendingCommands.clear();
        isWaitingBattery = false;
        DeviceSettings.isSyncing = false;
        Logger.log(TAG, "同步结束:" + isSuccess);
        if (syncListener != null) {
            syncListener.syncFinish(isSuccess);
        }
    }
}
