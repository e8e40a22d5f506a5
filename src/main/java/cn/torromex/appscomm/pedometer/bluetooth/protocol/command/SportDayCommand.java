/*
 * Asks the watch for one day's activity totals and parses the reply. The request carries the day
 * offset, and handleResponse checks that the reply echoes it before reading steps, distance,
 * calories, sport time and the date. readDate is shared with SleepDayCommand, whose replies use
 * the same date bytes.
 */
package cn.torromex.appscomm.pedometer.bluetooth.protocol.command;

import java.util.Locale;

import cn.torromex.appscomm.pedometer.bluetooth.BleCommand;
import cn.torromex.appscomm.pedometer.bluetooth.ProtocolConstants;
import cn.torromex.appscomm.pedometer.callback.BluetoothCallback;
import cn.torromex.appscomm.pedometer.util.ByteUtil;
import cn.torromex.appscomm.pedometer.util.Logger;

/**
 * 读取某一天的运动总数: day 0 = today, 1 = yesterday ... (layout in ProtocolConstants).
 */
public class SportDayCommand extends BleCommand {

    public final int day;
    /**
     * yyyy-MM-dd of the record, null until a valid reply is parsed.
     */
    public String date;
    public int step;
    public int distance;
    public int calories;
    public int sporttime;

    public SportDayCommand(BluetoothCallback channel, int day) {
        super(channel, ProtocolConstants.GROUP_SPORT_DAY, ProtocolConstants.CODE_READ, new byte[]{(byte) day});
        this.day = day;
    }

    @Override
    public int handleResponse(int state, byte[] data) {
        // A missing or short reply, or one for a different day, returns 1 and keeps every field as
        // it was, so date stays null after a first failure.
        if (data == null || data.length < ProtocolConstants.SPORT_DAY_LENGTH || data[0] != day) {
            Logger.log(SportDayCommand.class, "运动数据回复无效(第" + day + "天)");
            return 1;
        }
        // The fields follow the date: steps in bytes 5-8, distance in 9-12, calories in 13-16 and
        // sport time in 17-18.
        step = ByteUtil.readInt(data, 5, 4);
        distance = ByteUtil.readInt(data, 9, 4);
        calories = ByteUtil.readInt(data, 13, 4);
        sporttime = ByteUtil.readInt(data, 17, 2);
        date = readDate(data);
        return 0;
    }

    /**
     * The record's date from bytes 1-4 (year LE, month 1-12, day) as yyyy-MM-dd.
     */
    static String readDate(byte[] data) {
        // The masks read month and day as 0-255 rather than negative, and %02d pads them, so month
        // 3 prints as 03 and day 7 as 07.
        return String.format(Locale.US, "%04d-%02d-%02d", ByteUtil.readInt(data, 1, 2), data[3] & 0xFF, data[4] & 0xFF);
    }
}
