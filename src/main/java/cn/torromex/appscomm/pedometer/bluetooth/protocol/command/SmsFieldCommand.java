/*
 * Builds an SMS push for the watch whose data is the field byte followed by that field's bytes,
 * using join, which SmsPayloadCommand also uses for call pushes.
 */
package cn.torromex.appscomm.pedometer.bluetooth.protocol.command;

import cn.torromex.appscomm.pedometer.bluetooth.BleCommand;
import cn.torromex.appscomm.pedometer.bluetooth.ProtocolConstants;
import cn.torromex.appscomm.pedometer.callback.BluetoothCallback;

/**
 * SMS push: data [field] + bytes (0 sender, 1 body, 2 time); len is the data length.
 */
public class SmsFieldCommand extends BleCommand {

    public SmsFieldCommand(BluetoothCallback channel, int len, byte field, byte[] bytes) {
        super(channel, ProtocolConstants.GROUP_SMS_PUSH, ProtocolConstants.CODE_SET, join(field, bytes));
    }

    /**
     * For example, first 1 and bytes {a, b} give {1, a, b}, and empty bytes give just {1}.
     */
    static byte[] join(byte first, byte[] bytes) {
        byte[] data = new byte[bytes.length + 1];
        data[0] = first;
        System.arraycopy(bytes, 0, data, 1, bytes.length);
        return data;
    }
}
