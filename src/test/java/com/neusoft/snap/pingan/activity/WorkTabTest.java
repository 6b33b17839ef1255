package com.neusoft.snap.pingan.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.neusoft.snap.Host;
import com.neusoft.snap.R;
import com.neusoft.snap.activities.CommunityActivity;
import com.neusoft.snap.activities.MainTabActivity;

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
        int[] tiles = {R.id.task_calender, R.id.task_project, R.id.task_invite, R.id.task_product, R.id.task_branch,
                R.id.task_finance, R.id.task_orange, R.id.task_community};
        Class<?>[] screens = {InviteCalenderActivity.class, ProjectListActivity.class, InviteListActivity.class,
                ProductListActivity.class, PrefessionalBranchListActivity.class, WebViewActivity.class,
                WebViewActivity.class, CommunityActivity.class};
        for (int i = 0; i < tiles.length; i++) {
            View tile = main.findViewById(tiles[i]);
            assertNotNull(tile);
            tile.performClick();
            Activity screen = Host.next(main, 3000);
            assertNotNull(screens[i].getSimpleName(), screen);
            assertEquals(screens[i], screen.getClass());
            System.out.println("SCREEN " + screen.getClass().getSimpleName() + " " + Host.visibleTexts(screen));
        }
    }
}
