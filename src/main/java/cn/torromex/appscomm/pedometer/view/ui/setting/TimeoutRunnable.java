/*
 * Runs when no Bluetooth reply comes within the page's timeout: it hides the loading dialog, shows
 * a failure toast and posts REFRESH to the page's mHandler.
 */
package cn.torromex.appscomm.pedometer.view.ui.setting;

import android.widget.Toast;

import cn.torromex.appscomm.pedometer.R;
import cn.torromex.appscomm.pedometer.util.DialogUtil;
import cn.torromex.appscomm.pedometer.util.Logger;

class TimeoutRunnable implements Runnable {

    final SettingWatchFacesUI ui;

    TimeoutRunnable(SettingWatchFacesUI ui) {
        this.ui = ui;
    }

    @Override
    public void run() {
        DialogUtil.dismissLoading();
        Toast.makeText(ui.context, R.string.s_public_failed, Toast.LENGTH_SHORT).show();
        // REFRESH reverts the selection to the saved index.
        ui.mHandler.sendEmptyMessage(SettingWatchFacesUI.REFRESH);
        Logger.log(SettingWatchFacesUI.TAG, "超时到...");
    }

}
