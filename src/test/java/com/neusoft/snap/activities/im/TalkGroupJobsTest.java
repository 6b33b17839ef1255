/*
 * These Robolectric tests drive the app as lisi (u1002) against a local server reached through
 * Host, starting from seeded group t1 (项目组). The helpers log in and open the talk-group list, open
 * t1's details through the chat menu, press OK on dialogs, click views by their text, and post
 * HTTP forms as other users. Server replies and IM pushes arrive later, so every check polls with
 * Host.waitFor and then compares the UI with the server's store.talkGroups map. The static
 * groupList is shared state: detailsOfProjectGroup sets it and clearHistoryThenLeaveTheGroup reads
 * it afterwards.
 */
package com.neusoft.snap.activities.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ListView;

import com.neusoft.libuicustom.SnapIconTextGridView;
import com.neusoft.libuicustom.SnapTitleBar;
import com.neusoft.nmaf.im.ImProvider;
import com.neusoft.snap.Host;
import com.neusoft.snap.R;
import com.neusoft.snap.activities.group.TalkGroupTypeActivity;
import com.neusoft.snap.fragments.ContactsJobsTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import java.util.Map;

import stubserver.StubServer;

/** Talk groups: create one, list mine, its details and settings, rename it. */
@RunWith(RobolectricTestRunner.class)
public class TalkGroupJobsTest {

    @Test
    public void createATalkGroupWithPickedMembersOpensItsChat() {
        Activity groups = myTalkGroups();
        ListView list = (ListView) groups.findViewById(R.id.imGroupList);
        // Waiting for the seeded row first means the list has loaded, so later row checks do not
        // pass on a list that is still empty.
        assertTrue(Host.waitFor(() -> ContactsJobsTest.rows(list).contains("项目组"), 5000));

        ((SnapTitleBar) groups.findViewById(R.id.title_bar)).getRightLayout().performClick();
        // The title bar's right button leads to the group-type chooser, and its normal type leads
        // to the member picker.
        Activity type = Host.next(groups, 3000);
        assertTrue(type instanceof TalkGroupTypeActivity);
        type.findViewById(R.id.rl_talk_group_normal).performClick();
        Activity picker = Host.next(type, 3000);
        assertTrue(picker instanceof SelectMembersActivity);
        ListView people = (ListView) picker.findViewById(R.id.addgroupmember_list);
        assertTrue(Host.waitFor(() -> ContactsJobsTest.rows(people).contains("zhangsan"), 5000));
        // zhangsan is u1001, so after saving, the store must hold u1001 as a member and lisi
        // (u1002) as creator.
        ContactsJobsTest.clickRow(people, "zhangsan");
        picker.findViewById(R.id.bt_save).performClick();

        Activity chat = Host.next(picker, 5000);
        assertTrue(String.valueOf(chat), chat instanceof TalkGroupChatActivity);
        // The chat's discussionGroupId extra is the key of the new group in the server's
        // talkGroups map.
        String groupId = chat.getIntent().getStringExtra("discussionGroupId");
        Map<String, Object> group = Host.server().store.talkGroups.get(groupId);
        assertEquals("u1002", group.get("creatorId"));
        assertTrue(String.valueOf(group.get("members")).contains("u1001"));
        // Back on my group list, the new group is there.
        chat.finish();
        // After the chat is closed, the list activity opened earlier must show the name the server
        // stored for the group.
        assertTrue(Host.waitFor(() -> ContactsJobsTest.rows(list).contains(group.get("name")), 5000));
    }

    @Test
    public void groupDetailsShowMembersAndMuteIsWhereTheProviderReadsIt() {
        Activity details = detailsOfProjectGroup();
        // The members row label ends with the count in full-width parentheses, and seeded t1 has
        // three members.
        assertTrue(Host.visibleTexts(details).contains(details.getString(R.string.view_all_group_members) + "（3）"));
        // t1 starts outside the provider's set. Once the checkbox turns on, ImProvider must report
        // t1, which shows the setting is written where the provider reads it.
        assertFalse(ImProvider.getInstance().isInNotifyGroup("t1"));
        details.findViewById(R.id.group_detail_no_notify_layout).performClick();
        CheckBox mute = (CheckBox) details.findViewById(R.id.group_detail_no_notify_chk);
        assertTrue(Host.waitFor(mute::isChecked, 5000));
        assertTrue(ImProvider.getInstance().isInNotifyGroup("t1"));
    }

    @Test
    public void clearHistoryThenLeaveTheGroup() {
        Activity details = detailsOfProjectGroup();
        // Clearing the log only goes ahead after the confirmation dialog, and success shows as a
        // toast.
        details.findViewById(R.id.formrow_clear_chatlog).performClick();
        confirm();
        assertTrue(Host.waitFor(() -> details.getString(R.string.clear_chat_log_success)
                .equals(ShadowToast.getTextOfLatestToast()), 5000));

        // Leaving needs confirmation too. The server then drops u1002 from t1's members, and the
        // group list loses the row.
        details.findViewById(R.id.btnExitGroup).performClick();
        confirm();
        assertTrue(Host.waitFor(() -> !members("t1").contains("u1002"), 5000));
        // groupList was set by the detailsOfProjectGroup call at the top of this test, so this
        // line depends on that call coming first.
        ListView list = (ListView) groupList.findViewById(R.id.imGroupList);
        assertTrue(Host.waitFor(() -> !ContactsJobsTest.rows(list).contains("项目组"), 5000));
    }

    @Test
    public void viewAllMembersAndAddOneFoundBySearch() {
        Activity details = detailsOfProjectGroup();
        details.findViewById(R.id.formrow_view_all_groups_members).performClick();
        Activity all = Host.next(details, 3000);
        assertTrue(all instanceof TalkGroupMemActivity);
        ListView everyone = (ListView) all.findViewById(R.id.talk_group_mem_list);
        assertTrue(Host.waitFor(() -> ContactsJobsTest.rows(everyone).containsAll(Arrays.asList("zhangsan", "lisi", "wangwu")), 5000));
        all.finish();

        // The "+" tile after the members: pick zhaoliu, who is no friend, through the server search.
        SnapIconTextGridView grid = (SnapIconTextGridView) details.findViewById(R.id.gridview_groups_members);
        // The add tile is taken to be the grid's last adapter position, so its index is count
        // minus one.
        int plus = grid.getAdapter().getCount() - 1;
        grid.performItemClick(grid.getAdapter().getView(plus, null, grid), plus, plus);
        Activity picker = Host.next(details, 3000);
        assertTrue(picker instanceof SelectMembersActivity);
        ListView people = (ListView) picker.findViewById(R.id.addgroupmember_list);
        ((EditText) picker.findViewById(R.id.addgroupmem_filter_edit)).setText("zhao");
        assertTrue(Host.waitFor(() -> ContactsJobsTest.rows(people).contains("zhaoliu"), 5000));
        ContactsJobsTest.clickRow(people, "zhaoliu");
        picker.findViewById(R.id.bt_save).performClick();
        // zhaoliu is u1004 on the server. Both the store and the details label, now showing 4,
        // must update.
        assertTrue(Host.waitFor(() -> members("t1").contains("u1004"), 5000));
        assertTrue(Host.waitFor(() -> Host.visibleTexts(details).toString().contains("（4）"), 5000));
    }

    @Test
    public void myGroupListFollowsNewGroupsRenamesAndTheSearch() throws Exception {
        Activity groups = myTalkGroups();
        ListView list = (ListView) groups.findViewById(R.id.imGroupList);
        assertTrue(Host.waitFor(() -> ContactsJobsTest.rows(list).contains("项目组"), 5000));
        // Renames t1 as zhangsan over HTTP with a URL-encoded UTF-8 form value. A code of "0"
        // means the call succeeded, and the open list must then show 一组.
        assertEquals("0", as("u1001", "/snap-app-im/group/edit/name", "discussionGroupId=t1&discussionGroupName=%E4%B8%80%E7%BB%84").get("code"));
        assertTrue(Host.waitFor(() -> ContactsJobsTest.rows(list).contains("一组"), 5000));

        // A group another user makes with me shows at once.
        assertEquals("0", as("u1003", "/snap-app-im/api/group/create", "ids=u1002&groupName=%E8%AF%BB%E4%B9%A6").get("code"));
        // u1003 creates 读书 with u1002 as a member, and lisi's open list must show it without being
        // reopened.
        assertTrue(Host.waitFor(() -> ContactsJobsTest.rows(list).contains("读书"), 5000));

        // The search keeps the groups whose name, or its pinyin initials, holds the text.
        EditText search = (EditText) groups.findViewById(R.id.imGroupSearchEdt);
        // xyz matches neither 一组 nor its pinyin initials, so the row goes. yz matches the
        // initials, so the row comes back.
        search.setText("xyz");
        assertTrue(Host.waitFor(() -> !ContactsJobsTest.rows(list).contains("一组"), 3000));
        search.setText("yz");
        assertTrue(Host.waitFor(() -> ContactsJobsTest.rows(list).contains("一组"), 3000));
    }

    @Test
    public void renameFromTheDetails() {
        Activity details = detailsOfProjectGroup();
        details.findViewById(R.id.formrow_group_name).performClick();
        Activity rename = Host.next(details, 3000);
        assertTrue(rename instanceof RenameGroupActivity);
        EditText name = (EditText) rename.findViewById(R.id.groupname);
        assertEquals("项目组", name.getText().toString());
        // With the field cleared, finish must be refused with the fill-in-a-name toast.
        rename.findViewById(R.id.button_clear).performClick();
        rename.findViewById(R.id.finishbtn).performClick();
        assertTrue(Host.waitFor(() -> "请填写群组名称".equals(ShadowToast.getTextOfLatestToast()), 3000));

        // A non-empty name must reach the server store, and the screen then shows a dialog whose
        // text includes the name-changed title.
        name.setText("项目二组");
        rename.findViewById(R.id.finishbtn).performClick();
        assertTrue(Host.waitFor(() -> "项目二组".equals(Host.server().store.talkGroups.get("t1").get("name")), 5000));
        assertTrue(Host.waitFor(() -> Host.visibleTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                .contains(rename.getString(R.string.title_gruop_name_changed)), 5000));
    }

    @Test
    public void anOpenGroupChatTakesARenameAndClosesWhenIAmRemoved() throws Exception {
        Activity groups = myTalkGroups();
        ListView list = (ListView) groups.findViewById(R.id.imGroupList);
        assertTrue(Host.waitFor(() -> ContactsJobsTest.rows(list).contains("项目组"), 5000));
        ContactsJobsTest.clickRow(list, "项目组");
        Activity chat = Host.next(groups, 3000);
        assertTrue(chat instanceof TalkGroupChatActivity);
        // The rename happens while the chat stays open, so its visible title has to change without
        // reopening.
        assertEquals("0", as("u1001", "/snap-app-im/group/edit/name", "discussionGroupId=t1&discussionGroupName=%E4%B8%80%E7%BB%84").get("code"));
        assertTrue(Host.waitFor(() -> Host.visibleTexts(chat).contains("一组"), 5000));

        // The creator takes me out on the server (the app itself has no call for it): the server tells me.
        ((List<?>) Host.server().store.talkGroups.get("t1").get("members")).remove("u1002");
        // Only the store has changed so far, so the client learns of the removal from this message
        // on t1's group-change topic, with type user and value u1002.
        Map<String, Object> change = new java.util.LinkedHashMap<String, Object>();
        change.put("type", "user");
        change.put("value", "u1002");
        assertTrue(Host.server().im.publish("u1002", "/topic/group-change/t1", change));
        assertTrue(Host.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && Host.visibleTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                        .contains(chat.getString(R.string.title_group_removed)), 5000));
        // Pressing OK on the removed-from-group dialog must finish the chat.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnOk).performClick();
        assertTrue(chat.isFinishing());
    }

    @Test
    public void groupFromAOneToOneChatKeepsThePeerAndNeedsOneMore() {
        // Starts from a one-to-one chat with zhangsan, opened from lisi's contacts tab rather than
        // from the group list.
        Activity main = ContactsJobsTest.contactsTab("lisi", "ls123456");
        ListView friends = (ListView) main.findViewById(R.id.contacts_list);
        assertTrue(Host.waitFor(() -> ContactsJobsTest.rows(friends).contains("zhangsan"), 5000));
        ContactsJobsTest.clickRow(friends, "zhangsan");
        Activity card = Host.next(main, 3000);
        assertTrue(Host.waitFor(() -> card.findViewById(R.id.btnSendMsg).isEnabled(), 5000));
        card.findViewById(R.id.btnSendMsg).performClick();
        Activity chat = Host.next(card, 3000);
        ((SnapTitleBar) chat.findViewById(R.id.title_bar)).getRightLayout().performClick();
        clickText(((ChatActivity) chat).getPopupMenu().getContentView(), chat.getString(R.string.chat_mgr));
        Activity details = Host.next(chat, 3000);
        assertTrue(details instanceof ChatDetailInfoActivity);
        SnapIconTextGridView grid = (SnapIconTextGridView) details.findViewById(R.id.gridview_groups_members);
        // The grid's adapter and items arrive after the screen opens, so the last position is read
        // only once they are there.
        assertTrue(Host.waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0, 3000));
        int plus = grid.getAdapter().getCount() - 1;
        grid.performItemClick(grid.getAdapter().getView(plus, null, grid), plus, plus);
        Activity type = Host.next(details, 3000);
        type.findViewById(R.id.rl_talk_group_normal).performClick();
        Activity picker = Host.next(type, 3000);
        assertTrue(picker instanceof SelectMembersActivity);
        ListView people = (ListView) picker.findViewById(R.id.addgroupmember_list);
        assertTrue(Host.waitFor(() -> ContactsJobsTest.rows(people).contains("zhangsan"), 5000));

        // The peer is already in: the row takes no tap, and saving with nobody more is refused.
        ContactsJobsTest.clickRow(people, "zhangsan");
        picker.findViewById(R.id.bt_save).performClick();
        assertTrue(Host.waitFor(() -> picker.getString(R.string.txt_select_people_must_great_than_number, 1)
                .equals(ShadowToast.getTextOfLatestToast()), 3000));

        ((EditText) picker.findViewById(R.id.addgroupmem_filter_edit)).setText("wang");
        assertTrue(Host.waitFor(() -> ContactsJobsTest.rows(people).contains("wangwu"), 5000));
        // Adding wangwu gives the required extra member, so the saved group holds exactly u1001,
        // u1002 and u1003.
        ContactsJobsTest.clickRow(people, "wangwu");
        picker.findViewById(R.id.bt_save).performClick();
        Activity groupChat = Host.next(picker, 5000);
        assertTrue(String.valueOf(groupChat), groupChat instanceof TalkGroupChatActivity);
        List<String> members = members(groupChat.getIntent().getStringExtra("discussionGroupId"));
        // Both sides are compared as sets, so the order of members in the store does not matter.
        assertEquals(new java.util.HashSet<String>(Arrays.asList("u1001", "u1002", "u1003")), new java.util.HashSet<String>(members));
    }

    /**
     * Copies the group's member collection from the server store, so callers check a snapshot
     * taken at this moment.
     */
    static List<String> members(String groupId) {
        return new ArrayList<String>((java.util.Collection<String>) Host.server().store.talkGroups.get(groupId).get("members"));
    }

    /** Presses OK on the confirmation dialog on top. */
    static void confirm() {
        // The wait's result is ignored. If no dialog shows within 3000 ms, the next line fails
        // while reaching for the dialog or its button.
        Host.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 3000);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnOk).performClick();
    }

    /** Another user's HTTP call to the stand-in server, as their own app would make it. */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> as(String userId, String path, String form) throws Exception {
        // A new session for userId is sent as both the SNAPSID and IMSID cookies, so the server
        // handles the post as that user.
        String session = Host.server().newSession(userId);
        HttpURLConnection c = (HttpURLConnection) new URL(Host.server().base() + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Cookie", "SNAPSID=" + session + "; IMSID=" + session);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        // form must already be URL-encoded, and it is sent as UTF-8 bytes.
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getInputStream()) {
            // The JSON reply is parsed into a generic Map, and callers read its code field.
            return StubServer.GSON.fromJson(new String(readAll(in), StandardCharsets.UTF_8), Map.class);
        }
    }

    private static byte[] readAll(InputStream in) throws Exception {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        // The loop stops when read returns -1 at end of stream. With a 4096-byte buffer, read
        // never returns 0.
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    /**
     * Holds the group-list activity last opened by detailsOfProjectGroup, so a test can check that
     * list after leaving the group.
     */
    private static Activity groupList;

    /** lisi opens the seeded group t1 (created by zhangsan) from his list, then its details from the chat menu. */
    static Activity detailsOfProjectGroup() {
        Activity groups = groupList = myTalkGroups();
        ListView list = (ListView) groups.findViewById(R.id.imGroupList);
        assertTrue(Host.waitFor(() -> ContactsJobsTest.rows(list).contains("项目组"), 5000));
        ContactsJobsTest.clickRow(list, "项目组");
        Activity chat = Host.next(groups, 3000);
        assertTrue(chat instanceof TalkGroupChatActivity);
        ((SnapTitleBar) chat.findViewById(R.id.title_bar)).getRightLayout().performClick();
        View menu = ((TalkGroupChatActivity) chat).getPopupMenu().getContentView();
        // The menu entry is found by its shown text through clickText.
        clickText(menu, chat.getString(R.string.group_mgr));
        Activity details = Host.next(chat, 3000);
        assertTrue(details instanceof TalkGroupDetailInfoActivity);
        // Settled: the member count has come over IM and the loading dialog of the HTTP calls is gone.
        assertTrue(Host.waitFor(() -> Host.visibleTexts(details).toString().contains("（")
                && !ShadowDialog.getLatestDialog().isShowing(), 5000));
        return details;
    }

    /**
     * Walks the tree depth first. At each TextView whose text equals text, it clicks the nearest
     * view with a click listener, starting at the label and moving up through its parents. The
     * return only ends that branch, so matches elsewhere in the tree are clicked as well.
     */
    static void clickText(View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            // The listener may sit on a parent row rather than on the label itself, so the climb
            // stops at the first ancestor that has one.
            for (View v = root; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
                if (v.hasOnClickListeners()) {
                    v.performClick();
                    return;
                }
            }
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                clickText(((ViewGroup) root).getChildAt(i), text);
            }
        }
    }

    /**
     * Logs in as lisi and opens the address-list tab. It waits up to 3000 ms for the talk-group
     * entry and then clicks it, and the activity that entry starts is returned as the group list.
     */
    static Activity myTalkGroups() {
        Activity main = Host.login("lisi", "ls123456");
        main.findViewById(R.id.btn_address_list).performClick();
        Host.waitFor(() -> main.findViewById(R.id.talk_group) != null, 3000);
        main.findViewById(R.id.talk_group).performClick();
        return Host.next(main, 3000);
    }
}
