/*
 * Coordinates a watch's pairing reports to the server and its firmware check, download and
 * forced-upgrade flow, as one eagerly created singleton. Requests go out only when HttpClient
 * reports a network, and pending binds and unbinds wait in Prefs flags for submitPending. Firmware
 * data passes through static DeviceSettings fields: fetchLatestFirmware clears them,
 * FirmwareInfoCallback fills the URL and models, hasUpdateAvailable compares them with the device
 * version, and downloadFirmware reads the URL, so a fetch must succeed first.
 */
package cn.torromex.appscomm.pedometer.firmware;

import android.os.Handler;
import android.text.TextUtils;
import android.widget.Toast;

import cn.torromex.appscomm.pedometer.R;
import cn.torromex.appscomm.pedometer.bluetooth.DeviceData;
import cn.torromex.appscomm.pedometer.bluetooth.BleCommand;
import cn.torromex.appscomm.pedometer.bluetooth.ProtocolConstants;
import cn.torromex.appscomm.pedometer.model.DeviceModel;
import cn.torromex.appscomm.pedometer.callback.BluetoothCallback;
import cn.torromex.appscomm.pedometer.callback.NetCallback;
import cn.torromex.appscomm.pedometer.util.DeviceSettings;
import cn.torromex.appscomm.pedometer.util.DialogUtil;
import cn.torromex.appscomm.pedometer.util.Logger;
import cn.torromex.appscomm.pedometer.util.Prefs;
import cn.torromex.appscomm.pedometer.view.nav.PageNavigator;
import cn.torromex.appscomm.pedometer.view.ui.setting.SettingDFUUpdatingUI;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class PairingManager implements BluetoothCallback {

    /**
     * Log tag shared with the callback classes.
     */
    static final Class TAG = PairingManager.class;
    private static PairingManager instance = new PairingManager();

    /**
     * Failure counter shared by CheckFirmwareCallback and ForceUpgradeCallback, which increment it
     * and reset it to 0 once it exceeds 2.
     */
    int retryCount = 0;


    private PairingManager() {
    }

    public static PairingManager getInstance() {
        return instance;
    }

    //绑定成功上传信息
    public void uploadPairInfo() {
        // With a network the bind flag is left alone and PairCallback sets it from the response
        // code. If building or sending throws, the flags keep their previous values.
        if (HttpClient.getInstance().isNetworkAvailable()) {
            Logger.log(TAG, "有网络,准备上传配对信息到服务器...");
            try {
                JSONObject object = DataUploader.getInstance().buildPairJson(null, true);
                Logger.log(TAG, "json : " + object.toString());

                HttpClient.getInstance().request("https://prod-api.pedometer.example/v1/pairing/pair", object, "POST", 101, new PairCallback(this));

            } catch (Exception e) {
            }
        } else {
            Logger.log(TAG, "无网络,保存配对信息,等有网络再上传...");
            // Offline, the bind is queued for submitPending and any queued unbind is dropped.
            Prefs.put("is_need_submit_bind", true);
            Prefs.put("is_need_submit_unbind", false);
        }
    }


    //解绑
    public void unpair() {
        String watchId = (String) Prefs.get("watch_ID", 1);
        // Kept for a delayed unbind report: the caller clears watch_ID right after.
        Prefs.put("unbind_watch_ID", watchId);

        if (HttpClient.getInstance().isNetworkAvailable()) {
            boolean isNeedSubmitBind = (Boolean) Prefs.get("is_need_submit_bind", 4);
            // With a network and a stored watch ID, the unpair request goes out only when no bind
            // is still pending, and UnpairCallback then sets the unbind flag. The pending bind is
            // cleared in both cases.
            if (!TextUtils.isEmpty(watchId)) {
                if (!isNeedSubmitBind) {
                    String url = "https://prod-api.pedometer.example/v1/pairing/unpair/" + watchId;
                    HttpClient.getInstance().request(url, null, "GET", 101, new UnpairCallback(this));
                }
                Prefs.put("is_need_submit_bind", false);
            } else {
                // With a network but no watch ID, the unbind is queued; submitPending will then
                // find an empty unbind_watch_ID and just clear the flag.
                Prefs.put("is_need_submit_bind", false);
                Prefs.put("is_need_submit_unbind", true);
            }
        } else {
            Prefs.put("is_need_submit_bind", false);
            Prefs.put("is_need_submit_unbind", true);
            Logger.log(TAG, "无网络,延迟解绑...");
        }
    }

    //有网络时补交之前没能上传的绑定/解绑
    public void submitPending() {
        if (!HttpClient.getInstance().isNetworkAvailable()) {
            return;
        }
        // Replays at most one queued action per call, bind first, so an unbind is sent only once
        // the bind flag is false.
        if ((Boolean) Prefs.get("is_need_submit_bind", 4)) {
            uploadPairInfo();
        } else if ((Boolean) Prefs.get("is_need_submit_unbind", 4)) {
            String watchId = (String) Prefs.get("unbind_watch_ID", 1);
            // An empty saved ID cannot form the unpair URL, so the queued unbind is discarded.
            if (TextUtils.isEmpty(watchId)) {
                Prefs.put("is_need_submit_unbind", false);
            } else {
                HttpClient.getInstance().request("https://prod-api.pedometer.example/v1/pairing/unpair/" + watchId, null, "GET", 101, new UnpairCallback(this));
            }
        }
    }

    //检查是否下载固件
    public void checkFirmwareUpdate() {
        Logger.log(TAG, "检查是否下载固件...");
        // Offline, nothing happens and no callback runs. Online, CheckFirmwareCallback may call
        // this method again to retry.
        if (HttpClient.getInstance().isNetworkAvailable()) {
            fetchLatestFirmware(new CheckFirmwareCallback(this));
        }
    }

    /**
     * Compares each server model with the matching part of the watch's version. Newer parts are
     * recorded in DeviceSettings.updateFlags (Nordic 8, Freescale 4, Picture 2, TouchPanel 1) and
     * in deviceModelMap, keyed by part name. Returns true if any part is newer, and with notify
     * set also starts a download reported through NotifyUiCallback.
     */
    public boolean hasUpdateAvailable(DeviceModel[] models, boolean justCheck, boolean notify) {
        if (null == models) {
            return false;
        }
        int v = 0;
        int type;
        boolean isUpdateNordic = false, isUpdatePicture = false, isUpdateFreescale = false, isUpdateTouchPanel = false;
        String version, filename;

        String deviceVersion = (String) Prefs.get("device_version", 1);
        // The version must hold N, K, R and T in that order, each followed by its part's version.
        // For example, N12K34R56T78 gives Nordic 12, Freescale 34, Picture 56 and touch 78. With
        // the letters out of order, substring throws StringIndexOutOfBoundsException.
        if (!TextUtils.isEmpty(deviceVersion) && (deviceVersion.contains("N") && deviceVersion.contains("K") && deviceVersion.contains("R") && deviceVersion.contains("T"))) {
            String nordicVersion = deviceVersion.substring(deviceVersion.indexOf("N") + 1, deviceVersion.indexOf("K"));
            String freescaleVersion = deviceVersion.substring(deviceVersion.indexOf("K") + 1, deviceVersion.indexOf("R"));
            String pictureVersion = deviceVersion.substring(deviceVersion.indexOf("R") + 1, deviceVersion.indexOf("T"));
            String touchVersion = deviceVersion.substring(deviceVersion.indexOf("T") + 1);
            Logger.log(TAG, "nordicVersion=" + nordicVersion
                    + "/freescalVersion=" + freescaleVersion
                    + "/pictureVersion=" + pictureVersion
                    + "/TouchVersion=" + touchVersion);

            Map<String, DeviceModel> map = new HashMap<>();
            for (DeviceModel model : models) {
                // the empty slot of a firmware name the list callbacks don't know
                if (model == null) {
                    continue;
                }
                type = model.orderCode;
                version = model.version;
                filename = model.fileName;
                Logger.log(TAG, "orderCode=" + type + "/version=" + version + "/fileName=" + filename);
                switch (type) {
                    case 4:
                        // String.compareTo compares character by character. A server version
                        // counts as newer only when it sorts after the device's; for example, 35
                        // is newer than 34.
                        if (!TextUtils.isEmpty(version) && version.compareTo(nordicVersion) > 0) {
                            map.put("Nordic", model);
                            isUpdateNordic = true;
                            v = v | 8;
                        }
                        break;
                    case 8:
                        if (!TextUtils.isEmpty(version) && version.compareTo(freescaleVersion) > 0) {
                            map.put("Freescale", model);
                            isUpdateFreescale = true;
                            v = v | 4;
                        }
                        break;
                    case 16:
                        if (!TextUtils.isEmpty(version) && version.compareTo(touchVersion) > 0) {
                            map.put("TouchPanel", model);
                            isUpdateTouchPanel = true;
                            v = v | 1;
                        }
                        break;
                    case 64:
                        // Code 64 is shared by the Picture and Language models, so only a file
                        // name containing picture, in any case, is compared with the picture
                        // version.
                        if (model.fileName.toLowerCase().contains("picture") && !TextUtils.isEmpty(version) && version.compareTo(pictureVersion) > 0) {
                            map.put("Picture", model);
                            isUpdatePicture = true;
                            v = v | 2;
                        }
                        break;

                }


            }
            Logger.log(TAG, "v=" + v + "/map:" + map.size());
            // Both fields are replaced on every parsed check, even when nothing is newer. For
            // example, newer Nordic and Picture files give v = 8 | 2 = 10 and a map of two
            // entries.
            DeviceSettings.updateFlags = v;
            DeviceSettings.deviceModelMap = map;

            Logger.log(TAG, "isUpdateTouchPanel=" + isUpdateTouchPanel
                    + "/isUpdateFreescale=" + isUpdateFreescale
                    + "/isUpdatePicture=" + isUpdatePicture
                    + "/isUpdateNordic=" + isUpdateNordic);

            if (isUpdateTouchPanel || isUpdateFreescale || isUpdatePicture || isUpdateNordic) {
                if (notify) {
                    downloadFirmware(new NotifyUiCallback(this));
                }
                return true;
            }
        }

        return false;
    }

    //newest firmware info
    public void fetchLatestFirmware(NetCallback callback) {
        if (HttpClient.getInstance().isNetworkAvailable()) {
            // Clearing first makes the URL and server version read later come from this response.
            // Offline, nothing is cleared and the callback never runs.
            DeviceSettings.firmwareFetched = false;
            DeviceSettings.firmwareFile = "";
            DeviceSettings.serverFirmwareVersion = "";
            DeviceSettings.firmwareUrl = "";
            HttpClient.getInstance().request("https://prod-api.pedometer.example/v1/firmware/last/ZeCircle2", null, "GET", 101, new FirmwareInfoCallback(this, callback));
        }
    }

    //最新的固件信息
    public void fetchFirmwareForType(Handler handler, String deviceType, boolean forceUpdate) {

        if (HttpClient.getInstance().isNetworkAvailable()) {
            // Unlike fetchLatestFirmware, this leaves serverFirmwareVersion as it is and queries
            // the given device type. Offline, the handler, if there is one, gets message 12.
            DeviceSettings.firmwareFetched = false;
            DeviceSettings.firmwareFile = "";
            DeviceSettings.firmwareUrl = "";
            String url = "https://prod-api.pedometer.example/v1/firmware/last/" + deviceType;
            HttpClient.getInstance().request(url, null, "GET", 101,
                    new FirmwareVersionCallback(this, deviceType, handler, forceUpdate));
        } else {
            Logger.log(TAG, "没有网络...!!!");
            if (handler != null) {
                handler.sendEmptyMessage(12);
            }
        }

    }

    //download firmware
    public void downloadFirmware(NetCallback callback) {
        if (HttpClient.getInstance().isNetworkAvailable()) {
            // Uses whatever URL the last successful firmware-info response stored. Offline, the
            // callback never runs.
            String url = DeviceSettings.firmwareUrl;
            HttpClient.getInstance().request(url, null, "GET_FIRMWARE", 101, new FirmwareUnzipCallback(this, callback));
        }
    }


    public void forceUpgrade(String deviceType) {
        if (HttpClient.getInstance().isNetworkAvailable()) {
            // The state is set to 0 when the request goes out and to 1 when offline.
            // ForceUpgradeCallback later sets 2 after a download or 3 once its retries run out.
            setUpgradeState(deviceType, 0);
            DeviceSettings.firmwareFile = "";
            DeviceSettings.serverFirmwareVersion = "";
            DeviceSettings.firmwareUrl = "";
            Logger.log(TAG, "url : https://prod-api.pedometer.example/v1/firmware/last/" + deviceType + " deviceType : " + deviceType);
            HttpClient.getInstance().request("https://prod-api.pedometer.example/v1/firmware/last/" + deviceType, null, "GET", 101, new BindForceUpgradeCallback(this, deviceType));
        } else {
            Logger.log(TAG, "绑定强制升级:没有网络");
            setUpgradeState(deviceType, 1);
        }
    }

    void downloadForceUpgrade(String deviceType) {
        if (HttpClient.getInstance().isNetworkAvailable()) {
            downloadFirmware(new ForceUpgradeCallback(this, deviceType));
        }
    }


    final void setUpgradeState(String deviceType, int state) {
        // A type outside the three listed strings is ignored. A null type throws
        // NullPointerException, as with any switch on a String.
        switch (deviceType) {
            case "ZeCircle2":
                DeviceSettings.zeCircle2UpgradeState = state;
                break;
            case "TorroMex3":
                DeviceSettings.torroMex3UpgradeState = state;
                break;
            case "TorroMex3 HR":
                DeviceSettings.torroMex3HrUpgradeState = state;
                break;
            default:
                break;
        }
    }

    private void showForceUpgradeConfirm() {
        // Confirming this dialog starts a battery request whose answer lands in the two Bluetooth
        // callbacks below. A low battery or a failure shows the dialog again, which forms a loop.
        DialogUtil.showUpdateDialog(DeviceSettings.currentUI.getContext(), new ForceUpgradeConfirmListener(this));
    }

    @Override
    public void onBluetoothSuccessCallBack(Object response) {
        DialogUtil.dismissLoading();
        if ((response instanceof BleCommand)) {
            if (((BleCommand) response).getGroup() == ProtocolConstants.GROUP_BATTERY) {
                Logger.log(TAG, "强制升级:获取电量成功,如果电量大于30,则进行升级...");
                // At a level of 30 or more the update page opens. Below that, for example at 29,
                // the user is warned and asked again.
                if (DeviceData.batteryLevel < 30) {
                    Toast.makeText(DeviceSettings.currentUI.getContext(), R.string.s_public_low_power, Toast.LENGTH_LONG).show();

                    showForceUpgradeConfirm();
                    return;
                }
                Logger.log(TAG, "强制升级:下载固件成功,准备升级...");
                DialogUtil.dismissLoading();
                PageNavigator.getInstance().open(SettingDFUUpdatingUI.class);
            }
        }
    }

    @Override
    public void onBluetoothFailedCallBack(Object response) {
        DialogUtil.dismissLoading();
        // Any Bluetooth failure is reported and the confirm dialog is shown again.
        Toast.makeText(DeviceSettings.currentUI.getContext(), R.string.s_public_failed, Toast.LENGTH_LONG).show();
        showForceUpgradeConfirm();
    }

}
