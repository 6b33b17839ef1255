package com.neusoft.snap.activities.contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.neusoft.libuicustom.SnapTitleBar;
import com.neusoft.snap.Host;
import com.neusoft.snap.R;
import com.neusoft.snap.activities.friends.FriendVerifyRequestActivity;
import com.neusoft.snap.fragments.ContactsJobsTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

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
            MatrixCursor c = new MatrixCursor(projection);
            c.addRow(new Object[] {"张三", "138 0000 0001", null, "1"});
            c.addRow(new Object[] {"王五", "+86 138-0000-0003", null, "2"});
            c.addRow(new Object[] {"陌生人", "139 0000 0009", null, "3"});
            return c;
        }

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
        Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
        Activity phone = Robolectric.buildActivity(MobileContactsActivity.class,
                new Intent(main, MobileContactsActivity.class)).setup().get();
        ListView list = (ListView) phone.findViewById(R.id.mobile_contacts_list);
        assertTrue(Host.waitFor(() -> ContactsJobsTest.rows(list).contains("snap:wangwu"), 5000));
        assertTrue(ContactsJobsTest.rows(list).containsAll(java.util.Arrays.asList("张三", "snap:zhangsan", "陌生人")));
        assertFalse(ContactsJobsTest.rows(list).contains("snap:陌生人"));

        ContactsJobsTest.rowView(list, "snap:wangwu").findViewById(R.id.item_right_button).performClick();
        Activity verify = Host.next(phone, 3000);
        assertTrue(verify instanceof FriendVerifyRequestActivity);
        SnapTitleBar bar = (SnapTitleBar) verify.findViewById(R.id.title_bar);
        EditText message = (EditText) verify.findViewById(R.id.edit_msg);
        message.setText("");
        bar.getRightLayout().performClick();
        assertTrue(Host.waitFor(() -> "说点什么吧".equals(ShadowToast.getTextOfLatestToast()), 3000));
        message.setText("我是李四");
        bar.getRightLayout().performClick();
        assertTrue(Host.waitFor(() -> !Host.server().store.friendRequests.isEmpty(), 5000));
        Map<String, Object> request = Host.server().store.friendRequests.get(0);
        assertEquals("u1002", request.get("from"));
        assertEquals("u1003", request.get("to"));
        assertEquals("我是李四", request.get("msg"));
    }
}
