package cn.torromex.appscomm.pedometer.view.ui.activity.detail;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.torromex.appscomm.pedometer.GlobalApp;
import cn.torromex.appscomm.pedometer.R;
import cn.torromex.appscomm.pedometer.model.SportData;
import cn.torromex.appscomm.pedometer.util.ByteUtil;
import cn.torromex.appscomm.pedometer.view.nav.PageNavigator;
import cn.torromex.appscomm.pedometer.view.ui.BaseUI;
import cn.torromex.appscomm.pedometer.view.ui.activity.ActivityUI;

/**
 * The day-detail pages: one metric for the day the activity page shows.
 */
abstract class ActivityDetailDayUI extends BaseUI {

    private TextView tv_detail_day_date;
    private TextView tv_detail_day_value;

    ActivityDetailDayUI(Context context) {
        super(context);
    }

    /** The metric's label. */
    abstract int getLabel();

    /** The metric's text for a "yyyy-MM-dd" day. */
    abstract String getDayValue(String date);

    @Override
    public void init() {
        middle = (ViewGroup) View.inflate(context, R.layout.ui_activity_detail_day, null);
        ((TextView) findViewById(R.id.tv_detail_day_label)).setText(getLabel());
        tv_detail_day_date = (TextView) findViewById(R.id.tv_detail_day_date);
        tv_detail_day_value = (TextView) findViewById(R.id.tv_detail_day_value);
    }

    @Override
    public void onResume() {
        String date = ByteUtil.formatDate(GlobalApp.getInstance().getCalendar().getTimeInMillis(), 2);
        tv_detail_day_date.setText(date);
        tv_detail_day_value.setText(getDayValue(date));
    }

    @Override
    public void goBack() {
        PageNavigator.getInstance().open(ActivityUI.class);
    }

    /** The day's stored totals, zero when none are stored; the not yet stored part comes from sportCacheDB. */
    SportData getStoredDay(String date) {
        SportData sportData = sportDB.queryByDate(date, 2);
        if (sportData == null) {
            sportData = new SportData();
            sportData.init(null, 1);
        }
        return sportData;
    }
}
