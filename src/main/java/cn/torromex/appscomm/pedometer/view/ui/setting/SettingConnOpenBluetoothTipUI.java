/*
 * Shows a tip page asking the user to turn Bluetooth on before device setup. The next button leads
 * to SettingConnLightDeviceTipUI, and back returns to SettingConnBindUnbindUI.
 */
package cn.torromex.appscomm.pedometer.view.ui.setting;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.torromex.appscomm.pedometer.R;
import cn.torromex.appscomm.pedometer.util.DeviceSettings;
import cn.torromex.appscomm.pedometer.util.PageId;
import cn.torromex.appscomm.pedometer.view.nav.PageNavigator;
import cn.torromex.appscomm.pedometer.view.ui.BaseUI;

public class SettingConnOpenBluetoothTipUI extends BaseUI {

	private TextView tv_setting_conn_openBluetooth_next;

	public SettingConnOpenBluetoothTipUI(Context context) {
		super(context);
	}

	@Override
	public PageId getID() {
		return PageId.SETTING_CONNECT_OPEN_BLUETOOTH_TIP;
	}

	@Override
	public void init() {
		middle = (ViewGroup) View.inflate(context, R.layout.ui_setting_connect_open_bluetooth_tip, null);
		tv_setting_conn_openBluetooth_next = (TextView) findViewById(R.id.tv_setting_conn_openBluetooth_next);
	}

	@Override
	public void setListener() {
		tv_setting_conn_openBluetooth_next.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// The Bluetooth check runs before the view id is looked at, so every click is ignored
		// while checkBluetoothReady returns false.
		if (DeviceSettings.checkBluetoothReady(context, false)) {
			switch (v.getId()) {
				case R.id.tv_setting_conn_openBluetooth_next:
					// The page only moves on when checkGpsEnabled(true) returns true; otherwise
					// the user stays here and can tap again.
					if (DeviceSettings.checkGpsEnabled(true)){
						PageNavigator.getInstance().open(SettingConnLightDeviceTipUI.class);
					}
					break;
			}
		}
	}

	@Override
	public void onResume() {

	}

	@Override
	public void goBack() {
		PageNavigator.getInstance().open(SettingConnBindUnbindUI.class);
	}

	private void closeBluetooth(){
		BluetoothManager bm = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
		BluetoothAdapter ba = bm.getAdapter();
		ba.disable();
	}
}
