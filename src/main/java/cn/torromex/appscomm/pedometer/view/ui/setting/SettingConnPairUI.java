/*
 * Runs the binding handshake with the band whose mac and name arrive in the bundle. Tapping next,
 * with Bluetooth ready and a mac present, shows a loading dialog and starts a 40-second timeout.
 * It then sends a chain of commands in which each success callback sends the next: watch ID,
 * firmware version, bind start, set time, delete sport data, bind end. At bind end it also sends
 * user info and reports success at once; the unit, goals and delete-sleep steps that follow answer
 * after the result page has opened. showPairResult saves or clears the binding in Prefs and opens
 * SettingConnPairResultUI with the outcome.
 */
package cn.torromex.appscomm.pedometer.view.ui.setting;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.torromex.appscomm.pedometer.R;
import cn.torromex.appscomm.pedometer.bluetooth.BleCommand;
import cn.torromex.appscomm.pedometer.bluetooth.ProtocolConstants;
import cn.torromex.appscomm.pedometer.bluetooth.DeviceData;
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
import java.util.Calendar;

public class SettingConnPairUI extends BaseUI {
    static final Class TAG = SettingConnPairUI.class;
    private String deviceName;
    private ImageView iv_setting_conn_pair_img;
    private String mac;
    /**
     * Set when the chain starts; only used to log how long binding took.
     */
    private long bindStartTime;
    private TextView tv_setting_conn_pair_next;
    /**
     * In milliseconds, so the timeout runnable fires 40 seconds after the click.
     */
    private final int PAIR_TIMEOUT = 40000;
    /**
     * Created with the page, so it posts to the looper of the thread that constructs the page.
     */
    private Handler mHandle = new Handler();

    // Gives up binding when the device has not finished in time
    private Runnable pairTimeOutRunnable = new Runnable() {
        @Override
        public void run() {
            // Reports failure first, which clears the saved binding and opens the result page,
            // then aborts the bind on the band.
            DialogUtil.dismissLoading();
            showPairResult(false);
            BleCommander.getInstance().abortBind();
            Logger.log(TAG, "绑定超时到...");
        }
    };

    public SettingConnPairUI(Context context) {
        super(context);
    }

    @Override
    public PageId getID() {
        return PageId.SETTING_CONNECT_PAIR;
    }

    @Override
    public void init() {
        middle = (ViewGroup) View.inflate(context, R.layout.ui_setting_connect_pair, null);
        iv_setting_conn_pair_img = (ImageView) findViewById(R.id.iv_setting_conn_pair_img);
        tv_setting_conn_pair_next = (TextView) findViewById(R.id.tv_setting_conn_pair_next);
    }

    /**
     * Only the two TorroMex3 types set a picture; any other type keeps the layout's default image.
     */
    private void initData() {
        switch (DeviceSettings.selectedDeviceType) {
            case "TorroMex3":
                iv_setting_conn_pair_img.setImageResource(R.mipmap.setting_connect_pair_torromex3_img);
                break;
            case "TorroMex3 HR":
                iv_setting_conn_pair_img.setImageResource(R.mipmap.setting_connect_pair_torromex3_hr_img);
                break;
        }
    }

    @Override
    public void setListener() {
        tv_setting_conn_pair_next.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (DeviceSettings.checkBluetoothReady(context, false)) {
            switch (v.getId()) {
                case R.id.tv_setting_conn_pair_next:
                    // With an empty mac the click does nothing: no dialog, no timer, no command.
                    if (!TextUtils.isEmpty(mac)) {
                        DialogUtil.showLoading(context, context.getString(R.string.s_public_connect), false, false);
                        // The timer is posted before the first command, so a band that never
                        // answers still ends in a failure result.
                        mHandle.postDelayed(pairTimeOutRunnable, PAIR_TIMEOUT);
                        // The file listing after prepareFiles only feeds a log line.
                        ByteUtil.prepareFiles();
                        File[] files = DeviceSettings.filesDir.listFiles();
                        Logger.log(TAG, "length2:" + files.length);
                        sendBindCommandToDevice();
                    }
                    break;
            }
        }
    }

    @Override
    public void goBack() {
        PageNavigator.getInstance().open(SettingConnFindDeviceUI.class);
    }

    @Override
    public void onResume() {
        // Without a bundle the previous mac and name are kept and only the picture is refreshed.
        if (bundle != null) {
            mac = bundle.getString("mac");
            deviceName = bundle.getString("name");
        }
        initData();
    }

    final void showPairResult(boolean isSuccess) {
        // Any missing piece (mac, watch ID from the band, selected type or name) turns a success
        // into a failure. For example, an empty watchId makes every device field below be stored
        // as "".
        if (TextUtils.isEmpty(mac) || TextUtils.isEmpty(DeviceData.watchId) || TextUtils.isEmpty(DeviceSettings.selectedDeviceType)
                || TextUtils.isEmpty(deviceName)) {
            isSuccess = false;
        }
        // These writes must come before watchId and firmwareVersion are cleared below, or the
        // saved values would be empty.
        Prefs.put("mac", isSuccess ? mac : "");
        Prefs.put("watch_ID", isSuccess ? DeviceData.watchId : "");
        Prefs.put("device_name", isSuccess ? deviceName : "");
        Prefs.put("device_type", isSuccess ? DeviceSettings.selectedDeviceType : "");
        Prefs.put("device_version", isSuccess ? DeviceData.firmwareVersion : "");
        // The sync time, sync date and battery entries are reset in both outcomes.
        Prefs.put("last_sync_time", "");
        Prefs.put("last_sync_date", "");
        Prefs.put("sp_last_sync_battery", 0);
        // Runs after the Prefs writes, whatever the outcome.
        DeviceSettings.reportDeviceInfo();
        Bundle bundle = new Bundle();
        bundle.putBoolean("pairResult", isSuccess);
        DeviceData.watchId = "";
        DeviceData.firmwareVersion = "";
        DeviceSettings.deviceType = isSuccess ? DeviceSettings.selectedDeviceType : "";
        // The inherited reminder store is cleared for success and failure alike.
        reminderDB.clear();
        // The result page opens before the pair info upload and the first-pairing prefs are
        // written.
        PageNavigator.getInstance().open(SettingConnPairResultUI.class, bundle);
        if (isSuccess) {
            PairingManager.getInstance().uploadPairInfo();
            Prefs.put("sp_first_paire_experience", true);
            Prefs.put("sp_last_experience_time", System.currentTimeMillis());
        }
    }

    private void sendBindCommandToDevice() {
        bindStartTime = System.currentTimeMillis();
        Logger.log(TAG, "----------绑定流程----------");
        // prepareBind is called before the first command; the watch ID request then starts the
        // chain.
        BleCommander.getInstance().prepareBind();
        Logger.log(TAG, "1、获取watchID");
        BleCommander.getInstance().getWatchId(this);
    }

    // Each answer from the device triggers the next step of the binding sequence
    @Override
    public void onBluetoothSuccessCallBack(Object object) {
        if (object instanceof BleCommand) {
            switch (((BleCommand) object).getGroup()) {
                // The band acknowledged bind start; the phone's time is sent next.
                case ProtocolConstants.GROUP_BIND_START:
                    Logger.log(TAG, "4、发送设置时间");
                    BleCommander.getInstance().setTime(this);
                    break;
                case ProtocolConstants.GROUP_BIND_END: {
                    Logger.log(TAG, "√全部绑定成功,总共用时:"
                            + (System.currentTimeMillis() - bindStartTime));
                    // Gender, birth year, height and weight come from Prefs, each read with 2 as
                    // its second argument.
                    int gender = (Integer) Prefs.get("gender", 2);
                    // Age is the current calendar year minus the stored birth year, so it ignores
                    // whether the birthday has passed this year.
                    int age = Calendar.getInstance().get(Calendar.YEAR)
                            - ((Integer) Prefs.get("birthday_year", 2)).intValue();
                    // Integer division drops the last digit; for example a stored 1755 is sent as
                    // 175.
                    int height = ((Integer) Prefs.get("height", 2)).intValue() / 10;
                    int weight = (Integer) Prefs.get("weight", 2);
                    Logger.log(TAG, "a、发送设置个人信息");
                    BleCommander.getInstance().setUserInfo(this, gender, age, height, weight);
                    // Success is reported right after the user info request is sent, without
                    // waiting for the later unit, goals or sleep answers.
                    mHandle.removeCallbacks(pairTimeOutRunnable);
                    DialogUtil.dismissLoading();
                    showPairResult(true);
                    break;
                }
                // Step 1 done: the watch ID answer leads to the firmware version request.
                case ProtocolConstants.GROUP_WATCH_ID:
                    Logger.log(TAG, "2、获取固件版本");
                    BleCommander.getInstance().getFirmwareVersion(this);
                    break;
                // The firmware version answer leads to the bind start command.
                case ProtocolConstants.GROUP_FIRMWARE_VERSION:
                    Logger.log(TAG, "3、发送绑定开始");
                    BleCommander.getInstance().sendBindStart(this);
                    break;
                // The time was set; stored sport data on the band is deleted next.
                case ProtocolConstants.GROUP_TIME:
                    Logger.log(TAG, "5、发送删除运动数据");
                    BleCommander.getInstance().deleteSportData(this);
                    break;
                // The unit was set; the band's goals are read next.
                case ProtocolConstants.GROUP_UNIT:
                    Logger.log(TAG, "c、设置单位完成，发送获取目标");
                    BleCommander.getInstance().getGoals(this);
                    break;
                // The user info was set; the unit saved in Prefs is sent next.
                case ProtocolConstants.GROUP_USER_INFO: {
                    Logger.log(TAG, "b、设置个人信息完成，发送设置单位");
                    int unit = (Integer) Prefs.get("unit", 2);
                    BleCommander.getInstance().setUnit(this, unit);
                    break;
                }
                case ProtocolConstants.GROUP_GOALS: {
                    Logger.log(TAG, "d、获取目标完成");
                    // The goals the band reported into DeviceData are copied into Prefs before the
                    // sleep data is deleted.
                    Prefs.put("goal_step", DeviceData.goalStep);
                    Prefs.put("goal_distance", DeviceData.goalDistance);
                    Prefs.put("goal_calories", DeviceData.goalCalories);
                    Prefs.put("goal_sporttime", DeviceData.goalSportTime);
                    Prefs.put("goal_sleep", DeviceData.goalSleep);
                    Logger.log(TAG, "f、发送删除睡眠数据");
                    BleCommander.getInstance().deleteSleepData(this);
                    break;
                }
                // With sport data deleted, bind end closes the handshake.
                case ProtocolConstants.GROUP_DELETE_SPORT:
                    Logger.log(TAG, "6、发送绑定结束");
                    BleCommander.getInstance().sendBindEnd(this);
                    break;
                // Last link of the chain; success is only logged.
                case ProtocolConstants.GROUP_DELETE_SLEEP:
                    Logger.log(TAG, "删除睡眠数据成功");
                    break;
            }
        } else if (object instanceof byte[]) {
        }
    }

    @Override
    public void onBluetoothFailedCallBack(Object object) {
        // Only the listed groups cancel the timeout and report failure. Failures in groups 48, 12,
        // 80 and 85 come after the bind is complete (-108) and are ignored.
        if (object instanceof BleCommand) {
            switch (((BleCommand) object).getGroup()) {
                case ProtocolConstants.GROUP_BIND_START:
                case ProtocolConstants.GROUP_BIND_END:
                case ProtocolConstants.GROUP_WATCH_ID:
                case ProtocolConstants.GROUP_FIRMWARE_VERSION:
                case ProtocolConstants.GROUP_TIME:
                case ProtocolConstants.GROUP_DELETE_SPORT:
                    // The timer is cancelled first, so it cannot report a second failure after
                    // this one.
                    mHandle.removeCallbacks(pairTimeOutRunnable);
                    DialogUtil.dismissLoading();
                    showPairResult(false);
                    break;
                case ProtocolConstants.GROUP_DELETE_SLEEP:
                    Logger.log(TAG, "删除睡眠数据失败");
                    break;
            }
        }
    }
}
