/*
 * Edits the device's inactivity alert: an on/off switch, an interval in minutes, a start and end
 * time, and a weekday bitmask built from seven toggle buttons. onResume loads cached values from
 * Prefs, draws them and requests the device's settings. The read reply overwrites every field,
 * stores the fields in Prefs and redraws the page. The interval and time rows open lazily built
 * wheel popups, whose dismiss listeners copy the picked values into the fields. The switch and
 * weekday toggles are read straight from their views by goSave and getCycle, and goSave sends all
 * seven values only if at least one weekday is checked and the Bluetooth service is connected and
 * ready.
 */
package cn.torromex.appscomm.pedometer.view.ui.setting;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import cn.torromex.appscomm.pedometer.R;
import cn.torromex.appscomm.pedometer.bluetooth.DeviceData;
import cn.torromex.appscomm.pedometer.bluetooth.BleCommand;
import cn.torromex.appscomm.pedometer.bluetooth.ProtocolConstants;
import cn.torromex.appscomm.pedometer.util.BleCommander;
import cn.torromex.appscomm.pedometer.util.Prefs;
import cn.torromex.appscomm.pedometer.util.DialogUtil;
import cn.torromex.appscomm.pedometer.util.PageId;
import cn.torromex.appscomm.pedometer.util.Logger;
import cn.torromex.appscomm.pedometer.util.ByteUtil;
import cn.torromex.appscomm.pedometer.util.DeviceSettings;
import cn.torromex.appscomm.pedometer.service.BluetoothLeServiceNew;
import cn.torromex.appscomm.pedometer.view.nav.PageNavigator;
import cn.torromex.appscomm.pedometer.view.ui.BaseUI;
import cn.torromex.appscomm.pedometer.view.ui.custom.ListViewItem;
import cn.torromex.appscomm.pedometer.widget.TimeWheelPopup;
import cn.torromex.appscomm.pedometer.widget.IntervalWheelPopup;

import java.util.ArrayList;
import java.util.List;

/**
 * 久坐提醒UI
 */
public class SettingASInactivityAlertUI extends BaseUI {

    private static final Class TAG = SettingASInactivityAlertUI.class;

    private ListViewItem clv_setting_AD_inactivity_alert_switch;
    private ListViewItem clv_setting_AD_inactivity_alert_interval;
    private ListViewItem clv_setting_AD_inactivity_alert_start;
    private ListViewItem clv_setting_AD_inactivity_alert_end;
    /**
     * Ordered Monday to Sunday. The button at index i stands for bit 1 << i, so Monday is 0x01 and
     * Sunday is 0x40.
     */
    private List<ToggleButton> toggleButtons;
    private TimeWheelPopup startWheel;
    private TimeWheelPopup endWheel;
    /**
     * Each popup stays null until its row is first tapped and is then kept for the life of the
     * page.
     */
    private IntervalWheelPopup intervalWheel;

    /**
     * Weekday bitmask in the same order as toggleButtons. For example, Monday and Wednesday give
     * 0x01 + 0x04 = 0x05.
     */
    private int curInactivityAlertCycle;
    int curInactivityAlertEndHour;
    int curInactivityAlertEndMin;
    /**
     * Minutes between alerts, shown with a minute unit. A read or write reply holding 0 is stored
     * as 15.
     */
    int curInactivityAlertInterval;
    int curInactivityAlertStartHour;
    int curInactivityAlertStartMin;
    private boolean curInactivityAlertSwitch;

    public SettingASInactivityAlertUI(Context context) {
        super(context);
    }

    @Override
    public PageId getID() {
        return PageId.SETTING_ADVANCED_SETTINGS_INACTIVITY_ALERT;
    }

    @Override
    public void init() {
        middle = (ViewGroup) View.inflate(context, R.layout.ui_setting_advanced_settings_inactivity_alert, null);
        clv_setting_AD_inactivity_alert_switch = (ListViewItem) findViewById(R.id.clv_setting_AD_inactivity_alert_switch);
        clv_setting_AD_inactivity_alert_interval = (ListViewItem) findViewById(R.id.clv_setting_AD_inactivity_alert_interval);
        clv_setting_AD_inactivity_alert_start = (ListViewItem) findViewById(R.id.clv_setting_AD_inactivity_alert_start);
        clv_setting_AD_inactivity_alert_end = (ListViewItem) findViewById(R.id.clv_setting_AD_inactivity_alert_end);
        // The add order fixes the bit for each day in setView and getCycle, so reordering these
        // lines changes the mask sent to the device.
        toggleButtons = new ArrayList<>();
        toggleButtons.add((ToggleButton) findViewById(R.id.tb_setting_AD_inactivity_alert_monday));
        toggleButtons.add((ToggleButton) findViewById(R.id.tb_setting_AD_inactivity_alert_tuesday));
        toggleButtons.add((ToggleButton) findViewById(R.id.tb_setting_AD_inactivity_alert_wednesday));
        toggleButtons.add((ToggleButton) findViewById(R.id.tb_setting_AD_inactivity_alert_thursday));
        toggleButtons.add((ToggleButton) findViewById(R.id.tb_setting_AD_inactivity_alert_friday));
        toggleButtons.add((ToggleButton) findViewById(R.id.tb_setting_AD_inactivity_alert_saturday));
        toggleButtons.add((ToggleButton) findViewById(R.id.tb_setting_AD_inactivity_alert_sunday));
    }

    private void initData() {
        curInactivityAlertSwitch = (Boolean) Prefs.get("inactivity_alert_switch", 4);
        curInactivityAlertInterval = (Integer) Prefs.get("inactivity_alert_interval", 2);
        curInactivityAlertStartHour = (Integer) Prefs.get("inactivity_alert_start_hour", 2);
        curInactivityAlertStartMin = (Integer) Prefs.get("inactivity_alert_start_min", 2);
        curInactivityAlertEndHour = (Integer) Prefs.get("inactivity_alert_end_hour", 2);
        curInactivityAlertEndMin = (Integer) Prefs.get("inactivity_alert_end_min", 2);
        curInactivityAlertCycle = (Integer) Prefs.get("inactivity_alert_cycle", 2);
        Logger.log(TAG, "cycle : " + curInactivityAlertCycle);
        // Cached values are drawn first so the page is filled before the device answers the read
        // requested next.
        setSwitch();
        setView();
        BleCommander.getInstance().getInactivityAlert(this);
    }

    @Override
    public void setListener() {
        // The switch and the weekday toggles get no listener here. Their views keep their own
        // state, which is read only when saving or when a popup closes.
        clv_setting_AD_inactivity_alert_interval.setOnClickListener(this);
        clv_setting_AD_inactivity_alert_start.setOnClickListener(this);
        clv_setting_AD_inactivity_alert_end.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.clv_setting_AD_inactivity_alert_interval:
                showIntervalWheel();
                break;
            case R.id.clv_setting_AD_inactivity_alert_start:
                showStartWheel();
                break;
            case R.id.clv_setting_AD_inactivity_alert_end:
                showEndWheel();
                break;
        }
    }

    @Override
    public void goBack() {
        PageNavigator.getInstance().open(SettingAdvancedSettingsUI.class);
    }

    @Override
    public void goSave(TextView leftTextView, TextView rightTextView) {
        // A cycle of 0 means no weekday is checked, so the save stops with a toast and nothing is
        // sent.
        int cycle = getCycle();
        if (cycle == 0) {
            Toast.makeText(context, R.string.s_setting_AD_inactivity_alert_no_select_cycle, Toast.LENGTH_SHORT).show();
            return;
        }

        if (BluetoothLeServiceNew.isConnected && BluetoothLeServiceNew.isServiceReady) {
            Logger.log(TAG, "蓝牙已连接");
            DialogUtil.showLoading(context, R.string.s_public_connect);
            // Cycle and switch are copied from the views only here, when a write is about to go
            // out. The popups have already copied the interval and times.
            curInactivityAlertCycle = cycle;
            curInactivityAlertSwitch = clv_setting_AD_inactivity_alert_switch.getSwitchChecked();
            // The reply arrives in onBluetoothSuccessCallBack, which stores these fields in Prefs
            // only after the device confirms.
            BleCommander.getInstance().setInactivityAlert(this, curInactivityAlertSwitch, curInactivityAlertCycle, curInactivityAlertInterval
                    , curInactivityAlertStartHour, curInactivityAlertStartMin, curInactivityAlertEndHour, curInactivityAlertEndMin);
        } else {
            Logger.log(TAG, "蓝牙未连接");
            Toast.makeText(context, R.string.s_public_ble_disconnected, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onResume() {
        initData();
    }

    private void setSwitch() {
        clv_setting_AD_inactivity_alert_switch.setSwitchViewAndChecked(true, curInactivityAlertSwitch);
    }

    /**
     * Redraws every row from the fields, including the toggles. Any toggle change not yet copied
     * into curInactivityAlertCycle is undone by a call here.
     */
    final void setView() {
        clv_setting_AD_inactivity_alert_interval.setTextRightView(true, curInactivityAlertInterval + " "
                + context.getString(R.string.s_activity_detail_unit_min));
        clv_setting_AD_inactivity_alert_start.setTextRightView(true, ByteUtil.formatTwoDigits(curInactivityAlertStartHour) + ":" + ByteUtil.formatTwoDigits(curInactivityAlertStartMin));
        clv_setting_AD_inactivity_alert_end.setTextRightView(true, ByteUtil.formatTwoDigits(curInactivityAlertEndHour) + ":" + ByteUtil.formatTwoDigits(curInactivityAlertEndMin));
        // Walks the buttons with a moving bit. For cycle 0x05, index 0 tests 0x01 (set, so Monday
        // is checked), index 1 tests 0x02 (clear) and index 2 tests 0x04 (set, so Wednesday is
        // checked).
        int dayBit = 0x01;
        for (int i = 0; i < toggleButtons.size(); i++) {
            if ((curInactivityAlertCycle & dayBit) > 0) {
                toggleButtons.get(i).setChecked(true);
            } else {
                toggleButtons.get(i).setChecked(false);
            }

            dayBit = dayBit << 1;
        }
    }

    private void showIntervalWheel() {
        if (intervalWheel == null) {
            // Turns minutes into a wheel index: 15 gives 0, 30 gives 1 and 45 gives 2. The popup
            // is built once, so this start position uses the interval at the first opening only.
            int initPos = curInactivityAlertInterval / 15 - 1;
            intervalWheel = new IntervalWheelPopup(context, DeviceSettings.durationQuarterHourOptions, 8, initPos,
                    new IntervalWheelPopup.OnPopupDismissListener() {
                        @Override
                        public void onDismiss() {
                            curInactivityAlertInterval = intervalWheel.getValue();
                            // The cycle is re-read from the toggles before setView, which redraws
                            // the toggles from curInactivityAlertCycle and would otherwise undo
                            // unsaved day changes.
                            curInactivityAlertCycle = getCycle();
                            setView();
                        }
                    });
        }
        intervalWheel.showAtLocation(PageNavigator.getInstance().getContainer(), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }

    private void showStartWheel() {
        // Built on the first tap with the start time current at that moment; later taps reuse the
        // same popup.
        if (startWheel == null) {
            startWheel = new TimeWheelPopup(context, 6, curInactivityAlertStartHour, curInactivityAlertStartMin, new TimeWheelPopup.OnPopupDismissListener() {
                @Override
                public void onDismiss() {
                    curInactivityAlertStartHour = startWheel.getHour();
                    curInactivityAlertStartMin = startWheel.getMin();
                    // As with the interval popup, the toggles are captured before setView redraws
                    // them.
                    curInactivityAlertCycle = getCycle();
                    setView();
                }
            });

        }
        startWheel.showAtLocation(PageNavigator.getInstance().getContainer(), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }

    private void showEndWheel() {
        if (endWheel == null) {
            endWheel = new TimeWheelPopup(context, 6, curInactivityAlertEndHour, curInactivityAlertEndMin, new TimeWheelPopup.OnPopupDismissListener() {
                @Override
                public void onDismiss() {
                    curInactivityAlertEndHour = endWheel.getHour();
                    curInactivityAlertEndMin = endWheel.getMin();
                    curInactivityAlertCycle = getCycle();
                    setView();
                }
            });
        }
        endWheel.showAtLocation(PageNavigator.getInstance().getContainer(), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }

    /**
     * Adds the bit of each checked button. Each bit is added at most once, so the sum equals a
     * bitwise OR. For example, Tuesday and Sunday checked give 0x02 + 0x40 = 0x42, and no day
     * checked gives 0.
     */
    private int getCycle() {
        int cycle = 0x00;
        int dayBit = 0x01;
        for (int i = 0; i < toggleButtons.size(); i++) {
            if (toggleButtons.get(i).isChecked()) {
                cycle += dayBit;
            }
            dayBit = dayBit << 1;
        }
        return cycle;
    }

    @Override
    public void onBluetoothSuccessCallBack(Object object) {
        DialogUtil.dismissLoading();
        if (object instanceof BleCommand) {
            BleCommand bleCommand = (BleCommand) object;
            byte group = bleCommand.getGroup();
            byte code = bleCommand.getCode();
            if (group == ProtocolConstants.GROUP_INACTIVITY) {
                // 112: values read from the device, 113: values written to the device
                if (code == ProtocolConstants.CODE_READ) {
                    // A read reply replaces every field with the device's values, discarding any
                    // edit on this page that has not been saved.
                    curInactivityAlertSwitch = DeviceData.inactivityAlertSwitch;
                    curInactivityAlertInterval = DeviceData.inactivityAlertInterval;
                    curInactivityAlertStartHour = DeviceData.inactivityAlertStartHour;
                    curInactivityAlertStartMin = DeviceData.inactivityAlertStartMin;
                    curInactivityAlertEndHour = DeviceData.inactivityAlertEndHour;
                    curInactivityAlertEndMin = DeviceData.inactivityAlertEndMin;
                    curInactivityAlertCycle = DeviceData.inactivityAlertCycle;
                } else if (code == ProtocolConstants.CODE_SET) {
                    // A write reply keeps the fields as sent, so the Prefs writes below store what
                    // goSave sent.
                    Toast.makeText(context, R.string.s_public_successful, Toast.LENGTH_SHORT).show();
                }
                // Applies to both read and write replies: an interval of 0 becomes 15 before it is
                // stored or shown.
                curInactivityAlertInterval = curInactivityAlertInterval == 0 ? 15 : curInactivityAlertInterval;

                // Prefs is written after both reads and successful writes, so the cache mirrors
                // the last successful exchange with the device.
                Prefs.put("inactivity_alert_switch", curInactivityAlertSwitch);
                Prefs.put("inactivity_alert_interval", curInactivityAlertInterval);
                Prefs.put("inactivity_alert_start_hour", curInactivityAlertStartHour);
                Prefs.put("inactivity_alert_start_min", curInactivityAlertStartMin);
                Prefs.put("inactivity_alert_end_hour", curInactivityAlertEndHour);
                Prefs.put("inactivity_alert_end_min", curInactivityAlertEndMin);
                Prefs.put("inactivity_alert_cycle", curInactivityAlertCycle);

                // setSwitch redraws the switch and setView redraws the rows and toggles, so the
                // screen matches the stored values.
                setSwitch();
                setView();
            }
        }
    }

    @Override
    public void onBluetoothFailedCallBack(Object object) {
        // Every failure, read or write, gets the same toast; fields, Prefs and views are left as
        // they are.
        DialogUtil.dismissLoading();
        Toast.makeText(context, R.string.s_public_failed, Toast.LENGTH_SHORT).show();
    }

}
