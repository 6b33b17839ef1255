/*
 * Registers handlers on the StubServer that read and change the shared Store: the user maps, the
 * friend sets, the friend-request list and the avatar maps. An avatar takes two calls in order.
 * The upload files the bytes in pendingAvatars under the id. Only a later user, group or
 * department update by an allowed caller moves them into avatars and stamps avatarDates. Until
 * then, obtain serves a solid PNG made from the id. Friend requests are maps in one list, and
 * every route that walks it holds the store's lock. A request, an acceptance and a deletion each
 * publish through pushFriendMsg, and one search route serves both paths, with the path deciding
 * whether only friends match.
 */
package stubserver;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.imageio.ImageIO;

/**
 * Profile fields, avatars, friends (requests, acceptance, deletion), colleague lists and the user
 * searches. A friend request, its acceptance and a deletion are pushed to the other user on the
 * IM friend-message queue.
 */
final class ContactApi {

    /** IM push queue of friend requests and answers (Constant.Topic.RECEIVE_FRIEND_MSG). */
    static final String FRIEND_MSG = "/user/queue/friend-message";
    /** Profile fields the profile screen lets a user change ("modifiedFields"). */
    static final List<String> MODIFIABLE = Arrays.asList("gender", "introduce", "mobilephone", "telephone", "email", "fax",
            "workPlace", "company", "pos");
    /** Those, the privacy switches and the personal page fields. */
    static final Set<String> EDITABLE = new HashSet<String>(MODIFIABLE);

    static {
        EDITABLE.addAll(Arrays.asList("birthday", "hometown", "hobbies", "speciality", "hide", "hideMobile"));
    }

    private ContactApi() {
    }

    static void register(final StubServer s) {
        final Store store = s.store;
        final Map<String, byte[]> pendingAvatars = store.pendingAvatars;
        final Map<String, String> avatarDates = store.avatarDates;

        s.on("/co/mobile/userprofile/update", call -> {
            String field = call.p("fieldName");
            if (call.userId == null || !EDITABLE.contains(field)) {
                return StubServer.fail("-1", "不能修改该项");
            }
            setField(store.users.get(call.userId), field, call.p("fieldValue", ""));
            if ("email".equals(field) && store.pinganUsers.containsKey(call.userId)) {
                // the e-mail is the last detail a first login asks for (PerfectInfActivity): that step is done
                store.pinganUsers.get(call.userId).replace("firstLogin", "1", "0");
            }
            return StubServer.ok();
        });
        s.on("/co/mobile/userprofile/edit", call -> {
            if (call.userId == null) {
                return StubServer.fail("-1", "未登录");
            }
            for (Map.Entry<String, String> e : call.params.entrySet()) {
                if (EDITABLE.contains(e.getKey()) && e.getValue() != null) {
                    setField(store.users.get(call.userId), e.getKey(), e.getValue());
                }
            }
            return StubServer.ok();
        });

        // Avatars: the upload is kept aside until the owner's update call makes it the avatar.
        s.on("/snap-engine-file/mobile/avatar/upload", call -> {
            byte[] image = call.files.get("image");
            if (call.p("id") == null || image == null || image.length == 0) {
                return StubServer.fail("-1", "没有图片");
            }
            pendingAvatars.put(call.p("id"), image);
            return StubServer.ok();
        });
        StubServer.Route update = call -> {
            String id = call.p("id");
            boolean allowed = call.path.endsWith("user/update") ? id != null && id.equals(call.userId)
                    : call.path.endsWith("group/update") ? GroupApi.isAdmin(store, id, call.userId)
                    : DeptApi.isAdmin(store, id, call.userId);
            byte[] image = id == null ? null : pendingAvatars.get(id);
            if (!allowed || image == null) {
                return StubServer.fail("-1", "修改头像失败");
            }
            store.avatars.put(id, pendingAvatars.remove(id));
            avatarDates.put(id, String.valueOf(System.currentTimeMillis()));
            return StubServer.ok();
        };
        s.on("/co/mobile/avatar/user/update", update);
        s.on("/co/mobile/avatar/group/update", update);
        s.on("/co/mobile/avatar/dept/update", update);
        s.on("/snap-engine-file/avatar/obtain", call -> {
            String avatarId = call.p("avatarId", "");
            String id = avatarId.contains("_") ? avatarId.substring(0, avatarId.indexOf('_')) : avatarId;
            byte[] image = store.avatars.get(id);
            call.contentType = image != null && image.length > 1 && image[0] == (byte) 0xFF ? "image/jpeg" : "image/png";
            return image != null ? image : solidPng(id);
        });

        s.on("/snap-engine-file/avatar/obtain/uploaddates", call -> {
            List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
            for (String avatarId : GroupApi.ids(call.p("avatarIdList"))) {
                Map<String, Object> m = new LinkedHashMap<String, Object>();
                m.put("imageId", avatarId);
                m.put("uploadDate", avatarDates.getOrDefault(avatarId.split("_")[0], "0"));
                data.add(m);
            }
            return StubServer.ok("data", data);
        });

        // Friends
        s.on("/co/friend/all/obtain", call -> {
            List<Map<String, Object>> friends = new ArrayList<Map<String, Object>>();
            String userId = call.p("userId", call.userId);
            for (String f : new ArrayList<String>(store.friendsOf(userId))) {
                Map<String, Object> u = store.publicUser(f);
                u.put("relation", "2");
                friends.add(u);
            }
            return StubServer.ok("friends", friends);
        });
        s.on("/co/friend/mobiles", call -> {
            // Numbers from the phone book may carry spaces, dashes or a country code.
            Set<String> numbers = new HashSet<String>();
            for (String n : call.p("contacts", "").split(",")) {
                String digits = n.replaceAll("\\D", "");
                numbers.add(digits.length() > 11 ? digits.substring(digits.length() - 11) : digits);
            }
            List<Map<String, Object>> found = new ArrayList<Map<String, Object>>();
            for (Map<String, Object> u : store.users.values()) {
                if (numbers.contains(String.valueOf(u.get("mobilephone")))) {
                    Map<String, Object> m = new LinkedHashMap<String, Object>();
                    m.put("mobilephone", u.get("mobilephone"));
                    m.put("userId", u.get("userId"));
                    m.put("userName", u.get("userName"));
                    m.put("relation", store.relation(call.userId, (String) u.get("userId")));
                    found.add(m);
                }
            }
            return StubServer.ok("friends", found);
        });
        s.on("/co/mobile/colleague/all/obtain", call -> {
            List<Map<String, Object>> members = new ArrayList<Map<String, Object>>();
            for (String id : store.users.keySet()) {
                if (!id.equals(call.userId)) {
                    members.add(row(store, id, call.userId));
                }
            }
            return StubServer.ok("result", Collections.singletonMap("members", members));
        });
        s.on("/snap-app-im/friend/send/friendreq", call -> {
            String to = call.p("friendId");
            if (call.userId == null || !store.users.containsKey(to) || to.equals(call.userId)) {
                return StubServer.fail("-1", "用户不存在");
            }
            if (store.friendsOf(call.userId).contains(to)) {
                return StubServer.fail("-1", "已经是好友");
            }
            synchronized (store) {
                store.friendRequests.removeIf(r -> call.userId.equals(r.get("from")) && to.equals(r.get("to")));
                Map<String, Object> r = new LinkedHashMap<String, Object>();
                r.put("from", call.userId);
                r.put("to", to);
                r.put("msg", call.p("msg", ""));
                r.put("time", System.currentTimeMillis());
                r.put("confirm", "0");
                r.put("read", false);
                store.friendRequests.add(r);
            }
            pushFriendMsg(s, call.userId, to, "request", call.p("msg", ""));
            return StubServer.ok();
        });
        s.on("/snap-app-im/friend/obtain/reqs", call -> {
            String cursor = call.p("time", "now");
            long before = "now".equals(cursor) ? Long.MAX_VALUE : Long.parseLong(cursor);
            List<Map<String, Object>> page = new ArrayList<Map<String, Object>>();
            synchronized (store) {
                for (int i = store.friendRequests.size() - 1; i >= 0 && page.size() < 20; i--) {
                    Map<String, Object> r = store.friendRequests.get(i);
                    if (r.get("to").equals(call.userId) && (Long) r.get("time") < before) {
                        Map<String, Object> item = new LinkedHashMap<String, Object>();
                        item.put("friendId", r.get("from"));
                        item.put("friendName", store.users.get(r.get("from")).get("userName"));
                        item.put("confirm", r.get("confirm"));
                        item.put("time", String.valueOf(r.get("time")));
                        item.put("message", StubServer.GSON.toJson(Collections.singletonMap("msg", r.get("msg"))));
                        page.add(item);
                    }
                }
            }
            return StubServer.ok("result", page);
        });
        s.on("/snap-app-im/friend/accept", call -> {
            String from = call.p("friendId");
            Map<String, Object> r = request(store, from, call.userId);
            if (r == null) {
                return StubServer.fail("-1", "没有该好友请求");
            }
            r.put("confirm", "1");
            store.befriend(from, call.userId);
            pushFriendMsg(s, call.userId, from, "accept", "");
            return StubServer.ok();
        });
        s.on("/snap-app-im/friend/delete/record", call -> {
            Map<String, Object> r = request(store, call.p("friendId"), call.userId);
            synchronized (store) {
                store.friendRequests.remove(r);
            }
            return r == null ? StubServer.fail("-1", "没有该好友请求") : StubServer.ok();
        });
        s.on("/snap-app-im/friend/delete", call -> {
            String other = call.p("friendId");
            synchronized (store) {
                if (call.userId == null || !store.friendsOf(call.userId).remove(other)) {
                    return StubServer.fail("-1", "不是好友");
                }
                store.friendsOf(other).remove(call.userId);
            }
            pushFriendMsg(s, call.userId, other, "delete", "");
            return StubServer.ok();
        });
        s.on("/snap-app-im/friend/unread", call -> {
            List<Map<String, Object>> unread = new ArrayList<Map<String, Object>>();
            synchronized (store) {
                for (Map<String, Object> r : store.friendRequests) {
                    if (r.get("to").equals(call.userId) && !(Boolean) r.get("read") && "0".equals(r.get("confirm"))) {
                        Map<String, Object> item = new LinkedHashMap<String, Object>();
                        item.put("friendId", r.get("from"));
                        item.put("friendName", store.users.get(r.get("from")).get("userName"));
                        unread.add(item);
                    }
                }
            }
            return StubServer.ok("result", unread);
        });
        s.on("/snap-app-im/friend/setreadstate", call -> {
            synchronized (store) {
                for (Map<String, Object> r : store.friendRequests) {
                    if (r.get("to").equals(call.userId)) {
                        r.put("read", true);
                    }
                }
            }
            return StubServer.ok();
        });

        // Searches by a piece of the login or display name
        StubServer.Route search = call -> {
            String q = call.p("q", "").trim();
            boolean friendsOnly = call.path.endsWith("searchfriend.ajax");
            List<Map<String, Object>> users = new ArrayList<Map<String, Object>>();
            for (Map<String, Object> u : store.users.values()) {
                String id = (String) u.get("userId");
                if (q.isEmpty() || id.equals(call.userId) || friendsOnly && !store.friendsOf(call.userId).contains(id)
                        || !(String.valueOf(u.get("userName")).contains(q) || String.valueOf(u.get("name")).contains(q))) {
                    continue;
                }
                Map<String, Object> m = new LinkedHashMap<String, Object>();
                m.put("id", id);
                m.put("name", u.get("userName"));
                m.put("type", "user");
                m.put("avatar", store.avatarUrl(id, "user_mobile_small"));
                m.put("position", u.get("pos"));
                m.put("online", s.im.isOnline(id) ? 1 : 0);
                users.add(m);
            }
            return StubServer.ok("users", users);
        };
        s.on("/snap-app-im/im/user/search.ajax", search);
        s.on("/co/search/searchfriend.ajax", search);
    }

    /** A user as the flat list rows read it (every value a string, deptInfos the department name). */
    static Map<String, Object> row(Store store, String userId, String viewer) {
        Map<String, Object> u = store.users.get(userId);
        Map<String, Object> dept = store.depts.get(u.get("deptId"));
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        m.put("userId", userId);
        m.put("userName", u.get("userName"));
        m.put("relation", store.relation(viewer, userId));
        m.put("pos", u.get("pos"));
        m.put("mobilephone", u.get("mobilephone"));
        m.put("telephone", u.get("telephone"));
        m.put("gender", u.get("gender"));
        m.put("email", u.get("email"));
        m.put("dept", dept == null ? "" : dept.get("name"));
        m.put("deptInfos", dept == null ? "" : dept.get("name"));
        m.put("avatarUrl", store.avatarUrl(userId, "user_mobile_small"));
        m.put("adminState", dept != null && DeptApi.isAdmin(store, (String) dept.get("id"), userId));
        return m;
    }

    private static void setField(Map<String, Object> user, String field, String value) {
        user.put(field, field.startsWith("hide") ? (Object) Integer.valueOf(value.trim()) : value);
    }

    private static Map<String, Object> request(Store store, String from, String to) {
        synchronized (store) {
            for (Map<String, Object> r : store.friendRequests) {
                if (r.get("from").equals(from) && r.get("to").equals(to)) {
                    return r;
                }
            }
        }
        return null;
    }

    /** The friend message as the IM client reads it: sender, recipient and a message of a type. */
    static void pushFriendMsg(StubServer s, String from, String to, String type, String msg) {
        Map<String, Object> message = new LinkedHashMap<String, Object>();
        message.put("type", type);
        message.put("msg", msg);
        message.put("friendId", from);
        Map<String, Object> body = new LinkedHashMap<String, Object>();
        body.put("id", s.store.nextId("fm"));
        body.put("sender", from);
        body.put("senderName", s.store.users.get(from).get("userName"));
        body.put("recipient", to);
        body.put("recipientName", s.store.users.get(to).get("userName"));
        body.put("time", System.currentTimeMillis());
        body.put("message", StubServer.GSON.toJson(message));
        s.im.publish(to, FRIEND_MSG, body);
    }

    /** A 48×48 PNG of one colour picked from the id, for owners with no uploaded avatar. */
    static byte[] solidPng(String id) throws Exception {
        BufferedImage img = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
        int rgb = 0x404040 | (id.hashCode() & 0x7F7F7F);
        for (int x = 0; x < 48; x++) {
            for (int y = 0; y < 48; y++) {
                img.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }
}
