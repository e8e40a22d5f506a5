/*
 * Calls its OtherFunction's sendVolume for every broadcast it receives, without reading the
 * intent; which broadcasts arrive depends on where it is registered.
 */
package cn.torromex.appscomm.pedometer.bluetooth;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * The phone's volume changed: tell the watch.
 */
class VolumeReceiver extends BroadcastReceiver {
    final OtherFunction owner;

    VolumeReceiver(OtherFunction other) {
        super();
        owner = other;
    }

    public void onReceive(Context context, Intent intent) {
        owner.sendVolume();
    }
}
