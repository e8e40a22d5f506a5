/*
 * Builds a CODE_SET frame for GROUP_LANGUAGE whose only data is the language as one byte; the
 * watch's result byte is handled by the base class.
 */
package cn.torromex.appscomm.pedometer.bluetooth.ble.command;

import cn.torromex.appscomm.pedometer.bluetooth.BleCommand;
import cn.torromex.appscomm.pedometer.bluetooth.ProtocolConstants;
import cn.torromex.appscomm.pedometer.callback.BluetoothCallback;

/**
 * Sets the watch's current language: data [language].
 */
public class FirmwareUpdateCommand extends BleCommand {

    public FirmwareUpdateCommand(BluetoothCallback channel, int len, int language) {
        // The cast keeps the low 8 bits, so 258 is sent as 2.
        super(channel, ProtocolConstants.GROUP_LANGUAGE, ProtocolConstants.CODE_SET, new byte[]{(byte) language});
    }
}
