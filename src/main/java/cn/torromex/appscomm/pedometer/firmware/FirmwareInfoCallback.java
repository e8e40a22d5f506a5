/*
 * Parses the server's latest-firmware response into DeviceModel entries and stores them, with the
 * download URL, in the shared DeviceSettings fields. It then reports one success or failure to the
 * callback it wraps. Success needs result code 0, a body containing globalUrl, and JSON that
 * parses; every other case reports false. Each item is matched by name against a fixed list and
 * becomes a model carrying a numeric order code, which PairingManager.hasUpdateAvailable later
 * switches on.
 */
package cn.torromex.appscomm.pedometer.firmware;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import cn.torromex.appscomm.pedometer.callback.NetCallback;
import cn.torromex.appscomm.pedometer.model.DeviceModel;
import cn.torromex.appscomm.pedometer.util.DeviceSettings;
import cn.torromex.appscomm.pedometer.util.Logger;

class FirmwareInfoCallback extends NetCallback {

    final PairingManager owner;
    /**
     * Receives the final yes/no. For example, it is a CheckFirmwareCallback when the fetch came
     * from checkFirmwareUpdate.
     */
    final NetCallback callback;

    FirmwareInfoCallback(PairingManager owner, NetCallback callback) {
        this.owner = owner;
        this.callback = callback;
    }


    @Override
    public void onNetHttpResultCallBack(int rescode, String result) {


        if (rescode == 0) {
            if (result.contains("globalUrl")) {
                try {
                    JSONObject object = new JSONObject(result);
                    DeviceSettings.firmwareUrl = object.getString("globalUrl");
                    JSONArray array = object.getJSONArray("firmwares");
                    DeviceModel[] models;
                    if (null != array && array.length() > 0) {
                        // The array keeps the response's length and order, so an item whose name
                        // is not in keys leaves a null slot at its own index.
                        models = new DeviceModel[array.length()];
                        String[] keys = {"TouchPanel", "Picture", "Language_ko", "Language_sc", "Language_tc", "Freescale", "Nordic"};
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject item = array.getJSONObject(i);
                            String name = item.getString("name");


                            for (int j = 0; j < keys.length; j++) {
                                if (keys[j].equals(name)) {

                                    String fileName = item.getString("fileName");
                                    String versionTxt = item.getString("versionTxt");
                                    boolean force = item.getBoolean("force");

                                    // j picks the order code: TouchPanel 16, Picture and the three
                                    // Language entries 64, Freescale 8, Nordic 4. For example, an
                                    // item named Language_sc at index 2 becomes models[2] with
                                    // code 64.
                                    switch (j) {
                                        case 0:
                                            models[i] = new DeviceModel(fileName, versionTxt, force, (byte) 16);
                                            break;
                                        case 1:
                                            models[i] = new DeviceModel(fileName, versionTxt, force, (byte) 64);
                                            break;
                                        case 6:
                                            // Only the Nordic entry also records the server
                                            // firmware version.
                                            DeviceSettings.serverFirmwareVersion = versionTxt;
                                            models[i] = new DeviceModel(fileName, versionTxt, force, (byte) 4);
                                            break;
                                        case 5:
                                            models[i] = new DeviceModel(fileName, versionTxt, force, (byte) 8);
                                            break;
                                        case 2:
                                            models[i] = new DeviceModel(fileName, versionTxt, force, (byte) 64);
                                            break;
                                        case 3:
                                            models[i] = new DeviceModel(fileName, versionTxt, force, (byte) 64);
                                            break;
                                        case 4:
                                            models[i] = new DeviceModel(fileName, versionTxt, force, (byte) 64);
                                            break;
                                    }

                                    Logger.log(PairingManager.TAG, keys[j] + "名称:" + fileName + " " + keys[j] + "版本:" + versionTxt + " " + keys[j] + "是否强制升级:" + force);
                                    break;
                                }
                            }
                        }
                        // Assigned only after every item has parsed, so a JSONException from a
                        // missing field leaves the previous models in place. An empty array also
                        // keeps them, yet still reports success.
                        DeviceSettings.deviceModels = models;
                    }
                    callback.onNetFinalResultCallBack(true);

                } catch (JSONException e) {
                    callback.onNetFinalResultCallBack(false);
                }
            } else {
                callback.onNetFinalResultCallBack(false);
            }
        } else {
            callback.onNetFinalResultCallBack(false);
        }
    }
}
