/*
 * Requests the watch's language information. On a successful reply it writes the current language,
 * the OTA language and the OTA language version into DeviceData's static fields.
 */
package cn.torromex.appscomm.pedometer.device.bluetooth.firmware;

import java.nio.charset.StandardCharsets;

import cn.torromex.appscomm.pedometer.bluetooth.BleCommand;
import cn.torromex.appscomm.pedometer.bluetooth.DeviceData;
import cn.torromex.appscomm.pedometer.bluetooth.ProtocolConstants;
import cn.torromex.appscomm.pedometer.callback.BluetoothCallback;

/**
 * Reads the watch's languages: data [value]; the answer [current, OTA language, OTA language
 * version...] goes to DeviceData.
 */
public class FirmwareUpdateCommand extends BleCommand {

    public FirmwareUpdateCommand(BluetoothCallback channel, int len, int value) {
        super(channel, ProtocolConstants.GROUP_LANGUAGE, ProtocolConstants.CODE_READ, new byte[]{(byte) value});
    }

    @Override
    public int handleResponse(int state, byte[] data) {
        // Only state 0 is parsed, and that needs at least two bytes. Everything after byte 1 is
        // read as the ASCII version, which is empty for a two-byte reply. The state is returned
        // unchanged either way.
        if (state == 0) {
            DeviceData.currentLanguage = data[0] & 0xff;
            DeviceData.otaLanguage = data[1] & 0xff;
            DeviceData.otaLanguageVersion = new String(data, 2, data.length - 2, StandardCharsets.US_ASCII);
        }
        return state;
    }
}
