/*
 * Builds one framed command packet for the wearable, hands it to the BLE service and turns the
 * device's one-byte reply into a state code. The frame is laid out as head byte, group, code, two
 * payload bytes, the extra data bytes and then the tail byte. It is rebuilt from the current
 * fields on every send, getPacket or toString call. Subclasses fix group and code through the
 * constructors and may override handleResponse.
 */
package cn.torromex.appscomm.pedometer.bluetooth;

import cn.torromex.appscomm.pedometer.callback.BluetoothCallback;
import cn.torromex.appscomm.pedometer.service.BluetoothLeServiceNew;
import cn.torromex.appscomm.pedometer.util.ByteUtil;
import cn.torromex.appscomm.pedometer.util.Logger;

/**
 * 蓝牙命令基类
 */
public abstract class BleCommand {

    private byte header = ProtocolConstants.FRAME_HEAD;

    /**
     * Group and code fill frame bytes 1 and 2, and getGroup lets the receiver check which command
     * sits at the head of the queue.
     */
    private byte group;
    private byte code;
    /**
     * Exactly two bytes of this array are copied into the frame, so any payload that is set needs
     * at least two bytes.
     */
    private byte[] payload = new byte[2];

    private byte trailer = ProtocolConstants.FRAME_TAIL;

    /**
     * Overwritten by each buildPacket call, so it only holds the frame from the latest send,
     * getPacket or toString.
     */
    private byte[] packet;

    /**
     * Used only as the tag for log output.
     */
    public final Class ownerClass = BleCommandManager.class;

    private BluetoothCallback channel;

    // 发送模式：0-无数据构造；1-带数据构造，随命令交给服务
    private int mode;

    // extra data
    private byte[] extra;

    public BleCommand(BluetoothCallback channel, byte group, byte code) {
        this.channel = channel;
        this.group = group;
        this.code = code;
        // Extra stays unset here, yet buildPacket reads extra.length, so setExtra must run before
        // send, getPacket or toString.
        this.mode = 0;
    }

    /**
     * Mode 0 with its data: payload is the data length (2 bytes, little-endian), extra the data.
     */
    public BleCommand(BluetoothCallback channel, byte group, byte code, byte[] data) {
        this(channel, group, code);
        // For 300 data bytes the payload becomes {0x2C, 0x01}, because 300 & 0xFF is 0x2C and 300
        // >> 8 is 1.
        setPayload(new byte[]{(byte) data.length, (byte) (data.length >> 8)});
        setExtra(data);
    }

    public BleCommand(BluetoothCallback channel, byte group, byte code, byte[] payload, byte[] extra) {
        this.channel = channel;
        this.group = group;
        this.code = code;
        this.payload = payload;
        this.extra = extra;
        // The payload is stored as given, and mode 1 is passed to sendLargeData with the packet.
        this.mode = 1;
    }

    /**
     * 发送命令
     *
     * @param bluetoothService 服务
     */
    public void send(BluetoothLeServiceNew bluetoothService) {
        // With a null service nothing is built, logged or sent.
        if (bluetoothService != null) {
            buildPacket();
            Logger.log(ownerClass, "发送的命令 : " + ByteUtil.toHexString(packet));
            bluetoothService.sendLargeData(packet, mode);
        }
    }

    private void buildPacket() {
        // The six fixed bytes are head, group, code, two payload bytes and tail; with 3 extra
        // bytes the frame is 9 long and the tail lands at index 8.
        int length = extra.length + 6;
        packet = new byte[length];
        packet[0] = header;
        packet[1] = group;
        packet[2] = code;
        packet[length - 1] = trailer;
        System.arraycopy(payload, 0, packet, 3, 2);
        // copy extra data
        System.arraycopy(extra, 0, packet, 5, extra.length);
    }

    public byte[] getPacket() {
        buildPacket();
        return packet.length > 0 ? packet : null;
    }

    /**
     * Any byte other than the three known results leaves state at -1 and logs nothing.
     */
    public int parseResult(byte result) {
        int state = -1;
        switch (result) {
            case ProtocolConstants.RESULT_OK:
                state = 0;
                Logger.log(ownerClass, "修改返回 : 上一条命令执行成功!!!");
                break;
            case ProtocolConstants.RESULT_FAIL:
                state = 1;
                Logger.log(ownerClass, "修改返回 : 上一条命令执行失败!!!");
                break;
            case ProtocolConstants.RESULT_PARSE_ERROR:
                state = 2;
                Logger.log(ownerClass, "修改返回 : 上一条命令出错:协议解析错误!!!");
                break;
        }
        return state;
    }

    public int handleResponse(int state, byte[] responsePayload) {
        // The base version passes parseResult's state through unchanged and ignores the payload.
        return state;
    }

    public byte getGroup() {
        return group;
    }

    public byte getCode() {
        return code;
    }

    public void setPayload(byte[] payload) {
        this.payload = payload;
    }

    public byte[] getExtra() {
        return extra;
    }

    public void setExtra(byte[] extra) {
        this.extra = extra;
    }

    public BluetoothCallback getChannel() {
        return channel;
    }

    /**
     * What the channel's callback is handed once this command is done: the command itself.
     */
    public Object getResponse() {
        return this;
    }

    @Override
    public String toString() {
        // Goes through getPacket, so printing a command rebuilds its frame.
        return ByteUtil.toHexString(getPacket());
    }

}
