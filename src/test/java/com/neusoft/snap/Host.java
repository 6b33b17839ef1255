package com.neusoft.snap;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.neusoft.nmaf.common.ConfigInfo;
import com.neusoft.nmaf.im.UserProfileManager;
import com.neusoft.nmaf.im.constant.MyUrlAssemble;
import com.neusoft.nmaf.im.ui.event.UIEventManager;
import com.neusoft.nmaf.utils.PanUtils;
import com.neusoft.snap.activities.SplashActivity;
import com.neusoft.snap.activities.account.LoginActivity;
import com.neusoft.snap.pingan.activity.AdvertActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import stubserver.StubServer;

/** The host's part: one stand-in server for the JVM, reset for each app start, and helpers to drive screens. */
public final class Host {

    private static StubServer server;

    private Host() {
    }

    public static StubServer server() {
        return server;
    }

    /** A route that answers as a server out of service would: HTTP 503. */
    public static final StubServer.Route OUTAGE = call -> {
        call.status = 503;
        return StubServer.fail("-503", "服务暂停");
    };

    /** The screens Host built for the last app; they end with it, so their windows don't lay out in the next. */
    private static final List<ActivityController<? extends Activity>> built = new ArrayList<ActivityController<? extends Activity>>();

    private static void endLastScreens() {
        for (ActivityController<? extends Activity> c : built) {
            try {
                c.pause().stop().destroy();
            } catch (RuntimeException e) {
                // already ended by the app
            }
        }
        built.clear();
    }

    /** The last app's HTTP calls finish and their answers reach its own screens before it ends. */
    private static void settleLastCalls() {
        if (server == null) {
            return; // no last app; reading the client now would fix its base URLs before the setting points here
        }
        java.util.concurrent.ThreadPoolExecutor pool = httpPool();
        long end = System.currentTimeMillis() + 10000;
        do {
            try {
                shadowOf(Looper.getMainLooper()).idle();
            } catch (RuntimeException e) {
                // the last app's own failure, not the next one's
            }
            sleep(10);
        } while (pool != null && pool.getActiveCount() > 0 && System.currentTimeMillis() < end);
        try {
            shadowOf(Looper.getMainLooper()).idle();
        } catch (RuntimeException e) {
            // as above
        }
    }

    /** Runs the main looper until the app's HTTP client has had no call running for this long (5 s more at most). */
    private static void quiet(long millis) {
        java.util.concurrent.ThreadPoolExecutor pool = httpPool();
        long quietSince = System.currentTimeMillis();
        long end = quietSince + millis + 5000;
        while (pool != null && System.currentTimeMillis() - quietSince < millis && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (pool.getActiveCount() > 0) {
                quietSince = System.currentTimeMillis();
            }
            sleep(10);
        }
    }

    /** The threads of the app's one HTTP client; null before its first call. */
    private static java.util.concurrent.ThreadPoolExecutor httpPool() {
        try {
            Field f = com.neusoft.snap.utils.SnapHttpClient.class.getDeclaredField("client");
            f.setAccessible(true);
            Object client = f.get(null);
            if (client == null) {
                return null;
            }
            Field p = client.getClass().getDeclaredField("threadPool");
            p.setAccessible(true);
            return (java.util.concurrent.ThreadPoolExecutor) p.get(client);
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Starts (or resets) the stand-in server and points the app's server setting at it. */
    static void start() {
        settleLastCalls();
        endLastScreens();
        closeLastImLink();
        try {
            if (server == null) {
                server = new StubServer().start();
            } else {
                server.reset();
            }
        } catch (Exception e) {
            throw new IllegalStateException("stand-in server did not start", e);
        }
        freshProcess();
        forgetSingletons(com.neusoft.saca.cloudpush.sdk.database.CloudPushDatabaseManager.class,
                com.neusoft.nmaf.common.NMafAppManager.class, com.neusoft.snap.db.SnapDBManager.class,
                com.neusoft.nmaf.im.ImProvider.class);
        String base = server.base();
        MyUrlAssemble urls = ConfigInfo.getUrlAssemble();
        urls.setMainUrls(base + "/co/");
        urls.setFileUrl(base + "/snap-engine-file/");
        urls.setImUrl(base + "/snap-app-im/");
        urls.setImHandShakeUrls(server.wsBase() + "/snap-app-im/chatdemo/chat/");
        urls.setPanUrl(base + "/snap-app-pan/");
        urls.setPanGroupUrl(base + "/snap-app-pan/");
        urls.setCloudPushUrl(base + "/CloudPushANC/");
        urls.setOhwyaaUrl(base + "/portal/");
    }

    /** The last app's IM socket ends with it (its own retry would otherwise log in again with the shared cookies). */
    private static void closeLastImLink() {
        try {
            java.lang.reflect.Field f = com.neusoft.nmaf.im.ImProvider.class.getDeclaredField("provider");
            f.setAccessible(true);
            com.neusoft.nmaf.im.ImProvider last = (com.neusoft.nmaf.im.ImProvider) f.get(null);
            if (last != null) {
                com.neusoft.nmaf.im.ImHelper.setDoRetryConn(false);
                // Closed and its close handled before the next app starts, so the late callback can't
                // mark the next app's link as down.
                java.lang.reflect.Field client = com.neusoft.nmaf.im.ImProvider.class.getDeclaredField("mWebSocketClient");
                client.setAccessible(true);
                org.java_websocket.client.WebSocketClient socket = (org.java_websocket.client.WebSocketClient) client.get(last);
                if (socket != null && socket.getConnection() != null && !socket.getConnection().isClosed()) {
                    socket.close();
                    long end = System.currentTimeMillis() + 3000;
                    while (!socket.getConnection().isClosed() && System.currentTimeMillis() < end) {
                        Thread.sleep(10);
                    }
                }
                last.close();
            }
        } catch (ReflectiveOperationException | RuntimeException e) {
            // nothing was connected
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * A new app start (each test) begins without the singletons the last one left in this JVM: they hold
     * the last user's profile in memory and the last app's context.
     */
    private static void forgetSingletons(Class<?>... types) {
        for (Class<?> type : types) {
            for (java.lang.reflect.Field f : type.getDeclaredFields()) {
                if (f.getType() == type && java.lang.reflect.Modifier.isStatic(f.getModifiers())) {
                    try {
                        f.setAccessible(true);
                        f.set(null, null);
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
    }

    /** Each app start is a new process: singletons that hold the last app's state start empty. */
    private static void freshProcess() {
        forgetSingletons(UserProfileManager.class, UIEventManager.class);
        try {
            // the IM flags (logged in, connecting, tries) live in the last app's preferences otherwise
            Field imPrefs = com.neusoft.nmaf.im.ImHelper.class.getDeclaredField("sp");
            imPrefs.setAccessible(true);
            imPrefs.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        PanUtils.clearActivityStacks();
    }

    /** Waits run this many times longer than asked, so a slow or loaded machine doesn't fail a job that works. */
    private static final int SLACK = 2;

    /** Idles the main looper until the condition holds or the time (ms, times SLACK) runs out; returns the condition. */
    public static boolean waitFor(Callable<Boolean> condition, long millis) {
        long end = System.currentTimeMillis() + millis * SLACK;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                if (Boolean.TRUE.equals(condition.call())) {
                    return true;
                }
            } catch (Exception ignored) {
                // not yet
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    /** Waits for the next activity the app starts and builds it as the host would; null if none came. */
    public static Activity next(Activity from, long millis) {
        final Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(from.getApplication()).getNextStartedActivity()) != null, millis);
        if (started[0] == null) {
            return null;
        }
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(started[0].getComponent().getClassName());
            ActivityController<? extends Activity> c = Robolectric.buildActivity(type, started[0]).setup();
            built.add(c);
            shadowOf(Looper.getMainLooper()).idle();
            return c.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Builds a screen straight from an intent with these extras (name, value, ...), as if another screen had started it. */
    public static <T extends Activity> T open(Activity from, Class<T> type, String... extras) {
        Intent intent = new Intent(from, type);
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Waits for the screen after this one as long as a login allows: 登录's calls, the advert's fetches and shown time. */
    public static Activity next(Activity from) {
        return next(from, from instanceof LoginActivity ? 15000 : from instanceof AdvertActivity ? 10000 : 5000);
    }

    /** The login screen as a person reaches it once the intro has been seen. */
    public static Activity loginScreen() {
        RuntimeEnvironment.getApplication().getSharedPreferences("neusoft-start", Context.MODE_PRIVATE)
                .edit().putBoolean("start", false).commit();
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        return next(splash, 3000);
    }

    /** Types the user and password into the login screen and presses its button. */
    public static void pressLogin(Activity login, String user, String password) {
        ((EditText) login.findViewById(R.id.loginusername)).setText(user);
        ((EditText) login.findViewById(R.id.loginpassword)).setText(password);
        login.findViewById(R.id.loginBtn).performClick();
    }

    /** Logs in as a person would and returns the screen after the advert (the main tabs for staff such as lisi). */
    public static Activity login(String user, String password) {
        Activity login = loginScreen();
        pressLogin(login, user, password);
        Activity advert = next(login);
        Activity tabs = advert == null ? null : next(advert);
        // a message sent to him before his IM link listens would wait for his next connect
        Map<String, Object> person = server.store.userByName(user);
        waitFor(() -> person == null || server.im.isSubscribed((String) person.get("userId"), "/user/queue/chat-message"), 5000);
        quiet(500); // and what the app asks on connecting (offline messages, their confirmation) has come back
        return tabs;
    }

    /** The texts a person sees on the screen, in layout order. */
    public static List<String> visibleTexts(Activity activity) {
        return visibleTexts(activity.getWindow().getDecorView());
    }

    public static List<String> visibleTexts(View root) {
        List<String> out = new ArrayList<String>();
        collect(root, out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        if (!v.isShown()) {
            return;
        }
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            CharSequence hint = ((TextView) v).getHint();
            if (t != null && t.length() > 0) {
                out.add(t.toString());
            } else if (hint != null && hint.length() > 0) {
                out.add("[" + hint + "]");
            }
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    /** Below this many pixels a side a person can't see or tap a control (Robolectric's screen is mdpi: 1 dp a pixel). */
    private static final int MIN_SIDE = 16;

    /** Sends one touch event at (x, y) in the view's own coordinates. */
    public static void touch(View v, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    /** A finger dragging the view down from its top. */
    public static void pullDown(View v) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        for (int y = 50; y <= 650; y += 50) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 700, MotionEvent.ACTION_UP, 100, 650, 0));
    }

    /**
     * The shown views that the code clicks and that a person can't use: off the screen, smaller than MIN_SIDE,
     * or showing no word, image or colour (a group with only its own background shows no word either).
     */
    public static List<String> blankControls(View root) {
        List<String> out = new ArrayList<String>();
        blank(root, out);
        return out;
    }

    private static void blank(View v, List<String> out) {
        if (!v.isShown()) {
            return;
        }
        if (v.hasOnClickListeners()) {
            android.graphics.Rect seen = new android.graphics.Rect();
            boolean onScreen = v.getGlobalVisibleRect(seen);
            if (!onScreen || seen.width() < MIN_SIDE || seen.height() < MIN_SIDE || !showsSomething(v)) {
                String id = v.getId() > 0 ? v.getResources().getResourceEntryName(v.getId()) : v.getClass().getSimpleName();
                out.add(id + " " + seen.width() + "x" + seen.height());
            }
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                blank(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    private static boolean showsSomething(View v) {
        if (!v.isShown() || v.getWidth() == 0 || v.getHeight() == 0) {
            return false;
        }
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            if (t.getText().length() > 0 || (t.getHint() != null && t.getHint().length() > 0)) {
                return true;
            }
            for (android.graphics.drawable.Drawable d : t.getCompoundDrawables()) {
                if (d != null) {
                    return true;
                }
            }
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (showsSomething(((ViewGroup) v).getChildAt(i))) {
                    return true;
                }
            }
            return false;
        }
        if (v instanceof android.widget.ImageView && ((android.widget.ImageView) v).getDrawable() != null) {
            return true;
        }
        android.graphics.drawable.Drawable bg = v.getBackground();
        return bg != null && !(bg instanceof android.graphics.drawable.ColorDrawable
                && ((android.graphics.drawable.ColorDrawable) bg).getAlpha() == 0);
    }
}
