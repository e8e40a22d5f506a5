/*
 * Builds the app's AlertDialogs and a single ProgressDialog through static calls. Confirm and
 * update dialogs can't be closed by back or an outside touch, so they end only through their
 * buttons, which call the given DialogCallback. loadingDialog holds the one loading dialog: each
 * showLoading first dismisses the previous one, and dismissLoading can be called when none is
 * showing. The exit and log-out prompts reuse showConfirmDialog and cast the context to Activity
 * to finish it.
 */
package cn.torromex.appscomm.pedometer.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

import cn.torromex.appscomm.pedometer.R;

/**
 * The app's dialogs: confirm (OK / Cancel), the forced-update prompt, the exit and log-out
 * prompts, and one loading dialog at a time.
 */
public class DialogUtil {

    /**
     * Static, so it holds the last loading dialog until dismissLoading sets it to null.
     */
    private static ProgressDialog loadingDialog;

    public interface DialogCallback {
        void onClickOK();

        /**
         * Optional: a caller that only cares about OK overrides onClickOK alone.
         */
        default void onClickCancel() {
        }
    }

    public static AlertDialog showConfirmDialog(Context context, int messageId, DialogCallback callback) {
        // Resolves the string with the given context, then builds the same dialog.
        return showConfirmDialog(context, context.getString(messageId), callback);
    }

    /**
     * callback is called from both buttons and must not be null; AlertDialog closes itself after a
     * click, so callbacks need not dismiss it.
     */
    public static AlertDialog showConfirmDialog(Context context, String message, final DialogCallback callback) {
        return new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.onClickOK();
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.onClickCancel();
                    }
                })
                .setCancelable(false)
                .show();
    }

    /**
     * The forced firmware update: OK only, it can't be dismissed otherwise.
     */
    public static void showUpdateDialog(Context context, final DialogCallback callback) {
        // Nothing is returned, so callers can't close it from code either.
        new AlertDialog.Builder(context)
                .setMessage(R.string.s_dialog_force_update_tip)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.onClickOK();
                    }
                })
                .setCancelable(false)
                .show();
    }

    public static void showLoading(Context context, int messageId) {
        showLoading(context, context.getString(messageId));
    }

    public static void showLoading(Context context, String message) {
        // Default: the back key closes it, an outside touch does not.
        showLoading(context, message, true, false);
    }

    public static void showLoading(Context context, String message, boolean cancelable) {
        showLoading(context, message, cancelable, false);
    }

    /**
     * Replaces any loading dialog still showing.
     *
     * @param cancelable            the back key closes it
     * @param cancelOnTouchOutside a touch outside closes it
     */
    public static void showLoading(Context context, String message, boolean cancelable, boolean cancelOnTouchOutside) {
        // Dismissing first keeps one loading dialog at most; otherwise the old one would stay on
        // screen with no reference left to close it.
        dismissLoading();
        loadingDialog = new ProgressDialog(context);
        loadingDialog.setMessage(message);
        loadingDialog.setCancelable(cancelable);
        loadingDialog.setCanceledOnTouchOutside(cancelOnTouchOutside);
        loadingDialog.show();
    }

    /**
     * Does nothing when none was shown; the field is reset even if the dialog was already hidden.
     */
    public static void dismissLoading() {
        if (loadingDialog != null) {
            if (loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
            loadingDialog = null;
        }
    }

    /**
     * Back on a top page: OK closes the app.
     */
    public static void showExitDialog(final Context context) {
        // context must be an Activity, since OK casts it and finishes it.
        showConfirmDialog(context, R.string.s_dialog_exit_tip, new DialogCallback() {
            @Override
            public void onClickOK() {
                ((Activity) context).finish();
            }
        });
    }

    /**
     * OK forgets the stored account (id, password, token) and closes the app.
     */
    public static void showLogOut(final Context context) {
        showConfirmDialog(context, R.string.s_dialog_logout_tip, new DialogCallback() {
            @Override
            public void onClickOK() {
                // All three keys are written as null before the activity is finished.
                Prefs.put("account_id", null);
                Prefs.put("password", null);
                Prefs.put("token", null);
                ((Activity) context).finish();
            }
        });
    }
}
