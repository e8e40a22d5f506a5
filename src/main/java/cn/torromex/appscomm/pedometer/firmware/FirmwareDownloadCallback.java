/*
 * Maps the final download result to a message on the parent FirmwareVersionCallback's handler: 11
 * on success, 12 on failure, and nothing when that handler is null.
 */
package cn.torromex.appscomm.pedometer.firmware;

import cn.torromex.appscomm.pedometer.callback.NetCallback;
import cn.torromex.appscomm.pedometer.util.Logger;

class FirmwareDownloadCallback extends NetCallback {
    final FirmwareVersionCallback parent;

    FirmwareDownloadCallback(FirmwareVersionCallback parent) {
        this.parent = parent;
    }

    @Override
    public void onNetFinalResultCallBack(boolean netResult) {
        Logger.log(PairingManager.TAG, (netResult ? "下载固件成功,马上升级...!!!" : "获取固件版本失败...!!!"));
        if (parent.handler != null) {
            parent.handler.sendEmptyMessage(netResult ? 11 : 12);
        }
    }
}
