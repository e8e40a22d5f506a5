package cn.torromex.appscomm.pedometer.bluetooth;

/**
 * Protocol bytes shared by the app and the watch: frame, groups, codes and limits.
 */
public class ProtocolConstants {

    // ---- watch link, commands and pushes ----

    /**
     * Frame, both ways: [FRAME_HEAD, group, code, lenLo, lenHi, data[len], FRAME_TAIL], len + 6
     * bytes, written in pieces of at most 20 bytes and joined again by the length field.
     * Code CODE_READ asks, code CODE_SET sets. Commands (mode 0) go to 8001 and the watch answers
     * on 8002 with the request's group and code: a read with its data (below), a set with one
     * result byte RESULT_OK / RESULT_FAIL / RESULT_PARSE_ERROR. Requests without data carry [0].
     * Mode 1 (MusicCommand, VolumeCommand, ResultCommand) goes to 8003 and gets no answer.
     * The watch's own requests come on 8004 in the same frame (handled by OtherFunction).
     * Multi-byte numbers are little-endian; text is ASCII (ids, versions, times) or UTF-8.
     */
    public static final byte FRAME_HEAD = 0x6F;
    public static final byte FRAME_TAIL = (byte) 0x8F;
    public static final byte CODE_READ = 0x70;
    public static final byte CODE_SET = 0x71;
    public static final byte RESULT_OK = 0;
    public static final byte RESULT_FAIL = 1;
    public static final byte RESULT_PARSE_ERROR = 2;

    /** Read: answer = watch ID (ASCII). */
    public static final byte GROUP_WATCH_ID = 0x02;
    /** Read: answer = firmware version (ASCII, "N..K..R..T.."). */
    public static final byte GROUP_FIRMWARE_VERSION = 0x03;
    /** Set: [yearLo, yearHi, month 1-12, day, hour, minute, second] (phone's local time). */
    public static final byte GROUP_TIME = 0x04;
    /** Read: answer = [battery %]. */
    public static final byte GROUP_BATTERY = 0x08;
    /** Set: [1 shake | 0 stop]; the watch vibrates until told to stop. */
    public static final byte GROUP_SHAKE = 0x0A;
    /**
     * Read: answer = [current language, OTA language, OTA language version (ASCII)...]. Set:
     * [language].
     */
    public static final byte GROUP_LANGUAGE = 0x0B;
    /** Set: [unit]. */
    public static final byte GROUP_UNIT = 0x0C;
    /** Set: [0]: factory reset. */
    public static final byte GROUP_RESET = 0x0D;
    /**
     * Read: answer = [A..H] (date, time 1=12h/2=24h, battery, lunar, screen, background, sport,
     * user name). Set: the same 8 bytes.
     */
    public static final byte GROUP_WATCH_FACE = 0x0E;
    /** Set: [1]: the watch answers, then restarts in firmware-update mode. */
    public static final byte GROUP_UPGRADE_MODE = 0x0F;
    /** Set: [gender, age, height cm u16, weight u16]. */
    public static final byte GROUP_USER_INFO = 0x30;
    /**
     * Read: answer = [step, distance, calories, sport time, sleep], each u32. Set: [GOAL_*, value
     * u32].
     */
    public static final byte GROUP_GOALS = 0x50;
    /** Set: [0]: delete the recorded sport / sleep data. */
    public static final byte GROUP_DELETE_SPORT = 0x53;
    public static final byte GROUP_DELETE_SLEEP = 0x55;
    /**
     * Read: answer = [switch 0/1, cycle (bit 0 Monday .. bit 6 Sunday), interval min, startHour,
     * startMin, endHour, endMin]. Set: the same 7 bytes.
     */
    public static final byte GROUP_INACTIVITY = 0x5E;
    /** Read: answer = [type] (1 = active + resting, 0 = active). Set: [type]. */
    public static final byte GROUP_CALORIES_TYPE = 0x60;
    /**
     * Set: [index, text...]: incoming call name (0), missed call name (2), time of the missed call
     * (3, ASCII yyyyMMdd'T'HHmmss).
     */
    public static final byte GROUP_CALL_PUSH = 0x70;
    /** Set: [field, text...]: SMS sender (0), body (1), time (2, ASCII yyyyMMdd'T'HHmmss). */
    public static final byte GROUP_SMS_PUSH = 0x71;
    /** Set: [type, value]: PhoneCommand with one of the types below. */
    public static final byte GROUP_PHONE = 0x72;
    /**
     * Read: answer = [call, missed call, SMS, email, social, calendar, anti-lost] (0/1). Set:
     * [SWITCH_*, 0/1].
     */
    public static final byte GROUP_SWITCHES = (byte) 0x90;
    /** Read: answer = [reminder count]. */
    public static final byte GROUP_REMINDER_COUNT = (byte) 0x91;
    /**
     * Read [count]: answer = count records [type, hour, minute, cycle (bit 0 Monday .. bit 6
     * Sunday)].
     */
    public static final byte GROUP_REMINDERS = (byte) 0x92;
    /** Set: [0]: pairing starts / ends. */
    public static final byte GROUP_BIND_START = (byte) 0x93;
    public static final byte GROUP_BIND_END = (byte) 0x94;
    /**
     * Read [slot]: answer = [slot, mode]. Set: [slot, mode]. Slot 2 call .. 7 calendar; mode 0
     * none, 2 single, 4/7 double.
     */
    public static final byte GROUP_VIBRATION = (byte) 0x95;

    /**
     * Watch requests on 8004 (OtherFunction): 0xd0/0x70 [0] play state? -> MusicCommand;
     * 0xd0/0x71 [0 play | 1 pause | 2 previous | 3 next] or [0x04, volume %]; 0xd1/0x71 [0 photo |
     * 2 camera link] -> ResultCommand; 0xd2/0x71 [0 ring | 1 stop]; 0xd4/0x71 [SMS code] + contact
     * name UTF-8 -> language read, SMS, ResultCommand [0xd4, 0].
     * Mode-1 groups: music (0xd0, MusicCommand code 0x70 = [0 playing | 1 paused] + track, or
     * [0xff]; VolumeCommand code 0x71 = [0x02, volume %]) and ResultCommand (code 0x71 = [request
     * group, result]).
     */
    public static final byte GROUP_MUSIC = (byte) 0xd0;
    public static final byte GROUP_RESULT = 0x01;

    /** PhoneCommand types; the value byte is a count (or 1). */
    public static final byte INCOMING_CALL_COUNT = 0;
    public static final byte MISSED_CALL_COUNT = 1;
    public static final byte SMS_COUNT = 2;
    public static final byte CALL_HANG_UP = 3;

    /** Goal and switch indexes of the set commands. */
    public static final byte GOAL_STEP = 0, GOAL_DISTANCE = 1, GOAL_CALORIES = 2, GOAL_SPORT_TIME = 3,
            GOAL_SLEEP = 4;
    public static final byte SWITCH_CALL = 0, SWITCH_MISSED_CALL = 1, SWITCH_SMS = 2, SWITCH_EMAIL = 3,
            SWITCH_SOCIAL = 4, SWITCH_CALENDAR = 5, SWITCH_ANTI_LOST = 6;

    /** Byte limits of pushed texts (names, SMS body, track name). */
    public static final int MAX_NAME_LENGTH = 32;
    public static final int MAX_CONTENT_LENGTH = 120;
    public static final int MAX_TRACK_NAME_LENGTH = 40;

    /** Result code of the BleResponse that a shake command's answer gives its caller. */
    public static final int SHAKE_ANSWERED = -6;

    // ---- data sync and firmware transfer ----

    /**
     * Sync: a read (CODE_READ) of one day's record, request data [day] with day 0 = today,
     * 1 = yesterday ... SYNC_DAYS - 1; the watch keeps that many days. Counters are little-endian.
     * Sport reply data (19 bytes): [day, yearLo, yearHi, month 1-12, dayOfMonth, steps u32,
     * distance u32 (m), calories u32 (cal, 1/1000 kcal), sport time u16 (min)].
     * Sleep reply data (7 bytes): [day, yearLo, yearHi, month 1-12, dayOfMonth, sleep u16 (min)],
     * the sleep that ended on that date. A day without records answers with zero counters.
     */
    public static final byte GROUP_SPORT_DAY = 0x52;
    public static final byte GROUP_SLEEP_DAY = 0x54;
    public static final int SYNC_DAYS = 7;
    public static final int SPORT_DAY_LENGTH = 19;
    public static final int SLEEP_DAY_LENGTH = 7;

    /**
     * Firmware transfer to the watch in update mode, on its own GATT link: control point
     * (WRITE + NOTIFY, descriptor 2902) and packet characteristic (WRITE_NO_RESPONSE).
     * Per file: control [DFU_OP_START, index, count, size u32 LE, file name UTF-8] -> reply;
     * the file in packets of DFU_PACKET_SIZE bytes (the last one shorter), each after the previous
     * write's callback; control [DFU_OP_END, CRC32 u32 LE of the file] -> reply (the watch checks
     * size and CRC). After the last file: control [DFU_OP_ACTIVATE] -> reply, then the watch
     * restarts under its normal name with the new firmware.
     * Replies are notified on the control point: [DFU_OP_REPLY, op, status].
     */
    public static final java.util.UUID DFU_SERVICE_UUID = java.util.UUID.fromString("0000a006-0000-1000-8000-00805f9b34fb");
    public static final java.util.UUID DFU_CONTROL_UUID = java.util.UUID.fromString("0000a001-0000-1000-8000-00805f9b34fb");
    public static final java.util.UUID DFU_PACKET_UUID = java.util.UUID.fromString("0000a002-0000-1000-8000-00805f9b34fb");
    public static final byte DFU_OP_START = 0x01;
    public static final byte DFU_OP_END = 0x02;
    public static final byte DFU_OP_ACTIVATE = 0x03;
    public static final byte DFU_OP_REPLY = 0x10;
    public static final byte DFU_STATUS_OK = 0x00;
    public static final byte DFU_STATUS_REJECTED = 0x01;
    public static final byte DFU_STATUS_CHECK_FAILED = 0x02;
    public static final int DFU_PACKET_SIZE = 20;

}
