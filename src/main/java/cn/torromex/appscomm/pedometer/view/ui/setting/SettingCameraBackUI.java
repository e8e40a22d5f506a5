/*
 * Back-camera page. On onResume it registers itself in DeviceSettings.cameraBackUI and on onPause
 * it clears that reference, so outside code can reach takePhoto only while this page is active.
 * Each shot opens the first camera with the facing from getFacing, starts the preview on the
 * page's SurfaceView and takes one picture. The camera is released after the picture or any
 * failure. onPictureTaken writes the JPEG to DCIM and shows its path.
 */
package cn.torromex.appscomm.pedometer.view.ui.setting;

import android.content.Context;
import android.hardware.Camera;
import android.os.Environment;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import cn.torromex.appscomm.pedometer.R;
import cn.torromex.appscomm.pedometer.util.DeviceSettings;
import cn.torromex.appscomm.pedometer.util.Logger;
import cn.torromex.appscomm.pedometer.util.PageId;
import cn.torromex.appscomm.pedometer.view.nav.PageNavigator;
import cn.torromex.appscomm.pedometer.view.ui.BaseUI;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 相机 (back camera): while this page is shown, the watch's shutter key or the button takes a
 * picture, saved as a JPEG in the DCIM folder.
 */
public class SettingCameraBackUI extends BaseUI implements Camera.PictureCallback {
    static final Class TAG = SettingCameraBackUI.class;

    private SurfaceView sv_setting_camera_preview;
    private TextView tv_setting_camera_path;
    protected TextView tv_setting_camera_switch;
    /**
     * Not null only while a shot is in progress, from open until release.
     */
    private Camera camera;

    public SettingCameraBackUI(Context context) {
        super(context);
    }

    @Override
    public PageId getID() {
        return PageId.SETTING_CAMERA_BACK;
    }

    @Override
    public void init() {
        middle = (ViewGroup) View.inflate(context, R.layout.ui_setting_camera, null);
        sv_setting_camera_preview = (SurfaceView) findViewById(R.id.sv_setting_camera_preview);
        tv_setting_camera_path = (TextView) findViewById(R.id.tv_setting_camera_path);
        tv_setting_camera_switch = (TextView) findViewById(R.id.tv_setting_camera_switch);
    }

    @Override
    public void setListener() {
        findViewById(R.id.tv_setting_camera_take).setOnClickListener(this);
        tv_setting_camera_switch.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_setting_camera_take:
                takePhoto();
                break;
            case R.id.tv_setting_camera_switch:
                PageNavigator.getInstance().open(SettingCameraFrontUI.class);
                break;
        }
    }

    @Override
    public void onResume() {
        // Sets the reference through which code outside this page calls takePhoto.
        DeviceSettings.cameraBackUI = this;
    }

    @Override
    public void onPause() {
        DeviceSettings.cameraBackUI = null;
        // Also frees a camera that is still held if the page is left in the middle of a shot.
        releaseCamera();
    }

    @Override
    public void goBack() {
        PageNavigator.getInstance().open(SettingUI.class);
    }

    /**
     * Subclasses may override this to choose another facing.
     */
    protected int getFacing() {
        return Camera.CameraInfo.CAMERA_FACING_BACK;
    }

    /**
     * Takes a picture with this page's camera. May be called from any thread.
     */
    public void takePhoto() {
        // Posting moves capture onto getHandler's thread, the main looper unless mHandler is set,
        // whatever thread the request comes from.
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                capture();
            }
        });
    }

    private void capture() {
        // A second request while a shot is still pending is only logged and dropped.
        if (camera != null) {
            Logger.log(TAG, "正在拍照...");
            return;
        }
        int cameraId = -1;
        Camera.CameraInfo info = new Camera.CameraInfo();
        // The loop takes the first matching index. If none matches, cameraId stays -1 and the
        // failure toast is shown.
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == getFacing()) {
                cameraId = i;
                break;
            }
        }
        if (cameraId >= 0) {
            try {
                camera = Camera.open(cameraId);
                camera.setPreviewDisplay(sv_setting_camera_preview.getHolder());
                // The preview must be running before takePicture. The third callback receives the
                // JPEG data in onPictureTaken.
                camera.startPreview();
                camera.takePicture(null, null, this);
                // Success returns here, which skips the failure toast below.
                return;
            } catch (IOException | RuntimeException e) {
                Logger.log(TAG, "拍照失败: " + e);
                // Releasing clears camera, so the next request can try again instead of being
                // dropped.
                releaseCamera();
            }
        }
        // Reached both when no camera has the wanted facing and after an open or capture error.
        Toast.makeText(context, R.string.s_public_failed, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onPictureTaken(byte[] data, Camera c) {
        // The camera is released before saving, so it is freed even if writing the file fails.
        releaseCamera();
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        // The timestamp includes milliseconds, so two shots in the same second get different
        // names. Locale.US keeps the digits ASCII.
        File file = new File(dir, "IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date()) + ".jpg");
        try {
            // The result of mkdirs is ignored. If the folder still does not exist,
            // FileOutputStream throws IOException, which goes to the catch.
            dir.mkdirs();
            FileOutputStream out = new FileOutputStream(file);
            try {
                out.write(data);
            } finally {
                // The finally block closes the stream even when write throws, and that exception
                // then reaches the catch below.
                out.close();
            }
            Logger.log(TAG, "照片已保存: " + file);
            tv_setting_camera_path.setText(context.getString(R.string.s_view_camera_saved, file.getAbsolutePath()));
        } catch (IOException e) {
            Logger.log(TAG, "保存照片失败: " + e);
            Toast.makeText(context, R.string.s_public_failed, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Does nothing when no camera is held, so onPause and the failure paths can all call it
     * without checking first.
     */
    protected void releaseCamera() {
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }
}
