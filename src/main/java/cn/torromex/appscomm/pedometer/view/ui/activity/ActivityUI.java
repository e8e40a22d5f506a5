/*
 * Shows one day's activity totals for steps, distance, active time, calories and sleep in five
 * progress bars, and keeps the device's data in step with the phone. init builds the views and
 * sends Bluetooth requests whose results arrive in onBluetoothSuccessCallBack, which stores goals,
 * reminders and notification switches and then redraws. Each onResume runs initData, which binds
 * the sync service and starts two timers: one checks every minute whether to sync, the other runs
 * hourly to read the firmware version and call AccountManager refresh; onDestroy unbinds and
 * cancels both. Sync results reach mHandler, which redraws, queues goal celebrations for today,
 * uploads data and checks the device language. The calendar field is the shared day that the date
 * buttons, the date wheel, refreshView and the goal check all read.
 */
package cn.torromex.appscomm.pedometer.view.ui.activity;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.torromex.appscomm.pedometer.GlobalApp;
import cn.torromex.appscomm.pedometer.R;
import cn.torromex.appscomm.pedometer.bluetooth.BleCommand;
import cn.torromex.appscomm.pedometer.bluetooth.BleCommandManager;
import cn.torromex.appscomm.pedometer.bluetooth.DeviceData;
import cn.torromex.appscomm.pedometer.bluetooth.ProtocolConstants;
import cn.torromex.appscomm.pedometer.bluetooth.ble.command.FirmwareUpdateCommand;
import cn.torromex.appscomm.pedometer.callback.NetCallback;
import cn.torromex.appscomm.pedometer.callback.SyncListener;
import cn.torromex.appscomm.pedometer.model.SportCacheData;
import cn.torromex.appscomm.pedometer.model.SportData;
import cn.torromex.appscomm.pedometer.firmware.AccountManager;
import cn.torromex.appscomm.pedometer.firmware.DataUploader;
import cn.torromex.appscomm.pedometer.firmware.HttpClient;
import cn.torromex.appscomm.pedometer.firmware.PairingManager;
import cn.torromex.appscomm.pedometer.util.BleCommander;
import cn.torromex.appscomm.pedometer.util.ByteUtil;
import cn.torromex.appscomm.pedometer.util.DeviceSettings;
import cn.torromex.appscomm.pedometer.util.DialogUtil;
import cn.torromex.appscomm.pedometer.util.Logger;
import cn.torromex.appscomm.pedometer.util.PageId;
import cn.torromex.appscomm.pedometer.util.Prefs;
import cn.torromex.appscomm.pedometer.service.NotificationPushService;
import cn.torromex.appscomm.pedometer.service.SynBluetoothDataNewService;
import cn.torromex.appscomm.pedometer.view.nav.PageNavigator;
import cn.torromex.appscomm.pedometer.view.ui.BaseUI;
import cn.torromex.appscomm.pedometer.view.ui.activity.detail.ActivitySleepDetailSleepDayUI;
import cn.torromex.appscomm.pedometer.view.ui.activity.detail.ActivitySportDetailCaloriesDayUI;
import cn.torromex.appscomm.pedometer.view.ui.activity.detail.ActivitySportDetailDistanceDayUI;
import cn.torromex.appscomm.pedometer.view.ui.activity.detail.ActivitySportDetailSporttimeDayUI;
import cn.torromex.appscomm.pedometer.view.ui.activity.detail.ActivitySportDetailStepDayUI;
import cn.torromex.appscomm.pedometer.view.ui.custom.ActivityProgressBar;
import cn.torromex.appscomm.pedometer.view.ui.custom.CircleImageView;
import cn.torromex.appscomm.pedometer.view.ui.custom.ListViewItem;
import cn.torromex.appscomm.pedometer.view.ui.setting.SettingDFUUpdatingUI;
import cn.torromex.appscomm.pedometer.widget.DateWheel;
import cn.torromex.appscomm.pedometer.widget.GoalAchieveWheel;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 活动
 */
public class ActivityUI extends BaseUI implements SwipeRefreshLayout.OnRefreshListener {
    /**
     * Passed to Logger as the tag for every log line written in this class.
     */
    static final Class TAG = ActivityUI.class;
    /**
     * Indexes into activityProgressBars; they match the order in which init adds the five bars, so
     * reordering those adds changes which bar each constant reaches.
     */
    private final int APB_STEP = 0;//进度条-步数
    private final int APB_DISTANCE = 1;//进度条-距离
    private final int APB_SPORTTIME = 2;//进度条-运动时间
    private final int APB_CALORIES = 3;//进度条-卡路里
    private final int APB_SLEEP = 4;//进度条-睡眠
    /**
     * Day on screen; fetched from GlobalApp in initData and then changed in place by the previous
     * and next buttons and the date wheel, while refreshView and checkIsAchievementGoal read it.
     */
    Calendar calendar;
    /**
     * Created once in initData; onClick clears it and stores the current calendar before handling
     * each click.
     */
    private Bundle bundle;
    /**
     * Created on the first initData and cancelled and nulled in onDestroy; the null check in
     * initData keeps repeated onResume calls from starting a second timer.
     */
    private Timer syncTimer;//定时同步的定时器
    private Timer checkTokenAndVersionTimer;//用于每小时检测一次token和固件更新
    /**
     * Pending task that clears isCheckDownloadLanguage three minutes after a language download
     * starts; a new download cancels the previous task first.
     */
    private TimerTask checkLanguageTask;
    /**
     * Lets the first timer tick start a sync whatever the auto-sync setting and time slot are;
     * cleared once a sync is started.
     */
    boolean isFirstSync = true;//首次同步的标志位
    private boolean isSyncNow = false;//是否要立刻同步的标志位，同步服务还没绑定时下拉则为true
    /**
     * Set in onRefresh when Bluetooth is ready; mHandler then moves the date to today on success
     * or shows a toast on failure, and clears it in both cases.
     */
    boolean isHandSync = false;//下拉同步的标志位
    /**
     * Holds the result of bindService; onDestroy unbinds only when it is true, and resets it so
     * unbinding happens once.
     */
    private boolean isBindService = false;//是否已绑定成功
    /**
     * The battery result checks this flag: when set, it leads to goUpdate, otherwise to the
     * language check.
     */
    boolean isOnclickUpdate = false;//是否手动点击更新,如果是,则加载完毕电量后跳转到更新界面
    /**
     * Set while a language package download runs; it is cleared by the download callback, the
     * three-minute task, the hourly timer and onDestroy, any of which lets a new download start.
     */
    boolean isCheckDownloadLanguage = false;//是否正在检测语言
    /**
     * Read from Prefs in setGoalView; 0 selects miles for the distance goal and label, any other
     * value kilometres. refreshView uses the value set by the last setGoalView.
     */
    private int currentUnit;//当前的手机单位
    private List<ActivityProgressBar> activityProgressBars;//进度条列表
    /**
     * Queue of goal types to celebrate; checkIsAchievementGoal appends and showGoalAchievementView
     * takes from the front, one wheel at a time.
     */
    List<Integer> goalAchieveTypes = new ArrayList<>();//要显示的完成目标类型集合
    private ImageView iv_activity_website;//网页
    private ImageView iv_activity_share;//分享
    private LinearLayout ll_activity_update;//升级
    private CircleImageView civ_photo_text_img;//照片
    private LinearLayout ll_photo_text_pre;//上一天
    private TextView tv_photo_text_top;//日期上
    private TextView tv_photo_text_bottom;//日期下
    private LinearLayout ll_photo_text_next;//下一天
    SwipeRefreshLayout srl_activity_sync;
    ListViewItem clv_activity_heart_rate;
    private DateWheel dayWheel;//日期轮
    private GoalAchieveWheel goalAchieveWheel;//运动目标完成的轮子
    /**
     * Set when the service connects and nulled in onDestroy; onRefresh, the sync timer and
     * onSendDataOver all check it for null before starting a sync.
     */
    SynBluetoothDataNewService synBluetoothDataNewService;
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            synBluetoothDataNewService = ((SynBluetoothDataNewService.Binder) service).getService();
            // The listener stops the pull spinner, then passes the outcome to mHandler as message
            // 0 on success or 1 on failure.
            synBluetoothDataNewService.setSyncListener(new SyncListener() {
                @Override
                public void syncFinish(boolean isSuccess) {
                    srl_activity_sync.setRefreshing(false);
                    mHandler.sendEmptyMessage(isSuccess ? 0 : 1);
                }
            });
            // A pull made before the service was bound is acted on now.
            if (isSyncNow) {
                isSyncNow = false;
                onRefresh();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the spinner is stopped here; the service field keeps its reference.
            srl_activity_sync.setRefreshing(false);
        }
    };

    /**
     * Shows DeviceSettings.realTimeHeartRate and re-posts itself every second, so the row keeps
     * updating while the heart-rate view exists; initData posts it only when heart rate is
     * supported.
     */
    Runnable checkRealTimeHeartRate = new Runnable() {
        @Override
        public void run() {
            if (clv_activity_heart_rate != null) {
                clv_activity_heart_rate.setTextRightView(true, DeviceSettings.realTimeHeartRate + " BPM");
                mHandler.postDelayed(checkRealTimeHeartRate, 1000);
            }
        }
    };

    /**
     * Preference keys, one per six-hour slot, holding the date on which checkFlag last allowed a
     * sync in that slot.
     */
    private final String SYNC_TIME_0 = "sync_time_0";
    private final String SYNC_TIME_6 = "sync_time_6";
    private final String SYNC_TIME_12 = "sync_time_12";
    private final String SYNC_TIME_18 = "sync_time_18";

    public ActivityUI(Context context) {
        super(context);
    }

    @Override
    public PageId getID() {
        return PageId.ACTIVITY;
    }

    @Override
    public void init() {
        middle = (ViewGroup) View.inflate(context, R.layout.ui_activity, null);
        iv_activity_website = (ImageView) findViewById(R.id.iv_activity_website);
        iv_activity_share = (ImageView) findViewById(R.id.iv_activity_share);
        ll_activity_update = (LinearLayout) findViewById(R.id.ll_activity_update);
        civ_photo_text_img = (CircleImageView) findViewById(R.id.civ_photo_text_img);
        ll_photo_text_pre = (LinearLayout) findViewById(R.id.ll_photo_text_pre);
        ll_photo_text_next = (LinearLayout) findViewById(R.id.ll_photo_text_next);
        tv_photo_text_top = (TextView) findViewById(R.id.tv_photo_text_top);
        tv_photo_text_bottom = (TextView) findViewById(R.id.tv_photo_text_bottom);
        srl_activity_sync = (SwipeRefreshLayout) findViewById(R.id.srl_activity_sync);
        srl_activity_sync.setColorSchemeResources(android.R.color.darker_gray, android.R.color.darker_gray,
                android.R.color.darker_gray, android.R.color.darker_gray);
        clv_activity_heart_rate = (ListViewItem) findViewById(R.id.clv_activity_heart_rate);

        //初始化步数进度条控件
        activityProgressBars = new ArrayList<>();
        activityProgressBars.add((ActivityProgressBar) findViewById(R.id.apb_activity_step));
        activityProgressBars.add((ActivityProgressBar) findViewById(R.id.apb_activity_distance));
        activityProgressBars.add((ActivityProgressBar) findViewById(R.id.apb_activity_sporttime));
        activityProgressBars.add((ActivityProgressBar) findViewById(R.id.apb_activity_calories));
        activityProgressBars.add((ActivityProgressBar) findViewById(R.id.apb_activity_sleep));

        // Starts at zero so the heart-rate row shows 0 BPM until a live reading arrives.
        DeviceSettings.realTimeHeartRate = 0;
        // Registers this page for Bluetooth results and asks for data, goals and the reminder
        // count; their answers arrive in onBluetoothSuccessCallBack.
        BleCommander.getInstance().registerCallback(this);
        BleCommander.getInstance().requestData(this, -1);
        BleCommander.getInstance().getGoals(this);
        BleCommander.getInstance().requestReminderCount(this);
        // mHandler must exist before initData posts the heart-rate loop and before the sync
        // listener sends messages to it.
        initHandle();
        requestPermissions();
    }

    /**
     * On Android 6.0 and later asks for storage, camera, SMS, contacts, phone state, call log and
     * location in one request with request code 1; on older versions nothing is asked. The context
     * must be an Activity for the cast to work.
     */
    private void requestPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ActivityCompat.requestPermissions((Activity) context, new String[]{
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.CAMERA,
                    Manifest.permission.READ_SMS,
                    Manifest.permission.READ_CONTACTS,
                    Manifest.permission.WRITE_CONTACTS,
                    Manifest.permission.READ_PHONE_STATE,
                    Manifest.permission.READ_CALL_LOG,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION
            }, 1);
        }
    }

    /**
     * Creates the handler only once; it handles sync success (0), sync failure (1), a finished
     * download (9, redraw only) and message 10, which is only logged here.
     */
    private void initHandle() {
        if (mHandler == null) {
            mHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    switch (msg.what) {
                        case 0://同步完成:后台同步,下拉同步
                            Logger.log(TAG, "同步蓝牙数据成功,准备上传到服务器");
                            if (isHandSync) {//手动同步由用户操作触发,同步成功需要更新界面
                                // A manual pull jumps back to today, so the freshly synced day is
                                // the one shown.
                                GlobalApp.getInstance().setCalendar(Calendar.getInstance());//修改为当前日期
                                setDayView();
                                isHandSync = false;
                            }
                            // After any successful sync, goals are reloaded from Prefs before
                            // values are redrawn.
                            setGoalView();
                            refreshView();
                            // Must follow refreshView, since the goal check reads the values just
                            // written into the bars.
                            checkIsAchievementGoal();
                            DataUploader.getInstance().upload();
                            isOnclickUpdate = false; //将点击升级的标记重置为false
                            checkIsUpdateLanguage();//检查是否要升级语言
                            break;
                        case 1://同步失败
                            Logger.log(TAG, "同步蓝牙数据失败");
                            // Only a manual pull shows the failure toast; background failures are
                            // just logged.
                            if (isHandSync) {
                                Toast.makeText(context, context.getString(R.string.s_public_sync_faild), Toast.LENGTH_LONG).show();
                                isHandSync = false;
                            }
                            break;
                        case 9://下载步数/距离/卡路里/睡眠成功
                            Logger.log(TAG, "下载步数/距离/卡路里/睡眠成功!");
                            refreshView();
                            break;
                        case 10:
                            Logger.log(TAG, "有新固件");
                            break;
                    }
                }
            };
        }
    }

    /**
     * Runs on each onResume. Views, the avatar and the heart-rate loop are set every time, while
     * the service binding, both timers and the bundle are created only when missing.
     */
    private void initData() {
        DeviceSettings.checkBluetoothReady(context, false);
        if (DeviceSettings.isHeartRateSupported()) {
            mHandler.postDelayed(checkRealTimeHeartRate, 1000);
        }
        clv_activity_heart_rate.setVisibility(DeviceSettings.isHeartRateSupported() ? View.VISIBLE : View.GONE);
        srl_activity_sync.setRefreshing(false);
        ll_photo_text_pre.setVisibility(View.VISIBLE);
        ll_photo_text_next.setVisibility(View.VISIBLE);
        tv_photo_text_top.setVisibility(View.VISIBLE);
        tv_photo_text_bottom.setVisibility(View.VISIBLE);

        //初始化用户头像
        String photoName = Prefs.get("account_id", 1) + ".jpg";
        Logger.log(TAG, "照片名 : " + photoName);
        File photoFile = new File(DeviceSettings.externalStorageDir, photoName);
        if (photoFile.exists()) {
            Bitmap bitmap = ByteUtil.decodeBitmap(photoFile.getAbsolutePath());
            if (bitmap != null) {
                civ_photo_text_img.setImageBitmap(bitmap);
            }
        }
        setGoalView();
        //启动自动同步服务
        if (synBluetoothDataNewService == null) {
            // isSyncNow is reset before a new bind, so only pulls made after this point are
            // replayed when the service connects.
            isSyncNow = false;
            Intent synBluetoothDataNewServiceIntent = new Intent(context, SynBluetoothDataNewService.class);
            // BIND_AUTO_CREATE creates the service if it is not running; the returned flag decides
            // whether onDestroy unbinds.
            isBindService = context.bindService(synBluetoothDataNewServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
        }
        //启动自动同步定时器
        if (syncTimer == null) {
            syncTimer = new Timer();
            // The first check runs at once and then every minute, on the Timer's own thread rather
            // than the UI thread.
            syncTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // A sync starts only when none is running, the command manager is ready, the
                    // service is bound and a watch ID is stored; then auto-sync on, the first run,
                    // or an unused time slot is enough.
                    boolean autoSync = (boolean) Prefs.get("auto_sync", 4);
                    Logger.log(TAG, "自动同步时间到...自动同步标志(" + autoSync + ") 现在是否处于同步状态("
                            + DeviceSettings.isSyncing + ")  首次同步标志(" + isFirstSync + ")");
                    // checkFlag only runs when autoSync and isFirstSync are both false, and it
                    // records today's date for the current slot as soon as it returns true. It is
                    // asked last, so a slot is used up only when its sync starts.
                    if (!DeviceSettings.isSyncing
                            && BleCommandManager.getInstance().isReady()
                            && synBluetoothDataNewService != null
                            && !TextUtils.isEmpty((String) Prefs.get("watch_ID", 1))
                            && (autoSync || isFirstSync || checkFlag())) {
                        Logger.log(TAG, "自动同步................");
                        isFirstSync = false;//首次同步已触发
                        synBluetoothDataNewService.startSync();
                    }
                    System.gc();
                }
            }, 0, 1 * 60 * 1000);//每分钟执行一次看看是否需要同步
        }
        //启动定时器检测token和版本
        if (checkTokenAndVersionTimer == null) {
            checkTokenAndVersionTimer = new Timer();
            // Runs at once and then hourly. It frees the language-download flag, asks the device
            // for its firmware version, and calls AccountManager refresh; the version reply then
            // stores the version and checks the server for an update.
            checkTokenAndVersionTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    Logger.log(TAG, "每小时检查版本和token...");
                    isCheckDownloadLanguage = false;
                    BleCommander.getInstance().getFirmwareVersion(ActivityUI.this);
                    AccountManager.getInstance().refresh();
                }
            }, 0, 1 * 60 * 60 * 1000);//每小时检查一次
        }
        //初始化日期
        if (bundle == null) {
            bundle = new Bundle();
        }
        // The day is fetched again on every resume, so a date changed elsewhere through GlobalApp
        // is picked up here.
        calendar = GlobalApp.getInstance().getCalendar();
        setDayView();
    }

    @Override
    public void setListener() {
        iv_activity_website.setOnClickListener(this);
        iv_activity_share.setOnClickListener(this);
        ll_activity_update.setOnClickListener(this);
        ll_photo_text_pre.setOnClickListener(this);
        ll_photo_text_next.setOnClickListener(this);
        tv_photo_text_top.setOnClickListener(this);
        tv_photo_text_bottom.setOnClickListener(this);
        srl_activity_sync.setOnRefreshListener(this);
        clv_activity_heart_rate.setOnClickListener(this);
        for (ActivityProgressBar activityProgressBar : activityProgressBars) {
            activityProgressBar.setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        // The bundle is reset with the current day on every click, though the detail pages below
        // are opened with null.
        bundle.clear();
        bundle.putSerializable("calendar", calendar);
        switch (v.getId()) {
            case R.id.ll_photo_text_pre://上一天
                Logger.log(TAG, "上一天");
                // Calendar.add rolls over month and year, e.g. 1 January 2024 becomes 31 December
                // 2023.
                calendar.add(Calendar.DAY_OF_YEAR, -1);
                setDayView();
                refreshView();
                break;
            case R.id.tv_photo_text_top://上方日期
            case R.id.tv_photo_text_bottom://下方日期
                showDateWheel();
                break;
            case R.id.ll_photo_text_next://下一天
                Logger.log(TAG, "下一天");
                // Calendar months are zero-based, so 1 is added for ByteUtil.isValidDate; for 15
                // March 2024 it is asked about 2024, 3, 16. Only a true answer moves the day
                // forward.
                if (ByteUtil.isValidDate(calendar.get(Calendar.YEAR),
                        calendar.get(Calendar.MONTH) + 1,
                        calendar.get(Calendar.DAY_OF_MONTH) + 1)) {
                    calendar.add(Calendar.DAY_OF_YEAR, 1);
                    setDayView();
                    refreshView();
                } else {
                    Toast.makeText(context, context.getString(R.string.s_activity_no_more_data), Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.iv_activity_website://网页图标
                // French phones open the French page; every other language opens the default page.
                switch (DeviceSettings.language) {
                    case "fr":
                        ByteUtil.openUrl(context, "https://www.watchbrand.example/fr/fr/");
                        break;
                    default:
                        ByteUtil.openUrl(context, "https://www.watchbrand.example/eu/en/");
                        break;
                }
                break;
            case R.id.iv_activity_share://分享图标
                // Sharing is tried only with a network; a false result from ByteUtil.share shows a
                // failure toast.
                if (HttpClient.getInstance().isNetworkAvailable()) {
                    if (!ByteUtil.share(context)) {
                        Toast.makeText(context, R.string.s_public_failed, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(context, context.getString(R.string.s_public_networkerror), Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.ll_activity_update://更新图标
                // With Bluetooth ready and the device connected, the battery is read first and
                // goUpdate waits for that answer; when not connected, goUpdate opens straight
                // away.
                if (DeviceSettings.checkBluetoothReady(context, true)) {
                    if (BleCommander.getInstance().isConnected()) {//首先判断设备是否处于正常连接完成的状态
                        Logger.log(TAG, "apk与设备已经连接了,查询电量");
                        isOnclickUpdate = true;
                        BleCommander.getInstance().getBattery(this);
                    } else {
                        Logger.log(TAG, "apk与设备没有连接,可能设备还处于OTA升级状态,这时候不能查询电量,直接进行升级");
                        goUpdate();
                    }
                }
                break;
            case R.id.clv_activity_heart_rate://心率
                Logger.log(TAG, "心率");
                break;
            case R.id.apb_activity_step://步数
                // Each bar opens its day-detail page with no arguments.
                PageNavigator.getInstance().open(ActivitySportDetailStepDayUI.class, null);
                Logger.log(TAG, "步数");
                break;
            case R.id.apb_activity_distance://距离
                PageNavigator.getInstance().open(ActivitySportDetailDistanceDayUI.class, null);
                Logger.log(TAG, "距离");
                break;
            case R.id.apb_activity_sporttime://运动时间
                PageNavigator.getInstance().open(ActivitySportDetailSporttimeDayUI.class, null);
                Logger.log(TAG, "运动时长");
                break;
            case R.id.apb_activity_calories://卡路里
                PageNavigator.getInstance().open(ActivitySportDetailCaloriesDayUI.class, null);
                Logger.log(TAG, "卡路里");
                break;
            case R.id.apb_activity_sleep://睡眠
                Logger.log(TAG, "睡眠");
                PageNavigator.getInstance().open(ActivitySleepDetailSleepDayUI.class, null);
                break;
        }
    }

    /**
     * 点击返回键
     */
    @Override
    public void goBack() {
        // Back on this page asks whether to exit instead of leaving at once.
        DialogUtil.showExitDialog(context);
    }

    @Override
    public void onStart() {
        Logger.log(TAG, "onStart...");
        // Today is stored in GlobalApp, then the label and values are redrawn for the day held in
        // calendar.
        GlobalApp.getInstance().setCalendar(Calendar.getInstance());//修改为当前日期
        setDayView();
        refreshView();
    }

    @Override
    public void onResume() {
        Logger.log(TAG, "onResume...");
        // Bluetooth listening and notification pushing resume before initData rebinds and restarts
        // timers.
        BleCommander.getInstance().resumeListening();
        //设置通知栏推送恢复
        NotificationPushService.isPaused = false;
        initData();
        boolean isRefreshDate = (boolean) Prefs.get("sp_auto_refresh_date", 4);
        // The flag is consumed by writing false, so the jump to today happens once per time it is
        // set.
        if (isRefreshDate) {
            Logger.log(TAG, "准备重新设置...");
            Prefs.put("sp_auto_refresh_date", false);
            GlobalApp.getInstance().setCalendar(Calendar.getInstance());//修改为当前日期
            setDayView();
        }
        refreshView();
    }

    /**
     * 解绑同步服务并取消定时器
     */
    @Override
    public void onDestroy() {
        // Unbinds only if bindService reported success; the timers are nulled so a later initData
        // creates fresh ones.
        if (mServiceConnection != null && isBindService) {
            isBindService = false;
            context.unbindService(mServiceConnection);
        }
        synBluetoothDataNewService = null;
        if (syncTimer != null) {
            syncTimer.cancel();
            syncTimer = null;
        }
        if (checkTokenAndVersionTimer != null) {
            checkTokenAndVersionTimer.cancel();
            checkTokenAndVersionTimer = null;
        }
        isCheckDownloadLanguage = false;//重置语言检测标志
    }

    @Override
    public void onSendDataOver() {
        // One second after data is sent, a spinner that is still showing is stopped, and a sync still
        // marked as running is started again.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Logger.log(TAG, "下拉刷新控件:" + (srl_activity_sync != null)
                        + " 同步服务:" + (synBluetoothDataNewService != null)
                        + " 是否在同步:" + DeviceSettings.isSyncing);
                Logger.log(TAG, "下拉状态:" + srl_activity_sync.isRefreshing());
                // Nothing happens unless the spinner is still showing, and the restart also needs
                // the service bound.
                if (srl_activity_sync != null && srl_activity_sync.isRefreshing()) {
                    srl_activity_sync.setRefreshing(false);
                    if (synBluetoothDataNewService != null) {
                        if (DeviceSettings.isSyncing) {
                            Logger.log(TAG, "蓝牙关闭导致的同步................");
                            synBluetoothDataNewService.startSync();
                        }
                    }
                }
            }
        }, 1 * 1000);
    }

    /**
     * 下拉刷新
     */
    @Override
    public void onRefresh() {
        // If Bluetooth is not ready the spinner is stopped. If a sync is already running,
        // isHandSync is still set, so that sync's result is handled as a manual one.
        if (synBluetoothDataNewService != null) {
            if (DeviceSettings.checkBluetoothReady(context, true)) {
                isHandSync = true;
                if (!DeviceSettings.isSyncing) {
                    Logger.log(TAG, "下拉手动同步................");
                    synBluetoothDataNewService.startSync();
                } else {
                    Logger.log(TAG, "目前处于同步中,不继续进行同步...");
                }
            } else {
                srl_activity_sync.setRefreshing(false);
            }
        } else {
            // When the service is not bound yet, the request is recorded and acted on once it is
            // bound; the spinner is not stopped here.
            isSyncNow = true;
        }
    }

    /**
     * 设置日期显示:如果是今天则显示今天,否则显示星期
     */
    final void setDayView() {
        Logger.log(TAG, "year : " + calendar.get(Calendar.YEAR) + " month : " + calendar.get(Calendar.MONTH) + " day : " + calendar.get(Calendar.DAY_OF_MONTH));
        if ((calendar.get(Calendar.YEAR) == Calendar.getInstance().get(Calendar.YEAR))
                && (calendar.get(Calendar.MONTH) == Calendar.getInstance().get(Calendar.MONTH))
                && (calendar.get(Calendar.DAY_OF_MONTH) == Calendar.getInstance().get(Calendar.DAY_OF_MONTH))) {
            tv_photo_text_top.setText(context.getString(R.string.s_activity_today));
            ByteUtil.setDateText(tv_photo_text_bottom, calendar.getTime(), 0);
        } else {
            tv_photo_text_top.setText(ByteUtil.getWeekdayName(calendar.get(Calendar.DAY_OF_WEEK)));
            ByteUtil.setDateText(tv_photo_text_bottom, calendar.getTime(), 1);
        }
    }

    /**
     * 刷新目标
     */
    final void setGoalView() {
        currentUnit = (int) Prefs.get("unit", 2);
        int goalStep = (int) Prefs.get("goal_step", 2);
        int goalDistance = (int) Prefs.get("goal_distance", 2);
        int goalCalories = (int) Prefs.get("goal_calories", 2);
        int goalSporttime = (int) Prefs.get("goal_sporttime", 2);
        int goalSleep = (int) Prefs.get("goal_sleep", 2);
        activityProgressBars.get(APB_STEP).setSportGoal(goalStep, "");
        // The distance maximum is in metres: miles are converted with ByteUtil.milesToMeters when
        // currentUnit is 0, otherwise kilometres are multiplied by 1000, e.g. a goal of 5 gives
        // 5000.
        activityProgressBars.get(APB_DISTANCE).setSportGoalMax(
                currentUnit == 0 ? ByteUtil.milesToMeters(goalDistance) : goalDistance * 1000);
        activityProgressBars.get(APB_DISTANCE).setSportGoalShow(goalDistance + " " +
                (currentUnit == 0 ? context.getString(R.string.s_activity_unit_mile) : context.getString(R.string.s_activity_unit_km)));
        activityProgressBars.get(APB_SPORTTIME).setSportGoal(goalSporttime, context.getString(R.string.s_activity_unit_min));
        activityProgressBars.get(APB_CALORIES).setSportGoal(goalCalories, context.getString(R.string.s_activity_unit_kcal));
        // Sleep goal hours become minutes, e.g. 8 gives 480, matching the minute value refreshView
        // passes to the sleep bar.
        activityProgressBars.get(APB_SLEEP).setSportGoalMax(goalSleep * 60);
        activityProgressBars.get(APB_SLEEP).setSportGoalShow(
                goalSleep + " " + context.getString(R.string.s_activity_unit_hour));
    }

    /**
     * 刷新当天数据显示
     */
    final void refreshView() {
        // Each total is the cache record's field plus the stored record's string field parsed as
        // an int for the same date. A missing stored record is replaced by a new SportData set up
        // with init(null, 1). A non-numeric string would throw NumberFormatException.
        String date = ByteUtil.formatDate(calendar.getTimeInMillis(), 2);
        SportCacheData sportCacheData = sportCacheDB.queryByDate(date);
        SportData sportData = sportDB.queryByDate(date, 2);
        if (sportData == null) {
            sportData = new SportData();
            sportData.init(null, 1);
        }
        //步数
        Logger.log(TAG, "sportCacheData.step:" + sportCacheData.step + "/sportData.step:" + sportData.step);
        int totalStep = sportCacheData.step + Integer.parseInt(sportData.step);
        Logger.log(TAG, "currentStep:" + totalStep);
        activityProgressBars.get(APB_STEP).setSportValue(totalStep, totalStep + "");
        //卡路里
        int totalCalories = (sportCacheData.calories + Integer.parseInt(sportData.calories)) / 1000;
        activityProgressBars.get(APB_CALORIES).setSportValue(totalCalories, totalCalories + " " + context.getString(R.string.s_activity_unit_kcal));
        //距离
        int totalDistance = sportCacheData.distance + Integer.parseInt(sportData.distance);
        // The raw sum is the bar value; the label is formatted in miles when currentUnit is 0,
        // otherwise in kilometres.
        String txt_distance = currentUnit == 0 ? ByteUtil.formatMiles(totalDistance) + " " + context.getString(R.string.s_activity_unit_mile) :
                ByteUtil.formatKilometers(totalDistance) + " " + context.getString(R.string.s_activity_unit_km);
        activityProgressBars.get(APB_DISTANCE).setSportValue(totalDistance, txt_distance);
        //运动时间
        int totalSporttime = sportCacheData.sporttime + Integer.parseInt(sportData.sporttime);
        activityProgressBars.get(APB_SPORTTIME).setSportValue(totalSporttime, totalSporttime + " " + context.getString(R.string.s_activity_unit_min));
        //睡眠分钟
        int sleepTime = sleepDB.getMinutes(date);
        // Minutes are split into hours and remainder, e.g. 450 shows as 7 and 30 with the hour and
        // minute unit strings.
        String sleep = sleepTime / 60 + context.getString(R.string.s_activity_detail_unit_h)
                + sleepTime % 60 + context.getString(R.string.s_activity_detail_unit_min);
        activityProgressBars.get(APB_SLEEP).setSportValue(sleepTime, sleep);
    }

    /**
     * 显示目标完成轮子
     */
    final void showGoalAchievementView() {
        // Closes any open wheel, then shows one for the first queued type; its callback calls this
        // method again, so queued types appear one after another until the list is empty.
        if (goalAchieveWheel != null) {
            goalAchieveWheel.dismiss();
            goalAchieveWheel = null;
        }
        if (goalAchieveTypes.size() > 0) {
            int type = goalAchieveTypes.remove(0);
            goalAchieveWheel = new GoalAchieveWheel(context, type, new GoalAchieveWheel.GoalAchieveWheelCallback() {
                @Override
                public void callBack(int result) {
                    showGoalAchievementView();
                }
            });
            goalAchieveWheel.showAtLocation(PageNavigator.getInstance().getContainer(), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
        }
    }

    /**
     * 判断是否达到目标
     * 目标类型:0步数,1距离,2卡路里,3睡眠,4运动时长
     */
    final void checkIsAchievementGoal() {
        // Runs only when the shown day is today. A bar that reached its goal is queued only if its
        // stored date is not today, and that date is then set to today, so each goal is celebrated
        // once a day. Types are queued in the order step, calories, distance, active time, sleep.
        if (ByteUtil.isToday(calendar.getTime())) {
            // 步数
            if (activityProgressBars.get(APB_STEP).checkIsAchievementGoal()) {
                if (checkAchievementGoalFlag(0)) {
                    goalAchieveTypes.add(0);
                    Prefs.put("goal_achievement_step", ByteUtil.formatDate(calendar.getTimeInMillis(), 2));
                }
            }
            // 卡路里
            if (activityProgressBars.get(APB_CALORIES).checkIsAchievementGoal()) {
                if (checkAchievementGoalFlag(2)) {
                    goalAchieveTypes.add(2);
                    Prefs.put("goal_achievement_calories", ByteUtil.formatDate(calendar.getTimeInMillis(), 2));
                }
            }
            // 距离
            if (activityProgressBars.get(APB_DISTANCE).checkIsAchievementGoal()) {
                if (checkAchievementGoalFlag(1)) {
                    goalAchieveTypes.add(1);
                    Prefs.put("goal_achievement_distance", ByteUtil.formatDate(calendar.getTimeInMillis(), 2));
                }
            }
            // 运动时长
            if (activityProgressBars.get(APB_SPORTTIME).checkIsAchievementGoal()) {
                if (checkAchievementGoalFlag(4)) {
                    goalAchieveTypes.add(4);
                    Prefs.put("goal_achievement_sporttime", ByteUtil.formatDate(calendar.getTimeInMillis(), 2));
                }
            }
            // 睡眠
            if (activityProgressBars.get(APB_SLEEP).checkIsAchievementGoal()) {
                if (checkAchievementGoalFlag(3)) {
                    goalAchieveTypes.add(3);
                    Prefs.put("goal_achievement_sleep", ByteUtil.formatDate(calendar.getTimeInMillis(), 2));
                }
            }
            //显示轮子
            if (goalAchieveTypes.size() > 0) {
                showGoalAchievementView();
            }
        }
    }

    /**
     * 检查目标今天是否显示过
     */
    private boolean checkAchievementGoalFlag(int type) {
        // True when the stored date for the type is empty or differs from today's formatted date;
        // a type outside 0 to 4 leaves showDate empty and returns true.
        boolean result = false;
        String showDate = "";
        switch (type) {
            case 0:
                showDate = (String) Prefs.get("goal_achievement_step", 1);
                break;
            case 1:
                showDate = (String) Prefs.get("goal_achievement_distance", 1);
                break;
            case 2:
                showDate = (String) Prefs.get("goal_achievement_calories", 1);
                break;
            case 3:
                showDate = (String) Prefs.get("goal_achievement_sleep", 1);
                break;
            case 4:
                showDate = (String) Prefs.get("goal_achievement_sporttime", 1);
                break;
        }
        if (TextUtils.isEmpty(showDate) || showDate.compareTo(ByteUtil.formatDate(System.currentTimeMillis(), 2)) != 0) {
            result = true;
        }
        return result;
    }


    /**
     * 检测如果当前手机语言跟设备不同,则根据需求进行切换语言或升级
     */
    synchronized final boolean checkIsUpdateLanguage() {
        // Reads the device's current and OTA language ids from Prefs; a non-numeric current id
        // returns false at once. Every path returns false.
        String currentLanguage = (String) Prefs.get("device_cur_language", 1);
        String otaLanguage = (String) Prefs.get("device_ota_language", 1);
        Logger.log(TAG, "手机语言:" + DeviceSettings.language);
        int currentLanguageId;
        try {
            currentLanguageId = Integer.parseInt(currentLanguage);
        } catch (NumberFormatException e) {
            return false;
        }
        // Same language clears the pending language update; otherwise the phone's language code is
        // sent with FirmwareUpdateCommand, unless the phone language is Asian and differs from the
        // OTA language.
        if (DeviceSettings.language.equals(ByteUtil.getLanguageName(currentLanguageId))) {
            Logger.log(TAG, "手机语言跟设备的当前语言相同");
            DeviceSettings.isUpdateLanguage = false;
        } else {
            Logger.log(TAG, "手机语言跟设备的当前语言不相同");
            if (DeviceSettings.isAsianLanguage()) {
                Logger.log(TAG, "当前手机语言是OTA语言");
                if (DeviceSettings.language.equals(
                        ByteUtil.getLanguageName(Integer.parseInt(otaLanguage)))) {//手机语言=设备OTA语言
                    Logger.log(TAG, "手机语言和设备的OTA语言相同, 准备将手机的当前语言设到设备当前语言");
                    BleCommandManager.getInstance().sendCommand(new FirmwareUpdateCommand(this,
                            1, ByteUtil.getLanguageCode()));
                } else {//手机语言!=设备OTA语言
                    Logger.log(TAG, "手机语言和设备的OTA语言不相同, 准备升级...");
                    Logger.log(TAG, "isCheckDownloadLanguage=" + isCheckDownloadLanguage);
                    // A package is fetched only when Bluetooth is ready and no download is
                    // running; a local file skips the download.
                    if (DeviceSettings.checkBluetoothReady(context, true)) {
                        if (!isCheckDownloadLanguage) {
                            if (ByteUtil.hasLocalFile()) {
                                Logger.log(TAG, "本地存在文件!");
                                DeviceSettings.isUpdateLanguage = true;
                                // Message 10 goes to the handler of whichever page
                                // DeviceSettings.currentUI holds; on this page it is only logged.
                                DeviceSettings.currentUI.getHandler().sendEmptyMessage(10);
                            } else {
                                //三分钟后重置检测标志
                                if (checkLanguageTask != null) {
                                    checkLanguageTask.cancel();
                                    checkLanguageTask = null;
                                }
                                checkLanguageTask = new TimerTask() {
                                    @Override
                                    public void run() {
                                        isCheckDownloadLanguage = false;
                                    }
                                };
                                Timer timer = new Timer();
                                timer.schedule(checkLanguageTask, 1000 * 60 * 3);
                                isCheckDownloadLanguage = true;
                                PairingManager.getInstance().downloadFirmware(new NetCallback() {
                                    @Override
                                    public void onNetFinalResultCallBack(boolean isSuccess) {
                                        // The flag is cleared on both outcomes; only success marks
                                        // a language update and sends message 10.
                                        isCheckDownloadLanguage = false;
                                        if (isSuccess) {
                                            DeviceSettings.isUpdateLanguage = true;
                                            DeviceSettings.currentUI.getHandler().sendEmptyMessage(10);
                                        } else {
                                            Logger.log(TAG, "下载语言包失败");
                                        }
                                    }
                                });
                            }
                        }
                    }
                }
            } else {
                Logger.log(TAG, "当前手机语言不是OTA语言, 准备将手机的当前语言设到设备当前语言");
                BleCommandManager.getInstance().sendCommand(new FirmwareUpdateCommand(this,
                        1, ByteUtil.getLanguageCode()));
            }
        }
        return false;
    }

    /**
     * 显示日期轮子
     */
    private void showDateWheel() {
        if (dayWheel != null) {
            dayWheel.dismiss();
            dayWheel = null;
        }
        // DateWheel takes years counted from 1900 and zero-based days, e.g. 15 March 2024 is
        // passed as 124, 2, 14.
        int year = calendar.get(Calendar.YEAR) - 1900;//以1900年为起点
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH) - 1;
        dayWheel = new DateWheel(context, year, month, day, 8, new DateWheel.DateWheelCallback() {
            @Override
            public void callBack(int year, int month, int day) {
                Logger.log(TAG, "year : " + year + " month : " + month + " day : " + day);
                // The callback undoes that offset to 2024, 2, 15, and checks it with a one-based
                // month before setting calendar; an invalid date shows the no-more-data toast.
                year += 1900;//以1900年为起点
                day += 1;
                if (ByteUtil.isValidDate(year, month + 1, day)) {
                    calendar.set(year, month, day);
                    setDayView();
                    refreshView();
                } else {
                    Toast.makeText(context, context.getString(R.string.s_activity_no_more_data), Toast.LENGTH_SHORT).show();
                }

            }
        });
        dayWheel.showAtLocation(PageNavigator.getInstance().getContainer(), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    }

    /**
     * 显示升级提示对话框
     */
    private void goUpdate() {
        // The message defaults to the firmware prompt with the server version; with a language
        // update pending and the phone language zh, tw or ko, a language prompt replaces it.
        String message = String.format(context.getString(R.string.s_setting_update_firmware_tip), DeviceSettings.serverFirmwareVersion);
        Logger.log(TAG, "PublicData.is_update_language=" + DeviceSettings.isUpdateLanguage);
        if (DeviceSettings.isUpdateLanguage) {
            switch (DeviceSettings.language) {
                case "zh":
                    message = context.getString(R.string.s_setting_update_language_cn);
                    break;
                case "tw":
                    message = context.getString(R.string.s_setting_update_language_tw);
                    break;
                case "ko":
                    message = context.getString(R.string.s_setting_update_language_ko);
                    break;
            }
        }
        DialogUtil.showConfirmDialog(context, message, new DialogUtil.DialogCallback() {
            @Override
            public void onClickOK() {
                // On OK, a local file leads to sending FirmwareUpdateCommand, setting
                // sp_dfu_isupdating and opening the DFU page; otherwise the firmware is downloaded
                // behind a loading dialog and the DFU page opens only on success.
                if (ByteUtil.hasLocalFile()) {
                    Logger.log(TAG, "本地存在文件!");
                    BleCommandManager.getInstance().sendCommand(new FirmwareUpdateCommand(ActivityUI.this,
                            1, ByteUtil.getLanguageCode()));
                    Prefs.put("sp_dfu_isupdating", true);
                    PageNavigator.getInstance().open(SettingDFUUpdatingUI.class);
                } else {
                    DialogUtil.showLoading(context, R.string.s_public_connect);
                    PairingManager.getInstance().downloadFirmware(new NetCallback() {
                        @Override
                        public void onNetFinalResultCallBack(boolean isSuccess) {
                            DialogUtil.dismissLoading();
                            if (isSuccess) {
                                PageNavigator.getInstance().open(SettingDFUUpdatingUI.class);
                            } else {
                                Toast.makeText(context, R.string.s_public_failed, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
            }
        });
    }

    @Override
    public void onBluetoothSuccessCallBack(Object command) {
        // Dispatches on the command group and ignores objects that are not BleCommand. Every
        // BleCommand result ends with a redraw, except a low battery after an update click.
        if (command instanceof BleCommand) {
            byte group = ((BleCommand) command).getGroup();
            //0x03 获取固件版本
            if (group == ProtocolConstants.GROUP_FIRMWARE_VERSION) {
                Logger.log(TAG, "首次连接服务，获取固件版本" + DeviceData.firmwareVersion + "...");
                // The firmware version is stored and reported, then PairingManager checks whether
                // the server has a newer one.
                Prefs.put("device_version", DeviceData.firmwareVersion);
                DeviceSettings.reportDeviceInfo();
                PairingManager.getInstance().checkFirmwareUpdate();
            }
            //0x50 获取手环目标值
            else if (group == ProtocolConstants.GROUP_GOALS) {
                Logger.log(TAG, "首次连接服务，获取手环目标值..." );
                // Device goals are stored in Prefs so the setGoalView call at the end of this
                // method draws them.
                Prefs.put("goal_step", DeviceData.goalStep);
                Prefs.put("goal_distance", DeviceData.goalDistance);
                Prefs.put("goal_calories", DeviceData.goalCalories);
                Prefs.put("goal_sporttime", DeviceData.goalSportTime);
                Prefs.put("goal_sleep", DeviceData.goalSleep);
            }
            //0xC
            else if(group == ProtocolConstants.GROUP_UNIT){
                Logger.log(TAG, "首次连接服务，设置单位成功...");
            }
            //0x91
            else if (group == ProtocolConstants.GROUP_REMINDER_COUNT) {
                Logger.log(TAG, "首次连接服务，获取提醒条数:" + DeviceData.reminderCount + "条...");
                // A positive count reads that many reminders; zero clears the local reminder
                // table.
                if (DeviceData.reminderCount > 0) {
                    BleCommander.getInstance().readReminders(this,
                            DeviceData.reminderCount);
                } else {
                    reminderDB.clear();
                }
            }
            //0x92
            else if (group == ProtocolConstants.GROUP_REMINDERS) {
                Logger.log(TAG, "首次连接服务，获取提醒成功,共" + DeviceData.reminders.size() + "...");
                // The local table is replaced with the device list, and the shared list is emptied
                // afterwards.
                reminderDB.clear();
                reminderDB.save(DeviceData.reminders);
                DeviceData.reminders.clear();
            }
            //0x90
            else if (group == ProtocolConstants.GROUP_SWITCHES) {
                Logger.log(TAG, "首次连接服务，获取通知开关...");
                Prefs.put("push_call", DeviceData.pushCall);
                Prefs.put("push_miscall", DeviceData.pushMissedCall);
                Prefs.put("push_sms", DeviceData.pushSms);
                Prefs.put("push_email", DeviceData.pushEmail);
                Prefs.put("push_social", DeviceData.pushSocial);
                Prefs.put("push_calendar", DeviceData.pushCalendar);
                Prefs.put("push_anti", DeviceData.pushAnti);
            }
            //0x08 获取电量
            else if (group == ProtocolConstants.GROUP_BATTERY) {
                Logger.log(TAG, "获取电量成功,如果电量大于30,则进行升级...");
                // After an update click, a level below 30 shows a low-power toast and returns
                // before the redraw, while 30 or more opens goUpdate. Without a click, the battery
                // answer leads to the language check.
                if (isOnclickUpdate) {
                    isOnclickUpdate = false;
                    if (DeviceData.batteryLevel < 30) {
                        Toast.makeText(context, R.string.s_public_low_power, Toast.LENGTH_LONG).show();
                        return;
                    }
                    goUpdate();
                } else {
                    Logger.log(TAG, "当前电量是" + DeviceData.batteryLevel);
                    checkIsUpdateLanguage();
                }
            }
            setGoalView();
            refreshView();
        }
    }

    //整点同步checkFlag
    final boolean checkFlag() {
        boolean result;
        // Splits the day into four slots by hour: 0 to 5, 6 to 11, 12 to 17 and 18 to 23; e.g.
        // 14:20 uses sync_time_12.
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        String key;
        if (hour >= 18) {
            Logger.log(TAG, "整点同步 : 目前属于18时的同步");
            key = SYNC_TIME_18;
        } else if (hour >= 12) {
            Logger.log(TAG, "整点同步 : 目前属于12时的同步");
            key = SYNC_TIME_12;
        } else if (hour >= 6) {
            Logger.log(TAG, "整点同步 : 目前属于6时的同步");
            key = SYNC_TIME_6;
        } else {
            Logger.log(TAG, "整点同步 : 目前属于0时的同步");
            key = SYNC_TIME_0;
        }
        String timeString = (String) Prefs.get(key, 1);
        String today = ByteUtil.formatDate(System.currentTimeMillis(), 2);
        // The first ask in a slot on a given day returns true; later asks in that slot on the same
        // day return false.
        if (TextUtils.isEmpty(timeString) || !timeString.equals(today)) {
            Prefs.put(key, today);
            result = true;
        } else {
            Logger.log(TAG, "整点同步 : 失败(该时段已同步)");
            result = false;
        }
        return result;
    }
}
