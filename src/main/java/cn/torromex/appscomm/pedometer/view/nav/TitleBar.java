/*
 * Keeps one shared title bar in step with whichever page is on screen, and forwards taps on its
 * buttons to the current page. bindViews must run first: it looks up every title-bar view in the
 * given activity, keeps the references and registers this object as their click listener. As an
 * Observer, update receives a PageId, hides every control, then shows only the back button, title,
 * tabs and right-hand buttons that page needs, or hides the whole bar. onClick sends each tap,
 * except share, to DeviceSettings.currentUI. The single instance holds the views of the most
 * recently bound activity.
 */
package cn.torromex.appscomm.pedometer.view.nav;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.torromex.appscomm.pedometer.GlobalApp;
import cn.torromex.appscomm.pedometer.R;
import cn.torromex.appscomm.pedometer.db.ReminderStore;
import cn.torromex.appscomm.pedometer.firmware.HttpClient;
import cn.torromex.appscomm.pedometer.util.ByteUtil;
import cn.torromex.appscomm.pedometer.util.DeviceSettings;
import cn.torromex.appscomm.pedometer.util.Logger;
import cn.torromex.appscomm.pedometer.util.PageId;

import java.util.Observable;
import java.util.Observer;

@SuppressWarnings("ALL")
public class TitleBar implements View.OnClickListener, Observer {
	/**
	 * Class tag passed to every Logger.log call in this class.
	 */
	private static final Class logClass = TitleBar.class;

	/**
	 * Container of the whole bar; hideTitleBar and showTitleBar toggle only this view, so the
	 * children keep their own visibility underneath.
	 */
	private RelativeLayout titleRoot;

	/**
	 * Clickable back area; a tap calls currentUI.goBack().
	 */
	private RelativeLayout leftLayout;
	private RelativeLayout rightLayout;

	private TextView centerTitle;

	/**
	 * Holds the day, week and month tabs; shown only on the activity detail pages.
	 */
	private LinearLayout centerBar;
	private TextView todayText;
	private TextView weekText;
	private TextView monthText;

	private ImageView shareIcon;
	private ImageView moreIcon;

	/**
	 * The save and edit buttons are passed together to goSave and goEdit, so the current page can
	 * change either one.
	 */
	private TextView saveText;
	private TextView editText;

	private TextView nextText;

	/**
	 * Application object from GlobalApp, used for strings, drawables and the network toast;
	 * activity is kept for sharing and the share-failure toast.
	 */
	private Context context;
	private Activity activity;


	/**
	 * Returns the instance created when the class loads; its view fields stay null until bindViews
	 * is called.
	 */
	public static TitleBar getInstance() {
		return instance;
	}

	private static TitleBar instance = new TitleBar();
	private TitleBar(){

	}

	/**
	 * Precondition: the activity's layout must contain every id below, because a missing view
	 * gives null and bindClickListeners then throws a NullPointerException. Calling again with
	 * another activity replaces all the references.
	 */
	public void bindViews(Activity activity){
		titleRoot = ((RelativeLayout)activity.findViewById(R.id.rl_title));

		leftLayout = ((RelativeLayout)activity.findViewById(R.id.rl_title_left));
		rightLayout = ((RelativeLayout)activity.findViewById(R.id.rl_title_right));

		centerTitle = ((TextView) activity.findViewById(R.id.tv_title_center_title));

		centerBar = ((LinearLayout)activity.findViewById(R.id.ll_title_center_bar));
		todayText = ((TextView) activity.findViewById(R.id.tv_title_today));
		weekText = ((TextView)activity.findViewById(R.id.tv_title_week));
		monthText = ((TextView)activity.findViewById(R.id.tv_title_month));

		shareIcon = ((ImageView)activity.findViewById(R.id.iv_title_right_share));
		moreIcon = ((ImageView)activity.findViewById(R.id.iv_title_right_more));

		saveText = ((TextView)activity.findViewById(R.id.tv_title_right_save));
		editText = ((TextView)activity.findViewById(R.id.tv_title_right_edit));

		nextText = ((TextView)activity.findViewById(R.id.tv_title_right_next));

		this.activity = activity;
		// Resources are loaded through the application rather than the bound activity.
		context = GlobalApp.getInstance();
		this.bindClickListeners();
	}

	/**
	 * One listener serves all nine clickable controls; the title text, the tab container and the
	 * root are not clickable.
	 */
	private void bindClickListeners(){
		leftLayout.setOnClickListener(this);

		todayText.setOnClickListener(this);
		weekText.setOnClickListener(this);
		monthText.setOnClickListener(this);

		shareIcon.setOnClickListener(this);
		moreIcon.setOnClickListener(this);

		saveText.setOnClickListener(this);
		editText.setOnClickListener(this);

		nextText.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Dispatch is by view id, and every branch except share calls DeviceSettings.currentUI, so
		// that must be set before the bar can be tapped.
		switch(v.getId()){
			case R.id.rl_title_left:
			{
				Logger.log(logClass, "返回键");
				DeviceSettings.currentUI.goBack();
			}
			break;
			case R.id.tv_title_today:
			{
				Logger.log(logClass, "天");
				// The tab highlight changes first, then the current page is told to show the day
				// view.
				selectTab(R.id.tv_title_today);
				DeviceSettings.currentUI.goToday();
			}
			break;
			case R.id.tv_title_week:
			{
				Logger.log(logClass, "周");
				selectTab(R.id.tv_title_week);
				DeviceSettings.currentUI.goWeek();
			}
			break;
			case R.id.tv_title_month:
			{
				Logger.log(logClass, "月");
				selectTab(R.id.tv_title_month);
				DeviceSettings.currentUI.goMonth();
			}
			break;
			case R.id.iv_title_right_share:
			{
				Logger.log(logClass, "分享");
				// Without a network, a toast is shown and the inner break leaves the switch, so
				// ByteUtil.share is not called.
				if(!HttpClient.getInstance().isNetworkAvailable()){
					Toast.makeText(context,
							context.getString(R.string.s_public_networkerror),
							Toast.LENGTH_SHORT).show();
					break;
				}
				// A false result from ByteUtil.share means sharing did not go ahead; the failure
				// toast uses the activity as its context.
				if(!ByteUtil.share(activity)){
					Toast.makeText(activity, R.string.s_public_failed, Toast.LENGTH_SHORT).show();
				}
			}
			break;
			case R.id.iv_title_right_more:
			{
				Logger.log(logClass, "更多");
				DeviceSettings.currentUI.goMore();
			}
			break;
			case R.id.tv_title_right_save:
			{
				Logger.log(logClass, "保存");
				// The page receives both buttons, so it can swap which one is visible after saving
				// or editing.
				DeviceSettings.currentUI.goSave(saveText, editText);
			}
			break;
			case R.id.tv_title_right_edit:
			{
				Logger.log(logClass, "编辑");
				DeviceSettings.currentUI.goEdit(saveText, editText);
			}
			break;
			case R.id.tv_title_right_next:
			{
				Logger.log(logClass, "下一步");
				DeviceSettings.currentUI.goNext();
			}
			break;
		}
	}

	private void hideTitleBar(){
		titleRoot.setVisibility(View.GONE);
	}

	private void showTitleBar(){
		titleRoot.setVisibility(View.VISIBLE);
	}

	/**
	 * Uses GONE, so hiding save frees its space in the layout.
	 */
	public void setSaveVisible(boolean show){
		saveText.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	/**
	 * Unlike applyState, this uses INVISIBLE, so a hidden button keeps its space and the other
	 * buttons do not shift.
	 */
	public void setButtonsVisible(boolean saveShow, boolean editShow, boolean shareShow, boolean moreShow, boolean nextShow){
		saveText.setVisibility(saveShow ? View.VISIBLE : View.INVISIBLE);
		editText.setVisibility(editShow ? View.VISIBLE : View.INVISIBLE);
		shareIcon.setVisibility(shareShow ? View.VISIBLE : View.INVISIBLE);
		moreIcon.setVisibility(moreShow ? View.VISIBLE : View.INVISIBLE);
		nextText.setVisibility(nextShow ? View.VISIBLE : View.INVISIBLE);
	}

	/**
	 * A null or empty title is ignored and the old text stays. Visibility is not changed, so a
	 * title that update hid stays hidden.
	 */
	public void setCenterTitle(String title){
		if(!TextUtils.isEmpty(title)){
			centerTitle.setText(title);
		}
	}

	/**
	 * Hides every control but leaves titleRoot alone; update calls showTitleBar right after it.
	 */
	private void resetViews(){
		leftLayout.setVisibility(View.GONE);
		centerBar.setVisibility(View.GONE);
		centerTitle.setVisibility(View.GONE);
		saveText.setVisibility(View.GONE);
		editText.setVisibility(View.GONE);
		nextText.setVisibility(View.GONE);
		shareIcon.setVisibility(View.GONE);
		moreIcon.setVisibility(View.GONE);
	}

	/**
	 * 用户在标题栏点击"天、周、月"时，改变中间三个背景
	 */
	@SuppressWarnings("deprecation")
	private void selectTab(int tabId) {
		// All three tabs get their unselected background first, and then the switch gives only the
		// chosen tab its selected one; an id outside the three leaves every tab unselected. The
		// suppression covers the one-argument Resources.getDrawable, which is deprecated.
		todayText.setBackground(context.getResources().getDrawable(R.drawable.bar_title_center_bar_day_no_selector));
		weekText.setBackground(context.getResources().getDrawable(R.drawable.bar_title_center_bar_week_no_selector));
		monthText.setBackground(context.getResources().getDrawable(R.drawable.bar_title_center_bar_month_no_selector));
		switch(tabId){
		case R.id.tv_title_today: 
			todayText.setBackground(context.getResources().getDrawable(R.drawable.bar_title_center_bar_day_selector));
			break;
		case R.id.tv_title_week:
			weekText.setBackground(context.getResources().getDrawable(R.drawable.bar_title_center_bar_week_selector));
			break;
		case R.id.tv_title_month:
			monthText.setBackground(context.getResources().getDrawable(R.drawable.bar_title_center_bar_month_selector));
			break;
		}
	}

	/**
	 * 
	 * @param showLeft	左边返回键
	 * @param title		标题
	 * @param showSave	保存键
	 * @param showEdit	编辑键
	 * @param showCenterBar	中间三个标签（天、周、月）
	 * @param showShare	分享
	 * @param showMore	更多（删除那里）
	 * @param showNext	“下一步”按钮
	 */
	private void applyState(boolean showLeft, String title,
			boolean showSave, boolean showEdit, boolean showCenterBar, boolean showShare, boolean showMore, boolean showNext
			){
		// Each flag maps to VISIBLE or GONE. For example, the step day page passes an empty title,
		// so the title is hidden while the back button, tabs and share icon are shown.
		leftLayout.setVisibility(showLeft ? View.VISIBLE : View.GONE);

		// An empty string is how callers hide the title; pages with tabs use it so the tab bar
		// takes the middle.
		if(!TextUtils.isEmpty(title)){
			Logger.log(logClass, "text : " + title);
			centerTitle.setVisibility(View.VISIBLE);
			centerTitle.setText(title);
		}else{
			centerTitle.setVisibility(View.GONE);
		}

		saveText.setVisibility(showSave ? View.VISIBLE: View.GONE);
		editText.setVisibility(showEdit ? View.VISIBLE : View.GONE);

		centerBar.setVisibility(showCenterBar ? View.VISIBLE : View.GONE);//“天、周、月”

		shareIcon.setVisibility(showShare ? View.VISIBLE : View.GONE); // 分享
		moreIcon.setVisibility(showMore ? View.VISIBLE : View.GONE); // 更多
		nextText.setVisibility(showNext ? View.VISIBLE : View.GONE); // 下一步
	}




	/**
	 * Runs when the observed page changes. Each call resets from a known state, with all controls
	 * hidden and the bar visible, so no button is left over from the page before.
	 */
	@Override
	//根据当前界面来设置标题栏样式
	public void update(Observable observable, Object data) {

		// Any notification whose argument is not a PageId leaves the bar exactly as it was.
		if(data == null || !(data instanceof PageId)){
			return;
		}

		// The reset must come before the switch: applyState only sets the controls it is given,
		// and the pages that hide the whole bar rely on the reset to undo the previous layout.
		resetViews();
		showTitleBar();
		
		PageId p = (PageId)data;
		switch(p){
		case WELCOME:
		case ACTIVITY:
			// Hides the whole bar after the reset, so these pages show no title bar at all.
			hideTitleBar();
			break;
		case ACTIVITY_SHARE:
			applyState(true, context.getString(R.string.s_bottom_activity), false, false, false, false, false, true);
			break;
		case ACTIVITY_DETAIL_STEP_DAY://天
		case ACTIVITY_DETAIL_DISTANCE_DAY:
		case ACTIVITY_DETAIL_SPORTTIME_DAY:
		case ACTIVITY_DETAIL_CALORIES_DAY:
		case ACTIVITY_DETAIL_HEART_RATE_DAY:
			// Example: ACTIVITY_DETAIL_CALORIES_DAY shows back, tabs and share, then highlights
			// the day tab.
			applyState(true, "", false, false, true, true, false, false);//屏幕最上面是“天、周、月”标签+分享按钮
			selectTab(R.id.tv_title_today);//选中“天”
			break;
		case ACTIVITY_DETAIL_STEP_WEEK: //周
		case ACTIVITY_DETAIL_DISTANCE_WEEK:
		case ACTIVITY_DETAIL_SPORTTIME_WEEK:
		case ACTIVITY_DETAIL_CALORIES_WEEK:
		case ACTIVITY_DETAIL_HEART_RATE_WEEK:
		// Sleep week and month use the same layout as the other week and month pages; only the
		// sleep day page differs.
		case ACTIVITY_DETAIL_SLEEP_WEEK:
			applyState(true, "", false, false, true, true, false, false);
			selectTab(R.id.tv_title_week);
			break;
		case ACTIVITY_DETAIL_STEP_MONTH://月
		case ACTIVITY_DETAIL_DISTANCE_MONTH:
		case ACTIVITY_DETAIL_SPORTTIME_MONTH:
		case ACTIVITY_DETAIL_CALORIES_MONTH:
		case ACTIVITY_DETAIL_HEART_RATE_MONTH:
		case ACTIVITY_DETAIL_SLEEP_MONTH:
			applyState(true, "", false, false, true, true, false, false);
			selectTab(R.id.tv_title_month);
			break;
		case ACTIVITY_DETAIL_SLEEP_DAY://睡眠
			// Same as the other day pages, but with the more icon also shown (showMore is true).
			applyState(true, "", false, false, true, true, true, false);
			selectTab(R.id.tv_title_today);
			break;
			//睡眠 手动添加
		case ACTIVITY_DETAIL_START_SLEEP:
			applyState(true, context.getString(R.string.s_title_sleep), false, false, false, false, false, false);
			break;
		case ACTIVITY_DETAIL_ADD_SLEEP:
			applyState(true, context.getString(R.string.s_title_sleep_add), true, false, false, false, false, false);
			break;
		case LOGIN:
			applyState(true, context.getString(R.string.s_title_login), false, false, false, false, false, false);
			break;
		case LOGIN_FORGOT_PASSWORD:
			applyState(true, context.getString(R.string.s_title_login_forgot_password), false, false, false, false, false, false);
			break;
		case REGISTER:
			applyState(true, context.getString(R.string.s_title_register), false, false, false, false, false, false);
			break;
		case GOAL:
			// The goal page shows its title without a back button.
			applyState(false, context.getString(R.string.s_title_goal), false, false, false, false, false, false);
			break;
		case PAY:
			hideTitleBar();
			break;
		case REMINDER:
		{
			//如果没有一个闹钟，就显示"保存"，有了一个，就显示"编辑"按钮（想添加的时候在已存在的闹钟上操作）
			int count = new ReminderStore(context).getCount();
			// The count picks the button. With 0 stored reminders, save is shown and edit is
			// hidden; with 3, edit is shown and save is hidden. A new ReminderStore is created on
			// each update.
			applyState(true, context.getString(R.string.s_title_reminder), count == 0, count != 0, false, false, false, false);
		}
		break;
		case REMINDER_ADD_CHG:
			applyState(true, context.getString(R.string.s_title_reminder), true, false, false, false, false, false);
			break;
		case SETTING:
			applyState(false, context.getString(R.string.s_title_setting), false, false, false, false, false, false);
			break;
		case SETTING_DFU_UPDATING:
			// Both firmware-update pages share one title and hide the back button.
			applyState(false, context.getString(R.string.s_setting_dfu_set_up), false, false, false, false, false, false);
			break;
		case SETTING_DFU_RESULT://固件升级已结束
			applyState(false, context.getString(R.string.s_setting_dfu_set_up), false, false, false, false, false, false);
			break;
		case SETTING_MY_PROFILE:
			applyState(true, context.getString(R.string.s_title_my_profile), true, false, false, false, false, false);
			break;
		case SETTING_MY_PROFILE_NEW_PASSWORD:
			applyState(true, context.getString(R.string.s_title_new_password), true, false, false, false, false, false);
			break;
		case SETTING_HEART_RATE:
			applyState(true, context.getString(R.string.s_title_heart_rate), true, false, false, false, false, false);
			break;
		case SETTING_NOTIFICATIONS:
		case SETTING_NOTIFICATIONS_VIBRATION:
			applyState(true, context.getString(R.string.s_title_notifications), false, false, false, false, false, false);
			break;
		case SETTING_WATCH_FACES:
			applyState(true, context.getString(R.string.s_title_watch_faces), false, false, false, false, false, false);
			break;
		case SETTING_CAMERA_BACK:
		case SETTING_CAMERA_FRONT:
			applyState(true, context.getString(R.string.s_setting_camera), false, false, false, false, false, false);
			break;
		case SETTING_ADVANCED_SETTINGS:
			applyState(true, context.getString(R.string.s_title_advance_settings), false, false, false, false, false, false);
			break;
		case SETTING_ADVANCED_SETTINGS_INACTIVITY_ALERT:
			applyState(true, context.getString(R.string.s_title_inactivity_alert), true, false, false, false, false, false);
			break;
		case SETTING_ADVANCED_SETTINGS_PRESET_SLEEP:
			applyState(true, context.getString(R.string.s_title_reset_sleep), true, false, false, false, false, false);
			break;
		case SETTING_ADVANCED_SETTINGS_CALORIES_TYPE:
			applyState(true, context.getString(R.string.s_title_calories_type), true, false, false, false, false, false);
			break;
		case SETTING_CONNECT_BIND_UNBIND:
			applyState(true, context.getString(R.string.s_title_set_up), false, false, false, false, false, false);
			break;
		case SETTING_CONNECT_START_TIP:
			applyState(true, context.getString(R.string.s_title_watch_selection), false, false, false, false, false, false);
			break;
		case SETTING_CONNECT_SETUP_TIP:
		case SETTING_CONNECT_OPEN_BLUETOOTH_TIP:
		case SETTING_CONNECT_LIGHT_DEVICE_TIP:
		case SETTING_CONNECT_FIND_DEVICE:
		case SETTING_CONNECT_PAIR:
			applyState(true, context.getString(R.string.s_title_set_up), false, false, false, false, false, false);
			break;
		case SETTING_CONNECT_PAIR_RESULT://设置连结已结束
			// The pairing result page shows the setup title but no back button.
			applyState(false, context.getString(R.string.s_title_set_up), false, false, false, false, false, false);
			break;
		case SETTING_RESET:
			applyState(true, context.getString(R.string.s_title_reset), false, false, false, false, false, false);
			break;
		case SETTING_HELP:
			applyState(true, context.getString(R.string.s_setting_help), false, false, false, false, false, false);
			break;
		case SETTING_HELP_FIX_TYPE:
		case SETTING_HELP_FIX_TYPE_HOME_PAGE:
		case SETTING_HELP_FIX_TYPE_HOME_PAGE_FIX_SN:
		case SETTING_HELP_FIX_TYPE_OTA:
			applyState(true, context.getString(R.string.s_setting_help), false, false, false, false, false, false);
			break;
		case SETTING_ABOUT_US:
			applyState(true, context.getString(R.string.s_setting_about_us), false, false, false, false, false, false);
			break;
		// A PageId without a case keeps the state from the reset: the bar is visible but every
		// control in it is hidden.
		default:
			break;
		}
		
	}

}
