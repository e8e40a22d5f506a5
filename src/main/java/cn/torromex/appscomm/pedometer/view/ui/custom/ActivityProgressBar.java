/*
 * A vertical layout built in code: a top row with the label from XML and the value text, a
 * horizontal ProgressBar, and the goal text. The goal setters and setSportValue each recompute the
 * bar from the stored max and value. This keeps the fill right whichever of them is called first.
 * checkIsAchievementGoal compares the same two numbers.
 */
package cn.torromex.appscomm.pedometer.view.ui.custom;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.torromex.appscomm.pedometer.R;

/**
 * One metric of the activity page: its label (XML attribute apb_label) and value text on top, a
 * bar filled up to the goal, and the goal text below.
 */
public class ActivityProgressBar extends LinearLayout {

    private final TextView valueText;
    private final ProgressBar bar;
    private final TextView goalText;
    /**
     * Both numbers are kept here so each setter can clamp progress against the other one.
     */
    private int max;
    private int value;

    public ActivityProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        // 8 dp converted to pixels; the sides get twice that.
        int pad = (int) (8 * getResources().getDisplayMetrics().density);
        setPadding(pad * 2, pad, pad * 2, pad);

        LinearLayout top = new LinearLayout(context);
        TextView label = new TextView(context);
        label.setTextSize(16);
        top.addView(label, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        valueText = new TextView(context);
        valueText.setTextSize(16);
        top.addView(valueText);
        addView(top, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        // Passing the horizontal style attribute gives a flat bar instead of the default spinner.
        bar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        addView(bar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        goalText = new TextView(context);
        addView(goalText);

        // The label is read only here and cannot be changed later from code.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ActivityProgressBar);
        label.setText(a.getText(R.styleable.ActivityProgressBar_apb_label));
        a.recycle();
    }

    /**
     * The goal is both the bar's maximum and, with its unit, the goal text.
     */
    public void setSportGoal(int goal, String unit) {
        setSportGoalMax(goal);
        // trim drops the trailing space when unit is empty. For example, goal 8000 with "" shows
        // "8000".
        setSportGoalShow((goal + " " + unit).trim());
    }

    public void setSportGoalMax(int max) {
        this.max = max;
        bar.setMax(max);
        // Progress is clamped to max. For example, value 9500 with max 8000 shows a full bar.
        bar.setProgress(Math.min(value, max));
    }

    public void setSportGoalShow(String goal) {
        goalText.setText(getContext().getString(R.string.s_view_goal_format, goal));
    }

    public void setSportValue(int value, String text) {
        this.value = value;
        valueText.setText(text);
        bar.setProgress(Math.min(value, max));
    }

    /**
     * While max is still 0 (no goal set) this is false, even if the value is 0 or above. Value
     * 8000 with max 8000 counts as achieved.
     */
    public boolean checkIsAchievementGoal() {
        return max > 0 && value >= max;
    }
}
