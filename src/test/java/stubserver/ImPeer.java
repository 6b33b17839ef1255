package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_17;
import org.java_websocket.handshake.ServerHandshake;

/**
 * The other side of a conversation in an app test: a second user logged in through the server's
 * login chain (HTTP) with his own IM socket, who sends and reads STOMP frames as a client does.
 */
public final class ImPeer extends WebSocketClient {

    private final BlockingQueue<String> frames = new LinkedBlockingQueue<String>();
    private final StubServer server;
    public final String cookie;

    private ImPeer(StubServer server, String cookie) {
        super(URI.create(server.wsBase()), new Draft_17(), Collections.singletonMap("Cookie", cookie), 5000);
        this.server = server;
        this.cookie = cookie;
    }

    /** Logs the user in, connects his socket and subscribes to the given push destinations. */
    public static ImPeer connect(StubServer server, String user, String password, String... destinations) throws Exception {
        ImPeer p = new ImPeer(server, imCookie(server, user, password));
        if (!p.connectBlocking()) {
            throw new IllegalStateException("peer socket did not open");
        }
        String connected = p.frames.poll(5, TimeUnit.SECONDS);
        if (connected == null || !connected.startsWith("CONNECTED")) {
            throw new IllegalStateException("no CONNECTED frame: " + connected);
        }
        int n = 0;
        for (String d : destinations) {
            p.stomp("SUBSCRIBE\nid:sub-" + n++ + "\ndestination:" + d + "\n\n");
        }
        p.request("/app/security-open/"); // a round trip: the subscriptions are in place
        return p;
    }

    public void stomp(String frame) {
        send(StubServer.GSON.toJson(new String[] {frame + "\u0000"}));
    }

    /** A SEND frame with a JSON body. */
    public void send(String destination, Object body) {
        stomp("SEND\ndestination:" + destination + "\ncontent-type:application/json;charset=UTF-8\n\n"
                + (body instanceof String ? body : StubServer.GSON.toJson(body)));
    }

    /** A one-to-one chat text as the app sends it. */
    public void sendText(String id, String recipient, String text) {
        JsonObject msg = new JsonObject();
        msg.addProperty("msg", text);
        JsonObject body = new JsonObject();
        body.addProperty("id", id);
        body.addProperty("recipient", recipient);
        body.addProperty("message", msg.toString());
        send("/app/send/user-message", body);
    }

    /** Subscribes to an "/app" destination and reads its one answer. */
    public JsonElement request(String destination) throws Exception {
        stomp("SUBSCRIBE\nid:req\ndestination:" + destination + "\n\n");
        return next(destination);
    }

    /** The body of the next MESSAGE for this destination (others are skipped); null if none came in 10 s. */
    public JsonElement next(String destination) throws Exception {
        return next(destination, 10000);
    }

    /** As next, waiting at most the given ms (0: only what has come already). */
    public JsonElement next(String destination, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            String frame = frames.poll(Math.max(0, end - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
            if (frame == null) {
                return null;
            }
            if (frame != null && frame.startsWith("MESSAGE\ndestination:" + destination + "\n")) {
                return StubServer.GSON.fromJson(frame.substring(frame.indexOf("\n\n") + 2, frame.indexOf('\u0000')), JsonElement.class);
            }
        }
    }

    /** An HTTP call with this user's IM session; a form body makes it a POST. */
    public JsonObject http(String path, String form) throws Exception {
        return json(open(server, path, cookie, form));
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

    /** Main login, IM login, its authorize and callback redirects: the IM session cookie. */
    static String imCookie(StubServer server, String user, String password) throws Exception {
        String main = cookie(open(server, "/co/mobile/login", null, "username=" + encrypted(user) + "&password=" + encrypted(password)));
        String authorize = json(open(server, "/snap-app-im/mobile/login", null, null)).getAsJsonObject("result").get("redirectUrl").getAsString();
        String callback = json(open(server, authorize.substring(server.base().length()), main, ""))
                .getAsJsonObject("result").get("redirectUrl").getAsString();
        return cookie(open(server, callback.substring(server.base().length()), null, null));
    }

    static HttpURLConnection open(StubServer server, String path, String cookie, String form) throws Exception {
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
        if (c.getResponseCode() != 200) {
            throw new IllegalStateException("login step answered " + c.getResponseCode());
        }
        String header = c.getHeaderField("Set-Cookie");
        return header.substring(0, header.indexOf(';'));
    }

    static JsonObject json(HttpURLConnection c) throws Exception {
        return StubServer.GSON.fromJson(new String(StubServer.readAll(c.getInputStream()), StandardCharsets.UTF_8), JsonObject.class);
    }

    /** The login fields as the app sends them: RSA with the app's public key, then form-encoded. */
    private static String encrypted(String plain) throws Exception {
        return URLEncoder.encode(com.neusoft.snap.pingan.views.RSAUtil.getRsaStr(plain), "UTF-8");
    }
}
