/*
 * Lets the user pick one of eight watch-face layouts and keeps the phone's record of the choice in
 * step with the device. onResume asks the device for its current settings through BleCommander and
 * meanwhile shows the choice saved in Prefs; a tap highlights its icon at once and writes a fixed
 * set of display options plus a background style. Each read or write answers through
 * onBluetoothSuccessCallBack or onBluetoothFailedCallBack, which cancel the 30-second timeout
 * posted on mHandle. On success the background style is mapped back to an icon and every field is
 * saved to Prefs, while failure or timeout posts REFRESH so the highlight returns to the saved
 * index.
 */
package cn.torromex.appscomm.pedometer.view.ui.setting;

import android.content.Context;
import android.os.Handler;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import cn.torromex.appscomm.pedometer.R;
import cn.torromex.appscomm.pedometer.bluetooth.BleCommand;
import cn.torromex.appscomm.pedometer.bluetooth.ProtocolConstants;
import cn.torromex.appscomm.pedometer.bluetooth.DeviceData;
import cn.torromex.appscomm.pedometer.util.BleCommander;
import cn.torromex.appscomm.pedometer.util.DeviceSettings;
import cn.torromex.appscomm.pedometer.util.DialogUtil;
import cn.torromex.appscomm.pedometer.util.Logger;
import cn.torromex.appscomm.pedometer.util.PageId;
import cn.torromex.appscomm.pedometer.util.Prefs;
import cn.torromex.appscomm.pedometer.service.BluetoothLeServiceNew;
import cn.torromex.appscomm.pedometer.view.nav.PageNavigator;
import cn.torromex.appscomm.pedometer.view.ui.BaseUI;
import cn.torromex.appscomm.pedometer.view.ui.custom.WatchFacesImage;

import java.util.ArrayList;
import java.util.List;

/**
 * 表盘设置
 */
public class SettingWatchFacesUI extends BaseUI {
    /**
     * Passed to Logger.log as the log tag; TimeoutRunnable logs under it too.
     */
    final static Class TAG = SettingWatchFacesUI.class;
    private List<WatchFacesImage> watchFacesImages;
    private LinearLayout ll_setting_WF_vertical_iconShow;
    /**
     * 30 000 ms between sendData posting timeOutRunnable and the runnable firing, unless a
     * callback removes it first.
     */
    private final int TIMEOUT = 1000 * 30;// 超时时长
    /**
     * Position in watchFacesImages of the highlighted icon, 0 to 7; setView keeps it in step with
     * the checked state.
     */
    private int currentIndex;
    /**
     * Carries only the timeout runnable; REFRESH messages go through mHandler instead.
     */
    private Handler mHandle = new Handler();
    static final int REFRESH = 1;
    /**
     * A single shared instance, so removeCallbacks in either callback cancels exactly the copy
     * that sendData posted.
     */
    private Runnable timeOutRunnable = new TimeoutRunnable(this);

    /**
     * This and the fields below hold the last option values sent to or read from the device;
     * sendData and the success callback overwrite them, and the success callback saves them to
     * Prefs.
     */
    private int dateFormat;
    private int timeFormat;
    private int batteryShow;
    private int lunarFormat;
    private int screenFormat;
    private int backgroundStyle;
    private int sportDataShow;
    private int usernameFormat;

    public SettingWatchFacesUI(Context context) {
        super(context);
    }

    @Override
    public PageId getID() {
        return PageId.SETTING_WATCH_FACES;
    }

    @Override
    public void init() {
        middle = (ViewGroup) View.inflate(context, R.layout.ui_setting_watch_faces,
                null);
        ll_setting_WF_vertical_iconShow = ((LinearLayout) findViewById(R.id.ll_setting_WF_vertical_iconShow));

        // List order is icon 1 to icon 8, so a list index is the same index used by setView,
        // onClick and the watch_face_index key.
        watchFacesImages = new ArrayList<>();
        watchFacesImages.add((WatchFacesImage) findViewById(R.id.wfi_setting_WF_vertical_icon1));
        watchFacesImages.add((WatchFacesImage) findViewById(R.id.wfi_setting_WF_vertical_icon2));
        watchFacesImages.add((WatchFacesImage) findViewById(R.id.wfi_setting_WF_vertical_icon3));
        watchFacesImages.add((WatchFacesImage) findViewById(R.id.wfi_setting_WF_vertical_icon4));
        watchFacesImages.add((WatchFacesImage) findViewById(R.id.wfi_setting_WF_vertical_icon5));
        watchFacesImages.add((WatchFacesImage) findViewById(R.id.wfi_setting_WF_vertical_icon6));
        watchFacesImages.add((WatchFacesImage) findViewById(R.id.wfi_setting_WF_vertical_icon7));
        watchFacesImages.add((WatchFacesImage) findViewById(R.id.wfi_setting_WF_vertical_icon8));
        setVerticalView();
        initHandle();
    }


    private void initHandle() {
        // Builds a RefreshHandler only when none exists, so a repeated init keeps the existing
        // handler.
        if (null == mHandler) mHandler = new RefreshHandler(this);
    }


    private void initData() {
        // The reply comes later in onBluetoothSuccessCallBack with CODE_READ; until then the
        // values below show what was last saved.
        BleCommander.getInstance().getWatchFace(this);
        // Every key falls back to 2 when nothing is saved, so a first launch highlights the third
        // icon.
        currentIndex = (int) Prefs.get("watch_face_index", 2);
        dateFormat = (int) Prefs.get("watch_face_date_format", 2);
        timeFormat = (int) Prefs.get("watch_face_time_format", 2);
        batteryShow = (int) Prefs.get("watch_face_battery_show", 2);
        lunarFormat = (int) Prefs.get("watch_face_lunar_format", 2);
        screenFormat = (int) Prefs.get("watch_face_screen_format", 2);
        backgroundStyle = (int) Prefs.get("watch_face_background_style", 2);
        sportDataShow = (int) Prefs.get("watch_face_sportdata_show", 2);
        usernameFormat = (int) Prefs.get("watch_face_username_format", 2);

        setView(currentIndex);
    }

    @Override
    public void setListener() {
        ll_setting_WF_vertical_iconShow.setOnClickListener(this);
        for (WatchFacesImage watchFacesImage : watchFacesImages) {
            watchFacesImage.setOnClickListener(this);
        }
    }

    // 设置为竖屏显示
    private void setVerticalView() {
        ll_setting_WF_vertical_iconShow.setVisibility(View.VISIBLE);
    }

    // 设置为横屏
    private void setHorizontalView() {
        // Hides the icon row; setVerticalView makes it visible again.
        ll_setting_WF_vertical_iconShow.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {

        // hour is 1 for a 24-hour phone and 2 for a 12-hour phone.
        boolean is24Hour = DateFormat.is24HourFormat(context);
        int hour = 2;
        if (is24Hour) {
            hour = 1;
        }
        // Returns before the switch, so a tap while Bluetooth is not ready leaves the highlight
        // and all fields unchanged.
        if (!DeviceSettings.checkBluetoothReady(context, true))
            return;

        // Each case highlights its icon before the write is confirmed and sets backgroundStyle
        // first, because sendData takes that value from the field rather than as a parameter. This
        // icon-to-style mapping must stay the inverse of the switch in onBluetoothSuccessCallBack.
        // Example: icon 4 gives setView(3), style 2, date option 5 and battery 0.
        switch (v.getId()) {
            case R.id.wfi_setting_WF_vertical_icon1:
                setView(0);
                backgroundStyle = 3;
                sendData(0, hour, 0, 0, 1, 0, 0); // date,time,battery,lunar,screen,sportdata,username
                break;
            case R.id.wfi_setting_WF_vertical_icon2:
                setView(1);
                backgroundStyle = 4;
                sendData(0, hour, 0, 0, 1, 0, 0);
                break;
            case R.id.wfi_setting_WF_vertical_icon3:
                setView(2);
                backgroundStyle = 0;
                sendData(6, hour, 0, 0, 1, 0, 0);
                break;
            case R.id.wfi_setting_WF_vertical_icon4:
                setView(3);
                backgroundStyle = 2;
                sendData(5, hour, 0, 0, 1, 0, 0);
                break;
            case R.id.wfi_setting_WF_vertical_icon5:
                setView(4);
                backgroundStyle = 1;
                sendData(6, hour, 1, 0, 1, 0, 0);
                break;
            case R.id.wfi_setting_WF_vertical_icon6:
                setView(5);
                backgroundStyle = 5;
                sendData(6, hour, 1, 0, 1, 0, 0);
                break;
            case R.id.wfi_setting_WF_vertical_icon7:
                setView(6);
                backgroundStyle = 6;
                sendData(6, hour, 1, 0, 1, 0, 0);
                break;
            case R.id.wfi_setting_WF_vertical_icon8:
                setView(7);
                backgroundStyle = 7;
                sendData(6, hour, 1, 0, 1, 0, 0);
                break;
            default:
                break;
        }

    }

    @Override
    public void goBack() {
        PageNavigator.getInstance().open(SettingUI.class);
    }

    @Override
    public void onResume() {
        initData();
    }

    /**
     * Restores the highlight from Prefs, index 2 by default, discarding a tap the device never
     * confirmed.
     */
    final void refreshView() {
        currentIndex = (int) Prefs.get("watch_face_index", 2);
        setView(currentIndex);
    }

    /**
     * selectIndex must be 0 to 7, because get on the eight-item list throws otherwise; clearing
     * every icon first leaves exactly one checked.
     */
    private void setView(int selectIndex) {
        currentIndex = selectIndex;
        cleanView();
        watchFacesImages.get(currentIndex).setChecked(true);
    }

    private void cleanView() {
        for (WatchFacesImage watchFacesImage : watchFacesImages) {
            watchFacesImage.setChecked(false);
        }
    }

    private void sendData(int dateShow, int hourFormat, int batteryShowOrNot,
                          int lunaFormat, int screenMode, int sportDataFormat,
                          int userNameMode) {

        // backgroundStyle is not assigned here; callers set the field before calling.
        dateFormat = dateShow;
        timeFormat = hourFormat;
        batteryShow = batteryShowOrNot;
        lunarFormat = lunaFormat;
        screenFormat = screenMode;
        sportDataShow = sportDataFormat;
        usernameFormat = userNameMode;

        // Both flags must hold; otherwise nothing is sent and REFRESH reverts the highlight.
        if (BluetoothLeServiceNew.isConnected && BluetoothLeServiceNew.isServiceReady) {
            Logger.log(TAG, "蓝牙已连接");
            DialogUtil.showLoading(context, R.string.s_public_connect);
            // Posted before the command is sent, so a reply that arrives at once still finds the
            // runnable to remove.
            mHandle.postDelayed(timeOutRunnable, TIMEOUT);
            BleCommander.getInstance().setWatchFace(this, dateFormat, timeFormat, batteryShow, lunarFormat, screenFormat, backgroundStyle, sportDataShow, usernameFormat);
        } else {
            Logger.log(TAG, "蓝牙未连接");
            Toast.makeText(context, R.string.s_public_ble_disconnected, Toast.LENGTH_SHORT).show();
            mHandler.sendEmptyMessage(REFRESH);
        }
    }

    @Override
    public void onBluetoothSuccessCallBack(Object o) {
        // The loading dialog and the timeout are cleared before the type check, so even a result
        // that is not a BleCommand ends the wait.
        DialogUtil.dismissLoading();
        mHandle.removeCallbacks(timeOutRunnable);
        if (!(o instanceof BleCommand)) {
            return;
        }

        // A read copies the device's values from DeviceData. If the device's hour setting differs
        // from the phone's (1 is 24-hour, 2 is 12-hour), sendData writes the values back with the
        // phone's setting. That write shows loading and posts the timeout again, and its own
        // success later lands in the else branch.
        if (((BleCommand) o).getCode() == ProtocolConstants.CODE_READ) {
            dateFormat = DeviceData.dateFormat;
            timeFormat = DeviceData.timeFormat;
            batteryShow = DeviceData.batteryShow;
            lunarFormat = DeviceData.lunarFormat;
            screenFormat = DeviceData.screenFormat;
            backgroundStyle = DeviceData.backgroundStyle;
            sportDataShow = DeviceData.sportDataShow;
            usernameFormat = DeviceData.usernameFormat;
            boolean is24Hour = DateFormat.is24HourFormat(context);
            int nowhour = 2;
            if (is24Hour) {
                nowhour = 1;
            }
            if (timeFormat != nowhour) {
                timeFormat = nowhour;
                sendData(dateFormat, timeFormat, batteryShow, lunarFormat, screenFormat, sportDataShow, usernameFormat); // date,time,battery,lunar,screen,sportdata,username
            }

        } else {
            //仅仅表示写入成功
            Toast.makeText(context, R.string.s_public_successful, Toast.LENGTH_SHORT).show();
        }

        // Inverse of the mapping in onClick; for example, style 0 selects index 2 (icon 3), and a
        // style outside 0 to 7 leaves currentIndex as it was.
        switch (backgroundStyle) {
            case 0:
                setView(2);
                break;
            case 1:
                setView(4);
                break;
            case 2:
                setView(3);
                break;
            case 3:
                setView(0);
                break;
            case 4:
                setView(1);
                break;
            case 5:
                setView(5);
                break;
            case 6:
                setView(6);
                break;
            case 7:
                setView(7);
                break;
            default:
                break;
        }


        // Saves after both reads and writes, so the next initData or refreshView starts from what
        // the device last reported or accepted.
        Prefs.put("watch_face_index", currentIndex);
        Prefs.put("watch_face_date_format", dateFormat);
        Prefs.put("watch_face_time_format", timeFormat);
        Prefs.put("watch_face_battery_show", batteryShow);
        Prefs.put("watch_face_lunar_format", lunarFormat);
        Prefs.put("watch_face_screen_format", screenFormat);
        Prefs.put("watch_face_background_style", backgroundStyle);
        Prefs.put("watch_face_sportdata_show", sportDataShow);
        Prefs.put("watch_face_username_format", usernameFormat);
    }

    @Override
    public void onBluetoothFailedCallBack(Object o) {
        DialogUtil.dismissLoading();
        mHandle.removeCallbacks(timeOutRunnable);
        // Reverts the highlight to the saved index, undoing the tap made in onClick.
        mHandler.sendEmptyMessage(REFRESH);
        Toast.makeText(context, R.string.s_public_failed, Toast.LENGTH_SHORT).show();
    }

}
