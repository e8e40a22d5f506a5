/*
 * Shows a three-option vibration picker (none, single, double) for one notification kind, chosen
 * by the integer "type" in the page bundle. It reads the current setting from the device on resume
 * and writes a new one when an option is tapped. Each read and write shows a loading dialog, posts
 * a 30-second timeout and calls BleCommander with this page as listener. The success or failure
 * callback closes the dialog and cancels the timeout. The read result arrives in the static
 * DeviceData arrays, which the success callback maps back onto the three rows' icons.
 */
package cn.torromex.appscomm.pedometer.view.ui.setting;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import cn.torromex.appscomm.pedometer.R;
import cn.torromex.appscomm.pedometer.bluetooth.DeviceData;
import cn.torromex.appscomm.pedometer.bluetooth.BleCommand;
import cn.torromex.appscomm.pedometer.bluetooth.ProtocolConstants;
import cn.torromex.appscomm.pedometer.util.BleCommander;
import cn.torromex.appscomm.pedometer.util.DialogUtil;
import cn.torromex.appscomm.pedometer.util.PageId;
import cn.torromex.appscomm.pedometer.util.Logger;
import cn.torromex.appscomm.pedometer.view.nav.PageNavigator;
import cn.torromex.appscomm.pedometer.view.ui.BaseUI;
import cn.torromex.appscomm.pedometer.view.ui.custom.ListViewItem;

import java.util.ArrayList;
import java.util.List;

/**
 * 设置的来电、未接来电、短信、社交、日历、邮件振动模式提醒
 */
public class SettingNotificationsVibrationUI extends BaseUI {
    static final Class TAG = SettingNotificationsVibrationUI.class;

    /**
     * Holds the rows in a fixed order (no, single, double), so indexes 1 and 2 in initData mean
     * the single and double rows.
     */
    private List<ListViewItem> listViewItems;
    /**
     * Notification kind from the bundle; it stays 0 when no bundle is given, and it is both the
     * byte sent to the device and the index read from DeviceData.vibrationModes.
     */
    private int type;
    private Handler mHandle = new Handler();

    public SettingNotificationsVibrationUI(Context context) {
        super(context);
    }

    /**
     * 返回页面 ID
     */
    @Override
    public PageId getID() {
        return PageId.SETTING_NOTIFICATIONS;
    }

    /**
     * 初始化
     */
    @Override
    public void init() {
        middle = (ViewGroup) View.inflate(context, R.layout.ui_setting_notifications_vibration, null);

        listViewItems = new ArrayList<>();
        listViewItems.add((ListViewItem) findViewById(R.id.clv_setting_notifications_no_vibration));
        listViewItems.add((ListViewItem) findViewById(R.id.clv_setting_notifications_single_vibration));
        listViewItems.add((ListViewItem) findViewById(R.id.clv_setting_notifications_double_vibration));
    }

    /**
     * 初始化数据
     */
    private void initData() {
        DialogUtil.showLoading(context, R.string.s_public_connect);
        // The same Runnable is posted on every call, and a later removeCallbacks drops every
        // pending copy of it.
        mHandle.postDelayed(timeOutRunnable, TIMEOUT);

        if (bundle != null) {
            type = bundle.getInt("type");
        }
        Logger.log(TAG, "设置振动的类型=" + type);
        // Kind 2 offers only two choices: the single row is hidden and the third row is
        // relabelled, while a tap on it still sends mode 7 in onClick.
        if (type == 2) {
            listViewItems.get(1).setVisibility(View.GONE);
            listViewItems.get(2).setTextLeftView(true, R.string.s_setting_notifications_vibration);
        } else {
            listViewItems.get(1).setVisibility(View.VISIBLE);
            listViewItems.get(2).setTextLeftView(true, R.string.s_setting_notifications_double_vibration);
        }
        // All icons are cleared before the read, so no earlier choice shows while the device
        // answers.
        cleanView();
        BleCommander.getInstance().readVibrationMode(this, type);
    }

    /**
     * 设置监听事件
     */
    @Override
    public void setListener() {
        for (ListViewItem view : listViewItems) {
            view.setOnClickListener(this);
        }
    }

    /**
     * 点击事件
     */
    @Override
    public void onClick(View v) {
        DialogUtil.showLoading(context, R.string.s_public_connect);
        mHandle.postDelayed(timeOutRunnable, TIMEOUT);

        switch (v.getId()) {
            case R.id.clv_setting_notifications_no_vibration:
                // The icon moves at once, before the device replies; a failure only shows a toast
                // and leaves the new icon in place.
                setView((ListViewItem) v);
                BleCommander.getInstance().setVibrationMode(this, 2, (byte) type, (byte) 0);
                break;
            case R.id.clv_setting_notifications_single_vibration:
                setView((ListViewItem) v);
                BleCommander.getInstance().setVibrationMode(this, 2, (byte) type, (byte) 2);
                break;
            case R.id.clv_setting_notifications_double_vibration:
                setView((ListViewItem) v);
                // Double is written as mode 7 for kind 2 and as 4 for every other kind, and the
                // read path treats both as double; for example, type 3 sends type byte 3 with mode
                // 4.
                int mode = 0;
                if (type == 2) {
                    mode = 7;
                } else {
                    mode = 4;
                }

                BleCommander.getInstance().setVibrationMode(this, 2, (byte) type, (byte) mode);
                break;
        }
    }

    /**
     * 返回
     */
    @Override
    public void goBack() {
        PageNavigator.getInstance().open(SettingNotificationsUI.class);
    }

    @Override
    public void onResume() {
        initData();
    }
    /**
     * 设置View显示状态
     */
    private void setView(ListViewItem item) {
        cleanView();
        item.setNextIconView(R.mipmap.setting_watch_faces_select);
    }

    /**
     * 清空view
     */
    private void cleanView() {
        for (ListViewItem item : listViewItems) {
            item.setNextIconView(R.mipmap.setting_watch_faces_no_select);
        }
    }

    /**
     * 来电、未接来电、短信、社交、日历、邮件提醒的振动模式
     * 振动模式：0x00 No vibrarion，0x02 Single vibrarion，0x04 / 0x07 Double vibrarion
     */
    @Override
    public void onBluetoothSuccessCallBack(Object cmd) {
        // Both run first, so the dialog and timeout end for read and write replies alike, even
        // when cmd is not a BleCommand.
        DialogUtil.dismissLoading();
        mHandle.removeCallbacks(timeOutRunnable);
        if (cmd instanceof BleCommand) {
            BleCommand command = (BleCommand) cmd;
            byte code = command.getCode();

            //来电、未接来电、短信、社交、日历、邮件提醒的振动模式的应答
            if (code == ProtocolConstants.CODE_READ) {
                // Needs at least ten entries; a shorter or missing array leaves every icon
                // cleared, as set in initData.
                if (DeviceData.vibrationModes != null && DeviceData.vibrationModes.length >= 10) {
                    // Kinds 2 to 7 each copy their own slot; for any other type,
                    // DeviceData.vibrationMode keeps its previous value.
                    switch (type) {
                        case 2://来电提醒
                            Logger.log(TAG, "来电提醒");
                            DeviceData.vibrationMode = DeviceData.vibrationModes[2];
                            break;
                        case 3://未接来电提醒
                            Logger.log(TAG, "未接来电提醒");
                            DeviceData.vibrationMode = DeviceData.vibrationModes[3];
                            break;
                        case 4://短信提醒
                            Logger.log(TAG, "短信提醒");
                            DeviceData.vibrationMode = DeviceData.vibrationModes[4];
                            break;
                        case 5://社交提醒
                            Logger.log(TAG, "社交提醒");
                            DeviceData.vibrationMode = DeviceData.vibrationModes[5];
                            break;
                        case 6://邮件提醒
                            Logger.log(TAG, "邮件提醒");
                            DeviceData.vibrationMode = DeviceData.vibrationModes[6];
                            break;
                        case 7://日历提醒
                            Logger.log(TAG, "日历提醒");
                            DeviceData.vibrationMode = DeviceData.vibrationModes[7];
                            break;
                    }
                    Logger.log(TAG, "振动模式:" + DeviceData.vibrationMode);
                    // Maps the byte back to a row: 0 is none, 2 is single, 4 or 7 is double, and
                    // any other value falls back to single.
                    switch (DeviceData.vibrationMode) {
                        case 0://No vibrarion
                            setView(((ListViewItem) findViewById(R.id.clv_setting_notifications_no_vibration)));
                            break;
                        case 2://Single vibrarion
                            setView(((ListViewItem) findViewById(R.id.clv_setting_notifications_single_vibration)));
                            break;
                        case 4://Double vibrarion
                        case 7:
                            setView(((ListViewItem) findViewById(R.id.clv_setting_notifications_double_vibration)));
                            break;
                        default:
                            setView(((ListViewItem) findViewById(R.id.clv_setting_notifications_single_vibration)));
                            break;
                    }
                }
            } else if (code == ProtocolConstants.CODE_SET) {
                // A write is only confirmed with a toast, since the icon was already moved in
                // onClick.
                Toast.makeText(context, R.string.s_public_successful, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onBluetoothFailedCallBack(Object cmd) {
        DialogUtil.dismissLoading();
        mHandle.removeCallbacks(timeOutRunnable);
        Toast.makeText(context, R.string.s_public_failed, Toast.LENGTH_SHORT).show();
    }

    private final int TIMEOUT = 30 * 1000;
    private Runnable timeOutRunnable = new Runnable() {

        @Override
        public void run() {
            // Runs only if no callback removed it first; it closes the dialog and reports failure
            // but leaves the icons unchanged.
            DialogUtil.dismissLoading();
            Toast.makeText(context, R.string.s_public_failed, Toast.LENGTH_SHORT).show();
            Logger.log(TAG, "超时到...");
        }
    };
}
