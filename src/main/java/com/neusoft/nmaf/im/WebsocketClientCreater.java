/*
 * Builds Java-WebSocket clients for the IM SockJS endpoint with a chosen protocol draft, sending
 * the login cookies as a single Cookie header. Each client passes open and message events straight
 * to the listener, but passes close and error only while it is the most recently created client,
 * tracked in a static field shared by all instances. Each client also gets a fresh random server
 * number and session id in its URL.
 */
package com.neusoft.nmaf.im;

import com.neusoft.nmaf.im.constant.UrlConstant;

import org.apache.http.cookie.Cookie;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft;
import org.java_websocket.drafts.Draft_10;
import org.java_websocket.drafts.Draft_17;
import org.java_websocket.drafts.Draft_75;
import org.java_websocket.drafts.Draft_76;
import org.java_websocket.handshake.ServerHandshake;

import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * 创建连接 IM 服务器 SockJS 端点的 WebSocket 客户端，握手时带上登录得到的 cookie
 */
public class WebsocketClientCreater {

    /** 客户端的事件 */
    public interface WebSocketLintener {
        void onOpen();

        void onMessage(String message);

        void onError(Exception e);

        void onClose(int code, String reason, boolean remote);
    }

    /**
     * The alphabet for the random SockJS session id.
     */
    private static final String SESSION_CHARS = "abcdefghijklmnopqrstuvwxyz0123456789";

    /** 最新创建的客户端：重连时旧客户端迟到的关闭或异常不再通知，免得关掉新的连接 */
    private static volatile WebSocketClient newest;

    /**
     * May be null, in which case no Cookie header is sent.
     */
    private final List<Cookie> cookies;

    public WebsocketClientCreater(List<Cookie> cookies) {
        this.cookies = cookies;
    }

    public WebSocketClient default75WebSocketClient(WebSocketLintener listener) {
        return create(new Draft_75(), listener);
    }

    public WebSocketClient default76WebSocketClient(WebSocketLintener listener) {
        return create(new Draft_76(), listener);
    }

    public WebSocketClient default10WebSocketClient(WebSocketLintener listener) {
        return create(new Draft_10(), listener);
    }

    public WebSocketClient default17WebSocketClient(WebSocketLintener listener) {
        return create(new Draft_17(), listener);
    }

    private WebSocketClient create(Draft draft, final WebSocketLintener listener) {
        Map<String, String> headers = new HashMap<String, String>();
        String cookieHeader = getCookieHeader();
        // The header is left out entirely when there are no cookies, rather than sent empty.
        if (cookieHeader.length() > 0) {
            headers.put("Cookie", cookieHeader);
        }
        WebSocketClient client = new WebSocketClient(URI.create(getSockJsUrl()), draft, headers, 0) {
            @Override
            public void onOpen(ServerHandshake handshake) {
                listener.onOpen();
            }

            @Override
            public void onMessage(String message) {
                listener.onMessage(message);
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
                // A client replaced by a newer create() still delivers messages, but its late
                // close is dropped so the listener does not tear down the new connection.
                if (this == newest) {
                    listener.onClose(code, reason, remote);
                }
            }

            @Override
            public void onError(Exception e) {
                if (this == newest) {
                    listener.onError(e);
                }
            }
        };
        // Set before the client is returned or connected, so its own close and error events pass
        // the check.
        newest = client;
        return client;
    }

    /** name1=value1; name2=value2 */
    private String getCookieHeader() {
        StringBuilder sb = new StringBuilder();
        if (cookies != null) {
            for (Cookie cookie : cookies) {
                // Separates pairs with "; " but puts nothing before the first pair.
                if (sb.length() > 0) {
                    sb.append("; ");
                }
                sb.append(cookie.getName()).append('=').append(cookie.getValue());
            }
        }
        return sb.toString();
    }

    /** SockJS 的原始 WebSocket 地址：握手地址/三位服务器号/会话号/websocket */
    private static String getSockJsUrl() {
        Random random = new Random();
        StringBuilder session = new StringBuilder();
        // Eight characters drawn from the 36, for example "k3x09qab".
        for (int i = 0; i < 8; i++) {
            session.append(SESSION_CHARS.charAt(random.nextInt(SESSION_CHARS.length())));
        }
        String base = UrlConstant.getImHandShakeUrls();
        // Ensures exactly one slash before the server number, whether or not the configured base
        // ends with one.
        if (!base.endsWith("/")) {
            base += "/";
        }
        // %03d pads to three digits, so 7 becomes "007" and the URL ends in
        // /007/k3x09qab/websocket.
        return base + String.format("%03d", random.nextInt(1000)) + "/" + session + "/websocket";
    }
}
