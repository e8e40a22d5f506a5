/*
 * Builds the app's single screen and hands input and lifecycle events to whichever page
 * DeviceSettings.currentUI holds. onCreate wires the title bar and the page container, starts the
 * watch link and the push service, and opens the activity page. After that, tab clicks open pages
 * through PageNavigator. The start, back key, permission result, activity result and destroy
 * events are forwarded to the current page rather than handled here. The steps in onCreate depend
 * on their order: views first, then the navigator and its observer, and the first page last.
 */
package cn.torromex.appscomm.pedometer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import cn.torromex.appscomm.pedometer.bluetooth.BleCommandManager;
import cn.torromex.appscomm.pedometer.service.MessagePushNewService;
import cn.torromex.appscomm.pedometer.util.DeviceSettings;
import cn.torromex.appscomm.pedometer.view.nav.PageNavigator;
import cn.torromex.appscomm.pedometer.view.nav.TitleBar;
import cn.torromex.appscomm.pedometer.view.ui.activity.ActivityUI;
import cn.torromex.appscomm.pedometer.view.ui.goal.GoalUI;
import cn.torromex.appscomm.pedometer.view.ui.setting.SettingUI;

/**
 * The one activity: title bar, the container the pages are shown in, and the bottom tabs. Back
 * key, permission and activity results go to the page on screen.
 */
public class MainActivity extends Activity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // TitleBar binds views from the inflated layout, so setContentView has to run before this.
        TitleBar.getInstance().bindViews(this);
        PageNavigator.getInstance().init(this, (ViewGroup) findViewById(R.id.fl_main_container));
        // The title bar is registered before any page is opened, so it is told about the first
        // page as well.
        PageNavigator.getInstance().addObserver(TitleBar.getInstance());
        findViewById(R.id.tv_main_tab_activity).setOnClickListener(this);
        findViewById(R.id.tv_main_tab_goal).setOnClickListener(this);
        findViewById(R.id.tv_main_tab_setting).setOnClickListener(this);
        // Binds the Bluetooth service and registers for its broadcasts; the connection to the
        // stored watch is made later, once the service is bound.
        BleCommandManager.getInstance().start(this);
        startService(new Intent(this, MessagePushNewService.class));
        // Opened last, after the navigator has its container and observer.
        PageNavigator.getInstance().open(ActivityUI.class);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_main_tab_activity:
                PageNavigator.getInstance().open(ActivityUI.class);
                break;
            case R.id.tv_main_tab_goal:
                PageNavigator.getInstance().open(GoalUI.class);
                break;
            case R.id.tv_main_tab_setting:
                PageNavigator.getInstance().open(SettingUI.class);
                break;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // This needs a current page; onCreate opens one before onStart runs.
        DeviceSettings.currentUI.onStart();
    }

    @Override
    public void onBackPressed() {
        // The activity never finishes itself here: the current page decides what back means
        // through goBack.
        DeviceSettings.currentUI.goBack();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        DeviceSettings.currentUI.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        DeviceSettings.currentUI.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        // The activity does not forward onPause, so the page is paused here before it is
        // destroyed.
        DeviceSettings.currentUI.onPause();
        DeviceSettings.currentUI.onDestroy();
        super.onDestroy();
    }
}
