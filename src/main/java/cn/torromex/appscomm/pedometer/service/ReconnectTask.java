package cn.torromex.appscomm.pedometer.service;

/**
 * Tries the same watch again after a GATT 133 error.
 */
class ReconnectTask implements Runnable {

    final GattCallback callback;

    ReconnectTask(GattCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        callback.service.connectByAddress(BluetoothLeServiceNew.deviceMac);
    }
}
