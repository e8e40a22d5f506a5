/*
 * Holds the My Profile page, whose only action here is the password row. init inflates the profile
 * layout as the page's middle view. setListener then attaches this page as that row's click
 * listener, so it needs the view init built. A tap on the row opens the new-password page, and
 * Back returns to the main Setting page.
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
 * 我的资料: the way to the new-password page.
 */
public class SettingMyProfileUI extends BaseUI {

    public SettingMyProfileUI(Context context) {
        super(context);
    }

    @Override
    public PageId getID() {
        return PageId.SETTING_MY_PROFILE;
    }

    @Override
    public void init() {
        middle = (ViewGroup) View.inflate(context, R.layout.ui_setting_my_profile, null);
    }

    @Override
    public void setListener() {
        findViewById(R.id.clv_setting_my_profile_password).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.clv_setting_my_profile_password) {
            PageNavigator.getInstance().open(SettingMPNewPasswordUI.class);
        }
    }

    @Override
    public void goBack() {
        PageNavigator.getInstance().open(SettingUI.class);
    }
}
