/*
 * Checks that web and native app screens load the expected URL and carry the right session, each
 * hosted in CommonFragmentActivity, which picks its fragment from the fragmentClassFullName extra.
 * host builds that activity directly from such an intent. loaded reads the last URL the WebView
 * was asked to load from its Robolectric shadow. Session checks look for a named cookie that
 * CookieManager holds for the page URL.
 */
package com.neusoft.snap.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.neusoft.nmaf.utils.ContactUtils;
import com.neusoft.snap.Host;
import com.neusoft.snap.R;
import com.neusoft.snap.activities.CommonFragmentActivity;
import com.neusoft.snap.activities.software.SoftwareActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * H5 and native apps and the software page, in the app's own WebView. The H5 page opens as the
 * work-message rows open it; the added-H5 and native-app screens, which nothing names, start from
 * the fragment host's intent as Android would deliver it.
 */
@RunWith(RobolectricTestRunner.class)
public class WebAppsTest {

    /**
     * The extras are merged after the fragment name, so an extra with the same key would overwrite
     * it. The condition never holds, so the call just waits 200 ms before returning.
     */
    private static Activity host(Activity from, Class<?> fragment, Intent extras) {
        Intent intent = new Intent(from, CommonFragmentActivity.class);
        intent.putExtra("fragmentClassFullName", fragment.getName());
        intent.putExtras(extras);
        Activity a = Robolectric.buildActivity(CommonFragmentActivity.class, intent).setup().get();
        Host.waitFor(() -> false, 200);
        return a;
    }

    private static String loaded(Activity a) {
        return shadowOf((WebView) a.findViewById(R.id.webview)).getLastLoadedUrl();
    }

    @Test
    public void h5PageOpensInTheAppWithMyMainSession() {
        Activity main = Host.login("lisi", "ls123456");
        String url = Host.server().base() + "/portal/h5/index.html?userId=u1002";
        // The H5 page opens through the same helper the work-message rows use, so Host.next sees
        // it as started from main.
        ContactUtils.openFragment(main, H5AppFragment.class, new Intent().putExtra("url", url));
        Activity page = Host.next(main, 3000);
        assertTrue(page instanceof CommonFragmentActivity);
        assertEquals(url, loaded(page));
        // The main session cookie must be set for the page's own URL.
        assertTrue(CookieManager.getInstance().getCookie(url).contains("SNAPSID="));
        page.findViewById(R.id.btnHome).performClick();
        assertTrue(page.isFinishing());
    }

    @Test
    public void addedH5AppShowsItsTitleAndCarriesTheImSession() {
        Activity main = Host.login("lisi", "ls123456");
        String url = Host.server().base() + "/snap-app-im/h5/app.html";
        // The added-H5 screen takes its header title from the title extra.
        Activity page = host(main, AddH5AppFragment.class, new Intent().putExtra("url", url).putExtra("title", "报销"));
        assertEquals(url, loaded(page));
        assertTrue(Host.visibleTexts(page).contains("报销"));
        assertTrue(CookieManager.getInstance().getCookie(url).contains("IMSID="));
        page.findViewById(com.neusoft.libuicustom.R.id.left_layout).performClick();
        assertTrue(page.isFinishing());
    }

    @Test
    public void nativeAppSignsInWithATokenAndItsRequestsRunAsMe() {
        Activity main = Host.login("lisi", "ls123456");
        Activity app = host(main, NativeAppFragment.class, new Intent());
        TextView result = (TextView) app.findViewById(R.id.tv_result);
        // Waits a second for the token sign-in to finish before the first request.
        Host.waitFor(() -> false, 1000);
        app.findViewById(R.id.btn_get_request).performClick();
        assertTrue(Host.waitFor(() -> result.getText().toString().contains("[get]requestTime"), 5000));
        // The GET reply names u1002, so the request ran under lisi's session.
        assertTrue(result.getText().toString().contains("u1002"));
        app.findViewById(R.id.btn_post_request).performClick();
        assertTrue(Host.waitFor(() -> result.getText().toString().contains("[post]requestTime"), 5000));
    }

    @Test
    public void nativeAppWithoutASessionSaysTheSignInFailed() {
        // A bare activity with no login, so the native app has no session to sign in with and
        // reports the failure in a toast.
        Activity caller = Robolectric.setupActivity(Activity.class);
        host(caller, NativeAppFragment.class, new Intent());
        assertTrue(Host.waitFor(() -> "授权失败啦".equals(ShadowToast.getTextOfLatestToast()), 5000));
    }

    @Test
    public void softwarePageLoadsForMeFromTheServer() {
        Activity main = Host.login("lisi", "ls123456");
        Activity page = Robolectric.buildActivity(SoftwareActivity.class, new Intent(main, SoftwareActivity.class)).setup().get();
        String url = loaded(page);
        // The software page builds its URL from the server base and the user id, and only this
        // prefix is checked.
        assertTrue(url, url.startsWith(Host.server().base() + "/mobile/spd_mobile/webapp/html/index/index.html?userid=u1002"));
    }
}
