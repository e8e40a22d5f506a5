package cn.torromex.appscomm.pedometer.device.bluetooth.command;

import cn.torromex.appscomm.pedometer.bluetooth.BleCommand;
import cn.torromex.appscomm.pedometer.bluetooth.ProtocolConstants;

/**
 * The phone's music volume for the watch (8003, no answer): content = [0x02, volume %].
 */
public class VolumeCommand extends BleCommand {

    public VolumeCommand(byte[] head, byte[] content) {
        super(null, ProtocolConstants.GROUP_MUSIC, ProtocolConstants.CODE_SET, head, content);
    }
}
