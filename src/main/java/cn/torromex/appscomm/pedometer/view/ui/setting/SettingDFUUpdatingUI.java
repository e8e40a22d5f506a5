/*
 * Runs an over-the-air firmware upgrade and reports its outcome. onResume, and onActivityResult
 * after the Bluetooth prompt, call initData, which registers a reconnect receiver, resets the
 * progress bar and checks GPS and Bluetooth. It then switches the device into upgrade mode, hands
 * this page to BleCommander as its UpgradeListener and starts a connection. The listener callbacks
 * curUpgradeMax, curUpgradeProgress and upgradeResult drive the page, and a 30-second timer forces
 * a failure if progress is still 0. upgradeResult tears the connection down and opens
 * SettingDFUResultUI with the outcome, and onDestroy unregisters the receiver and cancels the
 * timer.
 */
package cn.torromex.appscomm.pedometer.view.ui.setting;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import cn.torromex.appscomm.pedometer.R;
import cn.torromex.appscomm.pedometer.bluetooth.UpgradeListener;
import cn.torromex.appscomm.pedometer.dfu.ConnectionController;
import cn.torromex.appscomm.pedometer.util.BleCommander;
import cn.torromex.appscomm.pedometer.util.DeviceSettings;
import cn.torromex.appscomm.pedometer.util.Logger;
import cn.torromex.appscomm.pedometer.util.PageId;
import cn.torromex.appscomm.pedometer.view.nav.PageNavigator;
import cn.torromex.appscomm.pedometer.view.ui.BaseUI;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 空中升级页面
 */

public class SettingDFUUpdatingUI extends BaseUI implements UpgradeListener {
    final static Class TAG = SettingDFUUpdatingUI.class;

    public SettingDFUUpdatingUI(Context context) {
        super(context);
    }

    @Override
    public PageId getID() {
        return PageId.SETTING_DFU_UPDATING;
    }

    private ImageView iv_setting_dfu_updating_img;
    ProgressBar pb_setting_dfu_updating;
    /**
     * timer and timerTask are shared between initData, the timeout callback and onDestroy, which
     * cancels both.
     */
    TimerTask timerTask;
    Timer timer;

    @Override
    public void init() {
        middle = (ViewGroup) View.inflate(context, R.layout.ui_setting_dfu_updating, null);
        iv_setting_dfu_updating_img = (ImageView) findViewById(R.id.iv_setting_dfu_updating_img);
        pb_setting_dfu_updating = (ProgressBar) findViewById(R.id.pb_setting_dfu_updating);
    }

    /**
     * isUpdating turns true once curUpgradeMax reports a size and turns false again in
     * upgradeResult; while it is true, goBack does nothing.
     */
    private boolean isUpdating = false;
    String dfuName = "";

    private void initData() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.mykronoz.zecircle2.DFU_UPDATE_RECONNECTED");
        context.registerReceiver(mGattUpdateReceiver, filter);
        isUpdating = false;
        dfuName = "";
        // The bar restarts at 0 of 100, so the timeout check below starts from a known zero.
        pb_setting_dfu_updating.setMax(100);
        pb_setting_dfu_updating.setProgress(0);
        switch (DeviceSettings.deviceType) {
            case "ZeCircle2":
                iv_setting_dfu_updating_img.setImageResource(R.mipmap.setting_dfu_updating_zecircle2);
                break;
            default:
                break;
        }

        // If checkGpsEnabled(true) returns false, the user is sent back to settings and nothing
        // else in this method runs.
        if (!DeviceSettings.checkGpsEnabled(true)) {
            PageNavigator.getInstance().open(SettingUI.class);
        } else {
            Logger.log(TAG, "开始空中升级，先把DFUUpdatingUtil断开...");
            ConnectionController.getInstance().disconnect();
            boolean redoDfu = false;
            if (bundle != null) {
                // When isRedoDFU is true, resetUpgradeMode and a second disconnect replace
                // enterUpgradeMode.
                redoDfu = bundle.getBoolean("isRedoDFU");
                dfuName = bundle.getString("dfuName");
                if (!TextUtils.isEmpty(dfuName)) {
                    iv_setting_dfu_updating_img.setImageResource(R.mipmap.setting_dfu_updating_zecircle2);
                }
            }
            // When Bluetooth is off, the else branch shows the system enable prompt, and its
            // answer returns through onActivityResult with REQUEST_ENABLE_BT.
            if (DeviceSettings.isBluetoothEnabled()) {
                if (!redoDfu) {
                    BleCommander.getInstance().enterUpgradeMode();
                } else {
                    BleCommander.getInstance().resetUpgradeMode();
                    ConnectionController.getInstance().disconnect();
                }
                Logger.log(TAG, "发送空中升级命令a");
                // Registers this page as the UpgradeListener for the address ConnectionController
                // last used; connect then starts the link, passing dfuName.
                BleCommander.getInstance().prepareUpgrade(this, ConnectionController.getInstance().getDeviceAddress());
                BleCommander.getInstance().prepareUpgrade(this, ConnectionController.getInstance().getDeviceAddress());
                ConnectionController.getInstance().connect(this, dfuName);
                //初始化定时器：
                timerTask = new TimerTask() {
                    @Override
                    public void run() {
                        // This code runs on the Timer thread, so the UI check is posted to the
                        // activity behind DeviceSettings.currentUI's context.
                        Activity activity = (Activity) DeviceSettings.currentUI.getContext();
                        if (activity != null) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Logger.log(TAG, "执行定时器.../当前进度为" + pb_setting_dfu_updating.getProgress());
                                    // Example: if no progress callback arrives within 30 s,
                                    // progress is still 0, so the device's upgrade mode is reset
                                    // and upgradeResult(false) opens the failure page. Any
                                    // progress above 0 leaves the upgrade running.
                                    if (pb_setting_dfu_updating.getProgress() == 0) {
                                        Logger.log(TAG, "进度等于0");
                                        ConnectionController.getInstance().disconnect();
                                        BleCommander.getInstance().enterUpgradeMode();
                                        BleCommander.getInstance().resetUpgradeMode();
                                        timerTask = null;
                                        upgradeResult(false);
                                    } else {
                                        Logger.log(TAG, "进度大于0");
                                    }
                                }
                            });
                        }
                    }
                };
                //30秒后进度仍为0就当作升级失败
                // A run before this one (a resume again, Bluetooth turned on) has its timer ended.
                if (timer != null) {
                    timer.cancel();
                }
                timer = new Timer();
                timer.schedule(timerTask, 30 * 1000);
            } else {
                ((Activity) context).startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BT);
            }
        }
    }

    @Override
    public void setListener() {

    }

    @Override
    public void goBack() {
        // Once curUpgradeMax has fired, back is ignored until upgradeResult clears isUpdating.
        if (!isUpdating) {//当前还没有开始升级,直接返回
            ConnectionController.getInstance().disconnect();
            BleCommander.getInstance().stopUpgrade();
            PageNavigator.getInstance().open(SettingUI.class);
        }
    }

    @Override
    public void onResume() {
        initData();
    }

    @Override
    public void curUpgradeProgress(int progress) {
        // Progress is measured against the max from curUpgradeMax, and any value above 0 stops the
        // timeout from failing the upgrade.
        pb_setting_dfu_updating.setProgress(progress);
    }

    @Override
    public void curUpgradeMax(int max) {
        isUpdating = true;
        pb_setting_dfu_updating.setMax(max);
    }

    @Override
    public void upgradeResult(boolean isSuccess) {
        isUpdating = false;
        Logger.log(TAG, "升级结果处理");
        // The upgrade is stopped and reset and the connection closed before navigating, so the
        // result page starts with no active link.
        BleCommander.getInstance().stopUpgrade();
        BleCommander.getInstance().reset();
        ConnectionController.getInstance().disconnect();

        // A fresh bundle carries the outcome and dfuName to SettingDFUResultUI, which reads
        // exactly these two keys.
        Bundle bundle = new Bundle();
        bundle.putBoolean("dfuResult", isSuccess);
        bundle.putString("dfuName", dfuName);
        PageNavigator.getInstance().open(SettingDFUResultUI.class, bundle);
    }

    private static final int REQUEST_ENABLE_BT = 1000;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a cancelled enable request leaves the flow; any other result, including other
        // request codes, reruns initData.
        if (requestCode == REQUEST_ENABLE_BT && resultCode == Activity.RESULT_CANCELED) {
            PageNavigator.getInstance().open(SettingUI.class);
        } else {
            initData();
        }
    }


    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            Logger.log(TAG, "--" + action + "--");
            if ("com.mykronoz.zecircle2.DFU_UPDATE_RECONNECTED".equals(action)) {
                BleCommander.getInstance().setUpgradeListener(SettingDFUUpdatingUI.this);
            }
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Teardown also cancels the pending timeout so it cannot fire after the page is gone.
        if (mGattUpdateReceiver != null) {
            context.unregisterReceiver(mGattUpdateReceiver);
        }
        if (timerTask != null) {
            timerTask.cancel();
        }
        if (timer != null) {
            timer.cancel();
        }
    }
}
