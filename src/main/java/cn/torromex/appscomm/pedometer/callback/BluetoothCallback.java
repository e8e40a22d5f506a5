package cn.torromex.appscomm.pedometer.callback;

/**
 * Result of a command sent to the watch, delivered on the main thread once its reply is parsed.
 * The object is the command that was sent (or a BleResponse).
 */
public interface BluetoothCallback {

    void onBluetoothSuccessCallBack(Object command);

    void onBluetoothFailedCallBack(Object command);
}
