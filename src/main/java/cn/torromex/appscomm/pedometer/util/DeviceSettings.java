/*
 * Keeps app-wide static state: storage paths, picker option tables, the bound watch read from
 * Prefs and firmware-upgrade flags, with checks that gate device work on binding, Bluetooth and
 * location. Static fields initialise in declaration order when the class loads, so
 * GlobalApp.getInstance() must already return the application, and deviceType and language are
 * captured at that moment through getDeviceType and getLanguage. initPickerOptions fills the
 * picker tables: most are built only while still null, while gender, month, unit and label tables
 * are rebuilt on every call. The readiness checks return false at once and, when asked, open the
 * bind screen, request Bluetooth or post a GPS prompt, so callers must check again after the user
 * acts.
 */
package cn.torromex.appscomm.pedometer.util;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.location.LocationManager;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.widget.Toast;

import cn.torromex.appscomm.pedometer.GlobalApp;
import cn.torromex.appscomm.pedometer.R;
import cn.torromex.appscomm.pedometer.model.DeviceModel;
import cn.torromex.appscomm.pedometer.view.nav.PageNavigator;
import cn.torromex.appscomm.pedometer.view.ui.BaseUI;
import cn.torromex.appscomm.pedometer.view.ui.setting.SettingCameraBackUI;
import cn.torromex.appscomm.pedometer.view.ui.setting.SettingCameraFrontUI;
import cn.torromex.appscomm.pedometer.view.ui.setting.SettingConnBindUnbindUI;

import com.tencent.bugly.crashreport.CrashReport;

import java.io.File;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

public class DeviceSettings {
   /**
    * Tag passed to every Logger.log call in this class.
    */
   private static final Class logTag = DeviceSettings.class;
   /**
    * Computed once at class load from the external storage root, so it does not follow later
    * storage changes.
    */
   public static String tempPhotoPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/temp.jpg";
   public static File externalStorageDir = Environment.getExternalStorageDirectory();
   /**
    * Evaluated during class loading, so the application instance must exist before anything
    * touches this class.
    */
   public static File filesDir = GlobalApp.getInstance().getFilesDir();
   public static File appZipFile = new File(GlobalApp.getInstance().getFilesDir(), "application.zip");
   /**
    * Picker tables below stay null until initPickerOptions runs, so readers must call it first.
    */
   public static String[] genderOptions;
   public static String[] yearOptions;
   public static String[] monthShortOptions;
   public static String[] monthFullOptions;
   public static String[] dayOptions;
   public static String[] longRangeOptions;
   public static String[] feetOptions;
   public static String[] tenthsOptions;
   public static String[] inchOptions;
   public static String[] heightUnitOptions;
   public static String[] weightLbOptions;
   public static String[] heightCmOptions;
   public static String[] weightTenthsOptions;
   public static String[] weightUnitOptions;
   public static String[] labelOptions;
   public static String[] valueOptions;
   public static String[] durationMinuteOptions;
   public static String[] weightOptions;
   public static String[] maxHeartRateOptions;
   public static String[] durationQuarterHourOptions;
   public static String[] sleepDayOptions;
   public static int dayIndex = 0;
   public static int monthIndex = 0;
   public static int yearIndex = 0;
   public static int heightIndex = 0;
   public static int weightIndex = 0;
   public static int genderIndex = 0;
   public static int unitIndex = 0;
   public static int sleepIndex = 0;
   /**
    * Forced-upgrade state per watch type after binding: 0 fetching, 1 none (or no network),
    * 2 downloaded, 3 download failed.
    */
   public static int zeCircle2UpgradeState = 0;
   /**
    * Uses the same 0-3 encoding as zeCircle2UpgradeState.
    */
   public static int torroMex3UpgradeState = 0;
   public static int torroMex3HrUpgradeState = 0;
   /**
    * checkGpsEnabled casts this UI's context to an Activity when it prompts, so it must be set and
    * activity-backed before a prompt is requested.
    */
   public static BaseUI currentUI;
   public static boolean isDeviceBinded;
   public static int realTimeHeartRate;
   public static boolean nordicForceUpgrade;
   public static boolean isSyncing;
   public static String nordicFileName;
   public static String serverFirmwareVersion;
   // Download URL of the firmware zip, from the server's "globalUrl".
   public static String firmwareUrl = "";
   public static boolean firmwareFetched;
   public static String firmwareFile = "";
   public static DeviceModel[] deviceModels;
   public static Map<String, DeviceModel> deviceModelMap;
   public static String selectedDeviceType;
   /**
    * Runs getDeviceType while the field is still null, so it reads the saved type from Prefs and
    * stores "" when none is saved.
    */
   public static String deviceType = getDeviceType();
   public static String deviceNameCache;
   /**
    * One-shot flag: isHeartRateSupported clears it the first time it sees it set and skips the
    * name lookup for that call.
    */
   public static boolean skipNextNameCheck = false;
   public static boolean hasNewFirmware;
   // A language update for the watch is ready.
   public static boolean isUpdateLanguage;
   public static int updateFlags;
   public static SettingCameraFrontUI cameraFrontUI;
   public static SettingCameraBackUI cameraBackUI;
   /**
    * Captured once at class load; isAsianLanguage and the month tables read this value, while
    * getLanguage() itself reads the live locale.
    */
   public static String language = getLanguage();

   // Returns 1 for ZeCircle2 / TorroMex3 / TorroMex3 HR, 2 for TorroMex2 and -1 otherwise
   public static int getDeviceTypeId() {
      Logger.log(logTag, "deviceType : " + deviceType + " selectDeviceType : " + selectedDeviceType);
      // Rereads the saved type on every call, so the cached value logged just above may be stale.
      // A non-empty selectedDeviceType still wins: selected "TorroMex2" with saved "TorroMex3"
      // gives 2, and both empty gives -1.
      deviceType = (String)Prefs.get("device_type", 1);
      String typeName;
      if(TextUtils.isEmpty(selectedDeviceType)) {
         typeName = deviceType;
      } else {
         typeName = selectedDeviceType;
      }

      int typeId;
      if(TextUtils.isEmpty(typeName)) {
         typeId = -1;
      } else {
         switch(typeName) {
         case "ZeCircle2":
         case "TorroMex3":
         case "TorroMex3 HR":
            typeId = 1;
            break;
         case "TorroMex2":
            typeId = 2;
            break;
         default:
            typeId = -1;
            break;
         }
      }

      return typeId;
   }

   public static boolean isHeartRateSupported() {
      // Every path ends in false. When the one-shot flag is set it is consumed here and the saved
      // name is not read.
      if(skipNextNameCheck) {
         skipNextNameCheck = false;
      } else {
         String deviceName = (String)Prefs.get("device_name", 1);
         if(!TextUtils.isEmpty(deviceName)) {
            if(deviceName.contains("ZeCircle2")) {
            }

            switch("ZeCircle2") {
            case "ZeCircle2":
               break;
            default:
               break;
            }
         }
      }

      return false;
   }

   public static String getDeviceType() {
      String result;
      // Loads from Prefs only while the cache is null or empty. A missing value becomes "", so
      // callers never get null, but an empty saved type means Prefs is reread on each call.
      if(TextUtils.isEmpty(deviceType)) {
         deviceType = (String)Prefs.get("device_type", 1);
         if(deviceType == null) {
            deviceType = "";
         }

         result = deviceType;
      } else {
         result = deviceType;
      }

      return result;
   }

   public static boolean isDeviceBound(boolean jumpToBind) {
      String watchId = (String)Prefs.get("watch_ID", 1);
      String deviceName = (String)Prefs.get("device_name", 1);
      boolean bound;
      // Counts as bound only when both the watch ID and device name are non-empty. With jumpToBind
      // the bind screen opens and the result is still false, so callers must not proceed.
      if(!TextUtils.isEmpty(watchId) && !TextUtils.isEmpty(deviceName)) {
         bound = true;
      } else {
         if(jumpToBind) {
            PageNavigator.getInstance().open(SettingConnBindUnbindUI.class);
         }
         bound = false;
      }

      return bound;
   }

   public static void reportDeviceInfo() {
      String watchId = (String)Prefs.get("watch_ID", 1);
      String deviceName = (String)Prefs.get("device_name", 1);
      String deviceVersion = (String)Prefs.get("device_version", 1);
      // Empty or missing values are written as the literal text "null", so the Bugly entry always
      // keeps all three fields, e.g. "DeviceName : null & WatchID : null & DeviceVersion : null".
      if(TextUtils.isEmpty(watchId)) {
         watchId = "null";
      }

      if(TextUtils.isEmpty(deviceName)) {
         deviceName = "null";
      }

      if(TextUtils.isEmpty(deviceVersion)) {
         deviceVersion = "null";
      }

      CrashReport.putUserData(GlobalApp.getInstance(), "DeviceInfo", "DeviceName : " + deviceName + " & WatchID : " + watchId + " & DeviceVersion : " + deviceVersion);
   }

   public static boolean checkBluetoothReady(Context context, boolean jumpToBind) {
      boolean ready;
      // Missing watch ID blocks only when jumpToBind is true; with jumpToBind false the Bluetooth
      // checks still run for an unbound phone.
      if(TextUtils.isEmpty((String)Prefs.get("watch_ID", 1)) && jumpToBind) {
         PageNavigator.getInstance().open(SettingConnBindUnbindUI.class);
         ready = false;
      } else {
         BluetoothAdapter adapter = ((BluetoothManager)context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
         // A null adapter means the phone has no Bluetooth, so a toast is shown instead of an
         // enable request.
         if(adapter == null) {
            Toast.makeText(context, R.string.s_public_bluetooth_not_supported, Toast.LENGTH_SHORT).show();
            ready = false;
         } else if(!adapter.isEnabled()) {
            // Asks the system to turn Bluetooth on and returns false at once; any exception from
            // starting the request is dropped. The caller must check again after the user answers.
            try {
               context.startActivity(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE));
            } catch (Exception e) {
            }
            ready = false;
         } else {
            ready = true;
         }
      }

      return ready;
   }

   public static boolean isBluetoothEnabled() {
      // Uses the application context and never prompts, so it can be called without an Activity; a
      // missing adapter counts as disabled.
      BluetoothAdapter adapter = ((BluetoothManager)GlobalApp.getInstance().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
      boolean enabled;
      if(adapter != null && adapter.isEnabled()) {
         enabled = true;
      } else {
         Logger.log(logTag, "蓝牙没有打开...!!!");
         enabled = false;
      }

      return enabled;
   }

   public static boolean checkGpsEnabled(boolean showPrompt) {
      // Below Android 6.0 the method returns true without checking any location provider.
      if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
         Logger.log(logTag, "手机Android系统是6.0或以上的，需要检查GPS...");
         LocationManager locationManager = (LocationManager)GlobalApp.getInstance().getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
         boolean gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
         boolean networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
         Logger.log(logTag, "gpsProviderFlag : " + gpsEnabled + " networkProviderFlag : " + networkEnabled);
         // Location counts as on if either the GPS or the network provider is enabled; false only
         // when both are off.
         if(!gpsEnabled && !networkEnabled) {
            Logger.log(logTag, "GPS没有打开");
            if(showPrompt) {
               Activity activity = (Activity)currentUI.getContext();
               if(activity != null) {
                  // The dialog is posted to the UI thread because this check may run on another
                  // thread. The method returns false without waiting for the user's choice.
                  activity.runOnUiThread(new GpsSettingsPrompt(activity));
               }
            }

            return false;
         }
      }

      return true;
   }

   public static String getLanguage() {
      Configuration configuration = GlobalApp.getInstance().getResources().getConfiguration();
      // Returns the locale's language code, except that country "TW" yields "tw": zh_TW gives "tw"
      // while zh_CN gives "zh".
      String lang = configuration.locale.getLanguage();
      String country = configuration.locale.getCountry().toLowerCase();
      if("tw".equals(country)) {
         lang = country;
      }

      return lang;
   }

   public static boolean isAsianLanguage() {
      boolean asian = true;
      // Reads the cached language: "zh", "tw" and "ko" give true; any other code, e.g. "ja", gives
      // false.
      switch(language) {
      case "zh":
      case "tw":
      case "ko":
         break;
      default:
         asian = false;
         break;
      }

      return asian;
   }

   public static void initPickerOptions() {
      // Rebuilt on every call so the labels follow the current string resources.
      genderOptions = new String[]{GlobalApp.getInstance().getString(R.string.s_setting_my_profile_male), GlobalApp.getInstance().getString(R.string.s_setting_my_profile_female)};
      if(yearOptions == null) {
         // A current year Y gives Y - 1899 entries, 1900 through Y.
         yearOptions = new String[Calendar.getInstance().get(Calendar.YEAR) - 1899];

         // Index 0 is "1900" and the last entry is the current year, read only the first time the
         // table is built.
         for(int i = 0; i < yearOptions.length; ++i) {
            yearOptions[i] = i + 1900 + "";
         }
      }

      String lang = language;
      // Only English and French get localised month names; every other language gets the numerals
      // "1" to "12".
      if(lang.equals("en") || lang.equals("fr")) {
         monthShortOptions = new String[]{GlobalApp.getInstance().getString(R.string.s_public_short_month_Jan), GlobalApp.getInstance().getString(R.string.s_public_short_month_Feb), GlobalApp.getInstance().getString(R.string.s_public_short_month_Mar), GlobalApp.getInstance().getString(R.string.s_public_short_month_Apr), GlobalApp.getInstance().getString(R.string.s_public_short_month_May), GlobalApp.getInstance().getString(R.string.s_public_short_month_Jun), GlobalApp.getInstance().getString(R.string.s_public_short_month_Jul), GlobalApp.getInstance().getString(R.string.s_public_short_month_Aug), GlobalApp.getInstance().getString(R.string.s_public_short_month_Sep), GlobalApp.getInstance().getString(R.string.s_public_short_month_Oct), GlobalApp.getInstance().getString(R.string.s_public_short_month_Nov), GlobalApp.getInstance().getString(R.string.s_public_short_month_Dec)};
         monthFullOptions = new String[]{GlobalApp.getInstance().getString(R.string.s_public_full_month_January), GlobalApp.getInstance().getString(R.string.s_public_full_month_February), GlobalApp.getInstance().getString(R.string.s_public_full_month_March), GlobalApp.getInstance().getString(R.string.s_public_full_month_April), GlobalApp.getInstance().getString(R.string.s_public_full_month_May), GlobalApp.getInstance().getString(R.string.s_public_full_month_June), GlobalApp.getInstance().getString(R.string.s_public_full_month_July), GlobalApp.getInstance().getString(R.string.s_public_full_month_August), GlobalApp.getInstance().getString(R.string.s_public_full_month_September), GlobalApp.getInstance().getString(R.string.s_public_full_month_October), GlobalApp.getInstance().getString(R.string.s_public_full_month_November), GlobalApp.getInstance().getString(R.string.s_public_full_month_December)};
      } else {
         monthShortOptions = new String[12];
         monthFullOptions = new String[12];

         for(int i = 0; i < 12; ++i) {
            monthShortOptions[i] = i + 1 + "";
            monthFullOptions[i] = i + 1 + "";
         }
      }

      if(dayOptions == null) {
         // Always 31 entries, "1" to "31", whatever the month.
         dayOptions = new String[31];

         for(int i = 0; i < dayOptions.length; ++i) {
            dayOptions[i] = i + 1 + "";
         }
      }

      if(longRangeOptions == null) {
         // 151 entries: "90" through "240".
         longRangeOptions = new String[151];

         for(int i = 0; i < longRangeOptions.length; ++i) {
            longRangeOptions[i] = i + 90 + "";
         }
      }

      if(feetOptions == null) {
         // Five entries: "3'" through "7'".
         feetOptions = new String[5];

         for(int i = 0; i < feetOptions.length; ++i) {
            feetOptions[i] = i + 3 + "'";
         }
      }

      if(tenthsOptions == null) {
         tenthsOptions = new String[]{".0", ".1", ".2", ".3", ".4", ".5", ".6", ".7", ".8", ".9"};
      }

      if(inchOptions == null) {
         inchOptions = new String[]{"0\"", "1\"", "2\"", "3\"", "4\"", "5\"", "6\"", "7\"", "8\"", "9\"", "10\"", "11\""};
      }

      heightUnitOptions = new String[]{GlobalApp.getInstance().getString(R.string.s_setting_my_profile_unit_ft_in), GlobalApp.getInstance().getString(R.string.s_setting_my_profile_unit_cm)};
      if(heightCmOptions == null) {
         // 930 entries: "70" through "999".
         heightCmOptions = new String[930];

         for(int i = 0; i < heightCmOptions.length; ++i) {
            heightCmOptions[i] = i + 70 + "";
         }
      }

      if(weightLbOptions == null) {
         // 371 entries: "30" through "400".
         weightLbOptions = new String[371];

         for(int i = 0; i < weightLbOptions.length; ++i) {
            weightLbOptions[i] = i + 30 + "";
         }
      }

      if(weightTenthsOptions == null) {
         // Shares the same array object as tenthsOptions, so a change to one shows in the other.
         weightTenthsOptions = tenthsOptions;
      }

      weightUnitOptions = new String[]{GlobalApp.getInstance().getString(R.string.s_setting_my_profile_unit_lbs), GlobalApp.getInstance().getString(R.string.s_setting_my_profile_unit_kg)};

      // Chinese labels keep their table order, all others are sorted
      Map labelMap = new TreeMap(new AccentInsensitiveComparator());
      // Reads the live locale rather than the cached language field used for the months.
      switch(getLanguage()) {
      case "zh":
         labelOptions = LabelTables.chineseLabels;
         labelMap = new LinkedHashMap();
         break;
      case "fr":
         labelOptions = LabelTables.frenchLabels;
         break;
      case "ko":
         labelOptions = LabelTables.koreanLabels;
         break;
      default:
         labelOptions = LabelTables.defaultLabels;
         break;
      }

      // Sized to the label count so toArray can fill it in place instead of allocating.
      valueOptions = new String[labelOptions.length];

      // LabelTables.values must be at least as long as the chosen label table. A repeated label
      // keeps only its last value and shortens the map, and toArray then sets a null just after
      // the last copied entry.
      for(int i = 0; i < labelOptions.length; ++i) {
         labelMap.put(labelOptions[i], LabelTables.values[i]);
      }

      // Keys and values come out in the same map order, so labelOptions[i] still pairs with
      // valueOptions[i].
      // The labels go into a copy of the table: LabelTables keeps its order for the next call.
      labelOptions = (String[])labelMap.keySet().toArray(labelOptions.clone());
      valueOptions = (String[])labelMap.values().toArray(valueOptions);
      if(durationMinuteOptions == null) {
         durationMinuteOptions = new String[]{"5", "15", "30", "45", "60"};
      }

      if(weightOptions == null) {
         // 190 entries: "30" through "219".
         weightOptions = new String[190];

         for(int i = 0; i < weightOptions.length; ++i) {
            weightOptions[i] = i + 30 + "";
         }
      }

      if(maxHeartRateOptions == null) {
         // 190 entries: "31" through "220".
         maxHeartRateOptions = new String[190];

         for(int i = 0; i < maxHeartRateOptions.length; ++i) {
            maxHeartRateOptions[i] = i + 31 + "";
         }
      }

      if(durationQuarterHourOptions == null) {
         // 16 entries stepping by 15: i = 0 gives "15" and i = 15 gives "240".
         durationQuarterHourOptions = new String[16];

         for(int i = 0; i < durationQuarterHourOptions.length; ++i) {
            durationQuarterHourOptions[i] = i * 15 + 15 + "";
         }
      }

      if(sleepDayOptions == null) {
         // Built only once, so unlike the gender and unit tables it keeps the language current on
         // the first call.
         sleepDayOptions = new String[]{GlobalApp.getInstance().getString(R.string.s_activity_detail_add_sleep_yesterday), GlobalApp.getInstance().getString(R.string.s_activity_detail_add_sleep_today)};
      }

      // Clears the new-firmware flag and the update flags once all tables are current.
      hasNewFirmware = false;
      updateFlags = 0;
   }

   // Replaces the first character of text with replacement when text starts with prefix
   static String replacePrefix(String text, String prefix, String replacement) {
      String result;
      // Drops exactly one character, so prefix must be a single character: "Été" with "É"→"E"
      // gives "Eté". Text must not be null.
      if(text.startsWith(prefix)) {
         result = replacement + text.substring(1);
      } else {
         result = text;
      }

      return result;
   }
}
