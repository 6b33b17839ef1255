package stubserver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the cloud push server (/CloudPushANC/), as the app's push service calls it.
 * A device registers with its RegInfo JSON (AID app key, UID device id, DT its earlier token) and gets a
 * device token and the access node URL; it then polls the node with its token and the last message id it
 * holds, and the node answers the queued messages after that id, holding the poll a while when there are
 * none. The app uploads the same device id through IM device/id/save, so the server knows each user's
 * device: {@link #push} queues a message for a user (a conference invitation, a chat message while the
 * user's IM link is down). Logging out deregisters the app key.
 */
final class PushApi {

    static final String BASE = "/CloudPushANC/";
    /** How long a poll waits for a message before it answers an empty list. */
    static final long HOLD_MS = 20000;

    private PushApi() {
    }

    static void register(final StubServer s) {
        final Store store = s.store;

        s.on(BASE + "device/register", call -> {
            String appKey = call.p("AID", "");
            String uid = call.p("UID", "");
            if (appKey.isEmpty() || uid.isEmpty()) {
                return ack(-1, null, null);
            }
            Map<String, Object> device = null;
            synchronized (store.pushQueues) {
                for (Map<String, Object> d : store.pushDevices.values()) {
                    if (appKey.equals(d.get("appKey")) && uid.equals(d.get("uid"))) {
                        device = d;
                    }
                }
                if (device == null) {
                    device = new LinkedHashMap<String, Object>();
                    device.put("token", UUID.randomUUID().toString().replace("-", ""));
                    device.put("appKey", appKey);
                    device.put("uid", uid);
                    store.pushDevices.put((String) device.get("token"), device);
                    store.pushQueues.put((String) device.get("token"), new ArrayList<Map<String, Object>>());
                }
                device.put("pkg", call.p("PKG"));
            }
            return ack(0, (String) device.get("token"), s.base() + BASE + "anc/poll");
        });
        s.on(BASE + "device/unregister", call -> {
            String appKey = call.p("AID", "");
            String uid = call.p("UID", "");
            boolean removed = drop(store, d -> appKey.equals(d.get("appKey")) && uid.equals(d.get("uid")));
            return ack(removed ? 0 : -1, null, null);
        });
        // Logging out: the request names the app key only, so every device registered under it is dropped.
        s.on(BASE + "rest/anc/deregister", call -> {
            String appKey = call.p("AID", "");
            boolean removed = !appKey.isEmpty() && drop(store, d -> appKey.equals(d.get("appKey")));
            return removed ? StubServer.ok() : StubServer.fail("-1", "no device registered for " + appKey);
        });
        s.on(BASE + "anc/poll", call -> {
            String token = call.p("token", "");
            long after = Long.parseLong(call.p("after", "0"));
            long end = System.currentTimeMillis() + HOLD_MS;
            synchronized (store.pushQueues) {
                while (true) {
                    List<Map<String, Object>> queue = store.pushQueues.get(token);
                    if (queue == null) {
                        call.status = 404;
                        return StubServer.fail("-1", "unknown device token");
                    }
                    List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
                    for (Map<String, Object> m : queue) {
                        if (((Number) m.get("msgId")).longValue() > after) {
                            out.add(m);
                        }
                    }
                    long left = end - System.currentTimeMillis();
                    if (!out.isEmpty() || left <= 0) {
                        return out;
                    }
                    // woken by push; the short wait also lets a reset end the hold
                    store.pushQueues.wait(Math.min(left, 500));
                }
            }
        });
    }

    /**
     * Queues a message for every device the user's uploaded device id registered; false when the user
     * has none. The content is what the app reads: {"CNTT": text, "EXT": "[{…}]"} with EXT as text.
     */
    static boolean push(StubServer s, String userId, String text, Map<String, Object> ext) {
        Store store = s.store;
        Map<String, Object> user = store.users.get(userId);
        Object devId = user == null ? null : user.get("devId");
        Map<String, Object> content = new LinkedHashMap<String, Object>();
        content.put("CNTT", text);
        content.put("EXT", StubServer.GSON.toJson(Collections.singletonList(ext)));
        boolean queued = false;
        synchronized (store.pushQueues) {
            for (Map<String, Object> d : store.pushDevices.values()) {
                if (devId != null && devId.equals(d.get("uid"))) {
                    Map<String, Object> m = new LinkedHashMap<String, Object>();
                    m.put("msgId", Long.parseLong(store.nextId("")));
                    m.put("type", "notification");
                    m.put("content", StubServer.GSON.toJson(content));
                    store.pushQueues.get(d.get("token")).add(m);
                    queued = true;
                }
            }
            store.pushQueues.notifyAll();
        }
        return queued;
    }

    /** The text of a chat message body ({"msg": …}); other kinds of message read as a plain notice. */
    static String textOf(Object message) {
        try {
            return StubServer.GSON.fromJson(String.valueOf(message), com.google.gson.JsonObject.class).get("msg").getAsString();
        } catch (RuntimeException e) {
            return "[新消息]";
        }
    }

    private interface Match {
        boolean test(Map<String, Object> device);
    }

    private static boolean drop(Store store, Match match) {
        boolean removed = false;
        synchronized (store.pushQueues) {
            for (Map<String, Object> d : new ArrayList<Map<String, Object>>(store.pushDevices.values())) {
                if (match.test(d)) {
                    store.pushDevices.remove(d.get("token"));
                    store.pushQueues.remove(d.get("token"));
                    removed = true;
                }
            }
            store.pushQueues.notifyAll();
        }
        return removed;
    }

    private static Map<String, Object> ack(int code, String token, String node) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        m.put("code", code);
        m.put("deviceToken", token);
        m.put("accessNodeURL", node);
        return m;
    }
}
