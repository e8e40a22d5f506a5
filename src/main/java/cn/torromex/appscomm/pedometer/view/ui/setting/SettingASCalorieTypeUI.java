/*
 * Lets the user pick one of two calorie modes, held as a boolean: false for the active row, true
 * for the active-plus-resting row. onResume shows the value cached in Prefs, then asks the device
 * for its value through BleCommander. The device's replies come back to onBluetoothSuccessCallBack
 * or onBluetoothFailedCallBack on this page. Tapping a row changes only the on-screen pick, and
 * goSave sends it to the device when Bluetooth is connected and ready. The isClick and isShow
 * flags stop a device read that is still pending from overwriting a pick made in the meantime.
 */
package cn.torromex.appscomm.pedometer.view.ui.setting;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.torromex.appscomm.pedometer.R;
import cn.torromex.appscomm.pedometer.bluetooth.DeviceData;
import cn.torromex.appscomm.pedometer.bluetooth.BleCommand;
import cn.torromex.appscomm.pedometer.bluetooth.ProtocolConstants;
import cn.torromex.appscomm.pedometer.util.BleCommander;
import cn.torromex.appscomm.pedometer.util.Prefs;
import cn.torromex.appscomm.pedometer.util.DialogUtil;
import cn.torromex.appscomm.pedometer.util.PageId;
import cn.torromex.appscomm.pedometer.util.Logger;
import cn.torromex.appscomm.pedometer.service.BluetoothLeServiceNew;
import cn.torromex.appscomm.pedometer.view.nav.PageNavigator;
import cn.torromex.appscomm.pedometer.view.ui.BaseUI;

/**
 * 卡路里
 */
public class SettingASCalorieTypeUI extends BaseUI {

    private final Class TAG = SettingASCalorieTypeUI.class;

    private RelativeLayout rl_setting_advancedSettings_caloriesType_active;
    private RelativeLayout rl_setting_advancedSettings_caloriesType_activeResting;
    private ImageView iv_setting_advancedSettings_caloriesType_active_check;
    private ImageView iv_setting_advancedSettings_caloriesType_activeResting_check;

    /**
     * The selection shown by the check marks and the value goSave sends. A read reply replaces it
     * with the device value only while no pick is pending.
     */
    private boolean currentCaloriesType;
    /**
     * True from any tap until a write reply clears it, whether the write succeeded or failed.
     * While it is true, read replies leave currentCaloriesType alone.
     */
    private boolean isClick;
    /**
     * Gates setView: when false, the check marks are not redrawn. It starts true so that the first
     * setView call in initData draws.
     */
    private boolean isShow = true;

    public SettingASCalorieTypeUI(Context context) {
        super(context);
    }

    @Override
    public PageId getID() {
        return PageId.SETTING_ADVANCED_SETTINGS_CALORIES_TYPE;
    }

    @Override
    public void init() {
        middle = (ViewGroup) View.inflate(context, R.layout.ui_setting_advanced_settings_calories_type, null);
        rl_setting_advancedSettings_caloriesType_active = (RelativeLayout) findViewById(R.id.rl_setting_advancedSettings_caloriesType_active);
        rl_setting_advancedSettings_caloriesType_activeResting = (RelativeLayout) findViewById(R.id.rl_setting_advancedSettings_caloriesType_activeResting);
        iv_setting_advancedSettings_caloriesType_active_check = (ImageView) findViewById(R.id.iv_setting_advancedSettings_caloriesType_active_check);
        iv_setting_advancedSettings_caloriesType_activeResting_check = (ImageView) findViewById(R.id.iv_setting_advancedSettings_caloriesType_activeResting_check);

    }

    private void initData() {
        // The cached value is drawn at once, so the page shows something before the device answers
        // the read requested next.
        currentCaloriesType = (Boolean) Prefs.get("calories_type", 4);
        setView();
        BleCommander.getInstance().getCaloriesType(this);
    }

    @Override
    public void setListener() {
        rl_setting_advancedSettings_caloriesType_active.setOnClickListener(this);
        rl_setting_advancedSettings_caloriesType_activeResting.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Marks a pending pick so that a device read reply arriving later does not replace it.
        isClick = true;
        isShow = true;
        switch (v.getId()) {
            case R.id.rl_setting_advancedSettings_caloriesType_active:
                Logger.log(TAG, "卡路里类型:active");
                currentCaloriesType = false;
                break;
            case R.id.rl_setting_advancedSettings_caloriesType_activeResting:
                Logger.log(TAG, "卡路里类型:active + Resting");
                currentCaloriesType = true;
                break;
            default:
                break;
        }
        setView();
    }

    @Override
    public void goSave(TextView leftTextView, TextView rightTextView) {
        // Both flags must be true; otherwise nothing is sent and the pick stays on screen unsaved.
        if (BluetoothLeServiceNew.isConnected && BluetoothLeServiceNew.isServiceReady) {
            Logger.log(TAG, "蓝牙已连接");
            DialogUtil.showLoading(context, R.string.s_public_connect);
            // Whichever callback receives the reply dismisses the loading dialog.
            BleCommander.getInstance().setCaloriesType(this, currentCaloriesType);
        } else {
            Logger.log(TAG, "蓝牙未连接");
            Toast.makeText(context, R.string.s_public_ble_disconnected, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void goBack() {
        PageNavigator.getInstance().open(SettingAdvancedSettingsUI.class);
    }

    @Override
    public void onResume() {
        initData();
    }

    private void setView() {
        if (isShow) {
            // Exactly one check mark is visible. For true, the active mark is hidden and the
            // active-plus-resting mark is shown; for false, the reverse.
            iv_setting_advancedSettings_caloriesType_active_check.setVisibility(currentCaloriesType ? View.INVISIBLE : View.VISIBLE);
            iv_setting_advancedSettings_caloriesType_activeResting_check.setVisibility(!currentCaloriesType ? View.INVISIBLE : View.VISIBLE);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        PageNavigator.getInstance().leave(SettingASCalorieTypeUI.class);
    }

    @Override
    public void onBluetoothSuccessCallBack(Object object) {
        // Dismissed for every reply, including replies for other command groups, which are
        // otherwise ignored.
        DialogUtil.dismissLoading();
        if (object instanceof BleCommand) {
            BleCommand bleCommand = (BleCommand) object;
            byte group = bleCommand.getGroup();
            byte code = bleCommand.getCode();
            if (group == ProtocolConstants.GROUP_CALORIES_TYPE) {
                // 112: value read from the device, 113: value written to the device
                if (code == ProtocolConstants.CODE_READ) {
                    // If the user has tapped an option before the device read returns, isShow
                    // becomes false and the user's pick is kept, on screen and for saving. The
                    // next tap sets isShow back to true.
                    isShow = !isClick;
                    if (!isClick) {
                        // Only a device value of 1 maps to true; 0 or any other value maps to
                        // false.
                        currentCaloriesType = DeviceData.caloriesType == 1;
                    }
                } else if (code == ProtocolConstants.CODE_SET) {
                    // Clearing the flag after a successful write lets later reads update the
                    // selection again.
                    isClick = false;
                    isShow = true;
                    Toast.makeText(context, R.string.s_public_successful, Toast.LENGTH_SHORT).show();
                }
                // This runs after both read and write replies, so Prefs holds the value from the
                // last successful exchange (a read stores the device's value, not a pick).
                Prefs.put("calories_type", code == ProtocolConstants.CODE_READ ? DeviceData.caloriesType == 1 : currentCaloriesType);
                setView();
            }
        }
    }

    @Override
    public void onBluetoothFailedCallBack(Object object) {
        DialogUtil.dismissLoading();
        if (object instanceof BleCommand) {
            BleCommand cmd = (BleCommand) object;
            byte code = cmd.getCode();
            // Only a failed write is handled here. A failed read just closes the loading dialog
            // and keeps the current selection.
            if (code == ProtocolConstants.CODE_SET) {
                isClick = false;
                isShow = true;
                Toast.makeText(context, R.string.s_public_failed, Toast.LENGTH_SHORT).show();
                // The selection goes back to the stored value of the last exchange.
                currentCaloriesType = (Boolean) Prefs.get("calories_type", 4);
                setView();
            }
        }
    }

}
