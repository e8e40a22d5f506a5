/*
 * First step of the connection walkthrough. It shows an illustration and an icon matching the
 * device type chosen earlier in DeviceSettings.selectedDeviceType, and leads on to the setup tip
 * page; back returns to the bind/unbind page. init inflates the layout and finds the views, and
 * setListener attaches the click handler. onResume repaints the images on every visit, so a
 * changed selection is picked up.
 */
package cn.torromex.appscomm.pedometer.view.ui.setting;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.torromex.appscomm.pedometer.R;
import cn.torromex.appscomm.pedometer.util.DeviceSettings;
import cn.torromex.appscomm.pedometer.util.PageId;
import cn.torromex.appscomm.pedometer.view.nav.PageNavigator;
import cn.torromex.appscomm.pedometer.view.ui.BaseUI;

public class SettingConnStartTipUI extends BaseUI {

    public SettingConnStartTipUI(Context context) {
        super(context);
    }

    @Override
    public PageId getID() {
        return PageId.SETTING_CONNECT_START_TIP;
    }

    private ImageView iv_setting_conn_start_img;

    private ImageView iv_setting_conn_start_icon;

    private TextView tv_setting_conn_start_next;

    @Override
    public void init() {
        middle = (ViewGroup) View.inflate(context, R.layout.ui_setting_connect_start_tip, null);
        iv_setting_conn_start_img = (ImageView) findViewById(R.id.iv_setting_conn_start_setup_img);
        iv_setting_conn_start_icon = (ImageView) findViewById(R.id.iv_setting_conn_start_setup_icon);
        // The Next label uses the same id as the setup page's label, which is why onClick below
        // matches R.id.tv_setting_conn_setup_next.
        tv_setting_conn_start_next = (TextView) findViewById(R.id.tv_setting_conn_setup_next);
    }

    /**
     * Only the two listed device types set images; any other value leaves both views as they were.
     */
    private void initData() {
        switch (DeviceSettings.selectedDeviceType) {
            case "TorroMex3":
                iv_setting_conn_start_img.setImageResource(R.mipmap.setting_connect_start_torromex3_img);
                iv_setting_conn_start_icon.setImageResource(R.mipmap.setting_connect_start_torromex3_icon);
                break;
            case "TorroMex3 HR":
                iv_setting_conn_start_img.setImageResource(R.mipmap.setting_connect_start_torromex3_hr_img);
                iv_setting_conn_start_icon.setImageResource(R.mipmap.setting_connect_start_torromex3_hr_icon);
                break;
        }
    }

    @Override
    public void setListener() {
        tv_setting_conn_start_next.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {

        // Navigation needs checkBluetoothReady to return true; otherwise the tap is ignored.
        if (DeviceSettings.checkBluetoothReady(context, false)) {
            switch (v.getId()) {
                case R.id.tv_setting_conn_setup_next:
                    PageNavigator.getInstance().open(SettingConnSetupTipUI.class);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void goBack() {
        // Back always opens the bind/unbind page explicitly.
        PageNavigator.getInstance().open(SettingConnBindUnbindUI.class);
    }

    @Override
    public void onResume() {
        initData();
    }
}
