/*
 * Starts TeleconfrenceActivity as lisi with type "voice" and checks the toast shown when a call is
 * started with no members. It then picks one person through SelectMembersActivity, using tick, and
 * starts the call. The grid, the picker and the server's conferences map are checked in the order
 * the app moves through them. The last checks tie the channel id given to ChannelActivity to the
 * invitation stored on the server.
 */
package com.neusoft.snap.activities.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.neusoft.snap.Host;
import com.neusoft.snap.R;
import com.neusoft.snap.activities.im.SelectMembersActivity;
import com.neusoft.snap.activities.teleconfrence.ChannelActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

/** A voice conference: members picked, the invitation sent through the IM server, the call screen opened. */
@RunWith(RobolectricTestRunner.class)
public class TeleconferenceTest {

    @Test
    public void pickedMembersAreInvitedAndTheCallOpens() {
        Host.login("lisi", "ls123456");
        Activity conf = Robolectric.buildActivity(TeleconfrenceActivity.class, new Intent().putExtra("type", "voice")).setup().get();
        conf.findViewById(R.id.btn_start_tele_confrence).performClick();
        // Starting with nobody added only shows this toast, so the screen stays open for the steps
        // below.
        assertEquals("请添加会议人员", ShadowToast.getTextOfLatestToast());

        GridView grid = (GridView) conf.findViewById(R.id.gridview_tele_memebers);
        assertTrue(Host.waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 1, 3000));
        // The grid holds one cell at first, and clicking position 0 opens the member picker.
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        Activity picker = Host.next(conf, 3000);
        assertTrue(String.valueOf(picker), picker instanceof SelectMembersActivity);
        ListView people = (ListView) picker.findViewById(R.id.addgroupmember_list);
        // the list shows its header rows first; the people come once the contacts are read
        assertTrue(Host.waitFor(() -> tick(people, "zhangsan"), 5000));
        picker.findViewById(R.id.bt_save).performClick();
        // Saving one ticked person must raise the grid from one cell to two.
        assertTrue(Host.waitFor(() -> grid.getAdapter().getCount() == 2, 3000));

        conf.findViewById(R.id.btn_start_tele_confrence).performClick();
        Activity call = Host.next(conf, 3000);
        assertTrue(String.valueOf(call), call instanceof ChannelActivity);
        // ChannelActivityTest starts the call screen with the same calling type of 257.
        assertEquals(257, call.getIntent().getIntExtra("EXTRA_CALLING_TYPE", 0));
        String channel = call.getIntent().getStringExtra("EXTRA_CHANNEL_ID");
        // The invitation is stored under the key u1001; its conferenceId must equal the channel
        // the call screen was given.
        assertTrue(Host.waitFor(() -> Host.server().store.conferences.containsKey("u1001"), 5000));
        Map<String, Object> invite = Host.server().store.conferences.get("u1001");
        assertEquals(channel, invite.get("conferenceId"));
        assertEquals("voice", invite.get("conferenceType"));
    }

    /** Ticks the named person's row; false while the list does not show him. */
    private static boolean tick(ListView list, String name) {
        ListAdapter a = list.getAdapter();
        // Rows are built fresh with getView; with no adapter yet the loop ends at once and false
        // is returned, so waitFor keeps trying.
        for (int i = 0; a != null && i < a.getCount(); i++) {
            View row = a.getView(i, null, list);
            TextView label = (TextView) row.findViewById(R.id.user_name);
            // Rows without a user_name view, such as the list's header rows, are passed over.
            if (label != null && name.contentEquals(label.getText())) {
                row.findViewById(R.id.iv_addmem).performClick();
                return true;
            }
        }
        return false;
    }
}
