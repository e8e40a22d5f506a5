package cn.torromex.appscomm.pedometer.callback;

/**
 * Result of a server call. HttpClient calls onNetHttpResultCallBack once, on the main thread, with
 * code 0 for success; onNetFinalResultCallBack is the second stage that callbacks hand on.
 */
public abstract class NetCallback {

    public void onNetHttpResultCallBack(int code, String body) {
    }

    public void onNetFinalResultCallBack(boolean ok) {
    }
}
