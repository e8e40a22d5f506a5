/*
 * Reminder page showing the stored reminder count in the shared single-text layout, with back
 * returning to the settings page.
 */
package cn.torromex.appscomm.pedometer.view.ui.reminder;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.torromex.appscomm.pedometer.R;
import cn.torromex.appscomm.pedometer.util.PageId;
import cn.torromex.appscomm.pedometer.view.nav.PageNavigator;
import cn.torromex.appscomm.pedometer.view.ui.BaseUI;
import cn.torromex.appscomm.pedometer.view.ui.setting.SettingUI;

/**
 * 提醒: how many reminders the watch holds, as stored after the last fetch.
 */
public class ReminderUI extends BaseUI {

    private TextView tv_page_text;

    public ReminderUI(Context context) {
        super(context);
    }

    @Override
    public PageId getID() {
        return PageId.REMINDER;
    }

    @Override
    public void init() {
        // Uses the same one-TextView layout as the about page.
        middle = (ViewGroup) View.inflate(context, R.layout.ui_page_text, null);
        tv_page_text = (TextView) findViewById(R.id.tv_page_text);
    }

    @Override
    public void onResume() {
        // The count is read again on every onResume, so coming back to the page shows the current
        // stored count.
        tv_page_text.setText(context.getString(R.string.s_view_reminder_count, reminderDB.getCount()));
    }

    @Override
    public void goBack() {
        PageNavigator.getInstance().open(SettingUI.class);
    }
}
