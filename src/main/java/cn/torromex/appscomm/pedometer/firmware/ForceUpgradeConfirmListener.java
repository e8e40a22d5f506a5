/*
 * Runs when the user confirms the forced-upgrade dialog. It shows a loading dialog and, if
 * Bluetooth is connected, requests the battery level, passing PairingManager as the Bluetooth
 * callback that handles the answer.
 */
package cn.torromex.appscomm.pedometer.firmware;

import android.widget.Toast;

import cn.torromex.appscomm.pedometer.R;
import cn.torromex.appscomm.pedometer.util.BleCommander;
import cn.torromex.appscomm.pedometer.util.DeviceSettings;
import cn.torromex.appscomm.pedometer.util.DialogUtil;
import cn.torromex.appscomm.pedometer.util.Logger;

class ForceUpgradeConfirmListener implements DialogUtil.DialogCallback {
    final PairingManager owner;

    ForceUpgradeConfirmListener(PairingManager owner) {
        this.owner = owner;
    }

    @Override
    public void onClickOK() {
        DialogUtil.showLoading(DeviceSettings.currentUI.getContext(), DeviceSettings.currentUI.getContext().getString(R.string.s_public_connect), false, false);
        if (BleCommander.getInstance().isConnected()) {
            Logger.log(PairingManager.TAG, "强制升级:获取电量");
            BleCommander.getInstance().getBattery(owner);
            return;
        }
        Logger.log(PairingManager.TAG, "强制升级:未连接蓝牙服务");
        // No battery request is sent without a connection, so the loading dialog must be closed
        // here.
        DialogUtil.dismissLoading();
        Toast.makeText(DeviceSettings.currentUI.getContext(), R.string.s_public_failed, Toast.LENGTH_LONG).show();
    }
}
