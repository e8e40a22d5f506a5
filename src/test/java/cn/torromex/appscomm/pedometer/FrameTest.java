/*
 * Drives the main screen through its three tabs, every Setting row and the page each opens, the
 * title bar's back control, the log-out prompt and the exit prompt. title() reads the centre title
 * only while the title bar is shown, and opens() taps a row, checks the title, taps back and
 * checks the title again. The single test runs the Setting rows twice: first with no watch in
 * Prefs, where the watch rows all lead to Set up, then after writing a watch ID and device name,
 * where each row opens its own page.
 */
package cn.torromex.appscomm.pedometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import cn.torromex.appscomm.pedometer.util.Prefs;

/** The frame: tabs, the Setting rows and their pages' titles, back, the exit prompt. */
public class FrameTest extends TestApp {

    /**
     * Returning "" when the title bar is hidden keeps the Activity tab, which has no title bar,
     * distinct from a titled page, since a hidden TextView could still hold an old title.
     */
    String title() {
        return view("rl_title").isShown() ? text("tv_title_center_title") : "";
    }

    /** Taps row, expects title, goes back by the title bar and expects back. */
    void opens(String row, String title, String back) {
        tap(row);
        // The row ID is the assertion message, so a failure names the row whose page had the wrong
        // title.
        assertEquals(row, title, title());
        tap("rl_title_left");
        assertEquals(row, back, title());
    }

    @Test
    public void tabsRowsTitlesBackAndExit() {
        start();
        assertTrue(view("apb_activity_step").isShown());
        assertEquals("", title());
        tap("tv_main_tab_goal");
        assertEquals("Goal", title());
        tap("tv_main_tab_setting");
        assertEquals("Settings", title());
        assertFalse(view("clv_setting_heartRate").isShown());

        // no watch: the rows that talk to one lead to setting one up
        for (String row : new String[]{"notifications", "watchFaces", "reminders", "camera", "advancedSettings", "reset"}) {
            opens("clv_setting_" + row, "Set up", "Settings");
        }

        // Both keys are written before the next taps so the rows behave as for a bound watch; the
        // connect row still opens Set up.
        Prefs.put("watch_ID", "W1");
        Prefs.put("device_name", "ZeCircle2#1A2B");
        String[][] rows = {{"myProfile", "My profile"}, {"notifications", "Notifications"}, {"watchFaces", "Watch faces"},
                {"reminders", "Reminders"}, {"camera", "Camera"}, {"advancedSettings", "Advanced settings"},
                {"connect", "Set up"}, {"reset", "Reset"}, {"help", "Help"}, {"aboutUs", "About us"}};
        for (String[] r : rows) {
            opens("clv_setting_" + r[0], r[1], "Settings");
        }
        tap("clv_setting_advancedSettings");
        // Each advanced row returns to "Advanced settings", not "Settings", so one back tap leaves
        // only the sub-page.
        opens("clv_setting_advanced_inactivity_alert", "Inactivity alert", "Advanced settings");
        opens("clv_setting_advanced_calories_type", "Calorie type", "Advanced settings");
        tap("rl_title_left");

        tap("clv_setting_logOut");
        assertTrue(screenText().contains("Log out of your account?"));
        // button2 declines log-out, so the account stays and the Activity is still open for the
        // exit checks.
        tap("button2");

        // back on Setting and Activity asks; Cancel stays, OK closes
        activity.onBackPressed();
        // onBackPressed is called directly and idle() runs the queued work so the prompt dialog is
        // on screen before its text is read.
        idle();
        assertTrue(screenText().contains("Exit the app?"));
        tap("button2");
        assertEquals("Settings", title());
        assertFalse(activity.isFinishing());
        tap("tv_main_tab_activity");
        activity.onBackPressed();
        idle();
        // button1 is the prompt's OK here, the opposite of Cancel (button2) above.
        tap("button1");
        assertTrue(activity.isFinishing());
    }
}
