package cn.torromex.appscomm.pedometer;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.*;
import java.util.function.BooleanSupplier;

import cn.torromex.appscomm.pedometer.bluetooth.*;
import cn.torromex.appscomm.pedometer.db.*;
import cn.torromex.appscomm.pedometer.dfu.ConnectionController;
import cn.torromex.appscomm.pedometer.firmware.*;
import cn.torromex.appscomm.pedometer.service.*;
import cn.torromex.appscomm.pedometer.util.*;
import cn.torromex.appscomm.pedometer.view.nav.PageNavigator;
import cn.torromex.appscomm.pedometer.view.nav.TitleBar;
import cn.torromex.appscomm.pedometer.view.ui.custom.SettingFindDeviceItem;
import standin.Server;
import standin.Watch;

/**
 * What every test extends: the phone as its user has it (Bluetooth and location on, the app's
 * bound services served, the services it starts created as the system would, permissions granted
 * when asked), the server stand-in running, and helpers to start the app, act and look.
 * Static state the app keeps is put back before each test (-Dlog=1 prints the app's log).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class TestApp {

    // static fields of these classes go back to their values at the sandbox's first test
    private static final Class<?>[] STATE = {DeviceSettings.class, DeviceData.class, BluetoothLeServiceNew.class,
            DFUUpdateService.class, MessagePushNewService.class, NotificationPushService.class, DialogUtil.class, RateStore.class,
            SportStore.class, SportCacheStore.class, SleepStore.class, ReminderStore.class};
    // these singletons are made anew
    private static final Class<?>[] SINGLETONS = {BleCommandManager.class, BleCommander.class, OtherFunction.class,
            PageNavigator.class, TitleBar.class, ConnectionController.class, PairingManager.class, AccountManager.class,
            DataUploader.class, HeartRateSyncManager.class, HttpClient.class};
    private static Map<Field, Object> initial;

    protected Application app;
    protected MainActivity activity;
    protected Server server;
    /** The watch stand-in (not bound), advertising from the start of each test. */
    protected Watch watch;
    private ActivityController<MainActivity> controller;
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private ShadowActivity.PermissionsRequest answered;
    /** The user denies the permissions the app asks for (else grants them). */
    protected boolean denyPermissions;
    private int starts;

    @Before
    public final void setUpPhone() throws Exception {
        ShadowLog.stream = System.getProperty("log") != null ? System.out : null;
        app = RuntimeEnvironment.getApplication();
        if (initial == null) {
            initial = new HashMap<>();
            for (Class<?> c : STATE) {
                for (Field f : c.getDeclaredFields()) {
                    if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())) {
                        f.setAccessible(true);
                        initial.put(f, copy(f.get(null)));
                    }
                }
            }
        } else {
            for (Map.Entry<Field, Object> e : initial.entrySet()) {
                e.getKey().set(null, copy(e.getValue()));
            }
            for (Class<?> c : SINGLETONS) {
                renew(c);
            }
        }
        // this test's own folders
        DeviceSettings.filesDir = app.getFilesDir();
        DeviceSettings.appZipFile = new File(app.getFilesDir(), "application.zip");
        DeviceSettings.externalStorageDir = Environment.getExternalStorageDirectory();
        DeviceSettings.tempPhotoPath = DeviceSettings.externalStorageDir.getAbsolutePath() + "/temp.jpg";
        PageNavigator.getInstance().deleteObservers();
        server = new Server();
        Prefs.put("server_address", server.start());
        watch = new Watch("ZeCircle2#1A2B", "C0:FF:EE:00:1A:2B");
    }

    private static Object copy(Object v) {
        return v instanceof int[] ? ((int[]) v).clone() : v instanceof List ? new ArrayList<>((List<?>) v) : v;
    }

    /** A fresh instance; for a final instance field, the fresh one's fields, but not those that call back into it. */
    private static void renew(Class<?> c) throws Exception {
        Constructor<?> make = c.getDeclaredConstructor();
        make.setAccessible(true);
        Object fresh = make.newInstance();
        for (Field f : c.getDeclaredFields()) {
            f.setAccessible(true);
            if (Modifier.isStatic(f.getModifiers()) && f.getType() == c && !Modifier.isFinal(f.getModifiers())) {
                f.set(null, fresh);
                return;
            }
            Object v = Modifier.isStatic(f.getModifiers()) ? null : f.get(fresh);
            if (!Modifier.isStatic(f.getModifiers()) && (v == null || v.getClass().getEnclosingClass() != c
                    || Modifier.isStatic(v.getClass().getModifiers()))) {
                f.set(c.getMethod("getInstance").invoke(null), v);
            }
        }
    }

    @After
    public final void tearDownPhone() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        for (ServiceController<? extends Service> s : services.values()) {
            s.destroy();
        }
        server.stop();
    }

    /** Stores the watch as pairing does (Prefs and the type the app reads at start). */
    protected void bind(Watch w) {
        Prefs.put("mac", w.mac);
        Prefs.put("device_name", w.name);
        Prefs.put("watch_ID", w.watchId);
        Prefs.put("device_type", "ZeCircle2");
        Prefs.put("device_version", w.version);
        DeviceSettings.deviceType = "ZeCircle2";
    }

    /** The user opens the app: MainActivity from the launcher. */
    protected MainActivity start() {
        shadowOf(app.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(true);
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        for (Class<? extends Service> c : List.of(BluetoothLeServiceNew.class, SynBluetoothDataNewService.class)) {
            Intent intent = new Intent(app, c);
            ServiceController<? extends Service> s = Robolectric.buildService(c, intent).create();
            services.put(c.getName(), s);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, c), s.get().onBind(intent));
        }
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
        return activity;
    }

    /** bind(w), start(), then waits until the link is up and the connect-time commands are answered. */
    protected void startLinked(Watch w) {
        bind(w);
        start();
        waitFor("link and queue", () -> BleCommander.getInstance().isConnected() && queued() == 0);
    }

    /** The system ends this service of the app's (a later start makes a new one). */
    protected void destroy(Class<? extends Service> c) {
        services.remove(c.getName()).destroy();
    }

    /** Commands waiting in the app's queue (the one in flight included). */
    protected int queued() {
        try {
            Field f = BleCommandManager.class.getDeclaredField("pendingCommands");
            f.setAccessible(true);
            return ((List<?>) f.get(BleCommandManager.getInstance())).size();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs what is due on the main looper, answers permission requests and starts started services, until quiet. */
    protected void idle() {
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (!answerPermissions() && !runServices()) {
                return;
            }
        }
    }

    /** Moves the main looper's clock on by ms (in 100 ms steps), idling on the way. */
    protected void idleFor(long ms) {
        for (long t = 0; t < ms; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(100, ms - t)));
            idle();
        }
    }

    /** Waits (10 s real time at most) until the condition holds: 10 ms real and 100 ms looper time a step. */
    protected void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        idle();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what + "; screen: " + screenText());
            }
            settle(1);
        }
    }

    /** Lets what is on its way (network answers) arrive: steps of 10 ms real and 100 ms looper time. */
    protected void settle(int steps) {
        for (int i = 0; i < steps; i++) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            idleFor(100);
        }
    }

    private boolean answerPermissions() {
        ShadowActivity.PermissionsRequest r = activity == null ? null : shadowOf(activity).getLastRequestedPermission();
        if (r == null || r == answered) {
            return false;
        }
        answered = r;
        int[] results = new int[r.requestedPermissions.length];
        if (denyPermissions) {
            Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        } else {
            shadowOf(app).grantPermissions(r.requestedPermissions);
        }
        activity.onRequestPermissionsResult(r.requestCode, r.requestedPermissions, results);
        return true;
    }

    @SuppressWarnings("unchecked")
    private boolean runServices() {
        boolean any = false;
        for (Iterator<ServiceController<? extends Service>> it = services.values().iterator(); it.hasNext(); ) {
            ServiceController<? extends Service> s = it.next();
            if (shadowOf(s.get()).isStoppedBySelf()) {
                s.destroy();
                it.remove();
            }
        }
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; any = true) {
            String name = i.getComponent().getClassName();
            ServiceController<? extends Service> s = services.get(name);
            try {
                if (s == null) {
                    s = Robolectric.buildService((Class<? extends Service>) Class.forName(name), i).create();
                    services.put(name, s);
                }
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            s.withIntent(i).startCommand(0, ++starts);
        }
        return any;
    }

    protected boolean popupShown() {
        PopupWindow p = shadowOf(app).getLatestPopupWindow();
        return p != null && p.isShowing();
    }

    protected boolean dialogShown() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing();
    }

    /** The windows on screen, top first: a showing popup, dialog, then the activity. */
    private List<View> windows() {
        List<View> roots = new ArrayList<>();
        if (popupShown()) {
            roots.add(shadowOf(app).getLatestPopupWindow().getContentView());
        }
        if (dialogShown()) {
            roots.add(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        }
        roots.add(activity.getWindow().getDecorView());
        return roots;
    }

    /** The view with this id name (the app's ids, then android's) in the top window that has it. */
    protected View view(String id) {
        int res = app.getResources().getIdentifier(id, "id", app.getPackageName());
        if (res == 0) {
            res = app.getResources().getIdentifier(id, "id", "android");
        }
        for (View root : windows()) {
            View v = root.findViewById(res);
            if (v != null) {
                return v;
            }
        }
        throw new AssertionError("no view " + id + " on screen: " + screenText());
    }

    protected String text(String id) {
        return ((TextView) view(id)).getText().toString();
    }

    /** Taps the view (it must be shown) and idles. */
    protected void tap(String id) {
        View v = view(id);
        assertTrue(id + " is not shown", v.isShown());
        v.performClick();
        idle();
    }

    protected String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** A scan row's text (a watch's name). */
    protected String row(String id) {
        return ((SettingFindDeviceItem) view(id)).getText().toString();
    }

    /** Setting > Connect > Set up > Next (Bluetooth tip) > Next (light tip, location asked): Find device. */
    protected void toFindDevice() {
        tap("tv_main_tab_setting");
        tap("clv_setting_connect");
        tap("tv_setting_conn_setup_next");
        tap("tv_setting_conn_openBluetooth_next");
        tap("tv_setting_conn_lightDevice_next");
    }

    /** Find device's slot i (1..4). */
    protected String slot(int i) {
        return row("sfdi_setting_conn_find_device" + i);
    }

    /** The slot (1..4) listing w, 0 if none. */
    protected int slotOf(Watch w) {
        for (int i = 1; i <= 4; i++) {
            if (slot(i).equals(w.name)) {
                return i;
            }
        }
        return 0;
    }

    /** On Find device: waits for w to be listed, picks it, Next, Pair. */
    protected void pair(Watch w) {
        waitFor(w.name + " listed", () -> slotOf(w) > 0);
        tap("sfdi_setting_conn_find_device" + slotOf(w));
        tap("tv_setting_conn_findDevice_next");
        tap("tv_setting_conn_pair_next");
    }

    /** Setting > Connect > Unbind, the confirm answered with button ("button1" OK, "button2" Cancel). */
    protected void unbind(String button) {
        tap("tv_main_tab_setting");
        tap("clv_setting_connect");
        tap("tv_setting_conn_unbind_next");
        tap(button);
    }

    /** Types text into the field and idles. */
    protected void type(String id, String text) {
        ((TextView) view(id)).setText(text);
        idle();
    }

    /** Every shown text, activity first, each in brackets. */
    protected String screenText() {
        StringBuilder sb = new StringBuilder();
        List<View> roots = windows();
        for (int i = roots.size() - 1; i >= 0; i--) {
            texts(roots.get(i), sb);
        }
        return sb.toString().trim();
    }

    private static void texts(View v, StringBuilder sb) {
        if (!v.isShown()) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            sb.append('[').append(((TextView) v).getText()).append("] ");
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                texts(((ViewGroup) v).getChildAt(i), sb);
            }
        }
    }

    /** Draws the screen (a showing dialog centred on top) into a PNG; needs @GraphicsMode(NATIVE). */
    protected File screenshot(File png) throws IOException {
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        screen.draw(canvas);
        List<View> roots = windows();
        if (roots.size() > 1) {
            View top = roots.get(0);
            canvas.translate((screen.getWidth() - top.getWidth()) / 2f, (screen.getHeight() - top.getHeight()) / 2f);
            top.draw(canvas);
        }
        png.getAbsoluteFile().getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return png;
    }
}
