/*
 * Exercises firmware updating and the Help pages from the user's side. Tests set the server's
 * firmware folder and the watch's behaviour, start the app, and tap through Setting. They then
 * wait on DeviceSettings.currentUI and the stored update flag to see which page the flow reached.
 * updateFromSetting is the common path: link, wait for the newer firmware download, open the
 * update, confirm, and return the progress bar. Outcomes are read from the files the watch
 * received, its reported version, server call counts and page texts such as the success and retry
 * labels.
 */
package cn.torromex.appscomm.pedometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.widget.ProgressBar;

import org.junit.Test;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import cn.torromex.appscomm.pedometer.service.DFUUpdateService;
import cn.torromex.appscomm.pedometer.util.DeviceSettings;
import cn.torromex.appscomm.pedometer.util.Prefs;
import cn.torromex.appscomm.pedometer.view.ui.setting.SettingDFUResultUI;
import cn.torromex.appscomm.pedometer.view.ui.setting.SettingDFUUpdatingUI;
import cn.torromex.appscomm.pedometer.view.ui.setting.SettingHelpFixTypeHomePageFixSNUI;
import cn.torromex.appscomm.pedometer.view.ui.setting.SettingUI;
import standin.Server;
import standin.Watch;

/** Firmware update and the Help pages, from the launcher Activity with the stand-ins. */
public class DfuHelpTest extends TestApp {

    /**
     * The version the watch reports after taking the newer firmware; tests compare it with
     * watch.version.
     */
    static final String NEWER = "N1.1.0K1.1.0R1.1.0T1.1.0";
    /** Bytes of the server's "newer" firmware parts, all files together. */
    static int newerBytes() {
        int n = 0;
        // Sums all files in the newer firmware folder, because the progress bar's maximum covers
        // the bytes of every part together.
        for (File f : new File(Server.FIRMWARE, "newer").listFiles()) {
            n += f.length();
        }
        return n;
    }

    /** Linked to the watch with the newer firmware downloaded at connect; Setting > update, OK. */
    ProgressBar updateFromSetting() {
        server.firmware = "newer";
        startLinked(watch);
        waitFor("firmware downloaded", () -> DeviceSettings.hasNewFirmware);
        tap("tv_main_tab_setting");
        tap("ll_setting_update");
        // The confirm dialog is recognised by its text holding the new version before its positive
        // button is pressed.
        waitFor("confirm", () -> screenText().contains("1.1.0"));
        tap("button1");
        assertTrue(DeviceSettings.currentUI instanceof SettingDFUUpdatingUI);
        // The stored update flag is true once the updating page is up; the success and low-battery
        // tests check it is false again.
        assertTrue((Boolean) Prefs.get("sp_dfu_isupdating", 4));
        return (ProgressBar) view("pb_setting_dfu_updating");
    }

    @Test
    public void updateFromSettingSendsNewerFirmwareAndWatchReportsIt() {
        ProgressBar progress = updateFromSetting();
        waitFor("result page", () -> DeviceSettings.currentUI instanceof SettingDFUResultUI);
        // Both the maximum and the progress equal the total bytes, so every byte of all four parts
        // was counted.
        assertEquals(newerBytes(), progress.getMax());
        assertEquals(newerBytes(), progress.getProgress());
        assertTrue(screenText().contains("Start now"));
        assertFalse((Boolean) Prefs.get("sp_dfu_isupdating", 4));
        assertEquals(4, watch.firmware.size());
        // The watch must leave update mode and link again before its version is compared.
        waitFor("watch back", () -> watch.isLinked() && !watch.inUpdateMode());
        assertEquals(NEWER, watch.version);

        tap("tv_setting_dfu_result_next");
        assertTrue(DeviceSettings.currentUI instanceof SettingUI);
        // the Activity page reads the version again; Help shows what the watch reports
        tap("tv_main_tab_activity");
        // Opening the Activity page makes the app read the version again; the test waits until the
        // stored version matches before checking Help.
        waitFor("version read", () -> NEWER.equals(Prefs.get("device_version", 1)));
        tap("tv_main_tab_setting");
        tap("clv_setting_help");
        assertTrue(screenText(), screenText().contains("1.1.0"));
    }

    @Test
    public void watchSilentMidTransferEndsOnFailurePageAfterTimeout() throws Exception {
        watch.dfuReplies = 3; // START and END of the first file, START of the second
        ProgressBar progress = updateFromSetting();
        // Waits until the update service exists and the transfer has moved past the first file.
        waitFor("second file sent", () -> DFUUpdateService.instance != null && progress.getProgress() > 400);
        idleFor(3000);
        // Three idle seconds without progress do not yet end the update.
        assertTrue(progress.getProgress() < progress.getMax());
        assertTrue(DeviceSettings.currentUI instanceof SettingDFUUpdatingUI);
        // as if 8 of the 10.5 s without progress (21 ticks of 500 ms) had passed
        Field ticks = DFUUpdateService.class.getDeclaredField("timeoutTicks");
        ticks.setAccessible(true);
        // Setting the service's private tick counter to 16 leaves 21 - 16 = 5 ticks, 2.5 s, before
        // it gives up, instead of waiting the full 10.5 s.
        ticks.set(DFUUpdateService.instance, 16);
        waitFor("result page", () -> DeviceSettings.currentUI instanceof SettingDFUResultUI);
        assertTrue(screenText().contains("Try again"));
        // After the failure the watch stays in update mode, and Next still returns to Setting.
        assertTrue(watch.inUpdateMode());
        tap("tv_setting_dfu_result_next");
        assertTrue(DeviceSettings.currentUI instanceof SettingUI);
    }

    /** A reply that is not OK (CRC check failed) ends on the failure page at once. */
    @Test
    public void rejectedImageFailsAtOnce() {
        // The watch answers with a status other than OK, so the update ends on the failure page
        // and the watch stores no file.
        watch.dfuStatus = 2;
        updateFromSetting();
        waitFor("result page", () -> DeviceSettings.currentUI instanceof SettingDFUResultUI);
        assertTrue(screenText().contains("Try again"));
        assertEquals(0, watch.firmware.size());
    }

    /** An update left unfinished, no local file: the firmware is downloaded first, then sent. */
    @Test
    public void pendingUpdateWithoutLocalFileDownloadsFirst() {
        // The stored update flag is set before start, with no firmware file on disk, so confirming
        // must fetch the current firmware before sending it. One download and the image held by
        // the watch show both steps.
        Prefs.put("sp_dfu_isupdating", true);
        startLinked(watch);
        // A non-empty firmware URL shows the server check has finished.
        waitFor("firmware checked", () -> !DeviceSettings.firmwareUrl.isEmpty());
        assertFalse(DeviceSettings.appZipFile.exists());
        tap("tv_main_tab_setting");
        tap("ll_setting_update");
        waitFor("confirm", () -> view("button1").isShown());
        tap("button1");
        waitFor("result page", () -> DeviceSettings.currentUI instanceof SettingDFUResultUI);
        assertEquals(1, server.calls("/firmware/current.zip"));
        assertTrue(watch.firmware.containsKey("Nordic_1.0.0.bin"));
    }

    @Test
    public void lowBatteryGivesLowPowerMessageAndNoUpdate() {
        // With the battery at 29, the update is refused with the low-power toast. Three seconds
        // later the page is still Setting, the watch never entered update mode, and the update
        // flag stays false.
        watch.battery = 29;
        server.firmware = "newer";
        startLinked(watch);
        waitFor("firmware downloaded", () -> DeviceSettings.hasNewFirmware);
        tap("tv_main_tab_setting");
        tap("ll_setting_update");
        waitFor("low power", () -> toast() != null);
        assertEquals(app.getString(R.string.s_public_low_power), toast());
        idleFor(3000);
        assertTrue(DeviceSettings.currentUI instanceof SettingUI);
        assertFalse(watch.inUpdateMode());
        assertFalse((Boolean) Prefs.get("sp_dfu_isupdating", 4));
    }

    @Test
    public void otaFixFindsWatchInUpdateModeFetchesFirmwareAndUpgradesIt() {
        server.firmware = "newer";
        // The watch starts in update mode and the app is not linked, so the watch can only be
        // reached through the OTA fix scan.
        watch.enterDfu();
        start();
        tap("tv_main_tab_setting");
        tap("clv_setting_help");
        tap("clv_setting_help_fix_ota");
        tap("rl_setting_fix_type_ota");
        // The 1.5 s idle lets the scan list what it finds before the rows are read.
        idleFor(1500);
        assertEquals("53B#1A2B–1A:2C", row("sfdi_setting_help_fix_ota_device1"));
        tap("sfdi_setting_help_fix_ota_device1");
        tap("tv_setting_help_fix_ota_fix_now");
        waitFor("result page", () -> DeviceSettings.currentUI instanceof SettingDFUResultUI);
        // One download of the newer firmware shows the fix fetched it before sending.
        assertEquals(1, server.calls("/firmware/newer.zip"));
        assertTrue(screenText().contains("Start now"));
        waitFor("watch back", () -> !watch.inUpdateMode());
        assertEquals(NEWER, watch.version);
    }

    /** Five watches in update mode: they fill the four rows and stop the scan. */
    @Test
    public void otaFixListsFourOfFiveWatchesInUpdateMode() {
        List<Watch> five = new ArrayList<>();
        // Five watches are put in update mode, one more than the four rows the page has.
        for (int i = 1; i <= 5; i++) {
            five.add(new Watch("ZeCircle2#000" + i, "C0:FF:EE:00:00:" + (i * 10)));
            five.get(i - 1).enterDfu();
        }
        start();
        tap("tv_main_tab_setting");
        tap("clv_setting_help");
        tap("clv_setting_help_fix_ota");
        tap("rl_setting_fix_type_ota");
        idleFor(1500);
        assertEquals("53B#0004–00:41", row("sfdi_setting_help_fix_ota_device4"));
        // No LE scan callback remains on the adapter, which shows the scan was stopped once the
        // rows were full.
        assertTrue(shadowOf(app.getSystemService(BluetoothManager.class).getAdapter()).getLeScanCallbacks().isEmpty());
    }

    /**
     * The scan for the bound watch (no MAC stored) finds it in update mode: firmware fetched, upgraded (ServiceHandler 14);
     * the server's list also holds a part the app doesn't know, passed over.
     */
    @Test
    public void boundWatchFoundInUpdateModeIsUpgradedAgain() {
        server.firmware = "extra";
        bind(watch);
        Prefs.put("mac", "");
        watch.enterDfu();
        start();
        // No taps are needed: starting the app alone leads to the result page.
        waitFor("result page", () -> DeviceSettings.currentUI instanceof SettingDFUResultUI);
        assertTrue(screenText().contains("Start now"));
        waitFor("watch back", () -> !watch.inUpdateMode());
        assertEquals(NEWER, watch.version);
    }

    @Test
    public void homePageFixListsWatchesAndShakesTheChosenOne() {
        // The second watch exists before start, so the scan lists both watches.
        Watch other = new Watch("ZeCircle2#9F9F", "C0:FF:EE:00:9F:9F");
        start();
        tap("tv_main_tab_setting");
        tap("clv_setting_help");
        tap("clv_setting_help_fix_ota");
        tap("rl_setting_fix_type_home_page");
        idleFor(1500);
        assertEquals("ZeCircle2#1A2B", row("sfdi_setting_help_fix_type_home_page_device1"));
        assertEquals("ZeCircle2#9F9F", row("sfdi_setting_help_fix_type_home_page_device2"));
        tap("sfdi_setting_help_fix_type_home_page_device2");
        waitFor("shake confirm", () -> screenText().contains(app.getString(R.string.s_setting_help_fix_type_home_page_confirm_shock)));
        // Choosing a row makes that watch shake without connecting to the bound watch. Confirming
        // opens the fix text page, and the shake is then stopped.
        assertEquals(1, other.shake);
        assertEquals(0, watch.connects);
        tap("button1");
        assertTrue(DeviceSettings.currentUI instanceof SettingHelpFixTypeHomePageFixSNUI);
        waitFor("shake stopped", () -> other.shake == 0);
    }

    @Test
    public void helpShowsVersionsAndWatchIdAndOpensLinks() {
        startLinked(watch);
        tap("tv_main_tab_setting");
        tap("clv_setting_help");
        // The serial shown is the watch's id, and the app version text is fixed.
        assertEquals(watch.watchId, text("tv_setting_help_sn"));
        assertEquals("KS2.3.3", text("tv_setting_help_version"));
        assertTrue(screenText(), screenText().contains(" 1.0.0]"));
        List<String> urls = new ArrayList<>();
        for (String link : new String[]{"download_guide", "questions", "term_service", "support"}) {
            tap("clv_setting_help_" + link);
            Intent i = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, i.getAction());
            urls.add(i.getDataString());
        }
        // The four Help links open four distinct https addresses.
        assertEquals(4, urls.stream().distinct().filter(u -> u.startsWith("https://")).count());
    }
}
