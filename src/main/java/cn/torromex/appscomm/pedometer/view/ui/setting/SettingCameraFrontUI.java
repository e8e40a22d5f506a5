/*
 * Reuses the back-camera page for the front camera: init hides the inherited switch control, and
 * getFacing picks the front-facing lens for the inherited camera code. While resumed, the page
 * registers itself in DeviceSettings.cameraFrontUI. Pausing clears that slot and releases the
 * camera, so onResume and onPause stay paired.
 */
package cn.torromex.appscomm.pedometer.view.ui.setting;

import android.content.Context;
import android.hardware.Camera;
import android.view.View;

import cn.torromex.appscomm.pedometer.util.DeviceSettings;
import cn.torromex.appscomm.pedometer.util.PageId;

/**
 * 相机 (front camera): the back-camera page with the front camera and no switch.
 */
public class SettingCameraFrontUI extends SettingCameraBackUI {

    public SettingCameraFrontUI(Context context) {
        super(context);
    }

    @Override
    public PageId getID() {
        return PageId.SETTING_CAMERA_FRONT;
    }

    @Override
    public void init() {
        super.init();
        tv_setting_camera_switch.setVisibility(View.GONE);
    }

    @Override
    public void onResume() {
        DeviceSettings.cameraFrontUI = this;
    }

    @Override
    public void onPause() {
        DeviceSettings.cameraFrontUI = null;
        releaseCamera();
    }

    @Override
    protected int getFacing() {
        return Camera.CameraInfo.CAMERA_FACING_FRONT;
    }
}
