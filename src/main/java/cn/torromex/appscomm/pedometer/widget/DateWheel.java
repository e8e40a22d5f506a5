package cn.torromex.appscomm.pedometer.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.PopupWindow;

import cn.torromex.appscomm.pedometer.R;

import java.util.Calendar;

/**
 * Bottom popup with year, month and day wheels. Values keep the caller's offsets: the year counts
 * from 1900, month and day from 0. OK hands them to the callback; Cancel only closes. The visible
 * row count is left to the wheels.
 */
public class DateWheel extends PopupWindow implements View.OnClickListener {

    public interface DateWheelCallback {
        void callBack(int year, int month, int day);
    }

    private final NumberPicker yearWheel;
    private final NumberPicker monthWheel;
    private final NumberPicker dayWheel;
    private final DateWheelCallback callback;

    public DateWheel(Context context, int year, int month, int day, int visibleItems, DateWheelCallback callback) {
        super(View.inflate(context, R.layout.widget_date_wheel, null), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        this.callback = callback;
        View view = getContentView();
        yearWheel = wheel(view, R.id.np_date_wheel_year, Calendar.getInstance().get(Calendar.YEAR) - 1900, 1900, year);
        monthWheel = wheel(view, R.id.np_date_wheel_month, 11, 1, month);
        dayWheel = wheel(view, R.id.np_date_wheel_day, 30, 1, day);
        view.findViewById(R.id.tv_date_wheel_cancel).setOnClickListener(this);
        view.findViewById(R.id.tv_date_wheel_ok).setOnClickListener(this);
        setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        setOutsideTouchable(true);
    }

    /** A wheel over 0..max that shows each value plus shown. */
    private static NumberPicker wheel(View view, int id, int max, final int shown, int value) {
        NumberPicker wheel = (NumberPicker) view.findViewById(id);
        wheel.setMinValue(0);
        wheel.setMaxValue(max);
        wheel.setFormatter(new NumberPicker.Formatter() {
            @Override
            public String format(int v) {
                return String.valueOf(v + shown);
            }
        });
        wheel.setValue(Math.max(0, Math.min(value, max)));
        return wheel;
    }

    @Override
    public void onClick(View v) {
        dismiss();
        if (v.getId() == R.id.tv_date_wheel_ok) {
            callback.callBack(yearWheel.getValue(), monthWheel.getValue(), dayWheel.getValue());
        }
    }
}
