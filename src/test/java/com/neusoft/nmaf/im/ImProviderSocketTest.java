/*
 * Drives the shared ImProvider against a StubServer started in each test. Each test points the
 * handshake URL at the server, sets the current user to u1001, gives the provider an IMSID cookie
 * from a fresh server session and opens the socket. It then waits on synchronized lists that
 * listeners or handlers fill. The waits idle the Robolectric main looper, so callbacks posted
 * there run while the test sleeps. The @After step closes the provider and stops the server before
 * the next test.
 */
package com.neusoft.nmaf.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.neusoft.nmaf.common.ConfigInfo;
import com.neusoft.nmaf.im.beans.ReceivedMessageBean;
import com.neusoft.snap.Host;

import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import stubserver.StubServer;

/**
 * The IM client opens the SockJS socket with the IM session cookie, gets CONNECTED, and a request
 * topic's one reply reaches the handler registered under that topic, and a push reaches every handler
 * of its queue while another screen subscribes there. A link replaced at once, as a reconnect does,
 * is not ended by the old link's late close.
 */
@RunWith(RobolectricTestRunner.class)
public class ImProviderSocketTest {

    /**
     * Set by startServer in each test; it stays null if a test fails before that, which stop
     * checks.
     */
    private StubServer server;

    @After
    public void stop() {
        // getInstance hands every test the same provider, so its link is closed here even when a
        // test failed.
        ImProvider.getInstance().close();
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void connectsWithCookieAndDispatchesRequestReply() throws Exception {
        startServer();
        final String topic = Constant.Topic.GET_GROUP_LIST.getTopicStr();
        // The stub answers the group-list topic with one group whose creatorId is the asking user,
        // which is how the later assertion reads u1001.
        server.im.onApp(topic, (userId, dest) -> {
            Map<String, Object> group = new LinkedHashMap<String, Object>();
            group.put("id", "t1");
            group.put("name", "项目组");
            group.put("creatorId", userId);
            return Collections.singletonList(group);
        });

        final List<String> events = Collections.synchronizedList(new ArrayList<String>());
        final List<ReceivedMessageBean> replies = Collections.synchronizedList(new ArrayList<ReceivedMessageBean>());
        ImProvider provider = ImProvider.getInstance();
        provider.addImListener(new ImListener() {
            @Override
            public void connectSuccess(String frame) {
                events.add("connected");
            }

            @Override
            public void connectError(Exception e) {
                events.add("error");
            }

            @Override
            public void connectClosed(int code, String reason, boolean remote) {
                events.add("closed");
            }
        });
        // Only connectSuccess is expected: waitFor stops at the first event, and the assertion
        // fails if an error or close came first.
        connect(provider);
        waitFor(events, 1);
        assertEquals("[connected]", events.toString());
        assertTrue(provider.isWebSocketConnected());

        // The handler registered under the request topic receives the reply parsed into a
        // ReceivedMessageBean, with the topic as its destination.
        provider.subscribe(topic, new IMessageHandler() {
            @Override
            public String unSub() {
                return topic;
            }

            @Override
            public void handlMessage(String message) {
            }

            @Override
            public void handlMessage(ReceivedMessageBean message) {
                replies.add(message);
            }
        });
        // waitFor does not fail on timeout; a missing reply shows up as an exception from get(0).
        waitFor(replies, 1);
        assertEquals(topic, replies.get(0).getDestination());
        assertEquals("项目组", replies.get(0).getData().getDatas().get(0).getName());
        assertEquals("u1001", replies.get(0).getData().getDatas().get(0).getCreatorId());
    }

    @Test
    public void aPushReachesEveryHandlerWhileAnotherScreenSubscribes() throws Exception {
        startServer();
        ImProvider provider = ImProvider.getInstance();
        connect(provider);
        // Host.waitFor multiplies the 5000 ms by its slack and idles the main looper while it
        // polls.
        assertTrue(Host.waitFor(ImHelper::isImConnected, 5000));
        final String queue = Constant.Topic.GET_NEW_GROUPS.getTopicStr();
        final List<String> got = Collections.synchronizedList(new ArrayList<String>());
        // Two handlers are on one queue, and each adds a further handler on its push (see screen).
        // The assertion expects one name per handler that was registered before the publish, here
        // exactly two.
        provider.subscribe(queue, screen(provider, queue, got));
        provider.subscribe(queue, screen(provider, queue, got));
        // The push is published only once the stub reports u1001 subscribed to the queue.
        assertTrue(Host.waitFor(() -> server.im.isSubscribed("u1001", queue), 5000));
        server.im.publish("u1001", queue, Collections.singletonMap("name", "读书"));
        waitFor(got, 2);
        assertEquals("[读书, 读书]", got.toString());
    }

    @Test
    public void aReplacedLinksLateCloseLeavesTheNewLinkUp() throws Exception {
        startServer();
        ImProvider provider = ImProvider.getInstance();
        connect(provider);
        assertTrue(Host.waitFor(ImHelper::isImConnected, 5000));
        // ImHelper.doConnectToIM's order: close the live link, then open a new one at once.
        provider.close();
        // Opened at once after close, without waiting for the old link's close callback. The later
        // checks pass only if that late callback leaves the new link connected and subscribable.
        connect(provider);
        assertTrue(Host.waitFor(ImHelper::isImConnected, 5000));
        final String queue = Constant.Topic.GET_NEW_GROUPS.getTopicStr();
        final List<String> got = Collections.synchronizedList(new ArrayList<String>());
        provider.subscribe(queue, screen(provider, queue, got));
        assertTrue(Host.waitFor(() -> server.im.isSubscribed("u1001", queue), 5000));
        server.im.publish("u1001", queue, Collections.singletonMap("name", "读书"));
        // One handler and one push, so exactly one name.
        waitFor(got, 1);
        assertEquals("[读书]", got.toString());
    }

    @Test
    public void aQueueSubscribedBeforeTheLinkIsUpGetsItsPushes() throws Exception {
        startServer();
        ImProvider provider = ImProvider.getInstance();
        final String queue = Constant.Topic.GET_NEW_GROUPS.getTopicStr();
        final List<String> got = Collections.synchronizedList(new ArrayList<String>());
        // Subscribed before connect: the isSubscribed wait shows that the subscription reaches the
        // server once the link is up.
        provider.subscribe(queue, screen(provider, queue, got));
        connect(provider);
        assertTrue(Host.waitFor(() -> server.im.isSubscribed("u1001", queue), 5000));
        server.im.publish("u1001", queue, Collections.singletonMap("name", "读书"));
        waitFor(got, 1);
        assertEquals("[读书]", got.toString());
    }

    /** A screen's handler: records the pushes it gets, and on each one another screen subscribes to the same queue. */
    private static IMessageHandler screen(final ImProvider provider, final String queue, final List<String> got) {
        return new IMessageHandler() {
            @Override
            public String unSub() {
                return queue;
            }

            @Override
            public void handlMessage(String message) {
            }

            @Override
            public void handlMessage(ReceivedMessageBean message) {
                got.add(message.getData().getName());
                // The added handler writes to a throwaway list, so got holds only pushes to
                // handlers the test registered.
                provider.addHandler(screen(provider, queue, new ArrayList<String>()));
            }
        };
    }

    private void startServer() throws Exception {
        server = new StubServer().start();
        // The socket handshake goes to the stub's ws base, and the user is set to u1001, the same
        // id as the cookie session and the assertions.
        ConfigInfo.getUrlAssemble().setImHandShakeUrls(server.wsBase() + "/snap-app-im/chatdemo/chat/");
        UserProfileManager.getInstance().updateCurrentUserInfo("{\"userId\":\"u1001\",\"userName\":\"zhangsan\"}");
    }

    /** Opens the socket with zhangsan's IM session cookie. */
    private void connect(ImProvider provider) {
        // Each connect gets a new IMSID session for u1001, scoped to the /snap-app-im path of the
        // handshake URL.
        BasicClientCookie cookie = new BasicClientCookie("IMSID", server.newSession("u1001"));
        cookie.setPath("/snap-app-im");
        provider.init(Collections.<Cookie>singletonList(cookie));
        provider.openconnection();
    }

    /**
     * Polls in 20 ms steps for up to 10 s and idles the main looper each round so posted callbacks
     * run. It returns silently on timeout, leaving the caller's assertions to report it.
     */
    private static void waitFor(List<?> list, int size) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (list.size() < size && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
