package stubserver;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Signing in to the other apps of this host: app tokens (main app/login, then the PingAn or the management
 * app's app/login with the token, and that app's demo calls), single sign-on handed to the companion disk and
 * task apps, the web IM login a QR code carries, and the portal's home page (the work tab's community page).
 */
final class AppApi {

    private AppApi() {
    }

    static void register(final StubServer s) {
        final Store store = s.store;
        final Map<String, String> tokens = new ConcurrentHashMap<String, String>();
        final Map<String, String> grants = new ConcurrentHashMap<String, String>();

        s.on("/co/app/login", call -> {
            if (call.userId == null || call.p("appId", "").isEmpty()) {
                return StubServer.fail("-1", call.userId == null ? "未登录" : "缺少应用标识");
            }
            String token = UUID.randomUUID().toString();
            tokens.put(token, call.userId);
            Map<String, Object> data = new LinkedHashMap<String, Object>();
            data.put("token", token);
            return StubServer.ok("data", data);
        });
        StubServer.Route appLogin = call -> {
            String userId = tokens.remove(call.p("token", ""));
            if (userId == null) {
                return StubServer.fail("-1", "token无效");
            }
            String app = call.path.substring(0, call.path.indexOf('/', 1));
            call.setCookies.add("SNAPSID=" + s.newSession(userId) + "; Path=" + app);
            return StubServer.ok();
        };
        s.on("/pingan/app/login", appLogin);
        s.on("/snap-management/app/login", appLogin);
        StubServer.Route demo = call -> call.userId == null ? StubServer.fail("-1", "未登录")
                : StubServer.ok("data", new LinkedHashMap<String, String>(call.params), "userId", call.userId);
        s.on("/snap-management/test/get", demo);
        s.on("/snap-management/test/post", demo);

        // Companion apps: asked without their own sign-in they point at the main authorisation, which answers
        // the user's session or name and password with a one-time grant for the app to sign in with.
        StubServer.Route start = call -> {
            Map<String, Object> result = new LinkedHashMap<String, Object>();
            String app = call.path.startsWith("/snap-app-task") ? "task" : "pan";
            result.put("redirectUrl", s.base() + "/co/mobile/app/authorize?app=" + app);
            Map<String, Object> reply = StubServer.fail("-2", "需要登录验证");
            reply.put("result", result);
            return reply;
        };
        s.on("/snap-app-pan/mobile/", start);
        s.on("/snap-app-task/mobile", start);
        s.on("/co/mobile/app/authorize", call -> {
            // a name and password sent (as typed: OauthActivity, OtherAppLoginUtil) are checked; else the session signs on
            String userId = call.p("username") == null ? call.userId : null;
            if (userId == null) {
                Map<String, Object> user = store.userByName(call.p("username", ""));
                userId = user != null && String.valueOf(user.get("password")).equals(call.p("password")) ? (String) user.get("userId") : null;
            }
            if (userId == null) {
                return StubServer.fail("1", "用户名或密码错误");
            }
            String grant = store.nextId("grant");
            grants.put(grant, userId);
            Map<String, Object> result = new LinkedHashMap<String, Object>();
            result.put("redirectUrl", s.base() + "/snap-app-" + call.p("app", "pan") + "/mobile/oauth/callback?code=" + grant);
            return StubServer.ok("result", result);
        });

        // The web IM shows a QR code "WEBIM,<uid>"; the app authorises that web login for its user.
        s.on("/snap-app-im/webim/2d/writeauthrt", call -> {
            String uid = call.p("uid", "").trim();
            if (call.userId == null || uid.isEmpty()) {
                return StubServer.fail("1", call.userId == null ? "未登录" : "二维码无效");
            }
            if (store.qrLogins.containsKey(uid)) {
                return StubServer.fail("2", "二维码已使用");
            }
            store.qrLogins.put(uid, call.userId);
            return StubServer.ok();
        });

        // The portal's home page alone: the rest of the portal is not stood in for.
        s.on("/portal/", call -> {
            if (!call.path.equals("/portal/")) {
                call.status = 404;
                return StubServer.fail("-404", "no such call: " + call.path);
            }
            call.contentType = "text/html;charset=UTF-8";
            return "<html><head><meta charset=\"utf-8\"><title>社区</title></head><body><h1>社区</h1></body></html>";
        });
    }
}
