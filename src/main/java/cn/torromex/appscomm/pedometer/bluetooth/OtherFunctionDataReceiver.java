/*
 * Passes device data to OtherFunction. For the one action it checks, it reads the byte-array
 * extra, logs it as hex and hands it to dispatchPacket for reassembly and handling. Every other
 * action on the GATT filter it is registered with is ignored.
 */
package cn.torromex.appscomm.pedometer.bluetooth;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.torromex.appscomm.pedometer.util.ByteUtil;
import cn.torromex.appscomm.pedometer.util.Logger;

class OtherFunctionDataReceiver extends BroadcastReceiver {
    final OtherFunction owner;

    OtherFunctionDataReceiver(OtherFunction other) {
        super();
        owner = other;
    }

    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        if ("com.mykronoz.zecircle2.ACTION_DATA_OTHER_FUNCTION_AVAILABLE"
                .equals(action)) {
            byte[] data = intent
                    .getByteArrayExtra("com.mykronoz.zecircle2.EXTRA_DATA");
            Logger.log(OtherFunction.logTag,"手环发送的数据:"+ ByteUtil.toHexString(data));
            owner.dispatchPacket(data);
        }
    }
}
