/*
 * Drives heart-rate sync through one shared instance. It fetches daily average rates for today's
 * date and the stored date type, saves them, then fetches minute data for each saved date;
 * uploadRates separately posts stored rates. The syncing flag is set by fetchAverageRate and
 * cleared by clearSyncing and by the ending paths of DailyRatesCallback and SaveRatesTask, so a
 * second fetch is refused until one of those runs. samples, dates, minDate and maxDate are shared
 * with those two classes, which read and write them directly.
 */
package cn.torromex.appscomm.pedometer.firmware;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import cn.torromex.appscomm.pedometer.db.RateStore;
import cn.torromex.appscomm.pedometer.model.HeartRateRecord;
import cn.torromex.appscomm.pedometer.util.ByteUtil;
import cn.torromex.appscomm.pedometer.util.Logger;

public class HeartRateSyncManager {
    static final Class TAG = HeartRateSyncManager.class;
    /**
     * Created eagerly when the class loads; the private constructor leaves getInstance as the only
     * way to reach it.
     */
    private static HeartRateSyncManager instance = new
            HeartRateSyncManager();

    /**
     * Daily records from the last average-rate response, cleared at the start of each fetch.
     */
    List<HeartRateRecord> samples = new ArrayList<>();
    List<HeartRateRecord> minuteSamples = new ArrayList<>();
    /**
     * Dates of the saved daily records, refilled by SaveRatesTask and read by fetchAllMinuteRates.
     */
    List<String> dates = new ArrayList<>();
    RateStore dataStore = RateStore.getInstance();
    /**
     * Guards against overlapping syncs; fetchAverageRate checks it and sets it.
     */
    boolean syncing = false;
    long startTime = 0;
    String minDate;
    String maxDate;
    private String dateType;
    Runnable saveTask = new SaveRatesTask(this);
    Runnable fetchTask = new FetchAllMinuteTask(this);

    private HeartRateSyncManager() {
    }

    public static HeartRateSyncManager getInstance() {
        return instance;
    }

    public void clearSyncing() {
        syncing = false;
    }

    public void loadDateRange(String url) {
        DataUploader.getInstance().setSyncType(2);
        String range = DataUploader.getInstance().queryRange(url, 2, TAG);
        // The range string holds the date type and the maximum date separated by '&'; for example,
        // "T&M" gives dateType "T" and maxDate "M". The minimum date comes from a separate query.
        dateType = range.split("&")[0];
        maxDate = range.split("&")[1];
        minDate = DataUploader.getInstance().queryMinDate(dateType, maxDate);
        Logger.log(TAG, "最小日期:" + minDate + " 最大日期:" + maxDate + " 日期类型:" + dateType);
        this.fetchAverageRate();
    }

    final void fetchAverageRate() {
        // Does nothing while a sync is running or when the network is unavailable, and the caller
        // gets no signal that the request was skipped.
        if (!syncing && HttpClient.getInstance().isNetworkAvailable()) {
            syncing = true;
            startTime = System.currentTimeMillis();
            samples.clear();
            minuteSamples.clear();
            // Calendar months count from 0, hence the +1. Month and day are padded to two digits,
            // so month index 2 becomes "03".
            String date = Calendar.getInstance().get(Calendar.YEAR) + "-" + ByteUtil.formatTwoDigits(Calendar.getInstance().get(Calendar.MONTH) + 1) + "-" + ByteUtil.formatTwoDigits(Calendar.getInstance().get(Calendar.DATE));
            fetchDailyRates("AVGRATE/", date, dateType);
        }
    }

    public void fetchDailyRates(String type, String date, String dateType) {
        // type, date and dateType are joined with no separator, so type must end in '/' as
        // "AVGRATE/" does.
        String url = "https://api.example/v1/data/tracking/activities/daily/" + type + date + dateType;
        HttpClient.getInstance().request(url, null, "GET", 101, new DailyRatesCallback(this));
    }

    final void fetchAllMinuteRates() {
        if (dates.size() > 0) {
            String[] temp = new String[dates.size()];
            // Iterates a snapshot of dates, so later changes to the list do not affect this round
            // of requests.
            String[] dates = this.dates.toArray(temp);
            this.minuteSamples.clear();
            for (String date : dates) {
                // One request is sent per date, and each MinuteRatesCallback is given its date.
                fetchMinuteRatesForDate(date);
            }
        }
    }

    final void fetchMinuteRatesForDate(String date) {
        String url = "https://api.example/v1/data/tracking/activities/minute/" +
                "AVGRATE/" + date;
        HttpClient.getInstance().request(url, null, "GET", 101, new MinuteRatesCallback(this, date));
    }

    public void uploadRates() {
        List<HeartRateRecord> rates = dataStore.loadRates();
        if (rates != null && rates.size() > 0) {
            try {
                JSONObject json = new JSONObject();
                JSONArray arr = new JSONArray();
                // Collects every record's date followed by a comma; for example, two records give
                // "d1,d2,". The result is passed to the upload callback.
                String dates = "";
                for (int i = 0; i < rates.size(); i++) {
                    HeartRateRecord sample = rates.get(i);
                    String[] values = sample.values
                            .split(",");
                    dates = dates + sample.date + ",";
                    for (String value : values) {
                        JSONObject item = new JSONObject();
                        // Each comma-separated value has the form "index&rate". For example, index
                        // 12 gives 12 * 5 * 60 * 1000 = 3,600,000 ms, one hour after the start of
                        // the record's day.
                        int minuteIndex = Integer.parseInt(value.split("&")[0]);
                        int rate = Integer.parseInt(value.split
                                ("&")[1]);
                        // each index is a 5-minute slot from the start of the day
                        String timeStr = ByteUtil.formatTime(ByteUtil.toMillis(sample.date, 2) + minuteIndex * 5 * 60 *
                                1000L, true);
                        // Begin and end are the same instant, so each item describes a single
                        // slot.
                        item.put("beginTime", timeStr);
                        item.put("endTime", timeStr);
                        item.put("avgRate", rate);
                        arr.put(item);
                    }
                }
                json.put("values", arr);
                // Stored locally with false before the POST is sent.
                DataUploader.getInstance().saveRates(json, false);
                Logger.log(TAG, "上传心率json : " + json.toString());
                postRates(json, dates);
            } catch (JSONException e) {
                Logger.log(TAG, "上传心率异常:" + e.toString());
            }
        }
    }

    private void postRates(JSONObject json, String dates) {
        String url = "https://api.example/v1/data/tracking/activities";
        HttpClient.getInstance().request(url, json, "POST", 101, new UploadRatesCallback(this, dates));
    }
}
