package standin;

// A stand-in for the watch, a BLE device, on Robolectric's BLE shadows.
// It advertises in LE scans, takes the app's GATT link to its MAC, reads what the app writes and
// answers from the state below, which the commands change; it sends its own requests (8004) and
// heart rates (2A37), can refuse or ignore command groups, drop the link and power off and on.
// Update mode (command 0x0F): it drops the link and advertises as ByteUtil.toDfuName(name) at
// dfuMac (its MAC with the last byte + 1), serving the DFU service; it checks each file's size and
// CRC32 and keeps it in `firmware`; after ACTIVATE it comes back under its name and MAC. Firmware
// files are named as in the server's zips, "<Name>_<version>.bin": Nordic, Freescale, Picture and
// TouchPanel set the N, K, R and T part of the version string ("N1.1.0K..."); other files don't.

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;

import cn.torromex.appscomm.pedometer.util.ByteUtil;

import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE;
import static cn.torromex.appscomm.pedometer.bluetooth.ProtocolConstants.DFU_CONTROL_UUID;
import static cn.torromex.appscomm.pedometer.bluetooth.ProtocolConstants.DFU_PACKET_UUID;
import static cn.torromex.appscomm.pedometer.bluetooth.ProtocolConstants.DFU_SERVICE_UUID;
import static java.nio.charset.StandardCharsets.US_ASCII;
import static java.nio.charset.StandardCharsets.UTF_8;

public class Watch {
    static UUID uuid(String s) {
        return UUID.fromString("0000" + s + "-0000-1000-8000-00805f9b34fb");
    }

    static final UUID C8001 = uuid("8001"), C8002 = uuid("8002"), C8003 = uuid("8003"), C8004 = uuid("8004"),
            C2A37 = uuid("2a37");

    public final String name, mac, dfuMac;

    // ---- settings (read and set by the commands; reset by 0x0D) ----
    public String watchId, version = "N1.0.0K1.0.0R1.0.0T1.0.0", time = "", otaLanguageVersion = "1.0";
    public int battery = 80, unit, caloriesType, language, otaLanguage = 1, shake, bindState;
    /** user: gender, age, height, weight; goals: step, distance, calories, sport time, sleep. */
    public int[] user, goals, switches, inactivity, face, vibration;
    /** {type, hour, minute, cycle} each. */
    public final List<int[]> reminders = new ArrayList<>();
    /** Day 0 = today .. 6: {steps, distance m, calories cal, sport min}; sleep minutes. */
    public final int[][] sport = new int[7][4];
    public final int[] sleep = new int[7];

    // ---- what the app pushed ----
    public String callName = "", missedName = "", missedTime = "", smsSender = "", smsBody = "", smsTime = "", track = "";
    /** Last value of each PhoneCommand type: incoming count, missed count, SMS count, hang-up (-1 none). */
    public final int[] phone = {-1, -1, -1, -1};
    /** Music state the app reported (0 playing, 1 paused, 255 nothing; -1 none) and volume %. */
    public int music = -1, volume = -1;
    /** The app's acks to this watch's requests: {request group, result}. */
    public final List<int[]> acks = new ArrayList<>();
    /** Every whole frame the app wrote, 8001 and 8003, in order. */
    public final List<byte[]> frames = new ArrayList<>();
    /** Files of the last firmware update, by name, once their size and CRC checked out. */
    public final Map<String, byte[]> firmware = new LinkedHashMap<>();

    // ---- faults ----
    /** Set commands of these groups get result 1; commands of these groups get no answer. */
    public final Set<Integer> refuse = new HashSet<>(), silent = new HashSet<>();
    /** Update mode: every control reply carries this status (null: the real one); the replies it gives before it falls silent. */
    public Integer dfuStatus;
    public int dfuReplies = Integer.MAX_VALUE;
    /** Size of the notifications a reply is split into. */
    public int chunk = 20;
    /** Links the app opened that this watch accepted (normal and update mode). */
    public int connects;

    // Links, scans and notifications run on the main looper; the app's writes (any thread) take the lock.
    private final Handler main = new Handler(Looper.getMainLooper());
    private final BluetoothAdapter adapter = ((BluetoothManager) RuntimeEnvironment.getApplication()
            .getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    private boolean on = true, dfu;
    private volatile Link link;
    // the latest GATT the app opened to each address: normal, update mode
    private final Link[] pending = new Link[2];

    public Watch(String name, String mac) {
        this.name = name;
        this.mac = mac;
        this.dfuMac = mac.substring(0, 15) + String.format("%02X", (Integer.parseInt(mac.substring(15), 16) + 1) & 0xff);
        watchId = "W" + mac.replace(":", "");
        reset(true);
        shadowOf(adapter.getRemoteDevice(mac)).setName(name);
        shadowOf(adapter.getRemoteDevice(mac)).setGattConnectionInterceptor(g -> accept(g, false));
        shadowOf(adapter.getRemoteDevice(dfuMac)).setName(ByteUtil.toDfuName(name));
        shadowOf(adapter.getRemoteDevice(dfuMac)).setGattConnectionInterceptor(g -> accept(g, true));
        main.post(advertise);
    }

    private void reset(boolean seed) {
        unit = language = shake = bindState = 0;
        caloriesType = 1;
        time = "";
        user = new int[4];
        goals = new int[]{10000, 5, 350, 60, 8};
        switches = new int[]{1, 1, 1, 1, 1, 1, 1};
        inactivity = new int[]{0, 0x1F, 60, 9, 0, 18, 0};
        face = new int[]{1, 2, 1, 0, 1, 0, 1, 1};
        vibration = new int[]{2, 2, 2, 2, 2, 2, 2, 2, 2, 2};
        reminders.clear();
        for (int d = 0; d < 7; d++) {
            int s = seed ? 6000 - 500 * d : 0;
            sport[d] = new int[]{s, s * 7 / 10, s * 40, s / 100};
            sleep[d] = seed ? 420 + 15 * d : 0;
        }
    }

    // ---- link ----

    public boolean isLinked() {
        return up(link);
    }

    public boolean inUpdateMode() {
        return dfu;
    }

    /** The link drops (out of range): the app gets DISCONNECTED. */
    public void drop() {
        Link l = link;
        boolean wasUp = up(l);
        link = null;
        if (wasUp) {
            l.app.onConnectionStateChange(l.gatt, 8, BluetoothProfile.STATE_DISCONNECTED);
        }
    }

    public void power(boolean on) {
        this.on = on;
        if (on) {
            main.post(this::connectPending);
        } else {
            drop();
        }
    }

    private boolean up(Link l) {
        return l != null && l == link && !shadowOf(l.gatt).isClosed();
    }

    private void accept(BluetoothGatt gatt, boolean forDfu) {
        pending[forDfu ? 1 : 0] = new Link(gatt, forDfu);
        // connectGatt returns before any callback, as on a phone
        main.post(this::connectPending);
    }

    private void connectPending() {
        Link l = pending[dfu ? 1 : 0];
        if (!on || l == null || up(link) || shadowOf(l.gatt).isClosed() || !adapter.isEnabled()) {
            return;
        }
        link = l;
        connects++;
        l.app.onConnectionStateChange(l.gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
    }

    private final Runnable advertise = new Runnable() {
        @Override
        public void run() {
            if (!adapter.isEnabled()) {
                drop(); // the phone's Bluetooth is off
            } else if (on && !up(link)) {
                BluetoothDevice device = adapter.getRemoteDevice(dfu ? dfuMac : mac);
                for (BluetoothAdapter.LeScanCallback cb : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
                    cb.onLeScan(device, -50, new byte[0]);
                }
            }
            main.postDelayed(this, 1000);
        }
    };

    /** Notifies value on characteristic id, in pieces of size bytes, each as its own event. */
    private void send(Link l, UUID id, byte[] value, int size) {
        for (int i = 0; i < value.length; i += size) {
            final byte[] part = Arrays.copyOfRange(value, i, Math.min(value.length, i + size));
            main.post(() -> {
                if (up(l)) {
                    BluetoothGattCharacteristic c = l.chars.get(id);
                    c.setValue(part);
                    l.app.onCharacteristicChanged(l.gatt, c);
                }
            });
        }
    }

    // ---- the watch's own requests ----

    public void request(int group, int code, byte... data) {
        Link l = link;
        if (up(l) && !l.dfu) {
            send(l, C8004, frame(group, code, data), chunk);
        }
    }

    public void musicQuery() {
        request(0xD0, 0x70, (byte) 0);
    }

    /** 0 play, 1 pause, 2 previous, 3 next. */
    public void musicKey(int key) {
        request(0xD0, 0x71, (byte) key);
    }

    public void setVolume(int percent) {
        request(0xD0, 0x71, (byte) 4, (byte) percent);
    }

    /** 0 shutter, 2 camera link. */
    public void camera(int key) {
        request(0xD1, 0x71, (byte) key);
    }

    public void findPhone(boolean ring) {
        request(0xD2, 0x71, (byte) (ring ? 0 : 1));
    }

    public void smsReply(int code, String contact) {
        request(0xD4, 0x71, cat(new byte[]{(byte) code}, contact.getBytes(UTF_8)));
    }

    public void heartRate(int bpm) {
        Link l = link;
        if (up(l) && !l.dfu) {
            send(l, C2A37, new byte[]{0, (byte) bpm}, 2);
        }
    }

    // ---- what the app writes ----

    private void command(Link l, byte[] f) {
        frames.add(f);
        int g = f[1] & 0xff;
        byte[] d = Arrays.copyOfRange(f, 5, f.length - 1);
        if (silent.contains(g)) {
            return;
        }
        byte[] reply;
        try {
            reply = f[2] == 0x70 ? read(g, d) : new byte[]{(byte) (refuse.contains(g) ? 1 : set(g, d))};
        } catch (RuntimeException e) {
            reply = new byte[]{2};
        }
        if (reply != null) {
            send(l, C8002, frame(g, f[2], reply), chunk);
            if (g == 0x0F && reply[0] == 0) {
                main.post(this::enterDfu);
            }
        }
    }

    private byte[] read(int g, byte[] d) {
        ByteBuffer b;
        switch (g) {
            case 0x02:
                return watchId.getBytes(US_ASCII);
            case 0x03:
                return version.getBytes(US_ASCII);
            case 0x08:
                return new byte[]{(byte) battery};
            case 0x0B:
                return cat(new byte[]{(byte) language, (byte) otaLanguage}, otaLanguageVersion.getBytes(US_ASCII));
            case 0x0E:
                return bytes(face);
            case 0x50:
                b = le(20);
                for (int v : goals) {
                    b.putInt(v);
                }
                return b.array();
            case 0x5E:
                return bytes(inactivity);
            case 0x60:
                return new byte[]{(byte) caloriesType};
            case 0x90:
                return bytes(switches);
            case 0x91:
                return new byte[]{(byte) reminders.size()};
            case 0x92:
                byte[] all = new byte[0];
                for (int i = 0; i < Math.min(d[0] & 0xff, reminders.size()); i++) {
                    all = cat(all, bytes(reminders.get(i)));
                }
                return all;
            case 0x95:
                return new byte[]{d[0], (byte) vibration[d[0]]};
            case 0x52:
            case 0x54:
                int day = d[0];
                Calendar c = Calendar.getInstance();
                c.add(Calendar.DAY_OF_YEAR, -day);
                b = le(g == 0x52 ? 19 : 7).put((byte) day).putShort((short) c.get(Calendar.YEAR))
                        .put((byte) (c.get(Calendar.MONTH) + 1)).put((byte) c.get(Calendar.DAY_OF_MONTH));
                if (g == 0x52) {
                    b.putInt(sport[day][0]).putInt(sport[day][1]).putInt(sport[day][2]).putShort((short) sport[day][3]);
                } else {
                    b.putShort((short) sleep[day]);
                }
                return b.array();
        }
        return null;
    }

    private int set(int g, byte[] d) {
        ByteBuffer b = ByteBuffer.wrap(d).order(ByteOrder.LITTLE_ENDIAN);
        String text = new String(d, 1, Math.max(d.length - 1, 0), UTF_8);
        switch (g) {
            case 0x04:
                time = String.format(Locale.US, "%04d-%02d-%02d %02d:%02d:%02d", b.getShort(0), d[2], d[3], d[4], d[5], d[6]);
                break;
            case 0x0A:
                shake = d[0];
                break;
            case 0x0B:
                language = d[0];
                break;
            case 0x0C:
                unit = d[0];
                break;
            case 0x0D:
                reset(false);
                break;
            case 0x0E:
                face = ints(d, 8);
                break;
            case 0x0F:
                return d[0] == 1 ? 0 : 2;
            case 0x30:
                user = new int[]{d[0], d[1], b.getShort(2), b.getShort(4)};
                break;
            case 0x50:
                goals[d[0]] = b.getInt(1);
                break;
            case 0x53:
                for (int[] s : sport) {
                    Arrays.fill(s, 0);
                }
                break;
            case 0x55:
                Arrays.fill(sleep, 0);
                break;
            case 0x5E:
                inactivity = ints(d, 7);
                break;
            case 0x60:
                caloriesType = d[0];
                break;
            case 0x70:
                if (d[0] == 0) callName = text;
                else if (d[0] == 2) missedName = text;
                else if (d[0] == 3) missedTime = text;
                else return 2;
                break;
            case 0x71:
                if (d[0] == 0) smsSender = text;
                else if (d[0] == 1) smsBody = text;
                else if (d[0] == 2) smsTime = text;
                else return 2;
                break;
            case 0x72:
                phone[d[0]] = d[1] & 0xff;
                break;
            case 0x90:
                switches[d[0]] = d[1];
                break;
            case 0x93:
            case 0x94:
                bindState = g - 0x92;
                break;
            case 0x95:
                vibration[d[0]] = d[1];
                break;
            default:
                return 2;
        }
        return 0;
    }

    /** 8003: music state, volume, acks; nothing is answered. */
    private void data(byte[] f) {
        frames.add(f);
        byte[] d = Arrays.copyOfRange(f, 5, f.length - 1);
        if ((f[1] & 0xff) == 0xD0 && f[2] == 0x70) {
            music = d[0] & 0xff;
            track = new String(d, 1, d.length - 1, UTF_8);
        } else if ((f[1] & 0xff) == 0xD0) {
            volume = d[1] & 0xff;
        } else if (f[1] == 0x01) {
            acks.add(new int[]{d[0] & 0xff, d[1]});
        }
    }

    // ---- update mode ----

    /** Update mode (also as if the watch were left in it). */
    public void enterDfu() {
        drop();
        dfu = true;
    }

    private void leaveDfu() {
        drop();
        dfu = false;
        Map<String, String> parts = new LinkedHashMap<>();
        Matcher m = Pattern.compile("([NKRT])([^NKRT]*)").matcher(version);
        while (m.find()) {
            parts.put(m.group(1), m.group(2));
        }
        List<String> names = Arrays.asList("Nordic", "Freescale", "Picture", "TouchPanel");
        for (String file : firmware.keySet()) {
            int i = names.indexOf(file.substring(0, Math.max(file.indexOf('_'), 0)));
            if (i >= 0) {
                parts.put("NKRT".substring(i, i + 1), file.substring(file.indexOf('_') + 1).replaceFirst("\\.[^.]*$", ""));
            }
        }
        StringBuilder v = new StringBuilder();
        for (Map.Entry<String, String> e : parts.entrySet()) {
            v.append(e.getKey()).append(e.getValue());
        }
        version = v.toString();
        connectPending();
    }

    private void control(Link l, byte[] v) {
        int status = 0;
        if (v[0] == 1) {
            l.file = new String(v, 7, v.length - 7, UTF_8);
            l.size = ByteBuffer.wrap(v).order(ByteOrder.LITTLE_ENDIAN).getInt(3);
            l.in.get(DFU_PACKET_UUID).reset();
            if (v[1] == 0) {
                firmware.clear();
            }
        } else if (v[0] == 2) {
            byte[] image = l.in.get(DFU_PACKET_UUID).toByteArray();
            CRC32 crc = new CRC32();
            crc.update(image);
            status = image.length == l.size && (int) crc.getValue() == ByteBuffer.wrap(v).order(ByteOrder.LITTLE_ENDIAN).getInt(1) ? 0 : 2;
            if (status == 0) {
                firmware.put(l.file, image);
            }
        } else if (v[0] != 3) {
            status = 1;
        }
        if (dfuStatus != null) {
            status = dfuStatus;
        }
        if (dfuReplies-- > 0) {
            send(l, DFU_CONTROL_UUID, new byte[]{0x10, v[0], (byte) status}, 3);
            if (v[0] == 3 && status == 0) {
                // restarts once the app had the reply and closed its link
                main.postDelayed(this::leaveDfu, 1000);
            }
        }
    }

    /** One GATT link the app opened: offers the services and sees every write before the app's callback. */
    class Link extends BluetoothGattCallback {
        final BluetoothGatt gatt;
        final BluetoothGattCallback app;
        final boolean dfu;
        final Map<UUID, BluetoothGattCharacteristic> chars = new HashMap<>();
        final Map<UUID, ByteArrayOutputStream> in = new HashMap<>();
        String file;
        int size;

        Link(BluetoothGatt gatt, boolean dfu) {
            this.gatt = gatt;
            this.dfu = dfu;
            ShadowBluetoothGatt s = shadowOf(gatt);
            app = s.getGattCallback();
            if (dfu) {
                service(s, DFU_SERVICE_UUID, DFU_CONTROL_UUID, PROPERTY_WRITE | PROPERTY_NOTIFY, DFU_PACKET_UUID, PROPERTY_WRITE_NO_RESPONSE);
            } else {
                service(s, uuid("6006"), C8001, PROPERTY_WRITE, C8002, PROPERTY_NOTIFY | PROPERTY_WRITE);
                service(s, uuid("7006"), C8003, PROPERTY_WRITE_NO_RESPONSE, C8004, PROPERTY_NOTIFY);
                service(s, uuid("180d"), C2A37, PROPERTY_NOTIFY);
            }
            s.setGattCallback(this);
        }

        /** A service of (uuid, properties) pairs; notifying ones get descriptor 2902. */
        private void service(ShadowBluetoothGatt s, UUID id, Object... pairs) {
            BluetoothGattService service = new BluetoothGattService(id, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            for (int i = 0; i < pairs.length; i += 2) {
                int props = (Integer) pairs[i + 1];
                BluetoothGattCharacteristic c = new BluetoothGattCharacteristic((UUID) pairs[i], props,
                        BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
                if ((props & PROPERTY_NOTIFY) != 0) {
                    c.addDescriptor(new BluetoothGattDescriptor(uuid("2902"),
                            BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
                }
                service.addCharacteristic(c);
                chars.put(c.getUuid(), c);
                in.put(c.getUuid(), new ByteArrayOutputStream());
            }
            s.addDiscoverableService(service);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            byte[] v = c.getValue().clone();
            synchronized (Watch.this) {
                if (up(this)) {
                    if (c.getUuid().equals(DFU_CONTROL_UUID)) {
                        control(this, v);
                    } else if (!c.getUuid().equals(C8002)) {
                        take(c.getUuid(), v);
                    }
                }
            }
            app.onCharacteristicWrite(g, c, status);
        }

        /** Joins the packets of a frame by its length field; a whole frame is handled. */
        private void take(UUID id, byte[] v) {
            ByteArrayOutputStream buffer = in.get(id);
            buffer.write(v, 0, v.length);
            if (id.equals(DFU_PACKET_UUID)) {
                return;
            }
            byte[] f = buffer.toByteArray();
            if (f[0] != 0x6F) {
                buffer.reset();
            } else if (f.length >= 5 && f.length >= (f[3] & 0xff) + ((f[4] & 0xff) << 8) + 6) {
                buffer.reset();
                if (id.equals(C8001)) {
                    command(this, f);
                } else {
                    data(f);
                }
            }
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            app.onDescriptorWrite(g, d, status);
        }

        @Override
        public void onDescriptorRead(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            app.onDescriptorRead(g, d, status);
        }
    }

    // ---- bytes ----

    static byte[] frame(int group, int code, byte[] data) {
        return cat(cat(new byte[]{0x6F, (byte) group, (byte) code, (byte) data.length, (byte) (data.length >> 8)}, data),
                new byte[]{(byte) 0x8F});
    }

    static byte[] cat(byte[] a, byte[] b) {
        byte[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    static byte[] bytes(int[] values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) values[i];
        }
        return b;
    }

    static int[] ints(byte[] d, int n) {
        int[] r = new int[n];
        for (int i = 0; i < n; i++) {
            r[i] = d[i];
        }
        return r;
    }

    static ByteBuffer le(int n) {
        return ByteBuffer.allocate(n).order(ByteOrder.LITTLE_ENDIAN);
    }
}
