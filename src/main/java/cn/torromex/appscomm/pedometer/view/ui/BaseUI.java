/*
 * Base for every page. The constructor opens the four stores on the given context. A subclass's
 * init must assign middle, because getMiddle and findViewById both read it. Every lifecycle,
 * title-bar, activity-result and Bluetooth hook defaults to an empty body, so a page overrides
 * only the ones it needs. PageNavigator calls init and setListener once per instance, then
 * setBundle and onResume on each open, and onPause and onDestroy when another page replaces it.
 */
package cn.torromex.appscomm.pedometer.view.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.torromex.appscomm.pedometer.callback.BluetoothCallback;
import cn.torromex.appscomm.pedometer.db.ReminderStore;
import cn.torromex.appscomm.pedometer.db.SleepStore;
import cn.torromex.appscomm.pedometer.db.SportCacheStore;
import cn.torromex.appscomm.pedometer.db.SportStore;
import cn.torromex.appscomm.pedometer.util.PageId;

/**
 * One page of the app. PageNavigator builds it once (init, setListener), shows its middle view
 * in the host activity and drives onResume / onPause / onDestroy; TitleBar and the host activity
 * hand it the title-bar taps, the back key and the activity's results.
 */
public abstract class BaseUI implements View.OnClickListener, BluetoothCallback {

    /**
     * When PageNavigator builds the page, this is the host activity.
     */
    public Context context;
    public Handler mHandler;
    protected ViewGroup middle;
    protected Bundle bundle;
    protected ReminderStore reminderDB;
    protected SportStore sportDB;
    protected SportCacheStore sportCacheDB;
    protected SleepStore sleepDB;

    public BaseUI(Context context) {
        this.context = context;
        reminderDB = new ReminderStore(context);
        sportDB = new SportStore(context);
        sportCacheDB = new SportCacheStore(context);
        sleepDB = new SleepStore(context);
    }

    /**
     * PageNavigator logs this value and passes it to its observers on every open.
     */
    public abstract PageId getID();

    public abstract void init();

    public ViewGroup getMiddle() {
        return middle;
    }

    public void setBundle(Bundle bundle) {
        this.bundle = bundle;
    }

    /**
     * Searches only this page's middle view, so it works only after init has inflated it.
     */
    public View findViewById(int id) {
        return middle.findViewById(id);
    }

    public Context getContext() {
        return context;
    }

    /**
     * Without an mHandler set by a subclass, this returns a new main-looper Handler on each call,
     * so posted work runs on the main thread.
     */
    public Handler getHandler() {
        return mHandler != null ? mHandler : new Handler(Looper.getMainLooper());
    }

    public void setListener() {
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    public void goBack() {
    }

    public void goToday() {
    }

    public void goWeek() {
    }

    public void goMonth() {
    }

    public void goMore() {
    }

    public void goNext() {
    }

    public void goSave(TextView save, TextView edit) {
    }

    public void goEdit(TextView save, TextView edit) {
    }

    public void onSendDataOver() {
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public void onBluetoothSuccessCallBack(Object command) {
    }

    @Override
    public void onBluetoothFailedCallBack(Object command) {
    }
}
