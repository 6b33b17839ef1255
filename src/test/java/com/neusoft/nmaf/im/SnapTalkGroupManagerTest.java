/*
 * Creates a group, lists groups and then mutes one, against a StubServer whose HTTP and WebSocket
 * URLs replace the app's IM settings. The IMSID cookie goes into SnapHttpClient's cookie store
 * before the socket is given ImHelper.getWebSocketCookies(). Calls report through SnapCallBack
 * into synchronized lists. waitFor idles the main looper until an answer arrives and fails on an
 * error answer.
 */
package com.neusoft.nmaf.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.neusoft.nmaf.common.ConfigInfo;
import com.neusoft.snap.utils.SnapHttpClient;
import com.neusoft.snap.vo.ContactsInfoVO;
import com.neusoft.snap.vo.TalkGroupVO;

import org.apache.http.impl.cookie.BasicClientCookie;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import stubserver.StubServer;

/**
 * A talk group made with the picked members shows in the group list fetched over the IM socket, and
 * its "do not disturb" setting is what ImProvider reads before it rings.
 */
@RunWith(RobolectricTestRunner.class)
public class SnapTalkGroupManagerTest {

    private StubServer server;

    @After
    public void stop() {
        ImProvider.getInstance().close();
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void createdGroupIsListedAndCanBeMuted() throws Exception {
        server = new StubServer().start();
        ConfigInfo.getUrlAssemble().setImUrl(server.base() + "/snap-app-im/");
        ConfigInfo.getUrlAssemble().setImHandShakeUrls(server.wsBase() + "/snap-app-im/chatdemo/chat/");
        UserProfileManager.getInstance().updateCurrentUserInfo("{\"userId\":\"u1001\",\"userName\":\"zhangsan\"}");
        BasicClientCookie cookie = new BasicClientCookie("IMSID", server.newSession("u1001"));
        cookie.setDomain("127.0.0.1");
        cookie.setPath("/snap-app-im");
        SnapHttpClient.getClient().getCookieStore().addCookie(cookie);
        ImProvider provider = ImProvider.getInstance();
        provider.init(ImHelper.getWebSocketCookies());
        provider.openconnection();
        // Polls up to 10 s without idling the looper and without failing; the later waits report a
        // link that never came up.
        long deadline = System.currentTimeMillis() + 10000;
        while (!provider.isWebSocketConnected() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }

        final List<Object> created = Collections.synchronizedList(new ArrayList<Object>());
        // Members u1002 and u1003 are picked, and the creator is the current user u1001, which the
        // creatorId assertion checks.
        SnapTalkGroupManager.getInstance().createTalkGroup(Arrays.asList(member("u1002"), member("u1003")), "1",
                collect(created));
        waitFor(created);
        // The success data is read as a map carrying groupId and creatorId.
        Map<?, ?> group = (Map<?, ?>) created.get(0);
        String groupId = (String) group.get("groupId");
        assertEquals("u1001", group.get("creatorId"));

        final List<Object> listed = Collections.synchronizedList(new ArrayList<Object>());
        SnapTalkGroupManager.getInstance().getListAll(collect(listed));
        waitFor(listed);
        List<String> ids = new ArrayList<String>();
        // The list answer is a map whose "list" holds TalkGroupVO objects. Their ids are gathered
        // so a failure message shows them all.
        for (Object vo : (List<?>) ((Map<?, ?>) listed.get(0)).get("list")) {
            ids.add(((TalkGroupVO) vo).getId());
        }
        assertTrue(ids + " has " + groupId, ids.contains(groupId));

        // The new group starts outside the notify group, and isInNotifyGroup reports the change
        // right after changeGroupNotifyState returns, with no wait.
        assertFalse(provider.isInNotifyGroup(groupId));
        SnapTalkGroupManager.getInstance().changeGroupNotifyState(groupId, true);
        assertTrue(provider.isInNotifyGroup(groupId));
    }

    private static ContactsInfoVO member(String userId) {
        ContactsInfoVO vo = new ContactsInfoVO();
        vo.setUserId(userId);
        return vo;
    }

    private static SnapCallBack collect(final List<Object> into) {
        return new SnapCallBack() {
            @Override
            public void onSuccess(Object data) {
                into.add(data);
            }

            @Override
            public void onError(int code, String error) {
                // Errors land in the same list as text starting with "error", which waitFor turns
                // into a failure.
                into.add("error " + code + ": " + error);
            }
        };
    }

    /**
     * Waits in 20 ms steps for up to 10 s while idling the main looper. It then fails if nothing
     * came or if the first answer is an error string.
     */
    private static void waitFor(List<Object> list) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (list.isEmpty() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse("no answer", list.isEmpty());
        assertFalse(String.valueOf(list.get(0)), String.valueOf(list.get(0)).startsWith("error"));
    }
}
