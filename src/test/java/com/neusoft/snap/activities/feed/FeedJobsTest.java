/*
 * Drives the feed screens end to end against the stub server reached through Host. Each test logs
 * in as lisi, opens the feed list and then either publishes from the release screen (with a place,
 * a scope, a photo or a mention) or switches and pages through the whole, followed and favorite
 * feeds. Static helpers find views by their text, answer location and geocoder lookups with fixed
 * places, pick rows from dialogs and deliver a child screen's result back to its caller. Outcomes
 * are checked in Host.server().store. Places.around is static and shared between tests, so each
 * test that installs that shadow sets it first.
 */
package com.neusoft.snap.activities.feed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.neusoft.snap.Host;
import com.neusoft.snap.R;
import com.neusoft.snap.activities.Gallery;
import com.neusoft.snap.activities.notification.NotificationActivityTest;
import com.neusoft.snap.fragments.ContactsJobsTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowGeocoder;
import org.robolectric.shadows.ShadowToast;

import android.content.Context;
import android.location.Geocoder;

import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import android.net.Uri;
import android.provider.MediaStore;


import java.io.FileInputStream;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import stubserver.StubServer;

/** The feed from the "me" tab: publishing with a place and a scope, reading it back, and paging through the feeds. */
@RunWith(RobolectricTestRunner.class)
public class FeedJobsTest {

    @Before
    public void storageIsThere() {
        // Every test starts with external storage mounted. withoutStorageBackClosesAnEmptyPost
        // removes it only after the feed list has opened.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    public static Activity feedList() {
        // Logs in, taps the settings tab and then the feed entry. The next screen must be a
        // FeedListActivity within three seconds. Other test classes reuse this helper as their way
        // into the feed.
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
        // Gives the caller the callee's result code and result intent, matched to the request by
        // the intent that started the callee. The wait on a condition that never holds simply lets
        // its 100 ms timeout pass, so the caller can react before the test goes on.
        shadowOf(caller).receiveResult(callee.getIntent(), shadowOf(callee).getResultCode(), shadowOf(callee).getResultIntent());
        Host.waitFor(() -> false, 100);
    }

    /**
     * Depth-first search, parent before children, for the first TextView whose whole text equals
     * the given text and which is shown. Returns null if nothing matches. Because of the isShown
     * check, a label inside a hidden layout is never returned.
     */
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

    /** Whether the view or one inside it reads the text, shown or not (list rows are not attached). */
    static boolean hasText(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
            return true;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (hasText(((ViewGroup) v).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static void press(Activity a, String text) {
        View v = withText(a.getWindow().getDecorView(), text);
        // On failure, the message lists the screen's visible texts, which shows what was there
        // instead.
        assertTrue("no " + text + " in " + Host.visibleTexts(a), v != null);
        v.performClick();
    }

    /** The device's geocoder: the places around any point. */
    @Implements(Geocoder.class)
    public static class Places {
        /**
         * The same list is returned for every point and every max, whatever the arguments. The
         * field is static and outlives a single test.
         */
        static List<Address> around = new ArrayList<Address>();

        @Implementation
        protected static boolean isPresent() {
            // Reports a geocoder as present, so a caller that checks isPresent goes on to ask for
            // addresses.
            return true;
        }

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int max) {
            return around;
        }
    }

    private static Address place(String name, double lat, double lng) {
        Address a = new Address(Locale.CHINA);
        a.setFeatureName(name);
        a.setLatitude(lat);
        a.setLongitude(lng);
        return a;
    }

    private static void deviceIsAt(double lat, double lng) {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // Enables the GPS provider and gives it a last known fix at the given point, stamped with
        // the current time, for the screen's location lookup to find.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(lat);
        here.setLongitude(lng);
        here.setTime(System.currentTimeMillis());
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
    }

    /** Waits for the newest dialog's list to offer the text, and picks that row. */
    private static void pick(String text) {
        // A one-element array lets the lambda pass the matching row index out to the code after
        // the wait.
        final int[] at = {-1};
        assertTrue("no " + text, Host.waitFor(() -> {
            ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.positionlistview);
            for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
                // Each row view is built fresh from the adapter rather than taken from the list's
                // children, because such rows are not attached. That is why hasText ignores
                // visibility here.
                if (hasText(list.getAdapter().getView(i, null, list), text)) {
                    at[0] = i;
                    return true;
                }
            }
            return false;
        }, 5000));
        ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.positionlistview);
        // performItemClick with the row view and its position fires the list's item click listener
        // as a tap would.
        list.performItemClick(list.getAdapter().getView(at[0], null, list), at[0], at[0]);
    }

    @Test
    @Config(shadows = Places.class)
    public void aPostCarriesANearbyPlaceAndIsSeenByOneDepartmentOnly() {
        // The device and the second place share the latitude 39.9087, so the latitude string
        // asserted on the stored post at the end matches this point.
        deviceIsAt(39.9087, 116.3975);
        Places.around = Arrays.asList(place("国贸大厦", 39.9088, 116.4606), place("天安门", 39.9087, 116.3975));
        Activity feeds = feedList();
        // The title bar's right button opens the release screen.
        feeds.findViewById(R.id.headRightBtn).performClick();
        Activity release = next(feeds);
        press(release, "位置");
        pick("天安门");
        assertEquals("天安门", ((TextView) release.findViewById(R.id.releaseposition)).getText().toString());

        press(release, "谁可以看");
        // The scope is chosen on a separate screen: pick a department from its dialog, press 完成,
        // then deliver the result back so the release screen shows the department's name.
        Activity scope = next(release);
        assertTrue(scope instanceof GetTrendsPositionActivity);
        press(scope, "部门");
        pick("技术部");
        press(scope, "完成");
        handBack(release, scope);
        assertEquals("技术部", ((TextView) release.findViewById(R.id.fasongweizhi)).getText().toString());

        ((EditText) release.findViewById(R.id.releasetrendsedittext)).setText("部门聚餐");
        press(release, "发送");
        assertTrue(Host.waitFor(release::isFinishing, 5000));
        Map<String, Object> post = Host.server().store.feeds.get(0);
        // The post's scope must be lisi's own department id as the store holds it for u1002, not a
        // hardcoded value. Its position must carry the picked place's name and latitude.
        assertEquals(Host.server().store.users.get("u1002").get("deptId"), post.get("scopeId"));
        assertEquals("天安门", ((Map<?, ?>) post.get("position")).get("positionDes"));
        assertEquals("39.9087", ((Map<?, ?>) post.get("position")).get("latitude"));
    }

    @Test
    @Config(shadows = Places.class)
    public void anEmptyPostIsRefusedAndNoPlaceFoundIsSaid() {
        // With Places.around empty, the geocoder finds nothing near this point.
        deviceIsAt(0, 0);
        Places.around = new ArrayList<Address>();
        Activity feeds = feedList();
        feeds.findViewById(R.id.headRightBtn).performClick();
        Activity release = next(feeds);
        // Sending with no text must only toast the empty-content message and leave the screen
        // open.
        press(release, "发送");
        assertEquals(release.getString(R.string.sendcontentconnotbenull), ShadowToast.getTextOfLatestToast());
        assertFalse(release.isFinishing());

        press(release, "位置");
        // With no places found, the screen must toast the position error and close its dialog.
        // Nothing may have been stored on the server.
        assertTrue(Host.waitFor(() -> release.getString(R.string.neterrtogetposition).equals(ShadowToast.getTextOfLatestToast()), 5000));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(Host.server().store.feeds.isEmpty());
    }

    @Test
    public void withoutStorageBackClosesAnEmptyPost() {
        Activity feeds = feedList();
        // Storage is removed only now, so the release screen starts without it. Back must still
        // finish the screen.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        feeds.findViewById(R.id.headRightBtn).performClick();
        Activity release = next(feeds);
        release.onBackPressed();
        assertTrue(release.isFinishing());
    }

    @Test
    public void aPostCarriesAPhotoFromTheGallery() throws Exception {
        // Writes a real 64×48 JPEG into the app's files directory. Both Gallery.provide and the
        // stream registered for the picked URI point at this file, so the width 64 stored with the
        // post shows the picture was actually read.
        File photo = new File(RuntimeEnvironment.getApplication().getFilesDir(), "desk.jpg");
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(64, 48, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", photo);
        Gallery.provide(photo.getPath());
        Uri picked = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "7");
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(picked, new FileInputStream(photo));

        Activity feeds = feedList();
        feeds.findViewById(R.id.headRightBtn).performClick();
        Activity release = next(feeds);
        press(release, "图片");
        press(release, "相册");
        Intent pick = shadowOf(release).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // Answers the ACTION_PICK the way a gallery app would: RESULT_OK, with the picked URI as
        // data.
        shadowOf(release).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        ((EditText) release.findViewById(R.id.releasetrendsedittext)).setText("工位新貌");
        press(release, "发送");
        assertTrue(Host.waitFor(release::isFinishing, 5000));
        Map<?, ?> image = (Map<?, ?>) Host.server().store.feeds.get(0).get("image");
        assertEquals("64", String.valueOf(image.get("imageWidth")));
        assertTrue(Host.server().store.images.containsKey(image.get("imageId")));
    }

    @Test
    public void aPostCarriesAPhotoFromTheCamera() throws Exception {
        // No gallery path is provided here, so the picture can only come from the camera's output.
        Gallery.provide(null);
        Activity feeds = feedList();
        feeds.findViewById(R.id.headRightBtn).performClick();
        Activity release = next(feeds);
        press(release, "图片");
        press(release, "拍照");
        Intent camera = shadowOf(release).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // the camera app's part: the shot goes where the app asked for it
        Uri shot = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // A 48×64 image, so the stored width 48 distinguishes this shot from the 64-wide gallery
        // picture.
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(48, 64, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", new File(shot.getPath()));
        // The camera returns an empty intent. The screen must find the picture at the EXTRA_OUTPUT
        // location it chose itself.
        shadowOf(release).receiveResult(camera, Activity.RESULT_OK, new Intent());
        ((EditText) release.findViewById(R.id.releasetrendsedittext)).setText("现场照片");
        press(release, "发送");
        assertTrue(Host.waitFor(release::isFinishing, 5000));
        Map<?, ?> image = (Map<?, ?>) Host.server().store.feeds.get(0).get("image");
        assertEquals("48", String.valueOf(image.get("imageWidth")));
        assertTrue(Host.server().store.images.containsKey(image.get("imageId")));
    }

    @Test
    public void mentioningAColleagueInsertsThemIntoThePost() {
        Activity feeds = feedList();
        feeds.findViewById(R.id.headRightBtn).performClick();
        Activity release = next(feeds);
        press(release, "@某人");
        Activity contacts = next(release);
        ListView list = (ListView) contacts.findViewById(R.id.contacts_list);
        final int[] at = {-1};
        // Rows are built from the adapter and searched until one reads zhangsan. Tapping it must
        // finish the contacts screen at once. Delivering its result back then inserts @u1001 into
        // the post text.
        assertTrue(Host.waitFor(() -> {
            for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
                if (hasText(list.getAdapter().getView(i, null, list), "zhangsan")) {
                    at[0] = i;
                    return true;
                }
            }
            return false;
        }, 5000));
        list.performItemClick(list.getAdapter().getView(at[0], null, list), at[0], at[0]);
        assertTrue(contacts.isFinishing());
        handBack(release, contacts);
        assertTrue(((EditText) release.findViewById(R.id.releasetrendsedittext)).getText().toString().contains("@u1001"));
    }

    @Test
    public void theFollowedTabShowsOnlyPeopleIFollowAndADepartmentsPostsOnlyItsMembers() throws Exception {
        // Seeds the store by calling the server as other users: u1003 posts openly and to d12,
        // u1001 posts to d11, u1004 posts openly, and lisi (u1002) follows u1003.
        NotificationActivityTest.as("u1003", "/co/mobile/microblog/ordinary/publish?scopeId=open&content=wangwu-post");
        NotificationActivityTest.as("u1001", "/co/mobile/microblog/ordinary/publish?scopeId=d11&content=tech-post");
        NotificationActivityTest.as("u1003", "/co/mobile/microblog/ordinary/publish?scopeId=d12&content=market-post");
        NotificationActivityTest.as("u1004", "/co/mobile/microblog/ordinary/publish?scopeId=open&content=zhaoliu-post");
        NotificationActivityTest.as("u1002", "/co/mobile/relation/follow?targetId=u1003&type=user");
        Activity feeds = feedList(); // lisi, of 技术部 (d11): 市场部's (d12) post is not hers to see, 技术部's is
        assertTrue(Host.waitFor(() -> Host.visibleTexts(feeds).contains("zhaoliu-post"), 5000));
        assertFalse(Host.visibleTexts(feeds).contains("market-post"));
        assertTrue(Host.visibleTexts(feeds).contains("tech-post"));
        // The title panel offers the feeds. Choosing the followed feed must drop u1004's open
        // post, keep u1003's, still hide the d12 post, and show the followed feed's name as the
        // title.
        feeds.findViewById(R.id.headMidLayout).performClick();
        feeds.findViewById(R.id.focusFeedTxt).performClick();
        assertTrue(Host.waitFor(() -> !Host.visibleTexts(feeds).contains("zhaoliu-post"), 5000));
        assertTrue(Host.visibleTexts(feeds).contains("wangwu-post"));
        assertFalse(Host.visibleTexts(feeds).contains("market-post"));
        assertEquals(feeds.getString(R.string.focus_feed), ((TextView) feeds.findViewById(R.id.headMidTxt)).getText().toString());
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
        // The release screen finishes with result code -10. Delivering that result to the feed
        // list is what makes the new text appear there.
        assertEquals(-10, shadowOf(release).getResultCode());
        handBack(feeds, release);
        assertTrue(Host.waitFor(() -> Host.visibleTexts(feeds).contains("今天上线了"), 5000));
        Map<String, Object> post = Host.server().store.feeds.get(0);
        assertEquals("u1002", post.get("userId"));
        // A post sent without choosing a scope is stored as open, under u1002.
        assertEquals("open", post.get("scopeId"));
    }

    /** An open post by lisi, the newest; she keeps it among her favorites when kept. */
    @SuppressWarnings("unchecked")
    private static void post(String content, boolean kept) throws Exception {
        // Publishes through the server, so the post is appended last to the store's feeds. If
        // kept, u1002 is added to that entry's favoriters set.
        NotificationActivityTest.as("u1002", "/co/mobile/microblog/ordinary/publish?scopeId=open&content=" + content);
        List<Map<String, Object>> feeds = Host.server().store.feeds;
        if (kept) {
            ((Set<String>) feeds.get(feeds.size() - 1).get("favoriters")).add("u1002");
        }
    }

    /** Opens the panel under the title and picks a feed from it. */
    private static void pickFeed(Activity feeds, int feed) {
        feeds.findViewById(R.id.headMidLayout).performClick();
        feeds.findViewById(feed).performClick();
    }

    /** The posts the feed list holds. */
    private static int posts(ListView list) {
        // getCount includes header and footer views, so subtracting them leaves the post rows. For
        // example, 10 posts with one header and one footer give a count of 12, which yields 10.
        return list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    /** A finger pushing the list up, slowly so it does not fling, until its end shows: that asks for the next page. */
    private static void toTheEnd(ListView list) {
        // Makes up to 30 swipes. Each swipe waits for layout to settle, presses at three quarters
        // of the height and moves up one twentieth of the height per step for ten steps, one
        // second apart, ending at one quarter. For h = 800 that is 600, 560, … 200. The long gaps
        // keep the velocity near zero, so no fling starts. The loop stops as soon as the last
        // position is visible.
        for (int i = 0; i < 30; i++) {
            Host.waitFor(() -> !list.isLayoutRequested(), 2000);
            int h = list.getHeight();
            long t = SystemClock.uptimeMillis();
            list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, h * 3 / 4, 0));
            for (int k = 1; k <= 10; k++) {
                list.dispatchTouchEvent(MotionEvent.obtain(t, t + k * 1000, MotionEvent.ACTION_MOVE, 100, h * 3 / 4 - k * h / 20, 0));
            }
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + 11000, MotionEvent.ACTION_UP, 100, h / 4, 0));
            if (list.getLastVisiblePosition() == list.getCount() - 1) {
                return;
            }
        }
    }

    /** Picks the favorites and waits for their first page to replace the whole feed's. */
    private static ListView favorites(Activity feeds) {
        ListView list = (ListView) feeds.findViewById(R.id.PullListFeed);
        // The whole feed must first show the unkept post news. After favorites are picked, news
        // must disappear, and the first favorites page must hold exactly ten of the fifteen kept
        // posts.
        assertTrue(Host.waitFor(() -> ContactsJobsTest.rows(list).contains("news"), 5000));
        pickFeed(feeds, R.id.favoriteFeedTxt);
        assertTrue(Host.waitFor(() -> !ContactsJobsTest.rows(list).contains("news"), 5000));
        assertEquals(10, posts(list));
        return list;
    }

    /** Fifteen kept posts and a newer one not kept, so the favorites' first page differs from the whole feed's. */
    private static Activity keptPostsAndNews() throws Exception {
        // Fifteen kept posts make a first page of ten and a last page of five, as the assertions
        // on 10 and 15 require.
        for (int i = 1; i <= 15; i++) {
            post("kept-" + i, true);
        }
        post("news", false);
        return feedList();
    }

    @Test
    public void afterTheLastPageOfOneFeedAnotherFeedStillLoadsMore() throws Exception {
        for (int i = 1; i <= 15; i++) {
            post("post-" + i, false);
        }
        Activity feeds = feedList();
        ListView list = (ListView) feeds.findViewById(R.id.PullListFeed);
        // The first page holds ten of the fifteen posts. Scrolling to the end must fetch the
        // remaining five.
        assertTrue(Host.waitFor(() -> posts(list) == 10, 5000));
        toTheEnd(list);
        assertTrue(Host.waitFor(() -> posts(list) == 15, 5000)); // five: the last page
        pickFeed(feeds, R.id.focusFeedTxt); // her own posts are in the followed feed too
        assertTrue(Host.waitFor(() -> posts(list) == 10, 5000));
        toTheEnd(list);
        // The followed feed must page from its start again, 10 then 15, even though the previous
        // feed had already reached its last page.
        assertTrue(Host.waitFor(() -> posts(list) == 15, 5000));
    }

    @Test
    public void favoritesPickedAgainStartAtTheirFirstPage() throws Exception {
        Activity feeds = keptPostsAndNews();
        ListView list = favorites(feeds);
        toTheEnd(list);
        assertTrue(Host.waitFor(() -> posts(list) == 15, 5000));
        // Favorites have been paged to 15. Going to the whole feed and back must restart favorites
        // at the first page: ten posts, including the newest kept one, kept-15.
        pickFeed(feeds, R.id.allFeedTxt);
        assertTrue(Host.waitFor(() -> ContactsJobsTest.rows(list).contains("news"), 5000));
        pickFeed(feeds, R.id.favoriteFeedTxt);
        assertTrue(Host.waitFor(() -> !ContactsJobsTest.rows(list).contains("news"), 5000));
        assertTrue(ContactsJobsTest.rows(list).contains("kept-15"));
        assertEquals(10, posts(list));
    }

    @Test
    public void aFavoritesPageThatFailedIsAskedForAgain() throws Exception {
        Activity feeds = keptPostsAndNews();
        ListView list = favorites(feeds);
        String path = "/co/mobile/feed/favorite";
        // Holds on to the real route so the finally block restores it even if the assertion fails.
        // Until then, the path answers with Host.OUTAGE.
        StubServer.Route kept = Host.server().route(path);
        Host.server().on(path, Host.OUTAGE);
        try {
            toTheEnd(list);
            assertTrue(Host.waitFor(() -> feeds.getString(R.string.failure).equals(ShadowToast.getTextOfLatestToast()), 5000));
        } finally {
            Host.server().on(path, kept);
        }
        // With the route restored, the second page that failed must be asked for again. It brings
        // the five oldest posts, including kept-1.
        toTheEnd(list);
        assertTrue(Host.waitFor(() -> posts(list) == 15, 5000));
        assertTrue(ContactsJobsTest.rows(list).contains("kept-1"));
    }

    @Test
    public void aFeedThatFailsAfterTheScreenIsLeftShowsNothing() {
        Activity main = Host.login("lisi", "ls123456");
        String path = "/co/mobile/feed/all/former";
        StubServer.Route all = Host.server().route(path);
        // The stubbed route blocks on this latch (for at most ten seconds) before answering with
        // the outage. The failure therefore arrives only after the screen has been left and
        // destroyed.
        CountDownLatch left = new CountDownLatch(1);
        Host.server().on(path, call -> {
            left.await(10, TimeUnit.SECONDS);
            return Host.OUTAGE.handle(call);
        });
        try {
            main.findViewById(R.id.btn_setting).performClick();
            main.findViewById(R.id.feed_apps).performClick();
            // The intent is taken from the application's shadow and built into a controller by
            // hand, so the test can drive pause, stop and destroy itself.
            ActivityController<FeedListActivity> screen = Robolectric.buildActivity(FeedListActivity.class,
                    shadowOf(main.getApplication()).getNextStartedActivity()).setup();
            View loading = screen.get().findViewById(R.id.progress_bar);
            assertTrue(Host.waitFor(loading::isShown, 5000));
            screen.get().findViewById(R.id.feed_back_btn).performClick(); // she leaves while the feed loads
            screen.pause().stop().destroy(); // the host's part: the finished screen ends
            left.countDown();
            // The late failure may only hide the progress bar. It must show no toast for a screen
            // that is gone.
            assertTrue(Host.waitFor(() -> loading.getVisibility() == View.GONE, 5000));
            assertNull(ShadowToast.getLatestToast());
        } finally {
            left.countDown();
            Host.server().on(path, all);
        }
    }
}
