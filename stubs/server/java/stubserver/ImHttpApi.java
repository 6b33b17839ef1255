package stubserver;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The IM server's HTTP calls made by the chat screens: talk group name and basic data, notice
 * settings (global and per talk group), conference invitations, and clearing or deleting chat
 * records. A rename is pushed to the group's members, an invitation to the invited users.
 */
final class ImHttpApi {

    /** Push topics of the IM client (Constant.Topic RECEIVE_GROUP_CHANGE + group id, TELE_CONFRENCE). */
    static final String GROUP_CHANGE = "/topic/group-change/";
    static final String CONFERENCE = "/user/queue/conference";

    private ImHttpApi() {
    }

    static void register(final StubServer s) {
        final Store store = s.store;

        s.on("/snap-app-im/group/edit/name", call -> {
            String id = call.p("discussionGroupId");
            String name = call.p("discussionGroupName", "").trim();
            Map<String, Object> g = store.talkGroups.get(id);
            if (g == null || !GroupApi.members(g).contains(call.userId) || name.isEmpty()) {
                return StubServer.fail("-1", "修改失败");
            }
            g.put("name", name);
            Map<String, Object> change = new LinkedHashMap<String, Object>();
            change.put("type", "name");
            change.put("value", name);
            for (Object member : new ArrayList<Object>(GroupApi.members(g))) {
                s.im.publish((String) member, GROUP_CHANGE + id, change);
            }
            return StubServer.ok();
        });
        s.on("/snap-app-im/group/obtain/basic", call -> {
            List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
            for (String id : GroupApi.ids(call.p("groupList"))) {
                Map<String, Object> g = store.talkGroups.get(id);
                if (g != null && GroupApi.members(g).contains(call.userId)) {
                    Map<String, Object> m = new LinkedHashMap<String, Object>();
                    m.put("id", id);
                    m.put("name", g.get("name"));
                    m.put("creatorId", g.get("creatorId"));
                    m.put("type", g.containsKey("type") ? g.get("type") : "1");
                    m.put("count", GroupApi.members(g).size());
                    data.add(m);
                }
            }
            return StubServer.ok("data", data);
        });

        // Notice settings: "1" on, "0" off; a talk group's status is 0 when muted, 1 otherwise.
        s.on("/snap-app-im/usermsg/obtain", call -> call.userId == null ? StubServer.fail("-1", "未登录")
                : StubServer.ok("data", settings(store, call.userId)));
        s.on("/snap-app-im/usermsg/setnotification", call -> setting(store, call, "notificationStatus", call.p("notifyStatus")));
        s.on("/snap-app-im/usermsg/setsound", call -> setting(store, call, "sound", call.p("soundStatus")));
        s.on("/snap-app-im/usermsg/setvibration", call -> setting(store, call, "vibration", call.p("vibrationStatus")));
        s.on("/snap-app-im/groupmsg/obtain", call -> {
            Map<String, Object> g = store.talkGroups.get(call.p("groupId"));
            if (g == null || call.userId == null) {
                return StubServer.fail("-1", "群不存在");
            }
            Map<String, Object> data = new LinkedHashMap<String, Object>();
            data.put("status", muted(store, call.userId).contains(call.p("groupId")) ? 0 : 1);
            return StubServer.ok("data", data);
        });
        s.on("/snap-app-im/groupmsg/setstatus", call -> {
            String id = call.p("groupId");
            String status = call.p("status", "");
            if (!store.talkGroups.containsKey(id) || call.userId == null || !(status.equals("0") || status.equals("1"))) {
                return StubServer.fail("-1", "设置失败");
            }
            if (status.equals("0")) {
                muted(store, call.userId).add(id);
            } else {
                muted(store, call.userId).remove(id);
            }
            return StubServer.ok();
        });

        // Conferences: the creator's invitation waits for each invited user until answered.
        s.on("/snap-app-im/conference/create", call -> {
            if (call.userId == null || call.p("conferenceId") == null) {
                return StubServer.fail("-1", "创建会议失败");
            }
            Map<String, Object> invite = new LinkedHashMap<String, Object>();
            invite.put("conferenceId", call.p("conferenceId"));
            invite.put("conferenceType", call.p("type", "voice"));
            for (String uid : GroupApi.ids(call.p("userIdList"))) {
                if (store.users.containsKey(uid) && !uid.equals(call.userId)) {
                    store.conferences.put(uid, invite);
                    s.im.publish(uid, CONFERENCE, invite);
                    Map<String, Object> ext = new LinkedHashMap<String, Object>(invite);
                    ext.put("type", "conference");
                    ext.put("sender", call.userId);
                    PushApi.push(s, uid, store.users.get(call.userId).get("name")
                            + ("video".equals(invite.get("conferenceType")) ? "邀请您参加视频会议" : "邀请您参加语音会议"), ext);
                }
            }
            return StubServer.ok();
        });
        s.on("/snap-app-im/conference/obtain", call -> {
            Map<String, Object> invite = call.userId == null ? null : store.conferences.get(call.userId);
            return StubServer.ok("data", StubServer.GSON.toJson(invite == null ? new LinkedHashMap<String, Object>() : invite));
        });
        s.on("/snap-app-im/conference/cancel", call -> {
            if (call.userId != null) {
                store.conferences.remove(call.userId);
            }
            return StubServer.ok();
        });

        // Chat records: clearing or deleting hides them from the caller only ("hiddenFor").
        StubServer.Route records = call -> {
            if (call.userId == null || call.p("chatObjectId") == null) {
                return StubServer.fail("-1", "操作失败");
            }
            boolean group = call.path.endsWith("/group");
            String other = call.p("chatObjectId");
            String recordId = call.path.contains("/delete/") ? call.p("recordId", "") : null;
            int hidden = 0;
            synchronized (store) {
                for (Map<String, Object> m : store.messages) {
                    boolean inChat = group ? other.equals(m.get("discussionGroupId")) || other.equals(m.get("recipient"))
                            : m.get("discussionGroupId") == null && (call.userId.equals(m.get("sender")) && other.equals(m.get("recipient"))
                            || other.equals(m.get("sender")) && call.userId.equals(m.get("recipient")));
                    if (inChat && (recordId == null || recordId.equals(m.get("id")))) {
                        hiddenFor(m).add(call.userId);
                        hidden++;
                    }
                }
            }
            return recordId != null && hidden == 0 ? StubServer.fail("-1", "没有该记录") : StubServer.ok();
        };
        s.on("/snap-app-im/mobile/record/clear/single", records);
        s.on("/snap-app-im/mobile/record/clear/group", records);
        s.on("/snap-app-im/mobile/record/delete/single", records);
        s.on("/snap-app-im/mobile/record/delete/group", records);
    }

    private static Map<String, String> settings(Store store, String userId) {
        Map<String, String> m = store.msgSettings.get(userId);
        if (m == null) {
            m = new LinkedHashMap<String, String>();
            m.put("notificationStatus", "1");
            m.put("sound", "1");
            m.put("vibration", "1");
            store.msgSettings.put(userId, m);
        }
        return m;
    }

    private static Object setting(Store store, StubServer.Call call, String key, String value) {
        if (call.userId == null || !("0".equals(value) || "1".equals(value))) {
            return StubServer.fail("-1", "设置失败");
        }
        settings(store, call.userId).put(key, value);
        return StubServer.ok();
    }

    private static Set<String> muted(Store store, String userId) {
        Set<String> set = store.mutedGroups.get(userId);
        if (set == null) {
            set = Collections.synchronizedSet(new LinkedHashSet<String>());
            store.mutedGroups.put(userId, set);
        }
        return set;
    }

    @SuppressWarnings("unchecked")
    private static Collection<String> hiddenFor(Map<String, Object> message) {
        Collection<String> set = (Collection<String>) message.get("hiddenFor");
        if (set == null) {
            set = new LinkedHashSet<String>();
            message.put("hiddenFor", set);
        }
        return set;
    }
}
