/*
 * Advanced-settings menu: two rows open the inactivity-alert and calorie-type pages, and back
 * returns to the settings page.
 */
package cn.torromex.appscomm.pedometer.view.ui.setting;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import cn.torromex.appscomm.pedometer.R;
import cn.torromex.appscomm.pedometer.util.PageId;
import cn.torromex.appscomm.pedometer.view.nav.PageNavigator;
import cn.torromex.appscomm.pedometer.view.ui.BaseUI;

/**
 * 高级设置: inactivity alert and calorie type.
 */
public class SettingAdvancedSettingsUI extends BaseUI {

    public SettingAdvancedSettingsUI(Context context) {
        super(context);
    }

    @Override
    public PageId getID() {
        return PageId.SETTING_ADVANCED_SETTINGS;
    }

    @Override
    public void init() {
        middle = (ViewGroup) View.inflate(context, R.layout.ui_setting_advanced_settings, null);
    }

    @Override
    public void setListener() {
        // Both rows use this page as their listener, and onClick tells them apart by view id.
        findViewById(R.id.clv_setting_advanced_inactivity_alert).setOnClickListener(this);
        findViewById(R.id.clv_setting_advanced_calories_type).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Any other id is ignored.
        switch (v.getId()) {
            case R.id.clv_setting_advanced_inactivity_alert:
                PageNavigator.getInstance().open(SettingASInactivityAlertUI.class);
                break;
            case R.id.clv_setting_advanced_calories_type:
                PageNavigator.getInstance().open(SettingASCalorieTypeUI.class);
                break;
        }
    }

    @Override
    public void goBack() {
        // Back always goes to the settings page, whichever sub-page led here.
        PageNavigator.getInstance().open(SettingUI.class);
    }
}
