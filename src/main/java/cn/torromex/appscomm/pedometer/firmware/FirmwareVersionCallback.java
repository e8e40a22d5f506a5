/*
 * Checks whether the server offers Nordic firmware for the device type named by dfuType and, if
 * so, readies the download through PairingManager. The product name of the list's Nordic entry
 * must equal dfuType, ignoring case. The base URL, the per-entry DeviceModels and the Nordic
 * version are written to DeviceSettings before that test, so they persist even when the test
 * fails. The download is started with a FirmwareDownloadCallback that reuses this object's
 * handler, so a successful check with forceUpdate set sends 14 first and later 11 or 12 for the
 * download itself.
 */
package cn.torromex.appscomm.pedometer.firmware;

import android.os.Handler;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import cn.torromex.appscomm.pedometer.callback.NetCallback;
import cn.torromex.appscomm.pedometer.model.DeviceModel;
import cn.torromex.appscomm.pedometer.util.DeviceSettings;
import cn.torromex.appscomm.pedometer.util.Logger;

/**
 * Handles the firmware list response. It rebuilds DeviceSettings.deviceModels, updateFlags and
 * deviceModelMap, then either reports 14 and may start a download, or reports 12. Every failure
 * path in this class sends 12.
 */
class FirmwareVersionCallback extends NetCallback {
    /**
     * 是否马上升级
     */
    final boolean forceUpdate;
    /**
     * May be null. Every send is guarded, so with a null handler each outcome only produces log
     * output.
     */
    final Handler handler;
    /**
     * Matched case-insensitively against the Nordic entry's productName; an empty or null value
     * never matches.
     */
    final String dfuType;
    /**
     * Supplies downloadFirmware, which is called only when forceUpdate is set and the check
     * succeeds.
     */
    final PairingManager manager;

    FirmwareVersionCallback(PairingManager manager, String dfuType, Handler handler, boolean forceUpdate) {
        this.manager = manager;
        this.dfuType = dfuType;
        this.handler = handler;
        this.forceUpdate = forceUpdate;
    }

    @Override
    public void onNetHttpResultCallBack(int implErrorCode, String response) {
        if (implErrorCode == 0) {
            // Checked as a substring before parsing. A body without "globalUrl" anywhere sends 12
            // without touching DeviceSettings.
            if (response.contains("globalUrl")) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    DeviceSettings.firmwareUrl = jsonObject.getString("globalUrl");
                    JSONArray jsonArray = jsonObject.getJSONArray("firmwares");
                    String productName = "";
                    // An empty array keeps whatever DeviceSettings.deviceModels held from an
                    // earlier response, and the pass below then reads that older list.
                    if (jsonArray != null && jsonArray.length() > 0) {
                        // Filled by index i, so slot positions follow the server's order of
                        // entries.
                        DeviceModel[] deviceModels = new DeviceModel[jsonArray.length()];
                        String[] firmwareNames = new String[]{"TouchPanel", "Picture", "Language_ko", "Language_sc", "Language_tc", "Freescale", "Nordic"};
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject object = jsonArray.getJSONObject(i);
                            String firmwareName = object.getString("name");
                            // Stops at the first matching name. A getString or getBoolean on a
                            // missing key throws and lands in the catch, which sends 12.
                            for (int j = 0; j < firmwareNames.length; j++) {
                                if (firmwareNames[j].equals(firmwareName)) {
                                    String fileName = object.getString("fileName");
                                    String fileVersion = object.getString("versionTxt");
                                    boolean force = object.getBoolean("force");
                                    switch (j) {
                                        case 0:
                                            deviceModels[i] = new DeviceModel(fileName, fileVersion, force, (byte) 16);
                                            break;
                                        case 1:
                                            deviceModels[i] = new DeviceModel(fileName, fileVersion, force, (byte) 64);
                                            break;
                                        case 2:
                                            deviceModels[i] = new DeviceModel(fileName, fileVersion, force, (byte) 64);
                                            break;
                                        case 3:
                                            deviceModels[i] = new DeviceModel(fileName, fileVersion, force, (byte) 64);
                                            break;
                                        case 4:
                                            deviceModels[i] = new DeviceModel(fileName, fileVersion, force, (byte) 64);
                                            break;
                                        case 5:
                                            deviceModels[i] = new DeviceModel(fileName, fileVersion, force, (byte) 8);
                                            break;
                                        case 6:
                                            // Only the Nordic entry sets serverFirmwareVersion and
                                            // productName. Without it productName stays empty and
                                            // the dfuType check below fails.
                                            DeviceSettings.serverFirmwareVersion = fileVersion;
                                            // A Nordic entry without productName throws here, so
                                            // the list is abandoned before deviceModels is
                                            // assigned.
                                            productName = object.getString("productName");
                                            deviceModels[i] = new DeviceModel(fileName, fileVersion, force, (byte) 4);
                                            break;
                                    }
                                    Logger.log(PairingManager.TAG, firmwareNames[j] + "名称:" + fileName + " " + firmwareNames[j] + "版本:" + fileVersion + " " + firmwareNames[j] + "是否强制升级:" + force);
                                    break;
                                }
                            }
                        }
                        // Assigned only after every entry has parsed, so a failure partway through
                        // keeps the previous array.
                        DeviceSettings.deviceModels = deviceModels;
                    }
                    // Built fresh for each response, so entries from an earlier list are dropped
                    // when this map is stored below.
                    Map<String, DeviceModel> modelMap = new HashMap<>();
                    int options = 0;
                    // Only Nordic (orderCode 4) contributes. A list with TouchPanel, Freescale and
                    // Nordic gives options 8 and a map of size 1. No list yet (a first response with
                    // an empty array) and the empty slot of a name not known above are passed over.
                    for (DeviceModel deviceModel : DeviceSettings.deviceModels != null ? DeviceSettings.deviceModels : new DeviceModel[0]) {
                        if (deviceModel == null) {
                            continue;
                        }
                        byte orderCode = deviceModel.orderCode;
                        String version = deviceModel.version;
                        String filename = deviceModel.fileName;
                        Logger.log(PairingManager.TAG, "orderCode=" + orderCode + "/version=" + version + "/fileName=" + filename);
                        // Only orderCode 4 has an effect; the other cases are present but change
                        // nothing.
                        switch (deviceModel.orderCode) {
                            case 16:
                                break;
                            case 64:
                                break;
                            case 4:
                                modelMap.put("Nordic", deviceModel);
                                options = options | 8;
                                break;
                            case 8:
                                break;
                        }
                    }
                    Logger.log(PairingManager.TAG, "v=" + options + "/map:" + modelMap.size());
                    // Both fields are replaced on every parsed response, even when the dfuType
                    // test below fails.
                    DeviceSettings.updateFlags = options;
                    DeviceSettings.deviceModelMap = modelMap;
                    Logger.log(PairingManager.TAG, "Nordic名称:" + DeviceSettings.nordicFileName + " Nordic版本:" + DeviceSettings.serverFirmwareVersion + " 是否强制升级:" + DeviceSettings.nordicForceUpgrade);
                    Logger.log(PairingManager.TAG, "dfuType : " + dfuType + " productName : " + productName);
                    // Example: dfuType "AbC" with productName "abc" matches and proceeds. A
                    // productName of "abd", or a list lacking a Nordic entry, falls to the else
                    // branch.
                    if (!TextUtils.isEmpty(productName) && !TextUtils.isEmpty(dfuType) && (dfuType.toLowerCase().equals(productName.toLowerCase()))) {
                        Logger.log(PairingManager.TAG, "服务器版本:" + DeviceSettings.serverFirmwareVersion + " 不用检查本地版本和是否强制升级,直接升级...!!!");
                        // serverFirmwareVersion is static and survives earlier responses, but it was just
                        // set from this response's Nordic entry, since productName is only
                        // non-empty on that path.
                        if (!TextUtils.isEmpty(DeviceSettings.serverFirmwareVersion)) {
                            if (handler != null) {
                                Logger.log(PairingManager.TAG, "检查版本成功,常用于扫描发现53B");
                                // Sent before any download starts, so receivers see 14 even when
                                // forceUpdate is false and no further message follows.
                                handler.sendEmptyMessage(14);
                            }
                            if (forceUpdate) {
                                // The download's outcome arrives later through
                                // FirmwareDownloadCallback, which posts 11 or 12 to this same
                                // handler.
                                manager.downloadFirmware(new FirmwareDownloadCallback(this));
                            }
                        } else {
                            Logger.log(PairingManager.TAG, "获取固件版本失败...!!!");
                            if (handler != null) {
                                handler.sendEmptyMessage(12);
                            }
                        }
                    } else {
                        Logger.log(PairingManager.TAG, "不给升级,读取的有问题");
                        if (handler != null) {
                            handler.sendEmptyMessage(12);
                        }
                    }
                } catch (JSONException e) {
                    Logger.log(PairingManager.TAG, "获取固件版本失败...!!!");
                    if (handler != null) {
                        handler.sendEmptyMessage(12);
                    }
                }
            } else {
                Logger.log(PairingManager.TAG, "获取固件版本失败...!!!");
                if (handler != null) {
                    handler.sendEmptyMessage(12);
                }
            }
        } else {
            // A non-zero code skips every DeviceSettings write.
            Logger.log(PairingManager.TAG, "获取固件版本失败...!!!");
            if (handler != null) {
                handler.sendEmptyMessage(12);
            }
        }
    }
}
