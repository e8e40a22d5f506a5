/*
 * Checks the jobs that reach the vendor's server (pairing reports, firmware checks and downloads,
 * heart-rate sync, password change, log-out) by driving the UI from the launcher Activity and then
 * reading the server object's recorded calls and data, Prefs, DeviceSettings and RateStore.
 * offline() removes the active network and returns a Runnable that restores it, flag() reads the
 * boolean Prefs entries that mark reports still owed, and pullToSync() fires the refresh listener
 * of the current page and blocks until its spinner stops. Results show up some time after the step
 * that triggers them, so most checks use waitFor, and settle is used before asserting that
 * something did not happen.
 */
package cn.torromex.appscomm.pedometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.widget.SwipeRefreshLayout;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.LocalDate;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import cn.torromex.appscomm.pedometer.db.RateStore;
import cn.torromex.appscomm.pedometer.model.HeartRateRecord;
import cn.torromex.appscomm.pedometer.util.DeviceSettings;
import cn.torromex.appscomm.pedometer.util.Prefs;
import cn.torromex.appscomm.pedometer.view.ui.setting.SettingConnPairResultUI;

/** The jobs that talk to the vendor's server, from the launcher Activity with the watch and server stand-ins. */
public class HttpJobsTest extends TestApp {

    /** The phone loses its network; returns what puts it back. */
    Runnable offline() {
        // The NetworkInfo is captured before it is cleared so that the returned Runnable puts back
        // the same network.
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkInfo net = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        return () -> shadowOf(cm).setActiveNetworkInfo(net);
    }

    boolean flag(String key) {
        // Prefs.get returns an Object that is cast to Boolean and unboxed, so a key that comes
        // back null throws NullPointerException instead of reading as false.
        return (Boolean) Prefs.get(key, 4);
    }

    /** What the pull on the Activity page calls (SwipeRefreshLayout's listener), then waits for the sync to end. */
    void pullToSync() {
        SwipeRefreshLayout srl = (SwipeRefreshLayout) view("srl_activity_sync");
        // The spinner is turned on first because the wait below ends when it is turned off; the
        // cast throws ClassCastException if the current page does not implement OnRefreshListener.
        srl.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) DeviceSettings.currentUI).onRefresh();
        waitFor("sync", () -> !srl.isRefreshing());
    }

    @Test
    public void bindReportWithoutNetworkGoesOutWithTheNextRefresh() throws Exception {
        start();
        // The network goes down before pairing, so the bind report cannot be sent and
        // is_need_submit_bind stays set.
        Runnable online = offline();
        toFindDevice();
        pair(watch);
        waitFor("paired", () -> DeviceSettings.currentUI instanceof SettingConnPairResultUI);
        assertEquals(watch.watchId, Prefs.get("watch_ID", 1));
        assertTrue(flag("is_need_submit_bind"));
        assertFalse(flag("is_need_submit_unbind"));

        online.run();
        // Restoring the network on its own sends nothing; only the Next tap on the result page
        // sends the owed report.
        settle(20);
        assertEquals("nothing goes out until the refresh", 0, server.calls("/v1/pairing"));
        tap("tv_setting_conn_pair_result_next");
        waitFor("bind report", () -> server.pairings.containsKey(watch.watchId));
        JSONObject report = server.pairings.get(watch.watchId);
        assertEquals(watch.mac, report.getString("mac"));
        assertEquals(watch.name, report.getString("device_name"));
        assertEquals("ZeCircle2", report.getString("device_type"));
        assertEquals(watch.version, report.getString("device_version"));
        // The time field must be date, space, time in digits with seconds, and the regex fixes the
        // width of every field.
        assertTrue(report.getString("time").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        waitFor("flag cleared", () -> !flag("is_need_submit_bind"));
    }

    /** An unbind report that fails is sent again at the next refresh; one for a bind never reported is not sent. */
    @Test
    public void unbindReportIsSentAgainUntilTheServerHasIt() throws Exception {
        // Seeding the record means a successful unbind would empty the map; stopping the server
        // makes the first attempt fail.
        server.pairings.put(watch.watchId, new JSONObject());
        startLinked(watch);
        server.stop();
        unbind("button1");
        waitFor("unbind failed", () -> flag("is_need_submit_unbind"));
        assertEquals(watch.watchId, Prefs.get("unbind_watch_ID", 1));
        // The local binding is dropped even though the report failed, and the watch ID moves to
        // unbind_watch_ID for the retry.
        assertEquals("", Prefs.get("watch_ID", 1));

        // server.start() returns the restarted server's address, which is stored so the retry
        // reaches it; the tab tap then sends the pending unbind.
        Prefs.put("server_address", server.start());
        tap("tv_main_tab_activity");
        waitFor("unbind report", () -> server.pairings.isEmpty());
        waitFor("flag cleared", () -> !flag("is_need_submit_unbind"));

        // bound while offline: nothing on the server to drop, and nothing pending after
        bind(watch);
        // Setting the flag by hand marks this bind as never reported. The unpair count stays at
        // one, the retried report above, so this unbind sends nothing, and both flags end cleared.
        Prefs.put("is_need_submit_bind", true);
        unbind("button1");
        settle(20);
        assertEquals(1, server.calls("/v1/pairing/unpair"));
        assertFalse(flag("is_need_submit_bind"));
        assertFalse(flag("is_need_submit_unbind"));
    }

    /** The list also holds a part the app doesn't know: passed over. */
    @Test
    public void newerFirmwareIsDownloadedAndTheUpdateEntryShows() {
        server.firmware = "extra";
        watch.version = "N1.1.0K1.0.0R1.0.0T1.0.0";
        startLinked(watch);
        // Both conditions are needed: the flag alone could be set before the version is stored.
        waitFor("update found", () -> DeviceSettings.hasNewFirmware && "1.1.0".equals(DeviceSettings.serverFirmwareVersion));
        assertEquals(Set.of("TouchPanel", "Picture", "Freescale"), DeviceSettings.deviceModelMap.keySet());
        // 1 | 2 | 4 = 7, one bit for each of the three parts in deviceModelMap; the map holds
        // exactly those three names, so the extra entry from the list is not kept.
        assertEquals(1 | 2 | 4, DeviceSettings.updateFlags);
        // Sorting the names gives a stable order in the failure message.
        Set<String> files = new TreeSet<>(List.of(DeviceSettings.filesDir.list()));
        assertTrue(files.toString(), files.containsAll(Set.of("application.zip", "Nordic_1.1.0.bin", "Freescale_1.1.0.bin",
                "Picture_1.1.0.bin", "TouchPanel_1.1.0.bin")));
        assertTrue(view("ll_activity_update").isShown());
        tap("tv_main_tab_setting");
        assertTrue(view("ll_setting_update").isShown());
    }

    /** The same versions as the watch's: nothing downloaded, no update entry on Setting. */
    @Test
    public void firmwareAsOnTheWatchIsNotDownloaded() throws Exception {
        startLinked(watch);
        waitFor("list fetched", () -> server.calls("/v1/firmware/last/ZeCircle2") > 0);
        settle(20);
        // No request on the /firmware/ path means nothing was downloaded; settling first gives a
        // late download time to show up.
        assertEquals(0, server.calls("/firmware/"));
        assertFalse(DeviceSettings.hasNewFirmware);
        assertFalse(new File(DeviceSettings.filesDir, "application.zip").exists());
        tap("tv_main_tab_setting");
        assertFalse(view("ll_setting_update").isShown());
    }

    /** A watch version without all four parts ("N…K…" only) is not compared: nothing downloaded. */
    @Test
    public void versionWithoutAllFourPartsIsNotCompared() {
        server.firmware = "newer";
        // Only two of the four version parts are present, so although the server offers newer
        // firmware, nothing is compared or fetched.
        watch.version = "N1.0.0K1.0.0";
        startLinked(watch);
        waitFor("list fetched", () -> server.calls("/v1/firmware/last/ZeCircle2") > 0);
        settle(20);
        assertEquals(0, server.calls("/firmware/"));
        assertFalse(DeviceSettings.hasNewFirmware);
    }

    /** An answer without a firmware list ("globalUrl") counts as a failed check: the two checks at connect are tried again, then no more. */
    @Test
    public void answerWithoutFirmwareListIsAskedAgain() {
        server.firmware = null;
        startLinked(watch);
        settle(30);
        int asked = server.calls("/v1/firmware/last/ZeCircle2");
        // More than two requests means both checks at connect were repeated; an unchanged count
        // after another settle shows the retries stop.
        assertTrue(asked > 2);
        settle(30);
        assertEquals(asked, server.calls("/v1/firmware/last/ZeCircle2"));
    }

    /** Heart rates: the server's days come down into RateStore, the range is marked, the next sync sends them up. */
    @Test
    public void heartRatesSyncDownAndUp() {
        String today = LocalDate.now().toString(), earlier = LocalDate.now().minusDays(2).toString();
        server.rate(earlier, "08:00", 70);
        server.rate(earlier, "08:05", 80);
        server.rate(earlier, "08:10", 0);
        // The stored values fit slot = minutes since midnight / 5: 08:00 is 480/5 = 96, 08:05 is
        // 97, 09:10 is 550/5 = 110. The 0 reading is dropped, giving avgRate (70+80)/2 = 75.
        server.rate(today, "09:10", 90);
        startLinked(watch);
        pullToSync();
        waitFor("range synced", () -> today.equals(Prefs.get("synced_date_2", 1)));
        // The first sync asks for 30 days ending today.
        assertEquals(1, server.calls("/v1/data/tracking/activities/daily/AVGRATE/" + today + "/30d"));
        List<HeartRateRecord> stored = RateStore.getInstance().loadRates();
        assertEquals(2, stored.size());
        assertEquals(earlier, stored.get(0).date);
        assertEquals("96&70,97&80", stored.get(0).values);
        assertEquals(75, stored.get(0).avgRate);
        assertEquals("110&90", stored.get(1).values);

        // The server's rates are cleared so that whatever it holds after the next sync can only
        // have come from the upload.
        server.rates.clear();
        pullToSync();
        waitFor("rates uploaded", () -> server.rates.containsKey(earlier) && server.rates.containsKey(today));
        // The zero reading is not uploaded, only the two real ones.
        assertEquals("{08:00=70, 08:05=80}", server.rates.get(earlier).toString());
        // With synced_date_2 already set to today, the second sync asks for one day instead of
        // thirty.
        waitFor("only the day since the last sync asked", () -> server.calls("/v1/data/tracking/activities/daily/AVGRATE/" + today + "/1d") == 1);
        // today may come down again with the second sync; the earlier day stays uploaded
        waitFor("marked uploaded", () -> RateStore.getInstance().loadRates().stream().noneMatch(r -> r.date.equals(earlier)));
        // Once the upload goes through, the pending upload entry is empty.
        assertEquals("", Prefs.get("upload_json_2", 1));
    }

    void toNewPassword() {
        tap("tv_main_tab_setting");
        tap("clv_setting_myProfile");
        tap("clv_setting_my_profile_password");
    }

    String save(String oldPassword, String newPassword, String repeated) {
        type("et_setting_MP_old_password", oldPassword);
        type("et_setting_MP_new_password", newPassword);
        type("et_setting_MP_repeat_password", repeated);
        // The toast shadow is reset before the tap so an earlier toast is not read back as this
        // save's result.
        ShadowToast.reset();
        tap("tv_title_right_save");
        return toast();
    }

    @Test
    public void passwordChangeReachesTheServer() {
        server.account("ann", "secret1");
        Prefs.put("account_id", "ann");
        Prefs.put("password", "secret1");
        start();
        toNewPassword();
        save("secret1", "secret2", "secret2");
        waitFor("changed", () -> "secret2".equals(server.passwords.get("ann")));
        waitFor("stored", () -> "secret2".equals(Prefs.get("password", 1)));
        // The success toast is checked only after the new password is stored, the last step of the
        // change.
        assertEquals(app.getString(R.string.s_public_successful), toast());
    }

    /** Each bad entry gets its message and nothing is sent; the server refusing the old password is told too. */
    @Test
    public void passwordPageRefusesBadEntries() throws Exception {
        // The server's password differs from the one in Prefs, so the local checks pass while the
        // server refuses the change.
        server.account("ann", "changed-elsewhere");
        Prefs.put("account_id", "ann");
        Prefs.put("password", "secret1");
        start();
        toNewPassword();
        // Each call breaks exactly one rule: an empty field, an old password that differs from the
        // stored one ("wrong11" has seven characters, so length is not the cause), a repeat
        // mismatch, new equal to old, and "short" at five characters too short. Each message is
        // shown with no request sent.
        assertEquals(app.getString(R.string.s_setting_my_profile_must_input_old_pwd), save("", "secret2", "secret2"));
        assertEquals(app.getString(R.string.s_setting_my_profile_must_input_new_pwd), save("secret1", "", "secret2"));
        assertEquals(app.getString(R.string.s_setting_my_profile_must_input_repeated_pwd), save("secret1", "secret2", ""));
        assertEquals(app.getString(R.string.s_setting_my_profile_old_pwd_error), save("wrong11", "secret2", "secret2"));
        assertEquals(app.getString(R.string.s_setting_my_profile_new_not_same_repeat), save("secret1", "secret2", "secret3"));
        assertEquals(app.getString(R.string.s_setting_my_profile_same_password), save("secret1", "secret1", "secret1"));
        assertEquals(app.getString(R.string.s_login_password_length), save("secret1", "short", "short"));
        settle(20);
        assertEquals(0, server.calls("/v1/account/password"));

        save("secret1", "secret2", "secret2");
        waitFor("refused", () -> app.getString(R.string.s_setting_my_profile_old_pwd_error).equals(toast()));
        // One request reaches the server; it refuses, and neither the server's password nor the
        // stored one changes.
        assertEquals(1, server.calls("/v1/account/password"));
        assertEquals("changed-elsewhere", server.passwords.get("ann"));
        assertEquals("secret1", Prefs.get("password", 1));
    }

    @Test
    public void logOutClearsTheStoredAccount() {
        Prefs.put("account_id", "ann");
        Prefs.put("password", "secret1");
        Prefs.put("token", "token-ann-1");
        start();
        tap("tv_main_tab_setting");
        tap("clv_setting_logOut");
        // button2 cancels, so the account stays; button1 below confirms, clearing account_id,
        // password and token and finishing the Activity.
        tap("button2");
        assertEquals("ann", Prefs.get("account_id", 1));
        tap("clv_setting_logOut");
        tap("button1");
        assertEquals("", Prefs.get("account_id", 1));
        assertEquals("", Prefs.get("password", 1));
        assertEquals("", Prefs.get("token", 1));
        assertTrue(activity.isFinishing());
    }
}
