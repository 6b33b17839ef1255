/*
 * Covers the start of the app: the splash choosing between the intro and the login screen, a
 * splash brought to the front, and logging in with a wrong, right or empty name. Each login test
 * gets the login screen through loginScreen, types with Host.pressLogin and follows screens with
 * Host.next. Checks reach past the client to the server, where the IM presence of u1002 confirms a
 * full login.
 */
package com.neusoft.snap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.neusoft.nmaf.im.ImHelper;
import com.neusoft.snap.activities.MainTabActivity;
import com.neusoft.snap.activities.SplashActivity;
import com.neusoft.snap.activities.account.LoginActivity;
import com.neusoft.snap.activities.account.StartPageActivity;
import com.neusoft.snap.pingan.activity.AdvertActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The start: splash, first-launch intro, login screen, and logging in against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * The intro shows on the first splash only; once it has been entered, a second splash in the
     * same test goes straight to the login screen.
     */
    @Test
    public void firstLaunchShowsTheIntroAndTheSecondDoesNot() {
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Activity intro = Host.next(splash, 3000);
        assertTrue(intro instanceof StartPageActivity);
        intro.findViewById(R.id.start_page_enter).performClick();
        assertTrue(Host.next(intro, 3000) instanceof LoginActivity);

        Activity again = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertTrue(Host.next(again, 3000) instanceof LoginActivity);
    }

    @Test
    public void aSplashBroughtToFrontJustCloses() {
        // A splash started with FLAG_ACTIVITY_BROUGHT_TO_FRONT is already finishing after setup,
        // so it never routes anywhere.
        Intent intent = new Intent().addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        assertTrue(Robolectric.buildActivity(SplashActivity.class, intent).setup().get().isFinishing());
    }

    @Test
    public void wrongPasswordShowsTheServersMessage() {
        Activity login = loginScreen();
        Host.pressLogin(login, "lisi", "wrong-password");
        // The server's error message shows in a dialog within 10000 ms, and the login screen stays
        // open for another try.
        assertTrue(Host.waitFor(() -> Host.visibleTexts(
                ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("用户名或密码错误"), 10000));
        assertFalse(login.isFinishing());
    }

    @Test
    public void rightPasswordReachesTheMainTabsWithTheImSocketConnected() {
        Activity login = loginScreen();
        Host.pressLogin(login, "lisi", "ls123456");
        // A right password leads from the login screen through the advert screen to the main tabs.
        Activity advert = Host.next(login, 15000);
        assertTrue(advert instanceof AdvertActivity);
        assertTrue(Host.next(advert, 10000) instanceof MainTabActivity);
        // The IM socket is checked from both sides: connected on the client and online on the
        // server.
        assertTrue(ImHelper.isImConnected());
        assertTrue(Host.server().im.isOnline("u1002"));
    }

    @Test
    public void emptyUserNameIsRefusedWithoutAsking() {
        Activity login = loginScreen();
        Host.pressLogin(login, "", "ls123456");
        // The toast appears without a server round trip; the wait's result is not asserted, since
        // the next line checks the text.
        Host.waitFor(() -> ShadowToast.getLatestToast() != null, 3000);
        assertEquals("请输入用户名或密码", ShadowToast.getTextOfLatestToast());
        // No activity was started and the login button stays enabled, so the empty name stopped
        // the login before it began.
        assertNull(shadowOf(login.getApplication()).getNextStartedActivity());
        assertTrue(login.findViewById(R.id.loginBtn).isEnabled());
    }

    /**
     * Asserts the screen really is the login screen before a test types into it.
     */
    private static Activity loginScreen() {
        Activity login = Host.loginScreen();
        assertTrue(login instanceof LoginActivity);
        return login;
    }
}
