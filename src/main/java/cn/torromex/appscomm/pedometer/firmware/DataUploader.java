package cn.torromex.appscomm.pedometer.firmware;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Calendar;

import cn.torromex.appscomm.pedometer.GlobalApp;
import cn.torromex.appscomm.pedometer.callback.NetCallback;
import cn.torromex.appscomm.pedometer.db.SleepStore;
import cn.torromex.appscomm.pedometer.db.SportCacheStore;
import cn.torromex.appscomm.pedometer.db.SportStore;
import cn.torromex.appscomm.pedometer.model.SportCacheData;
import cn.torromex.appscomm.pedometer.model.SportData;
import cn.torromex.appscomm.pedometer.util.ByteUtil;
import cn.torromex.appscomm.pedometer.util.Logger;
import cn.torromex.appscomm.pedometer.util.Prefs;

/**
 * Sends synced data to the server and keeps, per data type (2 = heart rate), the last day synced
 * from it and the upload still pending.
 */
public class DataUploader {

    static final Class TAG = DataUploader.class;
    private static DataUploader instance = new DataUploader();
    private int syncType;

    private DataUploader() {
    }

    public static DataUploader getInstance() {
        return instance;
    }

    /**
     * After a watch sync: posts today's activity, then the heart rates not yet uploaded, then
     * fetches the heart rates from the server.
     */
    public void upload() {
        if (!HttpClient.getInstance().isNetworkAvailable()) {
            return;
        }
        String date = ByteUtil.formatDate(System.currentTimeMillis(), 2);
        // Today's totals as the Activity page adds them: the sync's cache plus any stored record.
        SportCacheData cache = new SportCacheStore(GlobalApp.getInstance()).queryByDate(date);
        SportData sportData = new SportStore(GlobalApp.getInstance()).queryByDate(date, 2);
        try {
            JSONObject json = new JSONObject();
            json.put("date", date);
            json.put("step", cache.step + (sportData == null ? 0 : Integer.parseInt(sportData.step)));
            json.put("calories", cache.calories + (sportData == null ? 0 : Integer.parseInt(sportData.calories)));
            json.put("distance", cache.distance + (sportData == null ? 0 : Integer.parseInt(sportData.distance)));
            json.put("sporttime", cache.sporttime + (sportData == null ? 0 : Integer.parseInt(sportData.sporttime)));
            json.put("sleep", new SleepStore(GlobalApp.getInstance()).getMinutes(date));
            Logger.log(TAG, "上传运动json : " + json);
            HttpClient.getInstance().request("https://api.example/v1/data/tracking/activities/daily", json, "POST", 101, new NetCallback() {
                @Override
                public void onNetHttpResultCallBack(int code, String result) {
                    Logger.log(TAG, "上传运动 code : " + code + " result : " + result);
                }
            });
        } catch (JSONException e) {
            Logger.log(TAG, "上传运动异常:" + e);
        }
        HeartRateSyncManager.getInstance().uploadRates();
        HeartRateSyncManager.getInstance().loadDateRange("https://api.example/v1/data/tracking/activities/daily/AVGRATE/");
    }

    /**
     * The pairing report: the bound watch from Prefs, with the time when withTime is set.
     */
    public JSONObject buildPairJson(JSONObject json, boolean withTime) throws JSONException {
        if (json == null) {
            json = new JSONObject();
        }
        json.put("account_id", Prefs.get("account_id", 1));
        json.put("watch_ID", Prefs.get("watch_ID", 1));
        json.put("device_name", Prefs.get("device_name", 1));
        json.put("device_type", Prefs.get("device_type", 1));
        json.put("device_version", Prefs.get("device_version", 1));
        json.put("mac", Prefs.get("mac", 1));
        if (withTime) {
            json.put("time", ByteUtil.formatTime(System.currentTimeMillis(), true));
        }
        return json;
    }

    public void setSyncType(int type) {
        syncType = type;
    }

    /**
     * @return "dateType&maxDate": the days to fetch ("/Nd", N days up to maxDate: from the last
     * synced day, at most 30) and today
     */
    public String queryRange(String url, int type, Class tag) {
        String today = ByteUtil.formatDate(System.currentTimeMillis(), 2);
        String last = (String) Prefs.get("synced_date_" + type, 1);
        int days = 30;
        if (!TextUtils.isEmpty(last)) {
            long diff = ByteUtil.toMillis(today, 2) - ByteUtil.toMillis(last, 2);
            days = (int) Math.min(30, Math.max(1, Math.round(diff / 86400000.0) + 1));
        }
        Logger.log(tag, "url : " + url + " 上次同步 : " + last + " 天数 : " + days);
        return "/" + days + "d&" + today;
    }

    /**
     * @return the first day of the range: maxDate less N - 1 days for dateType "/Nd"
     */
    public String queryMinDate(String dateType, String maxDate) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(ByteUtil.toMillis(maxDate, 2));
        calendar.add(Calendar.DAY_OF_MONTH, 1 - Integer.parseInt(dateType.replaceAll("\\D", "")));
        return ByteUtil.formatDate(calendar.getTimeInMillis(), 2);
    }

    public void markSynced(String minDate, String maxDate, int type, String tagName) {
        Logger.log(tagName, "已同步(" + minDate + "~" + maxDate + ")");
        Prefs.put("synced_date_" + type, maxDate);
    }

    /**
     * Keeps the upload JSON while it is pending; an uploaded one clears it.
     */
    public void saveRates(JSONObject json, boolean uploaded) {
        Prefs.put("upload_json_" + syncType, uploaded ? "" : json.toString());
    }
}
