package cn.torromex.appscomm.pedometer.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.torromex.appscomm.pedometer.R;

/**
 * Bottom popup congratulating on one reached goal, type 0 step, 1 distance, 2 calories, 3 sleep,
 * 4 sport time. It stays up until the user closes it with OK, which runs the callback;
 * dismiss() alone does not.
 */
public class GoalAchieveWheel extends PopupWindow implements View.OnClickListener {

    public interface GoalAchieveWheelCallback {
        void callBack(int result);
    }

    private static final int[] GOAL_NAMES = {R.string.s_view_step, R.string.s_view_distance,
            R.string.s_view_calories, R.string.s_title_sleep, R.string.s_view_sporttime};

    private final int type;
    private final GoalAchieveWheelCallback callback;

    public GoalAchieveWheel(Context context, int type, GoalAchieveWheelCallback callback) {
        super(View.inflate(context, R.layout.widget_goal_achieve, null), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, false);
        this.type = type;
        this.callback = callback;
        View view = getContentView();
        ((TextView) view.findViewById(R.id.tv_goal_achieve_type)).setText(GOAL_NAMES[type]);
        view.findViewById(R.id.tv_goal_achieve_ok).setOnClickListener(this);
        setBackgroundDrawable(new ColorDrawable(Color.WHITE));
    }

    @Override
    public void onClick(View v) {
        dismiss();
        callback.callBack(type);
    }
}
