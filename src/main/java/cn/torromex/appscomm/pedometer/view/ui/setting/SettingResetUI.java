/*
 * Offers a reset action for the connected band. A tap checks for a Bluetooth adapter and asks for
 * confirmation. When the BLE service reports both connected and ready, it sends a reset command
 * with this page as listener. On a reset reply it clears the local reminder store and writes
 * default goals to Prefs; five seconds later it resends the saved unit setting and closes the
 * loading dialog. The Handler used for that delay is created in initData, so onResume must run
 * before a reset reply arrives.
 */
package cn.torromex.appscomm.pedometer.view.ui.setting;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.torromex.appscomm.pedometer.R;
import cn.torromex.appscomm.pedometer.bluetooth.BleCommand;
import cn.torromex.appscomm.pedometer.bluetooth.ProtocolConstants;
import cn.torromex.appscomm.pedometer.service.BluetoothLeServiceNew;
import cn.torromex.appscomm.pedometer.util.BleCommander;
import cn.torromex.appscomm.pedometer.util.DeviceSettings;
import cn.torromex.appscomm.pedometer.util.DialogUtil;
import cn.torromex.appscomm.pedometer.util.Logger;
import cn.torromex.appscomm.pedometer.util.PageId;
import cn.torromex.appscomm.pedometer.util.Prefs;
import cn.torromex.appscomm.pedometer.view.nav.PageNavigator;
import cn.torromex.appscomm.pedometer.view.ui.BaseUI;

public class SettingResetUI extends BaseUI {
    static final Class TAG = SettingResetUI.class;
    private TextView tv_setting_reset;
    private ImageView iv_setting_reset_img;

    public SettingResetUI(Context context) {
        super(context);
    }

    /**
     * 返回页面 ID
     */
    @Override
    public PageId getID() {
        return PageId.SETTING_RESET;
    }

    /**
     * 初始化
     */
    @Override
    public void init() {
        middle = (ViewGroup) View.inflate(context, R.layout.ui_setting_reset, null);
        iv_setting_reset_img = (ImageView) findViewById(R.id.iv_setting_reset_img);
        tv_setting_reset = (TextView) findViewById(R.id.tv_setting_reset);
    }

    /**
     * 初始化数据
     */
    private void initData() {
        if (mHandler == null) {
            mHandler = new Handler();
        }
        // Only the two listed device type strings change the image; any other value keeps the
        // layout's own background.
        switch (DeviceSettings.deviceType) {
            case "TorroMex3":
                iv_setting_reset_img.setBackgroundResource(R.mipmap.setting_connect_start_torromex3_img);
                break;
            case "TorroMex3 HR":
                iv_setting_reset_img.setBackgroundResource(R.mipmap.setting_connect_start_torromex3_hr_img);
                break;
        }
    }

    /**
     * 设置监听事件
     */
    @Override
    public void setListener() {
        tv_setting_reset.setOnClickListener(this);
    }

    /**
     * 点击事件
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_setting_reset:
                // Get BluetoothAdapter and bluetoothManager.
                BluetoothManager mBluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
                // getAdapter returns null on hardware without Bluetooth, which is the case the
                // next check handles.
                BluetoothAdapter mBluetoothAdapter = mBluetoothManager.getAdapter();

                // Checks Bluetooth adapter.
                if (mBluetoothAdapter == null) {
                    Toast.makeText(context, R.string.s_public_bluetooth_not_supported, Toast.LENGTH_SHORT).show();
                } else {
                    DialogUtil.showConfirmDialog(context, R.string.s_setting_reset_tip, new DialogUtil.DialogCallback() {
                        @Override
                        public void onClickOK() {
                            // Both flags must be true; a link whose service is not ready is
                            // treated like a disconnect, and nothing is sent.
                            if (BluetoothLeServiceNew.isConnected && BluetoothLeServiceNew.isServiceReady) {
                                Logger.log(TAG, "蓝牙已连接");
                                // This dialog closes in onBluetoothFailedCallBack, or five seconds
                                // after a reset reply in onBluetoothSuccessCallBack.
                                DialogUtil.showLoading(context, R.string.s_public_connect);
                                BleCommander.getInstance().resetDevice(SettingResetUI.this);//重置
                            } else {
                                Logger.log(TAG, "蓝牙未连接");
                                Toast.makeText(context, R.string.s_public_ble_disconnected, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
                break;
        }
    }

    /**
     * 返回
     */
    @Override
    public void goBack() {
        PageNavigator.getInstance().open(SettingUI.class);
    }

    @Override
    public void onResume() {
        initData();
    }

    @Override
    public void onBluetoothSuccessCallBack(Object cmd) {
        if(cmd instanceof BleCommand){
            BleCommand command = (BleCommand)cmd;
            byte group = command.getGroup();
            // Only a reply in the reset group triggers the local reset; replies with any other
            // group are ignored here.
            if (group == ProtocolConstants.GROUP_RESET) { //reset
                reminderDB.clear(); //清空提醒数据库中的数据
                // Goals return to fixed defaults: 7000 steps, 60 sport time, 5 distance, 350
                // calories and 8 sleep.
                Prefs.put("goal_step", 7000);
                Prefs.put("goal_sporttime", 60);
                Prefs.put("goal_distance", 5);
                Prefs.put("goal_calories", 350);
                Prefs.put("goal_sleep", 8);
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The saved unit, or 2 when none is stored, is sent again so the device
                        // matches the app after its reset.
                        int unit = (int) Prefs.get("unit", 2);
                        BleCommander.getInstance().setUnit(SettingResetUI.this, unit);//重置之后重新发送单位设置
                        DialogUtil.dismissLoading();
                        Toast.makeText(context, R.string.s_public_successful, Toast.LENGTH_SHORT).show();
                    }
                }, 5 * 1000);
            }
        }
    }

    @Override
    public void onBluetoothFailedCallBack(Object cmd) {
        // Closes the dialog opened in onClickOK and reports failure; local data stays untouched,
        // because it is cleared only on a successful reset reply.
        DialogUtil.dismissLoading();
        Toast.makeText(context, R.string.s_public_failed, Toast.LENGTH_SHORT).show();
    }
}
