/*
 * Goal settings screen for five goals: steps, distance, calories, activity time and sleep. Each
 * time the screen resumes it loads the goals from Prefs, shows them in five rows, and asks the
 * device for its own goals if Bluetooth is ready. Tapping a row opens a wheel popup at the current
 * value, and confirming a choice sends that single goal to the device with a 30-second timeout.
 * Both Bluetooth callbacks recompute the wheel indexes, refresh the rows and save all five goals
 * to Prefs. curSubmitType and the submit fields hold the pending value between sending a set
 * command and its success callback.
 */
package cn.torromex.appscomm.pedometer.view.ui.goal;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import cn.torromex.appscomm.pedometer.R;
import cn.torromex.appscomm.pedometer.bluetooth.BleCommand;
import cn.torromex.appscomm.pedometer.bluetooth.DeviceData;
import cn.torromex.appscomm.pedometer.bluetooth.ProtocolConstants;
import cn.torromex.appscomm.pedometer.util.BleCommander;
import cn.torromex.appscomm.pedometer.util.DeviceSettings;
import cn.torromex.appscomm.pedometer.util.DialogUtil;
import cn.torromex.appscomm.pedometer.util.Logger;
import cn.torromex.appscomm.pedometer.util.PageId;
import cn.torromex.appscomm.pedometer.util.Prefs;
import cn.torromex.appscomm.pedometer.view.nav.PageNavigator;
import cn.torromex.appscomm.pedometer.view.ui.BaseUI;
import cn.torromex.appscomm.pedometer.view.ui.custom.ListViewItem;
import cn.torromex.appscomm.pedometer.widget.IntervalWheelPopup;

/**
 * 目标设置界面
 */
public class GoalUI extends BaseUI {
	
	/**
	 * Tag passed to Logger for every log line from this screen.
	 */
	static final Class TAG = GoalUI.class;
	
	private ListViewItem clv_goal_step;
	private ListViewItem clv_goal_distance;
	private ListViewItem clv_goal_calories;
	private ListViewItem clv_goal_sporttime;
	private ListViewItem clv_goal_sleep;
	
	//记录目标数据的下标，用于标记滚轴的选中的值
	private int[] currentGoalItemIndex;
	
	/**
	 * Each array holds decimal strings built in initData. Wheel index i maps to a value by the
	 * formula used there, and setIndex turns a value back into its index.
	 */
	private String[] stepGoals;      // 步数
	private String[] distanceGoals;  // 距离
	private String[] caloriesGoals;  // 卡路里
	private String[] sporttimeGoals; // 时间
	private String[] sleepGoals;     // 睡眠
	
	//当前配置的目标数据
	private int configStepGoal;
	private int configDistanceGoal;
	private int configCaloriesGoal;
	private int configSporttimeGoal;
	private int configSleepGoal;
	
	/**
	 * One popup slot per goal type, indexed by the TYPE constants.
	 */
	private IntervalWheelPopup[] wheels; 
	
	/**
	 * These values index both wheels and currentGoalItemIndex. Sleep is 3 and activity time is 4,
	 * which is not the order of the rows in init.
	 */
	private final int TYPE_STEP 	   = 0;
	private final int TYPE_DISTANCE    = 1;
	private final int TYPE_CALORIES    = 2;
	private final int TYPE_SLEEP       = 3;
	private final int TYPE_SPORTTIME   = 4;
	
	//当前提交的目标类型,值为0~4,见上述常亮值
	int curSubmitType = -1;
	
	//当需要配置的目标值
	int submitStepGoal;
	int submitCaloriesGoal;
	int submitSleepGoal;
	int submitSporttimeGoal;
	int submitDistanceGoal;
	
	/**滚轮中可见选项*/
	private final int SHOW_ITEM_COUNT = 8;
	
	/**超时时间*/
	private final int TIMEOUT = 30 * 1000;
	
	/**
	 * 获取注册的ID
	 */

	@Override
	public PageId getID() {
		return PageId.GOAL;
	}
	
	public GoalUI(Context context) {
		super(context);
	}

	/**
	 * 初始化View，加载布局文件
	 *
	 */
	@Override
	public void init() {
		middle = (ViewGroup)View.inflate(context, R.layout.ui_goal, null);
		clv_goal_step = (ListViewItem) findViewById(R.id.clv_goal_step);
		clv_goal_distance = (ListViewItem) findViewById(R.id.clv_goal_distance);
		clv_goal_calories = (ListViewItem) findViewById(R.id.clv_goal_calories);
		clv_goal_sporttime = (ListViewItem) findViewById(R.id.clv_goal_sporttime);
		clv_goal_sleep = (ListViewItem) findViewById(R.id.clv_goal_sleep);
		
	}
	
	/**
	 * 初始化数据，并从手机sharePreferences中取出数据
	 */
	private void initData() {
		
		Logger.log(TAG, "stepGoals : " + (stepGoals != null));
		
		// onResume calls initData every time, so the arrays are built only on the first call;
		// later calls reuse them and only reload the goals.
		if (wheels == null) {
			wheels = new IntervalWheelPopup[5];
		}
		
		if (currentGoalItemIndex == null) {
			currentGoalItemIndex = new int[5];
		}
		
		//1000步到100000步，每档100步
		if (stepGoals == null) {
			// 991 entries: index 0 is 1000 and index 990 is 990*100+1000 = 100000.
			stepGoals = new String[991];
			for (int i = 0; i < stepGoals.length; i++) {
				stepGoals[i] = (i * 100 + 1000) + "";
			}
		}
		
		//1到500，每档1
		if (distanceGoals == null) {
			// Index i holds i+1, giving 1 to 500.
			distanceGoals = new String[500];
			for (int i = 0; i < distanceGoals.length; i++) {
				distanceGoals[i] = (i + 1) + "";
			}
		}
		
		//50kcal到5000kcal，每档50kcal
		if(caloriesGoals == null){
			// (i+1)*50 gives 50 at index 0 and 5000 at index 99.
			caloriesGoals = new String[100];
			for(int i = 0;i < caloriesGoals.length;i ++){
				caloriesGoals[i] = (i + 1)*50 + "";
			}
		}
		
		//单位:min，15min到150min，每档15min
		if(sporttimeGoals == null){
			// (i+1)*15 gives 15 at index 0 and 150 at index 9.
			sporttimeGoals = new String[10];
			for(int i = 0;i < sporttimeGoals.length;i ++){
				sporttimeGoals[i] = (i + 1)*15 + "";
			}
		}
		
		//单位:h，1到24
		if(sleepGoals == null){
			sleepGoals = new String[24];
			for(int i = 0;i < sleepGoals.length;i ++){
				sleepGoals[i] = (i + 1)+ "";
			}
		}
		
		//从Prefs获取配置
		configStepGoal = (int)Prefs.get("goal_step", 2);              //目标配置-步数
		configDistanceGoal = (int)Prefs.get("goal_distance", 2);           //目标配置-距离
		configCaloriesGoal = (int)Prefs.get("goal_calories", 2);             //目标配置-卡路里
		configSporttimeGoal = (int)Prefs.get("goal_sporttime", 2);          //目标配置-运动时长
		configSleepGoal = (int)Prefs.get("goal_sleep", 2);                //目标配置-睡眠时长
		
		// 初始化记录用户设置的Goal的下标数据，用于wheel对应位置
		setIndex();
		//展示目标数据在listViewItem中
		showGoalTextView();
		
		Logger.log(TAG, "准备获取设备目标值");
		// The read request is asynchronous. Its answer arrives in onBluetoothSuccessCallBack with
		// CODE_READ and replaces the values just loaded from Prefs.
		if (DeviceSettings.checkBluetoothReady(context, false)) {
			BleCommander.getInstance().getGoals(this);
		}
	}

	/**
	 * 给每个listViewItem都加上事件处理
	 */
	@Override
	public void setListener() {
		// Every row routes its clicks to this object's onClick.
		clv_goal_step.setOnClickListener(this);
		clv_goal_distance.setOnClickListener(this);
		clv_goal_calories.setOnClickListener(this);
		clv_goal_sporttime.setOnClickListener(this);
		clv_goal_sleep.setOnClickListener(this);
	}

	/**
	 * 设置点击事件
	 */
	@Override
	public void onClick(View view) {
		// 点击某一个listViewItem时，弹出对应的wheel，供用户选择
		if (DeviceSettings.checkBluetoothReady(context, true)) {
			// A wheel opens only after the Bluetooth check passes. With true as the flag, a failed
			// check opens nothing.
			switch (view.getId()) {
				case R.id.clv_goal_step:
					Logger.log(TAG, "目标:设置步数");
					// The start index comes from setIndex, so the wheel opens at the goal now
					// configured.
					showWheel(stepGoals, TYPE_STEP,currentGoalItemIndex[TYPE_STEP]);
					break;
				case R.id.clv_goal_distance:
					Logger.log(TAG, "目标:设置距离");
					showWheel(distanceGoals, TYPE_DISTANCE, currentGoalItemIndex[TYPE_DISTANCE]);
					break;
				case R.id.clv_goal_calories:
					Logger.log(TAG, "目标:设置卡路里");
					showWheel(caloriesGoals, TYPE_CALORIES, currentGoalItemIndex[TYPE_CALORIES]);
					break;
				case R.id.clv_goal_sporttime:
					Logger.log(TAG, "目标:设置运动时长");
					showWheel(sporttimeGoals, TYPE_SPORTTIME, currentGoalItemIndex[TYPE_SPORTTIME]);
					break;
				case R.id.clv_goal_sleep:
					Logger.log(TAG, "目标:设置睡眠");
					showWheel(sleepGoals, TYPE_SLEEP, currentGoalItemIndex[TYPE_SLEEP]);
					break;
				default:
					break;
			}
		}

	}

	/**
	 * 点击back键时
	 */
	@Override
	public void goBack() {
		// Back opens the exit dialog instead of going to another page.
		DialogUtil.showExitDialog(context);
	}

	/**
	 * 在界面又回到GoalUI时
	 */
	@Override
	public void onResume() {
		//初始化数据
		initData();
	}


	/**
	 * 记录用户设置的GoalItem的下标数据，作为wheel对应位置
	 */
	private void setIndex() {
		// Inverts the initData formulas. For example, 8000 steps gives (8000-1000)/100 = 70, and
		// stepGoals[70] is "8000". 300 kcal gives 300/50-1 = 5, which is "300". 45 min gives
		// 45/15-1 = 2, which is "45".
		currentGoalItemIndex[TYPE_STEP] = (configStepGoal - 1000) / 100;
		currentGoalItemIndex[TYPE_DISTANCE] = configDistanceGoal - 1;
		currentGoalItemIndex[TYPE_CALORIES] = configCaloriesGoal / 50 - 1;
		currentGoalItemIndex[TYPE_SPORTTIME] = configSporttimeGoal / 15 - 1;
		currentGoalItemIndex[TYPE_SLEEP] = configSleepGoal - 1;
	}

	/**
	 * 展示sharedPreferences 中的目标数据到listViewItem中的右侧TextView中
	 */
	private void showGoalTextView() {
		// A unit value of 0 picks the mile label and any other value picks km. Only the label
		// changes; the number is not converted.
		int unitId = (int)Prefs.get("unit", 2);
		clv_goal_step.setTextRightView(true,configStepGoal +"");
		clv_goal_distance.setTextRightView(true,configDistanceGoal + " " + (unitId == 0 ? context.getString(R.string.s_activity_unit_mile)
				: context.getString(R.string.s_activity_unit_km)));
		clv_goal_calories.setTextRightView(true,configCaloriesGoal + " " + context.getString(R.string.s_activity_unit_kcal));
		clv_goal_sporttime.setTextRightView(true,configSporttimeGoal + " " + context.getString(R.string.s_activity_unit_min));
		clv_goal_sleep.setTextRightView(true,configSleepGoal + " " + context.getString(R.string.s_activity_unit_hour));
	}

	/**
	 *  点击listViewItem后，展示选择滚轮
	 * @param goals         滚轮上展示的数据源数组
	 * @param goalType      当前点击的目标类型(初始定义),优先表示相关,与提交数据有关,方便提交操作
	 * @param selectGoal    用户之前设置的数据,优先显示为选择
	 */

	private void showWheel(final String[] goals,final int goalType,int selectGoal) {
		// An earlier popup of the same type is dismissed and dropped first, so at most one popup
		// per type is kept.
		if (wheels[goalType] != null) {
			wheels[goalType].dismiss();
			wheels[goalType] = null;
		}

		wheels[goalType] = new IntervalWheelPopup(context, goals, SHOW_ITEM_COUNT ,selectGoal, new IntervalWheelPopup.OnWheelSelectListener() {
			@Override
			public void callBack(final int index) {
				DialogUtil.showConfirmDialog(context, R.string.s_public_syn_device, new DialogUtil.DialogCallback(){

					@Override
					public void onClickOK() {
						// An index outside the array gives a failure toast and sends nothing. The
						// toast is posted through the Activity's UI thread, which requires context
						// to be an Activity.
						if(index >= goals.length || index < 0){
							//若数据源下标异常,在UI线程中提示失败
							((Activity)context).runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(context,R.string.s_public_failed,Toast.LENGTH_SHORT).show();
								}
							});
							return;
						}
						// The timeout is posted before the command is sent. Both Bluetooth
						// callbacks remove it.
						mHandle.postDelayed(timeOutRunnable,TIMEOUT);
						DialogUtil.showLoading(context,R.string.s_public_connect);
						// Recording the type lets the success callback know which submit field to
						// commit.
						curSubmitType = goalType;
						switch (goalType) {
							case TYPE_STEP:
								// The wheel strings were built from int arithmetic, so they parse
								// back to the same ints.
								submitStepGoal = Integer.parseInt(goals[index]);
								BleCommander.getInstance().setStepGoal(GoalUI.this,submitStepGoal);
								break;
							case TYPE_DISTANCE:
								submitDistanceGoal = Integer.parseInt(goals[index]);
								BleCommander.getInstance().setDistanceGoal(GoalUI.this,submitDistanceGoal);
								break;
							case TYPE_CALORIES:
								submitCaloriesGoal = Integer.parseInt(goals[index]);
								BleCommander.getInstance().setCaloriesGoal(GoalUI.this,submitCaloriesGoal);
								break;
							case TYPE_SLEEP:
								submitSleepGoal = Integer.parseInt(goals[index]);
								BleCommander.getInstance().setSleepGoal(GoalUI.this,submitSleepGoal);
								break;
							case TYPE_SPORTTIME:
								submitSporttimeGoal = Integer.parseInt(goals[index]);
								BleCommander.getInstance().setSporttimeGoal(GoalUI.this,submitSporttimeGoal);
								break;
						}
					}

				});
			}
		});
		// The popup is anchored to the bottom centre of the navigator's container.
		wheels[goalType].showAtLocation(PageNavigator.getInstance().getContainer(), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
	}

	
		/**
	 * 将设置的目标值保存到Preferences中
	 */
	private void saveConfig() {
		// All five goals are written each time, whichever one changed.
		Prefs.put("goal_step", configStepGoal);
		Prefs.put("goal_distance", configDistanceGoal);
		Prefs.put("goal_calories", configCaloriesGoal);
		Prefs.put("goal_sporttime", configSporttimeGoal);
		Prefs.put("goal_sleep", configSleepGoal);
	}

	/**
	 * 接收蓝牙成功返回数据，处理蓝牙回调
	 */
	@Override
	public void onBluetoothSuccessCallBack(Object obj) {
		// Loading is dismissed and the timeout removed before anything else, so a late timeout
		// cannot show a failure after a success.
		DialogUtil.dismissLoading();
		mHandle.removeCallbacks(timeOutRunnable);
		if(obj instanceof BleCommand){
			BleCommand command = (BleCommand)obj;
			final byte code = command.getCode();
			// 112: 获取设备目标值, 113: 设置目标值
			if(code == ProtocolConstants.CODE_READ){
				configStepGoal = DeviceData.goalStep;
				configDistanceGoal = DeviceData.goalDistance;
				configCaloriesGoal = DeviceData.goalCalories;
				configSporttimeGoal = DeviceData.goalSportTime;
				configSleepGoal = DeviceData.goalSleep;
			}else if (code == ProtocolConstants.CODE_SET){
				// If curSubmitType is still -1, no case matches and no goal changes, but the
				// success toast is still shown.
				switch (curSubmitType) {
					case TYPE_STEP:
						configStepGoal = submitStepGoal;
						Prefs.put("goal_achievement_step","");
						break;
					case TYPE_DISTANCE:
						configDistanceGoal = submitDistanceGoal;
						Prefs.put("goal_achievement_distance","");
						break;
					case TYPE_CALORIES:
						configCaloriesGoal = submitCaloriesGoal;
						Prefs.put("goal_achievement_calories","");
						break;
					case TYPE_SLEEP:
						configSleepGoal = submitSleepGoal;
						Prefs.put("goal_achievement_sleep","");
						break;
					case TYPE_SPORTTIME:
						configSporttimeGoal = submitSporttimeGoal;
						Prefs.put("goal_achievement_sporttime","");
						break;
				}
				Toast.makeText(context,R.string.s_public_successful,Toast.LENGTH_SHORT).show();
			}

			Logger.log(TAG,"目标 step : " + configStepGoal
					+ " dis : " + configDistanceGoal
					+" cal : "+configCaloriesGoal
					+" sporttime : "+configSporttimeGoal
					+" sleep : "+configSleepGoal);
			
			// For either code, the indexes, rows and Prefs are refreshed from the config fields.
			// If obj is not a BleCommand, only the loading dismissal and timeout removal happen.
			setIndex();
			showGoalTextView();
			saveConfig();
		}
	}

	/**
	 * 接收返回数据，处理错误蓝牙回调
	 */
	@Override
	public void onBluetoothFailedCallBack(Object object) {
		// On failure the config fields keep their previous values, so the rows and Prefs show the
		// goal as it was before the attempt.
		DialogUtil.dismissLoading();
		mHandle.removeCallbacks(timeOutRunnable);
		
		setIndex();
		showGoalTextView();
		saveConfig();
		Toast.makeText(context,R.string.s_public_failed,Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * The Handler is created when the screen object is constructed, and the timeout runs on that
	 * thread's Looper.
	 */
	Handler mHandle = new  Handler();
	
	/**
	 * The timeout only hides loading and shows a failure toast. It leaves the goals unchanged and
	 * does not stop a later callback from applying a result.
	 */
	Runnable timeOutRunnable = new Runnable() {
		@Override
		public void run() {
			DialogUtil.dismissLoading();
			Toast.makeText(context,R.string.s_public_failed,Toast.LENGTH_SHORT).show();
			Logger.log(TAG,"超时到...");
			
		}
	};
	
}
