/*
 * Registers department routes on the StubServer, each answering from the shared Store's depts and
 * users maps. Membership comes from the deptId on each user's map: members() scans all users, and
 * brief() compares the caller's deptId. The department's admins list gates editing the description
 * and adding announcements. Announcements are appended to a list that announcements() creates in
 * the department map on first use, so the home page takes the last one as newest, and the list
 * route reverses a copy. page() counts pages from 0, so the employees list subtracts one from its
 * 1-based page parameter.
 */
package stubserver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Departments: the list, a department's home page, members, announcements and description. */
final class DeptApi {

    private DeptApi() {
    }

    static void register(final StubServer s) {
        final Store store = s.store;

        s.on("/co/mobile/dept/list", call -> {
            List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
            for (String id : store.depts.keySet()) {
                list.add(brief(store, id, call.userId));
            }
            return StubServer.ok("result", list);
        });
        s.on("/co/mobile/dept/mydepts", call -> {
            List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
            Map<String, Object> me = store.users.get(call.userId);
            if (me != null && store.depts.containsKey(me.get("deptId"))) {
                list.add(brief(store, (String) me.get("deptId"), call.userId));
            }
            return StubServer.ok("result", list);
        });
        // The organisation tree's roots: the departments with no parent.
        s.on("/co/mobile/dept/organizations", call -> {
            List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
            for (Map.Entry<String, Map<String, Object>> d : store.depts.entrySet()) {
                Object parent = d.getValue().get("parentId");
                if (parent == null || "".equals(parent)) {
                    list.add(brief(store, d.getKey(), call.userId));
                }
            }
            return StubServer.ok("result", list);
        });
        // Outer departments: the seeded users belong to no other organisation.
        s.on("/co/mobile/dept/outer", call -> StubServer.ok("result", new ArrayList<Object>()));
        s.on("/co/mobile/dept/home", call -> {
            String id = call.p("deptId");
            Map<String, Object> d = store.depts.get(id);
            if (d == null) {
                return StubServer.fail("-1", "部门不存在");
            }
            Map<String, Object> vo = brief(store, id, call.userId);
            vo.put("deptLargeLogo", store.avatarUrl(id, "dept_large"));
            vo.put("description", String.valueOf(d.get("description")));
            List<Map<String, Object>> notes = announcements(d);
            vo.put("announcement", notes.isEmpty() ? "null" : notes.get(notes.size() - 1).get("content"));
            vo.put("announcementTitle", notes.isEmpty() ? "" : notes.get(notes.size() - 1).get("title"));
            vo.put("feedAmount", String.valueOf(FeedApi.inScope(store, id, false).size()));
            vo.put("questionAmount", String.valueOf(FeedApi.inScope(store, id, true).size()));
            vo.put("memberAmount", String.valueOf(members(store, id).size()));
            vo.put("followState", store.followsOf(call.userId).contains(id));
            vo.put("adminState", isAdmin(store, id, call.userId));
            List<Map<String, Object>> supervisors = new ArrayList<Map<String, Object>>();
            for (Object uid : admins(d)) {
                Map<String, Object> u = store.users.get(uid);
                Map<String, Object> sup = new LinkedHashMap<String, Object>();
                sup.put("userId", uid);
                sup.put("userName", u.get("userName"));
                sup.put("pos", u.get("pos"));
                sup.put("avatarUrl", store.avatarUrl((String) uid, "user_mobile_small"));
                supervisors.add(sup);
            }
            vo.put("superviosrList", supervisors);
            Map<String, Object> parent = store.depts.get(d.get("parentId"));
            vo.put("superiorDept", parent == null ? null : brief(store, (String) parent.get("id"), call.userId));
            List<Map<String, Object>> subs = new ArrayList<Map<String, Object>>();
            for (Map<String, Object> sub : store.depts.values()) {
                if (id.equals(sub.get("parentId"))) {
                    subs.add(brief(store, (String) sub.get("id"), call.userId));
                }
            }
            vo.put("subordinateDepts", subs);
            return StubServer.ok("result", vo);
        });
        s.on("/co/mobile/dept/description/edit", call -> {
            String id = call.p("deptId");
            if (!isAdmin(store, id, call.userId)) {
                return StubServer.fail("-1", "没有权限");
            }
            store.depts.get(id).put("description", call.p("description", ""));
            return StubServer.ok();
        });
        s.on("/co/mobile/dept/announcement/list", call -> {
            Map<String, Object> d = store.depts.get(call.p("deptId"));
            if (d == null) {
                return StubServer.fail("-1", "部门不存在");
            }
            List<Map<String, Object>> list = new ArrayList<Map<String, Object>>(announcements(d));
            Collections.reverse(list);
            return StubServer.ok("result", Collections.singletonMap("announcements", list));
        });
        s.on("/co/mobile/dept/announcement/add", call -> {
            String id = call.p("deptId");
            if (!isAdmin(store, id, call.userId)) {
                return StubServer.fail("-1", "没有权限");
            }
            Map<String, Object> a = new LinkedHashMap<String, Object>();
            a.put("announcementId", store.nextId("an"));
            a.put("title", call.p("title", ""));
            a.put("content", call.p("content", ""));
            a.put("createTime", String.valueOf(System.currentTimeMillis()));
            synchronized (store) {
                announcements(store.depts.get(id)).add(a);
            }
            return StubServer.ok();
        });
        s.on("/co/mobile/dept/employees/view", call -> {
            String id = call.p("deptId");
            if (!store.depts.containsKey(id)) {
                return StubServer.fail("-1", "部门不存在");
            }
            List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
            for (String uid : members(store, id)) {
                list.add(ContactApi.row(store, uid, call.userId));
            }
            return StubServer.ok("result", Collections.singletonMap("members", list));
        });
        s.on("/co/mobile/dept/employees/list", call -> {
            List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
            for (String uid : page(members(store, call.p("deptId")), call.intP("page", 1) - 1, call.intP("size", 20))) {
                Map<String, Object> u = store.publicUser(uid);
                u.put("relation", store.relation(call.userId, uid));
                list.add(u);
            }
            return StubServer.ok("members", list);
        });
    }

    /** The department as list rows read it: deptId, name, logo and whether the user belongs to it. */
    static Map<String, Object> brief(Store store, String id, String userId) {
        Map<String, Object> d = store.depts.get(id);
        Map<String, Object> u = store.users.get(userId);
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        m.put("deptId", id);
        m.put("name", d.get("name"));
        m.put("deptSmallLogo", store.avatarUrl(id, "dept_small"));
        m.put("memberState", u != null && id.equals(u.get("deptId")));
        return m;
    }

    static List<String> members(Store store, String deptId) {
        List<String> ids = new ArrayList<String>();
        for (Map<String, Object> u : store.users.values()) {
            if (deptId != null && deptId.equals(u.get("deptId"))) {
                ids.add((String) u.get("userId"));
            }
        }
        return ids;
    }

    static boolean isAdmin(Store store, String deptId, String userId) {
        Map<String, Object> d = store.depts.get(deptId);
        return d != null && admins(d).contains(userId);
    }

    private static List<?> admins(Map<String, Object> d) {
        Object admins = d.get("admins");
        return admins instanceof List ? (List<?>) admins : Collections.emptyList();
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> announcements(Map<String, Object> d) {
        List<Map<String, Object>> list = (List<Map<String, Object>>) d.get("announcements");
        if (list == null) {
            list = new ArrayList<Map<String, Object>>();
            d.put("announcements", list);
        }
        return list;
    }

    /** Page number from 0, of the given size. */
    static <T> List<T> page(List<T> all, int page, int size) {
        int from = Math.max(0, page) * size;
        return from >= all.size() ? new ArrayList<T>() : new ArrayList<T>(all.subList(from, Math.min(all.size(), from + size)));
    }
}
