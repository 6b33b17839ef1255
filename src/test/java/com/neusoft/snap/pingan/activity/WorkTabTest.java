/*
 * Covers the work tab after login as an ordinary user. The first test clicks each tile in order
 * and checks the screen it opens, looking deeper into the product and branch lists. Other tests
 * add invitation records to the server's store before login to check the unanswered-invitation dot
 * and the refusal list. seedRefusedInvitation is public and static, so any test can add its
 * project and refused invitation.
 */
package com.neusoft.snap.pingan.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import com.neusoft.snap.Host;
import com.neusoft.snap.R;
import com.neusoft.snap.activities.CommunityActivity;
import com.neusoft.snap.activities.MainTabActivity;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The work tab: each tile opens its screen, which loads from the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class WorkTabTest {

    @Test
    public void eachTileOpensItsScreen() {
        Activity main = Host.login("lisi", "ls123456");
        assertTrue(main instanceof MainTabActivity);
        main.findViewById(R.id.btn_work).performClick();
        Host.waitFor(() -> main.findViewById(R.id.task_calender) != null, 3000);
        // Host.blankControls must find no control without a visible label in the whole window.
        assertEquals("each tile shows its name", java.util.Collections.emptyList(), Host.blankControls(main.getWindow().getDecorView()));
        // tiles and screens are parallel arrays: the tile at index i must open the class at index
        // i, and both the finance and orange tiles open WebViewActivity.
        int[] tiles = {R.id.task_calender, R.id.task_project, R.id.task_invite, R.id.task_product, R.id.task_branch,
                R.id.task_finance, R.id.task_orange, R.id.task_community};
        Class<?>[] screens = {InviteCalenderActivity.class, ProjectListActivity.class, InviteListActivity.class,
                ProductListActivity.class, PrefessionalBranchListActivity.class, WebViewActivity.class,
                WebViewActivity.class, CommunityActivity.class};
        for (int i = 0; i < tiles.length; i++) {
            View tile = main.findViewById(tiles[i]);
            assertNotNull(tile);
            tile.performClick();
            // Each tile is clicked from the main screen, and Host.next returns the next activity
            // it started.
            Activity screen = Host.next(main, 3000);
            assertNotNull(screens[i].getSimpleName(), screen);
            assertEquals(screens[i], screen.getClass());
            if (screen instanceof ProductListActivity) {
                ListView types = (ListView) screen.findViewById(R.id.pingan_act_product_list_lv);
                // The product screen lists two product types; clicking the first opens a list that
                // must contain the supply-chain financing product.
                assertTrue(Host.waitFor(() -> types.getAdapter().getCount() == 2, 3000));
                types.performItemClick(null, 0, 0);
                Activity products = Host.next(screen, 3000);
                assertTrue(Host.waitFor(() -> Host.visibleTexts(products).contains("供应链融资"), 3000));
            } else if (screen instanceof PrefessionalBranchListActivity) {
                // A branch row's visible text is the branch name and its address joined by a
                // newline.
                assertTrue(Host.waitFor(() -> Host.visibleTexts(screen).contains("科技支行\n深南大道1号"), 3000));
            }
        }
        // With no pending invitation for this user, the dot on the invite tile stays INVISIBLE.
        assertEquals(View.INVISIBLE, main.findViewById(R.id.task_invite_point).getVisibility());
    }

    @Test
    public void dotShowsWhileAnInvitationIsUnanswered() {
        // A pending invitation addressed to u1002, the account logged in below, is what should
        // turn the dot on.
        Map<String, Object> inv = new HashMap<String, Object>();
        inv.put("projectId", "prj1");
        inv.put("userId", "u1002");
        inv.put("state", "pending");
        Host.server().store.invitations.add(inv);
        Activity main = Host.login("lisi", "ls123456");
        main.findViewById(R.id.btn_work).performClick();
        assertTrue(Host.waitFor(() -> main.findViewById(R.id.task_invite_point).getVisibility() == View.VISIBLE, 5000));
    }

    /** lisi's project 园区参观, whose invitation wangwu refused for 出差. */
    public static void seedRefusedInvitation() {
        Map<String, Object> project = new HashMap<String, Object>();
        project.put("projectId", "prj9");
        project.put("projectName", "园区参观");
        project.put("creatorId", "u1002");
        project.put("startDate", "2030-01-01");
        project.put("endDate", "2030-01-31");
        // u1003 is the only participant, and the matching invitation below is refused with a
        // reason.
        project.put("players", java.util.Arrays.asList("u1003"));
        project.put("reporters", new java.util.ArrayList<String>());
        Host.server().store.projects.add(project);
        Map<String, Object> inv = new HashMap<String, Object>();
        inv.put("projectId", "prj9");
        inv.put("userId", "u1003");
        inv.put("state", "refused");
        inv.put("reason", "出差");
        Host.server().store.invitations.add(inv);
    }

    @Test
    public void anInvitationsRefusalsOpenWithWhoAndWhy() {
        seedRefusedInvitation();

        Activity main = Host.login("lisi", "ls123456");
        main.findViewById(R.id.btn_work).performClick();
        Host.waitFor(() -> main.findViewById(R.id.task_invite) != null, 3000);
        main.findViewById(R.id.task_invite).performClick();
        Activity invites = Host.next(main, 3000);
        ListView rows = (ListView) invites.findViewById(R.id.pingan_act_invite_lv);
        assertTrue(Host.waitFor(() -> rows.getAdapter().getCount() == 1, 5000));
        // The invite list shows one row per invitation, and its text starts with the project's
        // name.
        assertTrue(String.valueOf(rows.getAdapter().getItem(0)).startsWith("园区参观"));
        rows.performItemClick(null, 0, 0);
        Activity refusals = Host.next(invites, 3000);
        assertTrue(refusals instanceof RefuseListActivity);
        // The refusal list must show who refused and the reason given.
        assertTrue(Host.visibleTexts(refusals).toString(), Host.visibleTexts(refusals).containsAll(java.util.Arrays.asList("王五", "出差")));
    }
}
