/*
 * Keeps tasks as plain maps in the shared store and registers every task route under both
 * /co/mobile/task/ and /snap-app-task/mobile/task/. Arguments come from args, which merges form or
 * query fields with a JSON object body; str, num and list coerce them, and str writes Gson's
 * whole-number doubles as integer text. The accept to delete actions pass through act, which
 * requires a login and an existing task and then runs the action while holding the store's lock.
 * State 5 is never stored: state derives it from a stored 2 whose planFinishTime has passed.
 */
package stubserver;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Tasks (main /co/mobile/task/ and the task app /snap-app-task/mobile/task/): a creator assigns a task to a
 * principal with participants; the principal accepts or rejects it, it is completed, restarted, reallocated,
 * edited or deleted. Each change is kept in the task's history and told to the people concerned. States:
 * 0 waiting for the principal, 1 rejected, 2 in progress, 3 completed, 5 in progress past its finish time.
 */
final class TaskApi {

    private TaskApi() {
    }

    interface Action {
        Object run(StubServer.Call call, Map<String, Object> args, Map<String, Object> task) throws Exception;
    }

    static void register(final StubServer s) {
        final Store store = s.store;

        route(s, "new", call -> {
            Map<String, Object> a = args(call);
            if (call.userId == null) {
                return StubServer.fail("-1", "未登录");
            }
            String name = str(a.get("taskName"));
            String principal = str(a.get("principalId")).isEmpty() ? call.userId : str(a.get("principalId"));
            if (name.trim().isEmpty() || !store.users.containsKey(principal)) {
                return StubServer.fail("-1", name.trim().isEmpty() ? "任务名称不能为空" : "负责人不存在");
            }
            Map<String, Object> t = new LinkedHashMap<String, Object>();
            t.put("taskId", store.nextId("task"));
            t.put("taskName", name);
            t.put("description", str(a.get("description")));
            t.put("creatorId", call.userId);
            t.put("principalId", principal);
            t.put("participants", list(a.get("participantIdList")));
            t.put("planFinishTime", num(a.get("planFinishTime")));
            t.put("createTime", System.currentTimeMillis());
            t.put("state", principal.equals(call.userId) ? 2 : 0);
            t.put("rejectionReasion", "");
            Map<String, String> remind = new LinkedHashMap<String, String>();
            remind.put(call.userId, str(a.get("creatorRemindPoint")));
            t.put("remindPoints", remind);
            t.put("history", new ArrayList<Object>());
            t.put("comments", new ArrayList<Object>());
            synchronized (store) {
                store.tasks.put((String) t.get("taskId"), t);
            }
            history(s, t, call.userId, "创建了任务");
            tell(s, t, call.userId, "task_created", principal);
            Map<String, Object> result = new LinkedHashMap<String, Object>();
            result.put("taskId", t.get("taskId"));
            return StubServer.ok("result", result);
        });
        route(s, "obtain", call -> {
            Map<String, Object> t = store.tasks.get(str(args(call).get("taskId")));
            if (t == null) {
                return StubServer.fail("-1", "任务已删除");
            }
            Map<String, Object> result = new LinkedHashMap<String, Object>();
            result.put("task", view(store, t, call.userId));
            return StubServer.ok("result", result);
        });
        route(s, "history", call -> {
            Map<String, Object> t = store.tasks.get(str(args(call).get("taskId")));
            Map<String, Object> result = new LinkedHashMap<String, Object>();
            result.put("historys", t == null ? new ArrayList<Object>() : t.get("history"));
            return t == null ? StubServer.fail("-1", "任务已删除") : StubServer.ok("result", result);
        });
        list(s, "obtain/receivable", (me, t, st) -> me.equals(t.get("principalId")) && st == 0);
        list(s, "obtain/uncompleted", (me, t, st) -> (st == 2 || st == 5) && (me.equals(t.get("principalId"))
                || ((List<?>) t.get("participants")).contains(me)));
        list(s, "obtain/completed", (me, t, st) -> st == 3 && involved(t, me));
        list(s, "obtain/rejected", (me, t, st) -> st == 1 && me.equals(t.get("creatorId")));
        route(s, "obtain/receivable/amount", call -> {
            int n = 0;
            synchronized (store) {
                for (Map<String, Object> t : store.tasks.values()) {
                    n += String.valueOf(call.userId).equals(t.get("principalId")) && state(t) == 0 ? 1 : 0;
                }
            }
            Map<String, Object> result = new LinkedHashMap<String, Object>();
            result.put("amount", String.valueOf(n));
            return StubServer.ok("result", result);
        });
        route(s, "schedule", call -> {
            Map<String, Object> a = args(call);
            String user = str(a.get("userId")).isEmpty() ? call.userId : str(a.get("userId"));
            long start = num(a.get("start"));
            long end = a.get("end") == null ? Long.MAX_VALUE : num(a.get("end"));
            List<Object> tasks = new ArrayList<Object>();
            synchronized (store) {
                for (Map<String, Object> t : store.tasks.values()) {
                    long due = (Long) t.get("planFinishTime");
                    if (user != null && involved(t, user) && due >= start && due <= end) {
                        tasks.add(view(store, t, call.userId));
                    }
                }
            }
            Map<String, Object> result = new LinkedHashMap<String, Object>();
            result.put("tasks", tasks);
            return StubServer.ok("result", result);
        });

        act(s, "accept", (call, a, t) -> {
            if (!call.userId.equals(t.get("principalId")) || state(t) != 0) {
                return StubServer.fail("-1", "任务状态已改变");
            }
            t.put("state", 2);
            history(s, t, call.userId, "接受了任务");
            tell(s, t, call.userId, "task_accepted_to_creator", (String) t.get("creatorId"));
            for (Object p : (List<?>) t.get("participants")) {
                tell(s, t, call.userId, "task_accepted_to_participant", (String) p);
            }
            return StubServer.ok();
        });
        act(s, "reject", (call, a, t) -> {
            String reason = str(a.get("rejectionReasion")).trim();
            if (!call.userId.equals(t.get("principalId")) || state(t) != 0 || reason.isEmpty()) {
                return StubServer.fail("-1", reason.isEmpty() ? "请填写拒绝理由" : "任务状态已改变");
            }
            t.put("state", 1);
            t.put("rejectionReasion", reason);
            history(s, t, call.userId, "拒绝了任务：" + reason);
            tell(s, t, call.userId, "task_rejected", (String) t.get("creatorId"));
            return StubServer.ok();
        });
        act(s, "complete", (call, a, t) -> {
            int st = state(t);
            if (!(call.userId.equals(t.get("principalId")) || call.userId.equals(t.get("creatorId"))) || st != 2 && st != 5) {
                return StubServer.fail("-1", "任务状态已改变");
            }
            t.put("state", 3);
            history(s, t, call.userId, "完成了任务");
            tell(s, t, call.userId, "task_finished", (String) t.get("creatorId"));
            for (Object p : (List<?>) t.get("participants")) {
                tell(s, t, call.userId, "task_finished", (String) p);
            }
            return StubServer.ok();
        });
        act(s, "restart", (call, a, t) -> {
            int st = state(t);
            boolean creator = call.userId.equals(t.get("creatorId"));
            if (creator ? st != 1 && st != 3 && st != 5 : !call.userId.equals(t.get("principalId")) || st != 3 && st != 5) {
                return StubServer.fail("-1", "任务状态已改变");
            }
            t.put("state", creator && !t.get("principalId").equals(call.userId) ? 0 : 2);
            t.put("rejectionReasion", "");
            history(s, t, call.userId, "重新发起了任务");
            if (creator) {
                tell(s, t, call.userId, "task_created", (String) t.get("principalId"));
            }
            return StubServer.ok();
        });
        act(s, "reallocate", (call, a, t) -> {
            if (!call.userId.equals(t.get("creatorId")) || state(t) != 1) {
                return StubServer.fail("-1", "任务状态已改变");
            }
            Object fail = edit(s, call, a, t);
            if (fail != null) {
                return fail;
            }
            ((Map<String, String>) t.get("remindPoints")).put(call.userId, str(a.get("creatorRemindPoint")));
            t.put("state", t.get("principalId").equals(call.userId) ? 2 : 0);
            t.put("rejectionReasion", "");
            history(s, t, call.userId, "重新分配了任务");
            tell(s, t, call.userId, "task_created", (String) t.get("principalId"));
            return StubServer.ok();
        });
        act(s, "edit", (call, a, t) -> {
            boolean principal = call.userId.equals(t.get("principalId"));
            if (!call.userId.equals(t.get("creatorId")) && !principal) {
                return StubServer.fail("-1", "无权修改任务");
            }
            if (!call.userId.equals(t.get("creatorId")) && a.get("principalId") != null && !a.get("principalId").equals(t.get("principalId"))) {
                return StubServer.fail("-1", "负责人不能修改负责人");
            }
            Object fail = edit(s, call, a, t);
            if (fail != null) {
                return fail;
            }
            if (a.get("remindPoint") != null) {
                ((Map<String, String>) t.get("remindPoints")).put(call.userId, str(a.get("remindPoint")));
            }
            history(s, t, call.userId, "修改了任务");
            return StubServer.ok();
        });
        act(s, "edit/remindpoint", (call, a, t) -> {
            if (!involved(t, call.userId)) {
                return StubServer.fail("-1", "无权修改任务");
            }
            ((Map<String, String>) t.get("remindPoints")).put(call.userId, str(a.get("value")));
            return StubServer.ok();
        });
        act(s, "delete", (call, a, t) -> {
            if (!call.userId.equals(t.get("creatorId"))) {
                return StubServer.fail("-1", "只有创建者可以删除任务");
            }
            synchronized (store) {
                store.tasks.remove(t.get("taskId"));
            }
            return StubServer.ok();
        });

        // Comments on a task. Listing and publishing name the task under "taskId"; deleting names the comment under "commentId".
        route(s, "comment/obtain", call -> {
            Map<String, Object> t = store.tasks.get(str(args(call).get("taskId")));
            Map<String, Object> result = new LinkedHashMap<String, Object>();
            result.put("comments", t == null ? new ArrayList<Object>() : t.get("comments"));
            return t == null ? StubServer.fail("-1", "任务已删除") : StubServer.ok("result", result);
        });
        route(s, "comment/publish", call -> {
            Map<String, Object> a = args(call);
            Map<String, Object> t = store.tasks.get(str(a.get("taskId")));
            String content = str(a.get("content"));
            if (t == null || call.userId == null || content.trim().isEmpty()) {
                return StubServer.fail("-1", t == null ? "任务已删除" : "评论内容不能为空");
            }
            Map<String, Object> c = new LinkedHashMap<String, Object>();
            c.put("commentId", store.nextId("tc"));
            c.put("userId", call.userId);
            c.put("userName", nameOf(store, call.userId));
            c.put("userAvatar", store.avatarUrl(call.userId, "user_mobile_small"));
            c.put("commentTime", System.currentTimeMillis());
            c.put("content", content);
            synchronized (store) {
                ((List<Object>) t.get("comments")).add(c);
            }
            return StubServer.ok("result", c);
        });
        route(s, "comment/delete", call -> {
            String id = str(args(call).get("commentId"));
            synchronized (store) {
                for (Map<String, Object> t : store.tasks.values()) {
                    for (Object o : (List<?>) t.get("comments")) {
                        Map<?, ?> c = (Map<?, ?>) o;
                        if (id.equals(c.get("commentId"))) {
                            if (!c.get("userId").equals(call.userId) && !t.get("creatorId").equals(call.userId)) {
                                return StubServer.fail("-1", "只能删除自己的评论");
                            }
                            ((List<?>) t.get("comments")).remove(c);
                            return StubServer.ok();
                        }
                    }
                }
            }
            return StubServer.fail("-1", "评论不存在");
        });
    }

    interface Filter {
        boolean keep(String me, Map<String, Object> task, int state);
    }

    private static void route(StubServer s, String path, StubServer.Route route) {
        s.on("/co/mobile/task/" + path, route);
        s.on("/snap-app-task/mobile/task/" + path, route);
    }

    private static void list(final StubServer s, String path, final Filter filter) {
        route(s, path, call -> {
            List<Object> tasks = new ArrayList<Object>();
            synchronized (s.store) {
                for (Map<String, Object> t : s.store.tasks.values()) {
                    if (call.userId != null && filter.keep(call.userId, t, state(t))) {
                        tasks.add(view(s.store, t, call.userId));
                    }
                }
            }
            Map<String, Object> result = new LinkedHashMap<String, Object>();
            result.put("tasks", tasks);
            return StubServer.ok("result", result);
        });
    }

    /** A change to one task named by taskId, made by the logged-in user. */
    private static void act(final StubServer s, String path, final Action action) {
        route(s, path, call -> {
            Map<String, Object> a = args(call);
            Map<String, Object> t = s.store.tasks.get(str(a.get("taskId")));
            if (call.userId == null || t == null) {
                return StubServer.fail("-1", call.userId == null ? "未登录" : "任务已删除");
            }
            synchronized (s.store) {
                return action.run(call, a, t);
            }
        });
    }

    /** Applies the edited fields; a new principal has to accept again. Returns a failure or null. */
    @SuppressWarnings("unchecked")
    private static Object edit(StubServer s, StubServer.Call call, Map<String, Object> a, Map<String, Object> t) {
        if (a.get("taskName") != null && str(a.get("taskName")).trim().isEmpty()) {
            return StubServer.fail("-1", "任务名称不能为空");
        }
        String principal = str(a.get("principalId"));
        if (!principal.isEmpty() && !s.store.users.containsKey(principal)) {
            return StubServer.fail("-1", "负责人不存在");
        }
        if (a.get("taskName") != null) {
            t.put("taskName", str(a.get("taskName")));
        }
        if (a.get("description") != null) {
            t.put("description", str(a.get("description")));
        }
        if (a.get("participantIdList") != null) {
            t.put("participants", list(a.get("participantIdList")));
        }
        if (a.get("planFinishTime") != null && num(a.get("planFinishTime")) != (Long) t.get("planFinishTime")) {
            t.put("planFinishTime", num(a.get("planFinishTime")));
            tell(s, t, call.userId, "task_planfinishtime_edited", (String) t.get("principalId"));
            for (Object p : (List<?>) t.get("participants")) {
                tell(s, t, call.userId, "task_planfinishtime_edited", (String) p);
            }
        }
        if (!principal.isEmpty() && !principal.equals(t.get("principalId"))) {
            tell(s, t, call.userId, "task_principal_edited_to_original", (String) t.get("principalId"));
            t.put("principalId", principal);
            t.put("state", principal.equals(t.get("creatorId")) ? 2 : 0);
            tell(s, t, call.userId, "task_principal_edited_to_new", principal);
        }
        return null;
    }

    private static int state(Map<String, Object> t) {
        int st = (Integer) t.get("state");
        return st == 2 && (Long) t.get("planFinishTime") < System.currentTimeMillis() ? 5 : st;
    }

    private static boolean involved(Map<String, Object> t, String userId) {
        return userId.equals(t.get("creatorId")) || userId.equals(t.get("principalId"))
                || ((List<?>) t.get("participants")).contains(userId);
    }

    /** A task as the app reads it (TaskDetailInfoVO, the list responses); remindPoint is the viewer's own. */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> view(Store store, Map<String, Object> t, String viewer) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        for (String k : new String[] {"taskId", "taskName", "description", "creatorId", "principalId", "createTime",
                "planFinishTime", "rejectionReasion"}) {
            m.put(k, t.get(k));
        }
        m.put("state", state(t));
        m.put("creatorName", nameOf(store, (String) t.get("creatorId")));
        m.put("principalName", nameOf(store, (String) t.get("principalId")));
        Map<String, String> remind = (Map<String, String>) t.get("remindPoints");
        m.put("remindPoint", remind.containsKey(viewer) ? remind.get(viewer) : remind.get(t.get("creatorId")));
        List<Object> people = new ArrayList<Object>();
        for (Object p : (List<?>) t.get("participants")) {
            Map<String, Object> vo = new LinkedHashMap<String, Object>();
            vo.put("participantId", p);
            vo.put("participantName", nameOf(store, (String) p));
            people.add(vo);
        }
        m.put("taskParticipantList", people);
        return m;
    }

    @SuppressWarnings("unchecked")
    private static void history(StubServer s, Map<String, Object> t, String userId, String content) {
        Map<String, Object> h = new LinkedHashMap<String, Object>();
        h.put("userName", nameOf(s.store, userId));
        h.put("content", content);
        h.put("createTime", System.currentTimeMillis());
        ((List<Object>) t.get("history")).add(h);
    }

    private static void tell(StubServer s, Map<String, Object> t, String sender, String type, String receiver) {
        Map<String, Object> p = new LinkedHashMap<String, Object>();
        p.put("taskId", t.get("taskId"));
        p.put("taskName", t.get("taskName"));
        p.put("senderName", nameOf(s.store, sender));
        NoticeApi.notify(s, receiver, type, sender, "task", (String) t.get("taskId"), p);
    }

    static String nameOf(Store store, String userId) {
        Map<String, Object> u = userId == null ? null : store.users.get(userId);
        return u == null ? "" : String.valueOf(u.get("name") != null ? u.get("name") : u.get("userName"));
    }

    /** The form or query fields and those of a JSON object body. */
    @SuppressWarnings("unchecked")
    static Map<String, Object> args(StubServer.Call call) {
        Map<String, Object> m = new LinkedHashMap<String, Object>(call.params);
        String text = new String(call.body, StandardCharsets.UTF_8).trim();
        if (text.startsWith("{")) {
            m.putAll(StubServer.GSON.fromJson(text, Map.class));
        }
        return m;
    }

    static String str(Object v) {
        return v == null ? "" : v instanceof Double && (Double) v == Math.rint((Double) v) ? String.valueOf(((Double) v).longValue())
                : String.valueOf(v);
    }

    static long num(Object v) {
        return v instanceof Number ? ((Number) v).longValue() : str(v).isEmpty() ? 0 : Long.parseLong(str(v).trim());
    }

    /** A list sent as a JSON array, as JSON text or comma-separated. */
    static List<String> list(Object v) {
        List<String> out = new ArrayList<String>();
        if (v instanceof List) {
            for (Object o : (List<?>) v) {
                out.add(str(o));
            }
            return out;
        }
        String text = str(v).trim();
        if (text.startsWith("[")) {
            return list(StubServer.GSON.fromJson(text, List.class));
        }
        for (String part : text.replace("\"", "").split(",")) {
            if (!part.trim().isEmpty()) {
                out.add(part.trim());
            }
        }
        return out;
    }
}
