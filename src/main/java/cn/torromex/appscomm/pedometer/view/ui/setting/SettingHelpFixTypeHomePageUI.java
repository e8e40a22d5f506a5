/*
 * A repair page that lists nearby bands and lets the user pick one. Each resume asks the user to
 * enable Bluetooth, resets all state and runs a BLE scan that lists up to five devices whose names
 * contain "ZeCircle2". Tapping a listed device points BleCommandManager at its address and queues
 * command 1 with argument 1 three times. When a SHAKE_ANSWERED response arrives while shockStatus
 * is set, a confirm dialog lets the user move on to SettingHelpFixTypeHomePageFixSNUI, or
 * disconnect and pick again. shockStatus, dialog and currentSelectDevice are shared by the click
 * handler, the scan callback and the Bluetooth callbacks, and mHandler carries scan timeouts, item
 * updates and firmware messages 11 to 13.
 */
package cn.torromex.appscomm.pedometer.view.ui.setting;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import cn.torromex.appscomm.pedometer.R;
import cn.torromex.appscomm.pedometer.bluetooth.BleCommandManager;
import cn.torromex.appscomm.pedometer.bluetooth.ProtocolConstants;
import cn.torromex.appscomm.pedometer.bluetooth.ble.BleResponse;
import cn.torromex.appscomm.pedometer.bluetooth.ble.command.BleCommand;
import cn.torromex.appscomm.pedometer.dfu.ConnectionController;
import cn.torromex.appscomm.pedometer.util.DeviceSettings;
import cn.torromex.appscomm.pedometer.util.DialogUtil;
import cn.torromex.appscomm.pedometer.util.Logger;
import cn.torromex.appscomm.pedometer.util.PageId;
import cn.torromex.appscomm.pedometer.view.nav.PageNavigator;
import cn.torromex.appscomm.pedometer.view.ui.BaseUI;
import cn.torromex.appscomm.pedometer.view.ui.custom.SettingFindDeviceItem;

import java.util.ArrayList;
import java.util.List;

/**
 * 设置－帮助－修复类型主界面
 */
public class SettingHelpFixTypeHomePageUI extends BaseUI {
    static final Class TAG = SettingHelpFixTypeHomePageUI.class;
    /**
     * Item views in layout order; init adds exactly five, and the item at position i shows and
     * selects bluetoothDevices.get(i).
     */
    List<SettingFindDeviceItem> SettingFindDeviceItems;
    //重新扫描控件
    private TextView tv_setting_fix_type_home_page_scan;
    //现在修复控件
    private TextView tv_setting_help_fix_type_home_page_fix_now;

    public SettingHelpFixTypeHomePageUI(Context mContext) {
        super(mContext);
    }

    @Override
    public PageId getID() {
        return PageId.SETTING_HELP_FIX_TYPE_HOME_PAGE;
    }

    @Override
    public void init() {
        middle = (ViewGroup) View.inflate(context, R.layout.ui_setting_help_fix_type_home_page, null);
        SettingFindDeviceItems = new ArrayList<SettingFindDeviceItem>();
        SettingFindDeviceItems.add((SettingFindDeviceItem) findViewById(R.id.sfdi_setting_help_fix_type_home_page_device1));
        SettingFindDeviceItems.add((SettingFindDeviceItem) findViewById(R.id.sfdi_setting_help_fix_type_home_page_device2));
        SettingFindDeviceItems.add((SettingFindDeviceItem) findViewById(R.id.sfdi_setting_help_fix_type_home_page_device3));
        SettingFindDeviceItems.add((SettingFindDeviceItem) findViewById(R.id.sfdi_setting_help_fix_type_home_page_device4));
        SettingFindDeviceItems.add((SettingFindDeviceItem) findViewById(R.id.sfdi_setting_help_fix_type_home_page_device5));
        tv_setting_fix_type_home_page_scan = (TextView) findViewById(R.id.tv_setting_fix_type_home_page_scan);
        tv_setting_help_fix_type_home_page_fix_now = (TextView) findViewById(R.id.tv_setting_help_fix_type_home_page_fix_now);
    }

    /**
     * 初始化页面数据
     */
    private void initData() {
        // 弹出开启蓝牙的对话框
        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        // This runs on every initData call, so each resume and each rescan shows the
        // enable-Bluetooth request again.
        context.startActivity(enableBtIntent);

        //初始化handler
        if (mHandler == null) {
            // Created once and then kept; a Handler built without a Looper is tied to the thread
            // running initData, and every later post and message on this page goes through it.
            mHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    switch (msg.what) {
                        // Firmware is downloaded: the connection is dropped and the DFU page opens
                        // with isRedoDFU and the selected device's name, so currentSelectDevice
                        // must be set when this message arrives.
                        case 11:
                        /*下载完固件，但还没进行升级，需进入升级页面*/
                            Logger.log(TAG, "下载固件成功...!!!");
                            DialogUtil.dismissLoading();
                            if (bundle == null) {
                                bundle = new Bundle();
                            }
                            bundle.putBoolean("isRedoDFU", true);
                            bundle.putString("dfuName", currentSelectDevice.getName());
                            Logger.log(TAG, "需要升级的设备是" + currentSelectDevice.getName());
                            ConnectionController.getInstance().disconnect();
                            PageNavigator.getInstance().open(SettingDFUUpdatingUI.class, bundle);
                            break;
                        // On a failed download, the loading dialog closes and a failure toast
                        // shows, while the page and its selection stay as they are.
                        case 12:
                            Logger.log(TAG, "下载固件失败...!!!");
                            DialogUtil.dismissLoading();
                            Toast.makeText(context, context.getString(R.string.s_public_failed), Toast.LENGTH_LONG).show();
                            break;
                        // While the download runs, the loading dialog shows the connect text until
                        // message 11 or 12 closes it.
                        case 13:
                            Logger.log(TAG, "下载固件中...!!!");
                            DialogUtil.showLoading(context, context.getString(R.string.s_public_connect));
                            break;
                    }
                }
            };
        }
        // The adapter is fetched once and reused for every start and stop of the scan.
        if (mBluetoothAdapter == null) {
            // Initializes a Bluetooth adapter. For API level 18 and above, get a reference to BluetoothAdapter through BluetoothManager.
            mBluetoothAdapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        }
        if (bluetoothDevices == null) {
            bluetoothDevices = new ArrayList<BluetoothDevice>();
        }

        // These lines reset the page for a fresh scan, clearing the list, item texts, check marks,
        // selection, shake flag, dialog reference and queued BLE commands, so nothing from the
        // last scan can still be chosen or answered.
        bluetoothDevices.clear();
        for (SettingFindDeviceItem item : SettingFindDeviceItems) {
            item.setText("");
        }
        cleanSelect();
        tv_setting_help_fix_type_home_page_fix_now.setText(R.string.s_setting_help_fix_type_fix_now);
        currentSelectDevice = null;
        shockStatus = false;
        dialog = null;
        BleCommandManager.getInstance().clearCommandQueue();
    }

    @Override
    public void setListener() {
        for (SettingFindDeviceItem item : SettingFindDeviceItems) {
            item.setOnClickListener(this);
        }
        tv_setting_fix_type_home_page_scan.setOnClickListener(this);
        tv_setting_help_fix_type_home_page_fix_now.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Clicks do nothing unless DeviceSettings reports Bluetooth ready, and every accepted
        // click first clears all check marks, so at most one item is checked afterwards.
        if (DeviceSettings.checkBluetoothReady(context, false)) {
            cleanSelect();
            // bluetoothDevices is created only in initData, so clicks before the first resume stop
            // here.
            if (bluetoothDevices == null) {
                return;
            }
            switch (v.getId()) {
                /********************************设备参数像片段*******************************************/
                case R.id.sfdi_setting_help_fix_type_home_page_device1:
                    Logger.log(TAG, "选择中设备1");
                    // Tapping an item with no device behind it, e.g. item 4 when only 3 were
                    // found, leaves everything unchecked and sends nothing.
                    if (bluetoothDevices.size() >= 1) {
                        SettingFindDeviceItems.get(0).setChecked(true);
                        currentSelectDevice = bluetoothDevices.get(0);
                        sendShock();
                        Logger.log(TAG, "选中device1 设备名:" + currentSelectDevice.getName() + " MAC:" + currentSelectDevice.getAddress());
                    }
                    break;
                case R.id.sfdi_setting_help_fix_type_home_page_device2:
                    Logger.log(TAG, "选择中设备2");
                    if (bluetoothDevices.size() >= 2) {
                        SettingFindDeviceItems.get(1).setChecked(true);
                        currentSelectDevice = bluetoothDevices.get(1);
                        sendShock();
                        Logger.log(TAG, "选中device2 设备名:" + currentSelectDevice.getName() + " MAC:" + currentSelectDevice.getAddress());
                    }
                    break;
                case R.id.sfdi_setting_help_fix_type_home_page_device3:
                    Logger.log(TAG, "选择中设备3");
                    if (bluetoothDevices.size() >= 3) {
                        SettingFindDeviceItems.get(2).setChecked(true);
                        currentSelectDevice = bluetoothDevices.get(2);
                        sendShock();
                        Logger.log(TAG, "选中device3 设备名:" + currentSelectDevice.getName() + " MAC:" + currentSelectDevice.getAddress());
                    }
                    break;
                case R.id.sfdi_setting_help_fix_type_home_page_device4:
                    Logger.log(TAG, "选择中设备4");
                    if (bluetoothDevices.size() >= 4) {
                        SettingFindDeviceItems.get(3).setChecked(true);
                        currentSelectDevice = bluetoothDevices.get(3);
                        sendShock();
                        Logger.log(TAG, "选中device4 设备名:" + currentSelectDevice.getName() + " MAC:" + currentSelectDevice.getAddress());
                    }
                    break;
                case R.id.sfdi_setting_help_fix_type_home_page_device5:
                    Logger.log(TAG, "选择中设备5");
                    if (bluetoothDevices.size() >= 5) {
                        SettingFindDeviceItems.get(4).setChecked(true);
                        currentSelectDevice = bluetoothDevices.get(4);
                        sendShock();
                        Logger.log(TAG, "选中device5 设备名:" + currentSelectDevice.getName() + " MAC:" + currentSelectDevice.getAddress());
                    }
                    break;

                /********************************底部片段*******************************************/
                case R.id.tv_setting_fix_type_home_page_scan:
                    Logger.log(TAG, "重新扫描");
                    // Rescanning reuses onResume, so it also clears the selection and asks again
                    // to enable Bluetooth.
                    onResume();
                    break;
                case R.id.tv_setting_help_fix_type_home_page_fix_now:
                    Logger.log(TAG, "现在修复");
                    // Scanning stops first. With a device selected, shockStatus is cleared before
                    // command 1 with argument 0 is queued, so a later SHAKE_ANSWERED only closes
                    // the loading dialog.
                    scanLeDevice(false);
                    if (currentSelectDevice != null) {
                        shockStatus = false;
                        BleCommandManager.getInstance().sendCommand(new BleCommand(this, 1, (byte)0));
                    } else {
                        Toast.makeText(context, context.getString(R.string.s_public_failed), Toast.LENGTH_LONG).show();
                    }
                    break;
            }
        }
    }

    @Override
    public void goBack() {
        // The scan stops before the page is left, and the app returns to SettingHelpFixTypeUI with
        // isReStartBroadcast set. An existing bundle is reused, so keys put earlier on this page,
        // such as isRedoDFU and dfuName, stay in it.
        scanLeDevice(false);
        if (bundle == null) {
            bundle = new Bundle();
        }
        bundle.putBoolean("isReStartBroadcast", true);
        PageNavigator.getInstance().open(SettingHelpFixTypeUI.class, bundle);
    }

    @Override
    public void onResume() {
        // initData must run before scanLeDevice(true), which uses mHandler and mBluetoothAdapter
        // created there.
        initData();
        scanLeDevice(true);
    }

    /**************************
     * 设备扫描方面
     ***************************/
    //扫描到的设备，最多显示5台
    List<BluetoothDevice> bluetoothDevices;
    //当前选中的device
    BluetoothDevice currentSelectDevice;
    //蓝牙适配器
    private BluetoothAdapter mBluetoothAdapter;
    //扫描时长
    private final int SCAN_TIMEOUT = 10 * 1000;
    //震动状态标识
    boolean shockStatus = false;
    //弹框
    AlertDialog dialog;

    /**
     * Only check marks change here; item texts, the device list and currentSelectDevice stay.
     */
    private void cleanSelect() {
        for (SettingFindDeviceItem item : SettingFindDeviceItems) {
            item.setChecked(false);
        }
    }

    /**
     * Order matters. Queued commands and the old connection are dropped and the new address is set
     * before queuing, so the commands go to the selected device, and shockStatus is set first so
     * its answer opens the confirm dialog. DeviceSettings.skipNextNameCheck is also set before the
     * new connection.
     */
    private void sendShock() {
        DialogUtil.showLoading(context, context.getString(R.string.s_public_connect), false);
        BleCommandManager.getInstance().clearCommandQueue();
        BleCommandManager.getInstance().disconnect();
        DeviceSettings.skipNextNameCheck = true;
        BleCommandManager.getInstance().setDeviceAddress(currentSelectDevice.getAddress());
        shockStatus = true;
        // The same command is queued three times; once the first answer has opened the dialog,
        // later answers find dialog set and are only logged.
        BleCommandManager.getInstance().sendCommand(new BleCommand(this, 1, (byte)1));
        BleCommandManager.getInstance().sendCommand(new BleCommand(this, 1, (byte)1));
        BleCommandManager.getInstance().sendCommand(new BleCommand(this, 1, (byte)1));
    }

    /**
     * With true, a scan starts only if DeviceSettings.checkGpsEnabled passes, and a stop is
     * scheduled SCAN_TIMEOUT (10 000 ms) later; each new start restarts that window. With false,
     * the scan stops at once.
     */
    final void scanLeDevice(final boolean enable) {
        if (enable) {
            Logger.log(TAG, "准备扫描设备...");
            if (DeviceSettings.checkGpsEnabled(true)) {
                // Stops scanning after a pre-defined scan period; an earlier scan's stop is dropped.
                mHandler.removeCallbacksAndMessages(null);
                // The removal above passes null, so it drops every pending runnable and message on
                // mHandler, including queued item-text updates and firmware messages 11 to 13, not
                // only the earlier stop.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        scanLeDevice(false);
                    }
                },SCAN_TIMEOUT);
                // Stopping with the same callback before starting makes a rescan during a running
                // scan begin anew.
                mBluetoothAdapter.stopLeScan(mLeScanCallback);
                mBluetoothAdapter.startLeScan(mLeScanCallback);
            }
        } else {
            Logger.log(TAG, "停止扫描...!!!");
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
        }
    }

    /**
     * This runs for each advertisement report; a device is kept only if its name is non-null, at
     * least 8 characters long and contains "ZeCircle2". Any exception inside ends the call without
     * a log.
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @SuppressLint("NewApi")
        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
            try {
                final String deviceName = device.getName();
                Logger.log(TAG, "扫描到的设备:" + deviceName + " mac:" + device.getAddress());
                if ((deviceName != null) && (deviceName.length() >= 8) && (deviceName.contains("ZeCircle2"))) {
                    // BluetoothDevice equality compares addresses, so repeated reports from one
                    // device are logged and skipped.
                    if (!bluetoothDevices.contains(device)) { // 添加至当前扫描到的设备清单
                        bluetoothDevices.add(device);
                        // The device is added before the size check. Devices one to five get items
                        // at indexes 0 to 4, while a sixth stays in the list with no item and
                        // stops the scan.
                        if (bluetoothDevices.size() < 6) {
                            Logger.log(TAG, "+++找到一个蓝牙设备:" + device.getAddress());
                            final int index = bluetoothDevices.size() - 1;
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // This runs later on the thread that created mHandler, since
                                    // item views are changed only there. The index is taken when
                                    // the device is added, as several may be added before this runs.
                                    SettingFindDeviceItem deviceItem = SettingFindDeviceItems.get(index);
                                    deviceItem.setText(deviceName);
                                }
                            });
                        } else {
                            scanLeDevice(false);
                        }
                    } else { //已经扫描到的设备
                        Logger.log(TAG, "找到一个相同的");
                    }
                }
            } catch (Exception e) {
                //quietly quit
                return;
            }
        }
    };

    @Override
    public void onBluetoothSuccessCallBack(Object object) {
        // Only a BleResponse carrying SHAKE_ANSWERED is handled; other successes are ignored and
        // leave any loading dialog showing.
        if (object instanceof BleResponse && ((BleResponse) object).getResultCode() == ProtocolConstants.SHAKE_ANSWERED) {
            if (shockStatus) {
                // dialog stays non-null until OK or Cancel is pressed, so more answers to the
                // queued commands open no second dialog.
                if (dialog == null) {
                    DialogUtil.dismissLoading();
                    dialog = DialogUtil.showConfirmDialog(context,
                            context.getString(R.string.s_setting_help_fix_type_home_page_confirm_shock),
                            new DialogUtil.DialogCallback() {
                                @Override
                                public void onClickOK() {
                                    // OK clears shockStatus and queues command 1 with argument 0
                                    // before SettingHelpFixTypeHomePageFixSNUI opens.
                                    shockStatus = false;
                                    BleCommandManager.getInstance().sendCommand(new BleCommand(SettingHelpFixTypeHomePageUI.this, 1, (byte)0));
                                    PageNavigator.getInstance().open(SettingHelpFixTypeHomePageFixSNUI.class);
                                    dialog = null;
                                }

                                @Override
                                public void onClickCancel() {
                                    // Cancel drops queued commands and the connection but leaves
                                    // shockStatus set and the item checked; picking a device again
                                    // repeats sendShock.
                                    BleCommandManager.getInstance().clearCommandQueue();
                                    BleCommandManager.getInstance().disconnect();
                                    Toast.makeText(context, context.getString(R.string.s_setting_help_fix_type_home_page_reselect_device),
                                            Toast.LENGTH_SHORT).show();
                                    dialog = null;
                                }
                            });
                } else {
                    Logger.log(TAG, "已经弹框提示了，此处不做处理...");
                }
            } else {
                // With shockStatus cleared, e.g. after Fix now or OK, the answer only closes the
                // loading dialog.
                DialogUtil.dismissLoading();
            }
        }
    }

    @Override
    public void onBluetoothFailedCallBack(Object object) {
        // Every failure, whatever the object, closes the loading dialog and shows the failure
        // toast; shockStatus, dialog and the selection are left unchanged.
        DialogUtil.dismissLoading();
        Toast.makeText(context, context.getString(R.string.s_public_failed), Toast.LENGTH_LONG).show();
    }
}
