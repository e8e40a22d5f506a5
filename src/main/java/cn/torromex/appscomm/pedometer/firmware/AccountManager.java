/*
 * Keeps the server session alive and changes the account password, through HttpClient requests
 * whose JSON bodies carry the account id from Prefs. refresh first hands any pending bind or
 * unbind report to PairingManager, then asks for a new token with the stored password and saves it
 * to Prefs. changePassword stores the new password only after the server accepts it, so later
 * refreshes log in with it.
 */
package cn.torromex.appscomm.pedometer.firmware;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

import cn.torromex.appscomm.pedometer.R;
import cn.torromex.appscomm.pedometer.callback.NetCallback;
import cn.torromex.appscomm.pedometer.util.Logger;
import cn.torromex.appscomm.pedometer.util.Prefs;

/**
 * The user's account on the server: the token that requests carry (Prefs "token") and the
 * password change.
 */
public class AccountManager {

    static final Class TAG = AccountManager.class;
    private static AccountManager instance = new AccountManager();

    private AccountManager() {
    }

    public static AccountManager getInstance() {
        return instance;
    }

    /**
     * Hourly, from a timer thread: sends a bind/unbind report still pending, then renews the token
     * of the stored account.
     */
    public void refresh() {
        // This call comes before the account and network checks, so it is made even when no
        // account is stored.
        PairingManager.getInstance().submitPending();
        String accountId = (String) Prefs.get("account_id", 1);
        // With no stored account id or no network, no token request is made and the old token
        // stays.
        if (TextUtils.isEmpty(accountId) || !HttpClient.getInstance().isNetworkAvailable()) {
            return;
        }
        try {
            JSONObject json = new JSONObject();
            json.put("account_id", accountId);
            json.put("password", Prefs.get("password", 1));
            HttpClient.getInstance().request("https://api.example/v1/account/token", json, "POST", 101, new NetCallback() {
                @Override
                public void onNetHttpResultCallBack(int code, String result) {
                    Logger.log(TAG, "刷新token code : " + code);
                    // Only code 0 replaces the token; a body without a token string is logged and
                    // the old token is kept.
                    if (code == 0) {
                        try {
                            Prefs.put("token", new JSONObject(result).getString("token"));
                        } catch (JSONException e) {
                            Logger.log(TAG, "token异常:" + e);
                        }
                    }
                }
            });
        } catch (JSONException e) {
            Logger.log(TAG, "刷新token异常:" + e);
        }
    }

    /**
     * On success the new password is stored; a refused old password (HTTP 403) gets its own
     * message.
     */
    public void changePassword(final Context context, String oldPwd, final String newPwd) {
        // With no network the user sees the network-error message and no request is sent.
        if (!HttpClient.getInstance().isNetworkAvailable()) {
            Toast.makeText(context, R.string.s_public_networkerror, Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            JSONObject json = new JSONObject();
            json.put("account_id", Prefs.get("account_id", 1));
            json.put("old_password", oldPwd);
            json.put("new_password", newPwd);
            HttpClient.getInstance().request("https://api.example/v1/account/password", json, "POST", 101, new NetCallback() {
                @Override
                public void onNetHttpResultCallBack(int code, String result) {
                    Logger.log(TAG, "修改密码 code : " + code + " result : " + result);
                    if (code == 0) {
                        // Saving the password only on success keeps Prefs matching the server for
                        // later refreshes.
                        Prefs.put("password", newPwd);
                        Toast.makeText(context, R.string.s_public_successful, Toast.LENGTH_SHORT).show();
                    } else if (code == 403) {
                        Toast.makeText(context, R.string.s_setting_my_profile_old_pwd_error, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(context, R.string.s_public_failed, Toast.LENGTH_SHORT).show();
                    }
                }
            });
        } catch (JSONException e) {
            Logger.log(TAG, "修改密码异常:" + e);
        }
    }
}
