/*
 * Android bound service that owns the Bluetooth LE link to a pedometer device: it scans, connects
 * over GATT, turns on notifications, writes command and data bytes, and splits payloads longer
 * than 20 bytes into packets. Static flags such as isConnected, scanState and isWriting hold link
 * state that other classes read and write. The GATT callback, scan callback, handler and polling
 * task are separate objects handed this instance, so they work on its fields directly. onCreate
 * must run before any connect or scan, because it builds the adapter and starts the 500 ms poll
 * timer. Results reach the app as broadcasts whose actions getGattIntentFilter lists.
 */
package cn.torromex.appscomm.pedometer.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;

import cn.torromex.appscomm.pedometer.bluetooth.BleCommandManager;
import cn.torromex.appscomm.pedometer.util.ByteUtil;
import cn.torromex.appscomm.pedometer.util.DeviceSettings;
import cn.torromex.appscomm.pedometer.util.Logger;
import cn.torromex.appscomm.pedometer.util.Prefs;

import java.util.LinkedList;
import java.util.Timer;
import java.util.UUID;

public class BluetoothLeServiceNew extends Service {

    /**
     * The log tag is the Class object itself; concatenating it into a message inserts its toString
     * text.
     */
    static final Class TAG = BluetoothLeServiceNew.class;
    /**
     * Standard Client Characteristic Configuration descriptor; enableNotification writes the
     * enable value to it.
     */
    static final UUID CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    static final UUID COMMAND_CHARACTERISTIC_UUID = UUID.fromString("00008001-0000-1000-8000-00805f9b34fb");
    static final UUID RESPONSE_CHARACTERISTIC_UUID = UUID.fromString("00008002-0000-1000-8000-00805f9b34fb");
    static final UUID MAIN_SERVICE_UUID = UUID.fromString("00006006-0000-1000-8000-00805f9b34fb");
    public static final UUID DATA_CHARACTERISTIC_UUID = UUID.fromString("00008003-0000-1000-8000-00805f9b34fb");
    public static final UUID NOTIFY_CHARACTERISTIC_UUID = UUID.fromString("00008004-0000-1000-8000-00805f9b34fb");
    public static final UUID DATA_SERVICE_UUID = UUID.fromString("00007006-0000-1000-8000-00805f9b34fb");
    /**
     * Standard Bluetooth heart rate measurement characteristic and heart rate service UUIDs.
     */
    public static final UUID HEART_RATE_MEASUREMENT_UUID = UUID.fromString("00002a37-0000-1000-8000-00805f9b34fb");
    public static final UUID HEART_RATE_SERVICE_UUID = UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb");

    /**
     * These statics are shared across every instance and the helper classes; resetConnection
     * clears the connection-related ones.
     */
    public static boolean isConnected = false;
    public static boolean isServiceReady = false;
    public static boolean isWriting = false;
    public static int connectRetryCount = 0;
    // true between onCreate and onDestroy
    public static boolean serviceRunning = false;
    static boolean disconnecting = false;
    // commands that got no answer in time, since the last answer
    static int responseErrorCount = 0;
    // when set, 0x03 is written to 8002 after each 8001 write
    static boolean sendAfterWrite = false;

    public static boolean isSendingLargeData = false;
    // 0:扫描失败 1:扫描成功 2:扫描中
    public static int scanState = 0;

    public static BluetoothDevice connectedDevice = null;
    public static String deviceMac = "";

    /**
     * 20 bytes is the payload of one write at the default ATT MTU of 23, which is why
     * sendLargeData splits at this size.
     */
    private final int maxPacketSize = 20;
    /**
     * Delay in milliseconds before the posted ScanTimeout task runs after a scan starts.
     */
    private final int scanTimeout = 20 * 1000;

    /**
     * Set to 0 on create and on each command write, to -8 when a connect starts, and to -2 then
     * usually 0 in resetConnection.
     */
    int connectState = 0;
    // the write channel (0 = 8001, 1 = 8003) that PollTask timed out, -1 none
    int timedOutChannel = -1;

    private Timer pollTimer = null;

    BluetoothAdapter bluetoothAdapter = null;
    BluetoothGatt bluetoothGatt = null;
    private BluetoothManager bluetoothManager = null;

    /**
     * While true, a mode 0 write is parked in pendingBytes and only the byte 0x04 goes to the 8002
     * characteristic.
     */
    boolean isPendingSync = false;
    byte[] pendingBytes = null;
    String deviceName = "";

    /**
     * enableNotification reads only the head of this queue and never removes it, so whoever
     * consumes entries must pop them.
     */
    LinkedList<NotifyEntry> characteristicQueue = new LinkedList<>();
    Handler handler = new ServiceHandler(this);
    private final IBinder binder = new LocalBinder();
    private final BluetoothGattCallback gattCallback = new GattCallback(this);
    BluetoothAdapter.LeScanCallback leScanCallback = new DeviceScanner(this);
    /**
     * largeData and remainingPackets form the cursor that sendNextPacket advances; sendLargeData
     * and resetConnection rewind it.
     */
    private byte[] largeData = null;
    private int remainingPackets = 0;

    public BluetoothLeServiceNew() {

    }

    @Override
    public IBinder onBind(Intent intent) {
        // Clients in the same process get this instance through LocalBinder.getService and call
        // its methods directly.
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    public class LocalBinder extends Binder {
        public BluetoothLeServiceNew getService() {
            return BluetoothLeServiceNew.this;
        }
    }

    /**
     * When data is null the intent carries no extra, so receivers must handle a missing byte
     * array.
     */
    void sendBroadcastBytes(String action, byte[] data) {
        Intent intent = new Intent(action);

        if (data != null) {
            intent.putExtra("com.mykronoz.zecircle2.EXTRA_DATA", data);
        }

        sendBroadcast(intent);
    }

    void sendBroadcastInt(String action, int data) {
        Intent intent = new Intent(action);

        intent.putExtra("com.mykronoz.zecircle2.EXTRA_DATA", data);

        sendBroadcast(intent);
    }

    /**
     * Besides the GATT actions, location provider changes are included, so one receiver also hears
     * location being switched on or off.
     */
    public static IntentFilter getGattIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();

        intentFilter.addAction("com.mykronoz.zecircle2.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.mykronoz.zecircle2.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.mykronoz.zecircle2.ACTION_GATT_TIMEOUT");
        intentFilter.addAction("com.mykronoz.zecircle2.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.mykronoz.zecircle2.ACTION_DATA_AVAILABLE");
        intentFilter.addAction("com.mykronoz.zecircle2.ACTION_DATA_WRITER_CALLBACK");
        intentFilter.addAction("com.mykronoz.zecircle2.ACTION_GATT_REAL_TIME_HEART_RATE");
        intentFilter.addAction("com.mykronoz.zecircle2.ACTION_DATA_OTHER_FUNCTION_AVAILABLE");
        intentFilter.addAction("com.mykronoz.zecircle2.ACTION_DATA_OTHER_FUNCTION_WRITER");
        intentFilter.addAction("android.location.PROVIDERS_CHANGED");
        return intentFilter;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Logger.log(TAG, TAG + "服务创建...!!!");
        serviceRunning = true;

        // The null check means only one poll timer exists; it ticks every 500 ms from creation
        // until onDestroy cancels it.
        this.connectState = 0;
        if (this.pollTimer == null) {
            this.pollTimer = new Timer();
            this.pollTimer.schedule(new PollTask(this), 0L, 500L);
        }
        // If no BluetoothManager is returned, bluetoothAdapter stays null and connectByAddress
        // returns false.
        this.bluetoothManager = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE));
        if (this.bluetoothManager != null) {
            this.bluetoothAdapter = this.bluetoothManager.getAdapter();
        }
    }


    @Override
    public void onDestroy() {
        Logger.log(TAG, TAG + "服务已销毁...!!!");
        serviceRunning = false;
        // The scan, the GATT link and the pending tasks (scan timeout, connects) end with the
        // service.
        scanLeDevice(false);
        // resetConnection runs while pollTimer is still set, so it also clears connectState,
        // connectRetryCount and isWriting.
        resetConnection();
        // A null token removes every pending callback and message, including a scan timeout that
        // has not fired.
        handler.removeCallbacksAndMessages(null);
        if (this.pollTimer != null) {
            this.pollTimer.cancel();
            this.pollTimer = null;
        }
    }

    /**
     * Notifications need two steps: the local setCharacteristicNotification, then writing
     * ENABLE_NOTIFICATION_VALUE to the device's 0x2902 descriptor. A missing service or descriptor
     * throws and is only printed.
     */
    public void enableNotification() {
        if ((this.bluetoothGatt != null) && (this.characteristicQueue != null) && (this.characteristicQueue.size() > 0)) {
            try {
                NotifyEntry entry = this.characteristicQueue.getFirst();
                BluetoothGattCharacteristic characteristic = this.bluetoothGatt.getService(entry.serviceUuid).getCharacteristic(entry.characteristicUuid);
                this.bluetoothGatt.setCharacteristicNotification(characteristic, true);
                BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CONFIG_UUID);
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                this.bluetoothGatt.writeDescriptor(descriptor);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Writes a single byte to the given characteristic; with no GATT nothing is written, and any
     * exception is swallowed silently.
     */
    final void writeCommand(UUID serviceUuid, UUID characteristicUuid, byte command) {
        Logger.log(TAG, "==>>命令已经发送到设备了，写0x0" + command + "到设备结束...");
        try {
            if (this.bluetoothGatt != null) {
                BluetoothGattCharacteristic characteristic = this.bluetoothGatt.getService(serviceUuid).getCharacteristic(characteristicUuid);
                characteristic.setValue(new byte[]{command});
                this.bluetoothGatt.writeCharacteristic(characteristic);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Passing true starts a scan unless one is already marked as running (state 2); passing false
     * stops it.
     */
    public void scanLeDevice(boolean start) {
        if (start) {
            Logger.log(TAG, "准备扫描设备...,目前扫描状态是 : " + scanState);
            if (scanState == 2) {//如果当前是正在扫描状态,则直接返回
                return;
            }
            Logger.log(TAG, "开始扫描...mBluetoothAdapter : " + (bluetoothAdapter != null));
            // The timeout is posted before the start attempt, so it is pending even if starting
            // fails.
            handler.postDelayed(
                    new ScanTimeout(this),
                    scanTimeout);
            boolean scanResult = bluetoothAdapter.startLeScan(leScanCallback);
            Logger.log(TAG, "首次开启扫描结果:" + scanResult);
            //首次开启扫描失败时,这里多尝试几次
            if (!scanResult) {
                //下面这个循环知道扫描开启成功为止,不过最多执行30次
                for (int i = 0; i < 30; i++) {
                    Logger.log(TAG, "开启手机扫描失败,再次开启,当前为第" + i + "次...");
                    scanResult = bluetoothAdapter.startLeScan(leScanCallback);
                    //这里检查下当前扫描是否开启成功
                    if (scanResult) {
                        break;
                    }
                }
                scanState = scanResult ? 1 : 0;
                //这里再尝试不出来,就只能去尝试蓝牙重启了
                if (!scanResult) {
                    Logger.log(TAG, "因为开启扫描失败,这里重启蓝牙服务...!!!");
                    BleCommandManager.getInstance().restartBluetooth();
                }
            }
            Logger.log(TAG, "最终扫描结果 : " + scanResult);
        } else {
            //停止扫描时,扫描中的状态复位为0
            scanState = (scanState != 2) ? scanState : 0;
            Logger.log(TAG, "手动:停止扫描,扫描状态是 : " + scanState + "(0:扫描失败 1:扫描成功 2:扫描中)");
            if ((this.bluetoothAdapter != null) && (this.leScanCallback != null)) {
                this.bluetoothAdapter.stopLeScan(this.leScanCallback);
            }
        }
    }

    /**
     * Connects to the GATT server hosted on the Bluetooth LE device.
     *
     * @param address The device address of the destination device.
     * @return Return true if the connection is initiated successfully. The connection result is reported asynchronously through the
     * {@code BluetoothGattCallback#onConnectionStateChange(android.bluetooth.BluetoothGatt, int, int)} callback.
     */
    @SuppressLint("NewApi")
    public boolean connectByAddress(String address) {
        boolean result = false;
        // With Bluetooth off it returns false at once and starts neither a scan nor a connect.
        if (!DeviceSettings.isBluetoothEnabled()) {
            return result;
        }
        // An empty address or the literal "appMac" triggers a scan for the saved device name
        // instead, and only if that name exists and checkGpsEnabled(true) passes. It still returns
        // false, since no connection was started here.
        if ((TextUtils.isEmpty(address)) || ("appMac".equals(address))) {
            this.deviceName = ((String) Prefs.get("device_name", 1));
            if ((!TextUtils.isEmpty(this.deviceName)) && (DeviceSettings.checkGpsEnabled(true))) {
                Logger.log(TAG, "MAC地址为空,现在开始扫描连接(" + this.deviceName + ")...!");
                scanLeDevice(true);
            }
            return result;
        }

        // A running scan is stopped before a direct connect.
        if (scanState == 2) {
            scanLeDevice(false);
        }
        deviceMac = address;
        if (this.bluetoothAdapter != null) {
            // The old GATT client is disconnected and closed, then the calling thread sleeps 500
            // ms before a new connection is opened.
            if (this.bluetoothGatt != null) {
                try {
                    this.bluetoothGatt.disconnect();
                    this.bluetoothGatt.close();
                    Thread.sleep(500L);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                this.bluetoothGatt = null;
            }
            connectedDevice = this.bluetoothAdapter.getRemoteDevice(address);
            if (connectedDevice != null) {
                this.connectState = -8;
                result = true;
                // The autoConnect flag is true only below KitKat (API 19); newer versions ask for
                // a direct connection. The outcome arrives later through gattCallback.
                this.bluetoothGatt = connectedDevice.connectGatt(this, Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT, this.gattCallback);
                Logger.log(TAG, "-------------连接设备(通过mac地址连接设备,mac : " + deviceMac + "   绑定状态是 : " + connectedDevice.getBondState() + ")");
            } else {
                result = false;
            }
        } else {
            result = false;
        }
        return result;
    }

    /**
     * Clears the large-payload cursor and the connection flags, then closes GATT. If disconnect or
     * close throws, bluetoothGatt is not set to null.
     */
    public void resetConnection() {
        isSendingLargeData = false;
        largeData = null;
        remainingPackets = 0;
        this.connectState = -2;
        isConnected = false;
        isServiceReady = false;
        if (this.pollTimer != null) {
            this.connectState = 0;
            connectRetryCount = 0;
            isWriting = false;
        }
        if (this.bluetoothGatt != null) {
            try {
                this.bluetoothGatt.disconnect();
                this.bluetoothGatt.close();
                this.bluetoothGatt = null;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * 通过这个方法发送数据到设备
     */
    public void writeData(byte[] dataBytes, int mode) {
        // Mode 0 targets command characteristic 8001 with acknowledged writes; mode 1 targets data
        // characteristic 8003 without response. Null data or no GATT writes nothing.
        if ((this.isPendingSync) && (mode == 0)) {
            this.pendingBytes = dataBytes;
            writeCommand(MAIN_SERVICE_UUID, RESPONSE_CHARACTERISTIC_UUID, (byte) 0x04);
        } else if ((dataBytes != null) && (this.bluetoothGatt != null)) {
            BluetoothGattCharacteristic mCharacteristic = null;
            try {
                switch (mode) {
                    case 0://发0x8001( command characteristic）
                        // A command write clears any recorded channel timeout and marks a write as
                        // in flight.
                        this.connectState = 0;
                        this.timedOutChannel = -1;
                        isWriting = true;
                        Logger.log(TAG, ">>>>>>>>>>>>>>>>>>>>写数据到设备(8001) : " + ByteUtil.toHexString(dataBytes));
                        mCharacteristic = this.bluetoothGatt.getService(MAIN_SERVICE_UUID).getCharacteristic(COMMAND_CHARACTERISTIC_UUID);
                        mCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                        break;
                    case 1://发0x8003(Data characteristic）
                        Logger.log(TAG, ">>>>>>>>>>>>>>>>>>>>写数据到设备(8003) : " + ByteUtil.toHexString(dataBytes));
                        mCharacteristic = this.bluetoothGatt.getService(DATA_SERVICE_UUID).getCharacteristic(DATA_CHARACTERISTIC_UUID);
                        mCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                        break;
                    // Any other mode leaves mCharacteristic null, so setValue throws, the catch
                    // prints it, and nothing is written.
                    default:
                        break;
                }
                mCharacteristic.setValue(dataBytes);
                this.bluetoothGatt.writeCharacteristic(mCharacteristic);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Example: 45 bytes gives 45 / 20 = 2 with remainder 5, so 3 packets. Bytes 0 to 19 go out now
     * and remainingPackets becomes 2 for sendNextPacket.
     */
    public void sendLargeData(byte[] data, int mode) {

        this.largeData = null;
        this.remainingPackets = 0;
        if (data != null) {
            this.largeData = data;
            // A payload of 20 bytes or less goes out whole and leaves remainingPackets at 0, so
            // the next sendNextPacket returns false.
            if (this.largeData.length <= maxPacketSize) {
                writeData(this.largeData, mode);
            } else {
                this.remainingPackets = (this.largeData.length / maxPacketSize);
                if (this.largeData.length % maxPacketSize != 0) {
                    this.remainingPackets += 1;
                }
                data = new byte[maxPacketSize];
                System.arraycopy(this.largeData, 0, data, 0, maxPacketSize);
                Logger.log("test_sendLargeBytes", "大字节数组发送第一包:" + ByteUtil.toHexString(data) + " 共" + this.remainingPackets + "包数据!!!");
                this.remainingPackets -= 1;
                writeData(data, mode);
            }
        }
    }

    /**
     * True when the poll task recorded a timeout on this channel (0 for 8001, 1 for 8003) since
     * the last command write.
     */
    boolean isChannelTimeout(int channel) {
        return timedOutChannel == channel;
    }

    /**
     * Sends the next packet of largeData and returns true if one was written, or false when none
     * remain. The packet index is the total packet count minus remainingPackets. Continuing the
     * 45-byte example: with 2 left, index 1 copies bytes 20 to 39; with 1 left, index 2 copies the
     * final 5 bytes, 40 to 44.
     */
    final boolean sendNextPacket(int mode) {
        boolean hasMore = true;
        if (this.remainingPackets != 0) {
            byte[] packet;
            if (this.remainingPackets == 1) {
                Logger.log("test_sendLargeBytes", "还有最后一包没有发...");
                // The last packet is shorter only when the length is not a multiple of 20; a
                // 40-byte payload ends with a full 20-byte packet.
                if (this.largeData.length % maxPacketSize != 0) {
                    packet = new byte[this.largeData.length % maxPacketSize];
                } else {
                    packet = new byte[maxPacketSize];
                }
            } else {
                Logger.log("test_sendLargeBytes", "还有" + this.remainingPackets + "包没有发!!!");
                packet = new byte[maxPacketSize];
            }
            int packetCount = this.largeData.length / maxPacketSize;
            int index = packetCount;
            if (this.largeData.length % maxPacketSize != 0) {
                index = packetCount + 1;
            }
            index -= this.remainingPackets;
            Logger.log("test_sendLargeBytes", "index : " + index + "   len : " + packet.length + "   totallen : " + this.largeData.length);
            System.arraycopy(this.largeData, index * maxPacketSize, packet, 0, packet.length);
            Logger.log("test_sendLargeBytes", "包数据是：" + ByteUtil.toHexString(packet));
            this.remainingPackets -= 1;
            writeData(packet, mode);
        } else {
            hasMore = false;
        }
        return hasMore;
    }

    /**
     * Names one characteristic, by service and characteristic UUID, that enableNotification will
     * subscribe to.
     */
    class NotifyEntry {
        UUID characteristicUuid;
        UUID serviceUuid;

        NotifyEntry(UUID serviceUuid, UUID characteristicUuid) {
            this.serviceUuid = serviceUuid;
            this.characteristicUuid = characteristicUuid;
        }
    }
}
