/*
 * Checks the group disk reached from a talk group's detail screen, where a member may change only
 * the files they put there. setUp seeds the group area as two users, logs in, and walks from the
 * main screen through the group detail screen to GroupFileActivity. The test then renames, moves
 * and deletes through the screens and reads the result back from the server.
 */
package com.neusoft.snap.activities.onlinedisk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ListView;

import com.google.gson.JsonArray;
import com.neusoft.nmaf.utils.ContactUtils;
import com.neusoft.snap.Host;
import com.neusoft.snap.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The files of the talk group 项目组 (t1), reached from its detail screen. */
@RunWith(RobolectricTestRunner.class)
public class GroupDiskTest {

    /**
     * Area string for Disk calls. It is appended to query strings, hence the leading '&'.
     */
    private static final String GROUP = "&groupId=t1";
    private Activity files;

    @Before
    public void setUp() throws Exception {
        // Seeds one file from u1001, plus a file and a folder from u1002, all at the group root
        // "0".
        Disk.put("u1001", GROUP, "0", "计划.xlsx", "plan".getBytes());
        Disk.put("u1002", GROUP, "0", "mine.txt", "mine".getBytes());
        Disk.mkdir("u1002", GROUP, "0", "归档");
        Activity main = Host.login("lisi", "ls123456");
        ContactUtils.goToTalkGroupDetailInfo(main, "t1", "项目组", "u1001");
        Activity detail = Host.next(main, 3000);
        detail.findViewById(R.id.formrow_group_file).performClick();
        files = Host.next(detail, 3000);
        assertTrue(files instanceof GroupFileActivity);
        // Waits for the list to load before the test body runs.
        assertTrue(Screens.shows(list(files), "mine.txt"));
    }

    private static ListView list(Activity a) {
        return (ListView) a.findViewById(R.id.mListView);
    }

    @Test
    public void renamesMovesAndDeletesWhatIPutThere() throws Exception {
        // The row of the file u1001 put there shows no menu button.
        assertFalse(Screens.row(list(files), "计划.xlsx").findViewById(R.id.iv_filemore).isShown());
        Screens.rename(files, list(files), "mine.txt", "notes.txt");
        assertTrue(Screens.shows(list(files), "notes.txt"));

        files.findViewById(R.id.tv_multi).performClick();
        Activity multi = Host.next(files, 3000);
        assertTrue(Screens.shows(list(multi), "notes.txt"));
        // In multi-select, picking someone else's file brings up a no-authority dialog, which is
        // dismissed before notes.txt is selected.
        Screens.tap(list(multi), "计划.xlsx");
        assertTrue(Host.visibleTexts(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView())
                .contains(multi.getString(R.string.no_authority_operate_file)));
        Screens.latestDialogView(R.id.btnOk).performClick();
        Screens.tap(list(multi), "notes.txt");
        multi.findViewById(R.id.tvMove).performClick();
        Activity move = Host.next(multi, 3000);
        ListView dirs = (ListView) move.findViewById(R.id.move_file_list);
        assertTrue(Screens.shows(dirs, "归档"));
        Screens.tap(dirs, "归档");
        move.findViewById(R.id.right_layout).performClick();
        // Confirming the move closes both the move screen and the multi-select screen, and the
        // file then leaves the root list.
        assertTrue(Host.waitFor(() -> move.isFinishing() && multi.isFinishing(), 5000));
        assertTrue(Host.waitFor(() -> Screens.row(list(files), "notes.txt") == null, 5000));

        Screens.tap(list(files), "归档");
        Activity folder = Host.next(files, 3000);
        assertTrue(Screens.shows(list(folder), "notes.txt"));

        // Deleting the folder also takes notes.txt inside it. Only u1001's file remains at the
        // root, and reading it back as u1001 shows the area is shared.
        Screens.row(list(files), "归档").findViewById(R.id.iv_filemore).performClick();
        Screens.latestDialogView(R.id.pan_operate_delete).performClick();
        Screens.latestDialogView(R.id.btnOk).performClick();
        assertTrue(Host.waitFor(() -> Screens.row(list(files), "归档") == null, 5000));
        JsonArray left = Disk.list("u1001", GROUP, "0").getAsJsonArray("file");
        assertEquals(1, left.size());
        assertEquals("计划.xlsx", left.get(0).getAsJsonObject().get("name").getAsString());
    }
}
