package cn.torromex.appscomm.pedometer.device.bluetooth.command;

import cn.torromex.appscomm.pedometer.bluetooth.BleCommand;
import cn.torromex.appscomm.pedometer.bluetooth.ProtocolConstants;
import cn.torromex.appscomm.pedometer.util.ByteUtil;

/**
 * The app's answer to a watch request (8003, no answer): data = [request group, result].
 */
public class ResultCommand extends BleCommand {

    public ResultCommand(byte[] data) {
        super(null, ProtocolConstants.GROUP_RESULT, ProtocolConstants.CODE_SET,
                ByteUtil.intToBytes(data.length, 2), data);
    }
}
