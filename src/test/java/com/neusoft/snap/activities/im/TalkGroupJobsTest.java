package com.neusoft.snap.activities.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.ListView;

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

import java.util.Map;

/** Talk groups: create one, list mine, its details and settings, rename it. */
@RunWith(RobolectricTestRunner.class)
public class TalkGroupJobsTest {

    @Test
    public void createATalkGroupWithPickedMembersOpensItsChat() {
        Activity groups = myTalkGroups();
        ListView list = (ListView) groups.findViewById(R.id.imGroupList);
        assertTrue(Host.waitFor(() -> ContactsJobsTest.rows(list).contains("项目组"), 5000));

        ((SnapTitleBar) groups.findViewById(R.id.title_bar)).getRightLayout().performClick();
        Activity type = Host.next(groups, 3000);
        assertTrue(type instanceof TalkGroupTypeActivity);
        type.findViewById(R.id.rl_talk_group_normal).performClick();
        Activity picker = Host.next(type, 3000);
        assertTrue(picker instanceof SelectMembersActivity);
        ListView people = (ListView) picker.findViewById(R.id.addgroupmember_list);
        assertTrue(Host.waitFor(() -> ContactsJobsTest.rows(people).contains("zhangsan"), 5000));
        ContactsJobsTest.clickRow(people, "zhangsan");
        picker.findViewById(R.id.bt_save).performClick();

        Activity chat = Host.next(picker, 5000);
        assertTrue(String.valueOf(chat), chat instanceof TalkGroupChatActivity);
        String groupId = chat.getIntent().getStringExtra("discussionGroupId");
        Map<String, Object> group = Host.server().store.talkGroups.get(groupId);
        assertEquals("u1002", group.get("creatorId"));
        assertTrue(String.valueOf(group.get("members")).contains("u1001"));
    }

    @Test
    public void groupDetailsShowMembersAndMuteIsWhereTheProviderReadsIt() {
        Activity details = detailsOfProjectGroup();
        assertTrue(Host.visibleTexts(details).contains(details.getString(R.string.view_all_group_members) + "（3）"));
        assertFalse(ImProvider.getInstance().isInNotifyGroup("t1"));
        details.findViewById(R.id.group_detail_no_notify_layout).performClick();
        CheckBox mute = (CheckBox) details.findViewById(R.id.group_detail_no_notify_chk);
        assertTrue(Host.waitFor(mute::isChecked, 5000));
        assertTrue(ImProvider.getInstance().isInNotifyGroup("t1"));
    }

    /** lisi opens the seeded group t1 (created by zhangsan) from his list, then its details from the chat menu. */
    static Activity detailsOfProjectGroup() {
        Activity groups = myTalkGroups();
        ListView list = (ListView) groups.findViewById(R.id.imGroupList);
        assertTrue(Host.waitFor(() -> ContactsJobsTest.rows(list).contains("项目组"), 5000));
        ContactsJobsTest.clickRow(list, "项目组");
        Activity chat = Host.next(groups, 3000);
        assertTrue(chat instanceof TalkGroupChatActivity);
        ((SnapTitleBar) chat.findViewById(R.id.title_bar)).getRightLayout().performClick();
        View menu = ((TalkGroupChatActivity) chat).getPopupMenu().getContentView();
        clickText(menu, chat.getString(R.string.group_mgr));
        Activity details = Host.next(chat, 3000);
        assertTrue(details instanceof TalkGroupDetailInfoActivity);
        // Settled: the member count has come over IM and the loading dialog of the HTTP calls is gone.
        assertTrue(Host.waitFor(() -> Host.visibleTexts(details).toString().contains("（")
                && !ShadowDialog.getLatestDialog().isShowing(), 5000));
        return details;
    }

    static void clickText(View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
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

    static Activity myTalkGroups() {
        Activity main = Host.login("lisi", "ls123456");
        main.findViewById(R.id.btn_address_list).performClick();
        Host.waitFor(() -> main.findViewById(R.id.talk_group) != null, 3000);
        main.findViewById(R.id.talk_group).performClick();
        return Host.next(main, 3000);
    }
}
