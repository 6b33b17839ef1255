/*
 * Drives the personal disk screens under Robolectric after a login, with files and folders seeded
 * as u1002 through Disk. Each test starts OnlineDiskActivity at the root and waits for rows
 * through Screens.shows. It then works the buttons, dialogs and row menus and checks toasts, row
 * order and what the server still holds. Two tests edit the server's store directly, one to set
 * file times and one to remove every entry.
 */
package com.neusoft.snap.activities.onlinedisk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.neusoft.nmaf.utils.PanUtils;
import com.neusoft.snap.Host;
import com.neusoft.snap.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The checks the disk screens make: names, order, the local file list, and what the server refuses. */
@RunWith(RobolectricTestRunner.class)
public class DiskRulesTest {

    private Activity main;

    @Before
    public void setUp() {
        // Each test logs in again. The seeded data belongs to u1002, and the tests expect to see
        // it on this login's disk.
        main = Host.login("lisi", "ls123456");
    }

    /**
     * Folder id "0" is the root. setup() takes the activity through create, start and resume, so
     * its list starts loading.
     */
    private OnlineDiskActivity openDisk() {
        Intent intent = new Intent(main, OnlineDiskActivity.class);
        intent.putExtra(PanUtils.CURRENT_PATH_ID, "0");
        intent.putExtra(PanUtils.CURRENT_PATH_NAME, main.getString(R.string.myonlinedisk));
        return Robolectric.buildActivity(OnlineDiskActivity.class, intent).setup().get();
    }

    private static ListView list(Activity a) {
        return (ListView) a.findViewById(R.id.mListView);
    }

    /**
     * Reads only the rows currently laid out as children, in screen order, so callers first let
     * Screens.shows lay out the list. Rows without a tv_filename view are skipped.
     */
    private static List<String> names(ListView list) {
        List<String> out = new ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = (TextView) list.getChildAt(i).findViewById(R.id.tv_filename);
            if (name != null) {
                out.add(name.getText().toString());
            }
        }
        return out;
    }

    @Test
    public void emptyAndTakenNamesAreRefused() throws Exception {
        Disk.mkdir("u1002", "", "0", "归档");
        Disk.put("u1002", "", "0", "a.txt", "a".getBytes());
        OnlineDiskActivity disk = openDisk();
        assertTrue(Screens.shows(list(disk), "a.txt"));

        disk.findViewById(R.id.tv_create).performClick();
        Activity create = Host.next(disk, 3000);
        // Pressing finish with the name box untouched is refused with a toast.
        create.findViewById(R.id.finishbtn).performClick();
        assertEquals("请输入文件夹名称", ShadowToast.getTextOfLatestToast());
        ((EditText) create.findViewById(R.id.foldername)).setText("归档");
        create.findViewById(R.id.finishbtn).performClick();
        // The taken name first brings up a confirm dialog. Its OK sends the request, the refusal
        // comes back as a toast, and the create screen stays open.
        Host.waitFor(() -> Screens.latestDialogView(R.id.btnOk) != null, 3000);
        Screens.latestDialogView(R.id.btnOk).performClick();
        assertTrue(Host.waitFor(() -> "文件夹已存在".equals(ShadowToast.getTextOfLatestToast()), 5000));
        assertFalse(create.isFinishing());

        // A name of two spaces is refused like an empty one, and the rename screen stays open.
        Activity rename = Screens.rename(disk, list(disk), "a.txt", "  ");
        assertEquals("名称不能为空", ShadowToast.getTextOfLatestToast());
        assertFalse(rename.isFinishing());
        // The server still holds only the one folder seeded at the start.
        assertEquals(1, Disk.list("u1002", "", "0").getAsJsonArray("dir").size());
    }

    @Test
    public void newestComeFirstAndSortTurnsTheOrder() throws Exception {
        Disk.put("u1002", "", "0", "old.txt", "o".getBytes());
        Disk.put("u1002", "", "0", "new.txt", "n".getBytes());
        // Sets each entry's time while holding the store's monitor. old.txt gets 1700000000000 and
        // the other file 1760000000000, so new.txt is strictly newer whatever the upload clock
        // recorded.
        synchronized (Host.server().store) {
            for (Map<String, Object> e : Host.server().store.panEntries.values()) {
                e.put("time", "old.txt".equals(e.get("name")) ? 1700000000000L : 1760000000000L);
            }
        }
        OnlineDiskActivity disk = openDisk();
        assertTrue(Screens.shows(list(disk), "old.txt"));
        // The newest file is listed first by default, and one tap on sort flips the list to oldest
        // first.
        assertEquals("[new.txt, old.txt]", names(list(disk)).toString());
        disk.findViewById(R.id.tv_sort).performClick();
        assertTrue(Screens.shows(list(disk), "old.txt"));
        assertEquals("[old.txt, new.txt]", names(list(disk)).toString());
    }

    @Test
    public void localFilesListFoldersFirstWithoutHiddenOnesAndLeadBackUp() throws Exception {
        // All files go into the external storage root, which is the first folder the upload picker
        // lists.
        File root = Environment.getExternalStorageDirectory();
        File photos = new File(root, "照片");
        photos.mkdirs();
        new File(photos, "x.jpg").createNewFile();
        new File(root, ".hidden").createNewFile();
        new File(root, "文档.txt").createNewFile();
        new File(root, "b.txt").createNewFile();
        new File(root, "a.txt").createNewFile();
        OnlineDiskActivity disk = openDisk();
        disk.findViewById(R.id.right_layout).performClick();
        Screens.latestDialogView(R.id.pan_upload_file).performClick();
        Activity picker = Host.next(disk, 3000);
        ListView files = (ListView) picker.findViewById(R.id.list_local_file);
        assertTrue(Screens.shows(files, "a.txt"));
        List<String> shown = names(files);
        // The folder sits right before the first file, so folders are listed ahead of files.
        assertEquals(shown.indexOf("照片") + 1, shown.indexOf("a.txt"));
        // Files sort by name with the Latin names ahead of the CJK one, and the dot-prefixed file
        // is left out.
        assertTrue(shown.indexOf("a.txt") < shown.indexOf("b.txt") && shown.indexOf("b.txt") < shown.indexOf("文档.txt"));
        assertFalse(shown.contains(".hidden"));

        Screens.tap(files, "照片");
        Activity sub = Host.next(picker, 3000);
        ListView inner = (ListView) sub.findViewById(R.id.list_local_file);
        assertTrue(Screens.shows(inner, "x.jpg"));
        // Inside the folder, the first row carries the root's name; it is the row that leads back
        // up.
        assertEquals(root.getName(), names(inner).get(0));
    }

    @Test
    public void whatIsGoneFromTheServerShowsItsMessageAndStays() throws Exception {
        Disk.put("u1002", "", "0", "a.zip", "zip".getBytes());
        OnlineDiskActivity disk = openDisk();
        assertTrue(Screens.shows(list(disk), "a.zip"));
        Screens.tap(list(disk), "a.zip");
        Activity detail = Host.next(disk, 3000);
        // Not a document: no preview, a note instead.
        assertFalse(detail.findViewById(R.id.file_detail_priview).isShown());
        assertTrue(Host.visibleTexts(detail).contains("该文件不支持预览"));
        // Clearing every entry leaves the open detail screen showing a file the server no longer
        // has.
        synchronized (Host.server().store) {
            Host.server().store.panEntries.clear();
        }
        detail.findViewById(R.id.btn_download).performClick();
        assertTrue(Host.waitFor(() -> "下载失败".equals(ShadowToast.getTextOfLatestToast()), 5000));
        // The failed download leaves no file in the app's download folder.
        assertFalse(new File(Environment.getExternalStorageDirectory(), "snap_im/file/a.zip").exists());

        Screens.row(list(disk), "a.zip").findViewById(R.id.iv_filemore).performClick();
        Screens.latestDialogView(R.id.pan_operate_delete).performClick();
        Screens.latestDialogView(R.id.btnOk).performClick();
        // Deleting the missing file shows the server's message, and its row stays in the list.
        assertTrue(Host.waitFor(() -> "文件不存在".equals(ShadowToast.getTextOfLatestToast()), 5000));
        assertTrue(Screens.row(list(disk), "a.zip") != null);
        // The failed delete starts no further screen from the disk.
        assertNull(shadowOf(disk).getNextStartedActivity());
    }
}
