/*
 * Shows the selected day's calories in kcal.
 */
package cn.torromex.appscomm.pedometer.view.ui.activity.detail;

import android.content.Context;

import cn.torromex.appscomm.pedometer.R;
import cn.torromex.appscomm.pedometer.util.PageId;

/**
 * 卡路里: the calories of one day.
 */
public class ActivitySportDetailCaloriesDayUI extends ActivityDetailDayUI {

    public ActivitySportDetailCaloriesDayUI(Context context) {
        super(context);
    }

    @Override
    public PageId getID() {
        return PageId.ACTIVITY_DETAIL_CALORIES_DAY;
    }

    @Override
    int getLabel() {
        return R.string.s_view_calories;
    }

    @Override
    String getDayValue(String date) {
        // Adds the cached part to the stored part (stored as text and parsed), then truncates by
        // 1000. For example, 1500 + "2700" gives 4200 / 1000 = 4.
        int kcal = (sportCacheDB.queryByDate(date).calories + Integer.parseInt(getStoredDay(date).calories)) / 1000;
        return kcal + " " + context.getString(R.string.s_activity_unit_kcal);
    }
}
