package stubserver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Public groups (circles): the lists, a group's home page, create, join or apply, quit, members
 * and their roles, invitations, applications and their handling, description and announcement.
 * Publicity is "public" (anyone joins), "private" (an owner or administrator agrees to an
 * application) or "private_customer" (by invitation only).
 */
final class GroupApi {

    private GroupApi() {
    }

    static void register(final StubServer s) {
        final Store store = s.store;

        s.on("/co/mobile/group/all", call -> {
            List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
            for (Map<String, Object> g : store.groups.values()) {
                if (!"private_customer".equals(g.get("publicity")) || members(g).contains(call.userId)) {
                    list.add(listItem(store, g, call.userId, true));
                }
            }
            return StubServer.ok("result", Collections.singletonMap("groups", list));
        });
        s.on("/co/mobile/group/joined/obtain", call -> {
            List<String> joined = joined(store, call.p("userId", call.userId));
            List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
            for (String id : DeptApi.page(joined, call.intP("page", 0), FeedApi.PAGE)) {
                list.add(listItem(store, store.groups.get(id), call.userId, false));
            }
            Map<String, Object> result = new LinkedHashMap<String, Object>();
            result.put("amount", String.valueOf(joined.size()));
            result.put("groups", list);
            return StubServer.ok("result", result);
        });
        s.on("/co/mobile/group/home", call -> {
            Map<String, Object> g = store.groups.get(call.p("groupId"));
            if (g == null) {
                return StubServer.fail("-1", "该群不存在");
            }
            String id = (String) g.get("id");
            Map<String, Object> r = listItem(store, g, call.userId, false);
            r.put("ownerName", store.users.get(g.get("creatorId")).get("userName"));
            r.put("announcement", g.containsKey("announcement") ? g.get("announcement") : "");
            r.put("groupLargeLogo", store.avatarUrl(id, "group_large"));
            r.put("followState", store.followsOf(call.userId).contains(id));
            r.put("feedAmount", String.valueOf(FeedApi.inScope(store, id, false).size()));
            r.put("questionAmount", String.valueOf(FeedApi.inScope(store, id, true).size()));
            r.put("memberAmount", String.valueOf(members(g).size()));
            return StubServer.ok("result", r);
        });
        s.on("/co/mobile/group/create", call -> {
            String name = call.p("name", "").trim();
            String publicity = call.p("publicity", "public");
            if (call.userId == null || name.isEmpty()) {
                return StubServer.fail("-1", "群名称不能为空");
            }
            if (!publicity.equals("public") && !publicity.equals("private") && !publicity.equals("private_customer")) {
                return StubServer.fail("-1", "公开方式不对");
            }
            Map<String, Object> g = new LinkedHashMap<String, Object>();
            g.put("id", store.nextId("grp"));
            g.put("name", name);
            g.put("creatorId", call.userId);
            g.put("members", new ArrayList<Object>(Collections.singletonList(call.userId)));
            g.put("admins", new ArrayList<Object>());
            g.put("publicity", publicity);
            g.put("description", call.p("description", ""));
            store.groups.put((String) g.get("id"), g);
            Map<String, Object> reply = StubServer.ok("result", Collections.singletonMap("groupId", g.get("id")));
            reply.put("msg", "创建成功");
            return reply;
        });
        s.on("/co/mobile/group/member/join", call -> {
            Map<String, Object> g = store.groups.get(call.p("groupId"));
            if (g == null || !"public".equals(g.get("publicity")) || call.userId == null) {
                return StubServer.fail("-1", "不能直接加入该群");
            }
            synchronized (store) {
                if (!members(g).contains(call.userId)) {
                    members(g).add(call.userId);
                }
            }
            return StubServer.ok();
        });
        s.on("/co/mobile/group/member/apply/join", call -> {
            Map<String, Object> g = store.groups.get(call.p("groupId"));
            if (g == null || !"private".equals(g.get("publicity")) || call.userId == null) {
                return StubServer.fail("-1", "不能申请加入该群");
            }
            synchronized (store) {
                if (members(g).contains(call.userId) || application(store, g.get("id"), call.userId) != null) {
                    return StubServer.fail("-1", "已经申请过了");
                }
                Map<String, Object> a = new LinkedHashMap<String, Object>();
                a.put("applicationId", store.nextId("ap"));
                a.put("groupId", g.get("id"));
                a.put("userId", call.userId);
                store.applications.add(a);
            }
            return StubServer.ok();
        });
        s.on("/co/mobile/group/member/quit", call -> {
            Map<String, Object> g = store.groups.get(call.p("groupId"));
            if (g == null || !members(g).contains(call.userId) || call.userId.equals(g.get("creatorId"))) {
                return StubServer.fail("-1", "不能退出该群");
            }
            synchronized (store) {
                members(g).remove(call.userId);
                admins(g).remove(call.userId);
            }
            return StubServer.ok();
        });
        s.on("/co/mobile/group/member/view", call -> {
            Map<String, Object> g = store.groups.get(call.p("groupId"));
            if (g == null) {
                return StubServer.fail("-1", "该群不存在");
            }
            List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
            for (Object uid : new ArrayList<Object>(members(g))) {
                Map<String, Object> m = ContactApi.row(store, (String) uid, call.userId);
                m.put("role", uid.equals(g.get("creatorId")) ? "owner" : admins(g).contains(uid) ? "administrator" : "ordinary_member");
                list.add(m);
            }
            return StubServer.ok("result", Collections.singletonMap("members", list));
        });
        s.on("/co/mobile/group/member/invite", call -> {
            String id = call.p("groupId");
            if (!isAdmin(store, id, call.userId)) {
                return StubServer.fail("-1", "没有权限");
            }
            List<String> ids = ids(call.p("userIds"));
            synchronized (store) {
                for (String uid : ids) {
                    if (store.users.containsKey(uid) && !members(store.groups.get(id)).contains(uid)) {
                        members(store.groups.get(id)).add(uid);
                    }
                }
            }
            return StubServer.ok();
        });
        StubServer.Route role = call -> {
            Map<String, Object> g = store.groups.get(call.p("groupId"));
            String member = call.p("memberId");
            boolean remove = call.path.endsWith("/remove");
            // The owner sets and cancels administrators and removes anyone; an administrator removes ordinary members.
            boolean owner = g != null && g.get("creatorId").equals(call.userId);
            boolean allowed = g != null && members(g).contains(member) && !member.equals(g.get("creatorId"))
                    && (owner || remove && isAdmin(store, (String) g.get("id"), call.userId) && !admins(g).contains(member));
            if (!allowed) {
                return StubServer.fail("-1", "没有权限");
            }
            synchronized (store) {
                admins(g).remove(member);
                if (remove) {
                    members(g).remove(member);
                } else if (call.path.endsWith("/admin/set")) {
                    admins(g).add(member);
                }
            }
            return StubServer.ok();
        };
        s.on("/co/mobile/group/member/admin/set", role);
        s.on("/co/mobile/group/member/admin/cancel", role);
        s.on("/co/mobile/group/member/remove", role);
        s.on("/co/mobile/group/member/application/view", call -> {
            String id = call.p("groupId");
            if (!isAdmin(store, id, call.userId)) {
                return StubServer.fail("-1", "没有权限");
            }
            List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
            synchronized (store) {
                for (Map<String, Object> a : store.applications) {
                    if (a.get("groupId").equals(id)) {
                        Map<String, Object> row = ContactApi.row(store, (String) a.get("userId"), call.userId);
                        row.put("applicationId", a.get("applicationId"));
                        list.add(row);
                    }
                }
            }
            return StubServer.ok("result", Collections.singletonMap("members", DeptApi.page(list, call.intP("page", 1) - 1, FeedApi.PAGE)));
        });
        s.on("/co/mobile/group/member/application/handle", call -> {
            List<String> agree = ids(call.p("agreeApplicationIdList"));
            List<String> reject = ids(call.p("rejectApplicationIdList"));
            int handled = 0;
            synchronized (store) {
                for (Map<String, Object> a : new ArrayList<Map<String, Object>>(store.applications)) {
                    String aid = (String) a.get("applicationId");
                    if ((agree.contains(aid) || reject.contains(aid)) && isAdmin(store, (String) a.get("groupId"), call.userId)) {
                        store.applications.remove(a);
                        List<Object> members = members(store.groups.get(a.get("groupId")));
                        if (agree.contains(aid) && !members.contains(a.get("userId"))) {
                            members.add(a.get("userId"));
                        }
                        handled++;
                    }
                }
            }
            Map<String, Object> reply = StubServer.ok();
            reply.put("msg", "已处理" + handled + "条申请");
            return handled == 0 ? StubServer.fail("-1", "没有可处理的申请") : reply;
        });
        StubServer.Route edit = call -> {
            String field = call.path.contains("/description/") ? "description" : "announcement";
            String id = call.p("groupId");
            if (!isAdmin(store, id, call.userId) || call.p(field) == null) {
                return StubServer.fail("-1", "没有权限");
            }
            store.groups.get(id).put(field, call.p(field));
            return StubServer.ok();
        };
        s.on("/co/mobile/group/description/edit", edit);
        s.on("/co/mobile/group/announcement/edit", edit);
    }

    /** A group as the lists read it; the states are "true"/"false" strings there, memberState a boolean elsewhere. */
    private static Map<String, Object> listItem(Store store, Map<String, Object> g, String userId, boolean statesAsText) {
        String id = (String) g.get("id");
        boolean member = members(g).contains(userId);
        boolean admin = isAdmin(store, id, userId);
        boolean following = store.followsOf(userId).contains(id);
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        m.put("groupId", id);
        m.put("name", g.get("name"));
        m.put("groupSmallLogo", store.avatarUrl(id, "group_small"));
        m.put("description", String.valueOf(g.get("description")));
        m.put("owner", g.get("creatorId"));
        m.put("publicity", g.get("publicity"));
        m.put("adminState", String.valueOf(admin));
        m.put("applyState", String.valueOf(application(store, id, userId) != null));
        m.put("followState", String.valueOf(following));
        m.put("memberState", statesAsText ? (Object) String.valueOf(member) : member);
        return m;
    }

    @SuppressWarnings("unchecked")
    static List<Object> members(Map<String, Object> g) {
        return (List<Object>) g.get("members");
    }

    @SuppressWarnings("unchecked")
    private static List<Object> admins(Map<String, Object> g) {
        List<Object> admins = (List<Object>) g.get("admins");
        if (admins == null) {
            admins = new ArrayList<Object>();
            g.put("admins", admins);
        }
        return admins;
    }

    /** The owner or an administrator. */
    static boolean isAdmin(Store store, String groupId, String userId) {
        Map<String, Object> g = store.groups.get(groupId);
        return g != null && userId != null && (userId.equals(g.get("creatorId")) || admins(g).contains(userId));
    }

    /** Ids of the groups the user belongs to. */
    static List<String> joined(Store store, String userId) {
        List<String> ids = new ArrayList<String>();
        for (Map<String, Object> g : store.groups.values()) {
            if (members(g).contains(userId)) {
                ids.add((String) g.get("id"));
            }
        }
        return ids;
    }

    private static Map<String, Object> application(Store store, Object groupId, String userId) {
        synchronized (store) {
            for (Map<String, Object> a : store.applications) {
                if (a.get("groupId").equals(groupId) && a.get("userId").equals(userId)) {
                    return a;
                }
            }
        }
        return null;
    }

    /** A list of ids sent as a JSON array or joined with commas. */
    static List<String> ids(String value) {
        List<String> out = new ArrayList<String>();
        if (value == null || value.trim().isEmpty()) {
            return out;
        }
        if (value.trim().startsWith("[")) {
            for (Object o : StubServer.GSON.fromJson(value, List.class)) {
                out.add(String.valueOf(o));
            }
            return out;
        }
        for (String id : value.split(",")) {
            if (!id.trim().isEmpty()) {
                out.add(id.trim());
            }
        }
        return out;
    }
}
