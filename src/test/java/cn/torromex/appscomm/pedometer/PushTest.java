package cn.torromex.appscomm.pedometer;

import static android.telephony.TelephonyManager.CALL_STATE_IDLE;
import static android.telephony.TelephonyManager.CALL_STATE_OFFHOOK;
import static android.telephony.TelephonyManager.CALL_STATE_RINGING;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Vibrator;
import android.provider.Settings;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import cn.torromex.appscomm.pedometer.service.MessagePushNewService;
import cn.torromex.appscomm.pedometer.util.Prefs;
import standin.Phone;

/** Calls and SMS pushed to the watch, and the watch's own requests: the watch and the phone's providers. */
public class PushTest extends TestApp {

    /**
     * Stored as Alice's contact before each test, so calls and SMS from this number should reach
     * the watch as "Alice", not as the number.
     */
    static final String NUMBER = "+41791234567";
    Phone phone;

    @Before
    public void phone() {
        phone = Phone.install();
        phone.contact("Alice", NUMBER);
    }

    /** The phone's call state changes (the system tells the app's listener), past the 200 ms (real time) it skips. */
    void call(int state, String number) throws InterruptedException {
        // 250 ms is past the 200 ms window, so two state changes made one after another in a test
        // are both handled.
        Thread.sleep(250);
        shadowOf(app.getSystemService(TelephonyManager.class)).setCallState(state, number);
        // Runs the listener's callback and starts whatever push it queues.
        idle();
    }

    /** The push service stopped and started again (one call listener, each call pushed once), then calls. */
    @Test
    public void ringingCallShowsTheCallerThenMissedCountOrHangUp() throws Exception {
        startLinked(watch);
        // Destroying and then starting the service makes a second instance, so a listener left by
        // the first would push each call twice.
        destroy(MessagePushNewService.class);
        app.startService(new Intent(app, MessagePushNewService.class));
        idle();
        watch.phone[3] = -1; // the hang-up the service sends at its start (the phone is idle)
        call(CALL_STATE_RINGING, NUMBER);
        // Waiting for an empty queue means all push commands have been answered before the frames
        // are counted.
        waitFor("caller", () -> watch.callName.equals("Alice") && watch.phone[0] == 1 && queued() == 0);
        // Exactly one frame whose second byte is 0x70 and sixth byte is 0: a single listener
        // pushed the ringing call.
        assertEquals(1, watch.frames.stream().filter(f -> f[1] == 0x70 && f[5] == 0).count());

        // Logged as missed before the phone goes idle, so the app can find it when the call ends.
        phone.missedCall(NUMBER);
        call(CALL_STATE_IDLE, NUMBER);
        waitFor("missed call", () -> watch.phone[1] == 1 && queued() == 0);
        assertEquals("Alice", watch.missedName);
        // Eight digits, a T, six digits: the same pattern the SMS time is checked against below.
        assertTrue(watch.missedTime, watch.missedTime.matches("\\d{8}T\\d{6}"));
        assertEquals(1, watch.phone[3]);

        // a number not in contacts, answered: the number, the hang-up, no missed call
        watch.phone[1] = watch.phone[3] = -1;
        watch.missedName = "";
        call(CALL_STATE_RINGING, "0791112233");
        // Off-hook after ringing means answered, and the caller is not in contacts, so callName
        // must be the raw number.
        call(CALL_STATE_OFFHOOK, "");
        waitFor("hang-up", () -> watch.phone[3] == 1 && queued() == 0);
        assertEquals("0791112233", watch.callName);
        call(CALL_STATE_IDLE, "");
        waitFor("queue", () -> queued() == 0);
        // An answered call leaves missedName empty and phone[1] at -1, so it is not reported as
        // missed.
        assertEquals("", watch.missedName);
        assertEquals(-1, watch.phone[1]);
    }

    @Test
    public void newSmsPushesSenderBodyTimeAndUnreadCount() {
        startLinked(watch);
        String body = "Running late, see you at eight at the station. ".repeat(3); // over the 120 bytes that go
        // The returned date is the SMS time the app should format and send.
        long date = phone.sms(NUMBER, body);
        waitFor("SMS", () -> watch.phone[2] == 1 && !watch.smsTime.isEmpty());
        assertEquals("Alice", watch.smsSender);
        // Each repeat is 47 ASCII characters, 141 in all, so the watch gets only the first 120.
        assertEquals(body.substring(0, 120), watch.smsBody);
        // Formatted in the JVM's default time zone, the same way the expected time is built here.
        assertEquals(new SimpleDateFormat("yyyyMMdd'T'HHmmss").format(new Date(date)), watch.smsTime);
    }

    @Test
    public void smsSwitchedOffOnTheWatchIsNotPushed() {
        // Switched off before linking, so it is already off when the connection is made.
        watch.switches[2] = 0;
        startLinked(watch);
        phone.sms(NUMBER, "Hello");
        // Two seconds of looper time give any push time to arrive; the watch fields keep their
        // defaults, "" and -1.
        idleFor(2000);
        assertEquals("", watch.smsBody);
        assertEquals(-1, watch.phone[2]);
    }

    @Test
    public void watchMusicKeysDriveThePlayerAndTheVolume() throws Exception {
        List<String> commands = new ArrayList<>();
        // the phone's music player: takes commands, tells its state
        app.registerReceiver(new BroadcastReceiver() {
            // The fake player counts tracks up on "next" and down on "previous". It answers every
            // command with a state broadcast that is playing unless the command was "pause".
            int track = 1;

            public void onReceive(Context c, Intent i) {
                String command = i.getStringExtra("command");
                commands.add(command);
                track += command.equals("next") ? 1 : command.equals("previous") ? -1 : 0;
                c.sendBroadcast(new Intent("com.android.music.playstatechanged").putExtra("track", "Track " + track)
                        .putExtra("playing", !command.equals("pause")));
            }
        }, new IntentFilter("com.android.music.musicservicecommand"));
        watch.chunk = 16;
        startLinked(watch);

        // a request longer than the app joins (a long contact name in 16-byte pieces) is dropped, the next one read
        watch.smsReply(1, "A".repeat(150));
        watch.musicQuery();
        // The next query is still answered, so the overlong request did not block reading.
        waitFor("no track", () -> watch.music == 255);
        // music playing, no track name known yet: the state is told, the music left on
        AudioManager audio = app.getSystemService(AudioManager.class);
        shadowOf(audio).setIsMusicActive(true);
        watch.musicQuery();
        waitFor("playing", () -> watch.music == 0);
        // With music already active, the query sends no command to the player.
        assertEquals(List.of(), commands);
        shadowOf(audio).setIsMusicActive(false);
        // Past the 500 ms limit since the last state sent, so the key's new state is not held
        // back.
        Thread.sleep(550);
        // Traced through the command list below: key 0 is play, 3 next (Track 2), 2 previous
        // (Track 1), 1 pause.
        watch.musicKey(0);
        waitFor("playing", () -> watch.music == 0 && watch.track.equals("Track 1"));
        Thread.sleep(550); // the app sends the state at most every 500 ms (real time)
        watch.musicKey(3);
        waitFor("next", () -> watch.track.equals("Track 2"));
        Thread.sleep(550);
        watch.musicKey(2);
        waitFor("previous", () -> watch.track.equals("Track 1"));
        Thread.sleep(550);
        watch.musicKey(1);
        waitFor("paused", () -> watch.music == 1);
        assertEquals(List.of("play", "next", "previous", "pause"), commands);

        watch.setVolume(60);
        // A percentage of the maximum index with integer division; a maximum of 15 gives 60*15/100
        // = 9.
        waitFor("volume", () -> audio.getStreamVolume(AudioManager.STREAM_MUSIC) == 60 * audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 100);
        watch.setVolume(2);
        // 2*15/100 is 0 with integer division, so 2 % ends as volume 0.
        waitFor("volume 2 %", () -> audio.getStreamVolume(AudioManager.STREAM_MUSIC) == 0);
        // Volume changes send no player command.
        assertEquals(List.of("play", "next", "previous", "pause"), commands);

        // the phone's volume keys
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
        app.sendBroadcast(new Intent("android.media.VOLUME_CHANGED_ACTION"));
        waitFor("volume on the watch", () -> watch.volume == 100);
    }

    @Test
    public void shutterKeyTakesAPhotoOnlyOnACameraPage() {
        // Both back and front cameras are registered, so the app can open each of them.
        for (int facing : new int[]{Camera.CameraInfo.CAMERA_FACING_BACK, Camera.CameraInfo.CAMERA_FACING_FRONT}) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = facing;
            ShadowCamera.addCameraInfo(facing, info);
        }
        // Photos are counted as files in DCIM.
        File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        startLinked(watch);
        tap("tv_main_tab_setting");
        tap("clv_setting_camera");
        watch.camera(0);
        waitFor("photo", () -> watch.acks.size() == 1 && dcim.list().length == 1);
        assertEquals(Camera.CameraInfo.CAMERA_FACING_BACK, ShadowCamera.getLastOpenedCameraId());
        tap("tv_setting_camera_switch");
        watch.camera(0);
        waitFor("front photo", () -> watch.acks.size() == 2 && dcim.list().length == 2);
        assertEquals(Camera.CameraInfo.CAMERA_FACING_FRONT, ShadowCamera.getLastOpenedCameraId());

        // Leaving the camera page: the next shutter key must not take a photo.
        activity.onBackPressed();
        idle();
        watch.camera(0);
        watch.camera(2); // the watch's camera link
        waitFor("acks", () -> watch.acks.size() == 4);
        // The two photo acks, then a different ack off the camera page, then the camera-link ack.
        // DCIM still holds two files.
        assertEquals("[[209, 0], [209, 0], [209, 1], [209, 0]]", acks());
        assertEquals(2, dcim.list().length);
    }

    String acks() {
        // Each ack becomes "[a, b]", and the list prints as "[[a, b], ...]".
        return watch.acks.stream().map(Arrays::toString).collect(Collectors.toList()).toString();
    }

    @Test
    public void findPhoneRingsUntilTheWatchOrTheDialogStopsIt() {
        // Two distinct URIs, so the test can tell which sound the player was given.
        Uri alarm = Uri.parse("content://media/internal/audio/media/7"), ringtone = Uri.parse("content://media/internal/audio/media/8");
        Settings.System.putString(app.getContentResolver(), Settings.System.ALARM_ALERT, alarm.toString());
        Settings.System.putString(app.getContentResolver(), Settings.System.RINGTONE, ringtone.toString());
        // Media info registered for both sources, so the shadow player accepts them as data
        // sources.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, alarm), new ShadowMediaPlayer.MediaInfo());
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, ringtone), new ShadowMediaPlayer.MediaInfo());
        List<MediaPlayer> players = new ArrayList<>();
        // Collects every player the app creates; each round checks the newest.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        startLinked(watch);
        String stop = app.getString(R.string.s_otherfunction_close_ring);

        // the alarm, stopped by the watch; on a phone without an alarm sound the ringtone, stopped by the dialog's button
        for (Uri sound : new Uri[]{alarm, ringtone}) {
            watch.findPhone(true);
            waitFor("ring", () -> !players.isEmpty() && players.get(players.size() - 1).isPlaying());
            MediaPlayer player = players.get(players.size() - 1);
            assertTrue(player.isLooping());
            assertEquals(DataSource.toDataSource(app, sound), shadowOf(player).getDataSource());
            // The phone also vibrates, for 1500 ms.
            assertEquals(1500, shadowOf(app.getSystemService(Vibrator.class)).getMilliseconds());
            assertTrue(screenText(), screenText().contains(stop));
            if (sound == alarm) {
                watch.findPhone(false);
                idle();
                // With no alarm sound set, the second round has to fall back on the ringtone.
                Settings.System.putString(app.getContentResolver(), Settings.System.ALARM_ALERT, null);
            } else {
                // The dialog's positive button, found by view() among android's ids.
                tap("button1");
            }
            assertFalse(player.isPlaying());
            assertFalse(screenText().contains(stop));
        }
    }

    @Test
    public void smsQuickReplyGoesToTheContactAndIsAcknowledgedOnceSent() throws Exception {
        startLinked(watch);
        // Set before the reply request, which should store it in Prefs as the string "3".
        watch.language = 3;
        String[] replies = app.getResources().getStringArray(R.array.sms_quick_replies);
        ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        // to a contact, sent; to a name that is no contact (a number), not sent: no ack
        for (String[] to : new String[][]{{"Alice", NUMBER}, {"0791112233", "0791112233"}}) {
            // Cleared so that the wait sees only this round's message.
            sms.clearLastSentTextMessageParams();
            watch.smsReply(2, to[0]);
            waitFor("SMS sent", () -> sms.getLastSentTextMessageParams() != null);
            assertEquals("3", Prefs.get("device_cur_language", 1));
            assertEquals(to[1], sms.getLastSentTextMessageParams().getDestinationAddress());
            // The reply index 2 sent by the watch picks the third quick reply.
            assertEquals(replies[2], sms.getLastSentTextMessageParams().getText());
            idleFor(500);
            // The SMS has been handed over, but no result has come yet, so there is no ack.
            assertEquals("[]", acks());
            boolean sent = to[0].equals("Alice");
            // Fires the sent intent with a result; only RESULT_OK should produce an ack.
            sms.getLastSentTextMessageParams().getSentIntent().send(app, sent ? Activity.RESULT_OK : SmsManager.RESULT_ERROR_NO_SERVICE, null);
            idleFor(500);
            assertEquals(sent ? "[[212, 0]]" : "[]", acks());
            // Cleared so the next round's acks start from an empty list.
            watch.acks.clear();
        }
    }
}
