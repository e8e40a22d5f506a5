package cn.torromex.appscomm.pedometer.view.nav;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

import cn.torromex.appscomm.pedometer.util.DeviceSettings;
import cn.torromex.appscomm.pedometer.util.Logger;
import cn.torromex.appscomm.pedometer.view.ui.BaseUI;

import java.util.HashMap;
import java.util.Map;
import java.util.Observable;

/**
 * Shows one page at a time in the host activity's container and keeps one instance per page
 * class. Observers (the title bar) are told the PageId of every page that is shown.
 */
public class PageNavigator extends Observable {
    private static final Class TAG = PageNavigator.class;

    private static final PageNavigator instance = new PageNavigator();

    private Activity activity;
    private ViewGroup container;
    private final Map<Class, BaseUI> pages = new HashMap<>();

    private PageNavigator() {
    }

    public static PageNavigator getInstance() {
        return instance;
    }

    /**
     * Called by the host activity once its layout is set. Pages built for an earlier activity are
     * dropped, since they hold that activity as their context.
     */
    public void init(Activity activity, ViewGroup container) {
        this.activity = activity;
        this.container = container;
        pages.clear();
        DeviceSettings.currentUI = null;
    }

    public void open(Class cls) {
        open(cls, null);
    }

    public void open(final Class cls, final Bundle bundle) {
        // Network and BLE callbacks may open pages; views are touched on the main thread only.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    open(cls, bundle);
                }
            });
            return;
        }
        BaseUI page = pages.get(cls);
        if (page == null) {
            try {
                page = (BaseUI) cls.getConstructor(Context.class).newInstance(activity);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot build page " + cls.getName(), e);
            }
            page.init();
            page.setListener();
            pages.put(cls, page);
        }
        page.setBundle(bundle);
        BaseUI old = DeviceSettings.currentUI;
        if (old != page) {
            if (old != null) {
                old.onPause();
                old.onDestroy();
            }
            container.removeAllViews();
            container.addView(page.getMiddle(), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }
        Logger.log(TAG, "open " + page.getID());
        DeviceSettings.currentUI = page;
        setChanged();
        notifyObservers(page.getID());
        // Last, because a page may open another one from its onResume.
        page.onResume();
    }

    /**
     * The next open of this class builds a fresh page.
     */
    public void leave(Class cls) {
        pages.remove(cls);
    }

    /**
     * The view that holds the pages; attached to the activity's window, so popups can use it as
     * their parent.
     */
    public ViewGroup getContainer() {
        return container;
    }
}
