/*
 * Runs the department and organisation screens as the logged-in user u1002 and checks their rows,
 * the screens they start and the server's store. The main tabs are reached through tabs, and
 * contactsRow opens one entry of the address-list tab. Screens that nothing starts are built from
 * an intent with Host.open. Rows.shows and Rows.tap read and click rows by their text. Results
 * from child screens are delivered by hand through receiveResult.
 */
package com.neusoft.snap.activities.department;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ImageView;
import android.widget.ListView;

import com.neusoft.nmaf.im.ImHelper;
import com.neusoft.snap.Host;
import com.neusoft.snap.R;
import com.neusoft.snap.activities.Gallery;
import com.neusoft.snap.activities.ImageShowActivity;
import com.neusoft.snap.activities.MainActivity;
import com.neusoft.snap.activities.Rows;
import com.neusoft.snap.activities.account.ContactDetailInfoActivity;
import com.neusoft.snap.activities.account.OtherPersonInfo;
import com.neusoft.snap.activities.contact.DepartmentMemActivity;
import com.neusoft.snap.activities.im.ChatActivity;
import com.neusoft.snap.activities.im.DeptActivity;
import com.neusoft.snap.activities.im.DeptMemActivity;
import com.neusoft.snap.activities.im.SelectMembersActivity;
import com.neusoft.snap.activities.im.SelectMembersUtils;
import com.neusoft.snap.utils.TimeUtil;
import com.neusoft.snap.vo.ContactsInfoVO;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;


/** The department and organisation jobs, run from the main tabs (or, where nothing starts a screen, from its intent). */
// A tall screen, so that each list shows all its rows without scrolling.
@Config(qualifiers = "h1280dp")
@RunWith(RobolectricTestRunner.class)
public class DeptJobsTest {

    private static Activity tabs() {
        Activity tabs = Host.login("lisi", "ls123456");
        // A null here means the login did not reach the main tabs.
        assertNotNull(tabs);
        return tabs;
    }

    private static Activity contactsRow(Activity tabs, int rowId) {
        tabs.findViewById(R.id.btn_address_list).performClick();
        // The row may not exist right after the tab click, so the wait covers its creation before
        // it is clicked.
        assertTrue(Host.waitFor(() -> tabs.findViewById(rowId) != null, 5000));
        tabs.findViewById(rowId).performClick();
        return Host.next(tabs, 8000);
    }

    @Test
    public void imDepartmentsShowCountsAndAMemberOpensAChat() {
        Activity tabs = tabs();
        DeptActivity depts = Host.open(tabs, DeptActivity.class);
        // The department name and its count label must both appear before a row is tapped.
        assertTrue(Host.waitFor(() -> Rows.shows(depts, "技术部") && Rows.shows(depts, "(0/2)"), 8000));
        assertTrue(Rows.tap(depts, "技术部"));
        Activity members = Host.next(depts, 5000);
        assertTrue(members instanceof DeptMemActivity);
        assertEquals("d11", members.getIntent().getStringExtra("deptId"));
        assertTrue(Rows.tap(members, "zhangsan"));
        Activity chat = Host.next(members, 5000);
        assertTrue(chat instanceof ChatActivity);
        assertEquals("u1001", chat.getIntent().getStringExtra("userId"));

        // Without the IM connection (the app retries it after a second) no chat opens.
        View row = Rows.row(members, "zhangsan");
        // The row is kept from before the drop, so the click reaches the same view while IM is
        // disconnected. The result is a toast and no started screen.
        Host.server().im.drop("u1002");
        assertTrue(Host.waitFor(() -> !ImHelper.isImConnected(), 5000));
        row.performClick();
        assertEquals("您已经与服务器断开连接！", ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(members).getNextStartedActivity());
    }

    @Test
    public void typingBeforeTheDepartmentsArriveKeepsTheScreenOpen() {
        Activity tabs = tabs();
        // The IM connection is dropped before the screen opens, so the search text arrives while
        // the department list may still be missing. The screen must stay open anyway.
        Host.server().im.drop("u1002");
        assertTrue(Host.waitFor(() -> !ImHelper.isImConnected(), 5000));
        DeptActivity depts = Host.open(tabs, DeptActivity.class);
        ((EditText) depts.findViewById(R.id.deptSearchEdt)).setText("技术");
        assertFalse(depts.isFinishing());
    }

    @Test
    public void myDepartmentOpensItsTreeAndItsPagedMembers() {
        Activity org = contactsRow(tabs(), R.id.ll_dept);
        // lisi belongs to one department, so its tree level opens at once.
        assertTrue(org instanceof OrganizationListActivity);
        // organization_members is a format string filled with the member count; 2 matches d11's
        // two members.
        assertTrue(Rows.tap(org, org.getString(R.string.organization_members, 2)));
        Activity members = Host.next(org, 5000);
        assertTrue(members instanceof NewOrgMemberListActivity);
        assertTrue(Rows.tap(members, "zhangsan"));
        Activity card = Host.next(members, 5000);
        assertTrue(card instanceof ContactDetailInfoActivity);
        assertEquals("u1001", card.getIntent().getStringExtra("userId"));
    }

    @Test
    public void membersComeTwentyAPageAndTheFooterLoadsTheNext() {
        Map<String, Map<String, Object>> users = Host.server().store.users;
        // 21 copies of u1001 are added to d11, making 23 members: a first page of 20, then 3 more
        // after the footer is clicked.
        for (int i = 0; i < 21; i++) {
            Map<String, Object> u = new LinkedHashMap<String, Object>(users.get("u1001"));
            u.put("userId", "u20" + i);
            u.put("userName", "staff" + i);
            users.put("u20" + i, u);
        }
        Activity org = contactsRow(tabs(), R.id.ll_dept);
        assertTrue(Rows.tap(org, org.getString(R.string.organization_members, 23)));
        Activity members = Host.next(org, 5000);
        ListView list = (ListView) members.findViewById(R.id.listView1);
        // getCount includes header and footer views, so they are subtracted to count member rows.
        int extra = list.getHeaderViewsCount() + list.getFooterViewsCount();
        assertTrue(Host.waitFor(() -> list.getCount() - extra == 20, 8000));
        ((View) members.findViewById(R.id.footer_hint_text).getParent()).performClick();
        assertTrue(Host.waitFor(() -> list.getCount() - extra == 23, 8000));
    }

    @Test
    public void thePickerHandsADepartmentMemberBackAsTheSelection() {
        Activity tabs = tabs();
        Intent pick = new Intent(tabs, SelectMembersActivity.class);
        // Picker mode makes a tapped member a selection instead of opening a card.
        SelectMembersUtils.setSelectMemberMode(pick);
        SelectMembersActivity select = Robolectric.buildActivity(SelectMembersActivity.class, pick).setup().get();
        select.findViewById(R.id.ll_dept).performClick();
        Activity org = Host.next(select, 8000);
        assertTrue(org instanceof OrganizationListActivity);
        assertTrue(Rows.tap(org, org.getString(R.string.organization_members, 2)));
        Activity members = Host.next(org, 5000);
        assertTrue(members instanceof NewOrgMemberListActivity);
        assertTrue(Rows.tap(members, "zhangsan"));
        // A picked member opens no card; back hands the selection to the screen before.
        assertEquals(null, shadowOf(members).getNextStartedActivity());
        members.onBackPressed();
        Intent result = shadowOf(members).getResultIntent();
        List<ContactsInfoVO> chosen = result.getParcelableArrayListExtra(SelectMembersUtils.EXTRA_KEY_SELECT_USER_VOS);
        // Exactly one user, u1001, comes back in the result's list.
        assertEquals(1, chosen.size());
        assertEquals("u1001", chosen.get(0).getUserId());
    }

    @Test
    public void organisationStartsAtTheRootAndOpensEachLevel() {
        Activity root = contactsRow(tabs(), R.id.ll_group);
        assertTrue(root instanceof OrganizationListActivity);
        assertTrue(Rows.tap(root, "总公司"));
        Activity top = Host.next(root, 5000);
        // The root's only entry opens level d1, which lists both departments below it.
        assertEquals("d1", top.getIntent().getStringExtra("deptId"));
        assertTrue(Host.waitFor(() -> Rows.shows(top, "技术部") && Rows.shows(top, "市场部"), 8000));
    }

    @Test
    public void externalOrganisationsOpenEvenWhenThereAreNone() {
        Activity outer = contactsRow(tabs(), R.id.ll_external);
        assertTrue(outer instanceof ExternalDeptsActivity);
        // The fixture holds no external organisation, but the screen must still show its title
        // row.
        assertTrue(Host.waitFor(() -> Rows.shows(outer, outer.getString(R.string.external_depts_title)), 5000));
    }

    @Test
    public void allDepartmentsSplitMineFromOthersSearchAndComeFromTheCacheNextTime() {
        Activity tabs = tabs();
        AllDeptActivity all = Host.open(tabs, AllDeptActivity.class);
        assertTrue(Host.waitFor(() -> Rows.shows(all, "技术部") && Rows.shows(all, "市场部"), 8000));
        EditText search = (EditText) all.findViewById(R.id.filter_edit);
        // The filter matches by full spelling and by initials, and each search hides the other
        // department.
        search.setText("shichang");
        assertTrue(Host.waitFor(() -> Rows.shows(all, "市场部") && !Rows.shows(all, "技术部"), 5000));
        search.setText("jsb");
        assertTrue(Host.waitFor(() -> Rows.shows(all, "技术部") && !Rows.shows(all, "市场部"), 5000));
        assertTrue(Rows.tap(all, "技术部"));
        Activity members = Host.next(all, 5000);
        assertTrue(members instanceof DepartmentMemActivity);
        assertEquals("d11", members.getIntent().getStringExtra("deptId"));

        // The second screen reads the local copy: a department renamed on the server shows its old name.
        Host.server().store.depts.get("d12").put("name", "销售部");
        DepartmentActivity again = Host.open(tabs, DepartmentActivity.class);
        assertTrue(Host.waitFor(() -> Rows.shows(again, "技术部") && Rows.shows(again, "市场部"), 8000));
        // The renamed department's new name must not appear, which shows the cached list was read.
        assertFalse(Rows.shows(again, "销售部"));

        // The department menu of the side drawer reads the same copy.
        MainActivity main = Host.open(tabs, MainActivity.class);
        main.findViewById(R.id.main_menu_dept).performClick();
        assertTrue(Host.waitFor(() -> Rows.shows(main, "技术部") && Rows.shows(main, "市场部"), 8000));
        assertFalse(Rows.shows(main, "销售部"));
    }

    @Test
    public void allDepartmentsPullToRefreshShowsTheServersNames() {
        AllDeptActivity all = Host.open(tabs(), AllDeptActivity.class);
        assertTrue(Host.waitFor(() -> Rows.shows(all, "技术部") && Rows.shows(all, "市场部"), 8000));
        Host.server().store.depts.get("d12").put("name", "销售部");
        // Calls the refresh request directly instead of making a gesture. Unlike the cached
        // screens, the list then shows d12's new name.
        all.httpRequest("1");
        assertTrue(Host.waitFor(() -> Rows.shows(all, "销售部") && !Rows.shows(all, "市场部"), 8000));
    }

    @Test
    public void theSupervisorChangesTheDepartmentLogoFromTheGallery() throws Exception {
        Activity tabs = tabs();
        DetailActivity detail = Host.open(tabs, DetailActivity.class, "deptId", "d11");
        assertTrue(Host.waitFor(() -> Rows.shows(detail, "负责产品研发"), 8000));
        // The click handlers are called with a null view. The gallery request must be started for
        // a result, because the picked picture comes back through receiveResult.
        detail.changePhotoo(null);
        detail.photoOpen(null);
        Intent pick = shadowOf(detail).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        shadowOf(detail).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Gallery.picture(detail)));
        // The new logo is stored under the department id d11, and the success toast follows.
        assertTrue(Host.waitFor(() -> Host.server().store.avatars.containsKey("d11"), 8000));
        assertTrue(Host.waitFor(() -> detail.getString(R.string.changephotosuccess).equals(ShadowToast.getTextOfLatestToast()), 3000));
    }

    @Test
    public void homePageShowsTheDepartmentAndFollowsAndUnfollowsIt() {
        Activity tabs = tabs();
        HomePageActivity home = Host.open(tabs, HomePageActivity.class, "deptId", "d11");
        assertTrue(Host.waitFor(() -> Rows.shows(home, "技术部"), 8000));
        TextView tip = (TextView) home.findViewById(R.id.tip_text);
        home.findViewById(R.id.group_zhan_img).performClick();
        assertTrue(Host.waitFor(() -> "关注成功".contentEquals(tip.getText()), 5000));
        // After the first click the server's follow list of u1002 contains d11. The second click
        // removes it.
        assertTrue(Host.server().store.followsOf("u1002").contains("d11"));
        home.findViewById(R.id.group_zhan_img).performClick();
        assertTrue(Host.waitFor(() -> "取消关注成功".contentEquals(tip.getText()), 5000));
        assertFalse(Host.server().store.followsOf("u1002").contains("d11"));
    }

    @Test
    public void detailsListHeadsAndSubordinatesAndTheSupervisorEditsTheDescription() {
        Activity tabs = tabs();
        HomePageActivity home = Host.open(tabs, HomePageActivity.class, "deptId", "d1");
        assertTrue(Host.waitFor(() -> Rows.shows(home, "总公司"), 8000));
        home.findViewById(R.id.personal_img).performClick();
        Activity detail = Host.next(home, 5000);
        assertTrue(detail instanceof DetailActivity);
        // The detail screen of d1 lists its head and its subordinate departments.
        assertTrue(Host.waitFor(() -> Rows.shows(detail, "zhaoliu") && Rows.shows(detail, "技术部"), 8000));
        // A subordinate department opens its own home page.
        assertTrue(Rows.tap(detail, "技术部"));
        Activity sub = Host.next(detail, 5000);
        assertTrue(sub instanceof HomePageActivity);
        assertEquals("d11", sub.getIntent().getStringExtra("deptId"));
        // lisi is no head of 总公司: the logo opens full size.
        ((DetailActivity) detail).changePhotoo(null);
        Activity logo = Host.next(detail, 5000);
        assertTrue(logo instanceof ImageShowActivity);
        assertTrue(logo.getIntent().getStringExtra("imageUrl").contains("d1"));
        // The logo opened at full size must actually load into the image view.
        assertTrue(Host.waitFor(() -> ((ImageView) logo.findViewById(R.id.image_show)).getDrawable() != null, 5000));

        // lisi heads 技术部: the description opens the editor and the new text comes back.
        DetailActivity mine = Host.open(tabs, DetailActivity.class, "deptId", "d11");
        assertTrue(Host.waitFor(() -> Rows.shows(mine, "负责产品研发"), 8000));
        mine.jieShao(null);
        Activity edit = Host.next(mine, 5000);
        assertTrue(edit instanceof ChangeDetailActivity);
        ((EditText) edit.findViewById(R.id.nowinfo)).setText("负责研发与测试");
        ((ChangeDetailActivity) edit).saveInfo(null);
        assertTrue(Host.waitFor(edit::isFinishing, 5000));
        assertEquals("负责研发与测试", String.valueOf(Host.server().store.depts.get("d11").get("description")));
        // The editor's result is passed to the request that mine started for it, and the new text
        // then shows there.
        shadowOf(mine).receiveResult(shadowOf(mine).getNextStartedActivityForResult().intent,
                shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        assertTrue(Host.waitFor(() -> Rows.shows(mine, "负责研发与测试"), 3000));
    }

    @Test
    public void supervisorPublishesAnAnnouncementAndTheListShowsIt() {
        Activity tabs = tabs();
        HomePageActivity home = Host.open(tabs, HomePageActivity.class, "deptId", "d11");
        assertTrue(Host.waitFor(() -> Rows.shows(home, "技术部"), 8000));
        home.findViewById(R.id.personal_text_xq).performClick();
        Activity list = Host.next(home, 5000);
        assertTrue(list instanceof AnnounceActivity);
        list.findViewById(R.id.btn_add_talk).performClick();
        Activity publish = Host.next(list, 5000);
        assertTrue(publish instanceof AnnouncePublishActivity);

        // Both fields are required.
        ((EditText) publish.findViewById(R.id.announce_title)).setText("周会");
        publish.findViewById(R.id.btn_add_talk).performClick();
        assertEquals(publish.getString(R.string.announce_title_content_not_null), ShadowToast.getTextOfLatestToast());
        assertFalse(publish.isFinishing());

        ((EditText) publish.findViewById(R.id.announce_content)).setText("周五下午三点");
        publish.findViewById(R.id.btn_add_talk).performClick();
        assertTrue(Host.waitFor(publish::isFinishing, 5000));
        // Pausing and resuming the list reloads it, so the new announcement shows without
        // reopening the screen.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(list);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(list);
        assertTrue(Host.waitFor(() -> Rows.shows(list, "周会"), 5000));
        // The row shows the stored createTime through TimeUtil.fomateTime, so the row text must
        // match that formatting.
        Map<?, ?> note = ((List<Map<?, ?>>) Host.server().store.depts.get("d11").get("announcements")).get(0);
        assertTrue(Rows.shows(list, TimeUtil.fomateTime(Long.valueOf((String) note.get("createTime")))));
    }

    @Test
    public void aNonMemberGetsNoPublishingFollowingOrEditing() {
        Activity tabs = tabs();
        HomePageActivity home = Host.open(tabs, HomePageActivity.class, "deptId", "d12");
        assertTrue(Host.waitFor(() -> Rows.shows(home, "市场部"), 8000));
        // On a department the user is not in, neither the publish button nor the follow button is
        // shown.
        assertFalse(home.findViewById(R.id.btn_add_talk).isShown());
        assertFalse(home.findViewById(R.id.group_zhan_img).isShown());
        home.findViewById(R.id.personal_text_xq).performClick();
        Activity list = Host.next(home, 5000);
        assertTrue(list instanceof AnnounceActivity);
        assertFalse(list.findViewById(R.id.btn_add_talk).isShown());

        DetailActivity detail = Host.open(tabs, DetailActivity.class, "deptId", "d12");
        assertTrue(Host.waitFor(() -> Rows.shows(detail, "市场部"), 8000));
        detail.jieShao(null);
        // Opening the description of d12 starts OtherPersonInfo instead of the description editor.
        assertEquals(OtherPersonInfo.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
    }
}
