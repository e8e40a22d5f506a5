/*
 * Tests the Bluetooth link to a bound watch: connecting at start, finding the watch by name when
 * no MAC is stored, and linking again after a drop, a failed attempt, a location change or
 * Bluetooth turning back on. It also checks that the link ends with its service, that heart-rate
 * notifications arrive, and that the command queue times out, joins split answers and splits long
 * writes. linked() reads BleCommander's own connection state, while watch.isLinked() and
 * watch.connects show the watch's side. gatts() reads Robolectric's record of GATT objects opened
 * to one MAC, so a test can count attempts without waiting for any of them to succeed.
 */
package cn.torromex.appscomm.pedometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.location.LocationManager;
import android.os.SystemClock;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import cn.torromex.appscomm.pedometer.bluetooth.BleCommand;
import cn.torromex.appscomm.pedometer.bluetooth.BleCommandManager;
import cn.torromex.appscomm.pedometer.bluetooth.protocol.command.SmsFieldCommand;
import cn.torromex.appscomm.pedometer.callback.BluetoothCallback;
import cn.torromex.appscomm.pedometer.service.BluetoothLeServiceNew;
import cn.torromex.appscomm.pedometer.util.BleCommander;
import cn.torromex.appscomm.pedometer.util.DeviceSettings;
import cn.torromex.appscomm.pedometer.util.Prefs;
import standin.Watch;

/** The watch link, from the launcher Activity with the watch stand-in. */
public class LinkTest extends TestApp {

    boolean linked() {
        return BleCommander.getInstance().isConnected();
    }

    @Test
    public void boundWatchConnectsAtStartAndSettingShowsItsBattery() {
        watch.battery = 90;
        startLinked(watch);
        tap("tv_main_tab_setting");
        waitFor("battery 90", () -> text("tv_setting_battery_value").equals("90%"));
        // At 90% the background must be setting_battery_icon4, and at 30% below
        // setting_battery_icon1.
        assertEquals(R.mipmap.setting_battery_icon4, shadowOf(view("iv_setting_battery_icon").getBackground()).getCreatedFromResId());

        watch.battery = 30;
        tap("tv_main_tab_goal");
        // Leaving Setting and coming back makes it read the battery again; connects stays at 1, so
        // the new reading uses the existing link.
        tap("tv_main_tab_setting");
        waitFor("battery 30", () -> text("tv_setting_battery_value").equals("30%"));
        assertEquals(R.mipmap.setting_battery_icon1, shadowOf(view("iv_setting_battery_icon").getBackground()).getCreatedFromResId());
        assertEquals(1, watch.connects);
    }

    @Test
    public void boundWatchWithoutMacIsFoundByItsName() {
        // A second watch with the same type prefix is present, so connecting only to the bound one
        // shows the lookup matched the stored name.
        Watch other = new Watch("ZeCircle2#9F9F", "C0:FF:EE:00:9F:9F");
        bind(watch);
        Prefs.put("mac", "");
        start();
        waitFor("link", this::linked);
        assertEquals(watch.mac, Prefs.get("mac", 1));
        assertEquals(1, watch.connects);
        assertEquals(0, other.connects);
    }

    @Test
    public void droppedLinkIsMadeAgainToTheSameWatch() {
        startLinked(watch);
        watch.drop();
        assertFalse(watch.isLinked());
        waitFor("link again", () -> watch.connects == 2 && linked());
    }

    /** The GATT links the app opened to this watch, oldest first. */
    List<BluetoothGatt> gatts(Watch w) {
        return shadowOf(app.getSystemService(BluetoothManager.class).getAdapter().getRemoteDevice(w.mac)).getBluetoothGatts();
    }

    /** An attempt the phone reports failed (status 133, disconnected) is counted and tried again 3 s later. */
    @Test
    public void failedAttemptIsTriedAgainLater() {
        bind(watch);
        watch.power(false);
        start();
        // The newest GATT object is the attempt in progress.
        int made = gatts(watch).size();
        BluetoothGatt attempt = gatts(watch).get(made - 1);
        // Calling the callback with status 133 and STATE_DISCONNECTED reports the attempt failed,
        // without a real radio.
        shadowOf(attempt).getGattCallback().onConnectionStateChange(attempt, 133, BluetoothProfile.STATE_DISCONNECTED);
        idle();
        assertEquals(1, BluetoothLeServiceNew.connectRetryCount);
        // No new attempt is made at once; exactly one more appears after 3000 ms.
        assertEquals(made, gatts(watch).size());
        idleFor(3000);
        assertEquals(made + 1, gatts(watch).size());
        watch.power(true);
        waitFor("link", this::linked);
    }

    /** Location turned on with no link: the link is made again 6 s later, the main thread free meanwhile. */
    @Test
    public void locationOnWithoutLinkReconnectsLater() {
        startLinked(watch);
        watch.power(false);
        idle();
        int made = gatts(watch).size();
        long t = SystemClock.uptimeMillis();
        app.sendBroadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
        idle();
        // An unchanged clock shows the broadcast handler did not wait on the main thread; the new
        // attempt appears only after 6000 ms.
        assertEquals(t, SystemClock.uptimeMillis());
        assertEquals(made, gatts(watch).size());
        idleFor(6000);
        assertEquals(made + 1, gatts(watch).size());
        watch.power(true);
        waitFor("link again", this::linked);
    }

    /** The system ends the link service: the link to the watch ends with it. */
    @Test
    public void linkEndsWithItsService() {
        startLinked(watch);
        destroy(BluetoothLeServiceNew.class);
        assertFalse(watch.isLinked());
    }

    @Test
    public void heartRateNotificationsReachDeviceSettings() {
        startLinked(watch);
        watch.heartRate(72);
        idle();
        assertEquals(72, DeviceSettings.realTimeHeartRate);
    }

    /** The queue: no answer fails into the callback and the next goes; long writes and split answers arrive whole. */
    @Test
    public void queueTimesOutJoinsRepliesAndSplitsWrites() {
        watch.goals[0] = 12345;
        // With chunk at 7, the watch's answers arrive in pieces that the queue must join.
        watch.chunk = 7;
        startLinked(watch);
        assertEquals(12345, Prefs.get("goal_step", 2));

        final List<String> results = new ArrayList<>();
        BluetoothCallback cb = new BluetoothCallback() {
            public void onBluetoothSuccessCallBack(Object o) {
                results.add("ok " + ((BleCommand) o).getGroup());
            }

            public void onBluetoothFailedCallBack(Object o) {
                results.add("failed " + ((BleCommand) o).getGroup());
            }
        };
        // Answers for 0x02 are withheld, so getWatchId gets no reply and must end through the
        // queue's time-out.
        watch.silent.add(0x02);
        BleCommander.getInstance().getWatchId(cb);
        // The body is 55 characters, three 20-byte packets, and is passed with length 56.
        String body = "A message body that takes three packets of twenty bytes";
        BleCommandManager.getInstance().sendCommand(new SmsFieldCommand(cb, body.length() + 1, (byte) 1, body.getBytes()));
        waitFor("both answers", () -> results.size() == 2);
        // The timed-out group 2 fails first and only then does the SMS command (group 113) run and
        // succeed, which shows the queue waits for each command's answer before sending the next.
        assertEquals("[failed 2, ok 113]", results.toString());
        assertEquals(body, watch.smsBody);
    }

    /** Bluetooth off and on: the link comes back; after BleCommander.disconnect() it stays down. */
    @Test
    public void bluetoothOnReconnectsButDisconnectStaysDown() {
        startLinked(watch);
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(false);
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        // Bluetooth is turned off on the adapter and announced by broadcast, then 5 s pass with
        // the link down.
        idleFor(5000);
        assertFalse(linked());
        shadowOf(adapter).setEnabled(true);
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        waitFor("link after Bluetooth on", this::linked);
        // Turning Bluetooth back on makes exactly one new connection.
        assertEquals(2, watch.connects);

        BleCommander.getInstance().disconnect();
        // Ten seconds after disconnect() no new connection is made, so connects stays at 2.
        idleFor(10000);
        assertFalse(linked());
        assertFalse(watch.isLinked());
        assertEquals(2, watch.connects);
    }
}
