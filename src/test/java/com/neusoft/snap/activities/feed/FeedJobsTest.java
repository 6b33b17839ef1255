package com.neusoft.snap.activities.feed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.neusoft.snap.Host;
import com.neusoft.snap.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowGeocoder;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** The feed from the "me" tab: publishing with a place and a scope, and reading it back. */
@RunWith(RobolectricTestRunner.class)
public class FeedJobsTest {

    @Before
    public void storageIsThere() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    static Activity feedList() {
        Activity main = Host.login("lisi", "ls123456");
        main.findViewById(R.id.btn_setting).performClick();
        main.findViewById(R.id.feed_apps).performClick();
        Activity feeds = Host.next(main, 3000);
        assertTrue(feeds instanceof FeedListActivity);
        return feeds;
    }

    /** The next screen, with the intent that started it kept so its result can be handed back. */
    static Activity next(Activity from) {
        return Host.next(from, 3000);
    }

    static void handBack(Activity caller, Activity callee) {
        shadowOf(caller).receiveResult(callee.getIntent(), shadowOf(callee).getResultCode(), shadowOf(callee).getResultIntent());
        Host.waitFor(() -> false, 100);
    }

    static View withText(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString()) && root.isShown()) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = withText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static void press(Activity a, String text) {
        View v = withText(a.getWindow().getDecorView(), text);
        assertTrue("no " + text + " in " + Host.visibleTexts(a), v != null);
        v.performClick();
    }

    @Test
    public void publishingAPostShowsItAtTheTopOfTheFeed() {
        Activity feeds = feedList();
        feeds.findViewById(R.id.headRightBtn).performClick();
        Activity release = next(feeds);
        assertTrue(release instanceof ReleaseTrendsAxtivity);
        ((EditText) release.findViewById(R.id.releasetrendsedittext)).setText("今天上线了");
        press(release, "发送");
        assertTrue(Host.waitFor(release::isFinishing, 5000));
        assertEquals(-10, shadowOf(release).getResultCode());
        handBack(feeds, release);
        assertTrue(Host.waitFor(() -> Host.visibleTexts(feeds).contains("今天上线了"), 5000));
        Map<String, Object> post = Host.server().store.feeds.get(0);
        assertEquals("u1002", post.get("userId"));
        assertEquals("open", post.get("scopeId"));
    }
}
