package cn.torromex.appscomm.pedometer.bluetooth.protocol.command;

import cn.torromex.appscomm.pedometer.bluetooth.BleCommand;
import cn.torromex.appscomm.pedometer.bluetooth.ProtocolConstants;
import cn.torromex.appscomm.pedometer.callback.BluetoothCallback;

/**
 * Call push: data [index] + bytes (0 incoming call name, 2 missed call name, 3 time); len is the
 * data length.
 */
public class SmsPayloadCommand extends BleCommand {

    public SmsPayloadCommand(BluetoothCallback channel, int len, byte index, byte[] bytes) {
        super(channel, ProtocolConstants.GROUP_CALL_PUSH, ProtocolConstants.CODE_SET, SmsFieldCommand.join(index, bytes));
    }
}
