/*
 * Dialog callback that, when OK is pressed, opens the system location-source settings from the
 * prompt's activity with request code 666666, which comes back in that activity's result.
 */
package cn.torromex.appscomm.pedometer.util;

import android.content.Intent;
import android.provider.Settings;

class GpsSettingsClickListener implements DialogUtil.DialogCallback {

    final GpsSettingsPrompt gpsPrompt;

    GpsSettingsClickListener(GpsSettingsPrompt prompt) {
        this.gpsPrompt = prompt;
    }

    @Override
    public void onClickOK() {
        gpsPrompt.activity.startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 666666);
    }

}
