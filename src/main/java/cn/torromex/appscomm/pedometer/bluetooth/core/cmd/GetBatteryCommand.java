/*
 * Queues a CODE_READ frame for GROUP_BATTERY and stores the answered level in DeviceData before
 * the callback runs.
 */
package cn.torromex.appscomm.pedometer.bluetooth.core.cmd;

import cn.torromex.appscomm.pedometer.bluetooth.BleCommand;
import cn.torromex.appscomm.pedometer.bluetooth.DeviceData;
import cn.torromex.appscomm.pedometer.bluetooth.ProtocolConstants;
import cn.torromex.appscomm.pedometer.callback.BluetoothCallback;

/**
 * Reads the battery: data [value]; the answer [level %] goes to DeviceData.batteryLevel.
 */
public class GetBatteryCommand extends BleCommand {

    public GetBatteryCommand(BluetoothCallback channel, int len, int value) {
        super(channel, ProtocolConstants.GROUP_BATTERY, ProtocolConstants.CODE_READ, new byte[]{(byte) value});
    }

    @Override
    public int handleResponse(int state, byte[] data) {
        if (state == 0) {
            // Only set on success; & 0xff reads the byte as 0–255, so 0xC8 gives 200, not -56.
            DeviceData.batteryLevel = data[0] & 0xff;
        }
        return state;
    }
}
