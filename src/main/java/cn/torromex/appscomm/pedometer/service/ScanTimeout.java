/*
 * Scan-timeout runnable: it logs the scan state and whether a device name is set. It stops the LE
 * scan only when the service has no device name; otherwise scanning goes on.
 */
package cn.torromex.appscomm.pedometer.service;

import android.text.TextUtils;

import cn.torromex.appscomm.pedometer.util.Logger;

class ScanTimeout implements Runnable {

    final BluetoothLeServiceNew service;

    ScanTimeout(BluetoothLeServiceNew service) {
        this.service = service;
    }

    @Override
    public void run() {
        Logger.log(BluetoothLeServiceNew.TAG, "超时:目前扫描状态是 : " + BluetoothLeServiceNew.scanState + "(0:扫描失败 1:扫描成功 2:扫描中)");
        Logger.log(BluetoothLeServiceNew.TAG, "deviceName : " + (service.deviceName != null));
        // Stops with the same callback object the scan was started with, so the adapter can match
        // and remove it.
        if (TextUtils.isEmpty(service.deviceName)) { // 没有设备名称时停止扫描

            service.bluetoothAdapter.stopLeScan(service.leScanCallback);
        }
    }
}
