package stubserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_17;
import org.java_websocket.handshake.ServerHandshake;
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
        Client a = connect("zhangsan", "zs123456", "/user/queue/chat-message");
        Client b = connect("lisi", "ls123456", "/user/queue/chat-message");
        a.send("/app/send/user-message", "{\"id\":\"m1\",\"recipient\":\"u1002\",\"message\":\"{\\\"msg\\\":\\\"hi\\\"}\"}");

        JsonObject got = b.next("/user/queue/chat-message").getAsJsonObject();
        assertEquals("u1001", got.get("sender").getAsString());
        assertEquals("hi", StubServer.GSON.fromJson(got.get("message").getAsString(), JsonObject.class).get("msg").getAsString());
        JsonObject ack = a.next("/user/queue/chat-message").getAsJsonObject();
        assertEquals("m1", ack.get("id").getAsString());
        assertEquals("u1002", ack.get("recipient").getAsString());
        assertEquals(got.get("time").getAsLong(), ack.get("time").getAsLong());

        JsonArray history = b.request("/app/chat-history/u1001/now").getAsJsonArray();
        assertEquals("m1", history.get(0).getAsJsonObject().get("id").getAsString());
        JsonObject recent = b.request("/app/recent-chats").getAsJsonArray().get(0).getAsJsonObject();
        assertEquals("u1001", recent.get("userId").getAsString());
        assertEquals(1, recent.get("newMsgCtr").getAsInt());
    }

    @Test
    public void groupMessageReachesEveryMember() throws Exception {
        Client a = connect("zhangsan", "zs123456", "/topic/group-message/t1");
        Client b = connect("lisi", "ls123456", "/topic/group-message/t1");
        Client c = connect("wangwu", "ww123456", "/topic/group-message/t1");
        a.send("/app/send/group-message", "{\"id\":\"g1\",\"recipient\":\"t1\",\"message\":\"{\\\"msg\\\":\\\"all\\\"}\",\"referUserIdList\":\"u1003\"}");

        for (Client member : new Client[] {a, b, c}) {
            JsonObject got = member.next("/topic/group-message/t1").getAsJsonObject();
            assertEquals("g1", got.get("id").getAsString());
            assertEquals("t1", got.get("recipient").getAsString());
            assertEquals("u1001", got.get("sender").getAsString());
            assertEquals("u1003", got.get("referUserIdList").getAsString());
        }
    }

    @Test
    public void messageForAnOfflineUserIsKeptUntilConfirmed() throws Exception {
        Client a = connect("zhangsan", "zs123456", "/user/queue/chat-message");
        a.send("/app/send/user-message", "{\"id\":\"m2\",\"recipient\":\"u1003\",\"message\":\"{\\\"msg\\\":\\\"later\\\"}\"}");
        a.next("/user/queue/chat-message");

        String wangwu = imCookie("wangwu", "ww123456");
        JsonArray kept = http(wangwu, "/snap-app-im/mobile/record/obtain/unpushed/single", "").getAsJsonArray("data");
        assertEquals("m2", kept.get(0).getAsJsonObject().get("id").getAsString());
        http(wangwu, "/snap-app-im/mobile/record/remove/unpushed", "singleRecordIdList=m2&groupRecordIdList=");
        assertEquals(0, http(wangwu, "/snap-app-im/mobile/record/obtain/unpushed/single", "").getAsJsonArray("data").size());
    }

    /** A socket client logged in through the app's login chain, subscribed to one push destination. */
    private Client connect(String user, String password, String destination) throws Exception {
        Client c = new Client(imCookie(user, password));
        assertTrue(c.connectBlocking());
        assertTrue(c.frames.poll(5, TimeUnit.SECONDS).startsWith("CONNECTED"));
        c.stomp("SUBSCRIBE\nid:sub-0\ndestination:" + destination + "\n\n");
        c.request("/app/security-open/"); // a round trip: the subscription is in place
        return c;
    }

    /** Main login, IM login, its authorize and callback redirects: the IM session cookie. */
    private String imCookie(String user, String password) throws Exception {
        HttpURLConnection login = open("/co/mobile/login", null, "username=" + encrypted(user) + "&password=" + encrypted(password));
        String main = cookie(login);
        String authorize = json(open("/snap-app-im/mobile/login", null, null)).getAsJsonObject("result").get("redirectUrl").getAsString();
        String callback = json(open(authorize.substring(server.base().length()), main, ""))
                .getAsJsonObject("result").get("redirectUrl").getAsString();
        return cookie(open(callback.substring(server.base().length()), null, null));
    }

    private JsonObject http(String cookie, String path, String form) throws Exception {
        return json(open(path, cookie, form));
    }

    private HttpURLConnection open(String path, String cookie, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.base() + path).openConnection();
        if (cookie != null) {
            c.setRequestProperty("Cookie", cookie);
        }
        if (form != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream os = c.getOutputStream()) {
                os.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        return c;
    }

    private static String cookie(HttpURLConnection c) throws Exception {
        assertEquals(200, c.getResponseCode());
        String header = c.getHeaderField("Set-Cookie");
        return header.substring(0, header.indexOf(';'));
    }

    private static JsonObject json(HttpURLConnection c) throws Exception {
        return StubServer.GSON.fromJson(new String(StubServer.readAll(c.getInputStream()), StandardCharsets.UTF_8), JsonObject.class);
    }

    private class Client extends WebSocketClient {
        final BlockingQueue<String> frames = new LinkedBlockingQueue<String>();

        Client(String cookie) {
            super(URI.create(server.wsBase()), new Draft_17(), Collections.singletonMap("Cookie", cookie), 5000);
        }

        void stomp(String frame) {
            send(StubServer.GSON.toJson(new String[] {frame + "\u0000"}));
        }

        void send(String destination, String body) {
            stomp("SEND\ndestination:" + destination + "\ncontent-type:application/json;charset=UTF-8\n\n" + body);
        }

        /** Subscribes to an "/app" destination and reads its one answer. */
        JsonElement request(String destination) throws Exception {
            stomp("SUBSCRIBE\nid:req\ndestination:" + destination + "\n\n");
            return next(destination);
        }

        /** The body of the next MESSAGE, which must be for this destination. */
        JsonElement next(String destination) throws Exception {
            String frame = frames.poll(5, TimeUnit.SECONDS);
            assertTrue(frame, frame != null && frame.startsWith("MESSAGE\ndestination:" + destination + "\n"));
            return StubServer.GSON.fromJson(frame.substring(frame.indexOf("\n\n") + 2, frame.indexOf('\u0000')), JsonElement.class);
        }

        @Override
        public void onOpen(ServerHandshake handshake) {
        }

        @Override
        public void onMessage(String message) {
            if (message.equals("o")) {
                stomp("CONNECT\naccept-version:1.1,1.0\nheart-beat:10000,10000\n\n");
            } else if (message.startsWith("a")) {
                frames.add(StubServer.GSON.fromJson(message.substring(1), String[].class)[0]);
            }
        }

        @Override
        public void onClose(int code, String reason, boolean remote) {
        }

        @Override
        public void onError(Exception ex) {
        }
    }

    /** The login fields as the app sends them: RSA with the app's public key, then form-encoded. */
    private static String encrypted(String plain) throws Exception {
        return java.net.URLEncoder.encode(com.neusoft.snap.pingan.views.RSAUtil.getRsaStr(plain), "UTF-8");
    }
}
