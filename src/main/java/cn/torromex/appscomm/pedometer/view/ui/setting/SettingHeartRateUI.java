/*
 * Shows a fixed heart-rate text page. init inflates the shared single-text layout as the page's
 * middle view and puts the heart-rate text into its one text view. The page registers no click
 * handling of its own, and Back opens the main Setting page.
 */
package cn.torromex.appscomm.pedometer.view.ui.setting;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.torromex.appscomm.pedometer.R;
import cn.torromex.appscomm.pedometer.util.PageId;
import cn.torromex.appscomm.pedometer.view.nav.PageNavigator;
import cn.torromex.appscomm.pedometer.view.ui.BaseUI;

/**
 * 心率
 */
public class SettingHeartRateUI extends BaseUI {

    public SettingHeartRateUI(Context context) {
        super(context);
    }

    @Override
    public PageId getID() {
        return PageId.SETTING_HEART_RATE;
    }

    @Override
    public void init() {
        middle = (ViewGroup) View.inflate(context, R.layout.ui_page_text, null);
        ((TextView) findViewById(R.id.tv_page_text)).setText(R.string.s_view_heart_rate_text);
    }

    @Override
    public void goBack() {
        PageNavigator.getInstance().open(SettingUI.class);
    }
}
