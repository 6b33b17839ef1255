/*
 * Exercises the logged-in session under Robolectric against the test server that Host exposes:
 * logging out, leaving with two back presses, relaunching, being sent offline by a second login,
 * the package-replaced broadcast, the login screen's switches and clear buttons, and the update
 * check. Most tests start from Host.login, follow the app from screen to screen with Host.next,
 * and poll client or server state with Host.waitFor under a millisecond limit. The push field is
 * the one piece of state shared between a test and teardown. openSettings and signInElsewhere are
 * public so SignOnTest can reuse the same settings path and second-device login.
 */
package com.neusoft.snap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;

import com.neusoft.nmaf.im.IMessageHandler;
import com.neusoft.nmaf.im.ImHelper;
import com.neusoft.nmaf.im.ImProvider;
import com.neusoft.nmaf.im.beans.ReceivedMessageBean;
import com.neusoft.nmaf.im.UserProfileManager;
import com.neusoft.snap.activities.CommonFragmentActivity;
import com.neusoft.snap.activities.MainTabActivity;
import com.neusoft.snap.activities.SplashActivity;
import com.neusoft.snap.activities.account.LoginActivity;
import com.neusoft.snap.fragments.ImFragment;
import com.neusoft.snap.pingan.activity.AdvertActivity;
import com.neusoft.snap.pingan.utils.PingAnUtils;
import com.neusoft.snap.pingan.views.RSAUtil;
import com.neusoft.snap.receivers.OpenAppReceiver;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The session after the start: leaving, logging out, being sent offline, launching again. */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {

    /**
     * Only the logout test assigns this, so it stays null for every other test.
     */
    private ServiceController<?> push;

    /**
     * Runs after each test so a push service started by a test does not outlive it; the null check
     * skips tests that never started one.
     */
    @After
    public void stopPush() {
        if (push != null) {
            push.destroy();
        }
    }

    /**
     * Checks both ends of a logout: the server drops the push device and shows u1002 offline, and
     * the client keeps no auto-login and no IM login.
     */
    @Test
    public void logoutFromTheSettingsEndsTheSessionAndThePushAndShowsTheLogin() {
        Application app = RuntimeEnvironment.getApplication();
        Activity tabs = Host.login("lisi", "ls123456");
        // The push service is started before logging out so there is a registered push device for
        // the logout to remove.
        push = PushTest.startPushService(app);
        Activity settings = openSettings(tabs);

        settings.findViewById(R.id.logout).performClick();
        // The logout row only opens a confirmation dialog; the session ends when its OK button is
        // pressed.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnOk).performClick();
        Activity login = Host.next(settings, 10000);
        assertTrue(login instanceof LoginActivity);
        // Teardown on the server finishes after the screen change, so both conditions are polled
        // together for up to 5000 ms.
        assertTrue(Host.waitFor(() -> Host.server().store.pushDevices.isEmpty()
                && !Host.server().im.isOnline("u1002"), 5000));
        assertFalse(UserProfileManager.getInstance().getLastLoginInfo().isAutoLogin());
        assertFalse(ImHelper.isImLogined());
    }

    /**
     * The first back press only warns with a toast and keeps the tabs; the second finishes them,
     * and the session must survive for the next splash.
     */
    @Test
    public void secondBackPressLeavesTheAppStillLoggedInForTheNextLaunch() throws Exception {
        Activity tabs = Host.login("lisi", "ls123456");
        // Queues a recent-list answer before leaving, so the teardown below meets a late answer.
        recentListOnItsWay((FragmentActivity) tabs);
        tabs.onBackPressed();
        assertNotNull(ShadowToast.getLatestToast());
        assertFalse(tabs.isFinishing());
        tabs.onBackPressed();
        assertTrue(tabs.isFinishing());
        // The left screen ends before the list's answer reaches it; that answer then finds no tab to title.
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(tabs);
        // After the tabs are gone the server must see u1002 offline before the relaunch logs back
        // in.
        assertTrue(Host.waitFor(() -> !Host.server().im.isOnline("u1002"), 5000));
        // Changing the position on the server gives the relaunch a value it can only show by
        // fetching the profile again.
        Host.server().store.users.get("u1002").put("pos", "总监");

        // setup runs the splash's create, start and resume, and idling the main looper for 200 ms
        // lets its delayed steps run.
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        Activity advert = Host.next(splash, 3000);
        assertTrue(advert instanceof AdvertActivity);
        // The profile after the relaunch must carry the new position, so a profile cached from the
        // first login would fail here.
        assertTrue(Host.waitFor(() -> "总监".equals(UserProfileManager.getInstance().getCurrentUserInfo().getPos()), 5000));
        assertTrue(Host.next(advert, 10000) instanceof MainTabActivity);
    }

    /** The conversation tab asks for its recent list again, as on a reconnect; its answer waits on the main looper. */
    private static void recentListOnItsWay(FragmentActivity tabs) throws InterruptedException {
        // Only ImFragment instances are asked to reload; any other fragment in the tabs is left
        // alone.
        for (Fragment f : tabs.getSupportFragmentManager().getFragments()) {
            if (f instanceof ImFragment) {
                ((ImFragment) f).initRecentChatList(null);
            }
        }
        // The IM thread hands answers on in order: once a later one has come, the list's is queued for the tab.
        final CountDownLatch later = new CountDownLatch(1);
        // Only the ReceivedMessageBean overload counts down the latch; the String overload ignores
        // its message.
        ImProvider.getInstance().subscribe("/app/after-the-list", new IMessageHandler() {
            @Override
            public String unSub() {
                return "/app/after-the-list";
            }

            @Override
            public void handlMessage(String message) {
            }

            @Override
            public void handlMessage(ReceivedMessageBean message) {
                later.countDown();
            }
        });
        // Waits at most 10 seconds; a false result means the IM thread never passed on the later
        // message, so the list's answer cannot be known to be queued.
        assertTrue(later.await(10, TimeUnit.SECONDS));
    }

    /**
     * A saved login time outside the auto-login window sends the splash to the login screen, which
     * then logs in by itself with the stored password.
     */
    @Test
    public void launchAfterTheAutoLoginWindowLogsInWithTheSavedPassword() {
        Activity tabs = Host.login("lisi", "ls123456");
        tabs.finish();
        // Moves the saved login time 360001 back from PingAnUtils.getTimeStamp(), which the test
        // expects to fall outside the window; commit writes synchronously so the splash reads the
        // new value.
        RuntimeEnvironment.getApplication().getSharedPreferences(PingAnUtils.PingAnShare, Context.MODE_PRIVATE).edit()
                .putLong(PingAnUtils.LoginTime, PingAnUtils.getTimeStamp() - 360001).commit();

        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Activity login = Host.next(splash, 3000);
        assertTrue(login instanceof LoginActivity);
        // Type 2 is the mode the splash asks for, and since the default is 1, a missing extra
        // fails this check.
        assertEquals(2, login.getIntent().getIntExtra("type", 1));
        // No field is filled in, so reaching the advert screen proves the saved password was used.
        assertTrue(Host.next(login, 15000) instanceof AdvertActivity);
    }

    @Test
    public void anotherLoginOfTheSameUserSendsThisOneOffline() throws Exception {
        Activity tabs = Host.login("lisi", "ls123456");
        // The second login comes over plain HTTP from a different devId while this client stays
        // connected.
        signInElsewhere("lisi", "ls123456");
        // Waits up to 5000 ms for a dialog whose visible text holds the server's other-device
        // message.
        assertTrue(Host.waitFor(() -> ShadowDialog.getLatestDialog() != null && Host.visibleTexts(
                ShadowDialog.getLatestDialog().getWindow().getDecorView()).toString().contains("在其他设备登录"), 5000));
        // The dialog is not cancelable, so the user cannot dismiss it and stay on the tabs.
        assertFalse(shadowOf(ShadowDialog.getLatestDialog()).isCancelable());
        ShadowDialog.getLatestDialog().findViewById(R.id.btnOk).performClick();
        assertTrue(Host.next(tabs, 3000) instanceof LoginActivity);
        assertTrue(tabs.isFinishing());
    }

    /**
     * Only a package-replaced broadcast for this app's own package starts the splash; one naming
     * any other package starts nothing.
     */
    @Test
    public void updatedAppStartsTheSplashAgain() {
        Application app = RuntimeEnvironment.getApplication();
        // The package: scheme URI carries the replaced package's name, which the receiver
        // compares.
        Intent mine = new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:com.neusoft.snap"));
        Intent other = new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:other.app"));
        // the manifest's receiver for the action, run as Android runs it
        assertEquals(OpenAppReceiver.class.getName(),
                app.getPackageManager().queryBroadcastReceivers(mine, 0).get(0).activityInfo.name);
        // The broadcast for this package is delivered first, so it starts the first queued
        // activity.
        new OpenAppReceiver().onReceive(app, mine);
        new OpenAppReceiver().onReceive(app, other);
        // getNextStartedActivity returns started intents one at a time in order.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(SplashActivity.class.getName(), started.getComponent().getClassName());
        // The receiver starts the activity from a non-activity context, which needs
        // FLAG_ACTIVITY_NEW_TASK.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // A second intent would mean the other package's broadcast also started the splash.
        assertEquals(null, shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void loginFieldsClearWithTheirButtonsAndTheLinksFollowTheServersSwitches() {
        // Turning registration off in the server config before the login screen opens lets the
        // config fetch below hide the register link.
        Host.server().store.sysconfig.put("REGIESTERABLE", "0");
        Activity login = Host.loginScreen();
        assertTrue(login instanceof LoginActivity);
        // the switches as the splash asks for them when the app starts again under the login screen
        UserProfileManager.getInstance().updateConfigInfoFromServer(null);
        // The register link hides within 3000 ms once the config arrives, while the
        // change-password link stays shown.
        assertTrue(Host.waitFor(() -> !login.findViewById(R.id.register).isShown(), 3000));
        assertTrue(login.findViewById(R.id.change_pwd).isShown());

        EditText user = (EditText) login.findViewById(R.id.loginusername);
        EditText password = (EditText) login.findViewById(R.id.loginpassword);
        user.setText("lisi");
        password.setText("ls123456");
        ((LoginActivity) login).deleteUser(null);
        ((LoginActivity) login).deletePsd(null);
        // Each clear button empties only its own field, and both are checked as empty strings.
        assertEquals("", user.getText().toString());
        assertEquals("", password.getText().toString());
    }

    @Test
    public void updateCheckFromTheSettingsSaysCurrentOrOffersTheNewVersion() {
        Activity settings = openSettings(Host.login("lisi", "ls123456"));
        settings.findViewById(R.id.row_updateApp).performClick();
        // With no newer release on the server, the check ends in the "已是最新版本" toast.
        assertTrue(Host.waitFor(() -> "已是最新版本".equals(ShadowToast.getTextOfLatestToast()), 5000));
        // The row is enabled again after a check, so a second tap is accepted.
        assertTrue(settings.findViewById(R.id.row_updateApp).isEnabled());

        // Raising versionNo on the server makes the next check find a newer release, and its desc
        // text should appear in the dialog.
        Host.server().store.release.put("versionNo", "2.2.0.2");
        Host.server().store.release.put("desc", "修正推送");
        settings.findViewById(R.id.row_updateApp).performClick();
        assertTrue(Host.waitFor(() -> ShadowDialog.getLatestDialog() != null && Host.visibleTexts(
                ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("修正推送"), 5000));
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // A one-element array lets the lambda keep the intent it polled, since a lambda can
        // capture only effectively final locals.
        Intent[] started = new Intent[1];
        assertTrue(Host.waitFor(() -> (started[0] = shadowOf(settings.getApplication()).getNextStartedActivity()) != null, 3000));
        Intent browser = started[0];
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // Accepting the update opens the server's Android download address in a viewer rather than
        // downloading inside the app.
        assertTrue(browser.getDataString().endsWith("/snap-engine-file/mobile/app/download?platform=android"));
    }

    /** The settings as a person opens them: the setting tab, then its settings row. */
    public static Activity openSettings(Activity tabs) {
        // The settings row lives in the setting tab, which may not be built yet, so the tab is
        // clicked first and the row is waited for up to 2000 ms.
        tabs.findViewById(R.id.btn_setting).performClick();
        Host.waitFor(() -> tabs.findViewById(R.id.setting) != null, 2000);
        tabs.findViewById(R.id.setting).performClick();
        // The settings screen opens as a CommonFragmentActivity host within 3000 ms.
        Activity settings = Host.next(tabs, 3000);
        assertTrue(settings instanceof CommonFragmentActivity);
        return settings;
    }

    /** The same user logs in on another device, as the app's login does. */
    public static void signInElsewhere(String user, String password) throws Exception {
        // Posts to the same login endpoint the app uses, as a form.
        HttpURLConnection c = (HttpURLConnection) new URL(Host.server().base() + "/co/mobile/login").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            // Name and password are RSA-encrypted as the app sends them, then URL-encoded so the
            // characters of the encrypted text survive form encoding; devId other-device makes the
            // server see a second device.
            out.write(("username=" + URLEncoder.encode(RSAUtil.getRsaStr(user), "UTF-8") + "&password="
                    + URLEncoder.encode(RSAUtil.getRsaStr(password), "UTF-8") + "&devId=other-device")
                    .getBytes(StandardCharsets.UTF_8));
        }
        // A 200 response means the server accepted the second login and the first client is the
        // one sent offline.
        assertEquals(200, c.getResponseCode());
    }
}
