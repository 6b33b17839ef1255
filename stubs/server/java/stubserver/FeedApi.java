package stubserver;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import javax.imageio.ImageIO;

/**
 * Feed posts (ordinary, questions, commendations) with pictures and places, the feed lists by
 * scope, user and relation, the personal home page (profile, counts, follows) and follow/unfollow
 * of users, departments and groups. Pictures are kept in memory and served back.
 */
final class FeedApi {

    /** Feeds per page. */
    static final int PAGE = 10;

    private FeedApi() {
    }

    static void register(final StubServer s) {
        final Store store = s.store;

        // Pictures
        s.on("/snap-engine-file/image/upload", call -> {
            byte[] bytes = call.files.get("image");
            BufferedImage img = bytes == null ? null : ImageIO.read(new ByteArrayInputStream(bytes));
            if (img == null) {
                return StubServer.fail("-1", "不是图片");
            }
            String id = store.nextId("img");
            store.images.put(id, bytes);
            int w = img.getWidth();
            int h = img.getHeight();
            double scale = Math.min(1.0, 200.0 / Math.max(w, h));
            Map<String, Object> data = new LinkedHashMap<String, Object>();
            data.put("imageId", id);
            data.put("imageWidth", w);
            data.put("imageHeight", h);
            data.put("mthumbnailWidth", (int) Math.round(w * scale));
            data.put("mthumbnailHeight", (int) Math.round(h * scale));
            data.put("url", imageUrl(store, id));
            return StubServer.ok("data", data);
        });
        s.on("/snap-engine-file/image/obtain/", call -> {
            String id = call.path.substring("/snap-engine-file/image/obtain/".length()).replace("_mobile", "");
            byte[] bytes = store.images.get(id);
            if (bytes == null) {
                call.status = 404;
                return StubServer.fail("-1", "图片不存在");
            }
            call.contentType = bytes.length > 1 && bytes[0] == (byte) 0xFF ? "image/jpeg" : "image/png";
            return bytes;
        });

        // Publishing
        StubServer.Route publish = call -> {
            if (call.userId == null) {
                return StubServer.fail("-1", "未登录");
            }
            String scopeId = call.p("scopeId", "open");
            if (!"open".equals(scopeId) && !store.groups.containsKey(scopeId) && !store.depts.containsKey(scopeId)) {
                return StubServer.fail("-1", "发布范围不存在");
            }
            if (store.groups.containsKey(scopeId) && !GroupApi.members(store.groups.get(scopeId)).contains(call.userId)) {
                return StubServer.fail("-1", "不是该群成员");
            }
            boolean question = call.path.endsWith("question/publish");
            boolean commend = call.path.endsWith("commend/publish");
            Map<String, Object> f = new LinkedHashMap<String, Object>();
            f.put("feedId", store.nextId("f"));
            f.put("resourceId", store.nextId("mb"));
            f.put("userId", call.userId);
            f.put("content", call.p("content", ""));
            f.put("scopeId", scopeId);
            f.put("question", question);
            f.put("feedType", question ? "Microblog_Published_Question" : commend ? "Microblog_Published_Commend" : "Microblog_Published_Ordinary");
            f.put("commendType", call.p("commendLogo", ""));
            if (call.p("imageId") != null && store.images.containsKey(call.p("imageId"))) {
                Map<String, Object> image = new LinkedHashMap<String, Object>();
                image.put("imageId", call.p("imageId"));
                image.put("imageWidth", call.p("imageWidth", ""));
                image.put("imageHeight", call.p("imageHeight", ""));
                image.put("imageUrl", imageUrl(store, call.p("imageId")));
                image.put("mthumbnailUrl", imageUrl(store, call.p("imageId")) + "_mobile");
                image.put("mthumbnailWidth", call.p("mthumbnailWidth", ""));
                image.put("mthumbnailHeight", call.p("mthumbnailHeight", ""));
                f.put("image", image);
            }
            Map<String, Object> position = new LinkedHashMap<String, Object>();
            position.put("latitude", call.p("latitude", ""));
            position.put("longitude", call.p("longitude", ""));
            position.put("positionDes", call.p("positionDes", ""));
            f.put("position", position);
            f.put("createTime", System.currentTimeMillis());
            f.put("supporters", new LinkedHashSet<String>());
            f.put("favoriters", new LinkedHashSet<String>());
            synchronized (store) {
                store.feeds.add(f);
            }
            Map<String, Object> result = new LinkedHashMap<String, Object>();
            result.put("feedId", f.get("feedId"));
            result.put("resourceId", f.get("resourceId"));
            return StubServer.ok("result", result);
        };
        s.on("/co/mobile/microblog/ordinary/publish", publish);
        s.on("/co/mobile/microblog/question/publish", publish);
        s.on("/co/mobile/microblog/commend/publish", publish);
        s.on("/co/mobile/microblog/obtain/groups", call -> {
            List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
            for (Map<String, Object> g : store.groups.values()) {
                if (GroupApi.members(g).contains(call.userId)) {
                    Map<String, Object> m = new LinkedHashMap<String, Object>();
                    m.put("groupId", g.get("id"));
                    m.put("name", g.get("name"));
                    list.add(m);
                }
            }
            return StubServer.ok("result", Collections.singletonMap("groups", list));
        });
        s.on("/co/mobile/microblog/obtain/departments", call -> {
            List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
            Map<String, Object> me = store.users.get(call.userId);
            Map<String, Object> d = me == null ? null : store.depts.get(me.get("deptId"));
            if (d != null) {
                Map<String, Object> m = new LinkedHashMap<String, Object>();
                m.put("deptId", d.get("id"));
                m.put("name", d.get("name"));
                list.add(m);
            }
            return StubServer.ok("result", Collections.singletonMap("departments", list));
        });

        // Feed lists, newest first, paged by the last feedId seen
        s.on("/co/mobile/feed/all/former", call -> feeds(store, call, f -> true));
        s.on("/co/mobile/feed/friends/former", call -> feeds(store, call, f -> f.get("userId").equals(call.userId)
                || store.friendsOf(call.userId).contains(f.get("userId")) || store.followsOf(call.userId).contains(f.get("userId"))));
        s.on("/co/mobile/feed/user", call -> feeds(store, call, f -> f.get("userId").equals(call.p("userId"))));
        s.on("/co/mobile/feed/group", call -> feeds(store, call, f -> f.get("scopeId").equals(call.p("groupId"))));
        s.on("/co/mobile/feed/dept", call -> feeds(store, call, f -> f.get("scopeId").equals(call.p("deptId"))));
        s.on("/co/mobile/feed/favorite", call -> {
            List<Map<String, Object>> fav = select(store, f -> favoriters(f).contains(call.userId));
            return feedReply(store, DeptApi.page(fav, call.intP("page", 1) - 1, PAGE), call.userId);
        });
        // Questions of a group or department, paged from 1
        StubServer.Route questions = call -> {
            boolean all = call.path.endsWith("obtainall");
            boolean answered = call.path.endsWith("obtainanswered");
            List<Map<String, Object>> list = select(store, f -> f.get("scopeId").equals(call.p("scopeId")) && (Boolean) f.get("question")
                    && (all || answered == resolved(f)));
            return feedReply(store, DeptApi.page(list, call.intP("page", 1) - 1, PAGE), call.userId);
        };
        s.on("/co/mobile/microblog/question/scope/obtainall", questions);
        s.on("/co/mobile/microblog/question/scope/obtainanswered", questions);
        s.on("/co/mobile/microblog/question/scope/obtainunanswered", questions);
        s.on("/co/mobile/microblog/question/amount", call -> {
            List<Map<String, Object>> list = inScope(store, call.p("scopeId"), true);
            int resolved = 0;
            for (Map<String, Object> f : list) {
                resolved += resolved(f) ? 1 : 0;
            }
            Map<String, Object> amounts = new LinkedHashMap<String, Object>();
            amounts.put("questionAmount", String.valueOf(list.size()));
            amounts.put("resolvedQuestionAmount", String.valueOf(resolved));
            amounts.put("unresolvedQuestionAmount", String.valueOf(list.size() - resolved));
            return StubServer.ok("result", Collections.singletonMap("amounts", amounts));
        });

        // One post by its resource id (or feed id); "-1" when it is gone or not for this viewer
        s.on("/co/mobile/microblog/original", call -> {
            String id = call.p("id", "");
            for (Map<String, Object> f : select(store, f -> id.equals(f.get("resourceId")) || id.equals(f.get("feedId")))) {
                if (visible(store, f, call.userId)) {
                    return StubServer.ok("result", feedJson(store, f, call.userId));
                }
            }
            return StubServer.fail("-1", "该内容已被删除");
        });

        // Personal home page
        s.on("/co/mobile/userprofile/obtain", call -> {
            Map<String, Object> u = store.publicUser(call.p("userId", call.userId));
            if (u == null) {
                return StubServer.fail("-1", "用户不存在");
            }
            for (String key : new String[] {"birthday", "emailValidated", "hobbies", "hometown", "introduce", "speciality"}) {
                u.putIfAbsent(key, "");
            }
            return StubServer.ok("result", u);
        });
        s.on("/co/mobile/userprofile/obtain/statistics", call -> {
            String userId = call.p("userId", call.userId);
            Map<String, Object> r = new LinkedHashMap<String, Object>();
            r.put("feedAmount", String.valueOf(select(store, f -> f.get("userId").equals(userId)).size()));
            r.put("followersAmount", String.valueOf(followers(store, userId).size()));
            r.put("friendsAmount", String.valueOf(followed(store, userId).size()));
            r.put("groupAmount", String.valueOf(GroupApi.joined(store, userId).size()));
            return StubServer.ok("result", r);
        });
        s.on("/co/mobile/relation/obtain", call -> StubServer.ok("result",
                Collections.singletonMap("relation", store.relation(call.userId, call.p("userId")))));
        s.on("/co/mobile/relation/friends", call -> people(store, followed(store, call.p("userId", call.userId)), call));
        s.on("/co/mobile/relation/followers", call -> people(store, followers(store, call.p("userId", call.userId)), call));
        s.on("/co/mobile/relation/follow", call -> {
            String target = call.p("targetId");
            boolean known = store.users.containsKey(target) || store.depts.containsKey(target) || store.groups.containsKey(target);
            if (call.userId == null || !known || target.equals(call.userId)) {
                Map<String, Object> reply = StubServer.fail("-1", "不能关注");
                reply.put("result", Collections.singletonMap("status", "0"));
                return reply;
            }
            boolean added;
            synchronized (store) {
                added = store.followsOf(call.userId).add(target);
            }
            if (added && store.users.containsKey(target)) {
                NoticeApi.notify(s, target, "user_followed", call.userId, "user", call.userId,
                        Collections.singletonMap("followerName", store.users.get(call.userId).get("userName")));
            }
            String status = store.users.containsKey(target) ? store.relation(call.userId, target) : "1";
            return StubServer.ok("result", Collections.singletonMap("status", status));
        });
        s.on("/co/mobile/relation/unfollow", call -> {
            boolean removed;
            synchronized (store) {
                removed = call.userId != null && store.followsOf(call.userId).remove(call.p("targetId"));
            }
            Map<String, Object> reply = StubServer.ok();
            reply.put("msg", "取消关注成功");
            return removed ? reply : StubServer.fail("-1", "取消关注失败");
        });
    }

    static String imageUrl(Store store, String imageId) {
        return store.base + "/snap-engine-file/image/obtain/" + imageId;
    }

    /** Feeds of a group or department scope, questions only or all posts. */
    static List<Map<String, Object>> inScope(Store store, String scopeId, boolean questions) {
        return select(store, f -> f.get("scopeId").equals(scopeId) && (!questions || (Boolean) f.get("question")));
    }

    /** Matching feeds, newest first. */
    private static List<Map<String, Object>> select(Store store, Predicate<Map<String, Object>> test) {
        List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
        synchronized (store) {
            for (int i = store.feeds.size() - 1; i >= 0; i--) {
                if (test.test(store.feeds.get(i))) {
                    out.add(store.feeds.get(i));
                }
            }
        }
        return out;
    }

    /** Posts to a group are seen by its members, and by everyone when the group is public; posts to a department by its members. */
    private static boolean visible(Store store, Map<String, Object> f, String viewer) {
        Map<String, Object> g = store.groups.get(f.get("scopeId"));
        if (store.depts.containsKey(f.get("scopeId"))) {
            return DeptApi.members(store, (String) f.get("scopeId")).contains(viewer);
        }
        return g == null || "public".equals(g.get("publicity")) || GroupApi.members(g).contains(viewer);
    }

    /** The page of the feeds the viewer may see after the feed whose id is sent ("" or none: the newest page). */
    private static Map<String, Object> feeds(Store store, StubServer.Call call, Predicate<Map<String, Object>> test) {
        List<Map<String, Object>> list = select(store, f -> test.test(f) && visible(store, f, call.userId));
        String after = call.p("feedId", "");
        int from = 0;
        for (int i = 0; i < list.size() && !after.isEmpty(); i++) {
            if (list.get(i).get("feedId").equals(after)) {
                from = i + 1;
            }
        }
        return feedReply(store, list.subList(from, Math.min(list.size(), from + PAGE)), call.userId);
    }

    private static Map<String, Object> feedReply(Store store, List<Map<String, Object>> page, String viewer) {
        List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> f : page) {
            out.add(feedJson(store, f, viewer));
        }
        return StubServer.ok("result", Collections.singletonMap("feeds", out));
    }

    /** A feed as FeedListReponse reads it. */
    private static Map<String, Object> feedJson(Store store, Map<String, Object> f, String viewer) {
        String userId = (String) f.get("userId");
        String scopeId = (String) f.get("scopeId");
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        m.put("feedId", f.get("feedId"));
        m.put("content", f.get("content"));
        m.put("userId", userId);
        m.put("userName", store.users.get(userId).get("userName"));
        m.put("userAvatarUrl", store.avatarUrl(userId, "user_mobile_small"));
        m.put("feedType", f.get("feedType"));
        m.put("supportFlag", String.valueOf(supporters(f).contains(viewer)));
        m.put("supportAmount", String.valueOf(supporters(f).size()));
        m.put("commendType", f.get("commendType"));
        m.put("bestAnswer", resolved(f) ? "1" : "0");
        m.put("commentAmount", "0");
        m.put("favoriteFlag", String.valueOf(favoriters(f).contains(viewer)));
        m.put("resourceType", "microblog");
        m.put("resourceId", f.get("resourceId"));
        m.put("createTime", String.valueOf(f.get("createTime")));
        m.put("position", f.get("position"));
        m.put("image", f.get("image"));
        m.put("attachment", null);
        Map<String, Object> scope = new LinkedHashMap<String, Object>();
        Map<String, Object> g = store.groups.get(scopeId);
        Map<String, Object> d = store.depts.get(scopeId);
        scope.put("scopeName", g != null ? g.get("name") : d != null ? d.get("name") : "公开");
        scope.put("scopeId", scopeId);
        scope.put("scopeType", g != null ? "group" : d != null ? "dept" : "open");
        m.put("scope", scope);
        m.put("referUsers", new LinkedHashMap<String, Object>());
        return m;
    }

    private static boolean resolved(Map<String, Object> f) {
        return Boolean.TRUE.equals(f.get("resolved"));
    }

    @SuppressWarnings("unchecked")
    private static Set<String> supporters(Map<String, Object> f) {
        return (Set<String>) f.get("supporters");
    }

    @SuppressWarnings("unchecked")
    private static Set<String> favoriters(Map<String, Object> f) {
        return (Set<String>) f.get("favoriters");
    }

    /** Users the user follows. */
    private static List<String> followed(Store store, String userId) {
        List<String> out = new ArrayList<String>();
        synchronized (store) {
            for (String id : store.followsOf(userId)) {
                if (store.users.containsKey(id)) {
                    out.add(id);
                }
            }
        }
        return out;
    }

    private static List<String> followers(Store store, String userId) {
        List<String> out = new ArrayList<String>();
        synchronized (store) {
            for (Map.Entry<String, Set<String>> e : store.follows.entrySet()) {
                if (e.getValue().contains(userId)) {
                    out.add(e.getKey());
                }
            }
        }
        return out;
    }

    /** One page (from 1, of 10) of users as the fans list reads them. */
    private static Map<String, Object> people(Store store, List<String> ids, StubServer.Call call) {
        List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
        for (String id : DeptApi.page(ids, call.intP("page", 1) - 1, PAGE)) {
            rows.add(ContactApi.row(store, id, call.userId));
        }
        Map<String, Object> result = new LinkedHashMap<String, Object>();
        result.put("amount", String.valueOf(ids.size()));
        result.put("colleagues", rows);
        return StubServer.ok("result", result);
    }
}
