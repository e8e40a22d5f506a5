/*
 * Handles the server's reply for one date of a multi-date fetch: the nonzero rates become one
 * HeartRateRecord added to manager.minuteSamples, and the date is removed from manager.dates. The
 * callback that empties dates starts manager.fetchTask on a new thread. A failed request instead
 * clears manager.syncing and leaves its date in place, so the set never empties and the task does
 * not start.
 */
package cn.torromex.appscomm.pedometer.firmware;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import cn.torromex.appscomm.pedometer.callback.NetCallback;
import cn.torromex.appscomm.pedometer.model.HeartRateRecord;
import cn.torromex.appscomm.pedometer.util.Logger;

/**
 * Handles one date's rates, [{"time":"HH:mm","value":"<int>"}] (5-minute averages; "0" is
 * skipped). When the last date is in, FetchAllMinuteTask stores them all.
 */
class MinuteRatesCallback extends NetCallback {
    final HeartRateSyncManager manager;
    final String date;

    MinuteRatesCallback(HeartRateSyncManager manager, String date) {
        this.manager = manager;
        this.date = date;
    }

    @Override
    public void onNetHttpResultCallBack(int implErrorCode, String response) {
        if (implErrorCode != 0) {
            Logger.log(HeartRateSyncManager.TAG, "下载心率分钟数据失败(" + date + ")");
            manager.syncing = false;
            return;
        }
        try {
            JSONArray array = new JSONArray(response);
            StringBuilder values = new StringBuilder();
            int sum = 0;
            int count = 0;
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                String[] time = item.getString("time").split(":");
                int rate = item.getInt("value");
                if (rate != 0) {
                    // The slot is minutes since midnight divided by five: "13:47" gives
                    // (13*60+47)/5 = 165.
                    int slot = (Integer.parseInt(time[0]) * 60 + Integer.parseInt(time[1])) / 5;
                    values.append(count == 0 ? "" : ",").append(slot).append("&").append(rate);
                    sum += rate;
                    count++;
                }
            }
            if (count > 0) {
                // Integer average of the nonzero rates, so 70 and 75 give 72; flag 0 means not
                // uploaded.
                HeartRateRecord record = new HeartRateRecord(sum / count, date, 0);
                record.values = values.toString();
                manager.minuteSamples.add(record);
            }
        } catch (JSONException e) {
            Logger.log(HeartRateSyncManager.TAG, "心率分钟数据异常:" + e);
        }
        manager.dates.remove(date);
        if (manager.dates.isEmpty()) {
            new Thread(manager.fetchTask).start();
        }
    }
}
