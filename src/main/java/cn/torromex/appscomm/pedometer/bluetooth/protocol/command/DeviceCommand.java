/*
 * One command class for reading or setting any watch setting. The constructor passes group, code
 * and data through unchanged. handleResponse ignores sets and failed states, and for a successful
 * read switches on the group to copy the answer into DeviceData's static fields. BleCommandManager
 * calls it before the callback, so callers read DeviceData fresh. Groups without a case here, such
 * as battery or language, leave DeviceData unchanged. A body shorter than a case indexes out of
 * range; handleData turns that into RESULT_PARSE_ERROR, and fields already written stay written.
 */
package cn.torromex.appscomm.pedometer.bluetooth.protocol.command;

import java.nio.charset.StandardCharsets;

import cn.torromex.appscomm.pedometer.bluetooth.BleCommand;
import cn.torromex.appscomm.pedometer.bluetooth.DeviceData;
import cn.torromex.appscomm.pedometer.bluetooth.ProtocolConstants;
import cn.torromex.appscomm.pedometer.callback.BluetoothCallback;
import cn.torromex.appscomm.pedometer.util.ByteUtil;

/**
 * A read (CODE_READ) or set (CODE_SET) of one of the watch's settings; a read's answer is parsed
 * into DeviceData here. Layouts are in ProtocolConstants.
 */
public class DeviceCommand extends BleCommand {

    public DeviceCommand(BluetoothCallback channel, byte group, byte code, byte[] data) {
        super(channel, group, code, data);
    }

    @Override
    public int handleResponse(int state, byte[] d) {
        // A set's answer is only its result byte, so there is nothing to parse.
        if (state != 0 || getCode() != ProtocolConstants.CODE_READ) {
            return state;
        }
        switch (getGroup()) {
            case ProtocolConstants.GROUP_WATCH_ID:
                // The whole body is decoded, so the string is exactly as long as the body.
                DeviceData.watchId = new String(d, StandardCharsets.US_ASCII);
                break;
            case ProtocolConstants.GROUP_FIRMWARE_VERSION:
                DeviceData.firmwareVersion = new String(d, StandardCharsets.US_ASCII);
                break;
            case ProtocolConstants.GROUP_WATCH_FACE:
                DeviceData.dateFormat = d[0];
                DeviceData.timeFormat = d[1];
                DeviceData.batteryShow = d[2];
                DeviceData.lunarFormat = d[3];
                DeviceData.screenFormat = d[4];
                DeviceData.backgroundStyle = d[5];
                DeviceData.sportDataShow = d[6];
                DeviceData.usernameFormat = d[7];
                break;
            case ProtocolConstants.GROUP_GOALS:
                // The five u32 goals lie at offsets 0, 4, 8, 12 and 16, in the order of the answer
                // layout.
                DeviceData.goalStep = ByteUtil.readInt(d, 0, 4);
                DeviceData.goalDistance = ByteUtil.readInt(d, 4, 4);
                DeviceData.goalCalories = ByteUtil.readInt(d, 8, 4);
                DeviceData.goalSportTime = ByteUtil.readInt(d, 12, 4);
                DeviceData.goalSleep = ByteUtil.readInt(d, 16, 4);
                break;
            case ProtocolConstants.GROUP_INACTIVITY:
                DeviceData.inactivityAlertSwitch = d[0] != 0;
                // The cycle is a bit mask, bit 0 Monday to bit 6 Sunday; & 0xff keeps it within
                // 0–255.
                DeviceData.inactivityAlertCycle = d[1] & 0xff;
                DeviceData.inactivityAlertInterval = d[2] & 0xff;
                DeviceData.inactivityAlertStartHour = d[3];
                DeviceData.inactivityAlertStartMin = d[4];
                DeviceData.inactivityAlertEndHour = d[5];
                DeviceData.inactivityAlertEndMin = d[6];
                break;
            case ProtocolConstants.GROUP_CALORIES_TYPE:
                DeviceData.caloriesType = d[0];
                break;
            case ProtocolConstants.GROUP_SWITCHES:
                // The SWITCH_* indexes are also positions in the answer, so their order must match
                // the layout.
                DeviceData.pushCall = d[ProtocolConstants.SWITCH_CALL] != 0;
                DeviceData.pushMissedCall = d[ProtocolConstants.SWITCH_MISSED_CALL] != 0;
                DeviceData.pushSms = d[ProtocolConstants.SWITCH_SMS] != 0;
                DeviceData.pushEmail = d[ProtocolConstants.SWITCH_EMAIL] != 0;
                DeviceData.pushSocial = d[ProtocolConstants.SWITCH_SOCIAL] != 0;
                DeviceData.pushCalendar = d[ProtocolConstants.SWITCH_CALENDAR] != 0;
                DeviceData.pushAnti = d[ProtocolConstants.SWITCH_ANTI_LOST] != 0;
                break;
            case ProtocolConstants.GROUP_REMINDER_COUNT:
                DeviceData.reminderCount = d[0] & 0xff;
                break;
            case ProtocolConstants.GROUP_REMINDERS:
                // Cleared first so the list holds only this answer's records.
                DeviceData.reminders.clear();
                // Only whole 4-byte records are read: a 9-byte body yields 2 records, and its last
                // byte is ignored.
                for (int i = 0; i + 4 <= d.length; i += 4) {
                    DeviceData.reminders.add(new int[]{d[i] & 0xff, d[i + 1], d[i + 2], d[i + 3] & 0xff});
                }
                break;
            case ProtocolConstants.GROUP_VIBRATION:
                // The slot byte is used as the index into the 10-entry array; a slot outside 0–9
                // throws and becomes a parse error.
                DeviceData.vibrationModes[d[0]] = d[1];
                break;
        }
        return state;
    }
}
