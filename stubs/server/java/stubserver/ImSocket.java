package stubserver;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The IM socket: SockJS frames ("o", "h", "a[...]") around STOMP 1.1, as the app's ImProvider and
 * EscapeUtil read them. A client logs in with the IM session cookie that the login chain set.
 * "/app..." subscriptions are answered once with a MESSAGE on the same destination; other
 * subscriptions get what {@link #publish} sends to their user.
 */
public class ImSocket extends WebSocketServer {

    /** Answers a one-time "/app..." subscription; returns the body (JSON object, array or number). */
    public interface AppHandler {
        Object answer(String userId, String destination) throws Exception;
    }

    /** Takes a SEND frame from a user. */
    public interface SendHandler {
        void receive(String userId, String destination, String body) throws Exception;
    }

    /** Told when a user's socket logs in (CONNECT) or closes. */
    public interface PresenceHandler {
        void changed(String userId);
    }

    static class Conn {
        String userId;
        final Map<String, String> subs = new ConcurrentHashMap<String, String>();
    }

    private final StubServer server;
    private final Map<WebSocket, Conn> conns = new ConcurrentHashMap<WebSocket, Conn>();
    private final Map<String, AppHandler> appHandlers = new ConcurrentHashMap<String, AppHandler>();
    private final Map<String, SendHandler> sendHandlers = new ConcurrentHashMap<String, SendHandler>();
    private final AtomicLong messageIds = new AtomicLong(1);
    private final CountDownLatch started = new CountDownLatch(1);
    /**
     * Java-WebSocket 1.3.4's selector thread sets a connection back to read-only when a write pass finds
     * its queue empty; a frame that another thread queues in that moment stays queued unsent. Each tick
     * asks the selector again for the connections that still hold frames.
     */
    private final Timer flusher = new Timer("im-socket-flush", true);
    private volatile PresenceHandler presence;

    ImSocket(StubServer server) {
        super(new InetSocketAddress("127.0.0.1", 0));
        this.server = server;
    }

    void startAndWait() {
        start();
        flusher.schedule(new TimerTask() {
            @Override
            public void run() {
                for (WebSocket conn : conns.keySet()) {
                    if (conn.hasBufferedData()) {
                        onWriteDemand(conn);
                    }
                }
            }
        }, 20, 20);
        try {
            started.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    void shutdown() {
        flusher.cancel();
        try {
            stop(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Answers subscriptions whose destination starts with the prefix (longest prefix wins). */
    public void onApp(String prefix, AppHandler handler) {
        appHandlers.put(prefix, handler);
    }

    /** Takes SEND frames whose destination starts with the prefix (longest prefix wins). */
    public void onSend(String prefix, SendHandler handler) {
        sendHandlers.put(prefix, handler);
    }

    public void onPresence(PresenceHandler handler) {
        presence = handler;
    }

    /** Sends a MESSAGE to every subscription of the user on this destination; true if one got it. */
    public boolean publish(String userId, String destination, Object body) {
        boolean delivered = false;
        for (Map.Entry<WebSocket, Conn> e : conns.entrySet()) {
            Conn c = e.getValue();
            if (userId == null || !userId.equals(c.userId)) {
                continue;
            }
            for (Map.Entry<String, String> sub : c.subs.entrySet()) {
                if (sub.getValue().equals(destination)) {
                    sendMessage(e.getKey(), sub.getKey(), destination, body);
                    delivered = true;
                }
            }
        }
        return delivered;
    }

    /** True while one of the user's sockets is subscribed to the destination. */
    public boolean isSubscribed(String userId, String destination) {
        for (Conn c : conns.values()) {
            if (userId.equals(c.userId) && c.subs.containsValue(destination)) {
                return true;
            }
        }
        return false;
    }

    /** True while the user has an open socket. */
    public boolean isOnline(String userId) {
        for (Conn c : conns.values()) {
            if (userId.equals(c.userId)) {
                return true;
            }
        }
        return false;
    }

    /** Closes every socket of the user (forced offline, logout). */
    public void drop(String userId) {
        for (Map.Entry<WebSocket, Conn> e : conns.entrySet()) {
            if (userId.equals(e.getValue().userId)) {
                e.getKey().close();
            }
        }
    }

    /** Closes every socket (the server is reset). */
    public void dropAll() {
        for (WebSocket conn : conns.keySet()) {
            conn.close();
        }
        conns.clear();
    }

    @Override
    public void onStart() {
        started.countDown();
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        Conn c = new Conn();
        String cookies = handshake.getFieldValue("Cookie");
        if (cookies != null) {
            for (String part : cookies.split(";")) {
                String[] kv = part.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equals("IMSID")) {
                    c.userId = server.sessions.get(kv[1]);
                }
            }
        }
        conns.put(conn, c);
        conn.send("o");
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        Conn c = conns.remove(conn);
        if (c != null && c.userId != null && presence != null) {
            presence.changed(c.userId);
        }
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        if (conn != null) {
            conns.remove(conn);
        }
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        Conn c = conns.get(conn);
        String[] frames;
        try {
            frames = StubServer.GSON.fromJson(message, String[].class);
        } catch (Exception e) {
            return;
        }
        if (c == null || frames == null) {
            return;
        }
        for (String frame : frames) {
            handleFrame(conn, c, frame);
        }
    }

    private void handleFrame(WebSocket conn, Conn c, String frame) {
        if (frame.trim().isEmpty()) {
            return; // heartbeat
        }
        int end = frame.indexOf('\u0000');
        if (end >= 0) {
            frame = frame.substring(0, end);
        }
        int split = frame.indexOf("\n\n");
        String head = split < 0 ? frame : frame.substring(0, split);
        String body = split < 0 ? "" : frame.substring(split + 2);
        String[] lines = head.split("\n");
        String command = lines[0].trim();
        Map<String, String> headers = new LinkedHashMap<String, String>();
        for (int i = 1; i < lines.length; i++) {
            int colon = lines[i].indexOf(':');
            if (colon > 0) {
                headers.put(lines[i].substring(0, colon), lines[i].substring(colon + 1));
            }
        }
        String dest = headers.get("destination");
        try {
            if (command.equals("CONNECT") || command.equals("STOMP")) {
                if (c.userId == null) {
                    conn.send(frame("ERROR", headersOf("message", "not logged in"), ""));
                    conn.close();
                    return;
                }
                conn.send(frame("CONNECTED", headersOf("version", "1.1", "heart-beat", "0,0"), ""));
                if (presence != null) {
                    presence.changed(c.userId);
                }
            } else if (command.equals("SUBSCRIBE") && dest != null) {
                String id = headers.get("id");
                if (dest.startsWith("/app")) {
                    AppHandler h = longest(appHandlers, dest);
                    Object answer = h == null ? null : h.answer(c.userId, dest);
                    sendMessage(conn, id, dest, answer == null ? "" : answer);
                } else {
                    c.subs.put(id, dest);
                }
            } else if (command.equals("UNSUBSCRIBE")) {
                c.subs.remove(headers.get("id"));
            } else if (command.equals("SEND") && dest != null) {
                SendHandler h = longest(sendHandlers, dest);
                if (h != null) {
                    h.receive(c.userId, dest, body);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static <T> T longest(Map<String, T> map, String dest) {
        String best = null;
        for (String prefix : map.keySet()) {
            if (dest.startsWith(prefix) && (best == null || prefix.length() > best.length())) {
                best = prefix;
            }
        }
        return best == null ? null : map.get(best);
    }

    private void sendMessage(WebSocket conn, String subId, String dest, Object body) {
        String text = body instanceof String ? (String) body : StubServer.GSON.toJson(body);
        int length = text.getBytes(StandardCharsets.UTF_8).length;
        List<String> h = headersOf("destination", dest, "content-type", "application/json;charset=UTF-8",
                "subscription", subId == null || subId.isEmpty() ? "sub-0" : subId, "message-id", "m-" + messageIds.getAndIncrement(),
                "content-length", String.valueOf(length));
        if (conn.isOpen()) {
            conn.send(frame("MESSAGE", h, text));
        }
    }

    private static List<String> headersOf(String... kv) {
        List<String> out = new ArrayList<String>();
        for (int i = 0; i + 1 < kv.length; i += 2) {
            out.add(kv[i] + ":" + kv[i + 1]);
        }
        return out;
    }

    /** One STOMP frame as one SockJS "a" message. */
    private static String frame(String command, List<String> headers, String body) {
        StringBuilder sb = new StringBuilder(command).append('\n');
        for (String h : headers) {
            sb.append(h).append('\n');
        }
        sb.append('\n').append(body).append('\u0000');
        return "a" + StubServer.GSON.toJson(new String[] {sb.toString()});
    }
}
