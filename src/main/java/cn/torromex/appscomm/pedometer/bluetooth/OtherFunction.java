/*
 * Links a wrist device's extra functions to phone features. Device chunks arrive through
 * OtherFunctionDataReceiver into dispatchPacket, which rebuilds whole frames and passes them to
 * handleCommand. handleCommand then acts on the group byte: music control, volume, camera shutter,
 * find-phone ringing or an SMS quick reply. Player broadcasts reach handleMusicIntent, which
 * records track and play state and reports them through the throttled sendSongName, so music
 * commands are answered by that report rather than by a ResultCommand. start registers the four
 * receivers and creates audioManager and musicCommandIntent, which the music paths use; stop
 * unregisters them. All state lives in one eagerly created singleton.
 */
package cn.torromex.appscomm.pedometer.bluetooth;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Vibrator;
import android.provider.ContactsContract;
import android.telephony.SmsManager;
import android.text.TextUtils;

import cn.torromex.appscomm.pedometer.GlobalApp;
import cn.torromex.appscomm.pedometer.R;
import cn.torromex.appscomm.pedometer.callback.BluetoothCallback;
import cn.torromex.appscomm.pedometer.device.bluetooth.command.MusicCommand;
import cn.torromex.appscomm.pedometer.device.bluetooth.command.ResultCommand;
import cn.torromex.appscomm.pedometer.device.bluetooth.command.VolumeCommand;
import cn.torromex.appscomm.pedometer.device.bluetooth.firmware.FirmwareUpdateCommand;
import cn.torromex.appscomm.pedometer.util.ByteUtil;
import cn.torromex.appscomm.pedometer.util.DeviceSettings;
import cn.torromex.appscomm.pedometer.util.Logger;
import cn.torromex.appscomm.pedometer.util.Prefs;
import cn.torromex.appscomm.pedometer.service.BluetoothLeServiceNew;

import java.util.Arrays;

/**
 * Implements BluetoothCallback so the command sent for an SMS quick reply can report back into
 * onBluetoothSuccessCallBack.
 */
public class OtherFunction implements BluetoothCallback {

    static final Class logTag = OtherFunction.class;
    /**
     * Created at class load; with the private constructor, getInstance always returns this one
     * object, so every receiver and caller shares the fields below.
     */
    private static OtherFunction instance = new OtherFunction();
    /**
     * 消息发送成功后的代理
     */
    private final static String ACTION_SENT_SMS = "SENT_SMS_ACTION";

    /**
     * 发送短信对象code
     */
    private byte smsCode;

    private Intent musicCommandIntent;
    /**
     * Fixed request code for the sent-status PendingIntent; every SMS reuses it.
     */
    private int requestCode = 100;
    /**
     * Application context, used for receivers, system services and broadcasts; the ring player and
     * dialog use the current UI's context instead.
     */
    private Context context = GlobalApp.getInstance();
    // 防止重复注册
    private boolean started = false;

    private AlertDialog ringDialog;
    private MediaPlayer ringPlayer = null;
    /**
     * True while ringPlayer loops; playRingtone checks it to avoid starting a second player, and
     * stopRing clears it.
     */
    private boolean ringing = false;


    /**
     * Time of the last track report, for the 500 ms throttle in sendSongName; starting at 0 lets
     * the first report through.
     */
    private long lastSendTime = 0;

    /**
     * Assigned in start; the music query paths read isMusicActive from it.
     */
    private AudioManager audioManager;

    private final BroadcastReceiver dataReceiver = new OtherFunctionDataReceiver(this);

    private final BroadcastReceiver smsSentReceiver = new SmsSentReceiver(this);

    // 用于拼凑包
    private byte[] packetBuffer = null;
    /**
     * Next write offset into packetBuffer, and the frame size taken from the first chunk's length
     * field; both go back to 0 when a frame is handled or dropped.
     */
    private int bufferPos = 0;
    private int totalLength = 0;
    /**
     * Set between the first chunk of a split frame and its last; while set, incoming chunks are
     * appended instead of being parsed as new frames.
     */
    private boolean assembling = false;

    /**
     * Recipient text from the last 0xd4 command; it is kept until onBluetoothSuccessCallBack sends
     * the SMS, then emptied.
     */
    private String smsName = "";

    /**
     * RingtoneManager type for the find-phone sound; -1 means none is chosen, and then
     * playRingtone only re-shows an existing dialog.
     */
    int ringtoneType = -1;

    /**
     * Last known player state and track, taken from player broadcasts or isMusicActive;
     * sendSongName reports them.
     */
    private boolean isPlaying = false;
    private String trackName = "";
    /**
     * Set whenever a report is wanted; sendSongName sends nothing unless it is set, and clears it
     * on each send.
     */
    private boolean pendingSend = false;
    /**
     * resendPending forces the next report past the throttle; wasResend then carries that bypass
     * to one more report.
     */
    private boolean resendPending = false;
    private boolean wasResend = false;

    private BroadcastReceiver musicReceiver = new MusicReceiver(this);

    private BroadcastReceiver volumeReceiver = new VolumeReceiver(this);

    private OtherFunction() {

    }

    public static OtherFunction getInstance() {
        return instance;
    }


    /**
     * Only the first call after construction or after stop registers anything; the receivers
     * registered here are what feed dispatchPacket and handleMusicIntent.
     */
    public void start() {
        if (!started) {
            Logger.log(logTag, "开启OtherFunction...");
            started = true;
            IntentFilter filter = BluetoothLeServiceNew.getGattIntentFilter();
            filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
            context.registerReceiver(dataReceiver, filter);
            registerMusicReceiver();
            registerSmsReceiver();
            registerVolumeReceiver();
            audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            // One command intent is reused; each control method overwrites its command extra
            // before broadcasting it.
            musicCommandIntent = new Intent("com.android.music.musicservicecommand");
        }

    }

    private void registerVolumeReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.media.VOLUME_CHANGED_ACTION");
        context.registerReceiver(volumeReceiver, filter);
    }

    private void registerSmsReceiver() {
        // 实例化过滤器并设置要过滤的广播
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_SENT_SMS);
        context.registerReceiver(smsSentReceiver, intentFilter);
    }

    private void registerMusicReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.android.music.metachanged");
        filter.addAction("com.android.music.queuechanged");
        filter.addAction("com.android.music.playbackcomplete");
        filter.addAction("com.android.music.playstatechanged");
        context.registerReceiver(musicReceiver, filter);
    }

    /**
     * Unregisters the four receivers and clears started so a later start registers them again;
     * when already stopped it only logs.
     */
    public void stop() {
        Logger.log(logTag, "结束OtherFunction");
        if (dataReceiver != null && started) {
            started = false;
            try {
                this.context.unregisterReceiver(dataReceiver);
                this.context.unregisterReceiver(musicReceiver);
                this.context.unregisterReceiver(smsSentReceiver);
                this.context.unregisterReceiver(volumeReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Package-visible so SmsSentReceiver can reply through the same command manager.
     */
    void sendPacket(BleCommand packet) {
        BleCommandManager.getInstance().sendCommand(packet);
    }

    /**
     * Answers the device's music read query; with no track known and nothing playing, it sends a
     * fixed idle report, head {1,0} and content 0xff, instead of a name.
     */
    private void queryPlayState() {
        //向手环发送当前设备是否正在播放音乐

        isPlaying = audioManager.isMusicActive();
        if (TextUtils.isEmpty(trackName)) {
            if (isPlaying) {
                // Playing with no track name known yet: the state is reported, the music left on.
                pendingSend = true;
                sendSongName();
            } else {
                byte[] head = {0x01, 0x00};
                byte content[] = {(byte) 0xff};
                sendPacket(new MusicCommand(head, content));
            }
        } else {
            // With a track known, the report goes through sendSongName, so the 500 ms throttle may
            // still hold it back.
            pendingSend = true;
            sendSongName();
        }

    }

    /**
     * Setting pendingSend lets the play-state broadcast the player sends back trigger a report
     * through handleMusicIntent.
     */
    private void playMusic() {
        Logger.log(logTag, "播放音乐...");
        pendingSend = true;
        //首先发送一次播放状态
        if (isPlaying && trackName != "") {
            Logger.log(logTag, "播放器目前的状态是:播放，可能发送广播播放无效，现在单独发送播放状态...!!!");
            sendSongName();
        }
        // Asks the player to play by broadcasting the shared intent; the outcome reaches the
        // device only through that later report.
        musicCommandIntent.putExtra("command", "play");
        Logger.log(logTag, "设备控制--->播放");
        context.sendBroadcast(musicCommandIntent);
    }

    private void pauseMusic() {
        Logger.log(logTag, "暂停音乐...");
        pendingSend = true;
        //首先发送一次暂停状态
        if (!isPlaying && trackName != "") {
            Logger.log(logTag, "播放器目前的状态是:暂停，可能发送广播暂停无效，现在单独发送暂停状态...!!!");
            sendSongName();
        }
        musicCommandIntent.putExtra("command", "pause");
        Logger.log(logTag, "设备控制--->暂停");
        context.sendBroadcast(musicCommandIntent);
    }

    /**
     * Like nextTrack, this only arms pendingSend and broadcasts; the new track is reported when
     * the player announces it.
     */
    private void previousTrack() {
        pendingSend = true;
        musicCommandIntent.putExtra("command", "previous");
        Logger.log(logTag, "设备控制--->上一首");
        context.sendBroadcast(musicCommandIntent);
    }

    private void nextTrack() {
        pendingSend = true;
        musicCommandIntent.putExtra("command", "next");
        Logger.log(logTag, "设备控制--->下一首");
        context.sendBroadcast(musicCommandIntent);
    }

    /**
     * Rebuilds frames from chunks. A complete frame whose length field matches is handled at once;
     * a frame head without that starts a buffer sized from the length field; later chunks are
     * appended until the buffer is full. Example: a first chunk with bytes 3 and 4 as 0x10, 0x00
     * sets totalLength to 16 + 6 = 22, and the frame is handled once appended chunks bring
     * bufferPos to 22 and the last chunk ends with FRAME_TAIL.
     */
    void dispatchPacket(byte[] data) {
        // A find-phone frame whose content byte is 0x00 clears any half-built frame, so it is
        // taken as a new frame rather than appended to a partial one.
        if (data != null && data.length > 2) {
            if (data[1] == (byte) 0xd2 && data[data.length - 2] == 0x00) {
                // 可能还会有其他命令过来，把标志位恢复
                assembling = false;
            }
        }

        if (data[0] == ProtocolConstants.FRAME_HEAD && data[data.length - 1] == ProtocolConstants.FRAME_TAIL && !assembling && isSingleCommand(data)) {
            Logger.log(logTag, "单条命令解析...");
            handleCommand(data);
        } else if (data[0] == ProtocolConstants.FRAME_HEAD && !assembling) {
            try {
                bufferPos = 0;
                // The length field is little-endian in bytes 3 and 4; the 6 adds the non-content
                // bytes, the same count isSingleCommand subtracts.
                totalLength = (data[3] & 0xff) + ((data[4] & 0xff) << 8) + 6;
                //防止因命令长度标志位错误而导致的数组越界.
                totalLength = totalLength <= 140 ? totalLength : 140;

                // If a first chunk is longer than the capped length, arraycopy throws and the
                // catch returns with assembling still false, so that chunk is dropped.
                packetBuffer = new byte[totalLength];
                System.arraycopy(data, 0, packetBuffer, bufferPos, data.length);
                bufferPos += data.length;
                assembling = true;
                return;
            } catch (ArrayIndexOutOfBoundsException e) {
                return;
            }

        } else if (assembling) {
            try {
                Logger.log(logTag, "指针位置pos : " + bufferPos + " 此条数组长度bytes.len : " + data.length + " 总长度totallen : " + totalLength);
                System.arraycopy(data, 0, packetBuffer, bufferPos, data.length);
                bufferPos += data.length;
                // 尚未拼完,等待后续数据
                if (bufferPos != totalLength) {
                    return;
                }
                // A full buffer that does not end with FRAME_TAIL is not handled; the reset below
                // drops it.
                if (data[data.length - 1] == ProtocolConstants.FRAME_TAIL) {
                    handleCommand(packetBuffer);
                }
            } catch (ArrayIndexOutOfBoundsException e) {
                // A fragment past the capped length drops the packet; the next one starts afresh.
                assembling = false;
                return;
            }
        }
        // Reached after a handled single frame, a completed buffer, or a chunk that matched no
        // case, such as one without FRAME_HEAD while idle; each path clears the reassembly state.
        assembling = false;
        bufferPos = 0;
        totalLength = 0;
        packetBuffer = null;
    }

    /**
     * 返回命令长度是否等于实际上拿到的数据长度.
     */

    private boolean isSingleCommand(byte[] data) {
        // Example: an 8-byte frame with length field 2 has 8 - 6 = 2 content bytes and counts as
        // single; the first chunk of a longer frame has fewer bytes than its field claims and
        // fails.
        int len = (data[3] & 0xff) + ((data[4] & 0xff) << 8);
        int actualLen = data.length - 6;
        if (len != actualLen) {
            Logger.log(logTag, "该命令虽然以0x6F开始,0x8F结束,但不是单条命令!!!");
        }
        return len == actualLen;
    }

    /**
     * Byte 1 is the group, byte 2 the read or set code, and the byte before the tail the main
     * content value. group keeps the byte's sign, which is why the cases are written with (byte)
     * casts. result stays -1 when no reply is due; 0 or more is sent back as {group, result}.
     */
    private void handleCommand(byte[] data) {
        int group = data[1];
        int code = data[2];
        //获取命令状态内容
        int content = data[data.length - 2];
        int result = -1;

        Logger.log(logTag, "bytes=" + ByteUtil.toHexString(data));

        switch (group) {
            // 音乐控制
            case ProtocolConstants.GROUP_MUSIC:
                if (code == ProtocolConstants.CODE_READ) {
                    Logger.log(logTag, "设备查询音乐状态" + audioManager.isMusicActive() + " content : " + content);
                    //查询音乐状态
                    if (content == 0x00) {
                        queryPlayState();
                        break;
                    }
                } else if (code == ProtocolConstants.CODE_SET) {
                    Logger.log(logTag, "设备设置音乐状态");
                    //设置音乐状态,包括播放,暂停,上一曲,下一曲.
                    // The volume marker [0x04, v] is tested first: v 0..3 is a volume, not a key.
                    switch (data[data.length - 3] == 0x04 ? -1 : content) {
                        case 0x00:
                            playMusic();
                            //音乐类特殊处理，不在此处立即发送成功逻辑
                            result = -1;
                            break;
                        case 0x01:
                            pauseMusic();
                            //音乐类特殊处理，不在此处立即发送成功逻辑
                            result = -1;
                            break;
                        case 0x02:
                            previousTrack();
                            //音乐类特殊处理，不在此处立即发送成功逻辑
                            result = -1;
                            break;
                        case 0x03:
                            nextTrack();
                            //音乐类特殊处理，不在此处立即发送成功逻辑
                            result = -1;
                            break;
                        default:
                            //若数据体第四位为0x04,修改当前音量值
                            if (data[data.length - 3] == 0x04) {
                                // The device sends volume as a percentage, which is scaled to the
                                // stream range: 50 with a maximum of 15 gives 750 / 100 = 7.
                                int volume = data[data.length - 2] & 0xff;
                                Logger.log(logTag, "设备的音量值:" + volume);
                                AudioManager am = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
                                int max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                                Logger.log(logTag, "手机音量最大值:" + max);
                                volume = ((volume * max) / 100);
                                Logger.log(logTag, "设置手机的实际值:" + volume);
                                // Flags 0 sets the level without showing the system volume panel
                                // or playing a sound.
                                am.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
                                //音乐类特殊处理，不在此处立即发送成功逻辑
                                result = -1;
                                break;
                            }
                    }
                } else {
                    result = -1;
                }
                break;
            // 远程控制相机反馈
            case (byte) 0xd1:
                // 命令内容第一个字节
                int key = data[data.length - 2];
                // Replies 0 when a camera screen took the photo, with the back one tried first,
                // and 1 when neither screen is open; key 0x02 is only acknowledged with 0.
                if (code == ProtocolConstants.CODE_SET) {

                    if (key == 0x00) {
                        Logger.log(logTag, "settingCameraBackUI : " + (DeviceSettings.cameraBackUI != null) + " settingCameraFrontUI : " + (DeviceSettings.cameraFrontUI != null));
                        if (DeviceSettings.cameraBackUI != null) {
                            DeviceSettings.cameraBackUI.takePhoto();
                            result = 0;
                        } else if (DeviceSettings.cameraFrontUI != null) {
                            DeviceSettings.cameraFrontUI.takePhoto();
                            result = 0;
                        } else {
                            result = 1;//打开相机拍照的时候frament不是当前的UI，手环拍不成功
                        }
                    } else if (key == 0x02) {
                        Logger.log(logTag, "连接APP相机");
                        result = 0;
                    } else {
                        result = -1;
                    }
                } else {
                    result = -1;
                }
                break;
            // 查找手机
            case (byte) 0xd2:
                Logger.log(logTag, "寻找手机... action : " + code + " content : " + content);
                if (code == ProtocolConstants.CODE_SET) {


                    // Both find-phone actions break before result is set, so the device gets no
                    // ResultCommand for them.
                    if (content == 0x00) {
                        findPhone();
                        break;
                    } else if (content == 0x01) {
                        stopRing();
                        break;
                    } else {

                        result = -1;
                    }
                } else {
                    result = -1;
                }
                break;
            case (byte) 0xd4:
                try {
                    //暂存smsCode
                    smsCode = data[5];
                    smsName = new String(Arrays.copyOfRange(data, 6, data.length - 1), "utf8");
                    // Passing this as the callback routes the command's success to
                    // onBluetoothSuccessCallBack, where the stored message may be sent; no result
                    // is sent here, and SmsSentReceiver replies once the SMS goes out.
                    sendPacket(new FirmwareUpdateCommand(this, 1, 0));
                    break;
                } catch (Exception e) {
                    Logger.log(logTag, "发送短信出错");
                    result = -1;
                }
                break;
            default:
                result = -1;
                break;
        }

        // Only the camera branch sets a result of 0 or more; the music, find-phone and SMS paths
        // leave -1.
        if (result >= 0) {
            ResultCommand r = new ResultCommand(new byte[]{
                    (byte) group, (byte) result});
            sendPacket(r);
        }
    }

    /**
     * The sent-status PendingIntent fires ACTION_SENT_SMS carrying the number, so SmsSentReceiver
     * can report the outcome; no delivery intent is requested.
     */
    private void sendSms(String receiver, String message) {


        //添加意图
        Intent intent = new Intent(ACTION_SENT_SMS);
        intent.putExtra("KEY_PHONENUM", receiver);
        PendingIntent sentIntent = PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_ONE_SHOT);

        SmsManager.getDefault().sendTextMessage(receiver, null, message, sentIntent, null);
    }

    /**
     * Matches display names that contain name anywhere (LIKE with % on both sides) and returns the
     * number from the first row; for example, Ann also matches Joanne. Returns null when nothing
     * matches, the cursor is null, or the query throws.
     */
    public String findContactNumber(String name) {
        String phoneNumber = null;
        try {
            ContentResolver resolver = context.getContentResolver();
            Cursor cursor = resolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " like ?", new String[]{"%" + name + "%"}, null);
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    int numberColumn = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                    if (cursor.moveToNext()) {
                        phoneNumber = cursor.getString(numberColumn);
                        Logger.log(logTag, "phoneNumber=" + phoneNumber);
                    }
                }
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return phoneNumber;
    }

    /**
     * Releasing and nulling ringPlayer and clearing ringing lets the next playRingtone create a
     * fresh player; the dialog button and the device's stop command both call this.
     */
    final void stopRing() {
        ringing = false;
        if (ringPlayer != null) {
            ringPlayer.stop();
            ringPlayer.release();
            ringPlayer = null;
        }
        if (ringDialog != null) {
            ringDialog.cancel();
        }

    }

    /**
     * Brings the app's task forward so the alert dialog can be seen, vibrates for 1.5 s, then
     * rings; any failure is printed and ignored.
     */
    private void findPhone() {
        try {
            //首先把activity带到前台
            bringToFront();

            Vibrator vibrator = (Vibrator) context
                    .getSystemService(Context.VIBRATOR_SERVICE);
            vibrator.vibrate(1500);
            // The alarm sound is tried first; playRingtone falls back to the ringtone type if it
            // fails.
            ringtoneType = RingtoneManager.TYPE_ALARM;
            playRingtone();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Both the player and the dialog are built on the context of DeviceSettings.currentUI; the
     * looping player keeps sounding until stopRing.
     */
    private void playRingtone() {
        try {
            if (!ringing && ringtoneType != -1) {
                Logger.log(logTag, "准备播放铃声");
                Uri defaultRingtoneUri = RingtoneManager.getActualDefaultRingtoneUri(context, ringtoneType);
                ringPlayer = MediaPlayer.create(DeviceSettings.currentUI.getContext(), defaultRingtoneUri);
                ringPlayer.setLooping(true);
                ringPlayer.start();
                ringing = true;

                AlertDialog.Builder builder = new AlertDialog.Builder(DeviceSettings.currentUI.getContext());
                builder.setMessage(R.string.s_otherfunction_close_ring);
                builder.setPositiveButton(context.getString(android.R.string.yes),
                        new StopRingListener(this));
                ringDialog = builder.create();
                ringDialog.show();

            } else {
                //对话框没来得及消失时，再次调用
                if (ringDialog != null) {
                    ringDialog.show();
                }
            }

        } catch (Exception e) {
            Logger.log(logTag, "播放音乐异常...");
            // Only one fallback: an alarm failure retries with the default ringtone, and a
            // ringtone failure is only printed, so the recursion goes at most one level deep.
            if (ringtoneType == RingtoneManager.TYPE_ALARM) {
                ringtoneType = RingtoneManager.TYPE_RINGTONE;
                playRingtone();
            } else {
                e.printStackTrace();
            }

        }

    }

    /**
     * Scans up to 100 running tasks and moves to the front the first one whose top activity
     * belongs to this app's package; if none matches, nothing moves.
     */
    private void bringToFront() {
        ActivityManager activityManager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningTaskInfo info : activityManager.getRunningTasks(100)) {
            if (info.topActivity.getPackageName().equals(this.context.getPackageName())) {
                Logger.log(logTag, "在后台,移到前台...");
                activityManager.moveTaskToFront(info.id, 0);
                return;
            }
        }
        Logger.log(logTag, "在前台，不需要。。。");
    }

    /**
     * Builds the track report. Content byte 0 is 0x00 when playing and 0x01 when paused, followed
     * by the track name's bytes cut to MAX_TRACK_NAME_LENGTH; head holds that content length as
     * two bytes. Example: a paused 4-byte name sends a head for 5 and content [0x01, name bytes].
     */
    private void sendSongName() {
        if (pendingSend) {
            //距离上次发送的时间间隔大于500ms或需要立即发送播放状态
            if (Math.abs(System.currentTimeMillis() - lastSendTime) > 500 || resendPending || wasResend) {
                lastSendTime = System.currentTimeMillis();
                //重发条件取消
                if (wasResend) {
                    wasResend = false;
                }
                // A forced send sets wasResend, so exactly one following report also skips the
                // throttle; that report copies resendPending, normally false, which ends the
                // chain.
                wasResend = resendPending;
                resendPending = false;
                pendingSend = false;
                Logger.log(logTag, "发送歌曲名 : " + trackName + " 歌名长度 : " + trackName.getBytes().length + " isplaying : " + isPlaying);
                int len = trackName.getBytes().length;
                //限定发送长度
                int playLen = (len <= ProtocolConstants.MAX_TRACK_NAME_LENGTH) ? len : ProtocolConstants.MAX_TRACK_NAME_LENGTH;

                //加上播放状态占用的一字节
                byte[] head = ByteUtil.intToBytes(playLen + 1, 2);
                byte[] content = new byte[playLen + 1];
                content[0] = isPlaying ? (byte) 0x00 : (byte) 0x01;
                System.arraycopy(trackName.getBytes(), 0, content, 1, playLen);
                sendPacket(new MusicCommand(head, content));
            }
        }

    }

    /**
     * Only broadcasts with a non-empty track change state; others are ignored. The playing extra
     * defaults to false, and a forced skip counts as playing.
     */
    void handleMusicIntent(Intent intent) {
        Logger.log(logTag, "playMusic2--");

        String track = intent.getStringExtra("track");

        boolean playing = intent.getBooleanExtra("playing", false);
        boolean isForcedNextSkip = false;
        int playerState = 0;
        Logger.log(logTag, "接收到广播，广播内容:" + intent.getExtras().toString());
        if (!TextUtils.isEmpty(track)) {
            pendingSend = true;

            if (intent.hasExtra("isForcedNextSkip")) {
                isForcedNextSkip = intent.getBooleanExtra("isForcedNextSkip", false);
                if (isForcedNextSkip) {
                    Logger.log(logTag, "执行上一首或下一首动作");
                    playing = true;
                }
            }
            if (intent.hasExtra("playerState")) {
                playerState = intent.getIntExtra("playerState", 0);
                // playerState 3 waits 1 s on the receiving thread, then forces the report past the
                // throttle and arms the one extra resend.
                if (playerState == 3) {
                    Logger.log(logTag, "准备再次发送播放状态，先延迟1s...");
                    //此处延迟1s执行音频状态请求
                    try {
                        Thread.sleep(1000);

                    } catch (InterruptedException e) {

                    }
                    resendPending = true;
                    pendingSend = true;
                }

            }

            // State is stored before sendSongName so the report carries this broadcast's track and
            // play flag.
            isPlaying = playing;

            trackName = track;
            sendSongName();
        }


    }

    /**
     * 主动发送设备音量
     */
    final void sendVolume() {
        // Reports the music stream level as a percentage in content {0x02, level}; 7 of 15 gives
        // 700 / 15 = 46.
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        int current = am.getStreamVolume(AudioManager.STREAM_MUSIC);
        Logger.log(logTag, "max:" + max + " current:" + current);
        byte[] head = {0x02, 0x00};
        int volume = ((current * 100) / max);
        byte[] content = {0x02, (byte) volume};
        sendPacket(new VolumeCommand(head, content));
    }

    /**
     * Acts only on commands of GROUP_LANGUAGE: it saves the device's language values to Prefs,
     * then sends the SMS stored by a 0xd4 command if both a body and a name are present.
     */
    @Override
    public void onBluetoothSuccessCallBack(Object obj) {
        if (obj instanceof BleCommand && ((BleCommand) obj).getGroup() == ProtocolConstants.GROUP_LANGUAGE) {
            Logger.log(logTag, "获取设备语言完成");

            Prefs.put("device_cur_language", DeviceData.currentLanguage + "");
            Prefs.put("device_ota_language", DeviceData.otaLanguage + "");
            Prefs.put("device_ota_language_version", DeviceData.otaLanguageVersion);
            try {
                Logger.log(logTag, "smsCode:" + smsCode);
                Logger.log(logTag, "smsName:" + smsName);
                String smsBody = ByteUtil.getSmsMessage(smsCode);
                Logger.log(logTag, "smsBody:" + smsBody);
                // Only a quick reply from the watch (0xd4) sends an SMS, not the connect-time read.
                if (!"".equals(smsBody) && !"".equals(smsName)) {
                    // A name that matches no contact is used as the phone number itself.
                    String number = findContactNumber(smsName);
                    //没有找到联系人
                    if (number == null)
                        number = smsName;
                    sendSms(number, smsBody);
                    // Clearing smsName keeps later success callbacks from sending the same message
                    // again.
                    smsName = "";
                }
            } catch (Exception e) {
                Logger.log(logTag, "发送短信出错");
            }
        }
    }

    /**
     * Failures are ignored, so smsName stays set until a later success sends it.
     */
    @Override
    public void onBluetoothFailedCallBack(Object data) {

    }
}
