/*
 * Drives the group screens end to end under Robolectric against the stub server reached through
 * Host. Each test logs a user in, opens a screen from its intent, acts on its views, then checks
 * both what the screen shows and what Host.server().store now holds. groups() and members() are
 * the shared entry point and check. Host.waitFor lets server replies and list updates arrive
 * before an assertion reads them. The seeded store supplies groups g1 and g2 and users u1001 to
 * u1003; each test depends on who owns and who belongs to which group.
 */
package com.neusoft.snap.activities.group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.neusoft.nmaf.network.http.JsonHttpResponseHandler;
import com.neusoft.snap.Host;
import com.neusoft.snap.R;
import com.neusoft.snap.activities.Gallery;
import com.neusoft.snap.activities.ImageShowActivity;
import com.neusoft.snap.activities.MainActivity;
import com.neusoft.snap.activities.Rows;
import com.neusoft.snap.activities.account.GroupChangeDetailedInfo;
import com.neusoft.snap.activities.account.GroupDetailedInfo;
import com.neusoft.snap.activities.account.OtherPersonInfo;
import com.neusoft.snap.activities.contact.GroupMemberActivity;
import com.neusoft.snap.utils.Release;
import com.neusoft.nmaf.im.constant.UrlConstant;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The public group jobs; nothing in the app starts the group list, so it opens from its intent as Android would. */
// A tall screen, so that each list shows all its rows without scrolling.
@Config(qualifiers = "h1280dp")
@RunWith(RobolectricTestRunner.class)
public class GroupJobsTest {

    /**
     * Logs in and builds the group list from an explicit intent whose context is the activity that
     * login returns. setup() runs create, start and resume, so the list starts loading at once. A
     * failed login gives null, and the assertion stops the test before an intent is built from it.
     */
    private static GroupActivity groups(String user, String password) {
        Activity tabs = Host.login(user, password);
        assertNotNull(tabs);
        return Robolectric.buildActivity(GroupActivity.class, new Intent(tabs, GroupActivity.class)).setup().get();
    }

    /**
     * The cast is unchecked because the store keeps each group as a map of plain objects whose
     * "members" entry is a list. A group id that is not in the store makes the second get run on
     * null.
     */
    @SuppressWarnings("unchecked")
    private static List<Object> members(String groupId) {
        return (List<Object>) Host.server().store.groups.get(groupId).get("members");
    }

    @Test
    public void groupsAreSplitAndAPublicOneIsJoinedAtOnce() {
        GroupActivity list = groups("wangwu", "ww123456");
        // Both rows must appear before their order is read. The 8-second limit covers the list
        // request and its rendering.
        assertTrue(Host.waitFor(() -> Rows.shows(list, "读书会") && Rows.shows(list, "技术交流"), 8000));
        List<String> texts = Host.visibleTexts(list);
        // indexOf would give -1 for a missing text, but the wait above has already made sure both
        // texts are present. So this only checks that 读书会 is listed above 技术交流.
        assertTrue(texts.indexOf("读书会") < texts.indexOf("技术交流"));
        Rows.row(list, "技术交流").findViewById(R.id.bt_addgroup).performClick();
        assertTrue(Host.waitFor(() -> "你已成功加入该群".equals(ShadowToast.getTextOfLatestToast()), 5000));
        // Joining the public group g1 adds u1003, the wangwu account, straight to its members with
        // no approval step.
        assertTrue(members("g1").contains("u1003"));
        // A member's row opens the group's home page.
        assertTrue(Rows.tap(list, "技术交流"));
        // The home page comes from tapping the member's row, and its intent carries the same group
        // id that the store uses.
        Activity home = Host.next(list, 5000);
        assertTrue(home instanceof GroupHomePageActivity);
        assertEquals("g1", home.getIntent().getStringExtra("groupId"));
    }

    @Test
    public void aPrivateGroupTakesAnApplicationAndStaysClosed() {
        GroupActivity list = groups("lisi", "ls123456");
        assertTrue(Rows.tap(list, "读书会"));
        // A non-member who taps a private group's row gets only a toast. The null next-started
        // intent shows that no screen was opened.
        assertEquals("没有权限", ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(list).getNextStartedActivity());
        Rows.row(list, "读书会").findViewById(R.id.bt_addgroup).performClick();
        assertTrue(Host.waitFor(() -> "申请加入成功,正在审核...".equals(ShadowToast.getTextOfLatestToast()), 5000));
        // The join button on a private group creates exactly one pending application. Membership
        // stays unchanged until the owner agrees, which the member-list test covers.
        assertEquals(1, Host.server().store.applications.size());
        assertFalse(members("g2").contains("u1002"));
    }

    @Test
    public void theGroupsMenuListsGroupsFromTheServerThenTheCacheAndSearchesByPinyin() {
        Activity tabs = Host.login("lisi", "ls123456");
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(tabs, MainActivity.class)).setup().get();
        main.findViewById(R.id.main_menu_groups).performClick();
        assertTrue(Host.waitFor(() -> Rows.shows(main, "技术交流") && Rows.shows(main, "读书会"), 8000));
        EditText search = (EditText) main.findViewById(R.id.group_filter_edit);
        // The pinyin query keeps 读书会 and must drop 技术交流. Both halves are awaited together because
        // the filter may apply after the text change returns.
        search.setText("dushu");
        assertTrue(Host.waitFor(() -> Rows.shows(main, "读书会") && !Rows.shows(main, "技术交流"), 5000));

        // The second open reads the local copy, so a rename on the server does not show.
        Host.server().store.groups.get("g2").put("name", "电影会");
        // A second list on the same login loads from the copy the first load stored. So g2,
        // renamed on the server just above, must still show its old name.
        GroupActivity again = Robolectric.buildActivity(GroupActivity.class, new Intent(tabs, GroupActivity.class)).setup().get();
        assertTrue(Host.waitFor(() -> Rows.shows(again, "读书会"), 8000));
        assertFalse(Rows.shows(again, "电影会"));
        // Pulling the list down asks the server again.
        Host.pullDown(again.findViewById(R.id.fragment_rotate_header_with_text_view_frame));
        // After the pull the server's new name replaces the old one, so the new name's presence
        // and the old name's absence are awaited together.
        assertTrue(Host.waitFor(() -> Rows.shows(again, "电影会") && !Rows.shows(again, "读书会"), 8000));
    }

    @Test
    public void theGroupsMenusAddButtonOpensGroupCreation() {
        Activity tabs = Host.login("lisi", "ls123456");
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(tabs, MainActivity.class)).setup().get();
        main.findViewById(R.id.main_menu_groups).performClick();
        // The add button is looked up only once it exists, because the groups page is put in place
        // after the menu click.
        assertTrue(Host.waitFor(() -> main.findViewById(R.id.btn_add_talk) != null, 5000));
        main.findViewById(R.id.btn_add_talk).performClick();
        Activity create = Host.next(main, 5000);
        // The message names whichever activity actually opened if the type check fails.
        assertTrue(String.valueOf(create), create instanceof CreateGroup);
    }

    @Test
    public void aGroupIsCreatedInThreeStepsAndItsHomePageOpens() {
        GroupActivity list = groups("lisi", "ls123456");
        list.findViewById(R.id.btn_add_talk).performClick();
        CreateGroup name = (CreateGroup) Host.next(list, 5000);
        // next(null) calls the layout's onClick handler directly with no view. An empty name must
        // raise the qunnamecannotbenull toast and must not move on.
        name.next(null);
        assertEquals(name.getString(R.string.qunnamecannotbenull), ShadowToast.getTextOfLatestToast());
        ((EditText) name.findViewById(R.id.groupname)).setText("一二三四五六七八九十一二三四五六七");
        // A name of seventeen characters is rejected with qunnametoolong. The limit itself is
        // checked inside CreateGroup.
        name.next(null);
        assertEquals(name.getString(R.string.qunnametoolong), ShadowToast.getTextOfLatestToast());
        ((EditText) name.findViewById(R.id.groupname)).setText("羽毛球");
        name.next(null);
        // Each step starts the next screen, so the three screens are taken in order from the one
        // before with Host.next.
        EditGroupJS intro = (EditGroupJS) Host.next(name, 5000);
        ((EditText) intro.findViewById(R.id.groupjieshao)).setText("每周三晚上打球");
        intro.next(null);
        EditGroupGK publicity = (EditGroupGK) Host.next(intro, 5000);
        // Choosing private before create is what makes the stored publicity read "private" below.
        publicity.setPrivate(null);
        publicity.create(null);
        Activity home = Host.next(publicity, 8000);
        assertTrue(home instanceof GroupHomePageActivity);
        // The new group's id comes from the home page's intent, so the test needs no knowledge of
        // how the server makes ids.
        Map<String, Object> group = Host.server().store.groups.get(home.getIntent().getStringExtra("groupId"));
        assertEquals("羽毛球", group.get("name"));
        assertEquals("每周三晚上打球", group.get("description"));
        assertEquals("private", group.get("publicity"));
        assertTrue(Host.waitFor(() -> Rows.shows(home, "羽毛球"), 5000));
    }

    @Test
    public void theHomePageFollowsAndUnfollowsTheGroup() {
        GroupActivity list = groups("lisi", "ls123456");
        assertTrue(Rows.tap(list, "技术交流"));
        Activity home = Host.next(list, 5000);
        assertTrue(Host.waitFor(() -> Rows.shows(home, "技术交流"), 5000));
        TextView tip = (TextView) home.findViewById(R.id.tip_text);
        // The same image toggles the follow. The first click follows and the second unfollows, and
        // each result shows both in tip_text and in u1002's follow set in the store.
        home.findViewById(R.id.group_zhan_img).performClick();
        // contentEquals compares the message with the CharSequence that getText returns, whatever
        // its concrete type.
        assertTrue(Host.waitFor(() -> "关注成功".contentEquals(tip.getText()), 5000));
        assertTrue(Host.server().store.followsOf("u1002").contains("g1"));
        home.findViewById(R.id.group_zhan_img).performClick();
        assertTrue(Host.waitFor(() -> "取消关注成功".contentEquals(tip.getText()), 5000));
        assertFalse(Host.server().store.followsOf("u1002").contains("g1"));
    }

    @Test
    public void theOwnerEditsTheDescriptionFromTheGroupDetails() {
        GroupActivity list = groups("lisi", "ls123456");
        assertTrue(Rows.tap(list, "技术交流"));
        Activity home = Host.next(list, 5000);
        assertTrue(Host.waitFor(() -> Rows.shows(home, "技术交流"), 5000));
        home.findViewById(R.id.personal_img).performClick();
        Activity details = Host.next(home, 5000);
        assertTrue(details instanceof GroupDetailedInfo);
        // For the owner, tapping the row that shows the current description opens the editor.
        assertTrue(Rows.tap(details, "技术话题"));
        // The owner cannot leave the group.
        assertFalse(details.findViewById(R.id.exitgrouptv).isShown());
        Activity edit = Host.next(details, 5000);
        assertTrue(edit instanceof GroupChangeDetailedInfo);
        ((EditText) edit.findViewById(R.id.nowinfo)).setText("前端与后端");
        ((GroupChangeDetailedInfo) edit).saveInfo(null);
        // Waiting until the editor is finishing orders the store check after the save reply.
        assertTrue(Host.waitFor(edit::isFinishing, 5000));
        assertEquals("前端与后端", Host.server().store.groups.get("g1").get("description"));
        // Robolectric does not pass results between activities on its own. The editor's result
        // code and intent are therefore handed to the details screen by hand, which makes it show
        // the new description.
        shadowOf(details).receiveResult(shadowOf(details).getNextStartedActivityForResult().intent,
                shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        assertTrue(Host.waitFor(() -> Rows.shows(details, "前端与后端"), 3000));
    }

    @Test
    public void theOwnerChangesTheGroupAvatarFromTheGallery() throws Exception {
        Activity tabs = Host.login("lisi", "ls123456");
        GroupDetailedInfo details = Robolectric.buildActivity(GroupDetailedInfo.class,
                new Intent(tabs, GroupDetailedInfo.class).putExtra("groupId", "g1")).setup().get();
        // The change-photo row appears only once the details have loaded for the owner.
        assertTrue(Host.waitFor(() -> Rows.shows(details, details.getString(R.string.changequnphoto)), 8000));
        // Both calls are onClick handlers called with a null view. The first opens the owner's
        // photo choice, and the second starts the gallery pick for a result.
        details.changePhoto(null);
        details.photoOpen(null);
        Intent pick = shadowOf(details).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // Gallery.picture supplies a picture Uri that is returned as the user's pick. The screen
        // then uploads it, and the store's avatars gain g1.
        shadowOf(details).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Gallery.picture(details)));
        assertTrue(Host.waitFor(() -> Host.server().store.avatars.containsKey("g1"), 8000));
        assertTrue(Host.waitFor(() -> details.getString(R.string.changequnphotosuccess).equals(ShadowToast.getTextOfLatestToast()), 3000));
    }

    @Test
    public void aMemberSeesTheLogoFullSizeAndLeavesTheGroup() {
        Activity tabs = Host.login("zhangsan", "zs123456");
        GroupDetailedInfo details = Robolectric.buildActivity(GroupDetailedInfo.class,
                new Intent(tabs, GroupDetailedInfo.class).putExtra("groupId", "g1")).setup().get();
        // The exit row shows only for a non-owner, so waiting for it also waits for the details to
        // load.
        assertTrue(Host.waitFor(() -> details.findViewById(R.id.exitgrouptv).isShown(), 8000));
        // For a member, the same handler opens the logo full size in ImageShowActivity instead of
        // offering a change.
        details.changePhoto(null);
        Intent logo = shadowOf(details).getNextStartedActivity();
        assertEquals(ImageShowActivity.class.getName(), logo.getComponent().getClassName());
        assertTrue(logo.getStringExtra("imageUrl").contains("g1"));

        details.findViewById(R.id.exitgrouptv).performClick();
        // OK on the confirmation dialog sends the leave request. The screen finishes once the
        // reply comes back, and u1001 is then gone from g1.
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.okBtn).performClick();
        assertTrue(Host.waitFor(details::isFinishing, 5000));
        assertFalse(members("g1").contains("u1001"));
    }

    @Test
    public void questionsShowTheirCountsInThreeTabs() {
        GroupActivity list = groups("lisi", "ls123456");
        // A question asked in the group, as the publish screen sends it.
        Release ask = new Release();
        ask.createUrl(UrlConstant.getMainMobileUrls()).append("microblog/question/publish");
        ask.putItem("content", "怎么配置代理？");
        ask.putItem("scopeId", "g1");
        ask.release(new JsonHttpResponseHandler());
        assertTrue(Host.waitFor(() -> Host.server().store.feeds.size() == 1, 5000));
        assertTrue(Rows.tap(list, "技术交流"));
        Activity home = Host.next(list, 5000);
        // The home page's feed holds the question too.
        assertTrue(Host.waitFor(() -> Rows.shows(home, "技术交流") && Rows.shows(home, "怎么配置代理？"), 5000));
        // The questions entry on the home page opens GroupQuestions.
        home.findViewById(R.id.wd_layout).performClick();
        Activity questions = Host.next(home, 5000);
        assertTrue(questions instanceof GroupQuestions);
        // The three counters hold the all, answer and finish totals. With one new question these
        // read 1, 1 and 0.
        assertTrue(Host.waitFor(() -> Rows.shows(questions, "怎么配置代理？")
                && "1".contentEquals(((TextView) questions.findViewById(R.id.all_count_txt)).getText())
                && "1".contentEquals(((TextView) questions.findViewById(R.id.answer_count_txt)).getText())
                && "0".contentEquals(((TextView) questions.findViewById(R.id.finish_count_txt)).getText()), 8000));
        // The finish tab hides the unfinished question, and the answer tab shows it again.
        questions.findViewById(R.id.finish_layout).performClick();
        assertTrue(Host.waitFor(() -> !Rows.shows(questions, "怎么配置代理？"), 5000));
        questions.findViewById(R.id.answer_layout).performClick();
        assertTrue(Host.waitFor(() -> Rows.shows(questions, "怎么配置代理？"), 5000));
    }

    @Test
    public void theOwnerAgreesToAnApplicationFromTheMemberList() {
        // The application for u1002 to join g2 is built first and put into the store after the
        // list has loaded.
        Map<String, Object> application = new LinkedHashMap<String, Object>();
        application.put("applicationId", "ap-1");
        application.put("groupId", "g2");
        application.put("userId", "u1002");
        GroupActivity list = groups("wangwu", "ww123456");
        Host.server().store.applications.add(application);
        // Eleven more applicants: the requests fill a first page of ten and run onto a second.
        Map<String, Map<String, Object>> users = Host.server().store.users;
        // Each extra applicant copies u1001's user record under the ids u300 to u3010 and gets its
        // own application for g2. That makes twelve applications in all.
        for (int i = 0; i < 11; i++) {
            Map<String, Object> u = new LinkedHashMap<String, Object>(users.get("u1001"));
            u.put("userId", "u30" + i);
            u.put("userName", "applicant" + i);
            users.put("u30" + i, u);
            Map<String, Object> more = new LinkedHashMap<String, Object>(application);
            more.put("applicationId", "ap-more" + i);
            more.put("userId", "u30" + i);
            Host.server().store.applications.add(more);
        }
        assertTrue(Rows.tap(list, "读书会"));
        Activity home = Host.next(list, 5000);
        assertTrue(Host.waitFor(() -> Rows.shows(home, "读书会"), 5000));
        // The member entry on the home page opens GroupMemberActivity.
        home.findViewById(R.id.cy_layout).performClick();
        Activity members = Host.next(home, 5000);
        assertTrue(members instanceof GroupMemberActivity);
        View add = members.findViewById(R.id.btn_add_talk);
        // A one-element array lets the lambda hand out the popup it found.
        PopupWindow[] menu = new PopupWindow[1];
        // The click is repeated on every try until the latest popup holds the verify entry. An
        // earlier click may come before the member screen is ready.
        assertTrue(Host.waitFor(() -> {
            add.performClick();
            menu[0] = shadowOf(members.getApplication()).getLatestPopupWindow();
            return menu[0] != null && menu[0].getContentView().findViewById(R.id.tv_verify) != null;
        }, 8000));
        menu[0].getContentView().findViewById(R.id.tv_verify).performClick();
        Activity verify = Host.next(members, 5000);
        assertTrue(verify instanceof VerifyActivity);
        ListView requests = (ListView) verify.findViewById(R.id.verify_list_view);
        // Rows minus header and footer views must reach 12. That count needs the second page: ten
        // on the first page and two on the second.
        assertTrue(Host.waitFor(() -> requests.getAdapter() != null
                && requests.getCount() - requests.getHeaderViewsCount() - requests.getFooterViewsCount() == 12, 8000));
        // Applicant rows show user names, so u1002's row is found by "lisi".
        View row = Rows.row(verify, "lisi");
        assertNotNull(row);
        // The checkbox selects this one application, and ok then submits the agreement.
        row.findViewById(R.id.verifytycb).performClick();
        ((VerifyActivity) verify).ok(null);
        assertTrue(Host.waitFor(() -> members("g2").contains("u1002"), 5000));
        // Twelve applications less the one agreed leave 11.
        assertEquals(11, Host.server().store.applications.size());
    }

    @Test
    public void aMemberOnlyReadsTheDetailsAndCannotReviewApplications() {
        Activity tabs = Host.login("zhangsan", "zs123456");
        GroupDetailedInfo details = Robolectric.buildActivity(GroupDetailedInfo.class,
                new Intent(tabs, GroupDetailedInfo.class).putExtra("groupId", "g1")).setup().get();
        // For a member, the description row opens a read-only view that carries the text in its
        // "content" extra, not the editor.
        assertTrue(Rows.tap(details, "技术话题"));
        Intent read = shadowOf(details).getNextStartedActivity();
        assertEquals(OtherPersonInfo.class.getName(), read.getComponent().getClassName());
        assertEquals("技术话题", read.getStringExtra("content"));

        // VerifyActivity started directly for a non-owner must finish itself with the 没有权限 toast.
        VerifyActivity verify = Robolectric.buildActivity(VerifyActivity.class,
                new Intent(tabs, VerifyActivity.class).putExtra("groupId", "g1")).setup().get();
        assertTrue(Host.waitFor(verify::isFinishing, 5000));
        assertEquals("没有权限", ShadowToast.getTextOfLatestToast());
    }
}
