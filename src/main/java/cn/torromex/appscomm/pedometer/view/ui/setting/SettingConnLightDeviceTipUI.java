/*
 * Asks the user to light up the device before scanning. The message is built from two string
 * resources around a fixed device name, with a suffix and a matching image added when the selected
 * device type is the fixed type string. Next needs Bluetooth to be ready and then coarse location
 * permission. If the permission is already granted it opens the find-device page directly;
 * otherwise it asks for it and opens the page only when the first grant result comes back granted.
 * Back returns to the Bluetooth tip page.
 */
package cn.torromex.appscomm.pedometer.view.ui.setting;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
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

/**
 * 点亮设备提示页面
 */
public class SettingConnLightDeviceTipUI extends BaseUI {

    private ImageView iv_setting_conn_lightDevice_img;
    private TextView tv_setting_light_device_text;
    private TextView tv_setting_conn_lightDevice_next;


    public SettingConnLightDeviceTipUI(Context context) {
        super(context);
    }

    @Override
    public PageId getID() {
        return PageId.SETTING_CONNECT_LIGHT_DEVICE_TIP;
    }

    @Override
    public void init() {
        middle = (ViewGroup) View.inflate(context,R.layout.ui_setting_connect_light_device_tip,null);
        iv_setting_conn_lightDevice_img = (ImageView)findViewById(R.id.iv_setting_dfu_updating_img);
        tv_setting_light_device_text = (TextView)findViewById(R.id.tv_setting_light_device_text);
        tv_setting_conn_lightDevice_next = (TextView)findViewById(R.id.tv_setting_conn_lightDevice_next);
    }

    private void initData(){

        // setText replaces the old text before anything is appended, so running initData on each
        // resume does not stack the pieces.
        tv_setting_light_device_text.setText(context.getString(R.string.s_setting_conn_light_device_text1) + " ZeCircle");
        // Only the one type string adds the suffix and swaps the image; any other type keeps the
        // layout's image and gets no suffix.
        switch (DeviceSettings.selectedDeviceType) {
            case "ZeCircle2":
                tv_setting_light_device_text.append(ByteUtil.getSuffix("2"));
                iv_setting_conn_lightDevice_img.setImageResource(R.mipmap.setting_connect_light_device_zecircle2_tip);
                break;
            default:
                break;
        }
        tv_setting_light_device_text.append(" " + context.getString(R.string.s_setting_conn_light_device_text2));
    }

    @Override
    public void setListener() {

        tv_setting_conn_lightDevice_next.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        if (!DeviceSettings.checkBluetoothReady(context, false)) {
            return;
        }
        switch(v.getId()){
            case R.id.tv_setting_conn_lightDevice_next:
                requestPermissions();
                break;
        }
    }

    private void requestPermissions() {
        // The request needs the page's context to be an Activity, because it is cast to one here.
        if (ActivityCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // The result handler below reads only grantResults[0]; it does not compare this
            // request code.
            ActivityCompat.requestPermissions((Activity) context, new String[]{android.Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
        } else {
            enterSetupDevice();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.e("TAG","requestcode="+requestCode);
        // A null or empty result array counts as a refusal, so the page stays where it is and only
        // logs.
        if (grantResults!=null&&grantResults.length>0&&grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            enterSetupDevice();
        } else {
            Log.e("TAG","没有权限!");
        }
    }

    private void enterSetupDevice() {
        PageNavigator.getInstance().open(SettingConnFindDeviceUI.class);
    }

    @Override
    public void goBack() {
        PageNavigator.getInstance().open(SettingConnOpenBluetoothTipUI.class);
    }

    @Override
    public void onResume() {
        // The text is rebuilt on every resume, so it follows any change to the selected device
        // type.
        initData();
    }
}
