/*
 * Reacts to broadcasts from the BLE service and from the system about Bluetooth and location
 * changes. It drives the command manager by writing its connected and linkReady flags, trimming
 * its pendingCommands queue, and calling sendNext, handleData, connect, disconnect or reconnect.
 * The expected order is a connection broadcast first, then service discovery, which marks the link
 * ready, sets the service's static isServiceReady and starts the queue. Received data and write
 * callbacks then keep the queue moving. Several branches read DeviceSettings.currentUI, and leave
 * the link alone while a DFU update or result screen is shown.
 */
package cn.torromex.appscomm.pedometer.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import cn.torromex.appscomm.pedometer.service.BluetoothLeServiceNew;
import cn.torromex.appscomm.pedometer.util.DeviceSettings;
import cn.torromex.appscomm.pedometer.util.Logger;
import cn.torromex.appscomm.pedometer.view.ui.setting.SettingDFUResultUI;
import cn.torromex.appscomm.pedometer.view.ui.setting.SettingDFUUpdatingUI;

class GattBroadcastReceiver extends BroadcastReceiver{

    /**
     * This is the manager whose package-visible fields this receiver reads and changes directly,
     * so both must stay in the same package.
     */
    final BleCommandManager manager;

    GattBroadcastReceiver(BleCommandManager manager) {
        this.manager = manager;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null action matches none of the literal equals checks, so it falls through to the
        // final log-only branch.
        String action = intent.getAction();

        if ("com.mykronoz.zecircle2.ACTION_GATT_CONNECTED".equals(action)) {
            Logger.log(BleCommandManager.TAG, "----------------------蓝牙消息 : 已连接(" + action + ")----------------------------------");
            manager.connected = true;
            // A fresh connection is not yet usable for sending, and linkReady only turns true once
            // services are discovered.
            manager.linkReady = false;

        } else if ("com.mykronoz.zecircle2.ACTION_GATT_DISCONNECTED".equals(action)) {
            Logger.log(BleCommandManager.TAG, "----------------------蓝牙消息 : 断开连接(" + action + ")-----------------------------");
            manager.connected = false;
            manager.linkReady = false;
            //断开连接,重新进行连接
            if (manager.bluetoothService != null) {
                // This runs only while a service exists: without autoReconnect the stored address
                // is disconnected, and otherwise a new connect to the same address is started.
                if (!manager.autoReconnect) {
                    manager.disconnect(manager.deviceAddress);
                } else {
                    manager.connect(manager.deviceAddress);
                }
            }

        } else if ("com.mykronoz.zecircle2.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {

            Logger.log(BleCommandManager.TAG, "----------------------蓝牙消息 : 发现服务(" + action + ")----------------------");
            Logger.log(BleCommandManager.TAG, "发现蓝牙," + (manager.connected ? "可以发送数据了!!!" : "还没有连接,还不可以发送数据!!!"));

            //判断当前的ui界面是否是DFU升级界面
            if (DeviceSettings.currentUI.getClass() == SettingDFUUpdatingUI.class) {
                // During a DFU update this returns before isServiceReady is set or the queue is
                // started, so normal commands stay held back.
                Logger.log(BleCommandManager.TAG, "处于升级的界面,不进行断开重连...!!!");
                return;
            }
            // Discovery is trusted only after a connected broadcast. Otherwise the link is marked
            // not ready and a reconnect is tried instead of starting the queue.
            if (manager.connected) {
                manager.linkReady = true;
                BluetoothLeServiceNew.isServiceReady = true;

                //开启其它功能的执行
                OtherFunction.getInstance().start();

                // This starts sending whatever commands queued up while the link was down.
                manager.sendNext();
            } else {
                //没有连接,尝试重新去连接
                manager.linkReady = false;
                manager.reconnect();
            }

        } else if ("com.mykronoz.zecircle2.ACTION_DATA_OTHER_FUNCTION_WRITER".equals(action)) {
            Logger.log(BleCommandManager.TAG, "----------------------蓝牙消息 : 其他功能的写回调(" + action + ")----------------------");
            // The head command is dropped only when its group is -48, -47, -46 or 1. Any other
            // head stays queued, an empty queue is left as is, and sendNext runs in every case.
            if (manager.pendingCommands.size() > 0) {
                byte group = manager.pendingCommands.getFirst().getGroup();
                switch (group) {
                    case -48:
                    case -47:
                    case -46:
                    case 1:
                        //音乐、拍照、找手机
                        manager.pendingCommands.removeFirst();
                        break;
                    default:
                        Logger.log(BleCommandManager.TAG, "集合中的第一条命令不是音乐、拍照、找手机，不能删除...!!!");
                        break;
                }
            }
            Logger.log(BleCommandManager.TAG, "其他功能的写回调 , 还有 " + (manager.pendingCommands.size() ) + " 个命令");
            manager.sendNext();

        } else if ("com.mykronoz.zecircle2.ACTION_DATA_AVAILABLE".equals(action)) {
            Logger.log(BleCommandManager.TAG, "----------------------蓝牙消息 : 接收到数据(" + action + ")------------------------------");
            // 已连接状态
            manager.connected = true;
            manager.linkReady = true;
            manager.handleData(intent.getByteArrayExtra("com.mykronoz.zecircle2.EXTRA_DATA"));

        } else if ("com.mykronoz.zecircle2.ACTION_GATT_REAL_TIME_HEART_RATE".equals(action)) {
            //获取心率测量的接口回调
            DeviceSettings.realTimeHeartRate = intent.getIntExtra("com.mykronoz.zecircle2.EXTRA_DATA", 90);
            // When the extra is missing, both the stored heart rate and this log fall back to 90.
            Logger.log("heartrate_real_time", "目前心率值:" + intent.getIntExtra("com.mykronoz.zecircle2.EXTRA_DATA", 90));

        } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
            // Turning Bluetooth off only resets the retry counter, and the connection teardown is
            // left to the disconnect broadcast.
            if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1) == BluetoothAdapter.STATE_OFF) {
                Logger.log(BleCommandManager.TAG, "----------------------蓝牙消息 : 关闭蓝牙(" + action + ")--------------------------------------------");
                Logger.log(BleCommandManager.TAG, "关闭了蓝牙,因为关闭蓝牙后会有断开广播,这里不需要做任何处理...!!!");
                BluetoothLeServiceNew.connectRetryCount = 0;
            } else if (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1) == BluetoothAdapter.STATE_ON) {
                Logger.log(BleCommandManager.TAG, "----------------------蓝牙消息 : 打开蓝牙(" + action + ")--------------------------------------------");
                Logger.log(BleCommandManager.TAG, "打开了蓝牙,准备尝试连接...!!!");
                // A reconnect on Bluetooth-on happens only when checkGpsEnabled(true) holds. On a
                // DFU screen the retry counter is still reset, but no reconnect is made.
                if (DeviceSettings.checkGpsEnabled(true)) {
                    BluetoothLeServiceNew.connectRetryCount = 0;
                    //判断当前的ui界面是否是DFU升级界面
                    if (DeviceSettings.currentUI.getClass() == SettingDFUUpdatingUI.class || DeviceSettings.currentUI.getClass() == SettingDFUResultUI.class) {
                        return;
                    }
                    manager.reconnect();
                }
            }

        } else if (LocationManager.PROVIDERS_CHANGED_ACTION.equals(action)) {
            // Provider changes matter only if location passes the check, Bluetooth is on and the
            // manager is not already connected. Every other provider change is ignored.
            if (DeviceSettings.checkGpsEnabled(false) && DeviceSettings.isBluetoothEnabled() && !manager.connected) {//同时打开了定位和蓝牙打开了才行
                Logger.log(BleCommandManager.TAG, "----------------------蓝牙消息 : 打开GPS(" + action + ")--------------------------------------------");
                Logger.log(BleCommandManager.TAG, "GPS和蓝牙都开启了,并且现在还没有连接,所以准备重启服务进行重连...");
                BluetoothLeServiceNew.connectRetryCount = 0;
                //判断当前的ui界面是否是DFU升级界面
                if (DeviceSettings.currentUI.getClass() == SettingDFUUpdatingUI.class || DeviceSettings.currentUI.getClass() == SettingDFUResultUI.class) {
                    return;
                }
                // Reconnects 6 seconds (6000 ms) later, without holding the receiving thread.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        manager.reconnect();
                    }
                }, 6000);
            }
        } else {
            // Actions not handled above are only logged.
            Logger.log(BleCommandManager.TAG, "----------------------蓝牙消息 : 其他消息(" + action + ")----------------------");
        }
    }
}
