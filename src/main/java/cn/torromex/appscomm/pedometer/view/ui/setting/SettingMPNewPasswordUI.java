/*
 * Runs the change-password page. Each onResume reloads the stored password from Prefs and clears
 * the three input fields. goSave checks the input in a fixed order and shows a toast for the first
 * check that fails; if every check passes it hides the soft keyboard and passes the old and new
 * password to AccountManager.changePassword. goBack hides the keyboard and returns to
 * SettingMyProfileUI.
 */
package cn.torromex.appscomm.pedometer.view.ui.setting;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.torromex.appscomm.pedometer.R;
import cn.torromex.appscomm.pedometer.firmware.AccountManager;
import cn.torromex.appscomm.pedometer.util.PageId;
import cn.torromex.appscomm.pedometer.util.Prefs;
import cn.torromex.appscomm.pedometer.view.nav.PageNavigator;
import cn.torromex.appscomm.pedometer.view.ui.BaseUI;

/**
 * @className SettingMPNewPasswordUI
 * @des 我的资料->修改密码 UI
 */
public class SettingMPNewPasswordUI extends BaseUI {
	private static final Class TAG = SettingMPNewPasswordUI.class;
	
	private EditText et_setting_MP_old_password;
	private EditText et_setting_MP_new_password;
	private EditText et_setting_MP_repeat_password;
	
	private String configPassword;
	
	public SettingMPNewPasswordUI(Context context) {
		super(context);
	}
	
	@Override
	public PageId getID() {
		
		return PageId.SETTING_MY_PROFILE_NEW_PASSWORD;
	}

	@Override
	public void init() {
		middle=(ViewGroup) View.inflate(context, R.layout.ui_setting_my_profile_new_password, null);
		
		et_setting_MP_old_password=(EditText) findViewById(R.id.et_setting_MP_old_password);
		et_setting_MP_new_password=(EditText) findViewById(R.id.et_setting_MP_new_password);
		et_setting_MP_repeat_password=(EditText) findViewById(R.id.et_setting_MP_repeat_password);
	}

	private void initData(){
		// Reloaded on every resume, so goSave compares against the value stored most recently;
		// goSave relies on onResume having run first so that this field is set.
		configPassword=(String) Prefs.get("password", 1);
		
		// Clearing the fields on each resume keeps text typed on an earlier visit from showing up
		// again.
		et_setting_MP_old_password.setText("");
		et_setting_MP_new_password.setText("");
		et_setting_MP_repeat_password.setText("");
	}
	
	@Override
	public void setListener() {
	}

	@Override
	public void goSave(TextView tv_actionbar_save, TextView tv_actionbar_close) {
		String oldPwd=et_setting_MP_old_password.getText().toString();
		String newPwd=et_setting_MP_new_password.getText().toString();
		String repeatedPwd=et_setting_MP_repeat_password.getText().toString();
		
		// Only the first failing check shows a toast. For example, if the stored password is
		// "abc123" and all three fields contain "abc123", the emptiness, old-password and repeat
		// checks pass, and the same-password check stops the save.
		if(TextUtils.isEmpty(oldPwd)){
			Toast.makeText(context, R.string.s_setting_my_profile_must_input_old_pwd,
					Toast.LENGTH_SHORT).show();
		}else if(TextUtils.isEmpty(newPwd)){
			Toast.makeText(context, R.string.s_setting_my_profile_must_input_new_pwd,
					Toast.LENGTH_SHORT).show();
		}else if(TextUtils.isEmpty(repeatedPwd)){
			Toast.makeText(context, R.string.s_setting_my_profile_must_input_repeated_pwd,
					Toast.LENGTH_SHORT).show();
		}else if(!configPassword.equals(oldPwd)){
			Toast.makeText(context, R.string.s_setting_my_profile_old_pwd_error,
					Toast.LENGTH_SHORT).show();
		}else if(!newPwd.equals(repeatedPwd)){
			Toast.makeText(context, R.string.s_setting_my_profile_new_not_same_repeat,
					Toast.LENGTH_SHORT).show();
		}else if(oldPwd.equals(newPwd)){
			Toast.makeText(context, R.string.s_setting_my_profile_same_password,
					Toast.LENGTH_SHORT).show();
		}else if(oldPwd.length()>=6&&oldPwd.length()<=16
				&&newPwd.length()>=6&&newPwd.length()<=16
				&&repeatedPwd.length()>=6&&repeatedPwd.length()<=16){
			// The keyboard is hidden before the request is handed off.
			closeInputMethod();
			AccountManager.getInstance().changePassword(context, oldPwd, newPwd);
		}else{
			Toast.makeText(context, R.string.s_login_password_length, Toast.LENGTH_SHORT).show();
		}
	}
	
	@Override
	public void goBack() {
		closeInputMethod();
		PageNavigator.getInstance().open(SettingMyProfileUI.class);
	}

	@Override
	public void onResume() {
		initData();
	}
	
	/**
	 * 关闭软键盘
	 * */
	private void closeInputMethod() {
		InputMethodManager imm = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// The old-password field's window token is used, but all three fields share one window, so
		// the keyboard closes whichever field has focus.
		imm.hideSoftInputFromWindow(et_setting_MP_old_password.getWindowToken(), 0);
	}

}
