package cn.torromex.appscomm.pedometer.device.bluetooth.command;

import cn.torromex.appscomm.pedometer.bluetooth.BleCommand;
import cn.torromex.appscomm.pedometer.bluetooth.ProtocolConstants;

/**
 * The app's answer to a watch request (8003, no answer): data = [request group, result].
 */
public class ResultCommand extends BleCommand {

    public ResultCommand(byte[] data) {
        super(null, ProtocolConstants.GROUP_RESULT, ProtocolConstants.CODE_SET,
                new byte[]{(byte) data.length, (byte) (data.length >> 8)}, data);
    }

    @Override
    public int handleResponse(int state, byte[] data) {
        return state;
    }
}
