/*
 * Shows the selected day's step count.
 */
package cn.torromex.appscomm.pedometer.view.ui.activity.detail;

import android.content.Context;

import cn.torromex.appscomm.pedometer.R;
import cn.torromex.appscomm.pedometer.util.PageId;

/**
 * 步数: the steps of one day.
 */
public class ActivitySportDetailStepDayUI extends ActivityDetailDayUI {

    public ActivitySportDetailStepDayUI(Context context) {
        super(context);
    }

    @Override
    public PageId getID() {
        return PageId.ACTIVITY_DETAIL_STEP_DAY;
    }

    @Override
    int getLabel() {
        return R.string.s_view_step;
    }

    @Override
    String getDayValue(String date) {
        // The value is the cached steps plus the stored steps parsed from text, for example 1200 +
        // "3400" gives "4600".
        return String.valueOf(sportCacheDB.queryByDate(date).step + Integer.parseInt(getStoredDay(date).step));
    }
}
