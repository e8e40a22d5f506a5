package cn.torromex.appscomm.pedometer.firmware;

import cn.torromex.appscomm.pedometer.util.Logger;

/**
 * Runs on its own thread once every date's minute data is in: stores it and marks the range
 * synced.
 */
class FetchAllMinuteTask implements Runnable {
    final HeartRateSyncManager manager;

    FetchAllMinuteTask(HeartRateSyncManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        manager.dataStore.saveRates(manager.minuteSamples);
        manager.syncing = false;
        DataUploader.getInstance().markSynced(manager.minDate, manager.maxDate, 2, HeartRateSyncManager.TAG.getSimpleName());
        Logger.log(HeartRateSyncManager.TAG, "数据库(保存心率分钟数据完成 用时 : " + (System.currentTimeMillis() - manager.startTime) + ")");
    }
}
