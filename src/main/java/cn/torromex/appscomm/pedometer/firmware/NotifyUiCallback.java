/*
 * Reports a successful firmware download, started by hasUpdateAvailable with notify set, to the
 * current screen as message 10, and marks that new firmware exists. A failed download changes
 * nothing.
 */
package cn.torromex.appscomm.pedometer.firmware;

import cn.torromex.appscomm.pedometer.callback.NetCallback;
import cn.torromex.appscomm.pedometer.util.DeviceSettings;
import cn.torromex.appscomm.pedometer.util.Logger;

class NotifyUiCallback extends NetCallback {
    final PairingManager owner;

    NotifyUiCallback(PairingManager owner) {
        this.owner = owner;
    }

    @Override
    public void onNetFinalResultCallBack(boolean success) {
        if (success) {
            if (DeviceSettings.currentUI.getHandler() != null) {
                Logger.log(PairingManager.TAG, "告诉当前UI有新固件更新...");
                DeviceSettings.currentUI.getHandler().sendEmptyMessage(10);
            }
            // Set whether or not the screen has a handler.
            DeviceSettings.hasNewFirmware = true;
        }
    }
}
