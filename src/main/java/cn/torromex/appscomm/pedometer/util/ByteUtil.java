package cn.torromex.appscomm.pedometer.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import cn.torromex.appscomm.pedometer.GlobalApp;
import cn.torromex.appscomm.pedometer.R;

/**
 * Helpers for bytes, dates, numbers, firmware files and a few system actions.
 */
public class ByteUtil {

    private static final Class TAG = ByteUtil.class;
    /**
     * The watch's language codes: index = code, value = the phone language (DeviceSettings.language).
     */
    private static final String[] LANGUAGES = {"en", "zh", "tw", "ko", "fr"};

    // ---------- bytes ----------

    public static String toHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        if (bytes != null) {
            for (byte b : bytes) {
                sb.append(String.format("%02X ", b & 0xff));
            }
        }
        return sb.toString().trim();
    }

    /**
     * Little-endian: intToBytes(5, 2) gives {0x05, 0x00}.
     */
    public static byte[] intToBytes(int value, int len) {
        byte[] bytes = new byte[len];
        for (int i = 0; i < len; i++) {
            bytes[i] = (byte) (value >> (8 * i));
        }
        return bytes;
    }

    /**
     * Little-endian unsigned value of length bytes from offset (length 4 gives the int's bits).
     */
    public static int readInt(byte[] data, int offset, int length) {
        int value = 0;
        for (int i = length - 1; i >= 0; i--) {
            value = (value << 8) | (data[offset + i] & 0xFF);
        }
        return value;
    }

    // ---------- dates ----------

    private static String datePattern(int type) {
        switch (type) {
            case 9:
                return "yyyy/MM/dd";
            default:
                return "yyyy-MM-dd";
        }
    }

    /**
     * type 2: yyyy-MM-dd, type 9: yyyy/MM/dd.
     */
    public static String formatDate(long millis, int type) {
        return new SimpleDateFormat(datePattern(type), Locale.US).format(new Date(millis));
    }

    /**
     * The upload timestamp, "yyyy-MM-dd HH:mm:ss" (without the seconds when withSeconds is false).
     */
    public static String formatTime(long millis, boolean withSeconds) {
        return new SimpleDateFormat(withSeconds ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd HH:mm", Locale.US).format(new Date(millis));
    }

    /**
     * Parses a date written by formatDate with the same type; 0 when it can't be read.
     */
    public static long toMillis(String date, int type) {
        try {
            return new SimpleDateFormat(datePattern(type), Locale.US).parse(date).getTime();
        } catch (ParseException e) {
            return 0;
        }
    }

    public static boolean isToday(Date date) {
        return formatDate(date.getTime(), 2).equals(formatDate(System.currentTimeMillis(), 2));
    }

    /**
     * Lenient: a day past the month's end rolls into the next month. False for a day after today.
     */
    public static boolean isValidDate(int year, int month, int day) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month - 1, day);
        return formatDate(calendar.getTimeInMillis(), 2).compareTo(formatDate(System.currentTimeMillis(), 2)) <= 0;
    }

    /**
     * @param dayOfWeek Calendar.DAY_OF_WEEK (1 = Sunday)
     */
    public static String getWeekdayName(int dayOfWeek) {
        return DateFormatSymbols.getInstance().getWeekdays()[dayOfWeek];
    }

    /**
     * style 0 (today) shows the long date, other styles the medium one.
     */
    public static void setDateText(TextView textView, Date date, int style) {
        textView.setText(DateFormat.getDateInstance(style == 0 ? DateFormat.LONG : DateFormat.MEDIUM).format(date));
    }

    public static String formatTwoDigits(int value) {
        return String.format(Locale.US, "%02d", value);
    }

    // ---------- distance (meters) ----------

    public static int milesToMeters(float miles) {
        return Math.round(miles * 1609.344f);
    }

    public static String formatMiles(float meters) {
        return String.format(Locale.US, "%.2f", meters / 1609.344f);
    }

    public static String formatKilometers(int meters) {
        return String.format(Locale.US, "%.2f", meters / 1000f);
    }

    // ---------- language ----------

    /**
     * @return the phone language for a watch language code, "" for an unknown code
     */
    public static String getLanguageName(int code) {
        return code >= 0 && code < LANGUAGES.length ? LANGUAGES[code] : "";
    }

    /**
     * @return the watch language code of the phone's language (English when the watch has none)
     */
    public static int getLanguageCode() {
        for (int i = 0; i < LANGUAGES.length; i++) {
            if (LANGUAGES[i].equals(DeviceSettings.language)) {
                return i;
            }
        }
        return 0;
    }

    // ---------- text ----------

    /**
     * The name the watch advertises in firmware-update mode: "ZeCircle2#A1B2" gives "53B#A1B2".
     */
    public static String toDfuName(String deviceName) {
        int index = deviceName.indexOf('#');
        return "53B" + (index < 0 ? "" : deviceName.substring(index));
    }

    /**
     * The model suffix appended to a product name ("2", "3", "3HR"), in bold.
     */
    public static Spanned getSuffix(String suffix) {
        return Html.fromHtml("<b>" + suffix + "</b>");
    }

    /**
     * The canned SMS the watch asks for by code, "" for an unknown code.
     */
    public static String getSmsMessage(int code) {
        String[] messages = GlobalApp.getInstance().getResources().getStringArray(R.array.sms_quick_replies);
        return code >= 0 && code < messages.length ? messages[code] : "";
    }

    // ---------- firmware files ----------

    /**
     * Extracts the downloaded zip into DeviceSettings.filesDir.
     */
    public static void unzip(String path) {
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(path))) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                File file = new File(DeviceSettings.filesDir, entry.getName());
                if (entry.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                file.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(file)) {
                    copy(zip, out);
                }
            }
        } catch (Exception e) {
            Logger.log(TAG, "解压失败 : " + e);
        }
    }

    /**
     * Copies what is left of in to out (in and out stay open).
     */
    public static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
    }

    /**
     * True when a downloaded firmware zip is present.
     */
    public static boolean hasLocalFile() {
        return DeviceSettings.appZipFile.exists() && DeviceSettings.appZipFile.length() > 0;
    }

    /**
     * Makes sure the files folder exists; what it holds stays.
     */
    public static void prepareFiles() {
        DeviceSettings.filesDir.mkdirs();
    }

    /**
     * Deletes the downloaded zip and everything unzipped from it.
     */
    public static void deleteFirmware() {
        deleteFiles(DeviceSettings.filesDir);
    }

    private static void deleteFiles(File dir) {
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    deleteFiles(file);
                }
                file.delete();
            }
        }
    }

    // ---------- system ----------

    public static Bitmap decodeBitmap(String path) {
        return BitmapFactory.decodeFile(path);
    }

    public static void openUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            Logger.log(TAG, "打开网页失败 : " + e);
        }
    }

    /**
     * Shares a picture of the activity's screen; false when it can't be taken or sent.
     */
    public static boolean share(Context context) {
        try {
            View view = ((Activity) context).getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
            view.draw(new Canvas(bitmap));
            String uri = MediaStore.Images.Media.insertImage(context.getContentResolver(), bitmap, "share", null);
            Intent intent = new Intent(Intent.ACTION_SEND).setType("image/*").putExtra(Intent.EXTRA_STREAM, Uri.parse(uri));
            context.startActivity(Intent.createChooser(intent, null));
            return true;
        } catch (Exception e) {
            Logger.log(TAG, "分享失败 : " + e);
            return false;
        }
    }

    /**
     * @param terms true for the terms of service, false for the privacy policy
     */
    public static String getServiceUrl(boolean terms) {
        String lang = "fr".equals(DeviceSettings.language) ? "fr" : "en-us";
        return "https://help.vendor.example/hc/" + lang + (terms ? "/articles/terms-of-service" : "/articles/privacy-policy");
    }

    /**
     * True when this app may read the phone's notifications.
     */
    public static boolean isNotificationAccessEnabled() {
        String listeners = Settings.Secure.getString(GlobalApp.getInstance().getContentResolver(), "enabled_notification_listeners");
        return listeners != null && listeners.contains(GlobalApp.getInstance().getPackageName());
    }
}
