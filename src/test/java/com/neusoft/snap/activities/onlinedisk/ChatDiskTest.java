/*
 * Drives the online disk from lisi's one-to-one chat with zhangsan (u1001), where lisi's own disk
 * is addressed as u1002. Each test logs in and opens the chat through ContactUtils.doSingleChat.
 * Disk content is seeded with Disk helpers keyed by owner, an optional chat query and a folder id.
 * Image history is seeded by adding message records directly to the server's store. The tests
 * cover choosing a disk file in send mode and sending one over IM, checked by a connected ImPeer.
 * They also cover the chat's shared files (upload, rename, new folder, save and download) and the
 * month-grouped image gallery.
 */
package com.neusoft.snap.activities.onlinedisk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.google.gson.JsonObject;
import com.neusoft.nmaf.base.NmafFragmentActivity;
import com.neusoft.nmaf.utils.ContactUtils;
import com.neusoft.nmaf.utils.PanUtils;
import com.neusoft.snap.Host;
import com.neusoft.snap.R;
import com.neusoft.snap.activities.ImagePagerActivity;
import com.neusoft.snap.activities.im.ChatActivity;
import com.neusoft.snap.vo.FileVO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import stubserver.ImPeer;
import stubserver.StubServer;

/** The disk as a one-to-one chat with zhangsan reaches it: sending a disk file, and the chat's shared files. */
@RunWith(RobolectricTestRunner.class)
public class ChatDiskTest {

    /**
     * Appended to disk calls to address the space shared by u1002 and u1001's chat; an empty
     * string addresses a personal disk.
     */
    private static final String PAIR = "&user1=u1002&user2=u1001";
    private Activity chat;

    /** The chat opens as the app opens it for a contact (ContactUtils.doSingleChat). */
    @Before
    public void setUp() {
        Activity main = Host.login("lisi", "ls123456");
        ContactUtils.SingleChatInfo info = new ContactUtils.SingleChatInfo();
        info.setUserId("u1001");
        info.setName("张三");
        ContactUtils.doSingleChat(main, info);
        // Host.next waits up to 3000 ms for the activity started from main.
        chat = Host.next(main, 3000);
        assertTrue(chat instanceof ChatActivity);
    }

    private static ListView list(Activity a) {
        return (ListView) a.findViewById(R.id.mListView);
    }

    private Activity chatMenu(String item) {
        // Opening the header menu shows a popup, and getLatestPopupWindow takes the most recently
        // shown one.
        chat.findViewById(R.id.right_layout).performClick();
        PopupWindow menu = shadowOf(chat.getApplication()).getLatestPopupWindow();
        View content = menu.getContentView();
        List<View> found = new ArrayList<View>();
        // The double cast is needed because findViewsWithText takes an ArrayList<View>; found
        // really is one. Matching is by contained text, ignoring case.
        content.findViewsWithText((ArrayList<View>) (List<?>) found, item, View.FIND_VIEWS_WITH_TEXT);
        // The first match is used; if nothing matches, get(0) throws.
        View v = found.get(0);
        // The matched text view may have no listener, so the loop climbs parents until it reaches
        // the clickable row.
        while (!v.hasOnClickListeners()) {
            v = (View) v.getParent();
        }
        v.performClick();
        return Host.next(chat, 3000);
    }

    @Test
    public void aDiskFileChosenInSendModeIsHandedBackToTheChat() throws Exception {
        // mkdir returns the new folder's id, and "0" is used throughout as the root folder id.
        String dir = Disk.mkdir("u1002", "", "0", "资料");
        Disk.put("u1002", "", dir, "方案.docx", "doc".getBytes());
        chat.findViewById(R.id.tv_pan).performClick();
        Activity disk = Host.next(chat, 3000);
        assertTrue(disk instanceof OnlineDiskActivity);
        // In send mode the disk hides its header action and its operate bar.
        assertFalse(disk.findViewById(R.id.right_layout).isShown());
        assertFalse(disk.findViewById(R.id.operate).isShown());
        assertTrue(Screens.shows(list(disk), "资料"));
        // Folder rows show no more-button in send mode.
        assertFalse(Screens.row(list(disk), "资料").findViewById(R.id.iv_filemore).isShown());
        Screens.tap(list(disk), "资料");
        // Opening the folder starts a second screen, so root and folder are separate activities.
        Activity folder = Host.next(disk, 3000);
        assertTrue(Screens.shows(list(folder), "方案.docx"));

        final List<FileVO> chosen = new ArrayList<FileVO>();
        final List<NmafFragmentActivity> screens = new ArrayList<NmafFragmentActivity>();
        // The chat's side (sending the message) belongs to the chat: here only what the disk hands it.
        PanUtils.setCurrentSelectListener(new PanSelectFilesListener() {
            @Override
            public void onSaveDatas(List<FileVO> datas, List<NmafFragmentActivity> activitys) {
                chosen.addAll(datas);
                screens.addAll(activitys);
            }
        });
        Screens.tap(list(folder), "方案.docx");
        assertEquals(1, chosen.size());
        assertEquals("方案.docx", chosen.get(0).getName());
        assertEquals(Disk.list("u1002", "", dir).getAsJsonArray("file").get(0).getAsJsonObject().get("uid").getAsString(),
                chosen.get(0).getUid());
        // Both disk screens are handed back with the file, root and folder, which is why exactly
        // two are expected.
        assertEquals(2, screens.size());
        assertTrue(screens.contains(disk) && screens.contains(folder));
    }

    @Test
    public void aDiskFileIsSentIntoTheChatAndAReceivedOneOpens() throws Exception {
        // zhangsan connects and subscribes to the chat-message queue so the test can see what
        // lisi's app sends.
        ImPeer zhangsan = ImPeer.connect(Host.server(), "zhangsan", "zs123456", "/user/queue/chat-message");
        try {
            Disk.put("u1002", "", "0", "方案.docx", "doc".getBytes());
            chat.findViewById(R.id.tv_pan).performClick();
            Activity disk = Host.next(chat, 3000);
            assertTrue(Screens.shows(list(disk), "方案.docx"));
            Screens.tap(list(disk), "方案.docx");
            // Tapping the file in the root disk screen finishes that screen at once.
            assertTrue(disk.isFinishing());
            JsonObject[] got = new JsonObject[1];
            // next(...,0) polls without waiting; the one-element array carries the result out of
            // the lambda.
            assertTrue(Host.waitFor(() -> (got[0] = (JsonObject) zhangsan.next("/user/queue/chat-message", 0)) != null, 5000));
            // "message" is a JSON string whose "file" field is itself a JSON string, so it is
            // parsed twice.
            JsonObject file = StubServer.GSON.fromJson(StubServer.GSON.fromJson(got[0].get("message").getAsString(),
                    JsonObject.class).get("file").getAsString(), JsonObject.class);
            assertEquals("CloudFile", file.get("from").getAsString());
            // The copy in the chat's shared files is the one the message names.
            JsonObject shared = Disk.list("u1002", PAIR, "0").getAsJsonArray("file").get(0).getAsJsonObject();
            assertEquals("方案.docx", shared.get("name").getAsString());
            assertEquals(shared.get("uid").getAsString(), file.get("uid").getAsString());

            // zhangsan puts a file in the shared space and sends a message naming its uid as both
            // id and uid, as a disk file message.
            String uid = Disk.put("u1001", PAIR, "0", "回执.txt", "ok".getBytes());
            JsonObject back = new JsonObject();
            back.addProperty("id", "c1");
            back.addProperty("recipient", "u1002");
            back.addProperty("message", "{\"msg\":\"[文件]\",\"file\":{\"id\":\"" + uid + "\",\"uid\":\"" + uid
                    + "\",\"name\":\"回执.txt\",\"size\":2,\"ext\":\"txt\",\"from\":\"CloudFile\"}}");
            zhangsan.send("/app/send/user-message", back);
            assertTrue(Screens.shows(list(chat), "回执.txt"));
            // Tapping the file area of the row opens the file's detail screen.
            Screens.row(list(chat), "回执.txt").findViewById(R.id.layout_file).performClick();
            Activity detail = Host.next(chat, 3000);
            assertTrue(detail instanceof GroupFileDetailActivity);
            // The detail shows zhangsan's name as creator once it loads.
            assertTrue(Host.waitFor(() -> Host.visibleTexts(detail).contains("创建者：张三"), 5000));
        } finally {
            zhangsan.close();
        }
    }

    @Test
    public void sharedFilesOfTheChatUploadRenameCreateAndSaveToMyDisk() throws Exception {
        // Owned by u1001, so lisi sees the file without a row menu.
        Disk.put("u1001", PAIR, "0", "张三的.txt", "from zhangsan".getBytes());
        // Written to external storage so the local file picker can list it.
        File local = new File(Environment.getExternalStorageDirectory(), "notes.txt");
        try (FileOutputStream out = new FileOutputStream(local)) {
            out.write("mine".getBytes());
        }
        Activity shared = chatMenu("文件");
        assertTrue(shared instanceof GroupFileActivity);
        assertTrue(Screens.shows(list(shared), "张三的.txt"));
        // Only what I put there offers its row menu.
        assertFalse(Screens.row(list(shared), "张三的.txt").findViewById(R.id.iv_filemore).isShown());

        shared.findViewById(R.id.right_layout).performClick();
        // The header button opens a dialog whose upload entry starts the local file picker.
        Screens.latestDialogView(R.id.pan_upload_file).performClick();
        Activity picker = Host.next(shared, 3000);
        ListView files = (ListView) picker.findViewById(R.id.list_local_file);
        assertTrue(Screens.shows(files, "notes.txt"));
        // Tapping a local file uploads it and returns to the shared list, where lisi's own upload
        // gets a row menu.
        Screens.tap(files, "notes.txt");
        assertTrue(Screens.shows(list(shared), "notes.txt"));
        assertTrue(Screens.row(list(shared), "notes.txt").findViewById(R.id.iv_filemore).isShown());
        Screens.rename(shared, list(shared), "notes.txt", "笔记.txt");
        assertTrue(Screens.shows(list(shared), "笔记.txt"));

        shared.findViewById(R.id.tv_create).performClick();
        Activity create = Host.next(shared, 3000);
        ((EditText) create.findViewById(R.id.foldername)).setText("合同");
        create.findViewById(R.id.finishbtn).performClick();
        // Creating a folder ends with a confirmation dialog, which must show before btnOk can be
        // pressed.
        Host.waitFor(() -> Screens.latestDialogView(R.id.btnOk) != null, 3000);
        Screens.latestDialogView(R.id.btnOk).performClick();
        assertTrue(Screens.shows(list(shared), "合同"));
        // Exactly one folder exists in the shared root after creation.
        assertEquals(1, Disk.list("u1001", PAIR, "0").getAsJsonArray("dir").size());

        Screens.tap(list(shared), "张三的.txt");
        Activity detail = Host.next(shared, 3000);
        assertTrue(detail instanceof GroupFileDetailActivity);
        assertTrue(Host.waitFor(() -> Host.visibleTexts(detail).contains("创建者：张三"), 5000));
        // Saving copies the shared file into lisi's personal root. The check reads its first file,
        // which relies on that root starting empty.
        detail.findViewById(R.id.btn_save).performClick();
        assertTrue(Host.waitFor(() -> "成功保存到个人网盘".equals(ShadowToast.getTextOfLatestToast()), 5000));
        assertEquals("张三的.txt", Disk.list("u1002", "", "0").getAsJsonArray("file").get(0).getAsJsonObject()
                .get("name").getAsString());
        detail.findViewById(R.id.btn_download).performClick();
        // Downloads land under snap_im/file on external storage, under the file's own name.
        File saved = new File(Environment.getExternalStorageDirectory(), "snap_im/file/张三的.txt");
        assertTrue(Host.waitFor(saved::exists, 5000));
    }

    @Test
    public void chatImagesAreShownByMonthAndOpenFullSize() throws Exception {
        // One November image and two December ones, so December's row holds two images and
        // November's one.
        image("img-a", "2026-11-03");
        image("img-b", "2026-12-01");
        image("img-c", "2026-12-09");
        Activity images = chatMenu("图片");
        assertTrue(images instanceof GroupImageActivity);
        ListView months = list(images);
        assertTrue(Screens.shows(months, "2026年 12月"));
        assertTrue(Screens.row(months, "2026年 11月") != null);
        ViewGroup december = (ViewGroup) Screens.row(months, "2026年 12月").findViewById(R.id.group_image_grid);
        // The first grid line of December holds both December images, hence two children.
        ViewGroup line = (ViewGroup) december.getChildAt(0);
        assertEquals(2, line.getChildCount());
        line.getChildAt(1).performClick();
        Activity pager = Host.next(images, 3000);
        assertTrue(pager instanceof ImagePagerActivity);
        String[] urls = pager.getIntent().getStringArrayExtra("image_urls");
        // Only the tapped month's images go to the pager: two URLs, opened at the tapped index 1.
        assertEquals(2, urls.length);
        assertEquals(1, pager.getIntent().getIntExtra("position", -1));
    }

    @Test
    public void pullingTheChatImagesDownShowsOnesSentSince() throws Exception {
        image("img-a", "2026-11-03");
        Activity images = chatMenu("图片");
        ListView months = list(images);
        assertTrue(Screens.shows(months, "2026年 11月"));
        // Added after the screen has loaded, so it only appears after the pull-down refresh.
        image("img-b", "2026-12-01");
        Host.pullDown(months);
        assertTrue(Screens.shows(months, "2026年 12月"));
    }

    /** An image zhangsan sent lisi on that day, as the IM server records it. */
    private static void image(String id, String day) throws Exception {
        // LinkedHashMap keeps the fields in insertion order.
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        m.put("sender", "u1001");
        m.put("recipient", "u1002");
        m.put("message", "{\"file\":{\"id\":\"" + id + "\",\"name\":\"" + id + ".jpg\",\"from\":\"image\","
                + "\"imageWidth\":80,\"imageHeight\":60,\"mthumbnailWidth\":80,\"mthumbnailHeight\":60}}");
        // Parsed as 10:00 on that day in the default time zone and stored as epoch milliseconds.
        m.put("time", new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).parse(day + " 10:00").getTime());
        // Locked on the store because the server's threads read the same message list.
        synchronized (Host.server().store) {
            Host.server().store.messages.add(m);
        }
    }
}
