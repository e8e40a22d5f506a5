/*
 * Shows either the set-up panel or the unbind panel of the connection settings page, chosen in
 * onResume by whether a watch ID is stored in Prefs. Tapping set-up records a fixed device-type
 * string in DeviceSettings, asks PairingManager to force an upgrade for it and opens the Bluetooth
 * tip page. Tapping unbind first checks the network and Bluetooth. After the user confirms, it
 * unpairs and disconnects, blanks the stored device preferences and the shared DeviceSettings
 * flags, and deletes firmware files. It then reports device info and switches the page back to the
 * set-up panel through showBindUnbindView.
 */
package cn.torromex.appscomm.pedometer.view.ui.setting;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.torromex.appscomm.pedometer.R;
import cn.torromex.appscomm.pedometer.firmware.HttpClient;
import cn.torromex.appscomm.pedometer.firmware.PairingManager;
import cn.torromex.appscomm.pedometer.util.BleCommander;
import cn.torromex.appscomm.pedometer.util.ByteUtil;
import cn.torromex.appscomm.pedometer.util.DeviceSettings;
import cn.torromex.appscomm.pedometer.util.DialogUtil;
import cn.torromex.appscomm.pedometer.util.Logger;
import cn.torromex.appscomm.pedometer.util.PageId;
import cn.torromex.appscomm.pedometer.util.Prefs;
import cn.torromex.appscomm.pedometer.view.nav.PageNavigator;
import cn.torromex.appscomm.pedometer.view.ui.BaseUI;

import java.io.File;

public class SettingConnBindUnbindUI extends BaseUI {

    @SuppressWarnings("hiding")
    static final Class TAG = SettingConnBindUnbindUI.class;
    private TextView tv_setting_conn_setup_next;
    private LinearLayout ll_setting_conn_bind;
    private LinearLayout ll_setting_conn_unbind;
    private TextView tv_setting_conn_unbind_next;
    private ImageView iv_setting_conn_unbind_img;

    public SettingConnBindUnbindUI(Context context)
    {
        super(context);
    }
    @Override
    public PageId getID()
    {
        return PageId.SETTING_CONNECT_BIND_UNBIND;
    }
    /** 初始化组件 */
    @Override
    public void init()
    {
        // The view fields found here are used by setListener and showBindUnbindView, so init has
        // to run before either of them.
        middle = (ViewGroup) View.inflate(context, R.layout.ui_setting_connect_bind_unbind, null);
        ll_setting_conn_bind = (LinearLayout) findViewById(R.id.ll_setting_conn_bind);
        ll_setting_conn_unbind = (LinearLayout) findViewById(R.id.ll_setting_conn_unbind);
        iv_setting_conn_unbind_img = (ImageView) findViewById(R.id.iv_setting_conn_unbind_img);
        tv_setting_conn_setup_next = (TextView) findViewById(R.id.tv_setting_conn_setup_next);
        tv_setting_conn_unbind_next = (TextView) findViewById(R.id.tv_setting_conn_unbind_next);

    }
    @Override
    public void setListener()
    {
        tv_setting_conn_setup_next.setOnClickListener(this);
        tv_setting_conn_unbind_next.setOnClickListener(this);

    }
    @Override
    public void onClick(View v)
    {
        switch(v.getId())
        {
        case R.id.tv_setting_conn_setup_next:
            // The device type is stored before navigating because later pages read it: the
            // light-device tip page picks its text and image from it, and the find-device scan
            // only accepts names containing it followed by '#'.
            DeviceSettings.selectedDeviceType = "ZeCircle2";
            tv_setting_conn_setup_next.append(ByteUtil.getSuffix("2"));
            PairingManager.getInstance().forceUpgrade("ZeCircle2");
            PageNavigator.getInstance().open(SettingConnOpenBluetoothTipUI.class);
            break;
        case R.id.tv_setting_conn_unbind_next:
            // Both checks return before any dialog is shown, so a missing network or Bluetooth
            // leaves every stored value untouched; only the network case shows a message here.
            if(!HttpClient.getInstance().isNetworkAvailable()){
                Toast.makeText(context,context.getResources().getString(R.string.s_public_networkerror),Toast.LENGTH_SHORT).show();
                return;
            }
            if(!DeviceSettings.checkBluetoothReady(context, false)){
                return;
            }

            // Nothing is cleared until the user confirms; all of the unbind work runs inside
            // onClickOK.
            DialogUtil.showConfirmDialog(context, R.string.s_setting_conn_unbind_tip, new DialogUtil.DialogCallback() {
                @Override
                public void onClickOK()
                {
                    DeviceSettings.hasNewFirmware = false;
                    DeviceSettings.isUpdateLanguage = false;

                    DeviceSettings.updateFlags = 0;
                    PairingManager.getInstance().unpair();

                    BleCommander.getInstance().disconnect();
                    // Blanking watch_ID is what makes the next onResume pick the set-up panel,
                    // because an empty string counts as not bound there.
                    Prefs.put("mac", "");
                    Prefs.put("device_name", "");
                    Prefs.put("watch_ID", "");
                    Prefs.put("device_version", "");
                    Prefs.put("device_type", "");

                    Prefs.put("device_cur_language", "");
                    Prefs.put("device_ota_language", "");
                    Prefs.put("device_ota_language_version", "");

                    Prefs.put("last_sync_time", "");
                    Prefs.put("last_sync_date", "");
                    // The numeric keys are reset to zero of the matching type, int for the battery
                    // and long (0L) for the experience time, rather than to empty strings.
                    Prefs.put("sp_last_sync_battery", 0);
                    Prefs.put("sp_last_experience_time",0L);

                    DeviceSettings.deviceType = "";

                    // The listings before and after deleteFirmware are only logged and do not affect
                    // the flow.
                    File[] filesBefore = DeviceSettings.filesDir.listFiles();
                    Logger.log(TAG, "length1:" + filesBefore.length);
                    for(File file : filesBefore) {
                        Logger.log(TAG, "file name: " + file.getName());
                    }

                    ByteUtil.deleteFirmware();

                    File[] filesAfter = DeviceSettings.filesDir.listFiles();
                    Logger.log(TAG, "length2:" + filesAfter.length);

                    DeviceSettings.reportDeviceInfo();
                    // The panel is switched here directly, so the page shows set-up right away
                    // without waiting for onResume.
                    showBindUnbindView(false);
                    Toast.makeText(context,R.string.s_public_successful,Toast.LENGTH_SHORT).show();
                }
            });
            break;
        }
    }
    @Override
    public void goBack()
    {
        // Back always leads to the main settings page, whichever panel is showing.
        PageNavigator.getInstance().open(SettingUI.class);
    }
    /***
     * 显示绑定界面
     */
    final void showBindUnbindView(boolean isBind)
    {
        Logger.log(TAG, "isBind : " + isBind);
        // true shows the unbind panel with the unpair image and sets the device type; false shows
        // the set-up panel with the set-up image and clears the type to "".
        ll_setting_conn_bind.setVisibility(isBind ? View.GONE : View.VISIBLE);
        ll_setting_conn_unbind.setVisibility(isBind ? View.VISIBLE : View.GONE);
        iv_setting_conn_unbind_img.setImageResource(isBind?R.mipmap.setting_connect_unpair_zecircle2_img:R.mipmap.setting_connect_setup_zecircle2_img);
        DeviceSettings.selectedDeviceType = isBind?"ZeCircle2":"";
        if (!isBind)
        {
            // The text is reset before the suffix is appended, so repeated calls leave one suffix
            // rather than adding another each time.
            tv_setting_conn_setup_next.setText(R.string.s_setting_conn_set_up_text);
            tv_setting_conn_setup_next.append(ByteUtil.getSuffix("2"));
        }
    }
    @Override
    public void onResume()
    {
        // TextUtils.isEmpty treats both null and "" as empty. For example, after an unbind the
        // value is "", so the set-up panel is shown.
        String id = (String) Prefs.get("watch_ID", 1);
        showBindUnbindView(!TextUtils.isEmpty(id));
    }
}
