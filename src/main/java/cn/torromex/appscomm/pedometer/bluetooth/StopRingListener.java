/*
 * Button listener for the find-phone alert dialog; a click calls OtherFunction.stopRing to silence
 * the looping sound.
 */
package cn.torromex.appscomm.pedometer.bluetooth;

import android.content.DialogInterface;

class StopRingListener implements DialogInterface.OnClickListener {
    final OtherFunction owner;

    StopRingListener(OtherFunction other) {
        owner = other;
    }

    public void onClick(DialogInterface dialog, int which) {
        owner.stopRing();
    }
}
