/*
 * Runnable that checkGpsEnabled posts to the UI thread; it shows the open-GPS confirm dialog on
 * its activity and wires OK to the settings listener.
 */
package cn.torromex.appscomm.pedometer.util;

import android.app.Activity;

import cn.torromex.appscomm.pedometer.R;

final class GpsSettingsPrompt implements Runnable {

    final Activity activity;

    GpsSettingsPrompt(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        DialogUtil.showConfirmDialog(this.activity, R.string.s_public_open_gps_tip, new GpsSettingsClickListener(this));
    }

}
