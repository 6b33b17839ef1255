package stubserver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Notifications per receiver: the lists by kind (15 a page, newest first) and the unread counts. */
final class NoticeApi {

    static final String TASKS = "notificationTypeTaskListMobile";
    private static final int PAGE = 15;
    private static final List<String> ANNOUNCEMENTS = Arrays.asList("department_announcement_created", "group_announcement_created");
    private static final List<String> ABOUT_ME = Arrays.asList("user_referred", "comment_created", "user_followed",
            "support_created", "favorite_created");

    private NoticeApi() {
    }

    static void register(final StubServer s) {
        final Store store = s.store;

        s.on("/co/mobile/notification/obtain/type", call -> {
            String kind = call.p("type", "notificationMobile");
            int page = Math.max(0, call.intP("page", 0));
            List<Map<String, Object>> mine = of(store, call.userId, kind);
            List<Object> list = new ArrayList<Object>();
            synchronized (store) {
                for (int i = page * PAGE; i < mine.size() && i < (page + 1) * PAGE; i++) {
                    Map<String, Object> n = mine.get(i);
                    list.add(new LinkedHashMap<String, Object>(n));
                    if ("0".equals(n.get("readedFlag"))) {
                        n.put("readedFlag", "1");
                        n.put("readTime", String.valueOf(System.currentTimeMillis()));
                    }
                }
            }
            Map<String, Object> result = new LinkedHashMap<String, Object>();
            result.put("list", list);
            return StubServer.ok("result", result);
        });
        s.on("/co/mobile/notification/countTip.ajax", call -> {
            int unread = 0;
            for (Map<String, Object> n : of(store, call.userId, call.p("type", "notificationMobile"))) {
                unread += "0".equals(n.get("readedFlag")) ? 1 : 0;
            }
            Map<String, Object> result = new LinkedHashMap<String, Object>();
            result.put("amount", String.valueOf(unread));
            return StubServer.ok("result", result);
        });
    }

    /** The receiver's notifications of one kind, newest first. */
    private static List<Map<String, Object>> of(Store store, String userId, String kind) {
        List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
        synchronized (store) {
            for (Map<String, Object> n : store.notifications) {
                String type = (String) n.get("notificationType");
                String k = type.startsWith("task_") ? TASKS : ANNOUNCEMENTS.contains(type) ? "notice"
                        : ABOUT_ME.contains(type) ? "personalletter" : "remind";
                boolean wanted = kind.equals(k) || "notificationMobile".equals(kind) && !TASKS.equals(k);
                if (wanted && n.get("receiver").equals(userId)) {
                    out.add(0, n);
                }
            }
        }
        return out;
    }

    /** Leaves a notification for the receiver; the sender is a user id. */
    static void notify(StubServer s, String receiver, String type, String sender, String resourceType, String resourceId,
                       Map<String, Object> parameters) {
        if (receiver == null || receiver.equals(sender)) {
            return;
        }
        Map<String, Object> n = new LinkedHashMap<String, Object>();
        n.put("notificationId", s.store.nextId("n"));
        n.put("notificationType", type);
        n.put("receiver", receiver);
        n.put("sender", sender);
        n.put("createrAvatarUrl", s.store.avatarUrl(sender, "user_mobile_small"));
        n.put("notifyTime", System.currentTimeMillis());
        n.put("readTime", "");
        n.put("readedFlag", "0");
        n.put("resourceType", resourceType);
        n.put("resourceId", resourceId);
        n.put("parameters", parameters);
        synchronized (s.store) {
            s.store.notifications.add(n);
        }
    }
}
