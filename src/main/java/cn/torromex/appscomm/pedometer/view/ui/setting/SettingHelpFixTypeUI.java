/*
 * Offers two repair paths as rows: one opens SettingHelpFixTypeHomePageUI and the other opens
 * SettingHelpFixTypeOTAUI. Each resume makes the OTA row visible. Going back returns to
 * SettingHelpUI. Before that, it restarts the device broadcast when the page's bundle carries
 * isReStartBroadcast, which SettingHelpFixTypeOTAUI sets when it goes back here.
 */
package cn.torromex.appscomm.pedometer.view.ui.setting;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import cn.torromex.appscomm.pedometer.R;
import cn.torromex.appscomm.pedometer.bluetooth.BleCommandManager;
import cn.torromex.appscomm.pedometer.util.PageId;
import cn.torromex.appscomm.pedometer.view.nav.PageNavigator;
import cn.torromex.appscomm.pedometer.view.ui.BaseUI;

public class SettingHelpFixTypeUI extends BaseUI {

    private RelativeLayout rl_setting_fix_type_home_page;
    private RelativeLayout rl_setting_fix_type_ota;
    public SettingHelpFixTypeUI(Context context) {
        super(context);
    }

    @Override
    public PageId getID() {
        return PageId.SETTING_HELP_FIX_TYPE;
    }

    @Override
    public void init() {
        middle = (ViewGroup) View.inflate(context, R.layout.ui_setting_help_fix_type, null);
        rl_setting_fix_type_home_page = (RelativeLayout) findViewById(R.id.rl_setting_fix_type_home_page);
        rl_setting_fix_type_ota = (RelativeLayout) findViewById(R.id.rl_setting_fix_type_ota);
    }

    private void initData() {
        // Forces the OTA row visible on every resume, whatever the layout sets.
        rl_setting_fix_type_ota.setVisibility(View.VISIBLE);
    }


    @Override
    public void setListener() {
        rl_setting_fix_type_home_page.setOnClickListener(this);
        rl_setting_fix_type_ota.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Each row opens its page without passing a bundle.
        switch (v.getId()) {
            case R.id.rl_setting_fix_type_home_page:
                PageNavigator.getInstance().open(SettingHelpFixTypeHomePageUI.class);
                break;
            case R.id.rl_setting_fix_type_ota:
                PageNavigator.getInstance().open(SettingHelpFixTypeOTAUI.class);
                break;
        }
    }

    @Override
    public void goBack() {
        boolean isReStartBroadcast = false;
        // With no bundle, or a bundle lacking the key, getBoolean gives false and nothing is
        // restarted.
        if (bundle != null)
            isReStartBroadcast = bundle.getBoolean("isReStartBroadcast");
        if (isReStartBroadcast)
            BleCommandManager.getInstance().restartBroadcast();// 重新开启广播
        PageNavigator.getInstance().open(SettingHelpUI.class);
    }

    @Override
    public void onResume() {
        initData();
    }
}
