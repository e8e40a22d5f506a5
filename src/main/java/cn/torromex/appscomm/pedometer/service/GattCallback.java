/*
 * Turns GATT events into service state changes and broadcasts. Notifications are routed by
 * characteristic UUID. Write completions continue multi-packet sends through sendNextPacket. A
 * connect triggers service discovery, then a queue of notification entries, then a final
 * descriptor read. State is shared through static fields of BluetoothLeServiceNew and fields of
 * the service instance.
 */
package cn.torromex.appscomm.pedometer.service;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;

import cn.torromex.appscomm.pedometer.bluetooth.BleCommandManager;
import cn.torromex.appscomm.pedometer.util.ByteUtil;
import cn.torromex.appscomm.pedometer.util.DeviceSettings;
import cn.torromex.appscomm.pedometer.util.Logger;

/**
 * Receives GATT events for the service. Notifications are enabled one at a time from characteristicQueue,
 * and the connection counts as complete only once the final descriptor read comes back.
 */
class GattCallback extends BluetoothGattCallback {

    /**
     * Owning service; its gatt handle, queues and send helpers are used by every callback.
     */
    final BluetoothLeServiceNew service;

    GattCallback(BluetoothLeServiceNew service) {
        this.service = service;
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        // Events that arrive after resetConnection has cleared the gatt field are dropped.
        if(service.bluetoothGatt != null) {
            byte[] value = characteristic.getValue();
            if (BluetoothLeServiceNew.RESPONSE_CHARACTERISTIC_UUID.equals(characteristic.getUuid())) {// 设备返回结果
                Logger.log(BluetoothLeServiceNew.TAG, "<<<<<<<<<<获取到设备返回的数据(8002) : " + ByteUtil.toHexString(value));
                Logger.log(BluetoothLeServiceNew.TAG, " ");
                // Only a response longer than one byte resets responseErrorCount. A null, empty or
                // one-byte response still finishes the command below.
                if(value != null && value.length > 1) {
                    BluetoothLeServiceNew.responseErrorCount = 0;
                }

                // Any 8002 notification ends the in-flight 8001 command: it clears isWriting and
                // tells BleCommandManager to finish, so the next queued command can go.
                service.connectState = 0;
                BluetoothLeServiceNew.isWriting = false;
                BleCommandManager.getInstance().finishCommand();
                // 广播收到的数据
                service.sendBroadcastBytes("com.mykronoz.zecircle2.ACTION_DATA_AVAILABLE", value);
            } else if (BluetoothLeServiceNew.HEART_RATE_MEASUREMENT_UUID.equals(characteristic.getUuid())) {//设备发送过来心率通道
                Logger.log(BluetoothLeServiceNew.TAG, "<<<<<<<<<<获取到设备返回的数据(心率) : " + ByteUtil.toHexString(value));
                // Bit 0 of the flag byte (byte 0 of the value) picks a 16-bit or 8-bit rate. The
                // rate is always read from byte 1, so byte 0 is never part of it. For example, in
                // 8-bit mode the value {0x00, 0x48} gives 72.
                int flag = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
                int format = (flag & 0x01) != 0 ? BluetoothGattCharacteristic.FORMAT_UINT16
                        : BluetoothGattCharacteristic.FORMAT_UINT8;
                int heartRate = characteristic.getIntValue(format, 1);
                service.sendBroadcastInt("com.mykronoz.zecircle2.ACTION_GATT_REAL_TIME_HEART_RATE", heartRate);
            } else if (BluetoothLeServiceNew.NOTIFY_CHARACTERISTIC_UUID.equals(characteristic.getUuid())) {
                // 8004通道
                Logger.log(BluetoothLeServiceNew.TAG, "<<<<<<<<<<获取到设备返回的数据(8004) : " + ByteUtil.toHexString(value));
                // 8004 notifications are forwarded raw, with no effect on command state.
                service.sendBroadcastBytes("com.mykronoz.zecircle2.ACTION_DATA_OTHER_FUNCTION_AVAILABLE", value);
            }
        }
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // Read results are only logged; no caller uses them.
        Logger.log(BluetoothLeServiceNew.TAG, "==>>onCharacteristicRead(系统返回读回调)");
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // Write completions that arrive after the gatt field is cleared are ignored.
        if (service.bluetoothGatt == null) {
            return;
        }

        if(BluetoothLeServiceNew.COMMAND_CHARACTERISTIC_UUID.equals(characteristic.getUuid())) {//系统返回8001通道写回调
            Logger.log(BluetoothLeServiceNew.TAG, "==>>onCharacteristicWrite(系统返回8001通道写回调)");
            // When channel 0 has timed out, nothing more is sent here.
            if(service.isChannelTimeout(0)) {// 0号通道超时了
                // 超时直接返回
            }
            // A command longer than 20 bytes goes on with its next packet.
            else if (!service.sendNextPacket(0)) {
                // After the last 8001 packet, when sendAfterWrite is set, a one-byte 0x03 write to
                // 8002 follows. That write's completion is handled in the 8002 branch below.
                if(BluetoothLeServiceNew.sendAfterWrite) {
                    service.writeCommand(BluetoothLeServiceNew.MAIN_SERVICE_UUID, BluetoothLeServiceNew.RESPONSE_CHARACTERISTIC_UUID, (byte)0x03);
                }
            }
        }
        else if (BluetoothLeServiceNew.DATA_CHARACTERISTIC_UUID.equals(characteristic.getUuid())) {// 系统返回8003通道写回调
            // A timed-out channel 1 likewise stops here.
            if(service.isChannelTimeout(1)) {// 8003通道已经超时了
            }
            // The command is done only once its last packet is written.
            else if (!service.sendNextPacket(1)) {
                Logger.log(BluetoothLeServiceNew.TAG, "==>>onCharacteristicWrite(系统返回8003通道写回调)");
                // Unlike 8001, whose command ends when the 8002 response arrives, an 8003 command
                // ends as soon as its last packet is written.
                BleCommandManager.getInstance().finishCommand();
                service.sendBroadcastBytes("com.mykronoz.zecircle2.ACTION_DATA_OTHER_FUNCTION_WRITER", null);
            }
        }
        else if(BluetoothLeServiceNew.RESPONSE_CHARACTERISTIC_UUID.equals(characteristic.getUuid())) {// 系统返回8002通道写回调
            Logger.log(BluetoothLeServiceNew.TAG, "==>>onCharacteristicWrite(系统返回8002通道写回调)");
            // pendingBytes held back by isPendingSync are sent on channel 0 once an 8002 write
            // completes. The flag is cleared first so they go out only once.
            if(service.isPendingSync && service.pendingBytes != null) {
                service.isPendingSync = false;
                service.writeData(service.pendingBytes, 0);
            }
        }
    }

    @SuppressLint("NewApi")
    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        // A disconnect is handled whatever the status is, except 133, which is retried below.
        if (newState == BluetoothProfile.STATE_DISCONNECTED && status != 133) {
            Logger.log(BluetoothLeServiceNew.TAG, "xxxxxxxxxxxxx连接状态回调(state=" + status + " newState=" + newState + " 断开连接)");
            // Scan state 0 lets a later scan start from the failed state; resetConnection clears
            // the gatt handle that the other callbacks check.
            BluetoothLeServiceNew.scanState = 0;
            service.resetConnection();
            // 广播断开连接
            service.sendBroadcastBytes("com.mykronoz.zecircle2.ACTION_GATT_DISCONNECTED", null);
        } else if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
            // A connection counts only with GATT_SUCCESS. isServiceReady stays false until
            // onDescriptorRead.
            Logger.log(BluetoothLeServiceNew.TAG, "==>>1、连接状态回调(state=" + status + " newState=" + newState + " (已连接),准备发现服务...!!!)");

            // Clearing disconnecting and setting isConnected happen before the broadcast, so
            // receivers see the connected flags already set.
            BluetoothLeServiceNew.disconnecting = false;
            BluetoothLeServiceNew.isConnected = true;
            // 表示蓝牙没有连接完毕
            BluetoothLeServiceNew.isServiceReady = false;
            // connectState moves -10 here, -6 after discovery, and 0 on the first 8002 response.
            service.connectState = -10;
            // Only a successful connect clears the retry count.
            BluetoothLeServiceNew.connectRetryCount = 0; // 将上次重新连接次数清零
            // 广播获得连接
            service.sendBroadcastBytes("com.mykronoz.zecircle2.ACTION_GATT_CONNECTED", null);

            // 开启发现服务,onServicesDiscovered
            service.bluetoothGatt.discoverServices();
        } else if (status == 133) { // 重新连接 (133: GATT_ERROR)
            // Status 133 is retried whatever the new state; the platform reports a failed
            // connection attempt with it and STATE_DISCONNECTED. Other combinations are ignored
            // here.
            Logger.log(BluetoothLeServiceNew.TAG, "+++++++++++++连接状态回调(state=" + status + " newState=" + newState + " 未连接到设备,准备重新连接)");
            // The count grows with each 133 in a row, for example 3 after three failed attempts,
            // until a successful connect resets it.
            BluetoothLeServiceNew.scanState = 0;
            // 连接出错了
            BluetoothLeServiceNew.connectRetryCount++; // 表示重新连接次数+1
            Logger.log(BluetoothLeServiceNew.TAG, "重新连接次数 : " + BluetoothLeServiceNew.connectRetryCount);
            // 等3000毫秒后重新连接
            service.handler.postDelayed(new ReconnectTask(this), 3000);
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        // A failed discovery only logs; no notification is enabled and isServiceReady stays false.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            service.connectState = -6;

            try {
                // Waits 200 ms on the callback thread before building the queue; an interrupt is
                // printed and the setup goes on.
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // 服务发现成功
            Logger.log(BluetoothLeServiceNew.TAG, "==>>2、已发现服务(onServicesDiscovered),准备打开8002监听...!!!");
            // 清空链表
            service.characteristicQueue.clear();
            // 打开8002监听

            service.characteristicQueue.addLast(service.new NotifyEntry(BluetoothLeServiceNew.MAIN_SERVICE_UUID, BluetoothLeServiceNew.RESPONSE_CHARACTERISTIC_UUID));// 0
            // Order matters: entries are removed from the front in onDescriptorWrite, so the log
            // steps 3.1, 3.2 and 3.3 follow this order.
            service.characteristicQueue.addLast(service.new NotifyEntry(BluetoothLeServiceNew.DATA_SERVICE_UUID, BluetoothLeServiceNew.NOTIFY_CHARACTERISTIC_UUID));// 1 8004通道
            // The heart-rate entry is added only when supported, giving two or three entries.
            if(DeviceSettings.isHeartRateSupported()) {
                service.characteristicQueue.addLast(service.new NotifyEntry(BluetoothLeServiceNew.HEART_RATE_SERVICE_UUID, BluetoothLeServiceNew.HEART_RATE_MEASUREMENT_UUID));// 2 打开心率
            }
            // Starts the chain; each later entry is enabled from onDescriptorWrite.
            service.enableNotification();
        }
        else {
            // 异常待添加某些错误提示
            Logger.log(BluetoothLeServiceNew.TAG, "==>>onServicesDiscovered,有异常...!!!");
        }
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor,
                                  int status) {
        if (BluetoothLeServiceNew.CLIENT_CONFIG_UUID.equals(descriptor.getUuid())) {
            // With heart rate, three writes come back. Each removes the head entry: 3 to 2, then
            // enable; 2 to 1, then enable; 1 to 0, then read the descriptor. Without heart rate,
            // two writes do the same. The write status is not checked here.
            if(service.characteristicQueue != null && service.characteristicQueue.size() > 0) {
                BluetoothLeServiceNew.NotifyEntry entry = service.characteristicQueue.removeFirst();
                if(entry.serviceUuid.equals(BluetoothLeServiceNew.MAIN_SERVICE_UUID)) {
                    Logger.log(BluetoothLeServiceNew.TAG, "==>>3.1、已打开8001监听(onDescriptorWrite),准备打开其他功能监听...!!!");
                } else if(entry.serviceUuid.equals(BluetoothLeServiceNew.DATA_SERVICE_UUID)) {
                    Logger.log(BluetoothLeServiceNew.TAG, "==>>3.2、已打开其他功能监听(onDescriptorWrite)," + (DeviceSettings.isHeartRateSupported() ? "准备打开心率监听...!!!" : "准备发送Discovered广播...!!!"));
                } else if(entry.serviceUuid.equals(BluetoothLeServiceNew.HEART_RATE_SERVICE_UUID)) {
                    Logger.log(BluetoothLeServiceNew.TAG, "==>>3.3、已打开心率监听(onDescriptorWrite),准备发送Discovered广播...!!!");
                }
                if(service.characteristicQueue.size() > 0) {
                    service.enableNotification();
                }
                else {
                    // 所有监听已打开,读取描述符以完成连接
                    gatt.readDescriptor(descriptor);
                }
            } else {
                // A descriptor write with no queued entry is treated as a failed setup: the
                // connection is reset and a disconnect is broadcast.
                Logger.log(BluetoothLeServiceNew.TAG, "开启监听有问题,断开连接...");
                service.resetConnection(); // 将蓝牙连接置为未连接状态 表示设备还未连接
                service.sendBroadcastBytes("com.mykronoz.zecircle2.ACTION_GATT_DISCONNECTED", null);// 设备断开连接
            }
        }
        else {
            // 异常待添加某些错误提示
            Logger.log(BluetoothLeServiceNew.TAG, "==>>onDescriptorWrite,有异常...!!!");
        }
    }

    @Override
    public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        // Any client-config read, whatever its status, completes setup.
        if (BluetoothLeServiceNew.CLIENT_CONFIG_UUID.equals(descriptor.getUuid())) {
            // 表示蓝牙已经连接完毕
            BluetoothLeServiceNew.isServiceReady = true;
            Logger.log(BluetoothLeServiceNew.TAG, "==>>4、已经连接完毕(onDescriptorRead),发送Discovered广播...!!!");
            // The same event is broadcast both as services discovered and as a reconnect for the
            // DFU update.
            service.sendBroadcastBytes("com.mykronoz.zecircle2.ACTION_GATT_SERVICES_DISCOVERED", null);
            // 向DFU升级广播已经重新连接
            service.sendBroadcastBytes("com.mykronoz.zecircle2.DFU_UPDATE_RECONNECTED", null);

        }
        else {
            // 异常待添加某些错误提示
            Logger.log(BluetoothLeServiceNew.TAG, "==>>onDescriptorRead,有异常...!!!");
        }
    }
}
