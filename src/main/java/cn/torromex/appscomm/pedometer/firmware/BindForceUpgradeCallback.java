/*
 * Turns the server's firmware list, fetched after binding, into DeviceSettings state and a choice
 * about a forced upgrade for one device type. The base URL goes to DeviceSettings.firmwareUrl,
 * each recognised entry becomes a DeviceModel in DeviceSettings.deviceModels, and the Nordic
 * entry's version is kept as the server firmware version. When any of TouchPanel, Picture,
 * Freescale or Nordic is marked force, the callback zeroes PairingManager's retryCount and starts
 * the forced download. Otherwise, and on a body with no usable list, it sets the upgrade state for
 * deviceType to 1. A non-zero error code goes back to PairingManager.forceUpgrade.
 */
package cn.torromex.appscomm.pedometer.firmware;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import cn.torromex.appscomm.pedometer.callback.NetCallback;
import cn.torromex.appscomm.pedometer.model.DeviceModel;
import cn.torromex.appscomm.pedometer.util.DeviceSettings;
import cn.torromex.appscomm.pedometer.util.Logger;

/**
 * Decides after binding whether any firmware must be force-upgraded. Unlike
 * FirmwareVersionCallback, it rebuilds deviceModels but leaves updateFlags and deviceModelMap
 * unchanged.
 */
class BindForceUpgradeCallback extends NetCallback {
    /**
     * Receives every outcome: setUpgradeState, downloadForceUpgrade or forceUpgrade, each called
     * with deviceType.
     */
    final PairingManager manager;
    final String deviceType;

    BindForceUpgradeCallback(PairingManager manager, String deviceType) {
        this.manager = manager;
        this.deviceType = deviceType;
    }

    @Override
    public void onNetHttpResultCallBack(int implErrorCode, String response) {
        // A zero code means the request succeeded and response holds its body; any other code
        // skips parsing entirely.
        if (implErrorCode == 0) {
            Logger.log(PairingManager.TAG, "result : " + response);
            // This is a plain substring test, so a body lacking "globalUrl" anywhere is treated as
            // having no firmware without any attempt to parse it.
            if (response.contains("globalUrl")) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    DeviceSettings.firmwareUrl = jsonObject.getString("globalUrl");
                    JSONArray jsonArray = jsonObject.getJSONArray("firmwares");
                    // Only these four flags drive the decision at the end. The three Language
                    // entries build models, but their force value is ignored, so a list where only
                    // Language_ko is forced still ends with state 1.
                    boolean tpForceUpdate = false;
                    boolean fscaleForceUpdate = false;
                    boolean pictureForceUpdate = false;
                    boolean nordicForceUpdate = false;
                    // With an empty array the earlier DeviceSettings.deviceModels stays in place
                    // and all four flags stay false, which leads to state 1.
                    if (jsonArray != null && jsonArray.length() > 0) {
                        // Sized to the whole list and filled by position i, so an entry whose name
                        // matches none of the seven names leaves a null slot.
                        DeviceModel[] deviceModels = new DeviceModel[jsonArray.length()];
                        String[] firmwareNames = new String[]{"TouchPanel", "Picture", "Language_ko", "Language_sc", "Language_tc", "Freescale", "Nordic"};
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject object = jsonArray.getJSONObject(i);
                            String firmwareName = object.getString("name");
                            // The first matching name wins, and the break after logging stops the
                            // scan, so each entry yields at most one model. If two entries share a
                            // name, the later one's force value overwrites the flag.
                            for (int j = 0; j < firmwareNames.length; j++) {
                                if (firmwareNames[j].equals(firmwareName)) {
                                    String fileName = object.getString("fileName");
                                    String fileVersion = object.getString("versionTxt");
                                    // getString and getBoolean throw JSONException on a missing
                                    // key, which ends the whole parse through the catch below.
                                    boolean force = object.getBoolean("force");
                                    switch (j) {
                                        case 0:
                                            tpForceUpdate = force;
                                            deviceModels[i] = new DeviceModel(fileName, fileVersion, force, (byte) 16);
                                            break;
                                        case 1:
                                            pictureForceUpdate = force;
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
                                            fscaleForceUpdate = force;
                                            deviceModels[i] = new DeviceModel(fileName, fileVersion, force, (byte) 8);
                                            break;
                                        case 6:
                                            nordicForceUpdate = force;
                                            // serverFirmwareVersion comes only from the Nordic entry's
                                            // versionTxt.
                                            DeviceSettings.serverFirmwareVersion = fileVersion;
                                            deviceModels[i] = new DeviceModel(fileName, fileVersion, force, (byte) 4);
                                            break;
                                    }
                                    Logger.log(PairingManager.TAG, firmwareNames[j] + "名称:" + fileName + " " + firmwareNames[j] + "版本:" + fileVersion + " " + firmwareNames[j] + "是否强制升级:" + force);
                                    break;
                                }
                            }
                        }
                        // Assigned only after the loop completes, so a JSONException partway
                        // through the list leaves the previous models untouched.
                        DeviceSettings.deviceModels = deviceModels;
                    }
                    Logger.log(PairingManager.TAG, "Nordic名称:" + DeviceSettings.nordicFileName + " Nordic版本:" + DeviceSettings.serverFirmwareVersion + " 是否强制升级:" + DeviceSettings.nordicForceUpgrade);
                    if (!tpForceUpdate && !fscaleForceUpdate && !pictureForceUpdate && !nordicForceUpdate) {
                        Logger.log(PairingManager.TAG, "绑定强制升级:没有强制升级固件...");
                        manager.setUpgradeState(deviceType, 1);
                    } else {
                        Logger.log(PairingManager.TAG, "绑定强制升级:有强制升级固件,下载固件中...");
                        // The retry counter is set to zero before each new forced download starts.
                        manager.retryCount = 0;
                        manager.downloadForceUpgrade(deviceType);
                    }
                } catch (JSONException e) {
                    // A malformed response is taken as "no firmware", like one without "globalUrl".
                    manager.setUpgradeState(deviceType, 1);
                }
            } else {
                Logger.log(PairingManager.TAG, "绑定强制升级:没有固件,不需要强制升级...");
                manager.setUpgradeState(deviceType, 1);
            }
        } else {
            // Any non-zero code hands the same deviceType back to forceUpgrade on the manager.
            manager.forceUpgrade(deviceType);
        }
    }
}
