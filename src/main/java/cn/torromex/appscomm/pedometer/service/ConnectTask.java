package cn.torromex.appscomm.pedometer.service;

/**
 * Connects to the watch the scan found (DeviceScanner saved its MAC).
 */
class ConnectTask implements Runnable {

    final DeviceScanner scanner;

    ConnectTask(DeviceScanner scanner) {
        this.scanner = scanner;
    }

    @Override
    public void run() {
        scanner.service.connectByAddress(BluetoothLeServiceNew.deviceMac);
    }
}
