/*
 * Finishes a forced-upgrade firmware download. Success sets the device type's upgrade state to 2.
 * Failure retries through downloadForceUpgrade until the owner's shared retry counter passes 2; it
 * then resets the counter and sets state 3.
 */
package cn.torromex.appscomm.pedometer.firmware;

import cn.torromex.appscomm.pedometer.callback.NetCallback;
import cn.torromex.appscomm.pedometer.util.Logger;

class ForceUpgradeCallback extends NetCallback {
    final String deviceType;
    final PairingManager owner;

    ForceUpgradeCallback(PairingManager owner, String deviceType) {
        this.owner = owner;
        this.deviceType = deviceType;
    }


    @Override
    public void onNetFinalResultCallBack(boolean success) {
        if (success) {
            Logger.log(PairingManager.TAG, "绑定强制升级:下载固件成功,等待强制升级中...");
            owner.setUpgradeState(deviceType, 2);
            return;
        }
        // The first two failures retry; the third sets the counter to 3 and gives up.
        if (++owner.retryCount > 2) {
            owner.retryCount = 0;
            owner.setUpgradeState(deviceType, 3);
        } else {
            Logger.log(PairingManager.TAG, "已下载固件次数:" + owner.retryCount);
            owner.downloadForceUpgrade(deviceType);
        }
        Logger.log(PairingManager.TAG, "绑定强制升级:下载固件失败,重新下载...");
    }
}
