package cn.torromex.appscomm.pedometer.callback;

/**
 * Told when a data sync with the watch ends.
 */
public interface SyncListener {

    void syncFinish(boolean success);
}
