/*
 * Shows the settings page: it inflates the settings layout, routes each row's click to a sub-page
 * or dialog, and on every resume redraws the device name, last sync time, battery level and
 * firmware-update row from Prefs and DeviceSettings. Clicking the update row asks the band for its
 * battery level, and the battery reply in onBluetoothSuccessCallBack then calls goUpdate, which
 * either sends the update command for a local file or downloads firmware before opening the DFU
 * page. isClickUpdate links that click to the reply, a Timer closes the loading dialog after 10
 * seconds, and the Prefs key sp_dfu_isupdating marks an update as started. init must run before
 * setListener and onResume, because both use the views it looks up.
 */
package cn.torromex.appscomm.pedometer.view.ui.setting;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.torromex.appscomm.pedometer.R;
import cn.torromex.appscomm.pedometer.bluetooth.BleCommand;
import cn.torromex.appscomm.pedometer.bluetooth.ProtocolConstants;
import cn.torromex.appscomm.pedometer.bluetooth.BleCommandManager;
import cn.torromex.appscomm.pedometer.bluetooth.DeviceData;
import cn.torromex.appscomm.pedometer.bluetooth.ble.command.FirmwareUpdateCommand;
import cn.torromex.appscomm.pedometer.bluetooth.core.cmd.GetBatteryCommand;
import cn.torromex.appscomm.pedometer.firmware.PairingManager;
import cn.torromex.appscomm.pedometer.callback.NetCallback;
import cn.torromex.appscomm.pedometer.service.BluetoothLeServiceNew;
import cn.torromex.appscomm.pedometer.util.BleCommander;
import cn.torromex.appscomm.pedometer.util.ByteUtil;
import cn.torromex.appscomm.pedometer.util.DeviceSettings;
import cn.torromex.appscomm.pedometer.util.DialogUtil;
import cn.torromex.appscomm.pedometer.util.Logger;
import cn.torromex.appscomm.pedometer.util.PageId;
import cn.torromex.appscomm.pedometer.util.Prefs;
import cn.torromex.appscomm.pedometer.view.nav.PageNavigator;
import cn.torromex.appscomm.pedometer.view.ui.BaseUI;
import cn.torromex.appscomm.pedometer.view.ui.custom.ListViewItem;
import cn.torromex.appscomm.pedometer.view.ui.reminder.ReminderUI;

import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class SettingUI extends BaseUI {

    /**
     * A Class object, not a String, used as the tag for every Logger.log call in this page.
     */
    final Class TAG = SettingUI.class;
    private TextView tv_setting_device_name;
    private TextView tv_setting_sync_time;
    private ImageView iv_setting_battery_icon;
    private TextView tv_setting_battery_value;
    LinearLayout ll_setting_update;
    private ListViewItem clv_setting_myProfile;
    private ListViewItem clv_setting_heartRate;
    private ListViewItem clv_setting_notifications;
    private ListViewItem clv_setting_watchFaces;
    private ListViewItem clv_setting_reminders;
    private ListViewItem clv_setting_camera;
    private ListViewItem clv_setting_advancedSettings;
    private ListViewItem clv_setting_connect;
    private ListViewItem clv_setting_reset;
    private ListViewItem clv_setting_help;
    private ListViewItem clv_setting_aboutUs;
    private ListViewItem clv_setting_logOut;


    public SettingUI(Context context) {
        super(context);
    }

    @Override
    public PageId getID() {
        return PageId.SETTING;
    }

    @Override
    public void init() {
        // The page layout is inflated into the inherited middle group before any of the view
        // lookups below.
        middle = (ViewGroup) View.inflate(context, R.layout.ui_setting, null);
        tv_setting_device_name = (TextView) findViewById(R.id.tv_setting_device_name);
        tv_setting_sync_time = (TextView) findViewById(R.id.tv_setting_sync_time);
        iv_setting_battery_icon = (ImageView) findViewById(R.id.iv_setting_battery_icon);
        tv_setting_battery_value = (TextView) findViewById(R.id.tv_setting_battery_value);
        ll_setting_update = (LinearLayout) findViewById(R.id.ll_setting_update);
        clv_setting_myProfile = (ListViewItem) findViewById(R.id.clv_setting_myProfile);
        clv_setting_heartRate = (ListViewItem) findViewById(R.id.clv_setting_heartRate);
        clv_setting_notifications = (ListViewItem) findViewById(R.id.clv_setting_notifications);
        clv_setting_watchFaces = (ListViewItem) findViewById(R.id.clv_setting_watchFaces);
        clv_setting_reminders = (ListViewItem) findViewById(R.id.clv_setting_reminders);
        clv_setting_camera = (ListViewItem) findViewById(R.id.clv_setting_camera);
        clv_setting_advancedSettings = (ListViewItem) findViewById(R.id.clv_setting_advancedSettings);
        clv_setting_connect = (ListViewItem) findViewById(R.id.clv_setting_connect);
        clv_setting_reset = (ListViewItem) findViewById(R.id.clv_setting_reset);
        clv_setting_help = (ListViewItem) findViewById(R.id.clv_setting_help);
        clv_setting_aboutUs = (ListViewItem) findViewById(R.id.clv_setting_aboutUs);
        clv_setting_logOut = (ListViewItem) findViewById(R.id.clv_setting_logOut);
        // The handler is built once; the null guard keeps the same handler when init runs again.
        initHandle();
    }

    private void initHandle() {
        if (mHandler == null) {
            mHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    // Only message 10 is handled; any other what value is ignored.
                    switch (msg.what) {
                        // new firmware available
                        case 10:
                            Logger.log(TAG, "有新固件");
                            // Recomputes visibility from the two DeviceSettings flags alone,
                            // without the isUpdating flag or the empty deviceType check that
                            // initData also applies.
                            ll_setting_update.setVisibility(DeviceSettings.isUpdateLanguage || DeviceSettings.hasNewFirmware ? View.VISIBLE : View.GONE);
                            break;
                    }
                }
            };
        }
    }

    /**
     * Runs on every resume, so each return to this page rereads stored values and may queue a
     * fresh battery read.
     */
    private void initData() {
        Logger.log(TAG, "---------Public deviceType : " + DeviceSettings.deviceType);
        // With a null deviceType the device name text is left as it is; "ZeCircle2" picks the
        // first name string and any other type picks the second.
        if (DeviceSettings.deviceType != null) {
            switch (DeviceSettings.deviceType) {
                case "ZeCircle2":
                    tv_setting_device_name.setText(R.string.s_setting_device_name1);
                    break;
                default:
                    tv_setting_device_name.setText(R.string.s_setting_device_name2);
                    break;
            }
        }

        // The stored value is cast to Boolean and auto-unboxed into isUpdating, which the update
        // click and the download callback both read.
        isUpdating = (Boolean) Prefs.get("sp_dfu_isupdating", 4);
        ll_setting_update.setVisibility(DeviceSettings.isUpdateLanguage || DeviceSettings.hasNewFirmware || isUpdating ? View.VISIBLE : View.GONE);
        // An empty or null deviceType hides the update row even when a flag above would have shown
        // it.
        if (TextUtils.isEmpty(DeviceSettings.deviceType)) {
            ll_setting_update.setVisibility(View.GONE);
        }
        // The heart-rate row is shown only when DeviceSettings.isHeartRateSupported() returns true.
        clv_setting_heartRate.setVisibility(DeviceSettings.isHeartRateSupported() ? View.VISIBLE : View.GONE);

        showLastSyncedTime();

        showBattery();

        // The battery is read only when no battery read is already queued.
        if (DeviceSettings.isDeviceBound(false)) {
            //获取电量
            boolean alreadyQueued = BleCommandManager.getInstance().contains(new GetBatteryCommand(this, 1, 0).getPacket());
            if (!alreadyQueued) {
                BleCommander.getInstance().getBattery(this);
            } else {
                Logger.log(TAG, "命令缓存中已经有获取电量，此处不需要再次获取...!!!");
            }
        }
        // Cleared on each resume, so a battery reply arriving later starts the update flow only
        // after the update row is clicked again.
        isClickUpdate = false;

        //判断按钮显示是解绑还是绑定
        clv_setting_connect.setTextLeftView(true, TextUtils.isEmpty(DeviceSettings.deviceType) ? R.string.s_setting_connect_bind : R.string.s_setting_connect_unbind);
        // Runs after the deviceType-based call above, so the bound state reported by
        // DeviceSettings decides the label that stays on screen.
        clv_setting_connect.setTextLeftView(true, !DeviceSettings.isDeviceBound(false) ? R.string.s_setting_connect_bind : R.string.s_setting_connect_unbind);
    }

    /**
     * 显示上次同步时间
     */
    private void showLastSyncedTime() {
        // Both values must be present; if either is empty the page shows a placeholder and stops.
        String lastSyncedTime = (String) Prefs.get("last_sync_time", 1);
        String lastSyncedDate = (String) Prefs.get("last_sync_date", 1);

        //存储数据格式: <24小时制时间>#<12小时制时间>[#0|1]  0-AM 1-PM
        if (TextUtils.isEmpty(lastSyncedTime) || TextUtils.isEmpty(lastSyncedDate)) {
            tv_setting_sync_time.setText("--/--/--/");
            return;
        }
        String[] split = lastSyncedTime.split("#");
        Logger.log(TAG, "length=" + split.length);
        // Two parts means no AM/PM marker: a 24-hour phone shows the first part and a 12-hour
        // phone the second as stored.
        if (split.length == 2) {
            lastSyncedTime = DateFormat.is24HourFormat(context) ? split[0] : split[1];
        } else if (split.length == 3) {
            //如果是24小时制
            if (DateFormat.is24HourFormat(context)) {
                // With three parts the third is the marker: "21:05#09:05#1" on a 12-hour phone
                // gives "09:05" plus the PM string, while a 24-hour phone gets "21:05"; any other
                // part count keeps the whole stored string.
                lastSyncedTime = split[0];
            } else {
                //如果是12小时制
                lastSyncedTime = split[2].equals("0") ? (split[1] + " " + context.getString(R.string.s_activity_am)) : (split[1] + " " + context.getString(R.string.s_activity_pm));
            }
        }

        // Yesterday is found by stepping a calendar back one day from now, then both days are
        // formatted with the same ByteUtil format as the stored date so they can be compared as
        // plain strings.
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        cal.add(Calendar.DAY_OF_MONTH, -1);
        String todayDate = ByteUtil.formatDate(System.currentTimeMillis(), 9);
        String yesterdayDate = ByteUtil.formatDate(cal.getTimeInMillis(), 9);

        String formatDate = "";
        if (lastSyncedDate.equals(todayDate)) {
            formatDate = context.getString(R.string.s_setting_today) + " "
                    + lastSyncedTime;
        } else if (lastSyncedDate.equals(yesterdayDate)) {
            formatDate = context.getString(R.string.s_setting_yesterday) + " "
                    + lastSyncedTime;
        } else {
            // Any other day is split on slashes; if there are not exactly three parts, year, month
            // and day stay empty and the text starts with just the two slashes.
            String[] split_date = lastSyncedDate.split("/");
            String year = "";
            String month = "";
            String day = "";
            if (split_date.length == 3) {
                year = split_date[0];
                month = split_date[1];
                day = split_date[2];
            }

            // With parts a/b/c, English shows a/b/c, Chinese shows c/a/b and every other language
            // shows b/a/c, each followed by the time.
            if ("en".equals(DeviceSettings.language)) {
                formatDate = year + "/" + month + "/" + day + " "
                        + lastSyncedTime;
            } else if ("zh".equals(DeviceSettings.language)) {
                formatDate = day + "/" + year + "/" + month + " " + lastSyncedTime;
            } else {
                formatDate = month + "/" + year + "/" + day + " "
                        + lastSyncedTime;
            }

        }
        tv_setting_sync_time.setText(formatDate);
    }

    @Override
    public void setListener() {
        // Every row and the update row share this object as listener, so all clicks arrive in
        // onClick and are told apart by view id.
        ll_setting_update.setOnClickListener(this);
        clv_setting_myProfile.setOnClickListener(this);
        clv_setting_heartRate.setOnClickListener(this);
        clv_setting_notifications.setOnClickListener(this);
        clv_setting_watchFaces.setOnClickListener(this);
        clv_setting_reminders.setOnClickListener(this);
        clv_setting_camera.setOnClickListener(this);
        clv_setting_advancedSettings.setOnClickListener(this);
        clv_setting_connect.setOnClickListener(this);
        clv_setting_reset.setOnClickListener(this);
        clv_setting_help.setOnClickListener(this);
        clv_setting_aboutUs.setOnClickListener(this);
        clv_setting_logOut.setOnClickListener(this);
    }

    private void requestPermission() {
        // Storage permission is requested only when neither permission is granted; otherwise the
        // profile page opens at once.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            //申请存储权限
            ActivityCompat.requestPermissions((Activity) context,
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
        } else {
            openMyProfile();
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.e("TAG", "requestcode=" + requestCode);
        // Only the first result is checked, so granting the read permission alone is enough to
        // open the profile page.
        if (grantResults != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            openMyProfile();
        } else {
            Log.e("TAG", "没有权限!");
        }
    }


    private void openMyProfile() {
        PageNavigator.getInstance().open(SettingMyProfileUI.class);
    }

    @Override
    public void onClick(View v) {
        // The rows for heart rate, notifications, watch faces, reminders, camera, advanced
        // settings and reset first call checkBluetoothReady and do nothing if it fails; profile,
        // connect, help, about and log out open without that check.
        switch (v.getId()) {
            case R.id.ll_setting_update:
                Logger.log(TAG, "固件升级");
                Logger.log(TAG, "蓝牙是否连接:" + BluetoothLeServiceNew.isConnected + " 服务是否开启:" + BluetoothLeServiceNew.serviceRunning + " isUpdating=" + isUpdating);
                // While an update is marked in progress, the service connection check is skipped
                // and the flow goes on to the phone Bluetooth check.
                if (isUpdating == false) {
                    if (!BluetoothLeServiceNew.isConnected || !BluetoothLeServiceNew.serviceRunning) {
                        Logger.log(TAG, "蓝牙未连接");
                        Toast.makeText(context, R.string.s_public_ble_disconnected, Toast.LENGTH_SHORT).show();
                        return;
                    } else {
                        Logger.log(TAG, "蓝牙已连接");
                    }
                }

                //检查手机蓝牙是否可用
                if (!DeviceSettings.checkBluetoothReady(context, true)) {
                    return;
                }

                // When the band answers commands, the battery is read first; the update continues
                // only in onBluetoothSuccessCallBack once the reply arrives.
                if (BleCommander.getInstance().isConnected()) {
                    DialogUtil.showLoading(context, getContext().getString(R.string.s_public_connect), false, false);
                    Logger.log(TAG, "apk与设备已经连接了,查询电量");
                    // Set before the battery request so the reply handler knows the read came from
                    // this click and not from initData.
                    isClickUpdate = true;
                    BleCommander.getInstance().getBattery(this);
                    //为了体验效果,进行超时处理10s
                    timerTask = new TimerTask() {
                        @Override
                        public void run() {
                            // Only the loading dialog closes on timeout; isClickUpdate stays true,
                            // so a battery reply arriving after 10 seconds still leads into the
                            // update flow.
                            DialogUtil.dismissLoading();
                        }
                    };
                    // 1000 * 10 = 10,000 ms. Each click makes a new Timer and ends the one of the
                    // click before; the battery reply ends the latest.
                    if (timer != null) {
                        timer.cancel();
                    }
                    timer = new Timer();
                    timer.schedule(timerTask, 1000 * 10);
                } else {
                    Logger.log(TAG, "apk与设备没有连接,可能设备还处于OTA升级状态,这时候不能查询电量,直接进行升级");
                    // Without a command link the battery check is skipped and the confirm dialog
                    // is shown directly.
                    goUpdate();
                }
                break;
            case R.id.clv_setting_myProfile:
                //这里不判断设备是否连接了
                Logger.log(TAG, "个人设置");
                // The profile page may need storage access, so the permission flow decides when it
                // opens.
                requestPermission();
                break;
            case R.id.clv_setting_heartRate:
                if (!DeviceSettings.checkBluetoothReady(context, true))
                    return;
                Logger.log(TAG, "心率");
                PageNavigator.getInstance().open(SettingHeartRateUI.class);
                break;
            case R.id.clv_setting_notifications:
                if (!DeviceSettings.checkBluetoothReady(context, true))
                    return;
                Logger.log(TAG, "通知");
                PageNavigator.getInstance().open(SettingNotificationsUI.class);
                break;
            case R.id.clv_setting_watchFaces:
                if (!DeviceSettings.checkBluetoothReady(context, true))
                    return;
                Logger.log(TAG, "手环界面");
                PageNavigator.getInstance().open(SettingWatchFacesUI.class);
                break;
            case R.id.clv_setting_reminders:
                if (!DeviceSettings.checkBluetoothReady(context, true))
                    return;
                Logger.log(TAG, "提醒界面");
                PageNavigator.getInstance().open(ReminderUI.class);
                break;
            case R.id.clv_setting_camera:
                if (!DeviceSettings.checkBluetoothReady(context, true))
                    return;
                Logger.log(TAG, "相机");
                PageNavigator.getInstance().open(SettingCameraBackUI.class);
                break;
            case R.id.clv_setting_advancedSettings:
                if (!DeviceSettings.checkBluetoothReady(context, true))
                    return;
                Logger.log(TAG, "高级设置");
                PageNavigator.getInstance().open(SettingAdvancedSettingsUI.class);
                break;
            case R.id.clv_setting_connect:
                Logger.log(TAG, "解绑/绑定");
                // Opens the bind/unbind page with no Bluetooth check, so it stays reachable when
                // no band is connected.
                PageNavigator.getInstance().open(SettingConnBindUnbindUI.class);
                break;
            case R.id.clv_setting_reset:
                if (!DeviceSettings.checkBluetoothReady(context, true))
                    return;
                Logger.log(TAG, "重置");
                PageNavigator.getInstance().open(SettingResetUI.class);
                break;
            case R.id.clv_setting_help:
                Logger.log(TAG, "帮助");
                PageNavigator.getInstance().open(SettingHelpUI.class);
                break;
            case R.id.clv_setting_aboutUs:
                Logger.log(TAG, "关于我们");
                PageNavigator.getInstance().open(SettingAboutUsUI.class);
                break;
            case R.id.clv_setting_logOut:
                Logger.log(TAG, "退出账号");
                DialogUtil.showLogOut(context);
                break;
        }
    }

    @Override
    public void goBack() {
        // Back on this page asks to exit the app through a dialog rather than leaving the page.
        DialogUtil.showExitDialog(context);
    }

    @Override
    public void onResume() {
        initData();
    }

    private void showBattery() {
        // A negative stored level is shown as 0%.
        int battery = (Integer) Prefs.get("sp_last_sync_battery", 2);
        if (battery < 0)
            battery = 0;

        // Preset to the empty icon, so a level above 100 matches no branch below and keeps this
        // icon while the text shows the raw number.
        Drawable drawable = context.getResources().getDrawable(R.mipmap.setting_battery_icon0);

        // Icon bands: 0–22 empty, 23–40 one bar, 41–65 two, 66–85 three, 86–100 full; for example
        // 50 falls in the 41–65 band and gets icon2.
        if (battery < 23) {
            drawable = context.getResources().getDrawable(R.mipmap.setting_battery_icon0);
        } else if (battery < 41) {
            drawable = context.getResources().getDrawable(R.mipmap.setting_battery_icon1);
        } else if (battery < 66) {
            drawable = context.getResources().getDrawable(R.mipmap.setting_battery_icon2);
        } else if (battery < 86) {
            drawable = context.getResources().getDrawable(R.mipmap.setting_battery_icon3);
        } else if (battery <= 100) {
            drawable = context.getResources().getDrawable(R.mipmap.setting_battery_icon4);
        }
        // The icon is set as the view background, not as the image source.
        iv_setting_battery_icon.setBackground(drawable);
        tv_setting_battery_value.setText(battery + "%");
    }

    private void goUpdate() {
        Logger.log(TAG, "服务器固件版本 : " + DeviceSettings.serverFirmwareVersion);
        Logger.log(TAG, "PublicData.is_update_language=" + DeviceSettings.isUpdateLanguage);
        //弹框提示
        String tips = TextUtils.isEmpty(DeviceSettings.serverFirmwareVersion) ? context.getString(R.string.s_setting_new_update_tip) : String.format(context.getString(R.string.s_setting_update_firmware_tip), DeviceSettings.serverFirmwareVersion);
        // For a language update the firmware tip is replaced for tw, ko and zh only; any other
        // language keeps the firmware tip.
        if (DeviceSettings.isUpdateLanguage) {
            switch (DeviceSettings.language) {
                case "tw":
                    tips = context.getString(R.string.s_setting_update_language_tw);
                    break;
                case "ko":
                    tips = context.getString(R.string.s_setting_update_language_ko);
                    break;
                case "zh":
                    tips = context.getString(R.string.s_setting_update_language_cn);
                    break;
            }
        }
        DialogUtil.showConfirmDialog(context, tips, new DialogUtil.DialogCallback() {
            @Override
            public void onClickOK() {
                // A firmware file already on the phone is sent to the band straight away; without
                // one the firmware is downloaded first.
                if (ByteUtil.hasLocalFile()) {
                    Logger.log(TAG, "本地存在文件!");
                    // The update command carries the language code from ByteUtil, so the band
                    // receives the language package matching the app setting.
                    BleCommandManager.getInstance().sendCommand(new FirmwareUpdateCommand(SettingUI.this, 1, ByteUtil.getLanguageCode()));
                    // The in-progress flag is stored before opening the DFU page, so the next
                    // initData keeps the update row shown and the update click skips its
                    // connection check.
                    Prefs.put("sp_dfu_isupdating", true);
                    //只有发送命令之后才跳转界面
                    PageNavigator.getInstance().open(SettingDFUUpdatingUI.class);
                } else {
                    //检查固件更新网络接口
                    DialogUtil.showLoading(context, getContext().getString(R.string.s_public_connect), false, false);
                    // Loading stays up until this callback runs, and the callback closes it on
                    // both outcomes.
                    PairingManager.getInstance().downloadFirmware(new NetCallback() {
                        @Override
                        public void onNetFinalResultCallBack(boolean isNeedUpdate) {
                            DialogUtil.dismissLoading();
                            if (isNeedUpdate) {
                                Logger.log(TAG, "蓝牙是否连接:" + BluetoothLeServiceNew.isConnected + " 服务是否开启:" + BluetoothLeServiceNew.serviceRunning + " isUpdating=" + isUpdating);
                                // Same connection rule as the update click: skipped while an
                                // update is already in progress.
                                if (isUpdating == false) {
                                    if (!BluetoothLeServiceNew.isConnected || !BluetoothLeServiceNew.serviceRunning) {
                                        Logger.log(TAG, "蓝牙未连接");
                                        Toast.makeText(context, R.string.s_public_ble_disconnected, Toast.LENGTH_SHORT).show();
                                        return;
                                    } else {
                                        Logger.log(TAG, "蓝牙已连接");
                                    }
                                }
                                // The flag is set only after the connection check passes, so a
                                // failed check leaves the stored state unchanged.
                                Prefs.put("sp_dfu_isupdating", true);
                                //去升级
                                PageNavigator.getInstance().open(SettingDFUUpdatingUI.class);
                            } else {
                                // A false result from the download check ends the flow here with a
                                // failure toast and no page change.
                                Toast.makeText(context, R.string.s_public_failed, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Timeout task and timer for the loading dialog, created by the update click and cancelled by
     * the battery reply.
     */
    private TimerTask timerTask;
    private Timer timer;
    /**
     * True between an update click and the battery reply that answers it.
     */
    private boolean isClickUpdate = false;
    /**
     * Loaded from Prefs in initData; when true, both update paths skip the Bluetooth service
     * check.
     */
    boolean isUpdating;

    @Override
    public void onBluetoothSuccessCallBack(Object obj) {
        if (obj instanceof BleCommand) {
            // Only battery replies are acted on; other successful commands reaching this page are
            // ignored.
            if (((BleCommand) obj).getGroup() == ProtocolConstants.GROUP_BATTERY) {
                Logger.log(TAG, "获取电量成功:" + DeviceData.batteryLevel);
                // The new level is stored first, so showBattery and later resumes read the same
                // value.
                Prefs.put("sp_last_sync_battery", DeviceData.batteryLevel);
                showBattery();
                // Both the task and the timer are cancelled so the 10 second timeout cannot close
                // a dialog opened later.
                if (timerTask != null) {
                    timerTask.cancel();
                }
                if (timer != null) {
                    timer.cancel();
                }
                DialogUtil.dismissLoading();
                if (isClickUpdate) {
                    isClickUpdate = false;
                    // The update needs at least 30%: a level of 29 shows the low-power toast,
                    // while 30 continues to goUpdate.
                    if (DeviceData.batteryLevel < 30) {
                        Toast.makeText(context, R.string.s_public_low_power, Toast.LENGTH_LONG).show();
                    } else {
                        goUpdate();
                    }
                }
            }
        }
    }

    @Override
    public void onBluetoothFailedCallBack(Object obj) {
        // Any failed command, battery or not, closes the loading dialog; isClickUpdate is left
        // unchanged.
        if (obj instanceof BleCommand) {
            if (((BleCommand) obj).getGroup() == ProtocolConstants.GROUP_BATTERY) {
            }
            DialogUtil.dismissLoading();
        }
    }
}
