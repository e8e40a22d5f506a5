package cn.torromex.appscomm.pedometer.device.bluetooth.command;

import cn.torromex.appscomm.pedometer.bluetooth.BleCommand;
import cn.torromex.appscomm.pedometer.bluetooth.ProtocolConstants;

/**
 * Play state and track name for the watch (8003, no answer): head = data length (2 bytes,
 * little-endian), content = [0 playing | 1 paused] + track, or [0xff] without a track.
 */
public class MusicCommand extends BleCommand {

    public MusicCommand(byte[] head, byte[] content) {
        super(null, ProtocolConstants.GROUP_MUSIC, ProtocolConstants.CODE_READ, head, content);
    }
}
