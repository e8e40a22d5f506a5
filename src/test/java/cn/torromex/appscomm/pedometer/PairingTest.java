/*
 * Tests setting up, pairing and unpairing a watch, from the launcher Activity through the Find
 * device and Pair pages to the result page. The watch object can be powered off, silenced for a
 * command code, or made to refuse one, and the server object records pairing reports and serves
 * firmware. result() waits until the result page is up with no dialog on top, checks that the
 * button text matches the picture, and returns whether it shows success. Tests check what pairing
 * writes to Prefs, the watch's own state, the server's pairing records, and the later steps:
 * forced firmware updates, unpairing and its confirmation.
 */
package cn.torromex.appscomm.pedometer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.widget.ImageView;

import org.json.JSONObject;
import org.junit.Test;

import cn.torromex.appscomm.pedometer.util.DeviceSettings;
import cn.torromex.appscomm.pedometer.util.Prefs;
import cn.torromex.appscomm.pedometer.view.ui.setting.SettingConnFindDeviceUI;
import cn.torromex.appscomm.pedometer.view.ui.setting.SettingConnLightDeviceTipUI;
import cn.torromex.appscomm.pedometer.view.ui.setting.SettingConnPairResultUI;
import cn.torromex.appscomm.pedometer.view.ui.setting.SettingDFUResultUI;
import cn.torromex.appscomm.pedometer.view.ui.setting.SettingDFUUpdatingUI;
import standin.Watch;

/** Set up, pair and unpair a watch, from the launcher Activity with the watch and server stand-ins. */
public class PairingTest extends TestApp {

    /** Waits for the result page, its loading closed; true on success art. */
    boolean result() {
        // The loading dialog must be gone too, or the picture could still be the one shown before
        // the outcome.
        waitFor("pair result", () -> DeviceSettings.currentUI instanceof SettingConnPairResultUI
                && !dialogShown());
        int art = shadowOf(((ImageView) view("iv_setting_conn_pair_result_img")).getDrawable()).getCreatedFromResId();
        // Success art must come with "Start now" and any other art with "Try again", so the button
        // text and picture must agree.
        assertEquals(text("tv_setting_conn_pair_result_next"), art == R.mipmap.setting_connect_pair_result_zecircle2_success
                ? app.getString(R.string.s_public_start_now) : app.getString(R.string.s_public_try_again));
        return art == R.mipmap.setting_connect_pair_result_zecircle2_success;
    }

    @Test
    public void pairTheChosenOfTwoWatches() {
        Watch other = new Watch("ZeCircle2#9F9F", "C0:FF:EE:00:9F:9F");
        other.goals[0] = 12000;
        other.battery = 70;
        start();
        toFindDevice();
        waitFor("both listed", () -> slotOf(watch) > 0 && slotOf(other) > 0);
        pair(other);
        assertTrue(result());
        // The watch not chosen is never contacted.
        assertEquals(0, watch.connects);
        assertEquals(2, other.bindState);
        assertFalse(other.time.isEmpty());
        assertEquals(other.mac, Prefs.get("mac", 1));
        assertEquals(other.watchId, Prefs.get("watch_ID", 1));
        assertEquals(other.name, Prefs.get("device_name", 1));
        assertEquals("ZeCircle2", Prefs.get("device_type", 1));
        assertEquals(other.version, Prefs.get("device_version", 1));
        // Waiting for the first sleep entry to reach zero shows the delete step ran; the step goal
        // is copied from the watch into goal_step.
        waitFor("goals and sleep data deleted", () -> other.sleep[0] == 0);
        assertEquals(other.goals[0], Prefs.get("goal_step", 2));
        waitFor("bind report", () -> server.pairings.containsKey(other.watchId));

        tap("tv_setting_conn_pair_result_next");
        assertTrue(view("apb_activity_step").isShown());
        tap("tv_main_tab_setting");
        waitFor("battery", () -> text("tv_setting_battery_value").equals("70%"));
        assertTrue(screenText().contains(app.getString(R.string.s_setting_connect_unbind)));
    }

    @Test
    public void refusedStepShowsFailureAndLeadsBackToFindDevice() {
        // Refusing this one command code makes pairing fail, so nothing is stored locally or
        // reported.
        watch.refuse.add(0x93);
        start();
        toFindDevice();
        pair(watch);
        assertFalse(result());
        assertEquals("", Prefs.get("watch_ID", 1));
        assertEquals("", Prefs.get("mac", 1));
        assertTrue(server.pairings.isEmpty());
        tap("tv_setting_conn_pair_result_next");
        assertTrue(DeviceSettings.currentUI instanceof SettingConnFindDeviceUI);
        // Next after a failure returns to Find device, which scans again and lists the watch in
        // slot 1.
        waitFor("listed again", () -> slotOf(watch) == 1);

        // the sleep-data delete refused comes after the bind is complete: the pairing stands
        watch.refuse.clear();
        // This refusal comes after the bind is complete, so the result stays a success.
        watch.refuse.add(0x55);
        pair(watch);
        assertTrue(result());
        // The wait ends when the queue is empty and the watch has received a frame whose second
        // byte is 0x55; result() is then checked again to show the failure did not change the
        // page.
        waitFor("sleep delete refused", () -> queued() == 0 && watch.frames.stream().anyMatch(f -> f[1] == 0x55));
        assertTrue(result());
        assertEquals(watch.watchId, Prefs.get("watch_ID", 1));
    }

    /** No answer: the queue's time-out fails the step; no link at all: the page's own 40 s time-out. */
    @Test
    public void silentWatchOrNoLinkFailsThePairing() {
        // With 0x02 silenced, the queue's time-out fails the pairing.
        watch.silent.add(0x02);
        start();
        toFindDevice();
        pair(watch);
        assertFalse(result());

        watch.silent.clear();
        tap("tv_setting_conn_pair_result_next");
        waitFor("listed", () -> slotOf(watch) == 1);
        tap("sfdi_setting_conn_find_device1");
        tap("tv_setting_conn_findDevice_next");
        watch.power(false);
        tap("tv_setting_conn_pair_next");
        // At 39 s the loading dialog is still open; 1.5 s more passes the page's 40 s limit and
        // the failure page shows.
        idleFor(39000);
        assertTrue(dialogShown());
        idleFor(1500);
        assertFalse(result());
        assertEquals(0, watch.bindState);
    }

    /** Next with nothing chosen starts the page again: slots cleared, Bluetooth asked for, a new scan. */
    @Test
    public void nextWithNoWatchChosenScansAgain() {
        start();
        toFindDevice();
        waitFor("listed", () -> slotOf(watch) == 1);
        // Earlier starts are cleared so the next started Activity can only come from this tap.
        shadowOf(activity).clearNextStartedActivities();
        tap("tv_setting_conn_findDevice_next");
        assertEquals("", slot(1));
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(activity).getNextStartedActivity().getAction());
        assertTrue(DeviceSettings.currentUI instanceof SettingConnFindDeviceUI);
        waitFor("listed again", () -> slotOf(watch) == 1);
    }

    /** Only "<type>#..." names over 8 characters; four slots, a fifth stops the scan; an empty scan offers Try again. */
    @Test
    public void scanListsUpToFourAndAnEmptyScanOffersTryAgain() {
        Watch[] more = new Watch[4];
        for (int i = 0; i < 4; i++) {
            // These four plus watch make five ZeCircle2 names, with MACs ending 00, 02, 04 and 06.
            more[i] = new Watch("ZeCircle2#000" + i, "C0:FF:EE:00:00:0" + (2 * i));
        }
        Watch band = new Watch("Band#77777", "C0:FF:EE:00:77:77");
        start();
        toFindDevice();
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        // No scan callback left means the scan stopped, which the fifth match causes once four
        // slots are full.
        waitFor("scan stopped by the fifth", () -> shadowOf(adapter).getLeScanCallbacks().isEmpty());
        for (int i = 1; i <= 4; i++) {
            assertTrue(slot(i).startsWith("ZeCircle2#"));
        }
        // "Band#77777" lacks the type prefix, so it is never listed.
        assertFalse(screenText().contains(band.name));

        watch.power(false);
        for (Watch w : more) {
            w.power(false);
        }
        tap("tv_setting_conn_findDevice_next");
        // With every watch off, the 20 s scan ends empty and the button turns to Try again.
        idleFor(20000);
        assertEquals(app.getString(R.string.s_public_try_again), text("tv_setting_conn_findDevice_next"));
        assertTrue(view("tv_setting_conn_find_device_cannot_see").isShown());

        // Cancel 5 s into a scan, Try again: the new scan runs its own 20 s
        tap("tv_setting_conn_findDevice_next");
        idleFor(5000);
        tap("tv_setting_conn_find_device_cancel");
        tap("tv_setting_conn_findDevice_next");
        // 5 s plus 16 s is 21 s, past the first scan's 20 s, yet the button still reads Next, so
        // Cancel ended the old timer and the new scan runs its own.
        idleFor(16000);
        assertEquals(app.getString(R.string.s_public_next), text("tv_setting_conn_findDevice_next"));

        watch.power(true);
        waitFor("listed", () -> slotOf(watch) == 1);
    }

    /** Location not granted: the light tip asks for it; denied, it stays; granted, Find device opens. */
    @Test
    public void lightTipAsksForLocationAndTakesTheAnswer() {
        denyPermissions = true;
        start();
        toFindDevice();
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertTrue(DeviceSettings.currentUI instanceof SettingConnLightDeviceTipUI);
        denyPermissions = false;
        tap("tv_setting_conn_lightDevice_next");
        assertTrue(DeviceSettings.currentUI instanceof SettingConnFindDeviceUI);
    }

    @Test
    public void forcedFirmwareAfterPairingLeadsToUpdateDialogAndDfuPage() {
        server.firmware = "newer";
        server.force = true;
        // At 30% the update goes ahead, while the next test shows 29% only warns.
        watch.battery = 30;
        start();
        toFindDevice();
        pair(watch);
        waitFor("update dialog", () -> screenText().contains(app.getString(R.string.s_dialog_force_update_tip)));
        tap("button1");
        waitFor("DFU page", () -> DeviceSettings.currentUI instanceof SettingDFUUpdatingUI);
        waitFor("result page", () -> DeviceSettings.currentUI instanceof SettingDFUResultUI);
        assertTrue(screenText().contains("Start now"));
        // Four firmware parts reach the watch, and it comes back out of update mode reporting
        // DfuHelpTest.NEWER.
        assertEquals(4, watch.firmware.size());
        waitFor("watch back", () -> watch.isLinked() && !watch.inUpdateMode());
        assertEquals(DfuHelpTest.NEWER, watch.version);
    }

    @Test
    public void forcedUpdateOnLowBatteryOnlyWarns() {
        server.firmware = "newer";
        server.force = true;
        watch.battery = 29;
        start();
        toFindDevice();
        pair(watch);
        waitFor("update dialog", () -> screenText().contains(app.getString(R.string.s_dialog_force_update_tip)));
        tap("button1");
        waitFor("low power", () -> app.getString(R.string.s_public_low_power).equals(toast()));
        assertFalse(DeviceSettings.currentUI instanceof SettingDFUUpdatingUI);
    }

    @Test
    public void unpairClearsTheBindingAndTheServerRecord() throws Exception {
        startLinked(watch);
        // The record is seeded after the link so the unbind report has something to remove.
        server.pairings.put(watch.watchId, new JSONObject());
        unbind("button1");
        assertTrue(view("ll_setting_conn_bind").isShown());
        assertEquals("", Prefs.get("watch_ID", 1));
        assertEquals("", Prefs.get("mac", 1));
        assertEquals("", Prefs.get("device_name", 1));
        assertEquals("", DeviceSettings.deviceType);
        waitFor("unbind report", () -> server.pairings.isEmpty());
        idleFor(10000);
        // Ten seconds later the watch is still unlinked with one connection in total, so no
        // reconnect follows an unpair.
        assertFalse(watch.isLinked());
        assertEquals(1, watch.connects);
    }

    /** Cancel keeps the binding; with no network the confirm is not even asked. */
    @Test
    public void unpairNeedsConfirmAndNetwork() {
        startLinked(watch);
        unbind("button2");
        assertEquals(watch.watchId, Prefs.get("watch_ID", 1));
        assertTrue(watch.isLinked());

        // With no network, the Unbind tap shows the network-error toast and no confirm dialog.
        shadowOf(app.getSystemService(android.net.ConnectivityManager.class)).setActiveNetworkInfo(null);
        tap("tv_setting_conn_unbind_next");
        assertEquals(app.getString(R.string.s_public_networkerror), toast());
        assertFalse(dialogShown());
        assertEquals(watch.watchId, Prefs.get("watch_ID", 1));
    }
}
