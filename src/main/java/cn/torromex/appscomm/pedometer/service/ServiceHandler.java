package cn.torromex.appscomm.pedometer.service;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import cn.torromex.appscomm.pedometer.callback.NetCallback;
import cn.torromex.appscomm.pedometer.firmware.PairingManager;
import cn.torromex.appscomm.pedometer.util.ByteUtil;
import cn.torromex.appscomm.pedometer.util.Logger;
import cn.torromex.appscomm.pedometer.view.nav.PageNavigator;
import cn.torromex.appscomm.pedometer.view.ui.setting.SettingDFUUpdatingUI;

/**
 * The service's main-thread handler: runs its scan timeout and connect tasks, and gets the result
 * of the firmware check for a watch found in update mode (14 known, 12 failed).
 */
class ServiceHandler extends Handler {

    final BluetoothLeServiceNew service;

    ServiceHandler(BluetoothLeServiceNew service) {
        super(Looper.getMainLooper());
        this.service = service;
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what == 14) {
            // The watch is stuck in update mode: download its firmware and update it again.
            final String dfuName = ByteUtil.toDfuName(service.deviceName);
            Logger.log(BluetoothLeServiceNew.TAG, "设备处于升级模式,下载固件后重新升级 : " + dfuName);
            PairingManager.getInstance().downloadFirmware(new NetCallback() {
                @Override
                public void onNetFinalResultCallBack(boolean isSuccess) {
                    if (isSuccess) {
                        Bundle bundle = new Bundle();
                        bundle.putBoolean("isRedoDFU", true);
                        bundle.putString("dfuName", dfuName);
                        PageNavigator.getInstance().open(SettingDFUUpdatingUI.class, bundle);
                    }
                }
            });
        }
    }
}
