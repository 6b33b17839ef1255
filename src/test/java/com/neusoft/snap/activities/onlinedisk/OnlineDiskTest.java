/*
 * Walks the personal disk screens under Robolectric after a login, seeding the server through Disk
 * and local files in external storage. Each test opens OnlineDiskActivity at the root and waits
 * for rows with Screens.shows. It then taps rows, menus and dialogs to browse, upload, create,
 * rename, move, delete, download and preview. Results are checked on the screens, in toasts and
 * started intents, and on the server by listing through Disk. One test lowers the server's size
 * limit to exercise the refusal of a file that does not fit.
 */
package com.neusoft.snap.activities.onlinedisk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.provider.MediaStore;
import android.content.Intent;
import android.os.Environment;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ListView;

import com.neusoft.nmaf.utils.PanUtils;
import com.neusoft.snap.Host;
import com.neusoft.snap.R;
import com.neusoft.snap.activities.Gallery;
import com.neusoft.snap.activities.ImagePagerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** My online disk in its own mode: browse, upload, create, rename, move, delete. */
@RunWith(RobolectricTestRunner.class)
public class OnlineDiskTest {

    private Activity main;

    @Before
    public void setUp() throws Exception {
        // Each test logs in again before opening the disk.
        main = Host.login("lisi", "ls123456");
    }

    /** Nothing in the app opens the disk in its own mode: the manifest entry, as Android would start it. */
    private OnlineDiskActivity openDisk() {
        Intent intent = new Intent(main, OnlineDiskActivity.class);
        intent.putExtra(PanUtils.CURRENT_PATH_ID, "0");
        intent.putExtra(PanUtils.CURRENT_PATH_NAME, main.getString(R.string.myonlinedisk));
        return Robolectric.buildActivity(OnlineDiskActivity.class, intent).setup().get();
    }

    private static ListView list(Activity a) {
        return (ListView) a.findViewById(R.id.mListView);
    }

    @Test
    public void browsesIntoAFolderAndUploadsALocalFileThere() throws Exception {
        // Seeds a folder at the root with one file in it, plus a 2048-byte local file in external
        // storage for the picker to list.
        String dir = Disk.mkdir("u1002", "", "0", "报告");
        Disk.put("u1002", "", dir, "old.txt", "old".getBytes());
        File local = new File(Environment.getExternalStorageDirectory(), "月报.pdf");
        try (FileOutputStream out = new FileOutputStream(local)) {
            out.write(new byte[2048]);
        }
        OnlineDiskActivity disk = openDisk();
        assertTrue(Screens.shows(list(disk), "报告"));
        Screens.tap(list(disk), "报告");
        // The tap on the folder row opens the folder in its own disk screen.
        Activity folder = Host.next(disk, 3000);
        assertTrue(Screens.shows(list(folder), "old.txt"));
        // Prints the visible texts to standard output; nothing is asserted on them.
        System.out.println("TEXTS " + Host.visibleTexts(folder));

        // right_layout opens the upload menu dialog, and its pan_upload_file item opens the local
        // file picker.
        folder.findViewById(R.id.right_layout).performClick();
        Screens.latestDialogView(R.id.pan_upload_file).performClick();
        Activity picker = Host.next(folder, 3000);
        assertTrue(picker instanceof UploadLocalFileActivity);
        ListView files = (ListView) picker.findViewById(R.id.list_local_file);
        assertTrue(Screens.shows(files, "月报.pdf"));
        final List<String> titles = new ArrayList<String>();
        ((TextView) folder.findViewById(R.id.title)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                titles.add(s.toString());
            }
        });
        Screens.tap(files, "月报.pdf");
        // Choosing a file closes the picker at once, and the folder beneath it then lists the new
        // file.
        assertTrue(picker.isFinishing());
        assertTrue(Screens.shows(list(folder), "月报.pdf"));
        // The title shows how far the upload is, then the folder's name again.
        assertTrue(titles.toString(), titles.contains("上传100%"));
        assertEquals("报告", ((TextView) folder.findViewById(R.id.title)).getText().toString());
        System.out.println("TEXTS " + Host.visibleTexts(folder));
        // The folder now holds old.txt and 月报.pdf.
        assertEquals(2, Disk.list("u1002", "", dir).getAsJsonArray("file").size());
        // Only the folder that opened the picker uploads it, not the disk root still open beneath.
        assertEquals(0, Disk.list("u1002", "", "0").getAsJsonArray("file").size());
    }

    @Test
    public void createsRenamesMovesAndDeletesFromTheRowMenu() throws Exception {
        Disk.put("u1002", "", "0", "a.txt", "hello".getBytes());
        OnlineDiskActivity disk = openDisk();
        assertTrue(Screens.shows(list(disk), "a.txt"));

        // Creating runs through a confirm dialog. Its OK sends the request, and the create screen
        // closes on success.
        disk.findViewById(R.id.tv_create).performClick();
        Activity create = Host.next(disk, 3000);
        ((EditText) create.findViewById(R.id.foldername)).setText("归档");
        create.findViewById(R.id.finishbtn).performClick();
        Host.waitFor(() -> Screens.latestDialogView(R.id.btnOk) != null, 3000);
        Screens.latestDialogView(R.id.btnOk).performClick();
        assertTrue(Host.waitFor(create::isFinishing, 5000));
        assertTrue(Screens.shows(list(disk), "归档"));

        // Screens.rename returns the rename screen, which closes once the new name is saved.
        Activity rename = Screens.rename(disk, list(disk), "a.txt", "b.txt");
        assertTrue(Host.waitFor(rename::isFinishing, 5000));
        assertTrue(Screens.shows(list(disk), "b.txt"));

        Screens.row(list(disk), "b.txt").findViewById(R.id.iv_filemore).performClick();
        Screens.latestDialogView(R.id.pan_operate_move).performClick();
        Activity move = Host.next(disk, 3000);
        ListView dirs = (ListView) move.findViewById(R.id.move_file_list);
        assertTrue(Screens.shows(dirs, "归档"));
        Screens.tap(dirs, "归档");
        move.findViewById(R.id.right_layout).performClick();
        assertTrue(Host.waitFor(move::isFinishing, 5000));
        // After the move, b.txt no longer shows at the root.
        assertTrue(Host.waitFor(() -> Screens.row(list(disk), "b.txt") == null, 5000));
        // Prints the visible texts to standard output; nothing is asserted on them.
        System.out.println("TEXTS " + Host.visibleTexts(disk));

        Screens.row(list(disk), "归档").findViewById(R.id.iv_filemore).performClick();
        Screens.latestDialogView(R.id.pan_operate_delete).performClick();
        Screens.latestDialogView(R.id.btnOk).performClick();
        assertTrue(Host.waitFor(() -> Screens.row(list(disk), "归档") == null, 5000));
        // The deleted folder held b.txt, so afterwards the root reports 0 bytes used instead of
        // the 5 bytes of "hello".
        assertEquals(0, Disk.list("u1002", "", "0").get("totalUsed").getAsLong());
    }

    @Test
    public void uploadsAPictureChosenInTheGallery() throws Exception {
        File picture = new File(Environment.getExternalStorageDirectory(), "photo.jpg");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            out.write(new byte[300]);
        }
        Gallery.provide(picture.getPath());
        OnlineDiskActivity disk = openDisk();
        // The condition is never true, so this only lets 300 ms pass while the disk loads.
        Host.waitFor(() -> false, 300);

        disk.findViewById(R.id.right_layout).performClick();
        Screens.latestDialogView(R.id.pan_upload_pic).performClick();
        // The picture item starts an ACTION_PICK for a result. The test answers it with RESULT_OK
        // and an image content URI, and the picture then appears in the list.
        ShadowActivity.IntentForResult pick = shadowOf(disk).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        shadowOf(disk).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "7")));
        assertTrue(Screens.shows(list(disk), "photo.jpg"));
        assertEquals("文件上传保存成功", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aFileBeyondWhatTheDiskHasLeftIsNotSent() throws Exception {
        // A 1000-byte limit with 600 bytes already used leaves 400, so the 500-byte big.zip does
        // not fit.
        Host.server().store.panSizeLimit = 1000;
        Disk.put("u1002", "", "0", "a.txt", new byte[600]);
        File local = new File(Environment.getExternalStorageDirectory(), "big.zip");
        try (FileOutputStream out = new FileOutputStream(local)) {
            out.write(new byte[500]);
        }
        OnlineDiskActivity disk = openDisk();
        assertTrue(Screens.shows(list(disk), "a.txt"));
        disk.findViewById(R.id.right_layout).performClick();
        Screens.latestDialogView(R.id.pan_upload_file).performClick();
        Activity picker = Host.next(disk, 3000);
        ListView files = (ListView) picker.findViewById(R.id.list_local_file);
        assertTrue(Screens.shows(files, "big.zip"));
        Screens.tap(files, "big.zip");
        // The refusal shows as a toast, and the server still holds only a.txt.
        assertTrue(Host.waitFor(() -> "网盘空间不足".equals(ShadowToast.getTextOfLatestToast()), 3000));
        assertEquals(1, Disk.list("u1002", "", "0").getAsJsonArray("file").size());
    }

    @Test
    public void selectsSeveralAndDeletesThem() throws Exception {
        Disk.mkdir("u1002", "", "0", "旧");
        Disk.put("u1002", "", "0", "a.txt", "a".getBytes());
        Disk.put("u1002", "", "0", "keep.txt", "k".getBytes());
        OnlineDiskActivity disk = openDisk();
        assertTrue(Screens.shows(list(disk), "keep.txt"));
        // Multi-select opens as its own screen, where tapping rows selects them.
        disk.findViewById(R.id.tv_multi).performClick();
        Activity multi = Host.next(disk, 3000);
        ListView rows = list(multi);
        assertTrue(Screens.shows(rows, "旧"));
        Screens.tap(rows, "旧");
        Screens.tap(rows, "a.txt");
        multi.findViewById(R.id.tvDelete).performClick();
        Screens.latestDialogView(R.id.btnOk).performClick();
        // Confirming the delete closes the multi-select screen. Only keep.txt remains, both in the
        // list and on the server.
        assertTrue(Host.waitFor(multi::isFinishing, 5000));
        assertTrue(Host.waitFor(() -> Screens.shows(list(disk), "keep.txt") && Screens.row(list(disk), "a.txt") == null
                && Screens.row(list(disk), "旧") == null, 5000));
        assertEquals(1, Disk.list("u1002", "", "0").getAsJsonArray("file").size());
    }

    @Test
    public void opensAPictureAndAFileWhichIsDownloadedOpenedAndPreviewed() throws Exception {
        // Seeds a 15-byte file starting with the PDF header and a 10-byte picture at the root. put
        // returns the uid that the download URLs carry.
        String uid = Disk.put("u1002", "", "0", "报表.pdf", "%PDF-1.4 report".getBytes());
        String photo = Disk.put("u1002", "", "0", "合影.jpg", new byte[10]);
        OnlineDiskActivity disk = openDisk();
        assertTrue(Screens.shows(list(disk), "报表.pdf"));
        // A picture opens the image pager straight from the list, with the download URL of its
        // uid.
        Screens.tap(list(disk), "合影.jpg");
        Activity image = Host.next(disk, 3000);
        assertTrue(image instanceof ImagePagerActivity);
        assertEquals(Host.server().base() + "/snap-app-pan/download?id=" + photo, image.getIntent().getStringArrayExtra("image_urls")[0]);

        // Other files open FileDetailActivity. 15 bytes is 15/1024 ≈ 0.0146 KB, which is shown as
        // 0.01KB.
        Screens.tap(list(disk), "报表.pdf");
        Activity detail = Host.next(disk, 3000);
        assertTrue(detail instanceof FileDetailActivity);
        assertTrue(Host.visibleTexts(detail).contains("创建者：u1002"));
        assertTrue(Host.visibleTexts(detail).contains("文件大小：0.01KB"));

        // Download saves the same bytes under snap_im/file in external storage and then shows the
        // open button.
        detail.findViewById(R.id.btn_download).performClick();
        File saved = new File(Environment.getExternalStorageDirectory(), "snap_im/file/报表.pdf");
        assertTrue(Host.waitFor(() -> detail.findViewById(R.id.btn_open).isShown(), 5000));
        assertEquals("%PDF-1.4 report", new String(Files.readAllBytes(saved.toPath())));
        // Open starts an ACTION_VIEW for the saved file with the PDF type.
        detail.findViewById(R.id.btn_open).performClick();
        Intent view = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        assertEquals(saved.getPath(), view.getData().getPath());

        // Preview opens the pager on page images of the same uid, the first at thumbnail=1&page=0.
        detail.findViewById(R.id.file_detail_priview).performClick();
        Activity pages = Host.next(detail, 5000);
        assertTrue(pages instanceof ImagePagerActivity);
        assertEquals(Host.server().base() + "/snap-app-pan/download?id=" + uid + "&thumbnail=1&page=0",
                pages.getIntent().getStringArrayExtra("image_urls")[0]);
    }

}
