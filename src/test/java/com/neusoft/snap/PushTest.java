package com.neusoft.snap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.huawei.android.pushagent.api.PushManager;
import com.neusoft.nmaf.im.UserProfileManager;
import com.neusoft.nmaf.im.ImHelper;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_17;
import org.java_websocket.handshake.ServerHandshake;
import stubserver.StubServer;
import java.net.URI;
import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import com.neusoft.saca.cloudpush.sdk.CloudPushManager;
import com.neusoft.saca.cloudpush.sdk.SacaCloudPush;
import com.neusoft.saca.cloudpush.sdk.database.CloudPushDatabaseManager;
import com.neusoft.snap.activities.MainTabActivity;
import com.neusoft.snap.vo.PersonalSettingVO;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

/** Cloud push: the app registers its device, the server pushes to it, the receiver raises the notification. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private ServiceController<CloudPushManager> service;

    @After
    public void stopService() {
        if (service != null) {
            service.destroy();
        }
    }

    @Test
    public void pushedConferenceInvitationNotifiesAndItsNotificationOpensTheDialog() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(Host.login("lisi", "ls123456") instanceof MainTabActivity);
        service = startPushService(app);
        assertEquals(SacaCloudPush.getUdid(app), Host.server().store.users.get("u1002").get("devId"));

        invite("u1001", "u1002", "u1001" + "a1b2c3", "voice");

        Notification n = awaitNotification(app);
        assertEquals("张三邀请您参加语音会议", n.extras.getString(Notification.EXTRA_TEXT));
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        Activity tabs = Robolectric.buildActivity(MainTabActivity.class, tap).setup().get();
        assertTrue(Host.waitFor(() -> ShadowDialog.getLatestDialog() != null && Host.visibleTexts(
                ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("u1001邀请您加入电话会议"), 3000));
        assertTrue(tabs instanceof MainTabActivity);
    }

    @Test
    public void messageWhileMyLinkIsDownIsPushedOnlyWhileMySettingAllowsIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(Host.login("lisi", "ls123456") instanceof MainTabActivity);
        service = startPushService(app);
        ImHelper.closeImConnection();
        assertTrue(Host.waitFor(() -> !Host.server().im.isOnline("u1002"), 3000));

        PersonalSettingVO off = UserProfileManager.getInstance().getMySetting();
        off.setAcceptNewMsgNotification(false);
        UserProfileManager.getInstance().saveMySetting(off);
        long before = CloudPushDatabaseManager.getInstance(app).getLastMsgId();
        chat("u1001", "u1002", "在吗");
        assertTrue(Host.waitFor(() -> CloudPushDatabaseManager.getInstance(app).getLastMsgId() > before, 5000));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, notifications(app).size());

        PersonalSettingVO on = UserProfileManager.getInstance().getMySetting();
        on.setAcceptNewMsgNotification(true);
        UserProfileManager.getInstance().saveMySetting(on);
        chat("u1001", "u1002", "明天开会");
        Notification n = awaitNotification(app);
        assertEquals("张三: 明天开会", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(MainTabActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void huaweiTokenGoesToTheCloudPushAndToMyDeviceId() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(Host.login("lisi", "ls123456") instanceof MainTabActivity);
        String udid = SacaCloudPush.getUdid(app);
        // what SnapApplication asks of the Huawei push agent on a Huawei device
        PushManager.requestToken(app);
        assertTrue(Host.waitFor(() -> !udid.equals(Host.server().store.users.get("u1002").get("devId")), 5000));
        service = startPushService(app);
        Object huaweiToken = Host.server().store.users.get("u1002").get("devId");
        assertEquals(huaweiToken, Host.server().store.pushDevices.get(SacaCloudPush.getDeviceToken(app)).get("uid"));
    }

    /** Runs the push service SnapApplication started, as Android would, until it has registered. */
    static ServiceController<CloudPushManager> startPushService(Application app) {
        Intent start = null;
        for (Intent i : shadowOf(app).getAllStartedServices()) {
            if (CloudPushManager.class.getName().equals(i.getComponent().getClassName())) {
                start = i;
            }
        }
        assertNotNull("SnapApplication starts the push service", start);
        ServiceController<CloudPushManager> service = Robolectric.buildService(CloudPushManager.class, start).create().startCommand(0, 1);
        assertTrue(Host.waitFor(() -> SacaCloudPush.getDeviceToken(app) != null
                && Host.server().store.pushDevices.containsKey(SacaCloudPush.getDeviceToken(app)), 5000));
        return service;
    }

    private static Notification awaitNotification(Context app) {
        assertTrue(Host.waitFor(() -> !notifications(app).isEmpty(), 8000));
        List<Notification> all = notifications(app);
        return all.get(all.size() - 1);
    }

    private static List<Notification> notifications(Context app) {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /** The sender's side: another user's IM socket sends a chat message, framed as the app frames it. */
    private static void chat(String from, String to, String text) throws Exception {
        BlockingQueue<String> frames = new LinkedBlockingQueue<String>();
        WebSocketClient ws = new WebSocketClient(URI.create(Host.server().wsBase()), new Draft_17(),
                Collections.singletonMap("Cookie", "IMSID=" + Host.server().newSession(from)), 5000) {
            @Override
            public void onOpen(ServerHandshake handshake) {
            }

            @Override
            public void onMessage(String message) {
                frames.add(message);
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
            }

            @Override
            public void onError(Exception ex) {
            }
        };
        assertTrue(ws.connectBlocking());
        assertEquals("o", frames.poll(5, TimeUnit.SECONDS));
        ws.send(StubServer.GSON.toJson(new String[] {"CONNECT\naccept-version:1.1\n\n\u0000"}));
        assertTrue(frames.poll(5, TimeUnit.SECONDS).contains("CONNECTED"));
        ws.send(StubServer.GSON.toJson(new String[] {"SUBSCRIBE\nid:sub-0\ndestination:/user/queue/chat-message\n\n\u0000"}));
        String body = "{\"id\":\"" + System.nanoTime() + "\",\"recipient\":\"" + to + "\",\"message\":"
                + StubServer.GSON.toJson("{\"msg\":\"" + text + "\"}") + "}";
        ws.send(StubServer.GSON.toJson(new String[] {"SEND\ndestination:/app/send/user-message\n\n" + body + "\u0000"}));
        String echo;
        do {
            echo = frames.poll(5, TimeUnit.SECONDS);
        } while (echo != null && !echo.contains("MESSAGE"));
        assertNotNull("the sender's copy: the message is stored", echo);
        ws.closeBlocking();
    }

    /** The inviter's side: another user's IM session creates the conference. */
    private static void invite(String from, String to, String conferenceId, String type) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(Host.server().base() + "/snap-app-im/conference/create").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Cookie", "IMSID=" + Host.server().newSession(from));
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            out.write(("conferenceId=" + conferenceId + "&type=" + type + "&userIdList=" + to).getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getInputStream()) {
            assertTrue(new String(readAll(in), StandardCharsets.UTF_8).contains("\"code\":\"0\""));
        }
    }

    private static byte[] readAll(InputStream in) throws Exception {
        java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        for (int n; (n = in.read(buf)) > 0; ) {
            b.write(buf, 0, n);
        }
        return b.toByteArray();
    }
}
