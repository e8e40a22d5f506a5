/*
 * Unpacks a downloaded firmware archive and passes the outcome on to a wrapped callback's
 * onNetFinalResultCallBack. On success the response string goes to ByteUtil.unzip, and the files
 * now in DeviceSettings.filesDir are logged before true is reported. On failure the stored
 * firmware is deleted and false is reported.
 */
package cn.torromex.appscomm.pedometer.firmware;

import java.io.File;

import cn.torromex.appscomm.pedometer.callback.NetCallback;
import cn.torromex.appscomm.pedometer.util.ByteUtil;
import cn.torromex.appscomm.pedometer.util.DeviceSettings;
import cn.torromex.appscomm.pedometer.util.Logger;

class FirmwareUnzipCallback extends NetCallback {
    final PairingManager manager;
    final NetCallback callback;

    FirmwareUnzipCallback(PairingManager manager, NetCallback callback) {
        this.manager = manager;
        this.callback = callback;
    }

    @Override
    public void onNetHttpResultCallBack(int implErrorCode, String response) {
        if (implErrorCode == 0) {
            Logger.log(PairingManager.TAG, "下载固件成功(" + response + ") 现在进行解压");
            ByteUtil.unzip(response);
            File[] files = DeviceSettings.filesDir.listFiles();
            for (File file : files) {
                Logger.log(PairingManager.TAG, "file name : " + file.getName());
            }
            // Only the error code chooses between true and false; the unzip step itself does not
            // change the result passed on.
            callback.onNetFinalResultCallBack(true);
        } else {
            Logger.log(PairingManager.TAG, "下载固件失败...");
            ByteUtil.deleteFirmware();
            File[] files = DeviceSettings.filesDir.listFiles();
            Logger.log(PairingManager.TAG, "length2:" + files.length);
            callback.onNetFinalResultCallBack(false);
        }
    }
}
