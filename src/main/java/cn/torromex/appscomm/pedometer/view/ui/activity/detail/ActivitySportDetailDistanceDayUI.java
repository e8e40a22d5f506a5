/*
 * Shows the selected day's distance in miles or kilometres, depending on the unit setting.
 */
package cn.torromex.appscomm.pedometer.view.ui.activity.detail;

import android.content.Context;

import cn.torromex.appscomm.pedometer.R;
import cn.torromex.appscomm.pedometer.util.ByteUtil;
import cn.torromex.appscomm.pedometer.util.PageId;
import cn.torromex.appscomm.pedometer.util.Prefs;

/**
 * 距离: the distance of one day.
 */
public class ActivitySportDetailDistanceDayUI extends ActivityDetailDayUI {

    public ActivitySportDetailDistanceDayUI(Context context) {
        super(context);
    }

    @Override
    public PageId getID() {
        return PageId.ACTIVITY_DETAIL_DISTANCE_DAY;
    }

    @Override
    int getLabel() {
        return R.string.s_view_distance;
    }

    @Override
    String getDayValue(String date) {
        // Cached and stored metres are summed before formatting. Prefs.get with type 2 returns 0
        // for a missing "unit" key, so the miles branch is the default until a unit is saved. Any
        // other value selects kilometres.
        int meters = sportCacheDB.queryByDate(date).distance + Integer.parseInt(getStoredDay(date).distance);
        // Unit 0 is miles, as on the activity page.
        return (int) Prefs.get("unit", 2) == 0
                ? ByteUtil.formatMiles(meters) + " " + context.getString(R.string.s_activity_unit_mile)
                : ByteUtil.formatKilometers(meters) + " " + context.getString(R.string.s_activity_unit_km);
    }
}
