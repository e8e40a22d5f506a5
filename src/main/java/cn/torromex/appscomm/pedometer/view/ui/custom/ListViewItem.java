/*
 * A settings row built in code, left to right: label, value text, "next" icon and ToggleButton.
 * The XML attributes decide the initial texts and which of the icon and toggle are shown. The
 * setters then change text and visibility together, and setNextIconView brings back an icon that
 * was hidden at start. Callers read the toggle's state with getSwitchChecked. To catch taps on it,
 * they tag it and attach their own listener to the returned button.
 */
package cn.torromex.appscomm.pedometer.view.ui.custom;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import cn.torromex.appscomm.pedometer.R;

/**
 * A settings row: left label, right value text, right "next" icon and an optional ToggleButton.
 * XML attributes: lvi_leftText, lvi_rightText, lvi_nextIcon (no icon when absent), lvi_showSwitch.
 */
public class ListViewItem extends LinearLayout {

    private final TextView leftText;
    private final TextView rightText;
    private final ImageView nextIcon;
    private final ToggleButton toggleButton;

    public ListViewItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        // 12 dp in pixels on all four sides.
        int pad = (int) (12 * getResources().getDisplayMetrics().density);
        setPadding(pad, pad, pad, pad);

        leftText = new TextView(context);
        leftText.setTextSize(16);
        // The width of 0 with weight 1 makes the label take all spare width, so the other three
        // views sit at the right edge.
        addView(leftText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        rightText = new TextView(context);
        rightText.setTextSize(16);
        addView(rightText, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        nextIcon = new ImageView(context);
        addView(nextIcon, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        toggleButton = new ToggleButton(context);
        addView(toggleButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ListViewItem);
        leftText.setText(a.getText(R.styleable.ListViewItem_lvi_leftText));
        rightText.setText(a.getText(R.styleable.ListViewItem_lvi_rightText));
        // A resource id of 0 means the attribute is absent, so the icon is removed from the
        // layout.
        int icon = a.getResourceId(R.styleable.ListViewItem_lvi_nextIcon, 0);
        if (icon != 0) {
            nextIcon.setImageResource(icon);
        } else {
            nextIcon.setVisibility(GONE);
        }
        // The toggle is hidden unless lvi_showSwitch is true.
        toggleButton.setVisibility(a.getBoolean(R.styleable.ListViewItem_lvi_showSwitch, false) ? VISIBLE : GONE);
        a.recycle();
    }

    public void setTextLeftView(boolean show, int strRes) {
        // This overload takes a string resource id. The String overload below sets literal text.
        leftText.setText(strRes);
        leftText.setVisibility(show ? VISIBLE : GONE);
    }

    public void setTextLeftView(boolean show, String text) {
        leftText.setText(text);
        leftText.setVisibility(show ? VISIBLE : GONE);
    }

    public void setTextLeftViewSize(int sp) {
        leftText.setTextSize(sp);
    }

    public void setTextRightView(boolean show, String text) {
        rightText.setText(text);
        rightText.setVisibility(show ? VISIBLE : GONE);
    }

    public void setNextIconView(int resId) {
        nextIcon.setImageResource(resId);
        // Makes the icon visible again even if the constructor set it to GONE.
        nextIcon.setVisibility(VISIBLE);
    }

    public void setSwitchViewAndChecked(boolean show, boolean checked) {
        toggleButton.setChecked(checked);
        toggleButton.setVisibility(show ? VISIBLE : GONE);
    }

    /**
     * Returns the checked state even while the toggle is hidden.
     */
    public boolean getSwitchChecked() {
        return toggleButton.isChecked();
    }

    /**
     * Tags the inner ToggleButton with the Integer tag and returns it. The toggle keeps its own
     * (no) id, so a tap on it is told apart from a tap on the row by the tag alone.
     */
    public ToggleButton setToggleButtonIdByTag(int tag) {
        // The int is boxed to an Integer tag. No click listener is set here, so the caller must
        // attach one to the returned button.
        toggleButton.setTag(tag);
        return toggleButton;
    }
}
