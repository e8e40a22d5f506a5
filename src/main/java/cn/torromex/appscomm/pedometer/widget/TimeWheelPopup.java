/*
 * Lets the user pick a time of day in a focusable bottom popup. The last confirmed hour and minute
 * are kept in fields separate from the wheels. OK copies the wheels into the fields, and Cancel
 * copies the fields back into the wheels, so the next showing starts from the kept time. Callers
 * read the result through getHour and getMin.
 */
package cn.torromex.appscomm.pedometer.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.PopupWindow;

import cn.torromex.appscomm.pedometer.R;

/**
 * Bottom popup with an hour wheel (0-23) and a minute wheel (0-59). OK keeps the picked time and
 * closes it; Cancel closes it and keeps the previous time. onDismiss() is called on every close.
 */
public class TimeWheelPopup extends PopupWindow implements View.OnClickListener {

    public interface OnPopupDismissListener {
        void onDismiss();
    }

    private final NumberPicker hourWheel;
    private final NumberPicker minWheel;
    private int hour;
    private int min;

    public TimeWheelPopup(Context context, int visibleItems, int hour, int min, final OnPopupDismissListener listener) {
        super(View.inflate(context, R.layout.widget_wheel_popup, null), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        // Out-of-range input is clamped before it reaches the wheels, e.g. hour 25 gives 23 and
        // min -5 gives 0.
        this.hour = Math.max(0, Math.min(hour, 23));
        this.min = Math.max(0, Math.min(min, 59));
        View view = getContentView();
        hourWheel = initWheel((NumberPicker) view.findViewById(R.id.np_wheel_first), 23, this.hour);
        minWheel = initWheel((NumberPicker) view.findViewById(R.id.np_wheel_second), 59, this.min);
        view.findViewById(R.id.tv_wheel_cancel).setOnClickListener(this);
        view.findViewById(R.id.tv_wheel_confirm).setOnClickListener(this);
        setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        setOutsideTouchable(true);
        setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                listener.onDismiss();
            }
        });
    }

    private NumberPicker initWheel(NumberPicker wheel, int max, int value) {
        wheel.setMinValue(0);
        wheel.setMaxValue(max);
        wheel.setFormatter(new NumberPicker.Formatter() {
            @Override
            public String format(int value) {
                // Pads the shown text to two digits, so minute 5 reads "05"; the wheel value
                // itself stays the plain int 5.
                return String.format("%02d", value);
            }
        });
        wheel.setValue(value);
        return wheel;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_wheel_confirm) {
            hour = hourWheel.getValue();
            min = minWheel.getValue();
        } else {
            hourWheel.setValue(hour);
            minWheel.setValue(min);
        }
        // dismiss runs only after the fields are updated or restored, so a dismiss listener that
        // calls getHour or getMin sees the kept time.
        dismiss();
    }

    public int getHour() {
        return hour;
    }

    public int getMin() {
        return min;
    }
}
