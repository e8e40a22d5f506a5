/*
 * Watches BLE scan results for the device named in service.deviceName, or for its DFU-mode name
 * from ByteUtil.toDfuName. On a normal-name match it saves the MAC and name, stops scanning and
 * posts a connect task one second later. On a DFU-name match it may start a firmware check, then
 * stops scanning. The static scanState it sets is the value ScanTimeout later logs.
 */
package cn.torromex.appscomm.pedometer.service;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.text.TextUtils;

import cn.torromex.appscomm.pedometer.firmware.PairingManager;
import cn.torromex.appscomm.pedometer.util.ByteUtil;
import cn.torromex.appscomm.pedometer.util.DeviceSettings;
import cn.torromex.appscomm.pedometer.util.Logger;
import cn.torromex.appscomm.pedometer.util.Prefs;
import cn.torromex.appscomm.pedometer.view.ui.setting.SettingDFUResultUI;
import cn.torromex.appscomm.pedometer.view.ui.setting.SettingDFUUpdatingUI;

class DeviceScanner implements BluetoothAdapter.LeScanCallback {

    final BluetoothLeServiceNew service;

    DeviceScanner(BluetoothLeServiceNew service) {
        this.service = service;
    }

    @SuppressLint("NewApi")
    @Override
    public void onLeScan(final BluetoothDevice device, int rssi, final byte[] scanRecord) {
        try {

            // Set on every result, matching or not, so the state stays 2 until a match sets it to
            // 1 (0 is the failed state).
            BluetoothLeServiceNew.scanState = 2; // 表示正在扫描

            String deviceName = device.getName();
            // Recomputed on each callback from the current service.deviceName, so a name change
            // takes effect on the next result.
            String dfuDeviceName = ByteUtil.toDfuName(service.deviceName);
            Logger.log(BluetoothLeServiceNew.TAG, "需要找的设备是:(" + service.deviceName + " / " + dfuDeviceName + ") 扫描到的设备:" + deviceName + " mac:" + device.getAddress());

            // 搜索到的设备名 == 要搜索的设备名
            if (!TextUtils.isEmpty(deviceName) && service.deviceName.equals(deviceName)) {
                Logger.log(BluetoothLeServiceNew.TAG, "找到该设备了 设备名称是:" + service.deviceName  + " MAC:" + device.getAddress());

                BluetoothLeServiceNew.scanState = 1; // 表示扫描成功
                // 将搜索到的设备的mac保存起来
                BluetoothLeServiceNew.deviceMac = device.getAddress();
                // The MAC is kept both in the static deviceMac and under the "mac" preference key;
                // the name goes under "device_name".
                Prefs.put("mac", BluetoothLeServiceNew.deviceMac);

                Prefs.put("device_name", deviceName);
                // 通知服务停止扫描
                service.scanLeDevice(false);

                // 停止扫描后连接设备
                // 延时1000毫秒后连接设备
                service.handler.postDelayed(new ConnectTask(this), 1000);
            } else if (!TextUtils.isEmpty(deviceName) && dfuDeviceName.equals(deviceName)) {
                // 扫描到DFU在OTA升级模式下的设备了!!!
                Logger.log(BluetoothLeServiceNew.TAG, "找到要升级的设备 名称是:" + deviceName + " MAC:" + device.getAddress());

                // The name stays empty unless the DFU name contains "53B". An empty name skips the
                // firmware fetch, but the scan is still stopped below.
                String pairingName = "";

                if (deviceName.contains("53B")) {
                    pairingName = "ZeCircle2";
                }
                // 已经发现OTA升级设备 可以开始检查版本了
                if(!TextUtils.isEmpty(pairingName)) {

                    // Skips the fetch while an update or result screen is showing, so a DFU device
                    // seen during an update does not start another fetch.
                    if(DeviceSettings.currentUI.getClass() != SettingDFUUpdatingUI.class
                            && DeviceSettings.currentUI.getClass() != SettingDFUResultUI.class ) { // 只有不是DFU升级页面才检查版本
                        Logger.log(BluetoothLeServiceNew.TAG, "蓝牙扫描找到处于DFU状态的设备,准备检查版本............");
                        PairingManager.getInstance().fetchFirmwareForType(service.handler, pairingName, false);
                    }
                }
                // Runs whether or not a fetch was started, so any DFU-name match ends the scan.
                service.scanLeDevice(false);
            }
        } catch (Exception e) {
            // Any exception is printed and swallowed, so the scan callback keeps receiving
            // results.
            e.printStackTrace();
        }
    }
}
