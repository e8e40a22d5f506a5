/*
 * Second step of the connection walkthrough. It shows a setup picture and a Next label that depend
 * on the device type held in DeviceSettings.selectedDeviceType. Next moves forward to the
 * Bluetooth tip page and back returns to the start tip page, both through PageNavigator. init
 * inflates the layout and binds the views, setListener wires the label to onClick, and onResume
 * refreshes the content every time the page is shown.
 */
package cn.torromex.appscomm.pedometer.view.ui.setting;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.torromex.appscomm.pedometer.R;
import cn.torromex.appscomm.pedometer.util.ByteUtil;
import cn.torromex.appscomm.pedometer.util.DeviceSettings;
import cn.torromex.appscomm.pedometer.util.PageId;
import cn.torromex.appscomm.pedometer.view.nav.PageNavigator;
import cn.torromex.appscomm.pedometer.view.ui.BaseUI;

public class SettingConnSetupTipUI extends BaseUI {

    public SettingConnSetupTipUI(Context context) {
        super(context);
    }

    @Override
    public PageId getID() {
        return PageId.SETTING_CONNECT_SETUP_TIP;
    }

    private ImageView iv_setting_conn_start_img;

    private TextView tv_setting_conn_setup_next;

    @Override
    public void init() {
        middle = (ViewGroup) View.inflate(context, R.layout.ui_setting_connect_setup_tip, null);
        iv_setting_conn_start_img = (ImageView) findViewById(R.id.iv_setting_conn_start_setup_img);
        tv_setting_conn_setup_next = (TextView) findViewById(R.id.tv_setting_conn_setup_next);
    }

    /**
     * setText resets the label before the suffix is appended, so repeated resumes don't stack
     * suffixes. For a selected type that matches neither case, the label shows plain text and the
     * image is left unchanged.
     */
    private void initData() {
        tv_setting_conn_setup_next.setText(R.string.s_setting_conn_set_up_text);
        switch (DeviceSettings.selectedDeviceType) {
            case "TorroMex3":
                iv_setting_conn_start_img.setImageResource(R.mipmap.setting_connect_setup_torromex3_img);
                tv_setting_conn_setup_next.append(ByteUtil.getSuffix("3"));
                break;
            case "TorroMex3 HR":
                iv_setting_conn_start_img.setImageResource(R.mipmap.setting_connect_setup_torromex3_hr_img);
                tv_setting_conn_setup_next.append(ByteUtil.getSuffix("3HR"));
                break;
        }
    }

    @Override
    public void setListener() {
        tv_setting_conn_setup_next.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {

        // A tap does nothing here unless checkBluetoothReady returns true.
        if (DeviceSettings.checkBluetoothReady(context, false)) {
            switch (v.getId()) {
                case R.id.tv_setting_conn_setup_next:
                    PageNavigator.getInstance().open(SettingConnOpenBluetoothTipUI.class);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void goBack() {
        // Back opens the first tip page explicitly instead of popping history, so the walkthrough
        // order stays fixed.
        PageNavigator.getInstance().open(SettingConnStartTipUI.class);
    }

    @Override
    public void onResume() {
        initData();
    }
}
