/*
 * Opens the screens reachable from the main tabs and asserts, through showsEveryControl, that no
 * clickable control on them is drawn blank. Many screens are opened directly through Host.open
 * with the extras their launching rows would pass. Host.blankControls inspects the whole decor
 * view, so the title bar is checked along with the content. Some tests first wait for server
 * replies or an incoming message so that rows exist before the check, and the last one also
 * asserts that views of a selection mode stay hidden while browsing.
 */
package com.neusoft.snap.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.neusoft.nmaf.utils.ContactUtils;
import com.neusoft.snap.Host;
import com.neusoft.snap.R;
import com.neusoft.snap.activities.MainActivity;
import com.neusoft.snap.activities.Rows;
import com.neusoft.snap.activities.account.GroupDetailedInfo;
import com.neusoft.snap.activities.contact.DepartmentMemActivity;
import com.neusoft.snap.activities.contact.GroupMemberActivity;
import com.neusoft.snap.activities.department.HomePageActivity;
import com.neusoft.snap.activities.group.GroupActivity;
import com.neusoft.snap.activities.group.GroupHomePageActivity;
import com.neusoft.snap.activities.group.GroupQuestions;
import com.neusoft.snap.activities.group.TalkGroupTypeActivity;
import com.neusoft.snap.activities.im.ChatDetailInfoActivity;
import com.neusoft.snap.activities.im.SelectMembersActivity;
import com.neusoft.snap.activities.im.SelectMembersUtils;
import com.neusoft.snap.activities.notification.NotificationActivity;
import com.neusoft.snap.activities.qrcode.QrcodeLoginResultActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.Collections;
import java.util.List;

import stubserver.ImPeer;

/** Each control that the code clicks, on the screens a person reaches from the main tabs, shows a word or a shape. */
// Drawn as a device would, so that texts take their real size on the 320x470 screen.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner.class)
public class ScreensShowControlsTest {

    /**
     * A second IM client, opened only by the conversations test and closed after each test so its
     * connection does not outlive it.
     */
    private ImPeer zhangsan;

    @After
    public void close() {
        if (zhangsan != null) {
            zhangsan.close();
        }
    }

    /** The screen, once its replies have come, shows every control it lets a person tap. */
    private static void showsEveryControl(Activity screen) {
        // The wait gives late replies up to 3 s to fill in texts. Its result is ignored so that
        // the assert reports the class name and whatever controls are still blank.
        View root = screen.getWindow().getDecorView();
        Host.waitFor(() -> Host.blankControls(root).isEmpty(), 3000);
        assertEquals(screen.getClass().getSimpleName(), Collections.emptyList(), Host.blankControls(root));
    }

    private static Activity open(Activity from, int id) {
        from.findViewById(id).performClick();
        return Host.next(from, 3000);
    }

    @Test
    public void theMeTabAndTheSettingsBehindItShowTheirRowsAndSwitches() {
        Activity main = Host.login("lisi", "ls123456");
        main.findViewById(R.id.btn_setting).performClick();
        assertTrue(Host.waitFor(() -> main.findViewById(R.id.setting).isShown(), 3000));
        showsEveryControl(main);
        // The about screen names the app with a leading @.
        assertTrue(Host.visibleTexts(open(main, R.id.as_snap)).contains("@" + main.getString(R.string.appname_snap)));
        Activity settings = open(main, R.id.setting);
        showsEveryControl(settings);
        showsEveryControl(open(settings, R.id.row_msgNotify));
        showsEveryControl(open(settings, R.id.row_privacy_setting));
        // The QR login result screen is opened directly with a qrCodeStr extra, as a scan would
        // pass it.
        showsEveryControl(Host.open(main, QrcodeLoginResultActivity.class, "qrCodeStr", "WEBIM,web-1"));
    }

    @Test
    public void conversationsAndNotificationsShowTheirTabsSearchAndEmptyText() throws Exception {
        Activity main = Host.login("lisi", "ls123456");
        // zhangsan connects as a separate IM peer and sends lisi (u1002) a message with id m1, so
        // the conversation list has a row before the check.
        zhangsan = ImPeer.connect(Host.server(), "zhangsan", "zs123456");
        zhangsan.sendText("m1", "u1002", "你好");
        ListView list = (ListView) main.findViewById(R.id.imList);
        assertTrue(Host.waitFor(() -> Host.visibleTexts(list).contains("你好"), 8000));
        showsEveryControl(main);
        // The search hint is shown in brackets, and the no-result view stays hidden while the list
        // has rows.
        assertTrue(Host.visibleTexts(main).contains("[" + main.getString(R.string.label_search) + "]"));
        assertFalse(main.findViewById(R.id.search_no_result).isShown());

        Activity notices = Host.open(main, NotificationActivity.class);
        // The announcement tab shows the no-data text because the server returns no announcements
        // for it.
        notices.findViewById(R.id.noti_announcement).performClick();
        assertTrue(Host.waitFor(() -> Host.visibleTexts(notices).contains(main.getString(R.string.noti_nodata)), 5000));
        showsEveryControl(notices);
    }

    @Test
    public void contactGroupAndDepartmentScreensShowTheirControls() {
        Activity main = Host.login("lisi", "ls123456");
        // The department menu loads its rows from the server, and the drawer is checked again once
        // they appear.
        MainActivity drawer = Host.open(main, MainActivity.class);
        showsEveryControl(drawer);
        drawer.findViewById(R.id.main_menu_dept).performClick();
        assertTrue(Host.waitFor(() -> Rows.shows(drawer, "技术部"), 8000));
        showsEveryControl(drawer);

        GroupActivity groups = Host.open(main, GroupActivity.class);
        assertTrue(Host.waitFor(() -> Rows.shows(groups, "技术交流"), 8000));
        showsEveryControl(groups);
        // Both group pages need only the group id.
        for (Class<? extends Activity> page : java.util.Arrays.asList(GroupHomePageActivity.class, GroupQuestions.class)) {
            showsEveryControl(Host.open(main, page, "groupId", "g1"));
        }
        // The member list needs the group type as well as the group id.
        Activity members = Host.open(main, GroupMemberActivity.class, "groupId", "g1", "groupType", "public");
        assertTrue(Host.waitFor(() -> Rows.shows(members, "zhangsan"), 5000));
        showsEveryControl(members);
        showsEveryControl(Host.open(main, HomePageActivity.class, "deptId", "d11"));

        // The talk-group detail opens through the same helper the app uses, and its scroll area
        // appears only after the reply arrives.
        ContactUtils.goToTalkGroupDetailInfo(main, "t1", "项目组", "u1001");
        Activity talkGroup = Host.next(main, 3000);
        assertTrue(Host.waitFor(() -> talkGroup.findViewById(R.id.rl_scroll).isShown(), 5000));
        showsEveryControl(talkGroup);
        showsEveryControl(Host.open(main, ChatDetailInfoActivity.class, "targetUserId", "u1001", "targetUserName", "zhangsan"));
        showsEveryControl(Host.open(main, TalkGroupTypeActivity.class));
        // The picker is built by Robolectric from an intent prepared by setSelectMemberMode, not
        // opened through Host.open.
        Intent pick = new Intent(main, SelectMembersActivity.class);
        SelectMembersUtils.setSelectMemberMode(pick);
        Activity picker = Robolectric.buildActivity(SelectMembersActivity.class, pick).setup().get();
        assertTrue(Host.waitFor(() -> Rows.shows(picker, "zhangsan"), 5000));
        showsEveryControl(picker);
    }

    @Test
    public void viewsOfAnotherModeStayHidden() {
        Activity main = Host.login("lisi", "ls123456");
        // Opened for browsing a department, the member list must show neither the add button nor
        // the selection bar of its picking mode.
        Activity dept = Host.open(main, DepartmentMemActivity.class, "deptId", "d11", "deptName", "技术部");
        assertTrue(Host.waitFor(() -> Rows.shows(dept, "zhangsan"), 5000));
        List<String> texts = Host.visibleTexts(dept);
        assertFalse(texts.toString(), texts.contains(main.getString(R.string.res_btn_add)));
        assertFalse(dept.findViewById(R.id.selectMembersBottom).isShown());

        main.findViewById(R.id.btn_address_list).performClick();
        assertTrue(Host.waitFor(() -> main.findViewById(R.id.ll_dept) != null, 5000));
        Activity org = open(main, R.id.ll_dept);
        // The row label is the organization_members string formatted with a count of 2, so it
        // matches only while the department holds two members in the server's data.
        assertTrue(Rows.tap(org, org.getString(R.string.organization_members, 2)));
        Activity orgMembers = Host.next(org, 5000);
        assertTrue(Host.waitFor(() -> Rows.shows(orgMembers, "zhangsan"), 8000));
        assertFalse(Host.visibleTexts(orgMembers).contains(main.getString(R.string.res_btn_add)));
        assertFalse(orgMembers.findViewById(R.id.selectMembersBottom).isShown());
        showsEveryControl(orgMembers);

        Activity group = Host.open(main, GroupDetailedInfo.class, "groupId", "g1");
        assertTrue(Host.waitFor(() -> Host.visibleTexts(group).contains("技术交流"), 5000));
        // The group detail screen hides the name label row.
        assertFalse(Host.visibleTexts(group).contains(main.getString(R.string.detail_label_name)));
        showsEveryControl(group);
    }
}
