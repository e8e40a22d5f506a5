package cn.torromex.appscomm.pedometer.service;

import java.util.TimerTask;

import cn.torromex.appscomm.pedometer.bluetooth.BleCommandManager;
import cn.torromex.appscomm.pedometer.util.Logger;

/**
 * Every 500 ms: while an 8001 command waits for its 8002 answer, counts the ticks in connectState;
 * past TIMEOUT_TICKS the write is timed out and the command fails.
 */
class PollTask extends TimerTask {

    private static final int TIMEOUT_TICKS = 10;

    final BluetoothLeServiceNew service;

    PollTask(BluetoothLeServiceNew service) {
        this.service = service;
    }

    @Override
    public void run() {
        if (!BluetoothLeServiceNew.isWriting || ++service.connectState < TIMEOUT_TICKS) {
            return;
        }
        Logger.log(BluetoothLeServiceNew.TAG, "命令超时,设备没有回复...!!!");
        service.timedOutChannel = 0;
        service.connectState = 0;
        BluetoothLeServiceNew.responseErrorCount++;
        BluetoothLeServiceNew.isWriting = false;
        BleCommandManager.getInstance().timeoutCommand();
    }
}
