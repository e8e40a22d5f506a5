/*
 * A start command gathers the firmware files in name order and connects. Each GATT callback is
 * then posted to the main thread and run as one step of a fixed chain: connect, discover services,
 * enable control notifications, then for each file a START, its packets one per write callback,
 * and an END carrying the file's CRC32, each waiting for the watch's reply. After the last END
 * reply it sends ACTIVATE, and the reply to that completes the update. Any failed step closes the
 * link, stops the service and sends the failure broadcast.
 */
package cn.torromex.appscomm.pedometer.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.zip.CRC32;

import cn.torromex.appscomm.pedometer.bluetooth.ProtocolConstants;
import cn.torromex.appscomm.pedometer.util.ByteUtil;
import cn.torromex.appscomm.pedometer.util.DeviceSettings;
import cn.torromex.appscomm.pedometer.util.Logger;

/**
 * 空中升级服务: opens its own GATT link to the watch in update mode (address in EXTRA_ADDRESS)
 * and sends it the unzipped firmware files of DeviceSettings.filesDir as ProtocolConstants
 * describes. Progress, success and failure go out as broadcasts (read by dfu.ConnectionController).
 */
public class DFUUpdateService extends Service {

    static final Class TAG = DFUUpdateService.class;
    public static final String EXTRA_ADDRESS = "com.mykronoz.zecircle2.DFUUpdateService.EXTRA_ADDRESS";
    /**
     * Failure: link lost, refused by the watch, or no progress (DfuTimeoutTask).
     */
    public static final String ACTION_GATT_DISCONNECTED = "com.mykronoz.zecircle2.DFUUpdateService.ACTION_GATT_DISCONNECTED";
    /**
     * Int extras EXTRA_SENT (bytes sent) and EXTRA_TOTAL (bytes in all files).
     */
    public static final String ACTION_DFU_PROGRESS = "com.mykronoz.zecircle2.DFUUpdateService.ACTION_DFU_PROGRESS";
    public static final String ACTION_DFU_COMPLETED = "com.mykronoz.zecircle2.DFUUpdateService.ACTION_DFU_COMPLETED";
    public static final String EXTRA_DATA = "com.mykronoz.zecircle2.EXTRA_DATA";
    public static final String EXTRA_SENT = "sent";
    public static final String EXTRA_TOTAL = "total";

    /**
     * The running instance, for ConnectionController.disconnect.
     */
    public static DFUUpdateService instance;
    /**
     * Set when a connection attempt starts and cleared by close; while it is false, post drops
     * every GATT event.
     */
    public static boolean isSending = false;
    public static int timeoutCount = 0;
    /**
     * Zeroed at start and by each handled GATT event.
     */
    int timeoutTicks = 0;

    private Timer timeoutTimer;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private BluetoothGatt bluetoothGatt;
    private BluetoothGattCharacteristic controlCharacteristic;
    private BluetoothGattCharacteristic packetCharacteristic;
    /**
     * The files in send order; fileIndex is the one in transfer, and image holds its whole
     * content.
     */
    private List<File> files;
    private int fileIndex;
    private byte[] image;
    /**
     * The next byte of image to send; it moves only when a packet write completes.
     */
    private int offset;
    /**
     * sentBytes counts across all files, so progress is measured against totalBytes, the sum of
     * their lengths.
     */
    private long sentBytes;
    private long totalBytes;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A restart with a null intent gives no address and so ends in fail.
        String address = intent != null ? intent.getStringExtra(EXTRA_ADDRESS) : null;
        Logger.log(TAG, "开始空中升级,设备地址:" + address);
        // Ends any transfer still running, so a second start replaces it instead of opening two
        // links.
        close();
        files = new ArrayList<>();
        totalBytes = 0;
        File[] list = DeviceSettings.filesDir.listFiles();
        if (list != null) {
            // Name order sets both the send order and the index and count written in each START.
            Arrays.sort(list);
            for (File file : list) {
                // Skips folders and any file with the app zip's name.
                if (file.isFile() && !file.getName().equals(DeviceSettings.appZipFile.getName())) {
                    files.add(file);
                    totalBytes += file.length();
                }
            }
        }
        BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager != null ? manager.getAdapter() : null;
        // fail still sends the failure broadcast and stops the service, even though no link was
        // opened.
        if (files.isEmpty() || address == null || adapter == null) {
            Logger.log(TAG, "没有固件文件或没有设备,升级失败");
            fail();
            return START_NOT_STICKY;
        }
        timeoutTicks = 0;
        isSending = true;
        timeoutTimer = new Timer();
        // First run after 500 ms, then every 500 ms, on the timer's own thread.
        timeoutTimer.schedule(new DfuTimeoutTask(this), 500, 500);
        // autoConnect false makes one direct attempt. The gatt stored here is the only one post
        // accepts events from.
        bluetoothGatt = adapter.getRemoteDevice(address).connectGatt(this, false, gattCallback);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        close();
        // Clears the static only if no newer instance has replaced it.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    /**
     * Ends the transfer without a broadcast and stops the service.
     */
    public void disconnect() {
        Logger.log(TAG, "断开升级连接");
        close();
        stopSelf();
    }

    /**
     * Can run more than once: each resource is released and nulled, and with bluetoothGatt null,
     * post rejects any late event.
     */
    private void close() {
        isSending = false;
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
            timeoutTimer = null;
        }
        if (bluetoothGatt != null) {
            bluetoothGatt.disconnect();
            bluetoothGatt.close();
            bluetoothGatt = null;
        }
    }

    public void broadcastUpdate(String action, byte[] data) {
        Intent intent = new Intent(action);
        if (data != null) {
            intent.putExtra(EXTRA_DATA, data);
        }
        sendBroadcast(intent);
    }

    /**
     * Disconnects first, so isSending is false and no queued event runs after the broadcast.
     */
    private void fail() {
        disconnect();
        broadcastUpdate(ACTION_GATT_DISCONNECTED, null);
    }

    /**
     * Sent as int extras, so both sizes are cast down from long.
     */
    private void broadcastProgress() {
        sendBroadcast(new Intent(ACTION_DFU_PROGRESS)
                .putExtra(EXTRA_SENT, (int) sentBytes)
                .putExtra(EXTRA_TOTAL, (int) totalBytes));
    }

    /**
     * value as u32 little-endian at offset.
     */
    static void putInt(byte[] data, int offset, int value) {
        System.arraycopy(ByteUtil.intToBytes(value, 4), 0, data, offset, 4);
    }

    private void writeControl(byte[] value) {
        controlCharacteristic.setValue(value);
        bluetoothGatt.writeCharacteristic(controlCharacteristic);
    }

    /**
     * START for file fileIndex: [op, index, count, size u32 LE, name].
     */
    final void startFile() throws IOException {
        File file = files.get(fileIndex);
        // The whole file is read into memory; START announces this length.
        image = new byte[(int) file.length()];
        FileInputStream in = new FileInputStream(file);
        try {
            // A file shorter than its length throws (EOFException).
            new DataInputStream(in).readFully(image);
        } finally {
            in.close();
        }
        offset = 0;
        byte[] name = file.getName().getBytes(StandardCharsets.UTF_8);
        // For "a.bin" of 1000 bytes, the first of two files: [START, 0, 2, E8 03 00 00, then the 5
        // name bytes], 12 bytes in all.
        byte[] value = new byte[7 + name.length];
        value[0] = ProtocolConstants.DFU_OP_START;
        value[1] = (byte) fileIndex;
        value[2] = (byte) files.size();
        putInt(value, 3, image.length);
        System.arraycopy(name, 0, value, 7, name.length);
        Logger.log(TAG, "发送固件文件 " + file.getName() + " (" + image.length + "字节)");
        writeControl(value);
    }

    /**
     * Next packet of the file, or END with the file's CRC32 once all are sent.
     */
    final void sendPacket() {
        // An empty file has offset 0 equal to its length, so END goes out at once with no packets.
        if (offset < image.length) {
            // Every packet is full except the last: with size S, a file of 2S+10 bytes goes out as
            // S, S and 10.
            int length = Math.min(ProtocolConstants.DFU_PACKET_SIZE, image.length - offset);
            packetCharacteristic.setValue(Arrays.copyOfRange(image, offset, offset + length));
            bluetoothGatt.writeCharacteristic(packetCharacteristic);
        } else {
            CRC32 crc = new CRC32();
            crc.update(image);
            byte[] value = new byte[5];
            value[0] = ProtocolConstants.DFU_OP_END;
            // getValue gives the 32-bit CRC in a long; the cast keeps those 32 bits.
            putInt(value, 1, (int) crc.getValue());
            writeControl(value);
        }
    }

    /**
     * A reply [DFU_OP_REPLY, op, status] on the control point.
     */
    final void handleReply(byte[] value) throws IOException {
        Logger.log(TAG, "升级回复:" + ByteUtil.toHexString(value));
        // A short reply, another opcode or any status other than OK fails the whole update.
        if (value == null || value.length < 3 || value[0] != ProtocolConstants.DFU_OP_REPLY
                || value[2] != ProtocolConstants.DFU_STATUS_OK) {
            fail();
            return;
        }
        // A reply to any other op matches no case and is ignored; the transfer then waits for
        // another event or the timeout.
        switch (value[1]) {
            case ProtocolConstants.DFU_OP_START:
                // Only the first packet is sent here; onCharacteristicWrite sends each one after
                // it.
                sendPacket();
                break;
            case ProtocolConstants.DFU_OP_END:
                // The watch accepted the CRC, so the next file starts, or ACTIVATE goes out once
                // none remain.
                fileIndex++;
                if (fileIndex < files.size()) {
                    startFile();
                } else {
                    writeControl(new byte[]{ProtocolConstants.DFU_OP_ACTIVATE});
                }
                break;
            case ProtocolConstants.DFU_OP_ACTIVATE:
                Logger.log(TAG, "空中升级成功");
                // As in fail, the link is closed before the result is broadcast.
                disconnect();
                broadcastUpdate(ACTION_DFU_COMPLETED, null);
                break;
        }
    }

    /**
     * GATT events are handled one at a time on the main thread; each counts as progress for
     * DfuTimeoutTask.
     */
    private void post(final BluetoothGatt gatt, final Step step) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Events that arrive after close, or from an older connection, are dropped.
                if (!isSending || gatt != bluetoothGatt) {
                    return;
                }
                timeoutTicks = 0;
                try {
                    step.run();
                } catch (Exception e) {
                    Logger.log(TAG, "升级出错:" + e);
                    fail();
                }
            }
        });
    }

    interface Step {
        void run() throws Exception;
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
            post(gatt, new Step() {
                @Override
                public void run() throws Exception {
                    // Any other change, including a drop mid-transfer or a failed connect, fails
                    // the update.
                    if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                        gatt.discoverServices();
                    } else {
                        Logger.log(TAG, "升级连接断开(status=" + status + ")");
                        fail();
                    }
                }
            });
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
            post(gatt, new Step() {
                @Override
                public void run() throws Exception {
                    BluetoothGattService service = gatt.getService(ProtocolConstants.DFU_SERVICE_UUID);
                    if (status != BluetoothGatt.GATT_SUCCESS || service == null) {
                        fail();
                        return;
                    }
                    controlCharacteristic = service.getCharacteristic(ProtocolConstants.DFU_CONTROL_UUID);
                    packetCharacteristic = service.getCharacteristic(ProtocolConstants.DFU_PACKET_UUID);
                    // Packets are written without a response from the watch; the local write
                    // callback paces the stream.
                    packetCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                    // Enables notifications locally and then in the control point's descriptor.
                    // The watch's replies arrive through onCharacteristicChanged, and the
                    // descriptor write's completion starts the first file.
                    gatt.setCharacteristicNotification(controlCharacteristic, true);
                    BluetoothGattDescriptor descriptor = controlCharacteristic.getDescriptor(BluetoothLeServiceNew.CLIENT_CONFIG_UUID);
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    gatt.writeDescriptor(descriptor);
                }
            });
        }

        @Override
        public void onDescriptorWrite(final BluetoothGatt gatt, BluetoothGattDescriptor descriptor, final int status) {
            post(gatt, new Step() {
                @Override
                public void run() throws Exception {
                    if (status != BluetoothGatt.GATT_SUCCESS) {
                        fail();
                        return;
                    }
                    // The counters reset here, once per connection, before the first START.
                    fileIndex = 0;
                    sentBytes = 0;
                    broadcastProgress();
                    startFile();
                }
            });
        }

        @Override
        public void onCharacteristicWrite(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
            // Control-point writes are ignored before posting, so they do not count as progress;
            // only packet writes and replies do.
            if (!ProtocolConstants.DFU_PACKET_UUID.equals(characteristic.getUuid())) {
                return;
            }
            post(gatt, new Step() {
                @Override
                public void run() throws Exception {
                    if (status != BluetoothGatt.GATT_SUCCESS) {
                        fail();
                        return;
                    }
                    // One packet is in flight at a time: the one sendPacket wrote from offset.
                    int length = Math.min(ProtocolConstants.DFU_PACKET_SIZE, image.length - offset);
                    offset += length;
                    sentBytes += length;
                    // One broadcast per percent (and the last one).
                    if (sentBytes * 100 / totalBytes != (sentBytes - length) * 100 / totalBytes || sentBytes == totalBytes) {
                        broadcastProgress();
                    }
                    // Sends the next packet, or END when this one finished the file.
                    sendPacket();
                }
            });
        }

        @Override
        public void onCharacteristicChanged(final BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            if (!ProtocolConstants.DFU_CONTROL_UUID.equals(characteristic.getUuid())) {
                return;
            }
            // Read now, on the callback thread, so the posted step sees this notification's bytes.
            final byte[] value = characteristic.getValue();
            post(gatt, new Step() {
                @Override
                public void run() throws Exception {
                    handleReply(value);
                }
            });
        }
    };
}
