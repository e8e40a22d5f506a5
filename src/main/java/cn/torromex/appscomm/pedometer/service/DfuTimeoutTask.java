/*
 * Runs as a timer tick that counts while DFUUpdateService.isSending is set, and resets the count
 * when it is clear. After 21 ticks in a row, about 10.5 s at the 500 ms the log assumes, it clears
 * isSending, counts a timeout, disconnects and broadcasts a disconnect.
 */
package cn.torromex.appscomm.pedometer.service;

import java.util.TimerTask;

import cn.torromex.appscomm.pedometer.util.Logger;

class DfuTimeoutTask extends TimerTask {

    final DFUUpdateService service;

    DfuTimeoutTask(DFUUpdateService service) {
        this.service = service;
    }

    @Override
    public void run() {
        if (!DFUUpdateService.isSending) {
            service.timeoutTicks = 0;
        } else {
            Logger.log("service_timeout", "距离上次发送数据，已经用时:" + (service.timeoutTicks++ * 500 / 1000.0f) + "秒...!!!");
            if (service.timeoutTicks > 20) {
                DFUUpdateService.isSending = false;
                // Set to -2 rather than 0 before it is logged; the next tick with isSending clear
                // resets it to 0.
                service.timeoutTicks = -2;
                DFUUpdateService.timeoutCount++;
                Logger.log("service_timeout", "---发送的数据已超时(" + service.timeoutTicks + "秒)，超时次数是:" + DFUUpdateService.timeoutCount);
                service.disconnect();
                service.broadcastUpdate(DFUUpdateService.ACTION_GATT_DISCONNECTED, null);
            }
        }
    }
}
