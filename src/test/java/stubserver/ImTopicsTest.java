/*
 * Runs chat scenarios against a StubServer that is started fresh for each test and stopped after
 * it, so stored messages and sessions never carry over between tests. Each user logs in and opens
 * a socket through ImPeer, subscribed to one push destination. The tests send STOMP frames, read
 * pushes with next, and query the server either with a subscribe round trip (request) or over HTTP
 * with the IM session cookie.
 */
package stubserver;

import static org.junit.Assert.assertEquals;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Chat over the stand-in's IM socket, with clients that log in and frame STOMP as the app does. */
public class ImTopicsTest {

    private StubServer server;

    @Before
    public void start() throws Exception {
        server = new StubServer().start();
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void messageReachesRecipientAndIsEchoedToSenderAsAck() throws Exception {
        ImPeer a = connect("zhangsan", "zs123456", "/user/queue/chat-message");
        ImPeer b = connect("lisi", "ls123456", "/user/queue/chat-message");
        // The body is sent as a raw String, exactly as written; it names no sender, yet the
        // recipient's copy names u1001, so the server takes the sender from zhangsan's session.
        a.send("/app/send/user-message", "{\"id\":\"m1\",\"recipient\":\"u1002\",\"message\":\"{\\\"msg\\\":\\\"hi\\\"}\"}");

        JsonObject got = b.next("/user/queue/chat-message").getAsJsonObject();
        assertEquals("u1001", got.get("sender").getAsString());
        // The message field arrives still as a JSON string, so it is parsed a second time to reach
        // msg.
        assertEquals("hi", StubServer.GSON.fromJson(got.get("message").getAsString(), JsonObject.class).get("msg").getAsString());
        JsonObject ack = a.next("/user/queue/chat-message").getAsJsonObject();
        assertEquals("m1", ack.get("id").getAsString());
        assertEquals("u1002", ack.get("recipient").getAsString());
        // The echo to the sender serves as the acknowledgement and carries the same server time as
        // the delivered copy.
        assertEquals(got.get("time").getAsLong(), ack.get("time").getAsLong());

        JsonArray history = b.request("/app/chat-history/u1001/now").getAsJsonArray();
        assertEquals("m1", history.get(0).getAsJsonObject().get("id").getAsString());
        JsonObject recent = b.request("/app/recent-chats").getAsJsonArray().get(0).getAsJsonObject();
        assertEquals("u1001", recent.get("userId").getAsString());
        // One unread message from u1001, since nothing has marked it read.
        assertEquals(1, recent.get("newMsgCtr").getAsInt());
    }

    @Test
    public void groupMessageReachesEveryMember() throws Exception {
        ImPeer a = connect("zhangsan", "zs123456", "/topic/group-message/t1");
        ImPeer b = connect("lisi", "ls123456", "/topic/group-message/t1");
        ImPeer c = connect("wangwu", "ww123456", "/topic/group-message/t1");
        a.send("/app/send/group-message", "{\"id\":\"g1\",\"recipient\":\"t1\",\"message\":\"{\\\"msg\\\":\\\"all\\\"}\",\"referUserIdList\":\"u1003\"}");

        // The sender is subscribed to the same topic, so he gets his own group message back too.
        for (ImPeer member : new ImPeer[] {a, b, c}) {
            JsonObject got = member.next("/topic/group-message/t1").getAsJsonObject();
            assertEquals("g1", got.get("id").getAsString());
            assertEquals("t1", got.get("recipient").getAsString());
            assertEquals("u1001", got.get("sender").getAsString());
            assertEquals("u1003", got.get("referUserIdList").getAsString());
        }
    }

    @Test
    public void messageForAnOfflineUserIsKeptUntilConfirmed() throws Exception {
        ImPeer a = connect("zhangsan", "zs123456", "/user/queue/chat-message");
        a.send("/app/send/user-message", "{\"id\":\"m2\",\"recipient\":\"u1003\",\"message\":\"{\\\"msg\\\":\\\"later\\\"}\"}");
        // Waiting for the echo ensures the server has stored the message before wangwu's session
        // asks for it.
        a.next("/user/queue/chat-message");

        String wangwu = ImPeer.imCookie(server, "wangwu", "ww123456");
        // An empty form is still non-null, so ImPeer.open writes a body and this goes as a POST.
        JsonArray kept = http(wangwu, "/snap-app-im/mobile/record/obtain/unpushed/single", "").getAsJsonArray("data");
        assertEquals("m2", kept.get(0).getAsJsonObject().get("id").getAsString());
        // Confirming by id removes the kept record; the group id list is left empty.
        http(wangwu, "/snap-app-im/mobile/record/remove/unpushed", "singleRecordIdList=m2&groupRecordIdList=");
        assertEquals(0, http(wangwu, "/snap-app-im/mobile/record/obtain/unpushed/single", "").getAsJsonArray("data").size());
    }

    /** A socket client logged in through the app's login chain, subscribed to one push destination. */
    private ImPeer connect(String user, String password, String destination) throws Exception {
        return ImPeer.connect(server, user, password, destination);
    }

    private JsonObject http(String cookie, String path, String form) throws Exception {
        return ImPeer.json(ImPeer.open(server, path, cookie, form));
    }
}
