/*
 * Drives a firmware update over Bluetooth LE. connect scans until a device named dfuName appears,
 * then starts DFUUpdateService with that device's address. A broadcast receiver turns the
 * service's progress, completion and disconnect broadcasts into UpgradeListener calls. A single
 * instance holds all this state, scan results are handed to the main-thread handler, and isRunning
 * gates both the scan match and the listener calls, so disconnect silences a run.
 */
package cn.torromex.appscomm.pedometer.dfu;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import cn.torromex.appscomm.pedometer.GlobalApp;
import cn.torromex.appscomm.pedometer.bluetooth.UpgradeListener;
import cn.torromex.appscomm.pedometer.service.DFUUpdateService;
import cn.torromex.appscomm.pedometer.util.ByteUtil;
import cn.torromex.appscomm.pedometer.util.Logger;
import cn.torromex.appscomm.pedometer.util.Prefs;

/**
 * 空中升级连接: finds the watch in update mode by its name (LE scan), has DFUUpdateService send it
 * the firmware and tells the UpgradeListener, on the main thread.
 */
public class ConnectionController {

    static final Class TAG = ConnectionController.class;
    private static final ConnectionController instance = new ConnectionController();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private UpgradeListener upgradeListener;
    private BluetoothAdapter bluetoothAdapter;
    private String dfuName = "";
    /**
     * True from connect until the result or disconnect.
     */
    private boolean isRunning = false;
    /**
     * Set by the first progress broadcast, which also reports the total, so curUpgradeMax is
     * called once per run.
     */
    private boolean isMaxReported = false;
    /**
     * The application context the receiver is registered on.
     */
    private Context receiverContext;

    private ConnectionController() {
    }

    public static ConnectionController getInstance() {
        return instance;
    }

    public void setUpgradeListener(UpgradeListener upgradeListener) {
        this.upgradeListener = upgradeListener;
    }

    /**
     * @return the bound watch's MAC
     */
    public String getDeviceAddress() {
        return (String) Prefs.get("mac", 1);
    }

    /**
     * Scans for the watch in update mode named dfuName (empty: the update-mode name of the bound
     * watch) until found or disconnect, then starts the transfer.
     */
    public void connect(UpgradeListener listener, String dfuName) {
        // Stopping any earlier scan and transfer first, and clearing isRunning, keeps stale
        // results from reaching the new listener.
        disconnect();
        upgradeListener = listener;
        // An empty or null name falls back to the stored device name, converted by
        // ByteUtil.toDfuName.
        this.dfuName = TextUtils.isEmpty(dfuName) ? ByteUtil.toDfuName((String) Prefs.get("device_name", 1)) : dfuName;
        Context context = GlobalApp.getInstance();
        // The receiver is registered once per application context, so repeated connects do not
        // register it again.
        if (receiverContext != context) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(DFUUpdateService.ACTION_GATT_DISCONNECTED);
            filter.addAction(DFUUpdateService.ACTION_DFU_PROGRESS);
            filter.addAction(DFUUpdateService.ACTION_DFU_COMPLETED);
            context.registerReceiver(receiver, filter);
            receiverContext = context;
        }
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = manager != null ? manager.getAdapter() : null;
        // Without a Bluetooth adapter the method returns with isRunning still false, so no result
        // is ever reported for this call.
        if (bluetoothAdapter == null) {
            return;
        }
        isRunning = true;
        isMaxReported = false;
        Logger.log(TAG, "扫描升级模式的设备:" + this.dfuName);
        bluetoothAdapter.startLeScan(scanCallback);
    }

    /**
     * Stops the scan and the transfer; no result is reported after it.
     */
    public void disconnect() {
        // isRunning is cleared before the scan is stopped, so that broadcasts and queued scan
        // results arriving later are ignored.
        isRunning = false;
        if (bluetoothAdapter != null) {
            bluetoothAdapter.stopLeScan(scanCallback);
        }
        if (DFUUpdateService.instance != null) {
            DFUUpdateService.instance.disconnect();
        }
    }

    private final BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Results that arrive after disconnect, or from other devices, are dropped.
                    // The first match stops the scan, and isRunning stays true until the service
                    // reports back.
                    if (!isRunning || !dfuName.equals(device.getName())) {
                        return;
                    }
                    Logger.log(TAG, "找到升级模式的设备:" + dfuName + " MAC:" + device.getAddress());
                    bluetoothAdapter.stopLeScan(scanCallback);
                    Context context = GlobalApp.getInstance();
                    context.startService(new Intent(context, DFUUpdateService.class)
                            .putExtra(DFUUpdateService.EXTRA_ADDRESS, device.getAddress()));
                }
            });
        }
    };

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!isRunning || upgradeListener == null) {
                return;
            }
            String action = intent.getAction();
            if (DFUUpdateService.ACTION_DFU_PROGRESS.equals(action)) {
                // Each progress broadcast passes on the sent count, which is 0 when the extra is
                // missing; the first one also passes the total.
                int sent = intent.getIntExtra(DFUUpdateService.EXTRA_SENT, 0);
                if (!isMaxReported) {
                    isMaxReported = true;
                    upgradeListener.curUpgradeMax(intent.getIntExtra(DFUUpdateService.EXTRA_TOTAL, 0));
                }
                upgradeListener.curUpgradeProgress(sent);
            } else {
                isRunning = false;
                upgradeListener.upgradeResult(DFUUpdateService.ACTION_DFU_COMPLETED.equals(action));
            }
        }
    };
}
