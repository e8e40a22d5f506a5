/*
 * Shows the help page: the app version label, the stored watch ID and firmware version, web links
 * for the guide, questions, terms and support, and a row into the repair menu. initData runs on
 * each resume, reads both stored values from Prefs and sets label sizes, some by language. When a
 * device is bound the page registers with BleCommander. A successful firmware-version command then
 * stores the new version, reports device info and refreshes the firmware row.
 */
package cn.torromex.appscomm.pedometer.view.ui.setting;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.torromex.appscomm.pedometer.R;
import cn.torromex.appscomm.pedometer.bluetooth.BleCommand;
import cn.torromex.appscomm.pedometer.bluetooth.ProtocolConstants;
import cn.torromex.appscomm.pedometer.bluetooth.DeviceData;
import cn.torromex.appscomm.pedometer.util.BleCommander;
import cn.torromex.appscomm.pedometer.util.ByteUtil;
import cn.torromex.appscomm.pedometer.util.DeviceSettings;
import cn.torromex.appscomm.pedometer.util.Logger;
import cn.torromex.appscomm.pedometer.util.PageId;
import cn.torromex.appscomm.pedometer.util.Prefs;
import cn.torromex.appscomm.pedometer.view.nav.PageNavigator;
import cn.torromex.appscomm.pedometer.view.ui.BaseUI;
import cn.torromex.appscomm.pedometer.view.ui.custom.ListViewItem;

public class SettingHelpUI extends BaseUI {

    private static final Class TAG = SettingHelpUI.class;
    private TextView tv_setting_help_sn;
    private TextView tv_setting_help_version;
    // 更新固件 UI
    private ListViewItem clv_setting_help_fix_ota;
    private ListViewItem clv_setting_help_firmware_version;
    // 帮助 UI
    private ListViewItem clv_setting_help_download_guide;
    private ListViewItem clv_setting_help_questions;
    private ListViewItem clv_setting_help_term_service;
    private ListViewItem clv_setting_help_support;

    public SettingHelpUI(Context context) {
        super(context);
    }

    @Override
    public PageId getID() {
        return PageId.SETTING_HELP;
    }

    @Override
    public void init() {
        middle = (ViewGroup) View.inflate(context, R.layout.ui_setting_help, null);
        // 帮助 UI
        clv_setting_help_download_guide = (ListViewItem) findViewById(R.id.clv_setting_help_download_guide);
        clv_setting_help_questions = (ListViewItem) findViewById(R.id.clv_setting_help_questions);
        clv_setting_help_term_service = (ListViewItem) findViewById(R.id.clv_setting_help_term_service);
        clv_setting_help_support = (ListViewItem) findViewById(R.id.clv_setting_help_support);
        clv_setting_help_fix_ota = (ListViewItem) findViewById(R.id.clv_setting_help_fix_ota);
        // 版本号 UI
        tv_setting_help_sn = (TextView) findViewById(R.id.tv_setting_help_sn);
        tv_setting_help_version = (TextView) findViewById(R.id.tv_setting_help_version);
        clv_setting_help_firmware_version = (ListViewItem) findViewById(R.id.clv_setting_help_firmware_version);
    }

    private void initData() {
        // These language-based sizes are set before the size 16 calls at the end of this method,
        // which run afterwards on the same rows.
        if (DeviceSettings.language.equals("fr")) {
            clv_setting_help_download_guide.setTextLeftViewSize(18);
            clv_setting_help_term_service.setTextLeftViewSize(18);
        }
        if (DeviceSettings.language.equals("pl") || DeviceSettings.language.equals("nl"))
            clv_setting_help_support.setTextLeftViewSize(18);
        try {
            String versionName = "KS2.3.3";
            tv_setting_help_version.setText(versionName);
        } catch (Exception e) {
        }
        watchID = (String) Prefs.get("watch_ID", 1);
        // An empty or null ID shows as blank text.
        tv_setting_help_sn.setText(TextUtils.isEmpty(watchID) ? "" : watchID);
        String version = (String) Prefs.get("device_version", 1);
        String newVersion = "";
        // A null or empty stored version leaves newVersion empty, so the row shows just its label.
        if (!TextUtils.isEmpty(version))
            newVersion += version;
        // Drops the first character and everything from the first K, e.g. V1.2K3 shows as 1.2; a
        // version without K is shown whole.
        if (newVersion.contains("K"))
            newVersion = newVersion.substring(1, newVersion.indexOf("K"));
        clv_setting_help_firmware_version.setTextLeftView(true, context.getString(R.string.s_setting_help_firmware_version) + " " + newVersion);
        // Only the callback registration depends on binding; the fix row is made visible either
        // way.
        if (DeviceSettings.isDeviceBound(false)) {
            BleCommander.getInstance().registerCallback(this);
            clv_setting_help_fix_ota.setVisibility(View.VISIBLE);
        } else
            clv_setting_help_fix_ota.setVisibility(View.VISIBLE);
        clv_setting_help_fix_ota.setTextLeftViewSize(16);
        clv_setting_help_term_service.setTextLeftViewSize(16);
        clv_setting_help_support.setTextLeftViewSize(16);
        clv_setting_help_download_guide.setTextLeftViewSize(16);
    }

    @Override
    public void setListener() {
        clv_setting_help_download_guide.setOnClickListener(this);
        clv_setting_help_questions.setOnClickListener(this);
        clv_setting_help_term_service.setOnClickListener(this);
        clv_setting_help_support.setOnClickListener(this);
        clv_setting_help_fix_ota.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.clv_setting_help_download_guide:
                Logger.log(TAG, "下载用户指导");
                String downloadUrl = "https://www.vendor.example/media/wysiwyg/swatches/zecircle2/zecircle2-userguide.pdf";
                ByteUtil.openUrl(context, downloadUrl);
                break;
            case R.id.clv_setting_help_questions:
                Logger.log(TAG, "常见问题");
                ByteUtil.openUrl(context, "https://help.vendor.example/hc/en-us");
                break;
            case R.id.clv_setting_help_term_service:
                Logger.log(TAG, "服务");
                Logger.log(TAG, ">>>language:" + DeviceSettings.language);
                // The terms link comes from ByteUtil.getServiceUrl rather than a fixed string.
                String url = ByteUtil.getServiceUrl(true);
                ByteUtil.openUrl(context, url);
                break;
            case R.id.clv_setting_help_support:
                String language = DeviceSettings.language;
                Logger.log(TAG, "帮助支持,国家名:" + language);
                String supportUrl;
                // A language that lower-cases to fr picks the French support address; any other,
                // empty or null language gets the English one.
                if (!TextUtils.isEmpty(language) && "fr".equals(language.toLowerCase()))
                    supportUrl = "https://help.vendor.example/hc/fr/requests/new";
                else
                    supportUrl = "https://help.vendor.example/hc/en-us/requests/new";
                ByteUtil.openUrl(context, supportUrl);
                break;
            case R.id.clv_setting_help_fix_ota:
                Logger.log(TAG, "修复OTA");
                // Opens the repair menu, whose OTA row leads to the device list page.
                PageNavigator.getInstance().open(SettingHelpFixTypeUI.class);
                break;
        }
    }

    @Override
    public void goBack() {
        PageNavigator.getInstance().open(SettingUI.class);
    }

    @Override
    public void onResume() {
        initData();
    }

    /**
     * Watch ID read from Prefs on each resume and used only to fill tv_setting_help_sn.
     */
    private String watchID;

    @Override
    public void onBluetoothSuccessCallBack(Object cmd) {
        // Only replies in the firmware-version group are handled; other commands are ignored.
        if (cmd instanceof BleCommand) // 固件版本
            if (((BleCommand) cmd).getGroup() == ProtocolConstants.GROUP_FIRMWARE_VERSION) {
                Logger.log(TAG, "固件版本" + DeviceData.firmwareVersion + "...");
                // An empty version leaves the stored value and the row untouched.
                if (TextUtils.isEmpty(DeviceData.firmwareVersion))
                    return;
                // Storing it lets the next initData show the same version from Prefs; the raw
                // value is kept and only the display drops the K part.
                Prefs.put("device_version", DeviceData.firmwareVersion);
                DeviceSettings.reportDeviceInfo();
                String oldFirmwareVersion = DeviceData.firmwareVersion;
                // Same trimming as initData: the first character and everything from the first K
                // are removed for display.
                if (DeviceData.firmwareVersion.contains("K"))
                    oldFirmwareVersion = DeviceData.firmwareVersion.substring(1, DeviceData.firmwareVersion.indexOf("K"));

                clv_setting_help_firmware_version.setTextLeftView(true, context.getString(R.string.s_setting_help_firmware_version) + " " + oldFirmwareVersion);
            }
    }
}
