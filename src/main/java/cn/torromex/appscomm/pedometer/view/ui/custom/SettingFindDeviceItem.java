/*
 * A row with a device name and a check-mark image. Whether the mark is visible depends only on
 * whether the name is empty. setText and setChecked both apply that rule, so calling them in
 * either order gives the same result.
 */
package cn.torromex.appscomm.pedometer.view.ui.custom;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.torromex.appscomm.pedometer.R;

/**
 * One row of a device scan: the found device's name and a check mark. An empty name marks a free
 * slot, which shows no mark.
 */
public class SettingFindDeviceItem extends LinearLayout {

    private final TextView name;
    private final ImageView check;

    public SettingFindDeviceItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        int pad = (int) (12 * getResources().getDisplayMetrics().density);
        setPadding(pad, pad, pad, pad);
        name = new TextView(context);
        name.setTextSize(16);
        addView(name, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        check = new ImageView(context);
        addView(check, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        // At construction the name is still empty, so the unselected image is loaded but kept
        // invisible.
        setChecked(false);
    }

    public void setText(CharSequence text) {
        name.setText(text);
        // INVISIBLE still keeps the mark's space, so the row's layout does not shift when a name
        // is filled in.
        check.setVisibility(TextUtils.isEmpty(text) ? INVISIBLE : VISIBLE);
    }

    public CharSequence getText() {
        return name.getText();
    }

    public void setChecked(boolean checked) {
        check.setImageResource(checked ? R.mipmap.setting_watch_faces_select : R.mipmap.setting_watch_faces_no_select);
        // Visibility is recomputed here, so checking an empty slot still shows no mark.
        check.setVisibility(TextUtils.isEmpty(name.getText()) ? INVISIBLE : VISIBLE);
    }
}
