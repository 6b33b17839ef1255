/*
 * Tests the contact screens by building each one from an intent after a login, then checking both
 * its rows and the requests that reach the server. PhoneBook answers contacts queries in place of
 * the system provider. friendsAnswerOnceShown holds the friend-list route on a latch so a test can
 * see the cached rows before the server answers. Every test that replaces that route puts the
 * original back in a finally block. Row reading and clicking go through the helpers of
 * ContactsJobsTest.
 */
package com.neusoft.snap.activities.contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.neusoft.libuicustom.SnapTitleBar;
import com.neusoft.nmaf.utils.ContactUtils;
import com.neusoft.snap.Host;
import com.neusoft.snap.R;
import com.neusoft.snap.activities.account.ContactDetailInfoActivity;
import com.neusoft.snap.activities.friends.FriendVerifyRequestActivity;
import com.neusoft.snap.activities.im.SelectMembersActivity;
import com.neusoft.snap.db.SnapDBManager;
import com.neusoft.snap.fragments.ContactsJobsTest;
import com.neusoft.snap.vo.ContactsInfoVO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import stubserver.StubServer;

/** Contact screens started from their manifest entries: phone contacts, friend picker, department and group members. */
@RunWith(RobolectricTestRunner.class)
public class ContactScreensTest {

    /** A phone book of three people: a friend, a colleague who is no friend yet, and someone not registered. */
    public static class PhoneBook extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Each row gives name, number, a null and an id, in the order of whatever projection
            // the app asks for. MatrixCursor.addRow throws if the projection has a different
            // column count.
            MatrixCursor c = new MatrixCursor(projection);
            c.addRow(new Object[] {"张三", "138 0000 0001", null, "1"});
            // This number carries a country code and dashes, yet the test expects its owner to be
            // matched to a registered account.
            c.addRow(new Object[] {"王五", "+86 138-0000-0003", null, "2"});
            c.addRow(new Object[] {"陌生人", "139 0000 0009", null, "3"});
            return c;
        }

        /**
         * The screen under test only queries. The other operations return null or 0 and change
         * nothing.
         */
        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void phoneContactsWhoAreUsersCanBeAskedToBeFriends() {
        Activity main = Host.login("lisi", "ls123456");
        // The provider must be registered under the contacts authority before the screen is built,
        // so its first query already reaches PhoneBook.
        Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
        Activity phone = Robolectric.buildActivity(MobileContactsActivity.class,
                new Intent(main, MobileContactsActivity.class)).setup().get();
        ListView list = (ListView) phone.findViewById(R.id.mobile_contacts_list);
        // Rows prefixed "snap:" are the ones paired with a registered account. The unregistered
        // third entry only gets its phone-book row.
        assertTrue(Host.waitFor(() -> ContactsJobsTest.rows(list).contains("snap:wangwu"), 5000));
        assertTrue(ContactsJobsTest.rows(list).containsAll(Arrays.asList("张三", "snap:zhangsan", "陌生人")));
        assertFalse(ContactsJobsTest.rows(list).contains("snap:陌生人"));

        ContactsJobsTest.rowView(list, "snap:wangwu").findViewById(R.id.item_right_button).performClick();
        Activity verify = Host.next(phone, 3000);
        assertTrue(verify instanceof FriendVerifyRequestActivity);
        SnapTitleBar bar = (SnapTitleBar) verify.findViewById(R.id.title_bar);
        EditText message = (EditText) verify.findViewById(R.id.edit_msg);
        // An empty message is refused with a toast. Only the second press, with text, files the
        // request.
        message.setText("");
        bar.getRightLayout().performClick();
        assertTrue(Host.waitFor(() -> "说点什么吧".equals(ShadowToast.getTextOfLatestToast()), 3000));
        message.setText("我是李四");
        bar.getRightLayout().performClick();
        assertTrue(Host.waitFor(() -> !Host.server().store.friendRequests.isEmpty(), 5000));
        // The stored request records sender u1002, the logged-in user, the target u1003 and the
        // typed message.
        Map<String, Object> request = Host.server().store.friendRequests.get(0);
        assertEquals("u1002", request.get("from"));
        assertEquals("u1003", request.get("to"));
        assertEquals("我是李四", request.get("msg"));
    }

    @Test
    public void pickOneFriendReturnsTheirId() {
        Activity main = Host.login("lisi", "ls123456");
        ActivityController<ContactsActivity> c = Robolectric.buildActivity(ContactsActivity.class,
                new Intent(main, ContactsActivity.class)).setup();
        ListView list = (ListView) c.get().findViewById(R.id.contacts_list);
        assertTrue(Host.waitFor(() -> ContactsJobsTest.rows(list).contains("zhangsan"), 5000));
        ContactsJobsTest.clickRow(list, "zhangsan");
        // Built from a plain intent, the contacts list acts as a picker: a tapped row sets
        // RESULT_OK and returns the user id under the extra "name".
        assertEquals(Activity.RESULT_OK, shadowOf(c.get()).getResultCode());
        assertEquals("u1001", shadowOf(c.get()).getResultIntent().getStringExtra("name"));
    }

    @Test
    public void friendsTheServerListsAreKeptInTheLocalCache() throws Exception {
        Activity main = Host.login("lisi", "ls123456");
        assertTrue(Host.waitFor(() -> cachedFriendIds().contains("u1001"), 5000)); // the main tabs cached his friends
        Host.server().store.befriend("u1002", "u1003"); // since then wangwu became his friend
        // The latch holds the server's friend list back until the cached rows have been seen, so
        // the first rows must have come from the local database.
        CountDownLatch shown = new CountDownLatch(1);
        StubServer.Route friends = friendsAnswerOnceShown(shown, true);
        try {
            Activity picker = Robolectric.buildActivity(ContactsActivity.class, new Intent(main, ContactsActivity.class)).setup().get();
            ListView list = (ListView) picker.findViewById(R.id.contacts_list);
            assertTrue(Host.waitFor(() -> ContactsJobsTest.rows(list).contains("zhangsan"), 5000));
            shown.countDown();
            assertTrue(Host.waitFor(() -> ContactsJobsTest.rows(list).contains("wangwu"), 5000));
            // The server's answer, which now includes u1003, must also be written into the local
            // cache.
            assertTrue(Host.waitFor(() -> cachedFriendIds().contains("u1003"), 5000));
        } finally {
            // Opening the latch again frees a request that may still be waiting. Putting the
            // original route back stops the held handler from answering later requests.
            shown.countDown();
            Host.server().on(FRIENDS, friends);
        }
    }

    @Test
    public void cachedFriendsAreListedWhenTheServerCannotBeReached() throws Exception {
        Activity main = Host.login("lisi", "ls123456");
        assertTrue(Host.waitFor(() -> cachedFriendIds().contains("u1001"), 5000)); // the main tabs cached his friends
        CountDownLatch shown = new CountDownLatch(1);
        StubServer.Route friends = friendsAnswerOnceShown(shown, false);
        try {
            Activity picker = Robolectric.buildActivity(ContactsActivity.class, new Intent(main, ContactsActivity.class)).setup().get();
            ListView list = (ListView) picker.findViewById(R.id.contacts_list);
            assertTrue(Host.waitFor(() -> ContactsJobsTest.rows(list).contains("zhangsan"), 5000));
            // The adapter is kept so a new one can be detected. The row text alone would not
            // change, since the cache still lists zhangsan.
            ListAdapter opened = list.getAdapter();
            shown.countDown();
            // the failure makes the screen list the cached friends again
            assertTrue(Host.waitFor(() -> list.getAdapter() != opened, 5000));
            assertTrue(Host.waitFor(() -> Host.visibleTexts(list).contains("zhangsan"), 5000));
        } finally {
            shown.countDown();
            Host.server().on(FRIENDS, friends);
        }
    }

    /**
     * Path of the friend-list request. It is used to fetch the existing route and to install and
     * restore handlers.
     */
    private static final String FRIENDS = "/co/friend/all/obtain";

    /**
     * The server holds the friend list until the latch opens (once the screen shows the cached friends), then
     * answers with it or, if unreachable, with an outage. Returns the server's own route, to put back.
     */
    private static StubServer.Route friendsAnswerOnceShown(CountDownLatch shown, boolean reachable) {
        // The current handler is fetched before on() replaces it, so the wrapper can delegate to
        // it and the caller can restore it.
        StubServer.Route friends = Host.server().route(FRIENDS);
        Host.server().on(FRIENDS, call -> {
            // The await waits at most 10 seconds and its result is ignored, so a latch that never
            // opens still lets the request go on after the timeout.
            shown.await(10, TimeUnit.SECONDS);
            if (reachable) {
                return friends.handle(call);
            }
            return Host.OUTAGE.handle(call);
        });
        return friends;
    }

    /**
     * Reads friend ids from the app's local database, not from the server. That is the copy the
     * cache tests are about.
     */
    private static List<String> cachedFriendIds() {
        List<String> ids = new ArrayList<String>();
        for (ContactsInfoVO friend : SnapDBManager.getInstance(RuntimeEnvironment.getApplication()).getAllFriends()) {
            ids.add(friend.getUserId());
        }
        return ids;
    }

    @Test
    public void addFriendPickerSearchesEveryoneAndOpensTheCardOfWhomIPick() {
        Activity main = Host.login("lisi", "ls123456");
        ContactUtils.goToAddFriendMembers(main);
        Activity picker = Host.next(main, 3000);
        assertTrue(picker instanceof SelectMembersActivity);
        ListView people = (ListView) picker.findViewById(R.id.addgroupmember_list);
        // Before a search only the header entries (my department, organization) show; nobody is listed.
        List<String> before = ContactsJobsTest.rows(people);
        assertFalse(before.toString(), before.contains("zhangsan") || before.contains("wangwu"));
        ((EditText) picker.findViewById(R.id.addgroupmem_filter_edit)).setText("wang");
        // Typing a term searches everyone, so wangwu shows up even though he is not yet a friend
        // of the logged-in user.
        assertTrue(Host.waitFor(() -> ContactsJobsTest.rows(people).contains("wangwu"), 5000));
        ContactsJobsTest.clickRow(people, "wangwu");
        Activity card = Host.next(picker, 3000);
        assertTrue(card instanceof ContactDetailInfoActivity);
        assertEquals("u1003", card.getIntent().getStringExtra("userId"));
    }

    @Test
    public void departmentMembersAreListedSearchedAndOpenTheirCard() {
        Activity main = Host.login("lisi", "ls123456");
        Intent intent = new Intent(main, DepartmentMemActivity.class).putExtra("deptId", "d11").putExtra("deptName", "技术部");
        Activity dept = Robolectric.buildActivity(DepartmentMemActivity.class, intent).setup().get();
        ListView list = (ListView) dept.findViewById(R.id.departmem_list);
        assertTrue(Host.waitFor(() -> ContactsJobsTest.rows(list).containsAll(Arrays.asList("zhangsan", "lisi")), 5000));
        // Department d11 holds zhangsan and lisi but not wangwu.
        assertFalse(ContactsJobsTest.rows(list).contains("wangwu"));

        ((EditText) dept.findViewById(R.id.filter_edit)).setText("zh");
        // The filter "zh" keeps only matching names, so lisi drops out while zhangsan stays
        // clickable.
        assertTrue(Host.waitFor(() -> !ContactsJobsTest.rows(list).contains("lisi"), 3000));
        ContactsJobsTest.clickRow(list, "zhangsan");
        Activity card = Host.next(dept, 3000);
        assertTrue(card instanceof ContactDetailInfoActivity);
        assertEquals("u1001", card.getIntent().getStringExtra("userId"));
    }

    @Test
    public void departmentSideBarJumpsWithinTheSearchResult() {
        Map<String, Map<String, Object>> users = Host.server().store.users;
        for (String name : new String[] {"anan", "mali"}) {
            // Each extra user is a copy of u1001's record with a new id and name, so it lists in
            // the same department. Their names start with A and M, giving the side bar more
            // letters.
            Map<String, Object> u = new LinkedHashMap<String, Object>(users.get("u1001"));
            u.put("userId", "u_" + name);
            u.put("userName", name);
            users.put("u_" + name, u);
        }
        Activity main = Host.login("lisi", "ls123456");
        Intent intent = new Intent(main, DepartmentMemActivity.class).putExtra("deptId", "d11").putExtra("deptName", "技术部");
        Activity dept = Robolectric.buildActivity(DepartmentMemActivity.class, intent).setup().get();
        ListView list = (ListView) dept.findViewById(R.id.departmem_list);
        assertTrue(Host.waitFor(() -> ContactsJobsTest.rows(list).containsAll(Arrays.asList("anan", "mali", "zhangsan")), 5000));
        ((EditText) dept.findViewById(R.id.filter_edit)).setText("zh");
        // The assertion runs right after setText without waiting, so the filter must apply
        // synchronously.
        assertFalse(ContactsJobsTest.rows(list).contains("anan"));
        // The letters were A, M, Z and #; the search leaves Z and #, and # is touched.
        View bar = dept.findViewById(R.id.sidrbar);
        // The touch lands 1 pixel above the bar's bottom edge, 10 pixels in from its left edge,
        // and is followed by an up event to complete the tap.
        Host.touch(bar, MotionEvent.ACTION_DOWN, 10, bar.getHeight() - 1);
        Host.touch(bar, MotionEvent.ACTION_UP, 10, bar.getHeight() - 1);
        assertTrue(ContactsJobsTest.rows(list).contains("zhangsan"));
    }

    @Test
    public void groupOwnerInvitesAColleagueFromTheMemberList() throws Exception {
        Activity main = Host.login("lisi", "ls123456");
        Intent intent = new Intent(main, GroupMemberActivity.class).putExtra("groupId", "g1").putExtra("groupType", "public");
        GroupMemberActivity members = Robolectric.buildActivity(GroupMemberActivity.class, intent).setup().get();
        ListView list = (ListView) members.findViewById(R.id.groupmember_list);
        assertTrue(Host.waitFor(() -> ContactsJobsTest.rows(list).containsAll(Arrays.asList("zhangsan", "lisi")), 5000));
        View add = members.findViewById(R.id.btn_add_talk);
        // The add button must be visible on this screen for the logged-in user in group g1.
        assertEquals(View.VISIBLE, add.getVisibility());

        add.performClick();
        // The popup is only reachable through its private field, so renaming mPopupWindow2 breaks
        // this test.
        Field menu = GroupMemberActivity.class.getDeclaredField("mPopupWindow2");
        menu.setAccessible(true);
        ((PopupWindow) menu.get(members)).getContentView().findViewById(R.id.tv_addmem2).performClick();
        Activity invite = Host.next(members, 3000);
        assertTrue(invite instanceof AddGroupMemActivity);
        ListView colleagues = (ListView) invite.findViewById(R.id.addgroupmember_list);
        assertTrue(Host.waitFor(() -> ContactsJobsTest.rows(colleagues).contains("wangwu"), 5000));
        // The row's iv_addmem marks the colleague as chosen and bt_save sends the invitation. The
        // group's stored members must then include u1003, and the invite screen must finish.
        ContactsJobsTest.rowView(colleagues, "wangwu").findViewById(R.id.iv_addmem).performClick();
        invite.findViewById(R.id.bt_save).performClick();
        assertTrue(Host.waitFor(() -> String.valueOf(Host.server().store.groups.get("g1").get("members")).contains("u1003"), 5000));
        assertTrue(Host.waitFor(invite::isFinishing, 3000));
    }
}
