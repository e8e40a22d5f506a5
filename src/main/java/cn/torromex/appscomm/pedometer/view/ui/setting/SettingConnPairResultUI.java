/*
 * Shows the outcome of a pairing attempt, read from the "pairResult" flag in the bundle on each
 * resume, and swaps images, tip text and button label between success and failure. On success it
 * decides whether the band needs a firmware upgrade. While the ZeCircle2 upgrade state is still 0
 * or 3 it polls once a second through waitForCheckFirmware; otherwise it checks at once, and a
 * state of 2 with an update available opens a forced-update dialog. Confirming that dialog
 * requests the battery level, and the battery callback opens the DFU updating page when the level
 * is high enough.
 */
package cn.torromex.appscomm.pedometer.view.ui.setting;

import android.content.Context;
import android.os.Handler;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.torromex.appscomm.pedometer.R;
import cn.torromex.appscomm.pedometer.bluetooth.DeviceData;
import cn.torromex.appscomm.pedometer.bluetooth.BleCommand;
import cn.torromex.appscomm.pedometer.bluetooth.ProtocolConstants;
import cn.torromex.appscomm.pedometer.firmware.PairingManager;
import cn.torromex.appscomm.pedometer.service.NotificationPushService;
import cn.torromex.appscomm.pedometer.util.BleCommander;
import cn.torromex.appscomm.pedometer.util.ByteUtil;
import cn.torromex.appscomm.pedometer.util.DeviceSettings;
import cn.torromex.appscomm.pedometer.util.DialogUtil;
import cn.torromex.appscomm.pedometer.util.Logger;
import cn.torromex.appscomm.pedometer.util.PageId;
import cn.torromex.appscomm.pedometer.util.Prefs;
import cn.torromex.appscomm.pedometer.view.nav.PageNavigator;
import cn.torromex.appscomm.pedometer.view.ui.BaseUI;
import cn.torromex.appscomm.pedometer.view.ui.activity.ActivityUI;

public class SettingConnPairResultUI extends BaseUI {
    static final Class TAG = SettingConnPairResultUI.class;
    private ImageView iv_setting_conn_pair_result_img;
    private ImageView iv_setting_conn_pair_result_icon;
    private ImageView iv_setting_conn_pair_result_text;
    private TextView tv_setting_conn_pair_result_faild_text;
    private TextView tv_setting_conn_pair_result_next;

    /**
     * Set on every resume that has a bundle; the next button uses it to choose ActivityUI or a new
     * device search.
     */
    private boolean isSuccessResult = false;
    /**
     * Only updated when the selected type is "ZeCircle2". For any other type it keeps its last
     * value, starting at 0, which makes a success result keep polling until the timeout.
     */
    private int bindUpdateType = 0;

    /**
     * Counts polling ticks; reset on resume, on timeout and when a usable update type arrives.
     */
    int timeCount = 0;
    /**
     * Ticks are 1000 ms apart, so polling gives up after about 20 seconds.
     */
    private final int TIMEOUT = 20;

    public SettingConnPairResultUI(Context context) {
        super(context);
    }

    @Override
    public PageId getID() {
        return PageId.SETTING_CONNECT_PAIR_RESULT;
    }

    @Override
    public void init() {
        middle = (ViewGroup) View.inflate(context, R.layout.ui_setting_connect_pair_result, null);
        iv_setting_conn_pair_result_img = (ImageView) findViewById(R.id.iv_setting_conn_pair_result_img);
        iv_setting_conn_pair_result_icon = (ImageView) findViewById(R.id.iv_setting_conn_pair_result_icon);
        iv_setting_conn_pair_result_text = (ImageView) findViewById(R.id.iv_setting_conn_pair_result_text);
        tv_setting_conn_pair_result_faild_text = (TextView) findViewById(R.id.tv_setting_conn_pair_result_faild_text);
        tv_setting_conn_pair_result_next = (TextView) findViewById(R.id.tv_setting_conn_pair_result_next);
    }

    @Override
    public void setListener() {
        tv_setting_conn_pair_result_next.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_setting_conn_pair_result_next:
                if (isSuccessResult) {
                    // Clears the service's pairing flag before leaving for the main activity page.
                    NotificationPushService.isPairing = false;
                    PageNavigator.getInstance().open(ActivityUI.class);
                } else {
                    PageNavigator.getInstance().open(SettingConnFindDeviceUI.class);
                }
                break;
        }
    }

    @Override
    public void onResume() {
        timeCount = 0;
        // Without a bundle nothing is redrawn and the previous result and button target stay in
        // force.
        if (bundle != null) {
            isSuccessResult = bundle.getBoolean("pairResult");
            DialogUtil.dismissLoading();
            showResultView(isSuccessResult);
        }
    }

    private void showResultView(boolean isSuccessResult) {

        // setText replaces the old text, so a repeated resume does not stack it. The tip is then
        // built as tip1 + " ZeCircle", the optional model suffix span, then " " + tip2. For
        // "ZeCircle2" the span from getSuffix("2") goes right after "ZeCircle".
        tv_setting_conn_pair_result_faild_text.setText(context.getString(R.string.s_setting_conn_pair_faild_text_tip1) + " ZeCircle");
        Spanned modelSuffix = null;
        // Only "ZeCircle2" sets the picture and suffix; other types leave the picture as it was
        // and add no suffix.
        switch (DeviceSettings.selectedDeviceType) {
            case "ZeCircle2":
                bindUpdateType = DeviceSettings.zeCircle2UpgradeState;
                modelSuffix = ByteUtil.getSuffix("2");
                iv_setting_conn_pair_result_img.setImageResource(isSuccessResult ? R.mipmap.setting_connect_pair_result_zecircle2_success : R.mipmap.setting_connect_pair_result_zecircle2_faild);
                break;
        }

        if (modelSuffix != null) {
            tv_setting_conn_pair_result_faild_text.append(modelSuffix);
        }
        tv_setting_conn_pair_result_faild_text.append(" " + context.getString(R.string.s_setting_conn_pair_faild_text_tip2));

        iv_setting_conn_pair_result_icon.setBackgroundResource(isSuccessResult ? R.mipmap.setting_connect_pair_result_success_icon : R.mipmap.setting_connect_pair_result_faild_icon);
        iv_setting_conn_pair_result_text.setBackgroundResource(isSuccessResult ? R.mipmap.setting_connect_pair_result_success_text : R.mipmap.setting_connect_pair_result_faild_text);

        // INVISIBLE keeps the text's layout space on success, so the button does not shift between
        // outcomes.
        tv_setting_conn_pair_result_faild_text.setVisibility(isSuccessResult ? View.INVISIBLE : View.VISIBLE);
        tv_setting_conn_pair_result_next.setText(isSuccessResult ? R.string.s_public_start_now : R.string.s_public_try_again);

        Logger.log(TAG, "bindUpdateType : " + bindUpdateType);

        if (isSuccessResult) {
            // The inherited handler is created lazily, on the first success result.
            if (mHandler == null) mHandler = new Handler();
            // States 0 and 3 show a loading dialog and start polling; any other state goes
            // straight to the update check with no dialog.
            if (bindUpdateType == 0 || bindUpdateType == 3) {
                DialogUtil.showLoading(context, context.getString(R.string.s_public_check_firmware), false, false);
                mHandler.postDelayed(waitForCheckFirmware, 1000);
            } else {
                checkFirmwareVersionToUpdate();
            }
        }
    }

    /**
     * The local version is only logged. The decision rests on hasUpdateAvailable for the stored
     * device models and on bindUpdateType being 2; any other state does nothing even when an
     * update exists.
     */
    final void checkFirmwareVersionToUpdate() {
        String localVersion = (String) Prefs.get("device_version", 1);
        Logger.log(TAG, "服务器版本:" + DeviceSettings.serverFirmwareVersion + " 本地版本:" + localVersion);
        if (PairingManager.getInstance().hasUpdateAvailable(DeviceSettings.deviceModels, true, false)) {
            if (bindUpdateType == 2) {
                DialogUtil.dismissLoading();
                showForceUpdateDialog();
            }
        }
    }

    /**
     * Refreshes the bindUpdateType field as a side effect, then returns it.
     */
    final int getBindUpdateType() {
        switch (DeviceSettings.selectedDeviceType) {
            case "ZeCircle2":
                bindUpdateType = DeviceSettings.zeCircle2UpgradeState;
                break;
        }
        return bindUpdateType;
    }

    // Polls once a second until the update type is known, giving up after TIMEOUT tries
    Runnable waitForCheckFirmware = new Runnable() {
        @Override
        public void run() {
            // Re-reads the type on every tick, so a change in the upgrade state is picked up within
            // about a second.
            if (getBindUpdateType() == 0 || getBindUpdateType() == 3) {
                // Each tick where the state is still 0 or 3 adds one. At the 20th the dialog is
                // closed and no update check runs.
                timeCount += 1;
                if (timeCount >= TIMEOUT) {
                    DialogUtil.dismissLoading();
                    timeCount = 0;
                } else {
                    mHandler.postDelayed(this, 1000);
                }
            } else {
                DialogUtil.dismissLoading();
                // Drops any other pending post of this runnable before checking, so the check is
                // not repeated by a stale tick.
                mHandler.removeCallbacks(waitForCheckFirmware);
                checkFirmwareVersionToUpdate();
                timeCount = 0;
            }
        }
    };

    private void showForceUpdateDialog() {
        // The dialog and its later toasts use the context of DeviceSettings.currentUI at the time
        // each line runs, not this page's own context.
        DialogUtil.showUpdateDialog(DeviceSettings.currentUI.getContext(), new DialogUtil.DialogCallback() {
            @Override
            public void onClickOK() {
                // A confirm does nothing when the current page is already the DFU updating or
                // result page.
                if (DeviceSettings.currentUI.getClass() != SettingDFUUpdatingUI.class &&
                        DeviceSettings.currentUI.getClass() != SettingDFUResultUI.class) {
                    DialogUtil.showLoading(DeviceSettings.currentUI.getContext(), DeviceSettings.currentUI.getContext().getString(R.string.s_public_connect), false, false);
                    // When not connected the user only gets a failure toast; the dialog is not
                    // shown again.
                    if (BleCommander.getInstance().isConnected()) {
                        Logger.log(TAG, "强制升级:获取电量");
                        // Passing this page routes the answer to onBluetoothSuccessCallBack or
                        // onBluetoothFailedCallBack below.
                        BleCommander.getInstance().getBattery(SettingConnPairResultUI.this);
                    } else {
                        Logger.log(TAG, "强制升级:未连接蓝牙服务");
                        DialogUtil.dismissLoading();
                        Toast.makeText(DeviceSettings.currentUI.getContext(), R.string.s_public_failed, Toast.LENGTH_LONG).show();
                    }
                }
            }
        });
    }

    @Override
    public void onBluetoothSuccessCallBack(Object object) {
        DialogUtil.dismissLoading();
        // Only an answer in the battery group acts; other answers just close the loading dialog.
        if (object instanceof BleCommand) {
            BleCommand command = (BleCommand) object;
            if (command.getGroup() == ProtocolConstants.GROUP_BATTERY) {
                Logger.log(TAG, "强制升级:获取电量成功,如果电量大于30,则进行升级...");
                // Below 30 only a toast is shown and the dialog is not reopened; for example 29
                // stops here, while 30 opens the DFU page.
                if (DeviceData.batteryLevel < 30) {
                    //电量不足30
                    Toast.makeText(DeviceSettings.currentUI.getContext(), R.string.s_public_low_power, Toast.LENGTH_LONG).show();
                } else {
                    Logger.log(TAG, "强制升级:下载固件成功,准备升级...");
                    PageNavigator.getInstance().open(SettingDFUUpdatingUI.class);
                }
            }
        }
    }

    @Override
    public void onBluetoothFailedCallBack(Object object) {
        // Any failed command reopens the forced-update dialog so the user can try again.
        DialogUtil.dismissLoading();
        Toast.makeText(DeviceSettings.currentUI.getContext(), R.string.s_public_failed, Toast.LENGTH_LONG).show();
        showForceUpdateDialog();
    }


}
