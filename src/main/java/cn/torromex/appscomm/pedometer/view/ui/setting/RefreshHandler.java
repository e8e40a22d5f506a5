/*
 * Holds the page it was built with and, for REFRESH only, calls its refreshView so the highlighted
 * watch face falls back to the saved index; other message codes are dropped.
 */
package cn.torromex.appscomm.pedometer.view.ui.setting;

import android.os.Handler;
import android.os.Message;

/**
 * Turns the REFRESH message into refreshView on the UI thread.
 */
class RefreshHandler extends Handler {

    final SettingWatchFacesUI ui;

    RefreshHandler(SettingWatchFacesUI ui) {
        this.ui = ui;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case SettingWatchFacesUI.REFRESH:
                ui.refreshView();
                break;
            default:
                break;
        }
    }
}
