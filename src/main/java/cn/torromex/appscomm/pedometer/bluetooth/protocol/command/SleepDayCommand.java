/*
 * Asks the watch for one day's sleep total and parses the reply. The request carries the day
 * offset, and handleResponse checks that the reply echoes it before reading the minutes and,
 * through SportDayCommand.readDate, the record's date.
 */
package cn.torromex.appscomm.pedometer.bluetooth.protocol.command;

import cn.torromex.appscomm.pedometer.bluetooth.BleCommand;
import cn.torromex.appscomm.pedometer.bluetooth.ProtocolConstants;
import cn.torromex.appscomm.pedometer.callback.BluetoothCallback;
import cn.torromex.appscomm.pedometer.util.ByteUtil;
import cn.torromex.appscomm.pedometer.util.Logger;

/**
 * 读取某一天的睡眠分钟数: day 0 = today, 1 = yesterday ... (layout in ProtocolConstants).
 */
public class SleepDayCommand extends BleCommand {

    public final int day;
    /**
     * yyyy-MM-dd of the record, null until a valid reply is parsed.
     */
    public String date;
    public int minutes;

    public SleepDayCommand(BluetoothCallback channel, int day) {
        super(channel, ProtocolConstants.GROUP_SLEEP_DAY, ProtocolConstants.CODE_READ, new byte[]{(byte) day});
        this.day = day;
    }

    @Override
    public int handleResponse(int state, byte[] data) {
        // A reply that is missing, shorter than SLEEP_DAY_LENGTH, or whose first byte is not the
        // requested day returns 1 and leaves minutes and date untouched; 0 means the reply was
        // parsed.
        if (data == null || data.length < ProtocolConstants.SLEEP_DAY_LENGTH || data[0] != day) {
            Logger.log(SleepDayCommand.class, "睡眠数据回复无效(第" + day + "天)");
            return 1;
        }
        // Bytes 5-6 hold the minutes, and bytes 1-4 hold the date.
        minutes = ByteUtil.readInt(data, 5, 2);
        date = SportDayCommand.readDate(data);
        return 0;
    }
}
