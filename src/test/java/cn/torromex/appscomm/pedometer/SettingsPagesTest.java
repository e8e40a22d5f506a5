package cn.torromex.appscomm.pedometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.NumberPicker;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import cn.torromex.appscomm.pedometer.db.ReminderStore;
import cn.torromex.appscomm.pedometer.util.Prefs;

/** The watch's settings pages, from the launcher Activity with the watch stand-in. */
public class SettingsPagesTest extends TestApp {

    /** Linked, on the Setting page, then taps these in turn. */
    void open(String... ids) {
        // Linking before the taps means each page reads the watch as soon as it opens.
        startLinked(watch);
        tap("tv_main_tab_setting");
        for (String id : ids) {
            tap(id);
        }
    }

    CompoundButton toggle(String row, int tag) {
        // Each row's toggle carries an integer tag, the same index used for SWITCHES.
        return (CompoundButton) view(row).findViewWithTag(tag);
    }

    void click(View v) {
        // Clicks without tap's isShown check, then idles.
        v.performClick();
        idle();
    }

    /** Waits for a toast with this text. */
    void waitForToast(String text) {
        waitFor("toast " + text, () -> text.equals(toast()));
        // Resetting stops the next wait for the same text from matching this toast.
        ShadowToast.reset();
    }

    /**
     * In tag order 0 to 6, the same order as the watch's switches array.
     */
    static final String[] SWITCHES = {"call", "miss_call", "sms", "email", "social", "calendar", "anti"};

    String switches() {
        // One digit per row; the watch's {1, 0, 1, 1, 0, 1, 1} reads "1011011".
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 7; i++) {
            sb.append(toggle("clv_setting_notifications_" + SWITCHES[i], i).isChecked() ? 1 : 0);
        }
        return sb.toString();
    }

    boolean marked(String row) {
        // The row's third child is its icon; the row is marked when the icon was made from the
        // select mipmap.
        ImageView icon = (ImageView) ((ViewGroup) view(row)).getChildAt(2);
        return shadowOf(icon.getDrawable()).getCreatedFromResId() == R.mipmap.setting_watch_faces_select;
    }

    @Test
    public void notificationsShowSwitchesFlipThemAndSetVibration() {
        watch.switches = new int[]{1, 0, 1, 1, 0, 1, 1};
        watch.vibration[4] = 4;
        open("clv_setting_notifications");
        waitFor("switches", () -> switches().equals("1011011"));
        // Prefs follows the watch: switch 1 is 0, so push_miscall is false.
        assertFalse((Boolean) Prefs.get("push_miscall", 4));

        click(toggle("clv_setting_notifications_sms", 2));
        waitForToast("Done");
        assertEquals(0, watch.switches[2]);
        assertFalse((Boolean) Prefs.get("push_sms", 4));

        // The watch refuses 0x90, so the email write fails. The toggle reverts to "1001011", with
        // sms off from before, and push_email stays true.
        watch.refuse.add(0x90);
        click(toggle("clv_setting_notifications_email", 3));
        waitForToast("Failed");
        assertEquals("1001011", switches());
        assertTrue((Boolean) Prefs.get("push_email", 4));

        // The watch's vibration value 4 shows the double row marked; picking single writes 2.
        tap("clv_setting_notifications_sms");
        waitFor("double marked", () -> marked("clv_setting_notifications_double_vibration"));
        tap("clv_setting_notifications_single_vibration");
        waitForToast("Done");
        assertEquals(2, watch.vibration[4]);
    }

    int face() {
        // Returns the first of the eight icons whose background is a non-transparent colour, or 0
        // if none is.
        for (int i = 1; i <= 8; i++) {
            View v = view("wfi_setting_WF_vertical_icon" + i);
            if (v.getBackground() instanceof ColorDrawable && ((ColorDrawable) v.getBackground()).getColor() != Color.TRANSPARENT) {
                return i;
            }
        }
        return 0;
    }

    @Test
    public void watchFaceIsChosenSavedOnReplyAndRevertedOnFailure() {
        // The watch's value 2 shows icon 4 highlighted; tapping icon 6 writes 5 to the watch and
        // to Prefs.
        watch.face[5] = 2;
        open("clv_setting_watchFaces");
        waitFor("face 4", () -> face() == 4);
        tap("wfi_setting_WF_vertical_icon6");
        waitForToast("Done");
        assertEquals(5, watch.face[5]);
        assertEquals(5, Prefs.get("watch_face_index", 2));

        // The watch refuses 0x0E, so the highlight goes back to icon 6 and the watch keeps 5.
        watch.refuse.add(0x0E);
        tap("wfi_setting_WF_vertical_icon1");
        waitForToast("Failed");
        assertEquals(6, face());
        assertEquals(5, watch.face[5]);
    }

    @Test
    public void calorieTypeIsReadAndSaved() {
        watch.caloriesType = 0;
        open("clv_setting_advancedSettings", "clv_setting_advanced_calories_type");
        waitFor("active", () -> view("iv_setting_advancedSettings_caloriesType_active_check").isShown()
                && !view("iv_setting_advancedSettings_caloriesType_activeResting_check").isShown());
        tap("rl_setting_advancedSettings_caloriesType_activeResting");
        tap("tv_title_right_save");
        waitForToast("Done");
        assertEquals(1, watch.caloriesType);
        // The active-and-resting choice writes 1 to the watch and stores true in Prefs.
        assertTrue((Boolean) Prefs.get("calories_type", 4));

        // picked before the watch answered the page's read: the pick stays and is what Save sends
        tap("rl_title_left");
        // performClick without tap's idle, so the pick is made before the looper handles the
        // watch's answer to the page's read.
        view("clv_setting_advanced_calories_type").performClick();
        view("rl_setting_advancedSettings_caloriesType_active").performClick();
        idle();
        assertTrue(view("iv_setting_advancedSettings_caloriesType_active_check").isShown());
        tap("tv_title_right_save");
        waitForToast("Done");
        assertEquals(0, watch.caloriesType);
    }

    void wheel(String row, int first, int second) {
        // Sets both wheels and confirms; the page's text then shows the result.
        tap(row);
        ((NumberPicker) view("np_wheel_first")).setValue(first);
        ((NumberPicker) view("np_wheel_second")).setValue(second);
        tap("tv_wheel_confirm");
    }

    @Test
    public void inactivityAlertIsReadEditedAndSaved() {
        // The watch's alert settings: on, day bits 0x05, 45 min, 08:30 to 17:00.
        watch.inactivity = new int[]{1, 0x05, 45, 8, 30, 17, 0};
        open("clv_setting_advancedSettings", "clv_setting_advanced_inactivity_alert");
        waitFor("read", () -> screenText().contains("[45 min]"));
        assertTrue(screenText().contains("[08:30]") && screenText().contains("[17:00]"));
        assertTrue(((CompoundButton) view("tb_setting_AD_inactivity_alert_wednesday")).isChecked());
        assertEquals(45, Prefs.get("inactivity_alert_interval", 2));

        // days ticked before a wheel stay ticked when it closes
        tap("tb_setting_AD_inactivity_alert_monday");
        // First wheel 15 and second 0 show on the page as 240 min.
        wheel("clv_setting_AD_inactivity_alert_interval", 15, 0);
        wheel("clv_setting_AD_inactivity_alert_start", 7, 15);
        wheel("clv_setting_AD_inactivity_alert_end", 20, 45);
        assertTrue(screenText(), screenText().contains("[240 min]") && screenText().contains("[07:15]") && screenText().contains("[20:45]"));
        tap("tb_setting_AD_inactivity_alert_wednesday");
        // The frame count before Save proves that a refused save sends nothing.
        int sent = watch.frames.size();
        tap("tv_title_right_save");
        // After the Monday and Wednesday taps no day is ticked, so Save is refused.
        waitForToast("Please select at least one day.");
        assertEquals(sent, watch.frames.size());
        tap("tb_setting_AD_inactivity_alert_friday");
        tap("tv_title_right_save");
        waitForToast("Done");
        // on, Friday, 240 min (a signed byte in the stand-in), 07:15 to 20:45
        assertEquals("[1, 16, -16, 7, 15, 20, 45]", Arrays.toString(watch.inactivity));
        assertEquals(240, Prefs.get("inactivity_alert_interval", 2));
        // Friday alone gives the cycle 16, the same value as the watch's second byte.
        assertEquals(16, Prefs.get("inactivity_alert_cycle", 2));
    }

    @Test
    public void resetClearsRemindersStoresDefaultGoalsAndSendsUnit() {
        watch.reminders.add(new int[]{1, 7, 30, 0x7F});
        watch.goals[0] = 12000;
        // A non-default unit, so the unit sent after the reset can be told apart.
        Prefs.put("unit", 1);
        open("clv_setting_reset");
        ReminderStore store = new ReminderStore(app);
        assertEquals(1, store.getCount());
        tap("tv_setting_reset");
        tap("button1");
        // Reset writes the goal 10000 to the watch, while Prefs gets 7000 steps and 8 of sleep.
        waitFor("reset", () -> watch.goals[0] == 10000);
        waitFor("reminders cleared", () -> store.getCount() == 0);
        assertEquals(7000, Prefs.get("goal_step", 2));
        assertEquals(8, Prefs.get("goal_sleep", 2));
        // Right after the reset the watch has unit 0; the stored unit 1 arrives only after five
        // seconds of looper time.
        assertEquals(0, watch.unit);
        idleFor(5000);
        waitForToast("Done");
        waitFor("unit", () -> watch.unit == 1);
    }

    @Test
    public void withTheWatchNotConnectedEachPageSaysSoAndSendsNothing() {
        // The watch is bound but powered off, so the app starts without a link.
        bind(watch);
        watch.power(false);
        start();
        tap("tv_main_tab_setting");
        tap("clv_setting_notifications");
        click(toggle("clv_setting_notifications_call", 0));
        waitForToast("The watch is not connected.");
        // The toggle goes back to off after the refusal.
        assertFalse(toggle("clv_setting_notifications_call", 0).isChecked());
        tap("clv_setting_notifications_sms");
        waitForToast("The watch is not connected.");
        tap("rl_title_left");

        tap("clv_setting_watchFaces");
        tap("wfi_setting_WF_vertical_icon2");
        waitForToast("The watch is not connected.");
        // The highlight stays on face 1.
        assertEquals(1, face());
        tap("rl_title_left");

        tap("clv_setting_advancedSettings");
        tap("clv_setting_advanced_calories_type");
        tap("tv_title_right_save");
        waitForToast("The watch is not connected.");
        tap("rl_title_left");
        tap("clv_setting_advanced_inactivity_alert");
        tap("tb_setting_AD_inactivity_alert_monday");
        tap("tv_title_right_save");
        waitForToast("The watch is not connected.");
        tap("rl_title_left");
        tap("rl_title_left");

        tap("clv_setting_reset");
        tap("tv_setting_reset");
        tap("button1");
        waitForToast("The watch is not connected.");
        // No page sent a single frame to the watch.
        assertEquals(0, watch.frames.size());
    }
}
