/*
 * Covers OauthActivity as a sibling app opens it, named by the snapFlag extra, and the
 * MoreAppsActivity list that hands a signed-on user off to an installed sibling. A successful
 * sign-on finishes the screen with result code 1 and an intent whose redirectUrl points at that
 * sibling's oauth callback with a code. With no login the screen shows its name and password form,
 * while a logged-in user is signed on without typing until logout. installed() makes a package
 * look launchable to the package manager, which is how the list tells installed siblings from
 * missing ones.
 */
package com.neusoft.snap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.EditText;
import android.widget.ListView;

import com.neusoft.snap.activities.account.LoginActivity;
import com.neusoft.snap.activities.account.MoreAppsActivity;
import com.neusoft.snap.activities.account.OauthActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Signing the sibling apps on: the sign-on screen they open, and the hand-off from the app list. */
@RunWith(RobolectricTestRunner.class)
public class SignOnTest {

    /**
     * With nobody logged in, the screen shows the form, and the sibling named by snapFlag "pan"
     * decides which callback path comes back.
     */
    @Test
    public void siblingAppGetsItsSignOnAddressForTheNameAndPasswordTyped() {
        Intent fromPan = new Intent(Intent.ACTION_MAIN).setClassName("com.neusoft.snap", OauthActivity.class.getName())
                .putExtra("snapFlag", "pan");
        Activity oauth = Robolectric.buildActivity(OauthActivity.class, fromPan).setup().get();
        ((EditText) oauth.findViewById(R.id.edt_username)).setText("lisi");
        ((EditText) oauth.findViewById(R.id.edt_password)).setText("ls123456");
        oauth.findViewById(R.id.bt_oauth).performClick();

        // The screen finishes by itself once the server has answered, so finishing is polled for
        // up to 5000 ms.
        assertTrue(Host.waitFor(oauth::isFinishing, 5000));
        // Result code 1 equals Activity.RESULT_FIRST_USER, not RESULT_OK, which is -1.
        assertEquals(1, shadowOf(oauth).getResultCode());
        Intent result = shadowOf(oauth).getResultIntent();
        assertTrue(result.getStringExtra("redirectUrl").contains("/snap-app-pan/mobile/oauth/callback?code="));
        assertEquals("lisi", result.getStringExtra("username"));
    }

    /**
     * While logged in, the screen shows the account and finishes without input; after logout the
     * same intent shows the form again.
     */
    @Test
    public void aLoggedInUserIsSignedOnWithoutTypingUntilLoggedOut() {
        Activity tabs = Host.login("lisi", "ls123456");
        Intent fromTask = new Intent(Intent.ACTION_MAIN).setClassName("com.neusoft.snap", OauthActivity.class.getName())
                .putExtra("snapFlag", "task");
        Activity oauth = Robolectric.buildActivity(OauthActivity.class, fromTask).setup().get();
        // The account label is read before the screen finishes, while its views are still shown.
        assertTrue(Host.visibleTexts(oauth).contains("帐号信息: lisi"));
        assertTrue(Host.waitFor(oauth::isFinishing, 5000));
        assertEquals(1, shadowOf(oauth).getResultCode());
        Intent result = shadowOf(oauth).getResultIntent();
        assertTrue(result.getStringExtra("redirectUrl").contains("/snap-app-task/mobile/oauth/callback?code="));
        // The password handed back is the one saved at login, since nothing was typed on this
        // screen.
        assertEquals("ls123456", result.getStringExtra("password"));

        Activity settings = SessionTest.openSettings(tabs);
        settings.findViewById(R.id.logout).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnOk).performClick();
        assertTrue(Host.next(settings, 10000) instanceof LoginActivity);
        // The same intent is reused, so only the logout differs from the first sign-on.
        Activity again = Robolectric.buildActivity(OauthActivity.class, fromTask).setup().get();
        assertTrue(again.findViewById(R.id.edt_username).isShown());
    }

    /**
     * The list holds the other suite apps; tapping one that is not installed shows a toast, and
     * tapping an installed one starts it with a callback address.
     */
    @Test
    public void appListSignsMeOnToAnInstalledSiblingOnly() {
        assertTrue(Host.login("lisi", "ls123456") != null);
        // Only the task package is made installed; the disk app stays unknown to the package
        // manager.
        installed("com.neusoft.snaptask");
        Activity more = Robolectric.buildActivity(MoreAppsActivity.class).setup().get();
        ListView list = (ListView) more.findViewById(R.id.applist);
        assertEquals(2, list.getAdapter().getCount()); // the others of the suite: task and disk
        // Laying the list out at 480x800 makes its rows exist as child views, which visibleTexts
        // and getChildAt need.
        list.layout(0, 0, 480, 800);
        assertEquals("[任务, 网盘]", Host.visibleTexts(list).toString());

        list.getChildAt(1).performClick(); // the disk app is not installed
        // The toast text is the app's noapp string resource.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.noapp), ShadowToast.getTextOfLatestToast());

        list.getChildAt(0).performClick();
        Intent[] started = new Intent[1];
        // The hand-off happens after the server issues a code, so the started intent is polled for
        // up to 5000 ms.
        assertTrue(Host.waitFor(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null, 5000));
        assertEquals("com.neusoft.snaptask", started[0].getComponent().getPackageName());
        assertTrue(started[0].getStringExtra("redirectUrl").contains("/snap-app-task/mobile/oauth/callback?code="));
    }

    /**
     * Registers a MainActivity with a MAIN/LAUNCHER filter for the package, so package-manager
     * queries find it as an installed, launchable app.
     */
    private static void installed(String packageName) {
        ComponentName main = new ComponentName(packageName, packageName + ".MainActivity");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(main, launcher);
    }
}
