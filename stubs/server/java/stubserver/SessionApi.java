package stubserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Login chain (main login, IM login with its redirects), logout, device ids, system settings, profile. */
final class SessionApi {

    private SessionApi() {
    }

    static void register(final StubServer s) {
        final Store store = s.store;
        final Map<String, String> grants = new ConcurrentHashMap<String, String>();

        s.on("/co/mobile/login", call -> {
            String userName = Credentials.decode(call.p("username"));
            String password = Credentials.decode(call.p("password"));
            // the login name, or the user id that the app's auto-login sends (LastLoginInfo)
            Map<String, Object> user = store.userByName(userName) != null ? store.userByName(userName) : store.users.get(userName);
            if (user == null || !String.valueOf(user.get("password")).equals(password)) {
                return StubServer.fail("1", "用户名或密码错误");
            }
            String userId = (String) user.get("userId");
            ImTopicsApi.signedInAgain(s, userId);
            String token = s.newSession(userId);
            // The main session also opens the disk, task and PingAn apps on this host.
            for (String path : new String[] {"/co", "/snap-app-pan", "/snap-app-task", "/pingan"}) {
                call.setCookies.add("SNAPSID=" + token + "; Path=" + path);
            }
            Map<String, Object> reply = StubServer.ok("result", store.publicUser(userId));
            reply.put("devId", user.get("devId"));
            if (call.p("devId") != null) {
                user.put("devId", call.p("devId"));
            }
            return reply;
        });
        s.on("/snap-app-im/mobile/login", call -> {
            Map<String, Object> result = new LinkedHashMap<String, Object>();
            result.put("redirectUrl", s.base() + "/co/mobile/oauth/authorize");
            Map<String, Object> reply = StubServer.fail("-2", "redirect");
            reply.put("result", result);
            return reply;
        });
        s.on("/co/mobile/oauth/authorize", call -> {
            if (call.userId == null) {
                return StubServer.fail("-1", "未登录");
            }
            String grant = store.nextId("grant");
            grants.put(grant, call.userId);
            Map<String, Object> result = new LinkedHashMap<String, Object>();
            result.put("redirectUrl", s.base() + "/snap-app-im/mobile/oauth/callback?code=" + grant);
            return StubServer.ok("result", result);
        });
        s.on("/snap-app-im/mobile/oauth/callback", call -> {
            String userId = grants.remove(call.p("code", ""));
            if (userId == null) {
                return StubServer.fail("-1", "授权无效");
            }
            call.setCookies.add("IMSID=" + s.newSession(userId) + "; Path=/snap-app-im");
            return StubServer.ok("userId", userId);
        });
        s.on("/snap-app-im/device/id/save", call -> {
            if (call.userId != null && call.p("deviceId") != null) {
                store.users.get(call.userId).put("devId", call.p("deviceId"));
            }
            return StubServer.ok();
        });
        s.on("/co/password/change", call -> {
            Map<String, Object> user = call.userId == null ? null : store.users.get(call.userId);
            String newPwd = Credentials.decode(call.p("newpwd", ""));
            if (user == null) {
                return StubServer.fail("-1", "未登录");
            }
            if (!String.valueOf(user.get("password")).equals(Credentials.decode(call.p("oldpwd", "")))) {
                return StubServer.fail("-1", "原密码错误");
            }
            if (newPwd.isEmpty() || !newPwd.equals(Credentials.decode(call.p("repeatpwd", "")))) {
                return StubServer.fail("-1", "两次输入的密码不一致");
            }
            user.put("password", newPwd);
            return StubServer.ok();
        });
        s.on("/co/mobile/logout", call -> {
            s.sessions.values().removeIf(id -> id.equals(call.userId));
            if (call.userId != null) {
                s.im.drop(call.userId);
            }
            return StubServer.ok();
        });
        s.on("/co/sysconfig/queryall", call -> {
            List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
            for (Map.Entry<String, String> e : store.sysconfig.entrySet()) {
                Map<String, Object> item = new LinkedHashMap<String, Object>();
                item.put("paramKey", e.getKey());
                item.put("paramValue", e.getValue());
                list.add(item);
            }
            return list;
        });
        s.on("/co/mobile/user/obtain", call -> {
            Map<String, Object> user = store.publicUser(call.p("userId", call.userId));
            if (user != null && call.userId != null) {
                user.put("relation", store.relation(call.userId, (String) user.get("userId")));
            }
            return user == null ? StubServer.fail("-1", "用户不存在") : StubServer.ok("result", user);
        });
    }
}
