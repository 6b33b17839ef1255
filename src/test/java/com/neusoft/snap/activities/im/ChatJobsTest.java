/*
 * Runs chat scenarios under Robolectric with the app logged in as lisi (u1002), while other
 * accounts act through ImPeer connections that send STOMP frames and HTTP calls to the stub
 * server. startClean runs before and after each test to close the IM link and empty static state
 * that outlives a test's application; close() shuts the peers first. until() wraps Host.waitFor
 * and advances the main looper by 50 ms on each poll, so posted work and layout happen while a
 * test waits. Helpers find rows by visible text, open a chat with zhangsan, and seed system
 * notices into the store. Each test checks both the screen and what the peer or the store
 * received.
 */
package com.neusoft.snap.activities.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.neusoft.nmaf.common.NMafAppManager;
import com.neusoft.nmaf.im.ImHelper;
import com.neusoft.nmaf.im.ImProvider;
import com.neusoft.nmaf.im.UserProfileManager;
import com.neusoft.nmaf.im.ui.event.UIEventManager;
import com.neusoft.nmaf.im.beans.ReceivedMessageBodyBean;
import com.neusoft.snap.Host;
import com.neusoft.snap.R;
import com.neusoft.snap.activities.ImagePagerActivity;
import com.neusoft.snap.activities.LocationMapActivity;
import com.yongchun.library.view.ImageSelectorActivity;
import com.neusoft.snap.db.SnapDBManager;
import com.neusoft.snap.fragments.ImFragment;
import com.neusoft.snap.views.AudioRecorderButton;
import com.neusoft.snap.activities.CommonFragmentActivity;
import com.neusoft.snap.activities.teleconfrence.ChannelActivity;

import java.time.Duration;
import java.util.concurrent.Callable;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowToast;

import stubserver.ImPeer;
import stubserver.StubServer;

/** Two users talk: lisi in the app, zhangsan through the server. */
@RunWith(RobolectricTestRunner.class)
public class ChatJobsTest {

    /**
     * Peers a test opened. They are held in fields so close() can shut them even after a failed
     * assertion, and chatWithZhangsan reuses zhangsan when it is already connected.
     */
    private ImPeer zhangsan;
    private ImPeer wangwu;

    /** The peers leave, and so does this test's state. */
    @After
    public void close() throws Exception {
        // A peer is null when the test never connected it.
        if (zhangsan != null) {
            zhangsan.close();
        }
        if (wangwu != null) {
            wangwu.close();
        }
        // Cleaning after the test as well as before it keeps a failing test's leftovers out of the
        // next one.
        startClean();
    }

    /**
     * The login, the open screens, their socket handlers, connection listeners and UI event
     * registrations are kept in singletons that outlive a test's application (its screens are never
     * destroyed): each test logs out of them and drops them before and after it runs.
     */
    @Before
    public void startClean() throws Exception {
        // Auto-login is turned off first so that closing the link below does not lead to a new
        // login.
        UserProfileManager.getInstance().setAutoLogin(false);
        ImHelper.doCloseImConnection(); // no reconnect into the next test
        // Waits up to 150 × 20 ms = 3 seconds for the server to see u1002 go offline, then goes on
        // regardless.
        for (int i = 0; i < 150 && Host.server().im.isOnline("u1002"); i++) {
            Thread.sleep(20); // the main looper is not run here: what earlier tests left on it is theirs
        }
        // The listener list and the dispatcher map are private, so they are reached by reflection.
        // Emptying them drops callbacks into activities of earlier tests.
        ImProvider.getInstance().clearAllTopics();
        java.lang.reflect.Field listeners = ImProvider.class.getDeclaredField("listImListeners");
        listeners.setAccessible(true);
        ((List<?>) listeners.get(ImProvider.getInstance())).clear();
        java.lang.reflect.Field dispatchers = UIEventManager.class.getDeclaredField("dispatchers");
        dispatchers.setAccessible(true);
        ((Map<?, ?>) dispatchers.get(UIEventManager.getInstance())).clear();
        // Exits through the app manager so that screens it tracks from earlier tests are finished.
        NMafAppManager.getAppManager().AppExit(RuntimeEnvironment.getApplication(), true);
        SnapDBManager.getInstance(RuntimeEnvironment.getApplication()).close(); // each app has its own database
        // msgList is static, so it would otherwise carry bubbles into the next test's chat.
        BaseChatActivity.msgList.clear();
        // These static markers of the open chat are reset along with the rest.
        ImFragment.CURRENT_CHAT_USERID = "";
        ImFragment.CURRENT_CHAT_TYPE = "";
    }

    /** Host.waitFor with the app's clock moving on too, so that frames are laid out and delayed posts run. */
    static boolean until(Callable<Boolean> condition, long millis) {
        // Each poll first runs 50 ms of the main looper's fake time and then evaluates the
        // condition.
        return Host.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return condition.call();
        }, millis);
    }

    @Test
    public void messageShowsInTheListAndAReplyReachesThePeer() throws Exception {
        Activity tabs = Host.login("lisi", "ls123456");
        // The last argument subscribes the peer to its own chat queue, so frames sent to it can be
        // read with next.
        zhangsan = ImPeer.connect(Host.server(), "zhangsan", "zs123456", "/user/queue/chat-message");
        zhangsan.sendText("m1", "u1002", "你好李四");
        assertNotNull(zhangsan.next("/user/queue/chat-message")); // his own copy, the ack

        ListView list = (ListView) tabs.findViewById(R.id.imList);
        assertTrue(until(() -> Host.visibleTexts(list).contains("你好李四"), 8000));
        // The first row's unread badge must read 1 for the single message the user has not seen.
        assertTrue(until(() -> "1".equals(((TextView) list.getChildAt(0).findViewById(R.id.im_unread_icon)).getText().toString()), 3000));

        list.getChildAt(0).performClick();
        Activity chat = Host.next(tabs, 3000);
        assertTrue(chat instanceof ChatActivity);
        ListView bubbles = (ListView) chat.findViewById(R.id.mListView);
        assertTrue(until(() -> Host.visibleTexts(bubbles).contains("你好李四"), 5000));

        ((EditText) chat.findViewById(R.id.edit_user_comment)).setText("收到");
        chat.findViewById(R.id.btn_chat_send).performClick();
        JsonObject[] got = new JsonObject[1];
        // The assignment inside the condition keeps the frame that ended the wait, so it can be
        // checked below.
        assertTrue(until(() -> (got[0] = (JsonObject) zhangsan.next("/user/queue/chat-message", 0)) != null, 5000));
        assertEquals("u1002", got[0].get("sender").getAsString());
        // The frame's message field is itself JSON text, so it is parsed a second time to reach
        // msg.
        assertEquals("收到", StubServer.GSON.fromJson(got[0].get("message").getAsString(), JsonObject.class).get("msg").getAsString());
        assertTrue(until(() -> Host.visibleTexts(bubbles).contains("收到"), 5000));
    }

    @Test
    public void messagesSentWhileOfflineAreFetchedAndConfirmedOnLogin() throws Exception {
        // The peer sends before lisi logs in, so the store keeps the message until the app fetches
        // it.
        zhangsan = ImPeer.connect(Host.server(), "zhangsan", "zs123456");
        zhangsan.sendText("m7", "u1002", "你不在时发的");
        assertTrue(until(() -> Host.server().store.messages.size() == 1, 3000));

        Activity tabs = Host.login("lisi", "ls123456");
        ListView list = (ListView) tabs.findViewById(R.id.imList);
        assertTrue(until(() -> Host.visibleTexts(list).contains("你不在时发的"), 8000));
        // unpushed lists the recipients the message is still owed to. An empty set means the app
        // confirmed it after fetching.
        assertTrue(until(() -> ((java.util.Set<?>) Host.server().store.messages.get(0).get("unpushed")).isEmpty(), 3000));
    }

    @Test
    public void conversationRowIsDeletedAndUsersAreSearched() throws Exception {
        Activity tabs = Host.login("lisi", "ls123456");
        zhangsan = ImPeer.connect(Host.server(), "zhangsan", "zs123456");
        zhangsan.sendText("m8", "u1002", "删掉我");
        ListView list = (ListView) tabs.findViewById(R.id.imList);
        assertTrue(until(() -> Host.visibleTexts(list).contains("删掉我"), 8000));
        assertTrue(until(() -> ((java.util.Set<?>) Host.server().store.messages.get(0).get("unpushed")).isEmpty(), 3000));
        // The row's own delete button removes the conversation, and the list must end up empty.
        list.getChildAt(0).findViewById(R.id.delete).performClick();
        assertTrue(until(() -> list.getAdapter().getCount() == 0, 3000));

        EditText search = (EditText) tabs.findViewById(R.id.imSearchEdt);
        // A search for "wang" finds wangwu among the users. A query with no match shows the
        // no-result view, and an empty query brings back the conversation list, which is empty
        // after the delete.
        search.setText("wang");
        assertTrue(until(() -> Host.visibleTexts(list).contains("wangwu"), 5000));
        search.setText("nobody-here");
        assertTrue(until(() -> tabs.findViewById(R.id.search_no_result).isShown(), 5000));
        search.setText("");
        assertTrue(until(() -> !tabs.findViewById(R.id.search_no_result).isShown() && list.getAdapter().getCount() == 0, 5000));
    }

    @Test
    public void aChangedAvatarIsFetchedAgainAfterTheListAsksForTheUploadDates() throws Exception {
        Activity tabs = Host.login("lisi", "ls123456");
        zhangsan = ImPeer.connect(Host.server(), "zhangsan", "zs123456");
        zhangsan.sendText("a1", "u1002", "旧头像");
        ListView list = (ListView) tabs.findViewById(R.id.imList);
        // avatarWidth reads the bitmap width, so a width of 48 tells the default picture apart
        // from the 24 × 8 upload below.
        assertTrue(until(() -> Host.visibleTexts(list).contains("旧头像") && avatarWidth(rowWith(list, "旧头像")) == 48, 8000)); // the server's default, now cached

        // zhangsan puts up a new picture as his own app does: upload, then make it his avatar.
        java.awt.image.BufferedImage picture = new java.awt.image.BufferedImage(24, 8, java.awt.image.BufferedImage.TYPE_INT_RGB);
        // The picture is encoded with desktop image classes, since the test itself runs on the
        // JVM.
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        javax.imageio.ImageIO.write(picture, "png", png);
        java.io.ByteArrayOutputStream body = new java.io.ByteArrayOutputStream();
        // The multipart body is built by hand with boundary b. It has an id field naming u1001,
        // then an image part holding the PNG, closed by --b--.
        body.write(("--b\r\nContent-Disposition: form-data; name=\"id\"\r\n\r\nu1001\r\n--b\r\n"
                + "Content-Disposition: form-data; name=\"image\"; filename=\"me.png\"\r\n\r\n").getBytes("UTF-8"));
        body.write(png.toByteArray());
        body.write("\r\n--b--\r\n".getBytes("UTF-8"));
        java.net.HttpURLConnection upload = (java.net.HttpURLConnection) new java.net.URL(Host.server().base()
                + "/snap-engine-file/mobile/avatar/upload").openConnection();
        upload.setDoOutput(true);
        upload.setRequestProperty("Content-Type", "multipart/form-data; boundary=b");
        upload.getOutputStream().write(body.toByteArray());
        // The upload alone does not change the avatar. The update call made as u1001 sets it, and
        // its reply code must be "0".
        assertEquals(200, upload.getResponseCode());
        assertEquals("0", TalkGroupJobsTest.as("u1001", "/co/mobile/avatar/user/update", "id=u1001").get("code"));

        // lisi's link comes back: the list asks for the upload dates and drops the stale picture.
        ImHelper.closeImConnection();
        assertTrue(until(() -> !Host.server().im.isOnline("u1002"), 3000));
        ImHelper.connectToIm();
        SnapDBManager db = SnapDBManager.getInstance(RuntimeEnvironment.getApplication());
        // u1001's recent-chat record must gain an upload time that is set and not "0". Only after
        // that is the next message sent, and its row must show the new 24-wide picture.
        assertTrue(until(() -> db.obtainRecent().stream().anyMatch(r -> "u1001".equals(r.getTargetId())
                && r.getAvatarUploadTime() != null && !"0".equals(r.getAvatarUploadTime())), 8000));
        zhangsan.sendText("a2", "u1002", "新头像");
        assertTrue(until(() -> Host.visibleTexts(list).contains("新头像") && avatarWidth(rowWith(list, "新头像")) == 24, 8000));
    }

    /**
     * Throws a ClassCastException if the avatar drawable is not a BitmapDrawable.
     */
    private static int avatarWidth(View row) {
        return ((android.graphics.drawable.BitmapDrawable) ((ImageView) row.findViewById(R.id.talk_img)).getDrawable()).getBitmap().getWidth();
    }

    @Test
    public void longPressCopiesThenDeletesAMessage() throws Exception {
        Activity chat = chatWithZhangsan("原文");
        ListView bubbles = (ListView) chat.findViewById(R.id.mListView);
        // A long press on the bubble opens the context menu dialog that menuItem searches.
        rowWith(bubbles, "原文").findViewById(R.id.tv_message).performLongClick();
        menuItem(chat.getString(R.string.copy_msg)).performClick();
        ClipboardManager clip = (ClipboardManager) chat.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("原文", clip.getPrimaryClip().getItemAt(0).getText().toString());

        rowWith(bubbles, "原文").findViewById(R.id.tv_message).performLongClick();
        menuItem(chat.getString(R.string.delete_msg)).performClick();
        // The delete asks for confirmation in a dialog, and its OK button completes it.
        ShadowDialog.getLatestDialog().findViewById(com.neusoft.libuicustom.R.id.btnOk).performClick();
        assertTrue(until(() -> !Host.visibleTexts(bubbles).contains("原文"), 5000));
        // Deleting hides the message for u1002 on the server. Its hiddenFor value, read as text,
        // must name u1002.
        assertTrue(until(() -> String.valueOf(Host.server().store.messages.get(0).get("hiddenFor")).contains("u1002"), 3000));
    }

    @Test
    public void pullingDownShowsOlderHistory() throws Exception {
        zhangsan = ImPeer.connect(Host.server(), "zhangsan", "zs123456");
        // Twenty-five messages here plus the one chatWithZhangsan sends make 26 in the chat.
        for (int i = 1; i <= 25; i++) {
            zhangsan.sendText("h" + i, "u1002", "第" + i + "条");
        }
        Activity chat = chatWithZhangsan("第26条");
        ListView bubbles = (ListView) chat.findViewById(R.id.mListView);
        // Fewer than 26 items means the chat opened with only one page, so the oldest message is
        // not yet first.
        assertTrue(bubbles.getAdapter().getCount() < 26); // one page
        assertFalse("第1条".equals(message(bubbles, 0)));
        View frame = chat.findViewById(R.id.mlistview_frame);
        // Builds a drag on the list frame from a single start time: down at y 20, moves every 40
        // px down to 400, then up. The pull this makes loads the older page.
        long t = SystemClock.uptimeMillis();
        frame.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 20, 0));
        for (int y = 40; y <= 400; y += 40) {
            frame.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        frame.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_UP, 100, 400, 0));
        assertTrue(until(() -> "第1条".equals(message(bubbles, 0)), 5000));
    }

    @Test
    public void chatDetailsClearTheHistory() throws Exception {
        Activity chat = chatWithZhangsan("旧消息");
        // The title bar's right button opens the chat's popup menu, and chat_mgr in it opens the
        // chat details.
        chat.findViewById(com.neusoft.libuicustom.R.id.right_layout).performClick();
        assertTrue(((ChatActivity) chat).getPopupMenu().isShowing());
        childWith((ViewGroup) ((ChatActivity) chat).getPopupMenu().getContentView(), chat.getString(R.string.chat_mgr)).performClick();
        Activity details = Host.next(chat, 3000);
        assertTrue(details instanceof ChatDetailInfoActivity);
        details.findViewById(R.id.formrow_clear_chatlog).performClick();
        ShadowDialog.getLatestDialog().findViewById(com.neusoft.libuicustom.R.id.btnOk).performClick();
        // Clearing the history hides the stored message for u1002 and removes it from the open
        // chat's list.
        assertTrue(until(() -> String.valueOf(Host.server().store.messages.get(0).get("hiddenFor")).contains("u1002"), 5000));
        assertTrue(until(() -> !Host.visibleTexts((ListView) chat.findViewById(R.id.mListView)).contains("旧消息"), 5000));
    }

    @Test
    public void groupChatShowsHistorySendsToMembersAndClosesWhenDissolved() throws Exception {
        Activity tabs = Host.login("lisi", "ls123456");
        zhangsan = ImPeer.connect(Host.server(), "zhangsan", "zs123456", "/topic/group-message/t1");
        // The message names group g1 and topic t1. Its message value is escaped JSON text holding
        // msg.
        zhangsan.send("/app/send/group-message", "{\"id\":\"g1\",\"recipient\":\"t1\",\"message\":\"{\\\"msg\\\":\\\"开会了\\\"}\"}");
        // The peer reads its own copy from the topic, which shows that the server published the
        // message.
        assertNotNull(zhangsan.next("/topic/group-message/t1"));

        ListView list = (ListView) tabs.findViewById(R.id.imList);
        // The row must show both the group's name and the last message.
        assertTrue(until(() -> Host.visibleTexts(list).containsAll(Arrays.asList("项目组", "开会了")), 8000));
        list.getChildAt(0).performClick();
        Activity chat = Host.next(tabs, 3000);
        assertTrue(chat instanceof TalkGroupChatActivity);
        ListView bubbles = (ListView) chat.findViewById(R.id.mListView);
        assertTrue(until(() -> Host.visibleTexts(bubbles).contains("开会了"), 5000));

        ((EditText) chat.findViewById(R.id.edit_user_comment)).setText("好的");
        chat.findViewById(R.id.btn_chat_send).performClick();
        JsonObject[] got = new JsonObject[1];
        assertTrue(until(() -> (got[0] = (JsonObject) zhangsan.next("/topic/group-message/t1", 0)) != null, 5000));
        assertEquals("u1002", got[0].get("sender").getAsString());
        assertTrue(until(() -> Host.visibleTexts(bubbles).contains("好的"), 5000));

        zhangsan.request("/app/group-quit/t1"); // the creator leaves: the group is dissolved
        // Dissolving the group makes the open chat show a dialog titled title_group_dissolved. Its
        // OK button finishes the chat.
        assertTrue(until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && Host.visibleTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                        .contains(chat.getString(R.string.title_group_dissolved)), 5000));
        ShadowDialog.getLatestDialog().findViewById(com.neusoft.libuicustom.R.id.btnOk).performClick();
        assertTrue(chat.isFinishing());
    }

    @Test
    public void securityChatWithOnePickedMemberSendsAndConfirms() throws Exception {
        Activity tabs = Host.login("lisi", "ls123456");
        zhangsan = ImPeer.connect(Host.server(), "zhangsan", "zs123456", "/user/queue/security-message");
        // The title bar's left button opens the member picker for a security chat.
        tabs.findViewById(com.neusoft.libuicustom.R.id.left_layout).performClick();
        Activity picker = Host.next(tabs, 3000);
        assertTrue(picker instanceof SelectMembersActivity);
        ListView members = (ListView) picker.findViewById(R.id.addgroupmember_list);
        assertTrue(until(() -> Host.visibleTexts(members).contains("zhangsan"), 5000));
        // Clicks every visible row that shows zhangsan, so he becomes the only pick.
        for (int i = 0; i < members.getChildCount(); i++) {
            if (Host.visibleTexts(members.getChildAt(i)).contains("zhangsan")) {
                members.getChildAt(i).performClick();
            }
        }
        picker.findViewById(R.id.bt_save).performClick();
        Activity chat = Host.next(picker, 3000);
        assertTrue(chat instanceof SecurityChatActivity);

        ((EditText) chat.findViewById(R.id.security_chat_input)).setText("密谈");
        chat.findViewById(R.id.security_chat_send).performClick();
        JsonObject[] got = new JsonObject[1];
        assertTrue(until(() -> (got[0] = (JsonObject) zhangsan.next("/user/queue/security-message", 0)) != null, 5000));
        assertEquals("u1002", got[0].get("sender").getAsString());

        // The peer's reply goes to u1002 under id s1, which the store check below looks up.
        zhangsan.send("/app/security-send", "{\"id\":\"s1\",\"recipient\":\"u1002\",\"message\":\"{\\\"msg\\\":\\\"回复\\\"}\"}");
        ListView bubbles = (ListView) chat.findViewById(R.id.security_chat_list);
        assertTrue(until(() -> Host.visibleTexts(bubbles).containsAll(Arrays.asList("密谈", "回复")), 5000));
        assertTrue(until(() -> Host.server().store.messages.stream().anyMatch(m -> "s1".equals(m.get("id"))
                && !((java.util.Set<?>) m.get("unpushed")).contains("u1002")), 3000)); // lisi confirmed it
    }

    @Test
    public void conferenceInvitationOpensTheChannelOnAcceptAndIsDroppedOnIgnore() throws Exception {
        Activity tabs = Host.login("lisi", "ls123456");
        zhangsan = ImPeer.connect(Host.server(), "zhangsan", "zs123456");
        Dialog dialog = invite("u1001abcdef");
        // The dialog text names u1001 as the inviter.
        assertTrue(Host.visibleTexts(dialog.getWindow().getDecorView()).contains("u1001邀请您加入电话会议"));
        dialog.findViewById(com.neusoft.libuicustom.R.id.btnOk).performClick();
        Activity channel = Host.next(tabs, 3000);
        assertTrue(channel instanceof ChannelActivity);
        // Accepting passes the full conference id to ChannelActivity.
        assertEquals("u1001abcdef", channel.getIntent().getStringExtra("EXTRA_CHANNEL_ID"));
        // Accepting removes u1002's pending conference entry from the store.
        assertTrue(until(() -> !Host.server().store.conferences.containsKey("u1002"), 3000));
        channel.finish();

        // A second id makes a new invitation. Cancelling it must close the dialog and clear the
        // entry, and must start no screen.
        dialog = invite("u1001ghijkl");
        dialog.findViewById(com.neusoft.libuicustom.R.id.btnCancel).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(until(() -> !Host.server().store.conferences.containsKey("u1002"), 3000));
        assertNull(shadowOf(tabs.getApplication()).getNextStartedActivity());
    }

    /** zhangsan starts a voice conference with lisi; returns the dialog it brings up in the app. */
    private Dialog invite(String conferenceId) throws Exception {
        // The reset makes getLatestDialog return only a dialog that this invitation brings up.
        ShadowDialog.reset();
        zhangsan.http("/snap-app-im/conference/create", "conferenceId=" + conferenceId + "&type=voice&userIdList=u1002");
        assertTrue(until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 5000));
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void workNoticesListNewestFirstAndOpenTheirPage() throws Exception {
        Host.login("lisi", "ls123456");
        // Each notice's time is now plus the store's size, so w2 is newer than w1 and must be
        // listed above it.
        notice("work", "w1", "{\"msg\":\"周报已提交\",\"funname\":\"周报\"}");
        notice("work", "w2", "{\"msg\":\"请审批报销单\",\"funname\":\"审批\",\"url\":\"http://127.0.0.1/approve?u={USERID}\"}");
        // The screen is opened straight from its intent, with the same extras a conversation row
        // would pass.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SystemWorkMsgChatActivity.class)
                .putExtra("targetId", "work").putExtra("name", "工作提醒");
        Activity work = Robolectric.buildActivity(SystemWorkMsgChatActivity.class, intent).setup().get();
        ListView list = (ListView) work.findViewById(R.id.listView1);
        assertTrue(until(() -> Host.visibleTexts(list).containsAll(Arrays.asList("审批", "周报")), 5000));
        List<String> texts = Host.visibleTexts(list);
        assertTrue(texts.indexOf("审批") < texts.indexOf("周报"));

        for (int i = 0; i < list.getChildCount(); i++) {
            if (Host.visibleTexts(list.getChildAt(i)).contains("审批")) {
                list.getChildAt(i).performClick();
            }
        }
        Intent page = shadowOf(work).getNextStartedActivity();
        assertEquals(CommonFragmentActivity.class.getName(), page.getComponent().getClassName());
        // The {USERID} placeholder in the notice's url is replaced with u1002 before the page
        // opens.
        assertEquals("http://127.0.0.1/approve?u=u1002", page.getStringExtra("url"));
    }

    @Test
    public void newFriendNoticesListFromTheManifestEntry() throws Exception {
        Host.login("lisi", "ls123456");
        notice("friend", "f1", "{\"msg\":\"wangwu请求加你为好友\",\"funname\":\"好友请求\"}");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NewFriendActivity.class).putExtra("targetId", "friend");
        Activity friends = Robolectric.buildActivity(NewFriendActivity.class, intent).setup().get();
        ListView list = (ListView) friends.findViewById(R.id.listView1);
        assertTrue(until(() -> Host.visibleTexts(list).containsAll(Arrays.asList("好友请求", "wangwu请求加你为好友")), 5000));
    }

    @Test
    public void groupMentionIsPickedAfterTypingAtAndSentWithTheMessage() throws Exception {
        Activity tabs = Host.login("lisi", "ls123456");
        zhangsan = ImPeer.connect(Host.server(), "zhangsan", "zs123456", "/topic/group-message/t1");
        // The message is for group g2 on topic t1, which the peer subscribed to above.
        zhangsan.send("/app/send/group-message", "{\"id\":\"g2\",\"recipient\":\"t1\",\"message\":\"{\\\"msg\\\":\\\"谁来\\\"}\"}");
        assertNotNull(zhangsan.next("/topic/group-message/t1"));
        ListView list = (ListView) tabs.findViewById(R.id.imList);
        assertTrue(until(() -> Host.visibleTexts(list).contains("谁来"), 8000));
        list.getChildAt(0).performClick();
        Activity chat = Host.next(tabs, 3000);

        EditText input = (EditText) chat.findViewById(R.id.edit_user_comment);
        // Typing @ into the input opens the group member picker.
        input.append("@");
        Activity picker = Host.next(chat, 3000);
        assertTrue(picker instanceof TalkGroupMemActivity);
        ListView members = (ListView) picker.findViewById(R.id.talk_group_mem_list);
        assertTrue(until(() -> Host.visibleTexts(members).contains("wangwu"), 5000));
        // The picker leaves out the logged-in user.
        assertFalse(Host.visibleTexts(members).contains("lisi"));
        View row = rowWith(members, "wangwu");
        // The row's child index is used as its position. It matches the adapter position only
        // while the list is not scrolled.
        members.performItemClick(row, members.indexOfChild(row), 0);
        assertTrue(picker.isFinishing());
        assertTrue(input.getText().toString().contains("@wangwu"));

        input.append(" 你来");
        chat.findViewById(R.id.btn_chat_send).performClick();
        JsonObject[] got = new JsonObject[1];
        assertTrue(until(() -> (got[0] = (JsonObject) zhangsan.next("/topic/group-message/t1", 0)) != null, 5000));
        // The mention travels as u1003, wangwu's id, in referUserIdList.
        assertEquals("u1003", got[0].get("referUserIdList").getAsString());
    }

    @Test
    public void galleryPicturesAreSentAndOpenFullScreen() throws Exception {
        Activity chat = chatWithZhangsan("发张图");
        // A raw SUBSCRIBE frame adds the chat queue that chatWithZhangsan's connect did not ask
        // for.
        zhangsan.stomp("SUBSCRIBE\nid:sub-9\ndestination:/user/queue/chat-message\n\n");
        zhangsan.request("/app/security-open/");
        chat.findViewById(R.id.btn_chat_add).performClick();
        chat.findViewById(R.id.tv_picture).performClick();
        Intent pick = shadowOf(chat).getNextStartedActivityForResult().intent;
        assertEquals(ImageSelectorActivity.class.getName(), pick.getComponent().getClassName());

        // A real 40 × 30 PNG is written to the cache directory, because the image selector itself
        // is not run.
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The outputList extra carries the picked paths, as the selector's result does.
        Intent picked = new Intent().putExtra("outputList", new ArrayList<String>(Arrays.asList(photo.getPath())));
        shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, picked);
        JsonObject[] got = new JsonObject[1];
        assertTrue(until(() -> (got[0] = (JsonObject) zhangsan.next("/user/queue/chat-message", 0)) != null, 8000));
        JsonObject message = StubServer.GSON.fromJson(got[0].get("message").getAsString(), JsonObject.class);
        JsonObject file = StubServer.GSON.fromJson(message.get("file").getAsString(), JsonObject.class); // JSON text in the message
        // A picture message marks its file with from = "image".
        assertEquals("image", file.get("from").getAsString());

        ListView bubbles = (ListView) chat.findViewById(R.id.mListView);
        // The last child is the newest bubble, which is the picture just sent.
        View picture = bubbles.getChildAt(bubbles.getChildCount() - 1).findViewById(R.id.iv_picture);
        assertTrue(until(() -> picture.isShown(), 3000));
        picture.performClick();
        assertTrue(Host.next(chat, 3000) instanceof ImagePagerActivity);
    }

    @Test
    public void voiceClipIsRecordedAndSentAndAReceivedOnePlays() throws Exception {
        Activity chat = chatWithZhangsan("说句话");
        zhangsan.stomp("SUBSCRIBE\nid:sub-9\ndestination:/user/queue/chat-message\n\n");
        zhangsan.request("/app/security-open/");
        chat.findViewById(R.id.btn_chat_voice).performClick();
        AudioRecorderButton speak = (AudioRecorderButton) chat.findViewById(R.id.btn_speak);
        assertTrue(speak.isShown());
        long t = SystemClock.uptimeMillis();
        speak.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // The microphone: the recorder's output file gets the sound.
        java.lang.reflect.Field recorder = AudioRecorderButton.class.getDeclaredField("recorder");
        recorder.setAccessible(true);
        // The shadow of the button's private recorder gives its output path. Robolectric records
        // no sound, so the test writes the bytes there itself.
        String out = ((ShadowMediaRecorder) Shadow.extract(recorder.get(speak))).getOutputPath();
        byte[] sound = "#!AMR\nclip".getBytes("UTF-8");
        try (FileOutputStream file = new FileOutputStream(out)) {
            file.write(sound);
        }
        // Two seconds of fake time pass between press and release, and the sent clip's second
        // field must read 2.0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        speak.dispatchTouchEvent(MotionEvent.obtain(t, t + 2000, MotionEvent.ACTION_UP, 10, 10, 0));

        JsonObject[] got = new JsonObject[1];
        assertTrue(until(() -> (got[0] = (JsonObject) zhangsan.next("/user/queue/chat-message", 0)) != null, 8000));
        JsonObject message = StubServer.GSON.fromJson(got[0].get("message").getAsString(), JsonObject.class);
        JsonObject file = StubServer.GSON.fromJson(message.get("file").getAsString(), JsonObject.class);
        assertEquals("file", file.get("from").getAsString());
        assertEquals(2.0, file.get("second").getAsDouble(), 0.01);
        // The bytes stored under the file id must equal what was written into the recorder's file.
        assertTrue(Arrays.equals(sound, Host.server().store.blobs.get(file.get("id").getAsString())));

        // zhangsan sends the clip back: it is fetched from the file server and plays when tapped.
        JsonObject back = new JsonObject();
        back.addProperty("id", "v-back");
        back.addProperty("recipient", "u1002");
        // The inner message is reused as it is, so the file id points to the blob already stored.
        back.add("message", got[0].get("message"));
        zhangsan.send("/app/send/user-message", back);
        File fetched = new File(Environment.getExternalStorageDirectory(), "snap_im/u1001/" + file.get("id").getAsString() + ".amr");
        assertTrue(until(() -> fetched.length() == sound.length, 8000));
        MediaPlayer[] player = new MediaPlayer[1];
        // The create listener captures the player the app makes. addMediaInfo registers a 2000 ms
        // clip for the fetched path with the shadow player.
        ShadowMediaPlayer.setCreateListener((p, shadow) -> player[0] = p);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(fetched.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(2000, 0));
        ListView bubbles = (ListView) chat.findViewById(R.id.mListView);
        View row = bubbles.getChildAt(bubbles.getChildCount() - 1);
        row.findViewById(R.id.layout_voice).performClick();
        assertTrue(player[0].isPlaying());
        assertTrue(((AnimationDrawable) ((ImageView) row.findViewById(R.id.iv_voice)).getDrawable()).isRunning());
    }

    @Test
    public void aMessageThatFailedWhileTheLinkWasDownIsResentFromItsFailIcon() throws Exception {
        Activity chat = chatWithZhangsan("在吗");
        zhangsan.stomp("SUBSCRIBE\nid:sub-9\ndestination:/user/queue/chat-message\n\n");
        zhangsan.request("/app/security-open/");
        // The link is dropped and the server is waited on, so the send below fails and the row
        // shows its fail icon.
        ImHelper.closeImConnection();
        assertTrue(until(() -> !Host.server().im.isOnline("u1002"), 3000));
        ((EditText) chat.findViewById(R.id.edit_user_comment)).setText("断线时发的");
        chat.findViewById(R.id.btn_chat_send).performClick();
        ListView bubbles = (ListView) chat.findViewById(R.id.mListView);
        assertTrue(until(() -> Host.visibleTexts(bubbles).contains("断线时发的")
                && rowWith(bubbles, "断线时发的").findViewById(R.id.iv_fail_resend).isShown(), 5000));

        ImHelper.connectToIm(); // the link is back
        // The resend waits until the server has the chat queue subscribed again.
        assertTrue(until(() -> Host.server().im.isSubscribed("u1002", "/user/queue/chat-message"), 5000));
        rowWith(bubbles, "断线时发的").findViewById(R.id.iv_fail_resend).performClick();
        // The fail icon asks before resending, and OK confirms.
        ShadowDialog.getLatestDialog().findViewById(com.neusoft.libuicustom.R.id.btnOk).performClick();
        JsonObject[] got = new JsonObject[1];
        assertTrue(until(() -> (got[0] = (JsonObject) zhangsan.next("/user/queue/chat-message", 0)) != null, 5000));
        assertEquals("断线时发的", StubServer.GSON.fromJson(got[0].get("message").getAsString(), JsonObject.class).get("msg").getAsString());
        // After a successful resend the text stays in the list and its fail icon is hidden.
        assertTrue(until(() -> Host.visibleTexts(bubbles).contains("断线时发的")
                && !rowWith(bubbles, "断线时发的").findViewById(R.id.iv_fail_resend).isShown(), 5000));
    }

    @Test
    public void locationFromTheMapWithoutAnAddressIsRefused() throws Exception {
        Activity chat = chatWithZhangsan("在哪");
        chat.findViewById(R.id.btn_chat_add).performClick();
        chat.findViewById(R.id.tv_location).performClick();
        Intent map = shadowOf(chat).getNextStartedActivityForResult().intent;
        assertEquals(LocationMapActivity.class.getName(), map.getComponent().getClassName());
        // A result that has a latitude but an empty address is refused with the
        // unable_to_get_loaction toast.
        shadowOf(chat).receiveResult(map, Activity.RESULT_OK, new Intent().putExtra("latitude", 1d).putExtra("address", ""));
        assertEquals(chat.getString(R.string.unable_to_get_loaction), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aReceivedLocationMessageIsShownInTheOpenChat() throws Exception {
        Activity chat = chatWithZhangsan("我在公司");
        // The location message nests JSON as text twice: file inside msg, and msg inside the
        // body's message.
        JsonObject file = new JsonObject();
        file.addProperty("from", "location");
        JsonObject msg = new JsonObject();
        msg.addProperty("msg", "大连软件园");
        msg.addProperty("file", file.toString());
        JsonObject body = new JsonObject();
        body.addProperty("id", "m-location");
        body.addProperty("recipient", "u1002");
        body.addProperty("message", msg.toString());
        zhangsan.send("/app/send/user-message", body);
        ListView bubbles = (ListView) chat.findViewById(R.id.mListView);
        // Two adapter items and two shown rows mean the opening text plus the received location
        // message.
        assertTrue(until(() -> bubbles.getAdapter().getCount() == 2 && bubbles.getChildCount() == 2, 8000));
        assertEquals("location", ((ReceivedMessageBodyBean) bubbles.getAdapter().getItem(1)).getMessage().getFmfb().getFrom());
    }

    @Test
    public void friendOnlyModeHidesTheInputForStrangers() throws Exception {
        // With FRIEND_CHAT_ONLY set to "1" before login, a chat with a non-friend shows not_friend
        // and hides the input bar.
        Host.server().store.sysconfig.put("FRIEND_CHAT_ONLY", "1");
        Activity tabs = Host.login("lisi", "ls123456");
        wangwu = ImPeer.connect(Host.server(), "wangwu", "ww123456");
        wangwu.sendText("m9", "u1002", "陌生人来信");
        ListView list = (ListView) tabs.findViewById(R.id.imList);
        assertTrue(until(() -> Host.visibleTexts(list).contains("陌生人来信"), 8000));
        list.getChildAt(0).performClick();
        Activity chat = Host.next(tabs, 3000);
        assertTrue(Host.visibleTexts(chat).contains(chat.getString(R.string.not_friend, "wangwu")));
        assertFalse(chat.findViewById(R.id.security_chat_bar_container).isShown());
    }

    /** lisi logs in, zhangsan sends him the text, lisi opens the chat from the conversation list. */
    private Activity chatWithZhangsan(String text) throws Exception {
        Activity tabs = Host.login("lisi", "ls123456");
        // Reuses a peer that the test already connected, such as the one
        // pullingDownShowsOlderHistory sent its history through.
        if (zhangsan == null) {
            zhangsan = ImPeer.connect(Host.server(), "zhangsan", "zs123456");
        }
        // The id "m-" plus the text lets the store entry be found by id below.
        zhangsan.sendText("m-" + text, "u1002", text);
        ListView list = (ListView) tabs.findViewById(R.id.imList);
        assertTrue(until(() -> Host.visibleTexts(list).contains(text), 8000));
        assertTrue(until(() -> Host.server().store.messages.stream().anyMatch(m -> ("m-" + text).equals(m.get("id"))
                && ((java.util.Set<?>) m.get("unpushed")).isEmpty()), 5000)); // stored and confirmed
        list.getChildAt(0).performClick();
        Activity chat = Host.next(tabs, 3000);
        ListView bubbles = (ListView) chat.findViewById(R.id.mListView);
        // The newest adapter item must be this text before the chat is handed back.
        assertTrue(until(() -> text.equals(message(bubbles, bubbles.getAdapter().getCount() - 1)), 5000));
        return chat;
    }

    /** The text of the message at this position of the chat list. */
    private static String message(ListView bubbles, int position) {
        // Items of the chat adapter are ReceivedMessageBodyBean, and their message holds the text.
        return ((ReceivedMessageBodyBean) bubbles.getAdapter().getItem(position)).getMessage().getMsg();
    }

    /**
     * Searches only the children currently laid out. If none shows the text, it fails with an
     * AssertionError that lists what is visible.
     */
    private static View rowWith(ListView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (Host.visibleTexts(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row with " + text + " in " + Host.visibleTexts(list));
    }

    /** The row of the open context menu with this title. */
    private static View menuItem(String title) {
        // The context menu is shown in a dialog, so its items are looked up under the latest
        // dialog's menu view.
        return childWith((ViewGroup) ShadowDialog.getLatestDialog().findViewById(com.neusoft.libuicustom.R.id.snap_context_menu), title);
    }


    /**
     * Returns the first child whose visible texts include the title. If none does, it fails with
     * an AssertionError.
     */
    private static View childWith(ViewGroup menu, String title) {
        for (int i = 0; i < menu.getChildCount(); i++) {
            if (Host.visibleTexts(menu.getChildAt(i)).contains(title)) {
                return menu.getChildAt(i);
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    /** A notice from a system sender ("work", "friend") kept on the server for lisi. */
    private static void notice(String sender, String id, String message) {
        // Builds the same fields the stub store keeps for a message, with lisi as recipient.
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        m.put("id", id);
        m.put("sender", sender);
        m.put("senderName", sender);
        m.put("recipient", "u1002");
        m.put("recipientName", "lisi");
        m.put("message", message);
        // Adding the current count to the time keeps notices created in the same millisecond in
        // order: the second one gets a larger time.
        m.put("time", System.currentTimeMillis() + Host.server().store.messages.size());
        // An empty unpushed set means nothing is owed to a live link, so the app picks the notice
        // up when it loads.
        m.put("unpushed", new LinkedHashSet<String>());
        // The add runs under a lock on the store object, so it cannot interleave with other code
        // that holds that lock.
        synchronized (Host.server().store) {
            Host.server().store.messages.add(m);
        }
    }
}
