/*
 * Owns the single link to the watch and a single FIFO of commands. start registers a
 * GattBroadcastReceiver and binds BluetoothLeServiceNew; once bound, the stored address is
 * connected. sendNext writes the queue head only while the service is bound and isReady, and marks
 * it as sent so it is never written twice. handleData joins notifications into one frame, matches
 * it against that head by group and code, and lets the head parse it. finish then calls the head's
 * callback, removes it and writes the next command. timeoutCommand fails the head instead when no
 * answer came. connect and disconnect drop the in-flight state, so the head is written again on
 * the next ready link.
 */
package cn.torromex.appscomm.pedometer.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import cn.torromex.appscomm.pedometer.callback.BluetoothCallback;
import cn.torromex.appscomm.pedometer.service.BluetoothLeServiceNew;
import cn.torromex.appscomm.pedometer.util.ByteUtil;
import cn.torromex.appscomm.pedometer.util.DeviceSettings;
import cn.torromex.appscomm.pedometer.util.Logger;
import cn.torromex.appscomm.pedometer.util.Prefs;

import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * The link to the watch and its one command queue: the head is written once the link is ready,
 * stays queued until its answer (or its write, in mode 1) is handled, then the next one goes.
 */
public class BleCommandManager {

    static final Class TAG = BleCommandManager.class;
    private static final BleCommandManager instance = new BleCommandManager();

    /**
     * isReady needs both connected and linkReady; connect and disconnect clear both.
     */
    boolean connected = false;
    // true once services are discovered or data came: commands may be sent
    boolean linkReady = false;
    /**
     * Set by setDeviceAddress and cleared only by disconnect().
     */
    public boolean autoReconnect = true;
    String deviceAddress = "";
    BluetoothLeServiceNew bluetoothService = null;
    /**
     * The in-flight command stays here as the head; only finish and clearCommandQueue take it out.
     */
    final LinkedList<BleCommand> pendingCommands = new LinkedList<>();

    // the head once written: it is never written twice
    private BleCommand sent = null;
    // no answer (or write callback) yet for the command written
    private boolean awaiting = false;
    // an 8002 answer being joined from its notifications
    private byte[] reply = null;
    /**
     * Bytes of reply filled so far.
     */
    private int replyLength = 0;

    private Context context;
    private GattBroadcastReceiver receiver;
    /**
     * Page callbacks and timeout handling are posted here so they run on the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            bluetoothService = ((BluetoothLeServiceNew.LocalBinder) binder).getService();
            // Connecting as soon as the service is bound is why start needs no explicit connect.
            setDeviceAddress((String) Prefs.get("mac", 1));
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            bluetoothService = null;
        }
    };

    private BleCommandManager() {
    }

    public static BleCommandManager getInstance() {
        return instance;
    }

    /**
     * App start: listens to the service's broadcasts, binds the service and, once bound, connects
     * to the stored watch.
     */
    public void start(Context context) {
        // The application context is kept so this singleton does not hold on to the activity.
        this.context = context.getApplicationContext();
        registerReceiver();
        bindService();
    }

    private void bindService() {
        context.bindService(new Intent(context, BluetoothLeServiceNew.class), serviceConnection, Context.BIND_AUTO_CREATE);
    }

    private void registerReceiver() {
        receiver = new GattBroadcastReceiver(this);
        IntentFilter filter = BluetoothLeServiceNew.getGattIntentFilter();
        // Adapter state changes are added to the service's filter so the same receiver also sees
        // Bluetooth being switched on or off.
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        context.registerReceiver(receiver, filter);
    }

    /**
     * Registers the receiver again and goes back to the bound watch if the link is down or on
     * another one.
     */
    public void restartBroadcast() {
        try {
            // Unregistering a receiver that is not registered throws; it is caught so that
            // registration below always happens.
            context.unregisterReceiver(receiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        registerReceiver();
        String mac = (String) Prefs.get("mac", 1);
        // A ready link to the same watch is left alone; otherwise the stored address is connected
        // anew.
        if (!isReady() || !mac.equals(deviceAddress)) {
            setDeviceAddress(mac);
        }
    }

    /**
     * Scanning would not start: drops the link and binds the service again, which connects anew.
     */
    public void restartBluetooth() {
        Logger.log(TAG, "重启蓝牙服务...");
        if (bluetoothService != null) {
            bluetoothService.resetConnection();
        }
        // With bluetoothService null, sendNext and connect do nothing until the rebind. The rebind
        // runs one second later, and its onServiceConnected connects to the stored address.
        context.unbindService(serviceConnection);
        bluetoothService = null;
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                bindService();
            }
        }, 1000);
    }

    public boolean isReady() {
        return connected && linkReady;
    }

    public void connect(String address) {
        Logger.log(TAG, "连接设备 : " + address);
        connected = false;
        linkReady = false;
        // The queued head stays in place but counts as unsent, so it is written again once the new
        // link is ready.
        clearInFlight();
        // With no bound service nothing connects now; onServiceConnected connects later.
        if (bluetoothService != null) {
            bluetoothService.resetConnection();
            bluetoothService.connectByAddress(address);
        }
    }

    public void reconnect() {
        connect(deviceAddress);
    }

    public void setDeviceAddress(String address) {
        autoReconnect = true;
        deviceAddress = address;
        connect(address);
    }

    public void disconnect(String address) {
        Logger.log(TAG, "断开连接 : " + address);
        connected = false;
        linkReady = false;
        clearInFlight();
        if (bluetoothService != null) {
            bluetoothService.scanLeDevice(false);
            bluetoothService.resetConnection();
        }
    }

    /**
     * Closes the link and forgets the watch: no reconnect follows.
     */
    public void disconnect() {
        autoReconnect = false;
        disconnect(deviceAddress);
        deviceAddress = "";
        // The service's static address is cleared too.
        BluetoothLeServiceNew.deviceMac = "";
    }

    /**
     * Drops a half-joined answer and the sent mark; the queue itself is kept.
     */
    private synchronized void clearInFlight() {
        sent = null;
        awaiting = false;
        reply = null;
    }

    public synchronized void sendCommand(BleCommand command) {
        pendingCommands.add(command);
        sendNext();
    }

    public synchronized void addCommands(List<BleCommand> commands) {
        pendingCommands.addAll(commands);
        sendNext();
    }

    /**
     * Queues the command right behind the one in flight.
     */
    public synchronized void addPriorityCommand(BleCommand command) {
        // Example: with queue [A(sent), B], X lands at index 1, giving [A, X, B]; with nothing in
        // flight, X goes to the front, giving [X, A, B].
        pendingCommands.add(sent != null && pendingCommands.peek() == sent ? 1 : 0, command);
        sendNext();
    }

    public synchronized boolean contains(byte[] packet) {
        for (BleCommand command : pendingCommands) {
            if (Arrays.equals(command.getPacket(), packet)) {
                return true;
            }
        }
        return false;
    }

    public synchronized void remove(byte[] packet) {
        Iterator<BleCommand> iterator = pendingCommands.iterator();
        while (iterator.hasNext()) {
            BleCommand command = iterator.next();
            // The in-flight command is skipped, so its answer still finds it at the head.
            if (command != sent && Arrays.equals(command.getPacket(), packet)) {
                iterator.remove();
            }
        }
    }

    public synchronized void clearCommandQueue() {
        pendingCommands.clear();
    }

    /**
     * Called after every enqueue and every finish; with an empty queue it tells the current page
     * that sending is over, once per call.
     */
    public synchronized void sendNext() {
        if (bluetoothService == null || !isReady()) {
            return;
        }
        BleCommand head = pendingCommands.peek();
        if (head == null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (DeviceSettings.currentUI != null) {
                        DeviceSettings.currentUI.onSendDataOver();
                    }
                }
            });
        } else if (head != sent) {
            sent = head;
            awaiting = true;
            // Only a head that differs from sent is written; a repeated call while it waits does
            // nothing.
            head.send(bluetoothService);
        }
    }

    /**
     * The watch answered (8002) or took the write (8003); the head stays queued until handled.
     */
    public synchronized void finishCommand() {
        // Clearing awaiting makes a later timeoutCommand do nothing for this head; the head itself
        // stays queued.
        awaiting = false;
    }

    /**
     * An 8002 notification: joined by the frame's length field, then the head's answer.
     */
    public synchronized void handleData(byte[] data) {
        if (data == null || data.length == 0) {
            return;
        }
        if (reply == null) {
            // The first piece of a frame must start with FRAME_HEAD and contain both length bytes
            // (at least 5 bytes).
            if (data[0] != ProtocolConstants.FRAME_HEAD || data.length < 5) {
                Logger.log(TAG, "不是命令的开头,丢弃 : " + ByteUtil.toHexString(data));
                return;
            }
            // Total size = len + 6. Example: lenLo 0x13, lenHi 0 gives 19 + 6 = 25 bytes, which
            // arrive as a 20-byte piece and then a 5-byte piece.
            reply = new byte[(data[3] & 0xff) + ((data[4] & 0xff) << 8) + 6];
            replyLength = 0;
        }
        // Bytes past the frame's end are dropped; they do not start a new frame.
        int count = Math.min(data.length, reply.length - replyLength);
        System.arraycopy(data, 0, reply, replyLength, count);
        replyLength += count;
        if (replyLength < reply.length) {
            return;
        }
        byte[] frame = reply;
        // Cleared before matching, so a dropped or failed frame never blocks the next one.
        reply = null;
        BleCommand head = pendingCommands.peek();
        // An answer that does not fit the in-flight head is dropped, and the head keeps waiting
        // until its timeout.
        if (head == null || head != sent || frame[1] != head.getGroup() || frame[2] != head.getCode()) {
            Logger.log(TAG, "没有等待此回复的命令 : " + ByteUtil.toHexString(frame));
            return;
        }
        // Strips the 5-byte header and the tail; for the 25-byte example, the body is 19 bytes.
        byte[] body = Arrays.copyOfRange(frame, 5, frame.length - 1);
        int state = 0;
        if (head.getCode() == ProtocolConstants.CODE_SET) {
            // For a set, the first body byte is the result; an empty body passes -1 to
            // parseResult.
            state = head.parseResult(body.length > 0 ? body[0] : (byte) -1);
        }
        try {
            state = head.handleResponse(state, body);
        } catch (RuntimeException e) {
            Logger.log(TAG, "回复解析出错 : " + e);
            state = ProtocolConstants.RESULT_PARSE_ERROR;
        }
        finish(head, state == 0);
    }

    /**
     * No answer in time (PollTask, timer thread): the head fails on the main thread.
     */
    public void timeoutCommand() {
        // The posted check runs under the lock and fails the head only if it is still awaiting and
        // still first, so an answer that arrived earlier wins.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (BleCommandManager.this) {
                    if (awaiting && sent != null && pendingCommands.peek() == sent) {
                        Logger.log(TAG, "命令超时 : " + sent);
                        awaiting = false;
                        reply = null;
                        finish(sent, false);
                    }
                }
            }
        });
    }

    /**
     * Runs under the caller's lock; the callback runs before the head is removed and before the
     * next command is written.
     */
    private void finish(BleCommand head, boolean ok) {
        BluetoothCallback channel = head.getChannel();
        if (channel != null) {
            if (ok) {
                channel.onBluetoothSuccessCallBack(head.getResponse());
            } else {
                channel.onBluetoothFailedCallBack(head.getResponse());
            }
        }
        pendingCommands.remove(head);
        sendNext();
    }
}
