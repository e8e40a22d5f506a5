/*
 * Scans for Bluetooth LE devices whose names contain the selected device type followed by '#',
 * shows up to four of them in fixed item views, and lets the user pick one to pair. onResume
 * resets the list and the UI through initData, then starts a scan that a posted timeout stops
 * after SCAN_TIMEOUT milliseconds. The scan callback appends each new device to bluetoothDevices
 * and posts a task to mHandler that writes its name into the first empty item. onClick relies on
 * that matching order, so item n is taken to show device n. If a scan ends with no device, Next
 * becomes Try Again and rescans. Otherwise Next stops the scan and opens the pair page with the
 * chosen device's MAC and name.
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
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.torromex.appscomm.pedometer.R;
import cn.torromex.appscomm.pedometer.util.BleCommander;
import cn.torromex.appscomm.pedometer.util.DeviceSettings;
import cn.torromex.appscomm.pedometer.util.Logger;
import cn.torromex.appscomm.pedometer.util.PageId;
import cn.torromex.appscomm.pedometer.view.nav.PageNavigator;
import cn.torromex.appscomm.pedometer.view.ui.BaseUI;
import cn.torromex.appscomm.pedometer.view.ui.custom.SettingFindDeviceItem;

import java.util.ArrayList;
import java.util.List;

 public class SettingConnFindDeviceUI extends BaseUI
{

    /**
     * Timeout in milliseconds: 20000 means a scan started by scanLeDevice(true) is stopped 20
     * seconds later.
     */
    private final int SCAN_TIMEOUT = 20000;
    @SuppressWarnings("rawtypes")
    static final Class TAG = SettingConnFindDeviceUI.class;

    private LinearLayout ll_setting_find_device;
    private TextView tv_setting_conn_findDevice_next;
    private TextView tv_setting_conn_find_device_cancel;
    private TextView tv_setting_conn_find_device_cannot_see;
    /**
     * The four item views in display order; index 0..3 here matches index 0..3 in
     * bluetoothDevices.
     */
    List<SettingFindDeviceItem> settingFindDeviceItems;
    /**
     * Devices in the order they were found; created and cleared in initData, so it is null until
     * the first onResume.
     */
    List<BluetoothDevice> bluetoothDevices;
    /**
     * When true, the Next button rescans instead of moving on; set when a scan stops with no
     * device found.
     */
    private boolean isTryAgain = false;
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Stays null until the user taps an item that already shows a name; reset by initData.
     */
    private BluetoothDevice currentSelectDevice;
    /**
     * Bound to the looper of the thread that constructs the page; it runs the scan timeout and the
     * item updates posted from the scan callback.
     */
    Handler mHandler = new Handler();
    public SettingConnFindDeviceUI(Context context)
    {
        super(context);
    }
    @Override
    public PageId getID()
    {
        return PageId.SETTING_CONNECT_FIND_DEVICE;
    }
    /** 初始化组件 */
    @Override
    public void init()
    {
        middle = (ViewGroup) View.inflate(context, R.layout.ui_setting_connect_find_device, null);
        ll_setting_find_device = (LinearLayout) findViewById(R.id.ll_setting_find_device);
        // The four items are added in a fixed order, and the callback fills them in that same
        // order, first empty slot first.
        settingFindDeviceItems = new ArrayList<SettingFindDeviceItem>();
        settingFindDeviceItems.add((SettingFindDeviceItem) findViewById(R.id.sfdi_setting_conn_find_device1));
        settingFindDeviceItems.add((SettingFindDeviceItem) findViewById(R.id.sfdi_setting_conn_find_device2));
        settingFindDeviceItems.add((SettingFindDeviceItem) findViewById(R.id.sfdi_setting_conn_find_device3));
        settingFindDeviceItems.add((SettingFindDeviceItem) findViewById(R.id.sfdi_setting_conn_find_device4));
        tv_setting_conn_find_device_cancel = (TextView) findViewById(R.id.tv_setting_conn_find_device_cancel);
        tv_setting_conn_find_device_cannot_see = (TextView) findViewById(R.id.tv_setting_conn_find_device_cannot_see);
        tv_setting_conn_findDevice_next = (TextView) findViewById(R.id.tv_setting_conn_findDevice_next);
    }

    @SuppressLint("NewApi")
    private void initData()
    {
        // Every call asks the system to turn Bluetooth on, even when it is already on.
        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        context.startActivity(enableBtIntent);
        // The adapter is fetched once and then reused on later resumes.
        if (mBluetoothAdapter == null)
        {
            BluetoothManager mBluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            mBluetoothAdapter = mBluetoothManager.getAdapter();
        }
        if (bluetoothDevices == null)
        {
            bluetoothDevices = new ArrayList<BluetoothDevice>();
        }
        // Devices and item texts are cleared together to keep them aligned; an empty text is what
        // marks a slot as free for the callback and as not selectable in onClick.
        bluetoothDevices.clear();
        for (SettingFindDeviceItem item : settingFindDeviceItems)
        {
            item.setText("");
        }
        cleanSelect();

        tv_setting_conn_findDevice_next.setText(R.string.s_public_next);
        tv_setting_conn_find_device_cannot_see.setVisibility(View.INVISIBLE);
        isTryAgain = false;

        currentSelectDevice = null;

        BleCommander.getInstance().prepare();
    }

    @Override
    public void setListener()
    {
        for (SettingFindDeviceItem item : settingFindDeviceItems)
        {
            item.setOnClickListener(this);
        }
        tv_setting_conn_find_device_cancel.setOnClickListener(this);
        tv_setting_conn_findDevice_next.setOnClickListener(this);
    }
    @Override
    public void onClick(View v)
    {
        // Every tap, Cancel included, first needs Bluetooth ready. Any checked item is then
        // cleared, so at most one item shows as checked.
        if (!DeviceSettings.checkBluetoothReady(context, false))
        {
            return;
        }
        cleanSelect();
        if (bluetoothDevices == null)
        {
            return;
        }
        switch (v.getId())
        {
        case R.id.sfdi_setting_conn_find_device1:
            // Both checks are needed because the name is written later through mHandler. A device
            // can already be in the list while its item is still blank, and tapping that blank
            // item selects nothing.
            if (bluetoothDevices.size() >= 1 && !TextUtils.isEmpty(settingFindDeviceItems.get(0).getText()))
            {
                settingFindDeviceItems.get(0).setChecked(true);
                currentSelectDevice = bluetoothDevices.get(0);
                Logger.log(TAG, "选中device1 设备名:" + currentSelectDevice.getName() + " MAC:" + currentSelectDevice.getAddress());
            }
            break;
        case R.id.sfdi_setting_conn_find_device2:
            if (bluetoothDevices.size() >= 2 && !TextUtils.isEmpty(settingFindDeviceItems.get(1).getText()))
            {
                settingFindDeviceItems.get(1).setChecked(true);
                currentSelectDevice = bluetoothDevices.get(1);
                Logger.log(TAG, "选中device2 设备名:" + currentSelectDevice.getName() + " MAC:" + currentSelectDevice.getAddress());
            }
            break;
        case R.id.sfdi_setting_conn_find_device3:
            if (bluetoothDevices.size() >= 3 && !TextUtils.isEmpty(settingFindDeviceItems.get(2).getText()))
            {
                settingFindDeviceItems.get(2).setChecked(true);
                currentSelectDevice = bluetoothDevices.get(2);
                Logger.log(TAG, "选中device3 设备名:" + currentSelectDevice.getName() + " MAC:" + currentSelectDevice.getAddress());
            }
            break;
        case R.id.sfdi_setting_conn_find_device4:
            if (bluetoothDevices.size() >= 4 && !TextUtils.isEmpty(settingFindDeviceItems.get(3).getText()))
            {
                settingFindDeviceItems.get(3).setChecked(true);
                currentSelectDevice = bluetoothDevices.get(3);
                Logger.log(TAG, "选中device4 设备名:" + currentSelectDevice.getName() + " MAC:" + currentSelectDevice.getAddress());
            }
            break;
        case R.id.tv_setting_conn_find_device_cancel:
            // Stopping also turns Next into Try Again if nothing has been found yet.
            scanLeDevice(false);
            break;
        case R.id.tv_setting_conn_findDevice_next:
            // Try Again restores the normal button state and starts a new scan, which also arms a
            // new timeout.
            if (isTryAgain)
            {
                isTryAgain = false;
                tv_setting_conn_findDevice_next.setText(R.string.s_public_next);
                tv_setting_conn_find_device_cancel.setVisibility(View.VISIBLE);
                tv_setting_conn_find_device_cannot_see.setVisibility(View.INVISIBLE);

                // 重新扫描设备
                scanLeDevice(true);
            }
            else
            {
                // The scan is stopped before the pair page opens, so no more results arrive while
                // pairing.
                scanLeDevice(false);
                if (currentSelectDevice != null)
                {
                    BleCommander.getInstance().prepare();

                    // The MAC goes to BleCommander and also, with the name, into the extras under
                    // the keys "mac" and "name" for the pair page.
                    BleCommander.getInstance().setAddress(currentSelectDevice.getAddress());
                    Bundle extras = new Bundle();
                    extras.putString("mac",currentSelectDevice.getAddress());
                    extras.putString("name",currentSelectDevice.getName());
                    PageNavigator.getInstance().open(SettingConnPairUI.class, extras);
                }
                else
                {
                    // Pressing Next with no device chosen runs a full reset and rescan through
                    // onResume.
                    onResume();
                }
            }
            break;
        }
    }

    @Override
    public void goBack()
    {
        PageNavigator.getInstance().open(SettingConnLightDeviceTipUI.class);
    }
    @Override
    public void onResume()
    {
        initData();
        scanLeDevice(true);
    }
    /**
     * 做一个空的选择
     */
    private void cleanSelect()
    {
        for (SettingFindDeviceItem item : settingFindDeviceItems)
        {
            item.setChecked(false);
        }
    }
    @SuppressWarnings("deprecation")
    final void scanLeDevice(final boolean enable)
    {
        if (enable)
        {
            Logger.log(TAG, "准备扫描设备...");
            // The scan starts only when checkGpsEnabled(true) returns true; otherwise nothing is
            // started and no timeout is armed.
            if(DeviceSettings.checkGpsEnabled(true)){
                // An earlier scan's timeout would stop this one early.
                mHandler.removeCallbacksAndMessages(null);
                // The timeout calls scanLeDevice(false), so a scan that finds nothing in 20 s ends
                // in the Try Again state.
                mHandler.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    { // 超时后停止扫描
                        scanLeDevice(false);
                        Logger.log(TAG, "扫描超时...");
                    }
                }, SCAN_TIMEOUT);
                mBluetoothAdapter.startLeScan(mLeScanCallback);
            }
        }
        else
        {
            Logger.log(TAG, "停止扫描...!!!");
            if (mBluetoothAdapter != null && mLeScanCallback != null)
            {
                mBluetoothAdapter.stopLeScan(mLeScanCallback);
            }
            // An empty list when stopping switches to the Try Again state, shows the "cannot see"
            // hint and hides Cancel.
            if (bluetoothDevices.size() == 0)
            {
                isTryAgain = true;
                tv_setting_conn_findDevice_next.setText(R.string.s_public_try_again);
                tv_setting_conn_find_device_cannot_see.setVisibility(View.VISIBLE);
                tv_setting_conn_find_device_cancel.setVisibility(View.INVISIBLE);
            }
        }
    }

    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback()
    {
        @SuppressLint("NewApi")
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord)
        {
            try
            {
                final String name = device.getName();
                Logger.log(TAG, "扫描到的设备:" + name + " mac:" + device.getAddress());
                // A device is accepted only if its name is longer than 8 characters and contains
                // the selected type plus '#'. For example, with the type set to "A", a name must
                // contain "A#".
                if (name != null && name.length() > 8)
                {
                    if (name.contains(DeviceSettings.selectedDeviceType + "#"))
                    {
                        // Repeated reports of a device already in the list are skipped, so each
                        // device takes one slot.
                        if (!bluetoothDevices.contains(device))
                        {
                            bluetoothDevices.add(device);
                            // After the add, a size of 1 to 4 gets an item slot. The fifth match
                            // is still added to the list but gets no slot, and its arrival stops
                            // the scan.
                            if (bluetoothDevices.size() < 5 && bluetoothDevices.size() > 0)
                            {
                                Logger.log(TAG, "+++找到一个蓝牙设备:" + device.getAddress());
                                // Item text is changed through mHandler rather than directly in
                                // the scan callback.
                                mHandler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        try
                                        {
                                            if (bluetoothDevices.size() > 0)
                                            {
                                                // The name captured for this device goes into the
                                                // first item whose text is still empty; if all four
                                                // are filled it is not shown.
                                                if (TextUtils.isEmpty(settingFindDeviceItems.get(0).getText()))
                                                {
                                                    settingFindDeviceItems.get(0).setText(name);
                                                }
                                                else if (TextUtils.isEmpty(settingFindDeviceItems.get(1).getText()))
                                                {
                                                    settingFindDeviceItems.get(1).setText(name);
                                                }
                                                else if (TextUtils.isEmpty(settingFindDeviceItems.get(2).getText()))
                                                {
                                                    settingFindDeviceItems.get(2).setText(name);
                                                }
                                                else if (TextUtils.isEmpty(settingFindDeviceItems.get(3).getText()))
                                                {
                                                    settingFindDeviceItems.get(3).setText(name);
                                                }
                                            }
                                        }
                                        catch (Exception e)
                                        {
                                            e.printStackTrace();
                                        }

                                    }
                                });

                            }
                            else
                                scanLeDevice(false);
                        }
                        else
                        {
                            Logger.log(TAG, "找到一个相同的");
                        }
                    }
                }
            }
            catch (Exception e)
            {
            }
        }
    };
}
