/*
 * Handles the daily heart-rate list for HeartRateSyncManager. Each element's date can lower
 * manager.minDate, and each non-zero value becomes a HeartRateRecord in manager.samples. If any
 * records were collected, the save task runs on a new thread and the sync stays open. Otherwise
 * syncing is cleared and the range from minDate to maxDate is marked synced with type 2.
 */
package cn.torromex.appscomm.pedometer.firmware;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import cn.torromex.appscomm.pedometer.callback.NetCallback;
import cn.torromex.appscomm.pedometer.model.HeartRateRecord;
import cn.torromex.appscomm.pedometer.util.Logger;

class DailyRatesCallback extends NetCallback {
    final HeartRateSyncManager manager;

    DailyRatesCallback(HeartRateSyncManager manager) {
        this.manager = manager;
    }

    @Override
    public void onNetHttpResultCallBack(int implErrorCode, String response) {
        if (implErrorCode == 0) {
            try {
                JSONArray values = new JSONArray(response);
                if (values.length() > 0) {
                    for (int i = 0; i < values.length(); i++) {
                        JSONObject sampleObj = values.getJSONObject(i);
                        String date = sampleObj.getString("date");
                        String rate = sampleObj.getString("value");
                        // Dates are compared as strings, so the earliest one sorts first only
                        // while all dates share the same fixed-width layout. An empty minDate
                        // takes the first date seen.
                        if (TextUtils.isEmpty(manager.minDate) || date.compareTo(manager.minDate) < 0) {
                            manager.minDate = date;
                        }
                        // A value of "0" is skipped, so a list made only of zeros ends on the
                        // no-data branch.
                        if (!rate.equals("0")) {
                            HeartRateRecord sample = new HeartRateRecord(Integer.parseInt(rate), date, 0);
                            manager.samples.add(sample);
                        }
                    }
                    if (manager.samples.size() > 0) {
                        Logger.log(HeartRateSyncManager.TAG, "下载(心率 周月数据完成，总用时 : " + (System.currentTimeMillis() - manager.startTime) + ")");
                        // syncing stays true here; SaveRatesTask decides when it ends.
                        new Thread(manager.saveTask).start();
                    } else {
                        manager.syncing = false;
                        DataUploader.getInstance().markSynced(manager.minDate, manager.maxDate, 2, HeartRateSyncManager.TAG.getSimpleName());
                        Logger.log(HeartRateSyncManager.TAG, "没有周月数据,不需要保存到数据库,写标志(" + manager.minDate + "~" + manager.maxDate + ")");
                    }
                } else {
                    manager.syncing = false;
                    DataUploader.getInstance().markSynced(manager.minDate, manager.maxDate, 2, HeartRateSyncManager.TAG.getSimpleName());
                    Logger.log(HeartRateSyncManager.TAG, "没有周月数据,不需要保存到数据库,写标志(" + manager.minDate + "~" + manager.maxDate + ")");
                }
            } catch (JSONException e) {
                // A parse error ends the sync without marking the range as synced.
                manager.syncing = false;
                e.printStackTrace();
            }
        } else {
            Logger.log(HeartRateSyncManager.TAG, "下载心率周月数据失败，重新下载");
            // syncing is cleared first because fetchAverageRate returns at once while it is true.
            // The retry starts only if the network is reported available.
            manager.syncing = false;
            manager.fetchAverageRate();
        }
    }
}
