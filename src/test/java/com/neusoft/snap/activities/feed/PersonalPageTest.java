package com.neusoft.snap.activities.feed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ListView;
import android.widget.TextView;

import com.neusoft.snap.Host;
import com.neusoft.snap.R;
import com.neusoft.snap.activities.notification.NotificationActivityTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URLEncoder;

/** A person's home page, reached from their post in the feed: profile, counts, posts, follow, fans, groups. */
@RunWith(RobolectricTestRunner.class)
public class PersonalPageTest {

    /** wangwu posts; lisi opens the feed from the "me" tab and taps the author of the newest post. */
    static Activity wangwusPage() throws Exception {
        NotificationActivityTest.as("u1003", "/co/mobile/microblog/ordinary/publish?scopeId=open&content="
                + URLEncoder.encode("周报已交", "UTF-8"));
        Activity feeds = FeedJobsTest.feedList();
        ListView list = (ListView) feeds.findViewById(R.id.PullListFeed);
        assertTrue(Host.waitFor(() -> Host.visibleTexts(list).contains("周报已交"), 5000));
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i).findViewById(R.id.userLout) != null) {
                list.getChildAt(i).findViewById(R.id.userLout).performClick();
                break;
            }
        }
        Activity page = Host.next(feeds, 3000);
        assertTrue(page instanceof PersonalHomePageActivity);
        return page;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void homePageShowsProfileCountsAndPostsAndFollowingCountsAFan() throws Exception {
        Activity page = wangwusPage();
        assertTrue(Host.waitFor(() -> Host.visibleTexts(page).contains("周报已交"), 5000));
        assertEquals("wangwu", text(page, R.id.head_text));
        assertEquals("专员", text(page, R.id.personal_text_info));
        assertEquals("1", text(page, R.id.dt_count_txt));
        assertEquals("0", text(page, R.id.fs_count_txt));

        page.findViewById(R.id.personal_zhan_img).performClick();
        assertTrue(Host.waitFor(() -> "1".equals(text(page, R.id.fs_count_txt)), 5000));
        assertTrue(Host.server().store.followsOf("u1002").contains("u1003"));

        page.findViewById(R.id.personal_zhan_img).performClick();
        assertTrue(Host.waitFor(() -> "0".equals(text(page, R.id.fs_count_txt)), 5000));
        assertFalse(Host.server().store.followsOf("u1002").contains("u1003"));
    }
}
