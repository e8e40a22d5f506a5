/*
 * Forwards each music player broadcast this receiver gets to OtherFunction.handleMusicIntent,
 * printing and swallowing any exception so it does not propagate out of onReceive.
 */
package cn.torromex.appscomm.pedometer.bluetooth;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class MusicReceiver extends BroadcastReceiver {
    final OtherFunction owner;

    MusicReceiver(OtherFunction other) {
        super();
        owner = other;
    }

    public void onReceive(final Context context, final Intent intent) {
        try {
            owner.handleMusicIntent(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
