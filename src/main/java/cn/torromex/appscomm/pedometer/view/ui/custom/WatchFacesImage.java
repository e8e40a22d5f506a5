package cn.torromex.appscomm.pedometer.view.ui.custom;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The picture of one watch face (android:src) framed in green while it is the chosen one.
 */
public class WatchFacesImage extends ImageView {

    public WatchFacesImage(Context context, AttributeSet attrs) {
        super(context, attrs);
        int pad = (int) (4 * getResources().getDisplayMetrics().density);
        setPadding(pad, pad, pad, pad);
    }

    public void setChecked(boolean checked) {
        setBackgroundColor(checked ? Color.parseColor("#43A047") : Color.TRANSPARENT);
    }
}
