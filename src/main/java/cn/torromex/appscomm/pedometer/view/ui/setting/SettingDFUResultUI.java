/*
 * Shows the outcome of an over-the-air firmware upgrade, which SettingDFUUpdatingUI passes in a
 * bundle as dfuResult and dfuName. onResume reads the bundle and, on success, updates the shared
 * DeviceSettings flags and the stored sp_dfu_isupdating preference. showResultView then picks the
 * images and button text and does the success-only cleanup. The button clears queued BLE commands,
 * disconnects the upgrade connection and returns to settings; back goes to settings without that
 * cleanup.
 */
package cn.torromex.appscomm.pedometer.view.ui.setting;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.torromex.appscomm.pedometer.R;
import cn.torromex.appscomm.pedometer.bluetooth.BleCommandManager;
import cn.torromex.appscomm.pedometer.dfu.ConnectionController;
import cn.torromex.appscomm.pedometer.util.BleCommander;
import cn.torromex.appscomm.pedometer.util.ByteUtil;
import cn.torromex.appscomm.pedometer.util.DeviceSettings;
import cn.torromex.appscomm.pedometer.util.Logger;
import cn.torromex.appscomm.pedometer.util.PageId;
import cn.torromex.appscomm.pedometer.util.Prefs;
import cn.torromex.appscomm.pedometer.view.nav.PageNavigator;
import cn.torromex.appscomm.pedometer.view.ui.BaseUI;

/**
 * 空中升级的结果展示页面
 */

public class SettingDFUResultUI extends BaseUI {


    public SettingDFUResultUI(Context context) {
        super(context);
    }

    @Override
    public PageId getID() {
        return PageId.SETTING_DFU_RESULT;
    }

    private ImageView iv_setting_dfu_result_img;

    private ImageView iv_setting_dfu_result_icon;

    /**
     * The result text is an ImageView whose wording is drawn as its background image.
     */
    private ImageView iv_setting_dfu_result_text;

    private TextView tv_setting_dfu_result_next;

    @Override
    public void init() {
        middle = (ViewGroup) View.inflate(context, R.layout.ui_setting_dfu_result, null);
        iv_setting_dfu_result_img = (ImageView) findViewById(R.id.iv_setting_dfu_result_img);
        iv_setting_dfu_result_icon = (ImageView) findViewById(R.id.iv_setting_dfu_result_icon);
        iv_setting_dfu_result_text = (ImageView) findViewById(R.id.iv_setting_dfu_result_text);
        tv_setting_dfu_result_next = (TextView) findViewById(R.id.tv_setting_dfu_result_next);
    }

    /**
     * Both values are filled from the bundle in onResume; without a bundle they keep their earlier
     * values and nothing is redrawn.
     */
    private boolean dfuResult;
    private String dfuName;

    /**
     * The result image, the text image and the button label all follow dfuResult: success shows
     * start-now and failure shows try-again.
     */
    private void showResultView() {
        switch (DeviceSettings.deviceType) {
            case "ZeCircle2":
                iv_setting_dfu_result_img.setImageResource(dfuResult ? R.mipmap.setting_dfu_result_success_zecircle2 : R.mipmap.setting_dfu_result_faild_zecircle2);
                break;
            default:
                iv_setting_dfu_result_img.setImageResource(dfuResult ? R.mipmap.setting_dfu_result_success_zecircle2 : R.mipmap.setting_dfu_result_faild_zecircle2);
                break;
        }
        if (!TextUtils.isEmpty(dfuName)) {
            iv_setting_dfu_result_img.setImageResource(dfuResult ? R.mipmap.setting_dfu_result_success_zecircle2 : R.mipmap.setting_dfu_result_faild_zecircle2);
        }
        iv_setting_dfu_result_text.setBackgroundResource(dfuResult ? R.mipmap.setting_dfu_result_success_text : R.mipmap.setting_dfu_result_faild_text);
        tv_setting_dfu_result_next.setText(dfuResult ? R.string.s_public_start_now : R.string.s_public_try_again);

        // Success-only work: device info is reported only when serverFirmwareVersion is non-empty. The
        // upgrade listener is then cleared so later upgrade callbacks no longer reach the updating
        // page.
        if (dfuResult) {
            if (!TextUtils.isEmpty(DeviceSettings.serverFirmwareVersion)) {
                Logger.log(SettingDFUResultUI.class, "升级成功,把版本号修改为服务器的版本号...!!!");
                // Skipped when no server firmware version is known.
                DeviceSettings.reportDeviceInfo();
            }
            BleCommander.getInstance().setUpgradeListener(null);
            // onResume clears isUpdateLanguage before calling this on success, so in practice only
            // hasNewFirmware decides whether deleteFirmware is skipped.
            if (DeviceSettings.isUpdateLanguage || DeviceSettings.hasNewFirmware) {

            } else {
                // Reached only when no further firmware is pending, for example after a plain
                // firmware upgrade.
                ByteUtil.deleteFirmware();
            }
        }
    }

    @Override
    public void setListener() {
        tv_setting_dfu_result_next.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_setting_dfu_result_next:
                // Queued commands are cleared first, then the upgrade connection is closed, then
                // settings opens. A failed result takes the same path, because dfuResult is not
                // checked here.
                BleCommandManager.getInstance().clearCommandQueue();
                ConnectionController.getInstance().disconnect();
                PageNavigator.getInstance().open(SettingUI.class);
                break;
            default:
                break;
        }
    }

    @Override
    public void goBack() {
        // Unlike the button, back does not clear the command queue or disconnect.
        PageNavigator.getInstance().open(SettingUI.class);
    }

    @Override
    public void onResume() {
        // Without a bundle nothing is read or redrawn, so the page keeps whatever it showed last.
        if (bundle != null) {
            dfuResult = bundle.getBoolean("dfuResult");
            dfuName = bundle.getString("dfuName");
            // A failed result leaves sp_dfu_isupdating, hasNewFirmware, updateFlags and
            // isUpdateLanguage untouched, so the pending upgrade state survives.
            if (dfuResult) {//升级成功了
                Prefs.put("sp_dfu_isupdating", false);
                // sp_dfu_isupdating is cleared, then set again only when a language update and a new
                // firmware are both pending; hasNewFirmware stays true in that case. Otherwise
                // the firmware flag is dropped and updateFlags goes back to 0. isUpdateLanguage is
                // cleared either way.
                if (DeviceSettings.isUpdateLanguage && DeviceSettings.hasNewFirmware) {
                    Prefs.put("sp_dfu_isupdating", true);
                    DeviceSettings.hasNewFirmware = true;
                } else {
                    DeviceSettings.hasNewFirmware = false;
                    DeviceSettings.updateFlags = 0;
                }
                DeviceSettings.isUpdateLanguage = false;
            }
            // Runs after the flag updates, so showResultView sees hasNewFirmware already
            // recomputed.
            showResultView();
        }
    }
}
