/*
 * Receives the sent-status broadcast that sendSms attaches to each outgoing SMS. When the result
 * code is RESULT_OK, it reports success to the device with a ResultCommand of group 0xd4 and
 * result 0. Any other code is only logged, so the device gets no reply for a failed send; the
 * number from the KEY_PHONENUM extra is used only in the log.
 */
package cn.torromex.appscomm.pedometer.bluetooth;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.torromex.appscomm.pedometer.device.bluetooth.command.ResultCommand;
import cn.torromex.appscomm.pedometer.util.Logger;

class SmsSentReceiver extends BroadcastReceiver {
    final OtherFunction owner;

    SmsSentReceiver(OtherFunction other) {
        super();
        owner = other;
    }

    public void onReceive(Context context, Intent intent) {
        try {
            String phoneNumber = intent.getStringExtra("KEY_PHONENUM");

            switch (getResultCode()) {
                case Activity.RESULT_OK:
                    Logger.log(OtherFunction.logTag, "Send Message to " + phoneNumber +" success!");
                    ResultCommand r = new ResultCommand(new byte[]{(byte) 0xd4, (byte) 0});
                    owner.sendPacket(r);
                    break;
                default:
                    Logger.log(OtherFunction.logTag, "Send Message to " + phoneNumber +" fail!");
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
