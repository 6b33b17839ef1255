package stubserver;

import com.google.gson.reflect.TypeToken;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/** The stand-in server's in-memory state, seeded from seed.json beside this class. */
public class Store {

    // Online disk, tasks, notices, the file server and PingAn (PanApi, TaskApi, NoticeApi, FileApi, PingAnApi).
    /**
     * Disk entries by id: folders {kind "dir", area, parent, name, owner, time} and files {kind "file", area,
     * parent, name, uid, owner, size, time}. The area is "u:<userId>" (own disk), "g:<groupId>" (a group's files)
     * or "c:<userA>,<userB>" (the files of a one-to-one chat).
     */
    public final Map<String, Map<String, Object>> panEntries = new LinkedHashMap<String, Map<String, Object>>();
    /** Stored bytes: disk files by uid, voice files by file id. */
    public final Map<String, byte[]> blobs = new ConcurrentHashMap<String, byte[]>();
    /** Bytes a user's own disk may hold; -1 is no limit. Group and chat areas have no limit. */
    public long panSizeLimit = -1;
    /** Tasks by id, each with its "history" and "comments" lists and per-user "remindPoints". */
    public final Map<String, Map<String, Object>> tasks = new LinkedHashMap<String, Map<String, Object>>();
    /** Notifications, oldest first: {notificationId, notificationType, receiver, sender, notifyTime, parameters, …}. */
    public final List<Map<String, Object>> notifications = new ArrayList<Map<String, Object>>();
    /** The last SMS code sent to each phone number. */
    public final Map<String, String> smsCodes = new ConcurrentHashMap<String, String>();
    /** Web logins (the uid a QR code carries) the app has authorised, to the authorising user. */
    public final Map<String, String> qrLogins = new ConcurrentHashMap<String, String>();
    /** PingAn: per user {role, orgId, firstLogin, customerMgr}, organisations by id, the advert, projects, invitations. */
    public final Map<String, Map<String, Object>> pinganUsers = new LinkedHashMap<String, Map<String, Object>>();
    public final Map<String, Map<String, Object>> orgs = new LinkedHashMap<String, Map<String, Object>>();
    public final Map<String, Object> advert = new LinkedHashMap<String, Object>();
    public final List<Map<String, Object>> projects = new ArrayList<Map<String, Object>>();
    public final List<Map<String, Object>> invitations = new ArrayList<Map<String, Object>>();
    public final List<Map<String, Object>> products = new ArrayList<Map<String, Object>>();
    public final List<Map<String, Object>> branches = new ArrayList<Map<String, Object>>();
    /** The release the update check offers: versionNo, desc, downloadUrl. */
    public final Map<String, Object> release = new LinkedHashMap<String, Object>();

    /** Users by id, as JSON objects; "password" never leaves the server. */
    public final Map<String, Map<String, Object>> users = new LinkedHashMap<String, Map<String, Object>>();
    public final Map<String, Set<String>> friends = new LinkedHashMap<String, Set<String>>();
    public final Map<String, Map<String, Object>> depts = new LinkedHashMap<String, Map<String, Object>>();
    public final Map<String, Map<String, Object>> groups = new LinkedHashMap<String, Map<String, Object>>();
    public final Map<String, Map<String, Object>> talkGroups = new LinkedHashMap<String, Map<String, Object>>();
    public final Map<String, String> sysconfig = new LinkedHashMap<String, String>();
    /** Chat records in the order they arrived. */
    public final List<Map<String, Object>> messages = new ArrayList<Map<String, Object>>();
    /** Who follows what: user id to followed user, department and group ids. */
    public final Map<String, Set<String>> follows = new LinkedHashMap<String, Set<String>>();
    /** Friend requests {from, to, msg, time, confirm "0"/"1", read}. */
    public final List<Map<String, Object>> friendRequests = new ArrayList<Map<String, Object>>();
    /** Per user, conversation key ("user:id", "group:id", "security:id") to the time read up to. */
    public final Map<String, Map<String, Long>> readUpTo = new ConcurrentHashMap<String, Map<String, Long>>();
    /** Per user, conversation key to the time its recent row was deleted. */
    public final Map<String, Map<String, Long>> deletedAt = new ConcurrentHashMap<String, Map<String, Long>>();
    /** The conversation each user has open. */
    public final Map<String, String> openChats = new ConcurrentHashMap<String, String>();
    /** Avatars uploaded and not yet confirmed, by owner id; each owner's last avatar change. */
    public final Map<String, byte[]> pendingAvatars = new ConcurrentHashMap<String, byte[]>();
    public final Map<String, String> avatarDates = new ConcurrentHashMap<String, String>();
    /** Uploaded avatars by owner id (user, group or department). */
    public final Map<String, byte[]> avatars = new ConcurrentHashMap<String, byte[]>();
    /** Uploaded images by image id. */
    public final Map<String, byte[]> images = new ConcurrentHashMap<String, byte[]>();
    /** Feed posts, oldest first. */
    public final List<Map<String, Object>> feeds = new ArrayList<Map<String, Object>>();
    /** Applications to join a private group {applicationId, groupId, userId}. */
    public final List<Map<String, Object>> applications = new ArrayList<Map<String, Object>>();
    /** Per user IM notice settings (notificationStatus, sound, vibration) and muted talk groups. */
    public final Map<String, Map<String, String>> msgSettings = new ConcurrentHashMap<String, Map<String, String>>();
    public final Map<String, Set<String>> mutedGroups = new ConcurrentHashMap<String, Set<String>>();
    /** The conference each user is invited to and has not answered yet. */
    public final Map<String, Map<String, Object>> conferences = new ConcurrentHashMap<String, Map<String, Object>>();
    /** Cloud push: registered devices by device token {token, appKey, uid, pkg}; messages queued per token. */
    public final Map<String, Map<String, Object>> pushDevices = new ConcurrentHashMap<String, Map<String, Object>>();
    public final Map<String, List<Map<String, Object>>> pushQueues = new ConcurrentHashMap<String, List<Map<String, Object>>>();
    /** http://127.0.0.1:port, for the URLs the replies carry. */
    public String base = "";
    private final AtomicLong ids = new AtomicLong(1);

    @SuppressWarnings("unchecked")
    public static Store seeded() {
        Store s = new Store();
        try (Reader r = new InputStreamReader(Store.class.getResourceAsStream("seed.json"), StandardCharsets.UTF_8)) {
            Map<String, Object> seed = StubServer.GSON.fromJson(r, new TypeToken<Map<String, Object>>() { }.getType());
            for (Object o : (List<Object>) seed.get("users")) {
                Map<String, Object> u = (Map<String, Object>) o;
                s.users.put((String) u.get("userId"), u);
            }
            for (Object o : (List<Object>) seed.get("friends")) {
                List<String> pair = (List<String>) o;
                s.befriend(pair.get(0), pair.get(1));
            }
            for (Object o : (List<Object>) seed.get("depts")) {
                s.depts.put((String) ((Map<String, Object>) o).get("id"), (Map<String, Object>) o);
            }
            for (Object o : (List<Object>) seed.get("groups")) {
                s.groups.put((String) ((Map<String, Object>) o).get("id"), (Map<String, Object>) o);
            }
            for (Object o : (List<Object>) seed.get("talkGroups")) {
                s.talkGroups.put((String) ((Map<String, Object>) o).get("id"), (Map<String, Object>) o);
            }
            s.sysconfig.putAll((Map<String, String>) seed.get("sysconfig"));
            s.panSizeLimit = ((Number) seed.get("panSizeLimit")).longValue();
            s.pinganUsers.putAll((Map<String, Map<String, Object>>) seed.get("pinganUsers"));
            s.orgs.putAll((Map<String, Map<String, Object>>) seed.get("orgs"));
            s.advert.putAll((Map<String, Object>) seed.get("advert"));
            s.release.putAll((Map<String, Object>) seed.get("release"));
            s.products.addAll((List<Map<String, Object>>) seed.get("products"));
            s.branches.addAll((List<Map<String, Object>>) seed.get("branches"));
        } catch (Exception e) {
            throw new IllegalStateException("seed.json unreadable", e);
        }
        return s;
    }

    public synchronized String nextId(String prefix) {
        return prefix + ids.getAndIncrement();
    }

    public synchronized void befriend(String a, String b) {
        friendsOf(a).add(b);
        friendsOf(b).add(a);
    }

    public synchronized Set<String> friendsOf(String userId) {
        Set<String> set = friends.get(userId);
        if (set == null) {
            set = new LinkedHashSet<String>();
            friends.put(userId, set);
        }
        return set;
    }

    public synchronized Set<String> followsOf(String userId) {
        Set<String> set = follows.get(userId);
        if (set == null) {
            set = new LinkedHashSet<String>();
            follows.put(userId, set);
        }
        return set;
    }

    /** "2" friends, "1" the viewer follows the user, "0" neither. */
    public synchronized String relation(String viewer, String userId) {
        return friendsOf(viewer).contains(userId) ? "2" : followsOf(viewer).contains(userId) ? "1" : "0";
    }

    public String avatarUrl(String id, String kind) {
        return base + "/snap-engine-file/avatar/obtain?avatarId=" + id + "_" + kind;
    }

    public Map<String, Object> userByName(String userName) {
        for (Map<String, Object> u : users.values()) {
            if (userName != null && userName.equals(u.get("userName"))) {
                return u;
            }
        }
        return null;
    }

    /** A user as the app reads it (PersonalInfoVO / ContactsInfoVO fields), without the password. */
    public Map<String, Object> publicUser(String userId) {
        Map<String, Object> u = users.get(userId);
        if (u == null) {
            return null;
        }
        Map<String, Object> out = new LinkedHashMap<String, Object>(u);
        out.remove("password");
        Map<String, Object> dept = depts.get(u.get("deptId"));
        List<Map<String, Object>> deptInfos = new ArrayList<Map<String, Object>>();
        if (dept != null) {
            out.put("dept", dept.get("name"));
            Map<String, Object> info = new LinkedHashMap<String, Object>();
            Map<String, Object> parent = depts.get(dept.get("parentId"));
            info.put("parentDept", parent == null ? "" : parent.get("name"));
            info.put("dept", dept.get("name"));
            info.put("position", u.get("pos"));
            deptInfos.add(info);
        }
        out.putIfAbsent("type", 0);
        out.put("deptInfos", deptInfos);
        out.put("outerDepts", new ArrayList<Object>());
        out.putIfAbsent("notShowFields", new ArrayList<Object>());
        out.put("modifiedFields", new ArrayList<String>(ContactApi.MODIFIABLE));
        out.putIfAbsent("hide", 0);
        out.putIfAbsent("hideMobile", 0);
        out.put("location", u.get("workPlace"));
        out.put("avatarUrl", avatarUrl(userId, "user_mobile_small"));
        out.put("avatars", Arrays.asList(avatarUrl(userId, "user_mobile_small"), avatarUrl(userId, "user_mobile_middle"),
                avatarUrl(userId, "user_original")));
        return out;
    }
}
