/*
 * Reacts to the heart rate upload; a failure is only logged, so the dates stay unmarked and the
 * saved upload JSON stays pending.
 */
package cn.torromex.appscomm.pedometer.firmware;

import cn.torromex.appscomm.pedometer.callback.NetCallback;
import cn.torromex.appscomm.pedometer.util.Logger;

/**
 * Marks the posted dates ("d1,d2,") uploaded once the server has them.
 */
class UploadRatesCallback extends NetCallback {
    final HeartRateSyncManager manager;
    final String dates;

    UploadRatesCallback(HeartRateSyncManager manager, String dates) {
        this.manager = manager;
        this.dates = dates;
    }

    @Override
    public void onNetHttpResultCallBack(int implErrorCode, String response) {
        Logger.log(HeartRateSyncManager.TAG, "上传心率 code : " + implErrorCode + " dates : " + dates);
        if (implErrorCode == 0) {
            manager.dataStore.markUploaded(dates);
            // With uploaded true, saveRates ignores the JSON and stores empty text.
            DataUploader.getInstance().saveRates(null, true);
        }
    }
}
