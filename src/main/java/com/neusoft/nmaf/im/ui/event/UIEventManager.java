/*
 * Keeps, for each UIEventType, a list of UIEventDispatcher objects and hands broadcast events and
 * SnapCallBack results to them on the main thread. register and unregister are synchronized, so
 * the get-then-put on the map and the contains-then-add on a list happen as one step; broadcast
 * reads without that lock and relies on the concurrent map and the copy-on-write lists. Each
 * delivery goes through runOnUiThread. On the main thread it runs before the calling method
 * returns; from any other thread it is posted to the main looper and runs later.
 */
package com.neusoft.nmaf.im.ui.event;

import android.os.Handler;
import android.os.Looper;

import com.neusoft.nmaf.im.SnapCallBack;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 界面事件中心：任何线程都可广播事件，事件在主线程交给登记过该种类的 UIEventDispatcher；
 * 也在主线程回调 SnapCallBack
 */
public class UIEventManager {

    /**
     * Created on the first getInstance call; the synchronized getter makes sure concurrent first
     * calls share one instance.
     */
    private static UIEventManager instance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * The lists are copy-on-write, so a dispatch loop keeps iterating its snapshot even when a
     * handler registers or unregisters during the loop, and no ConcurrentModificationException is
     * thrown.
     */
    private final Map<UIEventType, List<UIEventDispatcher>> dispatchers =
            new ConcurrentHashMap<UIEventType, List<UIEventDispatcher>>();

    private UIEventManager() {
    }

    public static synchronized UIEventManager getInstance() {
        if (instance == null) {
            instance = new UIEventManager();
        }
        return instance;
    }

    /** 该类（含父类）是否有标 UIEventHandler 的 public 方法 */
    public boolean canHandleUIEvent(Class<?> clazz) {
        // getMethods lists only public methods, inherited ones included, so an annotated private
        // or protected method does not count.
        for (Method method : clazz.getMethods()) {
            if (method.isAnnotationPresent(UIEventHandler.class)) {
                return true;
            }
        }
        return false;
    }

    public synchronized void register(Collection<UIEventType> types, UIEventDispatcher dispatcher) {
        for (UIEventType type : types) {
            List<UIEventDispatcher> list = dispatchers.get(type);
            if (list == null) {
                list = new CopyOnWriteArrayList<UIEventDispatcher>();
                dispatchers.put(type, list);
            }
            // Registering the same dispatcher twice for a type still delivers each event to it
            // once.
            if (!list.contains(dispatcher)) {
                list.add(dispatcher);
            }
        }
    }

    public synchronized void unregister(UIEventDispatcher dispatcher) {
        for (List<UIEventDispatcher> list : dispatchers.values()) {
            // Emptied lists stay in the map, so a later register for that type reuses them.
            list.remove(dispatcher);
        }
    }

    public void broadcast(final UIEvent event) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                List<UIEventDispatcher> list = dispatchers.get(event.getType());
                if (list == null) {
                    return;
                }
                // The loop walks the list as it was when the loop began: a dispatcher added during
                // dispatch gets only later events.
                for (UIEventDispatcher dispatcher : list) {
                    // 前面的处理方法可能已注销了后面的对象
                    if (list.contains(dispatcher)) {
                        dispatcher.dispatch(event);
                    }
                }
            }
        });
    }

    /**
     * A null callback is dropped before anything is posted; data is handed to onSuccess as given.
     */
    public void sendSuccessCallBack(final SnapCallBack callBack, final Object data) {
        if (callBack == null) {
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                callBack.onSuccess(data);
            }
        });
    }

    public void sendErrorCallBack(final SnapCallBack callBack, final int code, final String error) {
        if (callBack == null) {
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                callBack.onError(code, error);
            }
        });
    }

    /** 在主线程中立即执行，其他线程则交给主线程 */
    public void runOnUiThread(Runnable runnable) {
        // Comparing loopers tells whether the current thread is the main one; a thread with no
        // looper gets null here, so its work is posted.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mainHandler.post(runnable);
        }
    }
}
