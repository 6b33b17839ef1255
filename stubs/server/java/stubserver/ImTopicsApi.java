package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The IM socket's topics (destinations of the app's com.neusoft.nmaf.im.Constant). Chat messages
 * (one-to-one, talk group, security) are stored with a server time, pushed to the recipients and
 * echoed to the sender with the same id as the ack; each recipient keeps a message as "unpushed"
 * until it confirms it (socket or HTTP), so what it missed while offline is fetched on connect.
 * Also: history pages, the recent chat list with unread counts, chat start/end state, online
 * state and department online counts, talk groups (list, members, create, add members, quit or
 * dissolve) and the forced-offline push. Records a user cleared or deleted ("hiddenFor", set by
 * {@link ImHttpApi}) are left out for that user.
 */
final class ImTopicsApi {

    static final String SINGLE_MSG = "/user/queue/chat-message";
    static final String GROUP_MSG = "/topic/group-message/";
    static final String SECURITY_MSG = "/user/queue/security-message";
    static final String NEW_GROUP = "/user/queue/new-group";
    static final String CHAT_STATE = "/user/queue/chat-state";
    static final String DEPT_CHANGE = "/topic/dept-change";
    static final String OFFLINE = "/user/queue/offline";
    static final int PAGE = 20;
    /** Record keys the clients never see. */
    private static final List<String> INTERNAL = Arrays.asList("hiddenFor", "unpushed");

    private final StubServer s;
    private final Store store;
    private final Map<String, Map<String, Long>> readUpTo;
    private final Map<String, Map<String, Long>> deletedAt;
    private final Map<String, String> open;
    private long lastTime;

    private ImTopicsApi(StubServer s) {
        this.s = s;
        this.store = s.store;
        this.readUpTo = store.readUpTo;
        this.deletedAt = store.deletedAt;
        this.open = store.openChats;
    }

    static void register(StubServer s) {
        new ImTopicsApi(s).routes();
    }

    /** The user signed in again: the sockets of the earlier session are told to go offline. */
    static void signedInAgain(StubServer s, String userId) {
        s.im.publish(userId, OFFLINE, StubServer.ok("time", System.currentTimeMillis()));
    }

    private void routes() {
        send("/app/send/user-message", (u, rest, body) -> chat(u, "user", body));
        send("/app/send/group-message", (u, rest, body) -> chat(u, "group", body));
        send("/app/security-send", (u, rest, body) -> chat(u, "security", body));
        send("/app/security-confirm/", (u, rest, body) -> confirm(u, rest));
        send("/app/security-invite/", (u, rest, body) -> chatState(u, "security:" + rest, true));
        send("/app/recent-delete/", (u, rest, body) -> deleted(u).put(rest.replace('/', ':'), now()));
        send("/app/mobile-heartbeat", (u, rest, body) -> { });
        app("/app/confirm-message/", (u, rest) -> {
            confirm(u, rest.substring(rest.indexOf('/') + 1));
            return StubServer.ok();
        });
        app("/app/security-open/", (u, rest) -> StubServer.ok());
        app("/app/chat-start/", (u, rest) -> chatState(u, "user:" + rest, true));
        app("/app/chat-end/", (u, rest) -> chatState(u, "user:" + rest, false));
        app("/app/group-chat-start/", (u, rest) -> chatState(u, "group:" + rest, true));
        app("/app/group-chat-end/", (u, rest) -> chatState(u, "group:" + rest, false));
        app("/app/chat-history/", (u, rest) -> history(u, "user:", rest));
        app("/app/group-history/", (u, rest) -> history(u, "group:", rest));
        app("/app/chat-unread/", (u, rest) -> {
            List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
            String key = "user:" + rest;
            synchronized (store) {
                for (Map<String, Object> m : store.messages) {
                    if (key.equals(conversation(m, u)) && visible(m, u) && !u.equals(m.get("sender")) && time(m) > readSince(u, key)) {
                        list.add(view(m, u));
                    }
                }
            }
            return list;
        });
        app("/app/recent-chats", (u, rest) -> recent(u));
        app("/app/group-list", (u, rest) -> {
            List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
            synchronized (store) {
                for (Map<String, Object> g : store.talkGroups.values()) {
                    if (GroupApi.members(g).contains(u)) {
                        Map<String, Object> m = new LinkedHashMap<String, Object>();
                        m.put("id", g.get("id"));
                        m.put("discussionGroupId", g.get("id"));
                        m.put("name", g.get("name"));
                        m.put("creatorId", g.get("creatorId"));
                        m.put("type", g.containsKey("type") ? g.get("type") : "1");
                        m.put("count", GroupApi.members(g).size());
                        list.add(m);
                    }
                }
            }
            return list;
        });
        app("/app/group-users/", (u, rest) -> {
            Map<String, Object> g = store.talkGroups.get(rest);
            List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
            if (g != null && GroupApi.members(g).contains(u)) {
                for (Object member : new ArrayList<Object>(GroupApi.members(g))) {
                    list.add(userRow((String) member, u));
                }
            }
            return list;
        });
        app("/app/group-create/", (u, rest) -> {
            Map<String, Object> g = createGroup(u, GroupApi.ids(rest), "1", null);
            if (g == null) {
                return StubServer.fail("-1", "创建群组失败");
            }
            return StubServer.ok("data", StubServer.GSON.toJson(created(g)));
        });
        app("/app/group-quit/", (u, rest) -> quit(u, rest));
        app("/app/user-online/", (u, rest) -> store.users.containsKey(rest)
                ? Collections.singletonList(userRow(rest, u)) : new ArrayList<Object>());
        app("/app/dept-stats", (u, rest) -> {
            List<Map<String, Object>> depts = new ArrayList<Map<String, Object>>();
            for (String id : store.depts.keySet()) {
                depts.add(deptRow(id, false));
            }
            return Collections.singletonMap("depts", StubServer.GSON.toJson(depts));
        });
        app("/app/dept-users/", (u, rest) -> {
            List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
            for (String id : DeptApi.members(store, rest)) {
                list.add(userRow(id, u));
            }
            return list;
        });
        // Someone came online or left: every department directory hears the new count of his department.
        s.im.onPresence(userId -> {
            Map<String, Object> user = store.users.get(userId);
            if (user == null || !store.depts.containsKey(user.get("deptId"))) {
                return;
            }
            Object body = Collections.singletonMap("depts",
                    StubServer.GSON.toJson(Collections.singletonList(deptRow((String) user.get("deptId"), true))));
            for (String other : new ArrayList<String>(store.users.keySet())) {
                s.im.publish(other, DEPT_CHANGE, body);
            }
        });

        // What a user has not confirmed yet, and its confirmation.
        StubServer.Route unpushed = call -> {
            boolean group = call.path.endsWith("/group");
            List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
            synchronized (store) {
                for (Map<String, Object> m : store.messages) {
                    if (unpushed(m).contains(call.userId) && group == (m.get("discussionGroupId") != null) && visible(m, call.userId)) {
                        list.add(view(m, call.userId));
                    }
                }
            }
            return call.userId == null ? StubServer.fail("-1", "未登录") : StubServer.ok("data", list);
        };
        s.on("/snap-app-im/mobile/record/obtain/unpushed/single", unpushed);
        s.on("/snap-app-im/mobile/record/obtain/unpushed/group", unpushed);
        s.on("/snap-app-im/mobile/record/remove/unpushed", call -> {
            List<String> ids = GroupApi.ids(call.p("singleRecordIdList"));
            ids.addAll(GroupApi.ids(call.p("groupRecordIdList")));
            for (String id : ids) {
                confirm(call.userId, id);
            }
            return StubServer.ok();
        });

        // Talk groups over HTTP: created with the caller first, members added by a member.
        s.on("/snap-app-im/api/group/create", call -> {
            if (call.p("creatorId") != null && !call.p("creatorId").equals(call.userId)) {
                return StubServer.fail("-1", "创建群组失败");
            }
            Map<String, Object> g = createGroup(call.userId, TaskApi.list(call.p("ids", "")), call.p("type", "1"), call.p("groupName"));
            return g == null ? StubServer.fail("-1", "创建群组失败") : StubServer.ok("data", created(g));
        });
        s.on("/snap-app-im/api/group/member/add", call -> {
            Map<String, Object> g = store.talkGroups.get(call.p("groupId"));
            boolean allowed = g != null && GroupApi.members(g).contains(call.userId)
                    && (!"2".equals(g.get("type")) || call.userId.equals(g.get("creatorId")));
            List<String> added = new ArrayList<String>();
            if (allowed) {
                synchronized (store) {
                    for (String id : GroupApi.ids(call.p("ids"))) {
                        if (store.users.containsKey(id) && !GroupApi.members(g).contains(id)) {
                            GroupApi.members(g).add(id);
                            added.add(id);
                        }
                    }
                }
            }
            if (added.isEmpty()) {
                return StubServer.fail("-1", "添加群成员失败");
            }
            groupChange(g, new ArrayList<Object>(GroupApi.members(g)), "user", "");
            pushNewGroup(g, added);
            return StubServer.ok();
        });
    }

    /** A chat message sent by a user: {id, recipient, message (JSON text), referUserIdList ("u1,u2")}. */
    private void chat(String sender, String kind, String body) {
        JsonObject in = StubServer.GSON.fromJson(body, JsonObject.class);
        String to = text(in, "recipient");
        boolean group = kind.equals("group");
        Map<String, Object> g = group ? store.talkGroups.get(to) : null;
        if (sender == null || (group ? g == null || !GroupApi.members(g).contains(sender) : !store.users.containsKey(to))) {
            return;
        }
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        m.put("id", text(in, "id").isEmpty() ? store.nextId("msg") : text(in, "id"));
        m.put("sender", sender);
        m.put("senderName", store.users.get(sender).get("userName"));
        m.put("senderAvatar", store.avatarUrl(sender, "user_mobile_small"));
        m.put("recipient", to);
        m.put("recipientName", group ? g.get("name") : store.users.get(to).get("userName"));
        if (group) {
            m.put("discussionGroupId", to);
        }
        m.put("message", text(in, "message"));
        if (!text(in, "referUserIdList").isEmpty()) {
            m.put("referUserIdList", text(in, "referUserIdList"));
        }
        if (kind.equals("security")) {
            m.put("securityFlag", true);
        }
        List<String> recipients = new ArrayList<String>();
        synchronized (store) {
            m.put("time", now());
            if (group) {
                for (Object member : GroupApi.members(g)) {
                    recipients.add((String) member);
                }
            } else {
                recipients.add(to);
            }
            Set<String> unpushed = new LinkedHashSet<String>(recipients);
            unpushed.remove(sender);
            m.put("unpushed", unpushed);
            store.messages.add(m);
        }
        if (!recipients.contains(sender)) {
            recipients.add(sender); // the sender's copy is the ack
        }
        for (String user : recipients) {
            if (!s.im.publish(user, group ? GROUP_MSG + to : kind.equals("security") ? SECURITY_MSG : SINGLE_MSG, view(m, user))
                    && !user.equals(sender)) {
                Map<String, Object> ext = new LinkedHashMap<String, Object>();
                ext.put("type", "message");
                ext.put("sender", sender);
                PushApi.push(s, user, store.users.get(sender).get("name") + ": " + PushApi.textOf(m.get("message")), ext);
            }
        }
    }

    /** The user got the record: it is no longer kept for him as not pushed. */
    private void confirm(String userId, String recordId) {
        synchronized (store) {
            for (Map<String, Object> m : store.messages) {
                if (m.get("id").equals(recordId)) {
                    unpushed(m).remove(userId);
                }
            }
        }
    }

    /** A chat opened or closed: what came before is read; the user's devices hear the state. */
    private Map<String, Object> chatState(String userId, String key, boolean opened) {
        readUpTo(userId).put(key, now());
        if (opened) {
            open.put(userId, key);
        } else {
            open.remove(userId, key);
        }
        Map<String, Object> state = new LinkedHashMap<String, Object>();
        state.put("contactId", key.substring(key.indexOf(':') + 1));
        state.put("state", opened ? "open" : "close");
        s.im.publish(userId, CHAT_STATE, state);
        return state;
    }

    /** "{id}/{cursor}": at most PAGE records before the cursor ("now" or ms), oldest first. */
    private List<Map<String, Object>> history(String userId, String kind, String idAndCursor) {
        int slash = idAndCursor.lastIndexOf('/');
        String key = kind + (slash < 0 ? idAndCursor : idAndCursor.substring(0, slash));
        long before = Long.MAX_VALUE;
        try {
            before = Long.parseLong(idAndCursor.substring(slash + 1));
        } catch (NumberFormatException e) {
            // "now"
        }
        List<Map<String, Object>> page = new ArrayList<Map<String, Object>>();
        synchronized (store) {
            for (int i = store.messages.size() - 1; i >= 0 && page.size() < PAGE; i--) {
                Map<String, Object> m = store.messages.get(i);
                if (time(m) < before && key.equals(conversation(m, userId)) && visible(m, userId)) {
                    page.add(0, view(m, userId));
                }
            }
        }
        return page;
    }

    /** One row per conversation with its last record, newest first, unless deleted since. */
    private List<Map<String, Object>> recent(String userId) {
        Map<String, Map<String, Object>> last = new LinkedHashMap<String, Map<String, Object>>();
        synchronized (store) {
            for (int i = store.messages.size() - 1; i >= 0; i--) {
                Map<String, Object> m = store.messages.get(i);
                String key = conversation(m, userId);
                if (key != null && !last.containsKey(key) && visible(m, userId)) {
                    last.put(key, m);
                }
            }
        }
        List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
        for (Map.Entry<String, Map<String, Object>> e : last.entrySet()) {
            String key = e.getKey();
            Map<String, Object> m = e.getValue();
            Long deleted = deleted(userId).get(key);
            if (deleted != null && deleted >= time(m)) {
                continue;
            }
            String type = key.substring(0, key.indexOf(':'));
            String target = key.substring(key.indexOf(':') + 1);
            Map<String, Object> row = type.equals("group") ? new LinkedHashMap<String, Object>() : userRow(target, userId);
            row.remove("id");
            row.put("userId", target);
            row.put("type", type);
            if (type.equals("group")) {
                Map<String, Object> g = store.talkGroups.get(target);
                row.put("name", g.get("name"));
                row.put("discussionGroupId", target);
                row.put("creatorId", g.get("creatorId"));
                row.put("avatar", store.avatarUrl(target, "discussionGroup"));
            }
            row.put("message", m.get("message"));
            row.put("time", m.get("time"));
            row.put("chatTime", m.get("time"));
            row.put("securityFlag", Boolean.TRUE.equals(m.get("securityFlag")));
            row.put("newMsgCtr", unread(userId, key));
            rows.add(row);
        }
        return rows;
    }

    private int unread(String userId, String key) {
        if (key.equals(open.get(userId))) {
            return 0;
        }
        int n = 0;
        long since = readSince(userId, key);
        synchronized (store) {
            for (Map<String, Object> m : store.messages) {
                if (time(m) > since && !userId.equals(m.get("sender")) && key.equals(conversation(m, userId)) && visible(m, userId)) {
                    n++;
                }
            }
        }
        return n;
    }

    /** Messages up to this time count as read: read in a chat, or before the row was deleted. */
    private long readSince(String userId, String key) {
        Long read = readUpTo(userId).get(key);
        Long deleted = deleted(userId).get(key);
        return Math.max(read == null ? 0 : read, deleted == null ? 0 : deleted);
    }

    /** The creator leaving dissolves the group; anyone else just leaves it. */
    private Map<String, Object> quit(String userId, String groupId) {
        Map<String, Object> g = store.talkGroups.get(groupId);
        if (g == null || !GroupApi.members(g).contains(userId)) {
            return StubServer.fail("-1", "不在该群中");
        }
        List<Object> before;
        boolean dissolve = userId.equals(g.get("creatorId"));
        synchronized (store) {
            before = new ArrayList<Object>(GroupApi.members(g));
            if (dissolve) {
                store.talkGroups.remove(groupId);
            } else {
                GroupApi.members(g).remove(userId);
            }
        }
        groupChange(g, before, dissolve ? "dissolved" : "user", dissolve ? "" : userId);
        return StubServer.ok();
    }

    /** The creator is told of the new group as the other members are, over HTTP too (the app's lists take it from the notice). */
    private Map<String, Object> createGroup(String creator, List<String> ids, String type, String name) {
        Set<String> members = new LinkedHashSet<String>();
        if (creator != null) {
            members.add(creator);
        }
        for (String id : ids) {
            if (store.users.containsKey(id)) {
                members.add(id);
            }
        }
        if (creator == null || members.size() < 2) {
            return null;
        }
        List<String> names = new ArrayList<String>();
        for (String id : members) {
            names.add(String.valueOf(store.users.get(id).get("userName")));
        }
        Map<String, Object> g = new LinkedHashMap<String, Object>();
        g.put("id", store.nextId("tg"));
        g.put("name", name == null || name.trim().isEmpty() ? String.join("、", names) : name.trim());
        g.put("creatorId", creator);
        g.put("members", new ArrayList<Object>(members));
        g.put("type", type);
        synchronized (store) {
            store.talkGroups.put((String) g.get("id"), g);
        }
        pushNewGroup(g, members);
        return g;
    }

    private static Map<String, Object> created(Map<String, Object> g) {
        Map<String, Object> data = new LinkedHashMap<String, Object>();
        data.put("discussionGroupId", g.get("id"));
        data.put("discussionGroupName", g.get("name"));
        return data;
    }

    /** Tells users they now belong to the group: {id, name, creatorId, userIdList (JSON text)}. */
    private void pushNewGroup(Map<String, Object> g, Collection<String> to) {
        Map<String, Object> body = new LinkedHashMap<String, Object>();
        body.put("id", g.get("id"));
        body.put("name", g.get("name"));
        body.put("creatorId", g.get("creatorId"));
        body.put("userIdList", StubServer.GSON.toJson(GroupApi.members(g)));
        for (String user : to) {
            s.im.publish(user, NEW_GROUP, body);
        }
    }

    private void groupChange(Map<String, Object> g, List<Object> to, String type, String value) {
        Map<String, Object> change = new LinkedHashMap<String, Object>();
        change.put("type", type);
        change.put("value", value);
        for (Object user : to) {
            s.im.publish((String) user, ImHttpApi.GROUP_CHANGE + g.get("id"), change);
        }
    }

    /** A user as the directory, group member and online replies read it. */
    private Map<String, Object> userRow(String id, String viewer) {
        Map<String, Object> u = store.users.get(id);
        Map<String, Object> dept = store.depts.get(u.get("deptId"));
        Map<String, Object> row = new LinkedHashMap<String, Object>();
        row.put("id", id);
        row.put("userId", id);
        row.put("name", u.get("userName"));
        row.put("avatar", store.avatarUrl(id, "user_mobile_small"));
        row.put("dept", dept == null ? "" : dept.get("name"));
        row.put("online", s.im.isOnline(id) ? 1 : 0);
        row.put("newMsgCtr", unread(viewer, "user:" + id));
        return row;
    }

    private Map<String, Object> deptRow(String id, boolean changed) {
        int online = 0;
        List<String> members = DeptApi.members(store, id);
        for (String uid : members) {
            online += s.im.isOnline(uid) ? 1 : 0;
        }
        Map<String, Object> row = new LinkedHashMap<String, Object>();
        row.put("id", id);
        row.put("name", store.depts.get(id).get("name"));
        row.put("allCount", members.size());
        row.put("onlineCount", online);
        row.put("changed", changed);
        return row;
    }

    /** The record as a client sees it; a group record carries whether the viewer has that chat open. */
    private Map<String, Object> view(Map<String, Object> m, String viewer) {
        Map<String, Object> out = new LinkedHashMap<String, Object>(m);
        out.keySet().removeAll(INTERNAL);
        if (m.get("discussionGroupId") != null) {
            out.put("state", ("group:" + m.get("discussionGroupId")).equals(open.get(viewer)) ? "open" : "close");
        }
        return out;
    }

    /** "group:id", "security:peer" or "user:peer" as seen by the user, or null if not his. */
    private static String conversation(Map<String, Object> m, String userId) {
        if (m.get("discussionGroupId") != null) {
            return "group:" + m.get("discussionGroupId");
        }
        String kind = Boolean.TRUE.equals(m.get("securityFlag")) ? "security:" : "user:";
        return userId.equals(m.get("sender")) ? kind + m.get("recipient") : userId.equals(m.get("recipient")) ? kind + m.get("sender") : null;
    }

    /** Not cleared or deleted by the user; a group record only for the group's current members. */
    private boolean visible(Map<String, Object> m, String userId) {
        Object hidden = m.get("hiddenFor");
        if (hidden instanceof Collection && ((Collection<?>) hidden).contains(userId)) {
            return false;
        }
        Map<String, Object> g = m.get("discussionGroupId") == null ? null : store.talkGroups.get(m.get("discussionGroupId"));
        return m.get("discussionGroupId") == null ? conversation(m, userId) != null : g != null && GroupApi.members(g).contains(userId);
    }

    @SuppressWarnings("unchecked")
    private static Set<String> unpushed(Map<String, Object> m) {
        Object set = m.get("unpushed");
        return set instanceof Set ? (Set<String>) set : new LinkedHashSet<String>();
    }

    private Map<String, Long> readUpTo(String userId) {
        return readUpTo.computeIfAbsent(userId, k -> new ConcurrentHashMap<String, Long>());
    }

    private Map<String, Long> deleted(String userId) {
        return deletedAt.computeIfAbsent(userId, k -> new ConcurrentHashMap<String, Long>());
    }

    /** Server time in ms, strictly rising so that pages by time never split or repeat a record. */
    private synchronized long now() {
        lastTime = Math.max(System.currentTimeMillis(), lastTime + 1);
        return lastTime;
    }

    private static long time(Map<String, Object> m) {
        return ((Number) m.get("time")).longValue();
    }

    /** Answers "/app" subscriptions under the prefix, given what follows it. */
    private void app(String prefix, Answer answer) {
        s.im.onApp(prefix, (u, d) -> answer.answer(u, d.substring(prefix.length())));
    }

    /** Takes SEND frames under the prefix, given what follows it. */
    private void send(String prefix, Take take) {
        s.im.onSend(prefix, (u, d, body) -> take.take(u, d.substring(prefix.length()), body));
    }

    private interface Answer {
        Object answer(String userId, String rest) throws Exception;
    }

    private interface Take {
        void take(String userId, String rest, String body) throws Exception;
    }

    /** A member as text: a string as it is, an object or array as its JSON. */
    private static String text(JsonObject o, String name) {
        JsonElement e = o == null ? null : o.get(name);
        return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }
}
