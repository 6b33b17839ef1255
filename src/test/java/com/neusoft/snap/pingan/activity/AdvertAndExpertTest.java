/*
 * Robolectric tests that log in through Host against the StubServer and follow the screens the app
 * opens after login. The role record on the server decides where login lands. A manager on first
 * login gets the questions screen with the company's service group, a customer gets the screen for
 * their manager, and some records lead to the details form or the main tabs. Some tests edit the
 * server's store before logging in so that login takes a different path. Two helpers wait on
 * shared state: customerReady waits until the screen and IM link are ready, and sent polls the
 * server's message list.
 */
package com.neusoft.snap.pingan.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaRecorder;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.neusoft.nmaf.im.ImHelper;
import com.neusoft.snap.Host;
import com.neusoft.snap.R;
import com.neusoft.snap.SessionTest;
import com.neusoft.snap.activities.MainTabActivity;
import com.neusoft.snap.activities.account.LoginActivity;
import com.neusoft.snap.activities.im.ChatActivity;
import com.neusoft.snap.activities.im.TalkGroupChatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import stubserver.StubServer;

/** After login: the advert routes each PingAn role; one-touch Q&A sends the first question. */
@RunWith(RobolectricTestRunner.class)
public class AdvertAndExpertTest {

    @Test
    public void managerAsksTheServiceGroupMadeAtFirstLogin() {
        Activity expert = Host.login("zhangsan", "zs123456");
        assertTrue(String.valueOf(expert), expert instanceof ExpertActivity);
        // The group id is read back from org o1 on the server, so the test checks the id created
        // at this login rather than a fixed value.
        String groupId = (String) Host.server().store.orgs.get("o1").get("groupId");
        assertFalse(groupId.isEmpty());
        assertEquals(groupId, expert.getIntent().getStringExtra("GroupId"));

        // The question is sent only after the IM link is connected and the server reports u1001
        // subscribed to the group's topic, so the message check below does not race the
        // connection.
        assertTrue(Host.waitFor(() -> ImHelper.isImConnected()
                && Host.server().im.isSubscribed("u1001", "/topic/group-message/" + groupId), 5000));
        ((EditText) expert.findViewById(R.id.edit_user_comment)).setText("贷款利率是多少？");
        expert.findViewById(R.id.btn_chat_send).performClick();
        // Host.next waits up to 8000 ms for the activity that the questions screen starts next.
        Activity chat = Host.next(expert, 8000);
        assertTrue(String.valueOf(chat), chat instanceof TalkGroupChatActivity);
        // The group id is the recipient that sent matches in the server's stored messages.
        assertTrue(sent(groupId, "贷款利率是多少？"));
        assertFalse(expert.findViewById(R.id.expert_head_right_lin).isShown()); // a group has no number to dial
    }

    @Test
    public void customerAsksTheCustomerManagerAndCannotSendNothing() {
        Activity expert = Host.login("wangwu", "ww123456");
        assertTrue(String.valueOf(expert), expert instanceof ExpertActivity);
        // The comment box is still empty here, so the click must only raise the empty-content
        // toast; text is entered afterwards.
        expert.findViewById(R.id.btn_chat_send).performClick();
        assertEquals("发送内容不能为空!", ShadowToast.getTextOfLatestToast());

        ((EditText) expert.findViewById(R.id.edit_user_comment)).setText("你好");
        // u1003 is the customer logging in; the send waits until the server sees that user online.
        assertTrue(Host.waitFor(() -> ImHelper.isImConnected() && Host.server().im.isOnline("u1003"), 5000));
        expert.findViewById(R.id.btn_chat_send).performClick();
        Activity chat = Host.next(expert, 8000);
        assertTrue(String.valueOf(chat), chat instanceof ChatActivity);
        // The chat opens with u1002, the manager whose phone number customerDialsTheManager
        // expects on the dial intent.
        assertEquals("u1002", chat.getIntent().getStringExtra("userId"));
        assertTrue(sent("u1002", "你好"));
    }

    @Test
    public void productCardOpensItsProducts() {
        Activity expert = Host.login("wangwu", "ww123456");
        expert.findViewById(R.id.expert_one).performClick();
        Activity products = Host.next(expert, 3000);
        assertTrue(products instanceof ProductListSecondActivity);
        assertTrue(Host.waitFor(() -> Host.visibleTexts(products).contains("小微企业贷"), 3000));
    }

    @Test
    public void firstLoginCompletesTheDetailsBeforeTheQuestions() {
        // A firstLogin value of "1" on u1004's record sends login to the details form;
        // managerWhoseFirstLoginIsDoneLandsOnTheMainTabs uses "2" for a finished first login.
        Host.server().store.pinganUsers.get("u1004").put("firstLogin", "1");
        Activity perfect = Host.login("zhaoliu", "zl123456");
        assertTrue(String.valueOf(perfect), perfect instanceof PerfectInfActivity);
        ((EditText) perfect.findViewById(R.id.pingan_act_perfect_inf_pos)).setText("财务");
        ((EditText) perfect.findViewById(R.id.pingan_act_perfect_inf_email)).setText("not-an-email");
        perfect.findViewById(R.id.pingan_act_perfect_inf_commit).performClick();
        // A malformed e-mail is refused with the resource string's toast, and the form stays open.
        assertEquals(perfect.getString(R.string.perfect_inf_email_wrong), ShadowToast.getTextOfLatestToast());

        ((EditText) perfect.findViewById(R.id.pingan_act_perfect_inf_email)).setText("zl@corp.example");
        perfect.findViewById(R.id.pingan_act_perfect_inf_commit).performClick();
        // With a valid e-mail the commit goes through, and the form's next screen is the questions
        // screen.
        Activity expert = Host.next(perfect, 5000);
        assertTrue(String.valueOf(expert), expert instanceof ExpertActivity);
        // The e-mail typed into the form must now be on the server's user record.
        Map<String, Object> me = Host.server().store.users.get("u1004");
        assertEquals("zl@corp.example", me.get("email"));

        // logged out and in again, the details are not asked for again
        Activity settings = SessionTest.openSettings(Host.next(expert, 3000));
        settings.findViewById(R.id.logout).performClick();
        // Logout asks for confirmation, and OK on that dialog carries it out.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnOk).performClick();
        Activity login = Host.next(settings, 10000);
        Host.pressLogin(login, "zhaoliu", "zl123456");
        // Login passes through the advert screen first, so the screen chosen by role is the one
        // after it.
        Activity advert = Host.next(login, 15000);
        Activity again = Host.next(advert, 10000);
        // Landing on the questions screen rather than the details form shows the server no longer
        // asks this account for its details.
        assertTrue(String.valueOf(again), again instanceof ExpertActivity);
    }

    @Test
    public void memberWhoseCompanyHasNoGroupYetLandsOnTheMainTabs() {
        Activity expert = Host.login("zhaoliu", "zl123456");
        assertTrue(String.valueOf(expert), expert instanceof ExpertActivity);
        // u1004's company has no service group, so the screen shows this toast and then hands over
        // to the main tabs.
        assertEquals("对不起，您的客户经理群为空", ShadowToast.getTextOfLatestToast());
        assertTrue(Host.next(expert, 3000) instanceof MainTabActivity);
    }

    @Test
    public void managerWhoseFirstLoginIsDoneLandsOnTheMainTabs() {
        // "2" marks the first login as done, so no questions screen is shown.
        Host.server().store.pinganUsers.get("u1001").put("firstLogin", "2");
        Activity tabs = Host.login("zhangsan", "zs123456");
        assertTrue(String.valueOf(tabs), tabs instanceof MainTabActivity);
    }

    @Test
    public void managerOfACompanyWithNoProductManagersReachesTheQuestions() {
        // The company's product-manager list is emptied to check that login still reaches the
        // questions screen.
        Host.server().store.orgs.get("o1").put("productMgrs", new ArrayList<String>());
        Activity expert = Host.login("zhangsan", "zs123456");
        assertTrue(String.valueOf(expert), expert instanceof ExpertActivity);
    }

    @Test
    public void customerSpeaksAQuestionToTheManager() throws Exception {
        Activity expert = customerReady();
        // The voice button switches the input to the hold-to-speak button, which must become
        // visible.
        expert.findViewById(R.id.btn_chat_voice).performClick();
        View speak = expert.findViewById(R.id.btn_speak);
        assertTrue(speak.isShown());
        // Pressing the speak button starts its MediaRecorder.
        Host.touch(speak, MotionEvent.ACTION_DOWN, 10, 10);
        // the microphone's part: the recording holds what was said
        Field recorder = speak.getClass().getDeclaredField("recorder");
        recorder.setAccessible(true);
        byte[] said = "#!AMR\nquestion".getBytes("UTF-8");
        // Robolectric's MediaRecorder captures no sound, so the test writes the bytes itself to
        // the path held by the recorder's shadow.
        Files.write(Paths.get(shadowOf((MediaRecorder) recorder.get(speak)).getOutputPath()), said);
        // Advancing Robolectric's clock puts two seconds of simulated time between ACTION_DOWN and
        // ACTION_UP, as a real held press would.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        Host.touch(speak, MotionEvent.ACTION_UP, 10, 10);

        Activity chat = Host.next(expert, 8000);
        assertTrue(String.valueOf(chat), chat instanceof ChatActivity);
        // The chat message carries the voice body string, and the uploaded blob must equal the
        // written bytes exactly.
        assertTrue(sent("u1002", expert.getString(R.string.msg_body_voice)));
        assertTrue(Host.server().store.blobs.values().stream().anyMatch(b -> Arrays.equals(said, b)));
    }

    @Test
    public void customerSendsAPictureFromTheAlbum() throws Exception {
        Activity expert = customerReady();
        expert.findViewById(R.id.btn_chat_add).performClick();
        expert.findViewById(R.id.tv_picture).performClick();
        // The album picker is only recorded as a started intent and never launched; its result is
        // fed back below.
        Intent pick = shadowOf(expert.getApplication()).getNextStartedActivity();
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "contract.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // A real 40×30 PNG is written so the path returned to the screen names a decodable
            // image.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(expert).receiveResult(pick, Activity.RESULT_OK,
                new Intent().putExtra("outputList", new ArrayList<String>(Arrays.asList(photo.getPath()))));
        Activity chat = Host.next(expert, 8000);
        assertTrue(String.valueOf(chat), chat instanceof ChatActivity);
        assertTrue(sent("u1002", expert.getString(R.string.msg_body_image)));
    }

    @Test
    public void customerDialsTheManager() {
        Activity expert = Host.login("wangwu", "ww123456");
        View dial = expert.findViewById(R.id.expert_head_right_lin);
        assertTrue(dial.isShown());
        // The dial row gets its click listener only after the manager's details arrive, so the
        // test waits for it before clicking.
        assertTrue(Host.waitFor(dial::hasOnClickListeners, 5000));
        dial.performClick();
        Intent call = shadowOf(expert.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        // The dial intent's data is tel: followed by the manager's mobile number from the server's
        // user record.
        assertEquals("tel:" + Host.server().store.users.get("u1002").get("mobilephone"), call.getDataString());
    }

    @Test
    public void anotherLoginOfTheCustomerSendsTheQuestionsOffline() throws Exception {
        Activity expert = Host.login("wangwu", "ww123456");
        assertTrue(Host.waitFor(() -> ImHelper.isImConnected() && Host.server().im.isOnline("u1003"), 5000));
        // A second sign-in with the same account elsewhere must make the app show a dialog saying
        // the account logged in on another device.
        SessionTest.signInElsewhere("wangwu", "ww123456");
        assertTrue(Host.waitFor(() -> ShadowDialog.getLatestDialog() != null && Host.visibleTexts(
                ShadowDialog.getLatestDialog().getWindow().getDecorView()).toString().contains("在其他设备登录"), 5000));
        // The dialog cannot be dismissed with back; only its OK button goes on to the login
        // screen.
        assertFalse(shadowOf(ShadowDialog.getLatestDialog()).isCancelable());
        ShadowDialog.getLatestDialog().findViewById(R.id.btnOk).performClick();
        assertTrue(Host.next(expert, 3000) instanceof LoginActivity);
        assertTrue(expert.isFinishing());
    }

    @Test
    public void platformOutWhenTheAdvertAsksLogsOutToTheLogin() {
        // The real login route is saved before it is replaced by Host.OUTAGE, and the finally
        // block restores it even when an assertion fails.
        String path = "/pingan/app/login";
        StubServer.Route platform = Host.server().route(path);
        Host.server().on(path, Host.OUTAGE);
        try {
            Activity login = Host.loginScreen();
            Host.pressLogin(login, "wangwu", "ww123456");
            Activity advert = Host.next(login, 15000);
            assertTrue(String.valueOf(advert), advert instanceof AdvertActivity);
            // With the platform login failing, the advert screen gives up on the role, returns to
            // login with this toast, and finishes itself.
            assertTrue(Host.next(advert, 10000) instanceof LoginActivity);
            assertEquals("获取角色信息失败,请重新登录", ShadowToast.getTextOfLatestToast());
            assertTrue(advert.isFinishing());
            // The IM session is logged out too, and the server stops seeing u1003 online.
            assertTrue(Host.waitFor(() -> !ImHelper.isImLogined() && !Host.server().im.isOnline("u1003"), 5000));
        } finally {
            Host.server().on(path, platform);
        }
    }

    @Test
    public void userWithoutAPingAnRoleIsLoggedOutToTheLogin() {
        // Removing u1003's role record leaves a user who logs in fine but has no platform role.
        Host.server().store.pinganUsers.remove("u1003");
        Activity login = Host.loginScreen();
        Host.pressLogin(login, "wangwu", "ww123456");
        Activity advert = Host.next(login, 15000);
        assertTrue(String.valueOf(advert), advert instanceof AdvertActivity);
        assertTrue(Host.next(advert, 10000) instanceof LoginActivity);
    }

    /** wangwu's questions screen once the manager is known and the IM link listens. */
    private static Activity customerReady() {
        Activity expert = Host.login("wangwu", "ww123456");
        // All three conditions must hold together: the dial row has its listener, so the manager
        // is known, and the IM link is connected with u1003 online.
        assertTrue(Host.waitFor(() -> expert.findViewById(R.id.expert_head_right_lin).hasOnClickListeners()
                && ImHelper.isImConnected() && Host.server().im.isOnline("u1003"), 5000));
        return expert;
    }

    /**
     * sent polls for up to 5000 ms and returns false if no matching message appears in that time.
     */
    private static boolean sent(String to, String text) {
        return Host.waitFor(() -> {
            // The message list is walked while holding the store's monitor, so code that changes
            // it under the same lock cannot run during the loop.
            synchronized (Host.server().store) {
                for (Map<String, Object> m : Host.server().store.messages) {
                    // The match is loose: a message counts if its string form contains both the
                    // text and the recipient id anywhere. For example, sent("u1002", "你好") matches
                    // any stored message map that mentions both.
                    if (String.valueOf(m).contains(text) && String.valueOf(m).contains(to)) {
                        return true;
                    }
                }
            }
            return false;
        }, 5000);
    }
}
