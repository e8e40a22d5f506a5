package cn.torromex.appscomm.pedometer.bluetooth.ble;

/**
 * The outcome of a shake command: ProtocolConstants.SHAKE_ANSWERED, or the failed state.
 */
public class BleResponse {

    private final int resultCode;

    public BleResponse(int resultCode) {
        this.resultCode = resultCode;
    }

    public int getResultCode() {
        return resultCode;
    }
}
