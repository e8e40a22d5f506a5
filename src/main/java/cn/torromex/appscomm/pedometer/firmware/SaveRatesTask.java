/*
 * Runs off the main thread after a daily-rate download. It records each sample's date in
 * manager.dates, saves manager.samples through the rate store and times the save. With dates
 * present it starts the minute-rate fetch and leaves syncing set; with none it clears syncing and
 * marks minDate to maxDate as synced with type 2.
 */
package cn.torromex.appscomm.pedometer.firmware;

import cn.torromex.appscomm.pedometer.model.HeartRateRecord;
import cn.torromex.appscomm.pedometer.util.Logger;

class SaveRatesTask implements Runnable {
    final HeartRateSyncManager manager;

    SaveRatesTask(HeartRateSyncManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        manager.startTime = System.currentTimeMillis();
        manager.dates.clear();
        for (HeartRateRecord sample : manager.samples) {
            manager.dates.add(sample.date);
        }
        manager.dataStore.saveRates(manager.samples);
        Logger.log(HeartRateSyncManager.TAG, "数据库(保存到心率周月完成 用时 : " + (System.currentTimeMillis() - manager.startTime) + ")");
        if (manager.dates.size() > 0) {
            manager.fetchAllMinuteRates();
        } else {
            manager.syncing = false;
            DataUploader.getInstance().markSynced(manager.minDate, manager.maxDate, 2, HeartRateSyncManager.TAG.getSimpleName());
            Logger.log(HeartRateSyncManager.TAG, "退出(没有心率 日数据,退出)");
        }
    }
}
