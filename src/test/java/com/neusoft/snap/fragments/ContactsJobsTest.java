/*
 * Drives the address-list tab of a logged-in Robolectric session against the server behind Host,
 * and checks both what the screens show and what the server stores. Each test logs in through
 * contactsTab, which taps the address-list tab button. Lists are read through rows, which builds
 * every adapter row and gathers its visible texts depth-first, and clickRow and rowView find a row
 * by one of those texts through rowIndex. Server state is changed either in Host.server().store
 * before login or as another user through TalkGroupJobsTest.as. The assertions treat u1002 as the
 * lisi account, u1001 as zhangsan and u1003 as wangwu.
 */
package com.neusoft.snap.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.content.Intent;

import com.neusoft.libuicustom.SnapTitleBar;
import com.neusoft.snap.Host;
import com.neusoft.snap.R;
import com.neusoft.snap.activities.account.ContactDetailInfoActivity;
import com.neusoft.snap.activities.department.ExternalDeptsActivity;
import com.neusoft.snap.activities.department.OrganizationListActivity;
import com.neusoft.snap.activities.friends.FriendRequestListActivity;
import com.neusoft.snap.activities.im.ChatActivity;
import com.neusoft.snap.activities.im.GroupListActivity;
import com.neusoft.snap.activities.im.TalkGroupJobsTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The address-list tab: friends by letter, the server search, and the rows that lead on. */
@RunWith(RobolectricTestRunner.class)
public class ContactsJobsTest {

    @Test
    public void addressListShowsMyFriendsAndSearchesAllUsers() {
        Activity main = contactsTab("lisi", "ls123456");
        ListView list = (ListView) main.findViewById(R.id.contacts_list);
        // At login only existing friends are listed: zhangsan is one and wangwu is not, so wangwu
        // can appear only through the search below.
        assertTrue(Host.waitFor(() -> rows(list).contains("zhangsan"), 5000));
        assertFalse(rows(list).contains("wangwu"));

        EditText search = (EditText) main.findViewById(R.id.filter_edit);
        // Typing a query switches the list to search results over all users, and these replace the
        // friend rows rather than being added to them.
        search.setText("wang");
        assertTrue(Host.waitFor(() -> rows(list).contains("wangwu"), 5000));
        assertFalse(rows(list).contains("zhangsan"));

        // A query with no match shows the no-friends header instead of rows, and clearing the text
        // brings the friend list back.
        search.setText("nobody");
        assertTrue(Host.waitFor(() -> main.findViewById(R.id.title_layout_no_friends).getVisibility() == View.VISIBLE, 5000));
        search.setText("");
        assertTrue(Host.waitFor(() -> rows(list).contains("zhangsan"), 5000));
    }

    @Test
    public void rowsOpenMyTalkGroupsMyDepartmentAndTheOrganisation() {
        Activity main = contactsTab("lisi", "ls123456");
        // Host.next returns the next activity started from main, so each row's click is checked
        // before the next row is tapped.
        main.findViewById(R.id.talk_group).performClick();
        assertTrue(Host.next(main, 3000) instanceof GroupListActivity);

        main.findViewById(R.id.ll_dept).performClick();
        Activity mine = Host.next(main, 5000);
        assertTrue(mine instanceof OrganizationListActivity);
        // The my-department row passes the account's own department id, d11 in the server's data.
        assertEquals("d11", mine.getIntent().getStringExtra("deptId"));

        main.findViewById(R.id.ll_group).performClick();
        Activity all = Host.next(main, 3000);
        assertTrue(all instanceof OrganizationListActivity);
        // The organisation row opens the same screen class and differs from the department row
        // only in its deptId extra.
        assertEquals("", all.getIntent().getStringExtra("deptId"));
    }

    @Test
    public void anOutsideUserReachesTheExternalOrganisations() {
        // Setting type to 1 on the stored user before login makes the account an outside user,
        // whose department row is GONE and external row VISIBLE.
        Host.server().store.users.get("u1002").put("type", 1);
        Activity main = contactsTab("lisi", "ls123456");
        assertEquals(View.GONE, main.findViewById(R.id.ll_dept).getVisibility());
        View external = main.findViewById(R.id.ll_external);
        assertEquals(View.VISIBLE, external.getVisibility());
        external.performClick();
        assertTrue(Host.next(main, 5000) instanceof ExternalDeptsActivity);
    }

    @Test
    public void friendRequestIsSeenAcceptedAndItsRecordDeleted() throws Exception {
        // wangwu sends the request through the server API before lisi logs in, and the test
        // requires the reply code "0".
        assertEquals("0", TalkGroupJobsTest.as("u1003", "/snap-app-im/friend/send/friendreq", "friendId=u1002&msg=hello").get("code"));
        Activity main = contactsTab("lisi", "ls123456");
        View requests = main.findViewById(R.id.rl_friend);
        assertTrue(Host.waitFor(() -> requests.getVisibility() == View.VISIBLE, 5000));
        // The tab badge counts pending requests, which is one here.
        assertEquals("1", ((TextView) main.findViewById(R.id.contactTabTxt)).getText().toString());
        requests.performClick();
        Activity list = Host.next(main, 3000);
        assertTrue(list instanceof FriendRequestListActivity);
        ListView rows = (ListView) list.findViewById(R.id.listView1);
        // A request row shows both the sender's name and the request message.
        assertTrue(Host.waitFor(() -> rows(rows).containsAll(Arrays.asList("wangwu", "hello")), 5000));

        // rowView builds a fresh row from the adapter, so the click reaches whatever listener the
        // adapter set on that button.
        rowView(rows, "wangwu").findViewById(R.id.btn_add_friend).performClick();
        // Accepting makes the friendship mutual in the store, so each side lists the other.
        assertTrue(Host.waitFor(() -> Host.server().store.friendsOf("u1002").contains("u1003"), 5000));
        assertTrue(Host.server().store.friendsOf("u1003").contains("u1002"));

        // The row is looked up again rather than reusing the earlier view, and deleting it empties
        // the server's request records.
        rowView(rows, "wangwu").findViewById(R.id.delete).performClick();
        assertTrue(Host.waitFor(() -> Host.server().store.friendRequests.isEmpty(), 5000));
    }

    @Test
    public void friendsAcceptingOrRemovingMeElsewhereShowAtOnce() throws Exception {
        Activity main = contactsTab("lisi", "ls123456");
        ListView list = (ListView) main.findViewById(R.id.contacts_list);
        assertTrue(Host.waitFor(() -> rows(list).contains("zhangsan"), 5000));
        // lisi sends the request and wangwu accepts it, both as server calls outside the app, and
        // the open list must pick up the new friend without any tap.
        assertEquals("0", TalkGroupJobsTest.as("u1002", "/snap-app-im/friend/send/friendreq", "friendId=u1003&msg=hi").get("code"));
        assertEquals("0", TalkGroupJobsTest.as("u1003", "/snap-app-im/friend/accept", "friendId=u1002").get("code"));
        assertTrue(Host.waitFor(() -> rows(list).contains("wangwu"), 5000));

        // Removal by the other side must likewise drop wangwu from the list while zhangsan stays.
        assertEquals("0", TalkGroupJobsTest.as("u1003", "/snap-app-im/friend/delete", "friendId=u1002").get("code"));
        assertTrue(Host.waitFor(() -> !rows(list).contains("wangwu"), 5000));
        assertTrue(rows(list).contains("zhangsan"));
    }

    @Test
    public void contactCardOfAFriendStartsAChatAndDials() {
        Activity main = contactsTab("lisi", "ls123456");
        ListView list = (ListView) main.findViewById(R.id.contacts_list);
        assertTrue(Host.waitFor(() -> rows(list).contains("zhangsan"), 5000));
        clickRow(list, "zhangsan");
        Activity card = Host.next(main, 3000);
        assertTrue(card instanceof ContactDetailInfoActivity);
        // The card fills in from a server reply, so the test waits for the phone number to appear.
        assertTrue(Host.waitFor(() -> Host.visibleTexts(card).contains("13800000001"), 5000));

        // Tapping the mobile row starts a dial intent with a tel: URI rather than placing a call,
        // and shadowOf reads the intent Robolectric recorded without running it.
        card.findViewById(R.id.formrow_mobile_phone).performClick();
        Intent dial = shadowOf(card).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:13800000001", dial.getDataString());

        card.findViewById(R.id.btnSendMsg).performClick();
        Activity chat = Host.next(card, 3000);
        assertTrue(chat instanceof ChatActivity);
        // The chat is keyed by the friend's user id, which is u1001 for zhangsan.
        assertEquals("u1001", chat.getIntent().getStringExtra("userId"));
    }

    @Test
    public void contactCardDeletesAFriendAndSeesTheOtherSideRemoveMe() throws Exception {
        // wangwu is made a friend directly in the store, so both friends are listed at login.
        Host.server().store.befriend("u1002", "u1003");
        Activity main = contactsTab("lisi", "ls123456");
        ListView list = (ListView) main.findViewById(R.id.contacts_list);
        assertTrue(Host.waitFor(() -> rows(list).contains("wangwu"), 5000));
        clickRow(list, "zhangsan");
        Activity card = Host.next(main, 3000);
        SnapTitleBar bar = (SnapTitleBar) card.findViewById(R.id.title_bar);
        assertTrue(Host.waitFor(() -> Host.visibleTexts(card).contains("13800000001"), 5000));
        // The title bar's right button opens the action sheet and is shown only while the person
        // is a friend.
        assertTrue(bar.getRightLayout().isShown());
        bar.getRightLayout().performClick();
        // The action sheet is posted to the main looper, so the looper is run before the sheet is
        // looked up in the window's decor view.
        ShadowLooper.idleMainLooper();
        ViewGroup sheet = (ViewGroup) card.getWindow().getDecorView().findViewById(com.neusoft.libuicustom.R.id.ACTION_SHEET_ID);
        // The first sheet button is delete-friend, and it asks for confirmation in a dialog whose
        // OK button sends the delete.
        assertEquals(card.getString(R.string.delete_friends), ((Button) sheet.getChildAt(0)).getText().toString());
        sheet.getChildAt(0).performClick();
        ShadowDialog.getLatestDialog().findViewById(com.neusoft.libuicustom.R.id.btnOk).performClick();
        assertTrue(Host.waitFor(() -> !Host.server().store.friendsOf("u1001").contains("u1002"), 5000));
        // Once the friend is gone, the right button hides on the card that is still open.
        assertTrue(Host.waitFor(() -> !bar.getRightLayout().isShown(), 3000));

        clickRow(list, "wangwu");
        Activity other = Host.next(main, 3000);
        SnapTitleBar otherBar = (SnapTitleBar) other.findViewById(R.id.title_bar);
        assertTrue(Host.waitFor(() -> otherBar.getRightLayout().isShown() && Host.visibleTexts(other).contains("wangwu"), 5000));
        // The other side removes lisi while wangwu's card is open, and the card must react without
        // a tap.
        assertEquals("0", TalkGroupJobsTest.as("u1003", "/snap-app-im/friend/delete", "friendId=u1002").get("code"));
        assertTrue(Host.waitFor(() -> !otherBar.getRightLayout().isShown(), 5000));
    }

    /**
     * Logs in, opens the address-list tab and waits up to 3 s for the contacts list view. The
     * wait's result is ignored, so callers learn from their own asserts whether the tab loaded.
     */
    public static Activity contactsTab(String user, String password) {
        Activity main = Host.login(user, password);
        main.findViewById(R.id.btn_address_list).performClick();
        Host.waitFor(() -> main.findViewById(R.id.contacts_list) != null, 3000);
        return main;
    }

    /** The texts of every row the list's adapter gives, as a person scrolling through would read them. */
    public static List<String> rows(ListView list) {
        // Each getView call passes a null convertView, so every row is inflated anew and no view
        // is shared between positions. A null adapter gives an empty list rather than an error,
        // which lets waitFor poll before the list is set up.
        List<String> out = new ArrayList<String>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            texts(row, out);
        }
        return out;
    }

    /** Taps the list row that shows the text, as the adapter builds it. */
    public static void clickRow(ListView list, String text) {
        // performClick returns false when the row view itself has no click listener. The tap then
        // goes to the ListView's item click listener with the row's position and id, as a real tap
        // on a plain row would.
        int i = rowIndex(list, text);
        View row = list.getAdapter().getView(i, null, list);
        if (!row.performClick()) {
            list.performItemClick(row, i, list.getAdapter().getItemId(i));
        }
    }

    /** The row the adapter builds for the first item that shows the text. */
    public static View rowView(ListView list, String text) {
        // Like clickRow, it throws AssertionError if no row shows the text.
        return list.getAdapter().getView(rowIndex(list, text), null, list);
    }

    /**
     * Returns the position of the first row whose visible texts include text exactly. Each row's
     * texts are gathered on their own, so a match can't span two rows, and the error lists every
     * row's texts to show what was there.
     */
    private static int rowIndex(ListView list, String text) {
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            List<String> t = new ArrayList<String>();
            texts(adapter.getView(i, null, list), t);
            if (t.contains(text)) {
                return i;
            }
        }
        throw new AssertionError("no row " + text + " in " + rows(list));
    }

    /**
     * Collects texts depth-first. A view that is not VISIBLE is skipped together with its whole
     * subtree, and a TextView (buttons and edit texts included, as subclasses) adds its text only
     * when it is non-empty. For a row with a GONE badge and a name "zhangsan", out gains only
     * "zhangsan".
     */
    private static void texts(View v, List<String> out) {
        if (v == null || v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof android.widget.TextView && ((android.widget.TextView) v).getText().length() > 0) {
            out.add(((android.widget.TextView) v).getText().toString());
        }
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                texts(((android.view.ViewGroup) v).getChildAt(i), out);
            }
        }
    }
}
