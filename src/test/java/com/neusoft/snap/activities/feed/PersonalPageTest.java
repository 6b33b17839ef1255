/*
 * Reaches wangwu's personal home page: u1003 publishes a post, lisi opens the feed, and the test
 * taps the user area of the first visible row that has one. From that page the tests exercise
 * following and unfollowing with the fan count, the fans, follows and groups lists with their row
 * buttons, and a post's detail screen. settled waits until the title, post count, post list
 * adapter and the private relation field are all set, so later taps act on a fully loaded page.
 * Intents started from list screens are read from the application's shadow.
 */
package com.neusoft.snap.activities.feed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.neusoft.snap.Host;
import com.neusoft.snap.R;
import com.neusoft.snap.activities.notification.NotificationActivityTest;

import com.neusoft.snap.activities.group.GroupHomePageActivity;
import com.neusoft.snap.db.dao.ContactsDao;
import com.neusoft.snap.activities.im.ChatActivity;
import com.neusoft.snap.utils.TimeUtil;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URLEncoder;

/** A person's home page, reached from their post in the feed: profile, counts, posts, follow, fans, groups. */
@RunWith(RobolectricTestRunner.class)
public class PersonalPageTest {

    /** wangwu posts; lisi opens the feed from the "me" tab and taps the author of the newest post. */
    static Activity wangwusPage() throws Exception {
        return wangwusPage("");
    }

    /** The same, the post published with more parameters (a picture, a place). */
    static Activity wangwusPage(String more) throws Exception {
        // more goes into the query before the content, so callers can add publish parameters such
        // as imageId or positionDes. The content is URL-encoded because it is not ASCII.
        NotificationActivityTest.as("u1003", "/co/mobile/microblog/ordinary/publish?scopeId=open" + more + "&content="
                + URLEncoder.encode("周报已交", "UTF-8"));
        Activity feeds = FeedJobsTest.feedList();
        ListView list = (ListView) feeds.findViewById(R.id.PullListFeed);
        assertTrue(Host.waitFor(() -> Host.visibleTexts(list).contains("周报已交"), 5000));
        // Taps the user area of the first visible row that has one. The newest post is expected
        // there, and the next screen must be a PersonalHomePageActivity.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i).findViewById(R.id.userLout) != null) {
                list.getChildAt(i).findViewById(R.id.userLout).performClick();
                break;
            }
        }
        Activity page = Host.next(feeds, 3000);
        assertTrue(page instanceof PersonalHomePageActivity);
        settled(page, "wangwu");
        return page;
    }

    /** Opens a list from the page and waits until it shows the name. */
    private static Activity list(Activity page, int button, String name) {
        page.findViewById(button).performClick();
        Activity list = Host.next(page, 3000);
        assertTrue(Host.waitFor(() -> Host.visibleTexts(list).contains(name), 5000));
        return list;
    }

    /** The row of the list that shows the name. */
    private static View row(Activity list, String name) {
        // The fans screen has its own list id. Any other screen passed in, such as the follows or
        // groups list, is searched under groups_list_view.
        ListView lv = (ListView) list.findViewById(list instanceof PersonalFansActivity ? R.id.fans_list_view : R.id.groups_list_view);
        // Only attached children are searched, so the row must be on screen. If no row matches,
        // the test fails.
        for (int i = 0; i < lv.getChildCount(); i++) {
            if (Host.visibleTexts(lv.getChildAt(i)).contains(name)) {
                return lv.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + name);
    }

    private static Intent started(Activity a) {
        // Takes the next intent started anywhere in the application, whichever context started it.
        return shadowOf(a.getApplication()).getNextStartedActivity();
    }

    @Test
    public void fansCanBeCalledTextedMailedChattedAndVisited() throws Exception {
        Activity page = wangwusPage();
        // The result is ignored: this only lets the fan count settle at 0 before the follow.
        Host.waitFor(() -> "0".equals(text(page, R.id.fs_count_txt)), 5000);
        // Tapping the follow icon makes lisi a fan, so the count becomes 1 and lisi appears in the
        // fans list.
        page.findViewById(R.id.personal_zhan_img).performClick();
        assertTrue(Host.waitFor(() -> "1".equals(text(page, R.id.fs_count_txt)), 5000));
        Activity fans = list(page, R.id.fs_layout1, "lisi");
        View me = row(fans, "lisi");

        // Each row button starts one intent, checked in turn: an SMS, a mail, a dial after
        // confirming in the dialog, and a chat carrying lisi's id u1002.
        me.findViewById(R.id.message).performClick();
        Intent sms = started(fans);
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:13800000002", sms.getDataString());
        me.findViewById(R.id.email).performClick();
        assertEquals("mailto:lisi@snap.example", started(fans).getDataString());
        me.findViewById(R.id.phone).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_call).performClick();
        Intent dial = started(fans);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:13800000002", dial.getDataString());
        me.findViewById(R.id.arrow).performClick();
        Intent chat = started(fans);
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("u1002", chat.getStringExtra("userId"));

        // Tapping the row itself opens lisi's own page, titled with the myself string. On that
        // page the follow icon is not shown.
        me.performClick();
        Activity mine = Host.next(fans, 3000);
        settled(mine, mine.getString(R.string.myself));
        assertFalse(mine.findViewById(R.id.personal_zhan_img).isShown());
    }

    @Test
    public void followingSomeoneFromAFollowsList() throws Exception {
        // wangwu follows zhaoliu first, so zhaoliu appears in wangwu's follows list.
        NotificationActivityTest.as("u1003", "/co/mobile/relation/follow?targetId=u1004&type=user");
        Activity page = wangwusPage();
        Activity follows = list(page, R.id.gz_layout1, "zhaoliu");
        row(follows, "zhaoliu").findViewById(R.id.attention).performClick();
        assertTrue(Host.waitFor(() -> Host.server().store.followsOf("u1002").contains("u1004"), 5000));
    }

    @Test
    public void followingAFanMarksTheCachedContactFollowed() throws Exception {
        // zhaoliu follows wangwu, so zhaoliu is among wangwu's fans.
        NotificationActivityTest.as("u1004", "/co/mobile/relation/follow?targetId=u1003&type=user");
        Activity page = wangwusPage();
        // lisi's cached contacts hold zhaoliu, not followed, as the contacts tab saves them
        ContactsDao contacts = new ContactsDao(page);
        contacts.add("u1004", "zhaoliu", "0", "总监", "13800000004", "女", "zhaoliu@snap.example", "", "", "Z");
        Activity fans = list(page, R.id.fs_layout1, "zhaoliu");
        row(fans, "zhaoliu").findViewById(R.id.attention).performClick();
        assertTrue(Host.waitFor(() -> Host.server().store.followsOf("u1002").contains("u1004"), 5000));
        // After the follow, the cached contact's relation must change from "0" to "1".
        assertTrue(Host.waitFor(() -> "1".equals(contacts.getContactsInfoVO("u1004").getRelation()), 5000));
    }

    @Test
    public void theGroupsSomeoneJoinedLeadToTheGroupPage() throws Exception {
        Activity page = wangwusPage();
        Activity groups = list(page, R.id.qz_layout1, "读书会");
        row(groups, "读书会").performClick();
        Activity group = Host.next(groups, 5000);
        assertTrue(group instanceof GroupHomePageActivity);
        assertEquals("g2", group.getIntent().getStringExtra("groupId"));
    }

    private static View post(Activity page, String content) {
        ListView lv = (ListView) page.findViewById(R.id.listview);
        for (int i = 0; i < lv.getChildCount(); i++) {
            // Only rows that have a favor area count as posts. Any other row is skipped, and null
            // means no post row shows the content.
            if (lv.getChildAt(i).findViewById(R.id.favorLout) != null && Host.visibleTexts(lv.getChildAt(i)).contains(content)) {
                return lv.getChildAt(i);
            }
        }
        return null;
    }

    @Test
    public void aPostOpensInFullWithItsTimePicturePlaceAndScope() throws Exception {
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        // A 64×48 PNG is stored as img-desk before publishing, so the post's imageId points to
        // real bytes that the detail screen must load into its image view.
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(64, 48, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", png);
        Host.server().store.images.put("img-desk", png.toByteArray());
        Activity page = wangwusPage("&imageId=img-desk&positionDes=" + URLEncoder.encode("国贸大厦", "UTF-8"));
        assertTrue(Host.waitFor(() -> post(page, "周报已交") != null, 5000));
        post(page, "周报已交").performClick();
        Activity detail = Host.next(page, 3000);
        assertTrue(detail instanceof FeedDetailActivity);
        assertTrue(Host.waitFor(() -> "周报已交".equals(text(detail, R.id.feed_detail_content)), 5000));
        assertEquals("wangwu", text(detail, R.id.feed_detail_user_name));
        // The shown time must equal the stored post's createTime formatted by TimeUtil.fomateTime.
        assertEquals(TimeUtil.fomateTime((Long) Host.server().store.feeds.get(0).get("createTime")), text(detail, R.id.feed_detail_time));
        assertEquals("国贸大厦", text(detail, R.id.feed_detail_place));
        assertEquals("公开", text(detail, R.id.feed_detail_scope));
        ImageView picture = (ImageView) detail.findViewById(R.id.feed_detail_img);
        assertTrue(Host.waitFor(() -> picture.isShown() && picture.getDrawable() != null, 5000));
    }

    @Test
    public void aPostGoneMeanwhileIsSaidSoAndItsScreenCloses() throws Exception {
        Activity page = wangwusPage();
        assertTrue(Host.waitFor(() -> post(page, "周报已交") != null, 5000));
        // Removes the post on the server while holding the store's monitor, after the page has
        // already listed it. Opening the post then finds nothing.
        synchronized (Host.server().store) {
            Host.server().store.feeds.clear();
        }
        post(page, "周报已交").performClick();
        Activity detail = Host.next(page, 3000);
        // The detail screen must finish itself and toast the deleted-post message.
        assertTrue(Host.waitFor(detail::isFinishing, 5000));
        assertEquals(detail.getString(R.string.feed_detail_deleted), ShadowToast.getTextOfLatestToast());
    }

    /** Waits until the page has its profile, counts and posts, so no answer is left in flight. */
    private static void settled(Activity page, String title) {
        assertTrue(Host.waitFor(() -> title.equals(text(page, R.id.head_text)) && !text(page, R.id.dt_count_txt).isEmpty()
                && ((ListView) page.findViewById(R.id.listview)).getAdapter() != null && relationKnown(page), 5000));
    }

    /** The follow button acts only once the page knows the relation, which nothing on screen shows. */
    private static boolean relationKnown(Activity page) throws Exception {
        // Reads the private field relation by reflection. null means the relation has not been
        // received yet.
        java.lang.reflect.Field relation = PersonalHomePageActivity.class.getDeclaredField("relation");
        relation.setAccessible(true);
        return relation.get(page) != null;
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

        // Following makes the fan count 1 and adds u1003 to u1002's follows. The second tap below
        // undoes both.
        page.findViewById(R.id.personal_zhan_img).performClick();
        assertTrue(Host.waitFor(() -> "1".equals(text(page, R.id.fs_count_txt)), 5000));
        assertTrue(Host.server().store.followsOf("u1002").contains("u1003"));

        page.findViewById(R.id.personal_zhan_img).performClick();
        assertTrue(Host.waitFor(() -> "0".equals(text(page, R.id.fs_count_txt)), 5000));
        assertFalse(Host.server().store.followsOf("u1002").contains("u1003"));
    }
}
