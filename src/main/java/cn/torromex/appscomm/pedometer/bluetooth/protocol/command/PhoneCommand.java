package cn.torromex.appscomm.pedometer.bluetooth.protocol.command;

import cn.torromex.appscomm.pedometer.bluetooth.BleCommand;
import cn.torromex.appscomm.pedometer.bluetooth.ProtocolConstants;
import cn.torromex.appscomm.pedometer.callback.BluetoothCallback;

/**
 * Call and SMS counts and the hang-up: data [type, value], type one of ProtocolConstants'
 * INCOMING_CALL_COUNT, MISSED_CALL_COUNT, SMS_COUNT, CALL_HANG_UP.
 */
public class PhoneCommand extends BleCommand {

    public PhoneCommand(BluetoothCallback channel, int len, byte type, byte value) {
        super(channel, ProtocolConstants.GROUP_PHONE, ProtocolConstants.CODE_SET, new byte[]{type, value});
    }
}
