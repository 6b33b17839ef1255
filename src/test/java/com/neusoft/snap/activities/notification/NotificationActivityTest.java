/*
 * Tests the notification screen after another user acts on the server. lisi logs in, and u1003
 * follows u1002 through a POST made with u1003's own session cookie. NotificationActivity is then
 * built straight from an intent. The test checks that the follower's entry shows in the default
 * list, disappears under the announcement tab and returns under the @me tab. It also checks that
 * tapping the entry starts PersonalHomePageActivity for u1003.
 */
package com.neusoft.snap.activities.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.neusoft.snap.Host;
import com.neusoft.snap.R;
import com.neusoft.snap.activities.feed.PersonalHomePageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * System notifications. The recent-chat row that opens them ("sysapp"/"notify") keeps no code in
 * the local recent table, so the screen starts from its manifest entry, as Android would.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationActivityTest {

    /** Another user acts through the stand-in server, as their own app would. */
    public static void as(String userId, String pathAndQuery) throws Exception {
        // The path is appended to the server base as is, with no separator added.
        HttpURLConnection c = (HttpURLConnection) new URL(Host.server().base() + pathAndQuery).openConnection();
        // A fresh SNAPSID session for userId makes the request act as that user rather than as the
        // logged-in app user.
        c.setRequestProperty("Cookie", "SNAPSID=" + Host.server().newSession(userId));
        c.setRequestMethod("POST");
        // getResponseCode sends the request; any status other than 200 fails the calling test.
        assertEquals(200, c.getResponseCode());
        // Closing the stream releases the connection. The 200 check above means getInputStream
        // will not throw for an error status.
        c.getInputStream().close();
    }

    @Test
    public void aFollowShowsUnderAllAndLettersNotUnderAnnouncements() throws Exception {
        Activity main = Host.login("lisi", "ls123456");
        // The follow happens before the screen is built, so its first load already includes the
        // notice.
        as("u1003", "/co/mobile/relation/follow?targetId=u1002&type=user");
        Activity notices = Robolectric.buildActivity(NotificationActivity.class,
                new Intent(main, NotificationActivity.class)).setup().get();
        ListView list = (ListView) notices.findViewById(R.id.noti_list_view);
        // waitFor's result is asserted, so the 5-second timeout becomes a test failure instead of
        // a silent pass.
        assertTrue(Host.waitFor(() -> Host.visibleTexts(list).toString().contains("wangwu"), 5000));
        assertTrue(Host.visibleTexts(list).toString().contains("关注了我"));

        notices.findViewById(R.id.noti_announcement).performClick();
        // Checks the whole activity's visible text, not just the list, so the name must be gone
        // from every visible view.
        assertTrue(Host.waitFor(() -> !Host.visibleTexts(notices).toString().contains("wangwu"), 5000));
        notices.findViewById(R.id.noti_atme).performClick();
        assertTrue(Host.waitFor(() -> Host.visibleTexts(notices).toString().contains("wangwu"), 5000));

        ListView again = (ListView) notices.findViewById(R.id.noti_list_view);
        // Index getHeaderViewsCount() skips header rows to reach the first data row. This assumes
        // the follow notice is listed first.
        again.getChildAt(again.getHeaderViewsCount()).performClick();
        // Robolectric records the started intent rather than launching it, so the target class and
        // the userId extra are read from the intent.
        Intent opened = shadowOf(notices).getNextStartedActivity();
        assertEquals(PersonalHomePageActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("u1003", opened.getStringExtra("userId"));
    }
}
