package cn.torromex.appscomm.pedometer.bluetooth.ble.command;

import cn.torromex.appscomm.pedometer.bluetooth.ProtocolConstants;
import cn.torromex.appscomm.pedometer.bluetooth.ble.BleResponse;
import cn.torromex.appscomm.pedometer.callback.BluetoothCallback;

/**
 * Shakes the watch (on = 1) or stops it (on = 0): data [on]. Its caller gets a BleResponse,
 * SHAKE_ANSWERED once the watch has answered OK.
 */
public class BleCommand extends cn.torromex.appscomm.pedometer.bluetooth.BleCommand {

    private int state = -1;

    public BleCommand(BluetoothCallback channel, int len, byte on) {
        super(channel, ProtocolConstants.GROUP_SHAKE, ProtocolConstants.CODE_SET, new byte[]{on});
    }

    @Override
    public int handleResponse(int state, byte[] data) {
        this.state = state;
        return state;
    }

    @Override
    public Object getResponse() {
        return new BleResponse(state == 0 ? ProtocolConstants.SHAKE_ANSWERED : state);
    }
}
