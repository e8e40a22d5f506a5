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
 * Bottom popup with one wheel over a list of values. OK keeps the picked index and closes it;
 * Cancel closes it and keeps the previous pick. The visible row count is left to the wheel.
 */
public class IntervalWheelPopup extends PopupWindow implements View.OnClickListener {

    public interface OnWheelSelectListener {
        void callBack(int index);
    }

    public interface OnPopupDismissListener {
        void onDismiss();
    }

    private final String[] items;
    private final NumberPicker wheel;
    private int selected;
    private OnWheelSelectListener selectListener;

    /** callBack(index) is called when the user confirms. */
    public IntervalWheelPopup(Context context, String[] items, int visibleItems, int selectedIndex, OnWheelSelectListener listener) {
        this(context, items, selectedIndex);
        selectListener = listener;
    }

    /** onDismiss() is called whenever the popup closes; getValue() then holds the kept pick. */
    public IntervalWheelPopup(Context context, String[] items, int visibleItems, int selectedIndex, final OnPopupDismissListener listener) {
        this(context, items, selectedIndex);
        setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                listener.onDismiss();
            }
        });
    }

    private IntervalWheelPopup(Context context, String[] items, int selectedIndex) {
        super(View.inflate(context, R.layout.widget_wheel_popup, null), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        this.items = items;
        selected = Math.max(0, Math.min(selectedIndex, items.length - 1));
        View view = getContentView();
        wheel = (NumberPicker) view.findViewById(R.id.np_wheel_first);
        wheel.setMinValue(0);
        wheel.setMaxValue(items.length - 1);
        wheel.setDisplayedValues(items);
        wheel.setWrapSelectorWheel(false);
        wheel.setValue(selected);
        view.findViewById(R.id.np_wheel_second).setVisibility(View.GONE);
        view.findViewById(R.id.tv_wheel_cancel).setOnClickListener(this);
        view.findViewById(R.id.tv_wheel_confirm).setOnClickListener(this);
        setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        setOutsideTouchable(true);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_wheel_confirm) {
            selected = wheel.getValue();
            dismiss();
            if (selectListener != null) {
                selectListener.callBack(selected);
            }
        } else {
            wheel.setValue(selected);
            dismiss();
        }
    }

    /** The kept pick parsed as a number, e.g. "45" gives 45. */
    public int getValue() {
        return Integer.parseInt(items[selected].trim());
    }
}
