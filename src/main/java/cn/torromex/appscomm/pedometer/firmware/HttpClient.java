/*
 * Each request gets its own thread, which checks the URL and the network and then hands off to
 * connect. connect swaps the host from Prefs, adds the saved token, sends any POST body and turns
 * the response into a status string and text. The thread parses that pair into an int code and
 * posts it to the main looper, so the callback runs there once per call. The class keeps no state;
 * settings are read from Prefs on every call.
 */
package cn.torromex.appscomm.pedometer.firmware;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import cn.torromex.appscomm.pedometer.GlobalApp;
import cn.torromex.appscomm.pedometer.callback.NetCallback;
import cn.torromex.appscomm.pedometer.util.ByteUtil;
import cn.torromex.appscomm.pedometer.util.DeviceSettings;
import cn.torromex.appscomm.pedometer.util.Logger;
import cn.torromex.appscomm.pedometer.util.Prefs;

/**
 * Calls the vendor's HTTP API on a worker thread and reports once, on the main thread:
 * code 0 with the body (for "GET_FIRMWARE" the path of the saved zip), else the HTTP status, or
 * -1 for no network, an empty URL or an exception. Prefs "server_address" (e.g.
 * "http://127.0.0.1:34567"), when set, replaces the scheme and host of every URL.
 */
public class HttpClient {

    private static final Class TAG = HttpClient.class;
    /**
     * Created eagerly with the class; the constructor is private, so getInstance is the only way
     * to reach it.
     */
    private static HttpClient instance = new HttpClient();

    private HttpClient() {
    }

    public static HttpClient getInstance() {
        return instance;
    }

    public boolean isNetworkAvailable() {
        ConnectivityManager manager = (ConnectivityManager) GlobalApp.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * @param method "GET", "POST" (body sent as JSON) or "GET_FIRMWARE" (saved to appZipFile)
     * @param kind   unused
     */
    public void request(final String url, final JSONObject body, final String method, int kind, final NetCallback callback) {
        // A new thread for each call, with no pool; nothing can cancel it once started.
        new Thread(new Runnable() {
            @Override
            public void run() {
                int code;
                String text;
                try {
                    if (TextUtils.isEmpty(url) || !isNetworkAvailable()) {
                        code = -1;
                        text = "";
                    } else {
                        String[] result = connect(url, body, method);
                        // connect returns "0" for success and the HTTP status otherwise, so this
                        // parse only sees digits.
                        code = Integer.parseInt(result[0]);
                        text = result[1];
                    }
                } catch (Exception e) {
                    code = -1;
                    text = e.toString();
                }
                Logger.log(TAG, method + " " + url + " -> " + code);
                final int resultCode = code;
                final String resultText = text;
                // Every path above sets code and text, so the callback, which must not be null, is
                // posted exactly once.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onNetHttpResultCallBack(resultCode, resultText);
                    }
                });
            }
        }).start();
    }

    private String[] connect(String url, JSONObject body, String method) throws Exception {
        String server = (String) Prefs.get("server_address", 1);
        if (!TextUtils.isEmpty(server)) {
            url = url.replaceFirst("^[A-Za-z]+://[^/]+", server);
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            String token = (String) Prefs.get("token", 1);
            // Without a saved token, the request goes out with no Authorization header.
            if (!TextUtils.isEmpty(token)) {
                connection.setRequestProperty("Authorization", "Bearer " + token);
            }
            // Only POST sets a method and a body; GET and GET_FIRMWARE keep the connection's
            // default GET. A null body is sent as an empty JSON object.
            if ("POST".equals(method)) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write((body == null ? "{}" : body.toString()).getBytes("UTF-8"));
                }
            }
            // Sends the request if it has not gone yet, then waits for the status line.
            int status = connection.getResponseCode();
            // Any status outside 200 to 299 is passed through with the error body, or empty text;
            // a 404 reaches the callback as code 404.
            if (status / 100 != 2) {
                InputStream error = connection.getErrorStream();
                return new String[]{String.valueOf(status), error == null ? "" : new String(read(error), "UTF-8")};
            }
            if ("GET_FIRMWARE".equals(method)) {
                // Saved aside, then put in place whole: the app may fetch the zip twice at once
                // (the version is asked at connect and by the hourly check).
                File part = File.createTempFile("application", ".part", DeviceSettings.appZipFile.getParentFile());
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                    ByteUtil.copy(in, out);
                }
                // If the rename fails, the partial file is removed and the IOException reaches
                // request as code -1.
                if (!part.renameTo(DeviceSettings.appZipFile)) {
                    part.delete();
                    throw new IOException("can't save " + DeviceSettings.appZipFile);
                }
                return new String[]{"0", DeviceSettings.appZipFile.getAbsolutePath()};
            }
            return new String[]{"0", new String(read(connection.getInputStream()), "UTF-8")};
        } finally {
            // Runs on every return and throw, including the firmware path.
            connection.disconnect();
        }
    }

    /**
     * Reads the stream to its end and closes it, even when copying throws.
     */
    private static byte[] read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ByteUtil.copy(in, out);
        } finally {
            in.close();
        }
        return out.toByteArray();
    }
}
