/*
 * Finishes a firmware check started by checkFirmwareUpdate: on success it compares the freshly
 * parsed models with the device, and notify set to true lets any newer part start a download; on
 * failure it runs the check again.
 */
package cn.torromex.appscomm.pedometer.firmware;

import cn.torromex.appscomm.pedometer.callback.NetCallback;
import cn.torromex.appscomm.pedometer.util.DeviceSettings;
import cn.torromex.appscomm.pedometer.util.Logger;

class CheckFirmwareCallback extends NetCallback {
    final PairingManager owner;

    CheckFirmwareCallback(PairingManager owner) {
        this.owner = owner;
    }


    @Override
    public void onNetFinalResultCallBack(boolean success) {
        if (success) {
            owner.hasUpdateAvailable(DeviceSettings.deviceModels, false, true);
            return;
        }
        Logger.log(PairingManager.TAG, "检查下载固件失败,重新检查...!!!");
        // The counter lives on the owner and is shared. The first and second failures retry; the
        // third raises it to 3, resets it to 0 and stops.
        if (++owner.retryCount > 2) {
            owner.retryCount = 0;
            return;
        }
        Logger.log(PairingManager.TAG, "已下载固件次数:" + owner.retryCount);
        owner.checkFirmwareUpdate();
    }
}
