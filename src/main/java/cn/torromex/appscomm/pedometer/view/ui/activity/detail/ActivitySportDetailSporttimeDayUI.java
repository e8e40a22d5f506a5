/*
 * Shows the selected day's active minutes.
 */
package cn.torromex.appscomm.pedometer.view.ui.activity.detail;

import android.content.Context;

import cn.torromex.appscomm.pedometer.R;
import cn.torromex.appscomm.pedometer.util.PageId;

/**
 * 运动时长: the active minutes of one day.
 */
public class ActivitySportDetailSporttimeDayUI extends ActivityDetailDayUI {

    public ActivitySportDetailSporttimeDayUI(Context context) {
        super(context);
    }

    @Override
    public PageId getID() {
        return PageId.ACTIVITY_DETAIL_SPORTTIME_DAY;
    }

    @Override
    int getLabel() {
        return R.string.s_view_sporttime;
    }

    @Override
    String getDayValue(String date) {
        // The sum stays in minutes with no hour split. For example, cached 40 plus stored "55"
        // shows "95" and the min unit.
        int minutes = sportCacheDB.queryByDate(date).sporttime + Integer.parseInt(getStoredDay(date).sporttime);
        return minutes + " " + context.getString(R.string.s_activity_unit_min);
    }
}
