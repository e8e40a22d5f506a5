/*
 * Drives the Activity tab from the user's side against the watch and server objects that TestApp
 * provides. A pull-down gesture starts a sync, and the tests then check the five bar texts, day
 * navigation, goal popups, day details, sharing, goal changes and the background upload. twoDays
 * seeds each test with two days of records. Each test then starts the app, mostly linked to the
 * watch, and steps the main thread with idle and idleFor so time-outs can be reached. The helpers
 * find views by id name and read texts out of each bar's child layout.
 */
package cn.torromex.appscomm.pedometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.LocalDate;
import java.util.Calendar;

import cn.torromex.appscomm.pedometer.util.Prefs;
import standin.Server;

/** The Activity page, syncing from the watch, and goals, from the launcher Activity. */
public class ActivityTest extends TestApp {

    @Before
    public void twoDays() {
        // two days of records: today and yesterday; no goal reached
        watch.sport[0] = new int[]{4321, 3000, 210000, 35};
        // Each record holds step count, metres, calories and minutes in that order, as the bars
        // show them: 3000 reads 1.86 mi, 210000 reads 210 kcal and 35 reads 35 min. Sleep is in
        // minutes, so 400 reads 6h40min.
        watch.sport[1] = new int[]{8765, 6100, 350000, 70};
        watch.sleep[0] = 400;
        watch.sleep[1] = 450;
        // Indexes 2 to 6 are emptied, so only index 0 (today) and index 1 (yesterday) hold data.
        for (int d = 2; d < 7; d++) {
            watch.sport[d] = new int[4];
            watch.sleep[d] = 0;
        }
    }

    /** The user pulls the page down, a while after the last command (whose 1-s follow-up stops a spinner). */
    void pull() {
        idleFor(2000);
        View v = view("srl_activity_sync");
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 50, 0));
        // The finger moves down in 30-pixel steps from y 50 to y 450, a 400-pixel drag, and lifts
        // at 500 ms.
        for (int y = 60; y <= 450; y += 30) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_UP, 100, 450, 0));
        idleFor(500);
        // the spinner's animation has ended: on a phone drawing calls this, Robolectric's animation runner doesn't
        try {
            Field circle = SwipeRefreshLayout.class.getDeclaredField("mCircleView");
            circle.setAccessible(true);
            Method end = View.class.getDeclaredMethod("onAnimationEnd");
            end.setAccessible(true);
            end.invoke(circle.get(v));
        } catch (ReflectiveOperationException e) {
            // A reflection failure becomes an AssertionError, so the test fails loudly instead of
            // continuing without a started sync.
            throw new AssertionError(e);
        }
        // Runs whatever the ended animation posted, which is what starts the sync.
        idle();
    }

    boolean spinning() {
        return ((SwipeRefreshLayout) view("srl_activity_sync")).isRefreshing();
    }

    void sync() {
        pull();
        // The spinner stops after success and failure alike, so callers check the bars or the
        // toast for the outcome.
        waitFor("sync", () -> !spinning());
    }

    /** A bar's value text. */
    String bar(String id) {
        // A bar's first child is a group whose second child holds the value text; goal reads the
        // bar's third child instead.
        return ((TextView) ((ViewGroup) ((ViewGroup) view("apb_activity_" + id)).getChildAt(0)).getChildAt(1)).getText().toString();
    }

    String bars() {
        return bar("step") + ", " + bar("distance") + ", " + bar("sporttime") + ", " + bar("calories") + ", " + bar("sleep");
    }

    String goal(String id) {
        return ((TextView) ((ViewGroup) view("apb_activity_" + id)).getChildAt(2)).getText().toString();
    }

    @Test
    public void pullShowsTheWatchsTwoDaysAndNoDayAfterToday() {
        startLinked(watch);
        // Before any sync every value is zero, shown in the same units and formats as after a
        // sync.
        assertEquals("0, 0.00 mi, 0 min, 0 kcal, 0h0min", bars());
        sync();
        assertEquals("Today", text("tv_photo_text_top"));
        assertEquals("4321, 1.86 mi, 35 min, 210 kcal, 6h40min", bars());
        tap("ll_photo_text_pre");
        String yesterday = "8765, 3.79 mi, 70 min, 350 kcal, 7h30min";
        assertEquals(yesterday, bars());
        tap("ll_photo_text_next");
        tap("ll_photo_text_next");
        assertEquals("Today", text("tv_photo_text_top"));
        // From yesterday, the first next tap reaches today and the second is refused: the label
        // stays Today and the no-more-data toast appears.
        assertEquals(app.getString(R.string.s_activity_no_more_data), toast());

        // the date wheel opens at the shown day; confirming shows the chosen one
        tap("tv_photo_text_bottom");
        Calendar day = Calendar.getInstance();
        // The day wheel is zero-based, so the 15th sits at value 14. Year values count from 1900,
        // and month values are Calendar's zero-based months.
        assertEquals(day.get(Calendar.DAY_OF_MONTH) - 1, ((NumberPicker) view("np_date_wheel_day")).getValue());
        day.add(Calendar.DAY_OF_YEAR, -1);
        ((NumberPicker) view("np_date_wheel_year")).setValue(day.get(Calendar.YEAR) - 1900);
        ((NumberPicker) view("np_date_wheel_month")).setValue(day.get(Calendar.MONTH));
        ((NumberPicker) view("np_date_wheel_day")).setValue(day.get(Calendar.DAY_OF_MONTH) - 1);
        tap("tv_date_wheel_ok");
        assertEquals(yesterday, bars());
        // The bottom label shows the chosen day in the default locale's medium date format.
        assertEquals(java.text.DateFormat.getDateInstance(java.text.DateFormat.MEDIUM).format(day.getTime()), text("tv_photo_text_bottom"));
        // the sync's time, as Setting shows it
        tap("tv_main_tab_setting");
        // The Setting page shows the stored sync time as the today word followed by a time.
        assertTrue(text("tv_setting_sync_time").startsWith(app.getString(R.string.s_setting_today) + " "));
    }

    /** The watch is gone: the sync fails at once; it goes mid-sync: the 30-s time-out ends it. */
    @Test
    public void failedSyncEndsTheSpinnerWithItsToast() {
        startLinked(watch);
        // With the watch powered off before the pull, the sync fails at once: the spinner is
        // already stopped, the failed toast shows and the bars stay zero.
        watch.power(false);
        pull();
        assertFalse(spinning());
        assertEquals(app.getString(R.string.s_public_sync_faild), toast());
        assertEquals("0, 0.00 mi, 0 min, 0 kcal, 0h0min", bars());

        watch.power(true);
        // Waits for the link to return and the command queue to drain, so the second pull starts
        // with no earlier command pending.
        waitFor("link again", () -> watch.isLinked() && queued() == 0);
        ShadowToast.reset();
        // The watch is told to leave one command unanswered and is then powered off mid-sync. At
        // 25 s the spinner still runs; by 30 s the time-out has stopped it with the same toast.
        watch.silent.add(0x52);
        pull();
        watch.power(false);
        idleFor(25000);
        assertTrue(spinning());
        idleFor(5000);
        assertFalse(spinning());
        assertEquals(app.getString(R.string.s_public_sync_faild), toast());
    }

    /** Goals reached today show one popup each, in turn; the next sync that day shows none. */
    @Test
    public void reachedGoalsShowTheirPopupOnceADay() {
        // 10500 steps and 500 min of sleep pass their goals while the other three stay below
        // theirs, so exactly two popups appear: step's before sleep's.
        watch.sport[0][0] = 10500;
        watch.sleep[0] = 500;
        startLinked(watch);
        sync();
        assertEquals(app.getString(R.string.s_view_step), text("tv_goal_achieve_type"));
        tap("tv_goal_achieve_ok");
        assertEquals(app.getString(R.string.s_title_sleep), text("tv_goal_achieve_type"));
        tap("tv_goal_achieve_ok");
        assertFalse(popupShown());

        // The bar shows the higher count, which proves the second sync ran, yet no popup appears.
        watch.sport[0][0] = 11000;
        sync();
        assertEquals("11000", bar("step"));
        assertFalse(popupShown());
    }

    /** Each bar opens its day detail page for the day shown; back returns. */
    @Test
    public void eachBarOpensItsDayDetail() {
        startLinked(watch);
        sync();
        // For each bar, the detail page shows today's ISO date and the bar's own value text. Back
        // plus idle return to the Activity page before the next tap.
        for (String id : new String[]{"step", "distance", "sporttime", "calories", "sleep"}) {
            String value = bar(id);
            tap("apb_activity_" + id);
            assertEquals(LocalDate.now().toString(), text("tv_detail_day_date"));
            assertEquals(value, text("tv_detail_day_value"));
            activity.onBackPressed();
            idle();
        }
        tap("ll_photo_text_pre");
        tap("apb_activity_step");
        // After stepping back one day, the step detail is dated yesterday and shows yesterday's
        // 8765 steps.
        assertEquals(LocalDate.now().minusDays(1).toString(), text("tv_detail_day_date"));
        assertEquals("8765", text("tv_detail_day_value"));
    }

    @Test
    public void websiteAndShareIcons() {
        start();
        shadowOf(activity).clearNextStartedActivities();
        tap("iv_activity_website");
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("https://www.watchbrand.example/eu/en/", web.getDataString());

        tap("iv_activity_share");
        // The share tap starts a chooser, and the send intent sits inside it as EXTRA_INTENT,
        // carrying an image stream.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("image/*", share.getType());
        assertTrue(share.hasExtra(Intent.EXTRA_STREAM));

        // With no active network, the share tap starts nothing and shows the network-error toast.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        tap("iv_activity_share");
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(app.getString(R.string.s_public_networkerror), toast());
    }

    /** On the Goal page: the step row's wheel, then the confirm dialog. */
    void chooseStepGoal(int steps) {
        tap("clv_goal_step");
        ((NumberPicker) view("np_wheel_first")).setValue((steps - 1000) / 100);
        tap("tv_wheel_confirm");
        // button1 is the positive button of the confirm dialog that follows the wheel.
        tap("button1");
    }

    @Test
    public void newStepGoalIsHeldByTheWatchAndFollowedByTheActivityBar() {
        startLinked(watch);
        tap("tv_main_tab_goal");
        chooseStepGoal(12000);
        // The page shows the new goal once the watch has taken it; the watch, the stored
        // preference and the success toast then agree.
        waitFor("goal set", () -> screenText().contains("[Steps] [12000]"));
        assertEquals(12000, watch.goals[0]);
        assertEquals(12000, Prefs.get("goal_step", 2));
        assertEquals(app.getString(R.string.s_public_successful), toast());
        tap("tv_main_tab_activity");
        assertEquals(app.getString(R.string.s_view_goal_format, "12000"), goal("step"));
    }

    /** The watch refuses the goal, or never gets it (gone: 30-s time-out): the old goal stays. */
    @Test
    public void refusedOrUnsentGoalKeepsTheOldOne() {
        startLinked(watch);
        tap("tv_main_tab_goal");
        // The watch refuses the goal command, so the failed toast comes without waiting for the
        // time-out, and both the watch and the page keep 10000.
        watch.refuse.add(0x50);
        chooseStepGoal(12000);
        waitFor("refusal", () -> toast() != null);
        assertEquals(app.getString(R.string.s_public_failed), toast());
        assertEquals(10000, watch.goals[0]);
        assertTrue(screenText().contains("[Steps] [10000]"));

        watch.power(false);
        ShadowToast.reset();
        chooseStepGoal(13000);
        // No toast at 29 s but a failed one at 30 s shows the thirty-second time-out. Afterwards
        // the page, the stored goal and the Activity bar all keep 10000.
        idleFor(29000);
        assertNull(toast());
        idleFor(1000);
        assertEquals(app.getString(R.string.s_public_failed), toast());
        assertTrue(screenText().contains("[Steps] [10000]"));
        assertEquals(10000, Prefs.get("goal_step", 2));
        tap("tv_main_tab_activity");
        assertEquals(app.getString(R.string.s_view_goal_format, "10000"), goal("step"));
    }

    /**
     * Without a pull, the minute timer syncs once the link is up (real time: up to a minute), then the day goes to the
     * server; the refresh at start got a token, which the uploads carry.
     */
    @Test
    public void minuteTimerSyncsAndUploadsWithTheToken() throws Exception {
        // The server gets an account matching the stored credentials, so the start-up refresh can
        // obtain a token; the first wait checks that the stored token matches the server's.
        server.account("ann", "secret1");
        Prefs.put("account_id", "ann");
        Prefs.put("password", "secret1");
        startLinked(watch);
        waitFor("token", () -> server.tokens.containsKey("ann") && server.tokens.get("ann").equals(Prefs.get("token", 1)));
        // Polls in real time for up to 75 s, longer than the minute timer's period, and calls idle
        // on each turn so posted work runs.
        long end = System.currentTimeMillis() + 75000;
        while (!bar("step").equals("4321") && System.currentTimeMillis() < end) {
            Thread.sleep(200);
            idle();
        }
        assertEquals("4321, 1.86 mi, 35 min, 210 kcal, 6h40min", bars());
        String today = LocalDate.now().toString();
        waitFor("upload", () -> server.daily.containsKey(today));
        assertEquals(4321, server.daily.get(today).getInt("step"));
        assertEquals(400, server.daily.get(today).getInt("sleep"));
        // Each data upload request must carry the account's token as a Bearer header.
        for (Server.Req r : server.requests) {
            if (r.path.startsWith("/v1/data/")) {
                assertEquals("Bearer " + server.tokens.get("ann"), r.auth);
            }
        }
    }
}
