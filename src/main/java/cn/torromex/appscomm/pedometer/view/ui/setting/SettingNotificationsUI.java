/*
 * Controls seven device-notification switches, each a ListViewItem row whose list index equals its
 * NOTIFICATIONS_* constant. On resume it may open the system notification-listener settings, then
 * shows the switch states cached in Prefs and asks the device for its real settings through
 * BleCommander. Tapping a row opens SettingNotificationsVibrationUI with a type code. Tapping a
 * toggle flips the cached flag at once, sends a set command, and shows a loading dialog guarded by
 * a timeout. A success callback saves the flags to Prefs; a failure or timeout reloads them from
 * Prefs, undoing the flip.
 */
package cn.torromex.appscomm.pedometer.view.ui.setting;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import cn.torromex.appscomm.pedometer.GlobalApp;
import cn.torromex.appscomm.pedometer.R;
import cn.torromex.appscomm.pedometer.bluetooth.BleCommand;
import cn.torromex.appscomm.pedometer.bluetooth.ProtocolConstants;
import cn.torromex.appscomm.pedometer.bluetooth.DeviceData;
import cn.torromex.appscomm.pedometer.service.BluetoothLeServiceNew;
import cn.torromex.appscomm.pedometer.util.BleCommander;
import cn.torromex.appscomm.pedometer.util.DeviceSettings;
import cn.torromex.appscomm.pedometer.util.DialogUtil;
import cn.torromex.appscomm.pedometer.util.ByteUtil;
import cn.torromex.appscomm.pedometer.util.Logger;
import cn.torromex.appscomm.pedometer.util.PageId;
import cn.torromex.appscomm.pedometer.util.Prefs;
import cn.torromex.appscomm.pedometer.view.nav.PageNavigator;
import cn.torromex.appscomm.pedometer.view.ui.BaseUI;
import cn.torromex.appscomm.pedometer.view.ui.custom.ListViewItem;

import java.util.ArrayList;
import java.util.List;

/**
 * 通知提醒UI
 * 
 * */
public class SettingNotificationsUI extends BaseUI {

	final static Class TAG = SettingNotificationsUI.class;
	/**
	 * These values serve as list indexes, toggle tags and onClick switch cases, so they must match
	 * the order in which init adds the rows.
	 */
	private final int NOTIFICATIONS_CALL = 0;
	private final int NOTIFICATIONS_MISSCALL = 1;
	private final int NOTIFICATIONS_SMS = 2;
	private final int NOTIFICATIONS_EMAIL = 3;
	private final int NOTIFICATIONS_SOCIAL = 4;
	private final int NOTIFICATIONS_CALENDAR = 5;
	private final int NOTIFICATIONS_ANTI = 6;

	/* 所有选项列表 */
	private List<ListViewItem> listViewItems;
	/* 设置状态开关 */
	private boolean currentCall;
	private boolean currentMiscall;
	private boolean currentSMS;
	private boolean currentEmail;
	private boolean currentSocial;
	private boolean currentCalendar;
	private boolean currentAnti;
	
	/* 当前操作的开关 */
	private int currentTag;
	
	private Handler mHandle = new Handler();

	/**
	 * 30 * 1000 = 30,000 ms, i.e. 30 seconds before an unanswered set command is treated as
	 * failed.
	 */
	private final int TIMEOUT = 30 * 1000;
	
	/**
	 * 更新超时
	 * */
	private Runnable timeOutRunnable = new Runnable() {
		@Override
		public void run() {

			DialogUtil.dismissLoading();
			
			// Reloading from Prefs drops the flag that onClick flipped but the device never
			// confirmed.
			getConfig();
			refreshSwitchView();

			Toast.makeText(context, R.string.s_public_failed, Toast.LENGTH_SHORT)
					.show();

			Logger.log(TAG, "超时到...");
		}
	};

	public SettingNotificationsUI(Context context) {
		super(context);
	}

	@Override
	public PageId getID() {

		return PageId.SETTING_NOTIFICATIONS;
	}

	@Override
	public void init() {
		middle = (ViewGroup) View.inflate(context,
				R.layout.ui_setting_notifications, null);

		listViewItems = new ArrayList<ListViewItem>();
		listViewItems.add((ListViewItem) findViewById(R.id.clv_setting_notifications_call));
		listViewItems
				.add((ListViewItem) findViewById(R.id.clv_setting_notifications_miss_call));
		listViewItems
				.add((ListViewItem) findViewById(R.id.clv_setting_notifications_sms));
		listViewItems
				.add((ListViewItem) findViewById(R.id.clv_setting_notifications_email));
		listViewItems
				.add((ListViewItem) findViewById(R.id.clv_setting_notifications_social));
		listViewItems
				.add((ListViewItem) findViewById(R.id.clv_setting_notifications_calendar));
		listViewItems
				.add((ListViewItem) findViewById(R.id.clv_setting_notifications_anti));
	}

	private void initData() {

		/* 未开启通知使用权时打开通知使用权设置页 */
		if (!ByteUtil.isNotificationAccessEnabled()) {
			Intent intent = new Intent(
					"android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
			if (GlobalApp
					.getInstance()
					.getPackageManager()
					.queryIntentActivities(
							intent,
							android.content.pm.PackageManager.MATCH_DEFAULT_ONLY)
					.size() > 0) {
				context.startActivity(intent);
			}
		}

		// The cached values appear at once; a successful read later replaces them in
		// onBluetoothSuccessCallBack. The read posts no timeout and shows no loading dialog.
		getConfig();
		refreshSwitchView();

		BleCommander.getInstance().readNotificationSettings(this);
	}

	/**
	 * 是否进入震动设置页
	 * */
	private boolean isSetVibration() {
		// Always returns true, so a row tap that passes the Bluetooth check always opens the
		// vibration page.
		return true;
	}

	@Override
	public void setListener() {

		// Registers this class as click listener on both the row and the view returned by
		// setToggleButtonIdByTag, so onClick gets row clicks and toggle clicks.
		for (int i = 0; i < 7; i++) {
			listViewItems.get(i).setToggleButtonIdByTag(i)
					.setOnClickListener(this);
			listViewItems.get(i).setOnClickListener(this);
		}
	}

	@Override
	public void onClick(View v) {
		// One bundle is created lazily and reused for every navigation from this page.
		if (bundle == null) {
			bundle = new Bundle();
		}

		/* 设置震动类型 */
		if (BluetoothLeServiceNew.isConnected
				&& BluetoothLeServiceNew.isServiceReady) {
			switch (v.getId()) {
			// Type codes passed to the vibration page are: call 2, missed call 3, SMS 4, social 5,
			// email 6, calendar 7. The anti-lost row has no case, so tapping that row opens
			// nothing.
			case R.id.clv_setting_notifications_call:
				// 设置来电
				if (DeviceSettings.checkBluetoothReady(context, true)) {
					Logger.log(TAG, "来电设置");
					if (isSetVibration()) {
						bundle.putInt("type", 2);
						PageNavigator.getInstance().open(
								SettingNotificationsVibrationUI.class, bundle);
					}
				}
				break;
			case R.id.clv_setting_notifications_miss_call:
				// 设置未接来电
				if (DeviceSettings.checkBluetoothReady(context, true)) {
					Logger.log(TAG, "未接来电设置");
					if (isSetVibration()) {
						bundle.putInt("type", 3);
						PageNavigator.getInstance().open(
								SettingNotificationsVibrationUI.class, bundle);
					}
				}
				break;
			case R.id.clv_setting_notifications_sms:
				// 设置短信
				if (DeviceSettings.checkBluetoothReady(context, true)) {
					Logger.log(TAG, "短信设置");
					if (isSetVibration()) {
						bundle.putInt("type", 4);
						PageNavigator.getInstance().open(
								SettingNotificationsVibrationUI.class, bundle);
					}
				}
				break;
			case R.id.clv_setting_notifications_email:
				// 设置邮件
				if (DeviceSettings.checkBluetoothReady(context, true)) {
					Logger.log(TAG, "邮件设置");
					if (isSetVibration()) {
						bundle.putInt("type", 6);
						PageNavigator.getInstance().open(
								SettingNotificationsVibrationUI.class, bundle);
					}
				}
				break;
			case R.id.clv_setting_notifications_social:
				// 设置社交
				if (DeviceSettings.checkBluetoothReady(context, true)) {
					Logger.log(TAG, "社交设置");
					if (isSetVibration()) {
						bundle.putInt("type", 5);
						PageNavigator.getInstance().open(
								SettingNotificationsVibrationUI.class, bundle);
					}
				}
				break;
			case R.id.clv_setting_notifications_calendar:
				// 设置日历
				if (DeviceSettings.checkBluetoothReady(context, true)) {
					Logger.log(TAG, "日历设置");
					if (isSetVibration()) {
						bundle.putInt("type", 7);
						PageNavigator.getInstance().open(
								SettingNotificationsVibrationUI.class, bundle);
					}
				}
				break;
			default:
				break;
			}

			/* 开关控制 */
			Object tag = v.getTag();
			if (tag != null && tag instanceof Integer) {
				currentTag=(Integer)tag;

				/* 超时处理 */
				mHandle.postDelayed(timeOutRunnable, TIMEOUT);

				/* 提示进度操作 */
				DialogUtil.showLoading(context,
						context.getString(R.string.s_public_connect));

				switch ((Integer) tag) {
				case NOTIFICATIONS_CALL:
					Logger.log(TAG, "开关:来电");
					// The flag is flipped before the device confirms. Example: push_call is stored
					// false, so a tap sets currentCall to true and sends true; on failure
					// getConfig reads false again and the switch returns to off, while on success
					// saveConfig stores true.
					currentCall = !currentCall;
					BleCommander.getInstance().setCallNotification(this, currentCall);
					break;
				case NOTIFICATIONS_MISSCALL:
					Logger.log(TAG, "开关:未接来电");
					currentMiscall = !currentMiscall;
					BleCommander.getInstance().setMissedCallNotification(this, currentMiscall);
					break;
				case NOTIFICATIONS_SMS:
					Logger.log(TAG, "开关:短信");
					currentSMS = !currentSMS;
					BleCommander.getInstance().setSmsNotification(this, currentSMS);
					break;
				case NOTIFICATIONS_EMAIL:
					Logger.log(TAG, "开关:邮件");
					currentEmail = !currentEmail;
					BleCommander.getInstance().setEmailNotification(this, currentEmail);
					break;
				case NOTIFICATIONS_SOCIAL:
					Logger.log(TAG, "开关:社交");
					currentSocial = !currentSocial;
					BleCommander.getInstance().setSocialNotification(this, currentSocial);
					break;
				case NOTIFICATIONS_CALENDAR:
					Logger.log(TAG, "开关:日历");
					currentCalendar = !currentCalendar;
					BleCommander.getInstance().setCalendarNotification(this, currentCalendar);
					break;
				case NOTIFICATIONS_ANTI:
					Logger.log(TAG, "开关:防丢失");
					currentAnti = !currentAnti;
					BleCommander.getInstance().setAntiLostNotification(this, currentAnti);
					break;
				default:
					break;
				}
			} else {
				Logger.log(SettingNotificationsUI.class, "tag为null或tag不为整数...!!!");
			}
		} else {
			Logger.log(TAG, "蓝牙未连接");
			Toast.makeText(context, R.string.s_public_ble_disconnected,
					Toast.LENGTH_SHORT).show();

			// Restores the stored states, since the tapped switch may already show the new state
			// although no command was sent.
			getConfig();
			refreshSwitchView();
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
	 * 刷新开关状态
	 * */
	final void refreshSwitchView() {
		// Each row is indexed by its constant, and setToggleButtonIdByTag is called again before
		// setChecked applies the flag.
		listViewItems.get(NOTIFICATIONS_CALL)
				.setToggleButtonIdByTag(NOTIFICATIONS_CALL)
				.setChecked(currentCall);
		listViewItems
				.get(NOTIFICATIONS_MISSCALL)
				.setToggleButtonIdByTag(NOTIFICATIONS_MISSCALL)
				.setChecked(currentMiscall);
		listViewItems.get(NOTIFICATIONS_SMS)
				.setToggleButtonIdByTag(NOTIFICATIONS_SMS).setChecked(currentSMS);
		listViewItems.get(NOTIFICATIONS_EMAIL)
				.setToggleButtonIdByTag(NOTIFICATIONS_EMAIL)
				.setChecked(currentEmail);
		listViewItems
				.get(NOTIFICATIONS_SOCIAL)
				.setToggleButtonIdByTag(NOTIFICATIONS_SOCIAL)
				.setChecked(currentSocial);
		listViewItems
				.get(NOTIFICATIONS_CALENDAR)
				.setToggleButtonIdByTag(NOTIFICATIONS_CALENDAR)
				.setChecked(currentCalendar);
		listViewItems.get(NOTIFICATIONS_ANTI)
				.setToggleButtonIdByTag(NOTIFICATIONS_ANTI).setChecked(currentAnti);
	}

	/**
	 * 获取当前配置信息
	 * */
	final void getConfig() {
		// Reads the same seven keys that saveConfig writes; each value is cast to Boolean.
		currentCall = (Boolean) Prefs.get("push_call",
				4);
		currentMiscall = (Boolean) Prefs.get(
				"push_miscall", 4);
		currentSMS = (Boolean) Prefs.get("push_sms",
				4);
		currentEmail = (Boolean) Prefs.get("push_email",
				4);
		currentSocial = (Boolean) Prefs.get(
				"push_social", 4);
		currentCalendar = (Boolean) Prefs.get(
				"push_calendar", 4);
		currentAnti = (Boolean) Prefs.get("push_anti",
				4);
	}
	
	/**
	 * 设置配置信息
	 * */
	private void saveConfig(){
		// Writes all seven flags, including ones this action did not change.
		Prefs.put("push_call",
				currentCall);
		Prefs.put("push_miscall", currentMiscall);
		Prefs.put("push_sms",
				currentSMS);
		Prefs.put("push_email",
				currentEmail);
		Prefs.put("push_social", currentSocial);
		Prefs.put("push_calendar", currentCalendar);
		Prefs.put("push_anti",
				currentAnti);
	}

	@Override
	public void onBluetoothSuccessCallBack(Object value) {

		DialogUtil.dismissLoading();
		mHandle.removeCallbacks(timeOutRunnable);

		// A value that is not a BleCommand only dismisses the dialog and cancels the timeout;
		// nothing is saved.
		if (value instanceof BleCommand) {
			BleCommand command = (BleCommand) value;

			byte action = command.getCode();
			
			switch (action) {
			// A read copies the device's current flags from DeviceData and redraws the switches.
			case ProtocolConstants.CODE_READ:
				/* 获取成功 */
				currentCall = DeviceData.pushCall;
				currentMiscall = DeviceData.pushMissedCall;
				currentSMS = DeviceData.pushSms;
				currentEmail = DeviceData.pushEmail;
				currentSocial = DeviceData.pushSocial;
				currentCalendar = DeviceData.pushCalendar;
				currentAnti = DeviceData.pushAnti;

				Logger.log(TAG, "获取通知成功:来电(" + currentCall + ") 未接来电(" + currentMiscall
						+ ") 短信(" + currentSMS + ") 邮件(" + currentEmail + ") 社交("
						+ currentSocial + ") 日历(" + currentCalendar + ") 防丢("
						+ currentAnti + ")");

				refreshSwitchView();
				break;
			
			// A set needs no field changes here because onClick already flipped the flag.
			case ProtocolConstants.CODE_SET:
				/* 设置成功 */
				Toast.makeText(context, R.string.s_public_successful,
						Toast.LENGTH_SHORT).show();
				break;
			}
			
			// Runs for every BleCommand, including codes that match neither case, so whatever
			// flags are held now become the stored state.
			saveConfig();
		}
	}

	@Override
	public void onBluetoothFailedCallBack(Object value) {
		// Cancels the pending timeout so that it does not fire a second failure toast later.
		DialogUtil.dismissLoading();
		mHandle.removeCallbacks(timeOutRunnable);

		getConfig();
		refreshSwitchView();

		Toast.makeText(context, R.string.s_public_failed, Toast.LENGTH_SHORT)
				.show();
	}

}
