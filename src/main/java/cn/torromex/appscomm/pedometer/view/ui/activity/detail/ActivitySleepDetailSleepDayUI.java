/*
 * Shows the selected day's sleep from the sleep store, as hours and minutes.
 */
package cn.torromex.appscomm.pedometer.view.ui.activity.detail;

import android.content.Context;

import cn.torromex.appscomm.pedometer.R;
import cn.torromex.appscomm.pedometer.util.PageId;

/**
 * 睡眠: the sleep of one day.
 */
public class ActivitySleepDetailSleepDayUI extends ActivityDetailDayUI {

    public ActivitySleepDetailSleepDayUI(Context context) {
        super(context);
    }

    @Override
    public PageId getID() {
        return PageId.ACTIVITY_DETAIL_SLEEP_DAY;
    }

    @Override
    int getLabel() {
        return R.string.s_title_sleep;
    }

    @Override
    String getDayValue(String date) {
        // Integer division splits the total. For example, 450 minutes gives 450 / 60 = 7 and 450 %
        // 60 = 30, so "7" + h unit + "30" + min unit, with no spaces added.
        int minutes = sleepDB.getMinutes(date);
        return minutes / 60 + context.getString(R.string.s_activity_detail_unit_h)
                + minutes % 60 + context.getString(R.string.s_activity_detail_unit_min);
    }
}
