/*
 * Lists up to four nearby Bluetooth LE devices whose names contain 53B and lets the user pick one
 * to repair. Each resume asks for Bluetooth and resets the list, the rows and the selection. It
 * then starts a ten-second scan; a Rescan tap calls onResume and does the same. The scan callback
 * appends each new device to bluetoothDevices and posts its text to the matching row through
 * mHandler, and tapping row i selects bluetoothDevices[i]. Fix now stops scanning, maps the chosen
 * name to a firmware type and starts a fetch. mHandler's messages then drive the loading dialog,
 * the failure toast or the move to the update page.
 */
package cn.torromex.appscomm.pedometer.view.ui.setting;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import cn.torromex.appscomm.pedometer.R;
import cn.torromex.appscomm.pedometer.dfu.ConnectionController;
import cn.torromex.appscomm.pedometer.firmware.PairingManager;
import cn.torromex.appscomm.pedometer.util.DialogUtil;
import cn.torromex.appscomm.pedometer.util.DeviceSettings;
import cn.torromex.appscomm.pedometer.util.Logger;
import cn.torromex.appscomm.pedometer.util.PageId;
import cn.torromex.appscomm.pedometer.view.nav.PageNavigator;
import cn.torromex.appscomm.pedometer.view.ui.BaseUI;
import cn.torromex.appscomm.pedometer.view.ui.custom.SettingFindDeviceItem;

import java.util.ArrayList;
import java.util.List;

public class SettingHelpFixTypeOTAUI extends BaseUI {

    /**
     * Class object passed to Logger so every log line from this page carries it.
     */
    static final Class TAG = SettingHelpFixTypeOTAUI.class;

    private TextView tv_setting_fix_ota_scan;
    private TextView tv_setting_help_fix_ota_fix_now;

    /**
     * One row per found device, filled in order; init adds four, so at most four devices are ever
     * shown.
     */
    List<SettingFindDeviceItem> SettingFindDeviceItems;
    /**
     * Devices found by the current scan in discovery order; index i is shown in row i and picked
     * by tapping row i.
     */
    List<BluetoothDevice> bluetoothDevices;
    /**
     * Scan length in milliseconds, so each scan stops itself after ten seconds.
     */
    private final int SCAN_TIMEOUT = 10000;
    private BluetoothAdapter mBluetoothAdapter;

    public SettingHelpFixTypeOTAUI(Context context) {
        super(context);
    }

    @Override
    public PageId getID() {
        return PageId.SETTING_HELP_FIX_TYPE_OTA;
    }

    @Override
    public void init() {
        middle = (ViewGroup) View.inflate(context, R.layout.ui_setting_help_fix_type_ota, null);
        SettingFindDeviceItems = new ArrayList<>();

        // The add order fixes the row index: device1 is index 0 through device4 at index 3,
        // matching the size checks in onClick.
        SettingFindDeviceItems.add((SettingFindDeviceItem) findViewById(R.id.sfdi_setting_help_fix_ota_device1));
        SettingFindDeviceItems.add((SettingFindDeviceItem) findViewById(R.id.sfdi_setting_help_fix_ota_device2));
        SettingFindDeviceItems.add((SettingFindDeviceItem) findViewById(R.id.sfdi_setting_help_fix_ota_device3));
        SettingFindDeviceItems.add((SettingFindDeviceItem) findViewById(R.id.sfdi_setting_help_fix_ota_device4));

        tv_setting_fix_ota_scan = (TextView) findViewById(R.id.tv_setting_fix_ota_scan);

        tv_setting_help_fix_ota_fix_now = (TextView) findViewById(R.id.tv_setting_help_fix_ota_fix_now);
    }

    private void initData() {
        // Asks the system to turn Bluetooth on; it is sent on every resume, so also on each Rescan
        // tap.
        Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        context.startActivity(enableIntent);

        // Created only once, so later resumes reuse it; a new scan drops the stop callback still
        // queued on it.
        if (mHandler == null) {
            mHandler = new Handler() {

                @Override
                public void handleMessage(Message msg) {
                    // 13 opens the loading dialog, 12 closes it and shows a failure toast, and 11
                    // closes it and moves on to the update page.
                    switch (msg.what) {
                        case 11:
                            Logger.log(TAG, "下载固件成功...!!!");
                            DialogUtil.dismissLoading();
                            // bundle may be null or may still hold values from earlier navigation;
                            // the two flags are added to it in place.
                            if (bundle == null) {
                                bundle = new Bundle();
                            }
                            bundle.putBoolean("isRedoDFU", true);
                            bundle.putString("dfuName", currentSelectDevice.getName());
                            Logger.log(TAG, "需要升级的设备是" + currentSelectDevice.getName());
                            // The current connection is dropped before the update page opens, and
                            // dfuName tells that page which device to update.
                            ConnectionController.getInstance().disconnect();
                            PageNavigator.getInstance().open(SettingDFUUpdatingUI.class, bundle);
                            break;
                        case 12:
                            Logger.log(TAG, "下载固件失败...!!!");
                            DialogUtil.dismissLoading();
                            Toast.makeText(context, context.getString(R.string.s_public_failed), Toast.LENGTH_LONG).show();
                            break;
                        case 13:
                            Logger.log(TAG, "下载固件中...!!!");
                            DialogUtil.showLoading(context, context.getString(R.string.s_public_connect));
                            break;
                    }
                }
            };
        }

        // The adapter and the list are created on the first resume and kept; only the list
        // contents are reset each time.
        if (mBluetoothAdapter == null)
            mBluetoothAdapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        if (bluetoothDevices == null)
            bluetoothDevices = new ArrayList<>();
        // Emptying the list together with blanking every row keeps row i and list index i in step
        // for the new scan.
        bluetoothDevices.clear();
        for (SettingFindDeviceItem settingFindDeviceItem : SettingFindDeviceItems)
            settingFindDeviceItem.setText("");
        cleanSelect();
        tv_setting_help_fix_ota_fix_now.setText(R.string.s_setting_help_fix_type_fix_now);
        // Any earlier choice is forgotten, so Fix now needs a fresh tap on a row after each
        // rescan.
        currentSelectDevice = null;
    }


    @Override
    public void setListener() {
        for (SettingFindDeviceItem settingFindDeviceItem : SettingFindDeviceItems)
            settingFindDeviceItem.setOnClickListener(this);
        tv_setting_fix_ota_scan.setOnClickListener(this);
        tv_setting_help_fix_ota_fix_now.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Every click, Rescan and Fix now included, is ignored while Bluetooth is not ready.
        if (!DeviceSettings.checkBluetoothReady(context, false))
            return;
        // All rows are unchecked first; a tap on a row with no device behind it leaves none
        // checked but keeps the previous currentSelectDevice.
        cleanSelect();
        if (bluetoothDevices == null)
            return;
        switch (v.getId()) {
            case R.id.sfdi_setting_help_fix_ota_device1:
                Logger.log(TAG, "选择中设备1");
                // The size check makes a tap on an empty row select nothing, e.g. with two devices
                // found, tapping row 3 changes no selection.
                if (bluetoothDevices.size() >= 1) {
                    SettingFindDeviceItems.get(0).setChecked(true);
                    currentSelectDevice = bluetoothDevices.get(0);
                    Logger.log(TAG, "选中device1 设备名:" + currentSelectDevice.getName() + " MAC:" + currentSelectDevice.getAddress());
                }
                break;
            case R.id.sfdi_setting_help_fix_ota_device2:
                Logger.log(TAG, "选择中设备2");
                if (bluetoothDevices.size() >= 2) {
                    SettingFindDeviceItems.get(1).setChecked(true);
                    currentSelectDevice = bluetoothDevices.get(1);
                    Logger.log(TAG, "选中device2 设备名:" + currentSelectDevice.getName() + " MAC:" + currentSelectDevice.getAddress());
                }
                break;
            case R.id.sfdi_setting_help_fix_ota_device3:
                Logger.log(TAG, "选择中设备3");
                if (bluetoothDevices.size() >= 3) {
                    SettingFindDeviceItems.get(2).setChecked(true);
                    currentSelectDevice = bluetoothDevices.get(2);
                    Logger.log(TAG, "选中device3 设备名:" + currentSelectDevice.getName() + " MAC:" + currentSelectDevice.getAddress());
                }
                break;
            case R.id.sfdi_setting_help_fix_ota_device4:
                Logger.log(TAG, "选择中设备4");
                if (bluetoothDevices.size() >= 4) {
                    SettingFindDeviceItems.get(3).setChecked(true);
                    currentSelectDevice = bluetoothDevices.get(3);
                    Logger.log(TAG, "选中device4 设备名:" + currentSelectDevice.getName() + " MAC:" + currentSelectDevice.getAddress());
                }
                break;
            case R.id.tv_setting_fix_ota_scan:
                Logger.log(TAG, "重新扫描");
                // Rescan goes through onResume, so the list and rows are reset and a new
                // ten-second scan starts.
                onResume();
                break;
            case R.id.tv_setting_help_fix_ota_fix_now:
                Logger.log(TAG, "现在修复");
                scanLeDevice(false);
                if (currentSelectDevice != null) {
                    // Loading is shown first, so the 12 sent below closes it again when no type
                    // name fits.
                    mHandler.sendEmptyMessage(13);
                    String zeCircleName = "";
                    // Only names containing 53B map to a firmware type; any other name fails at
                    // once through message 12.
                    if (currentSelectDevice.getName().contains("53B"))
                        zeCircleName = "ZeCircle2";
                    Logger.log(TAG, "选择的设备是 : " + zeCircleName);
                    if (TextUtils.isEmpty(zeCircleName)) {
                        mHandler.sendEmptyMessage(12);
                        return;
                    }
                    // mHandler is handed to the fetch together with the type name.
                    PairingManager.getInstance().fetchFirmwareForType(mHandler, zeCircleName, true);
                } else
                    Toast.makeText(context, context.getString(R.string.s_public_failed), Toast.LENGTH_LONG).show();
                break;
        }
    }

    @Override
    public void goBack() {
        scanLeDevice(false);
        if (bundle == null) {
            bundle = new Bundle();
        }
        // The flag travels to SettingHelpFixTypeUI, whose goBack reads it from its bundle and
        // restarts the broadcast.
        bundle.putBoolean("isReStartBroadcast", true);// 重新开启广播
        PageNavigator.getInstance().open(SettingHelpFixTypeUI.class, bundle);
    }

    @Override
    public void onResume() {
        // Order matters: initData creates mHandler and the adapter, and scanLeDevice(true) uses
        // both.
        initData();
        scanLeDevice(true);
    }

    /**
     * Unchecks every row; currentSelectDevice is left as it is.
     */
    private void cleanSelect() {
        for (SettingFindDeviceItem settingFindDeviceItem : SettingFindDeviceItems)
            settingFindDeviceItem.setChecked(false);
    }

    /**
     * The device behind the last successful row tap, or null; read by Fix now and by message 11.
     */
    BluetoothDevice currentSelectDevice;

    final void scanLeDevice(final boolean enable) {
        if (enable) {
            Logger.log(TAG, "准备扫描设备...");
            // With GPS off nothing is scanned and no stop is scheduled.
            if (!DeviceSettings.checkGpsEnabled(true))
                return;
            // Stops scanning after a pre-defined scan period; an earlier scan's stop is dropped.
            mHandler.removeCallbacksAndMessages(null);
            // Clearing the queue with null also discards any row-text posts or handler messages
            // not yet handled.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    scanLeDevice(false);
                }
            }, SCAN_TIMEOUT);
            // A scan already running with this callback is stopped first and then started again.
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
            mBluetoothAdapter.startLeScan(mLeScanCallback);
        } else {
            Logger.log(TAG, "停止扫描...!!!");
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
        }
    }

    /**
     * Called for each advertisement seen; it filters by name, records new devices and posts their
     * row text to mHandler.
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback =
            new BluetoothAdapter.LeScanCallback() {
                @SuppressLint("NewApi")
                @Override
                public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
                    try {
                        String name = device.getName();
                        Logger.log(TAG, "扫描到的设备:" + name + " mac:" + device.getAddress());
                        // Null names, names shorter than 8 characters and names lacking 53B are
                        // skipped, e.g. a 7-character name containing 53B is ignored.
                        if (name == null || name.length() < 8 || !name.contains("53B"))
                            return;
                        // BluetoothDevice equality compares addresses, so repeat advertisements
                        // from one device add nothing.
                        if (!bluetoothDevices.contains(device)) {
                            bluetoothDevices.add(device);
                            int deviceSize = bluetoothDevices.size();
                            // A device beyond the last row stops the scan without being shown.
                            if (deviceSize > SettingFindDeviceItems.size() || deviceSize <= 0) {
                                scanLeDevice(false);
                                return;
                            }
                            Logger.log(TAG, "+++找到一个蓝牙设备:" + device.getAddress());
                            // Row text is set through mHandler so the views change on the
                            // handler's thread, not on the scan callback's thread.
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // deviceSize was read right after add, so the third new device
                                    // gives size 3 and lands in row 2.
                                    int row = deviceSize - 1;
                                    String macAddress = device.getAddress();
                                    if (macAddress == null)
                                        macAddress = "";
                                    // Keeps the last five characters; for a 17-character
                                    // colon-separated address that is the last two octets with
                                    // their colon. Shorter addresses stay whole, and a null one
                                    // becomes blank.
                                    if (macAddress.length() >= 5)
                                        macAddress = macAddress.substring(macAddress.length() - 5, macAddress.length());
                                    // Row text is the device name, a dash and the address tail.
                                    String summary = name + "–" + macAddress;
                                    SettingFindDeviceItems.get(row).setText(summary);
                                }
                            });
                        } else {
                            Logger.log(TAG, "找到一个相同的");
                        }
                    } catch (Exception e) {
                    }
                }
            };
}
