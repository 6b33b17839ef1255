package stubserver;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * The online disk (/snap-app-pan/): a folder tree per area (own disk, a group's files, a one-to-one chat's
 * files) with uploads kept in memory, plus the chat images listed by the IM app.
 */
final class PanApi {

    private static final String P = "/snap-app-pan/";
    private static final List<String> PREVIEW = Arrays.asList("pdf", "doc", "docx", "xls", "xlsx", "ppt", "pptx", "txt",
            "png", "jpg", "jpeg", "gif", "bmp");
    private static final List<String> IMAGES = Arrays.asList("png", "jpg", "jpeg", "gif", "bmp");

    private PanApi() {
    }

    static void register(final StubServer s) {
        final Store store = s.store;

        s.on(P + "filelist", call -> {
            String area = area(store, call);
            if (area == null) {
                return err("-1", "无权访问");
            }
            String parent = call.p("parentId", "0");
            if (!"0".equals(parent) && !isDir(store, parent, area)) {
                return err("-2", "文件夹不存在");
            }
            List<Object> dirs = new ArrayList<Object>();
            List<Object> files = new ArrayList<Object>();
            synchronized (store) {
                for (Map<String, Object> e : store.panEntries.values()) {
                    if (area.equals(e.get("area")) && parent.equals(e.get("parent"))) {
                        (e.get("kind").equals("dir") ? dirs : files).add(json(store, e));
                    }
                }
                Map<String, Object> reply = err("0", "");
                reply.put("sizeLimit", limit(store, area));
                reply.put("totalUsed", used(store, area));
                reply.put("dir", dirs);
                reply.put("file", files);
                return reply;
            }
        });
        s.on(P + "simpleupload", call -> {
            String area = area(store, call);
            byte[] bytes = call.files.get("mfiles");
            if (area == null) {
                return err("-1", "无权访问");
            }
            if (bytes == null) {
                return err("-3", "没有文件");
            }
            return addFile(store, call.userId, area, call.p("pathId", "0"), call.fileNames.get("mfiles"), bytes);
        });
        s.on(P + "createdir", call -> {
            String area = area(store, call);
            String name = decodeOnce(call.p("dirName", "")).trim();
            String parent = call.p("parentId", "0");
            if (area == null) {
                return err("-1", "无权访问");
            }
            if (name.isEmpty()) {
                return err("-3", "文件夹名称不能为空");
            }
            synchronized (store) {
                if (!"0".equals(parent) && !isDir(store, parent, area)) {
                    return err("-2", "文件夹不存在");
                }
                for (Map<String, Object> e : store.panEntries.values()) {
                    if (area.equals(e.get("area")) && parent.equals(e.get("parent")) && name.equals(e.get("name"))
                            && e.get("kind").equals("dir")) {
                        return err("-4", "文件夹已存在");
                    }
                }
                Map<String, Object> dir = entry(store, "dir", area, parent, name, call.userId);
                Map<String, Object> reply = err("0", "");
                reply.put("id", dir.get("id"));
                return reply;
            }
        });
        StubServer.Route deleteDirs = call -> {
            String ids = call.p("pathIds", call.p("pathId", ""));
            return delete(store, call.userId, ids, "dir");
        };
        StubServer.Route deleteFiles = call -> delete(store, call.userId, call.p("ids", call.p("id", "")), "file");
        s.on(P + "mdeletedir", deleteDirs);
        s.on(P + "deletedir", deleteDirs);
        s.on(P + "mdelete", deleteFiles);
        s.on(P + "delete", deleteFiles);
        s.on(P + "move", call -> {
            synchronized (store) {
                Map<String, Object> e = find(store, call.p("id", ""));
                String target = call.p("pathId", "0");
                if (e == null || !mayUse(store, call.userId, (String) e.get("area"))) {
                    return err("-2", "文件不存在");
                }
                if (!"0".equals(target) && !isDir(store, target, (String) e.get("area"))) {
                    return err("-2", "目标文件夹不存在");
                }
                for (String p = target; !"0".equals(p); p = (String) store.panEntries.get(p).get("parent")) {
                    if (p.equals(e.get("id"))) {
                        return err("-5", "不能移动到自身或其子文件夹");
                    }
                }
                e.put("parent", target);
                return err("0", "");
            }
        });
        // RenameFileActivity: a folder by id or a file by uid, in the area the call names, gets the new name.
        s.on(P + "rename", call -> {
            String name = call.p("name", "").trim();
            String area = area(store, call);
            synchronized (store) {
                Map<String, Object> e = find(store, call.p("id", ""));
                if (e == null || area == null || !area.equals(e.get("area"))) {
                    return err("-2", "文件不存在");
                }
                if (name.isEmpty()) {
                    return err("-3", "名称不能为空");
                }
                e.put("name", name);
                return err("0", "");
            }
        });
        s.on(P + "download", call -> {
            Map<String, Object> e = find(store, call.p("id", ""));
            byte[] bytes = e == null ? null : store.blobs.get((String) e.get("uid"));
            if (bytes == null) {
                call.status = 404;
                return err("-2", "文件不存在");
            }
            String name = (String) e.get("name");
            call.headers.put("Content-Disposition", "attachment;filename=" + URLEncoder.encode(name, "UTF-8"));
            String ext = ext(name);
            call.contentType = IMAGES.contains(ext) ? "image/" + ("jpg".equals(ext) ? "jpeg" : ext)
                    : "pdf".equals(ext) ? "application/pdf" : "application/octet-stream";
            return bytes;
        });
        // A stored file is shown as one page: the file itself (no document renderer here).
        s.on(P + "obtainfilepages", call -> find(store, call.p("id", "")) == null ? StubServer.fail("-1", "文件不存在")
                : StubServer.ok("pages", 1));
        s.on(P + "fileInfo", call -> {
            String area = area(store, call);
            Map<String, Object> e = find(store, call.p("id", ""));
            if (e == null || area == null || !area.equals(e.get("area"))) {
                return err("-2", "文件不存在");
            }
            Map<String, Object> reply = err("0", "");
            reply.put("file", json(store, e));
            return reply;
        });
        // Copies a file the user can reach (own disk, group or chat) into an area: the chat's when it is named,
        // else the user's own disk.
        StubServer.Route copy = call -> {
            Map<String, Object> src = find(store, call.p("id", ""));
            String area = area(store, call);
            if (src == null || !mayUse(store, call.userId, (String) src.get("area"))) {
                return err("-2", "文件不存在");
            }
            if (area == null) {
                return err("-1", "无权访问");
            }
            String dir = isDir(store, call.p("pathId", "0"), area) ? call.p("pathId") : "0";
            String name = decodeOnce(call.p("filename", (String) src.get("name")));
            return addFile(store, call.userId, area, dir, name, store.blobs.get((String) src.get("uid")));
        };
        s.on(P + "uploadfile", copy);
        s.on(P + "uploadimage", copy);

        // Chat images, newest first, from the stored chat records.
        StubServer.Route images = call -> {
            String contact = call.p("contact", "");
            boolean group = call.path.contains("/group/");
            List<Object> out = new ArrayList<Object>();
            synchronized (store) {
                for (Map<String, Object> m : store.messages) {
                    boolean inChat = group ? contact.equals(m.get("discussionGroupId")) || contact.equals(m.get("recipient"))
                            && m.get("discussionGroupId") != null
                            : m.get("discussionGroupId") == null && (contact.equals(m.get("sender")) && String.valueOf(call.userId)
                            .equals(m.get("recipient")) || contact.equals(m.get("recipient")) && String.valueOf(call.userId)
                            .equals(m.get("sender")));
                    Map<String, Object> file = inChat ? imageOf(m) : null;
                    if (file != null) {
                        Map<String, Object> img = new LinkedHashMap<String, Object>(file);
                        img.put("time", m.get("time") instanceof Number ? ((Number) m.get("time")).longValue() : 0L);
                        out.add(0, img);
                    }
                }
            }
            return StubServer.ok("result", out);
        };
        s.on("/snap-app-im/mobile/record/group/images", images);
        s.on("/snap-app-im/mobile/record/single/images", images);
    }

    /** The area a call names: groupId, user1 and user2, or else the caller's own disk; null if not the caller's. */
    static String area(Store store, StubServer.Call call) {
        String me = call.userId;
        String area;
        if (call.p("groupId") != null && !call.p("groupId").isEmpty()) {
            area = "g:" + call.p("groupId");
        } else if (call.p("user1") != null && call.p("user2") != null) {
            String a = call.p("user1");
            String b = call.p("user2");
            area = "c:" + (a.compareTo(b) < 0 ? a + "," + b : b + "," + a);
        } else {
            area = "u:" + me;
        }
        return me != null && mayUse(store, me, area) ? area : null;
    }

    @SuppressWarnings("unchecked")
    static boolean mayUse(Store store, String userId, String area) {
        if (userId == null) {
            return false;
        }
        if (area.startsWith("u:")) {
            return area.equals("u:" + userId);
        }
        if (area.startsWith("c:")) {
            return Arrays.asList(area.substring(2).split(",")).contains(userId);
        }
        String groupId = area.substring(2);
        Map<String, Object> g = store.talkGroups.containsKey(groupId) ? store.talkGroups.get(groupId) : store.groups.get(groupId);
        return g != null && g.get("members") != null && ((List<Object>) g.get("members")).contains(userId);
    }

    private static Map<String, Object> addFile(Store store, String userId, String area, String dir, String name, byte[] bytes) {
        synchronized (store) {
            if (!"0".equals(dir) && !isDir(store, dir, area)) {
                return err("-2", "文件夹不存在");
            }
            long limit = limit(store, area);
            if (limit != -1 && used(store, area) + bytes.length > limit) {
                return err("-3", "空间不足");
            }
            Map<String, Object> file = entry(store, "file", area, dir, name, userId);
            String uid = UUID.randomUUID().toString();
            file.put("uid", uid);
            file.put("size", (long) bytes.length);
            store.blobs.put(uid, bytes);
            Map<String, Object> reply = err("0", "");
            reply.put("id", file.get("id"));
            reply.put("uid", uid);
            return reply;
        }
    }

    private static Map<String, Object> entry(Store store, String kind, String area, String parent, String name, String owner) {
        Map<String, Object> e = new LinkedHashMap<String, Object>();
        e.put("id", store.nextId(kind.equals("dir") ? "pd" : "pf"));
        e.put("kind", kind);
        e.put("area", area);
        e.put("parent", parent);
        e.put("name", name);
        e.put("owner", owner);
        e.put("time", System.currentTimeMillis());
        store.panEntries.put((String) e.get("id"), e);
        return e;
    }

    /** Deletes the listed folders (with all they hold) or files that the user may use. */
    private static Map<String, Object> delete(Store store, String userId, String ids, String kind) {
        int gone = 0;
        synchronized (store) {
            for (String id : ids.split(",")) {
                Map<String, Object> e = find(store, id.trim());
                if (e != null && kind.equals(e.get("kind")) && mayUse(store, userId, (String) e.get("area"))) {
                    remove(store, e);
                    gone++;
                }
            }
        }
        return gone == 0 && !ids.isEmpty() ? err("-2", "文件不存在") : err("0", "");
    }

    private static void remove(Store store, Map<String, Object> e) {
        store.panEntries.remove(e.get("id"));
        if (e.get("uid") != null) {
            store.blobs.remove(e.get("uid"));
        }
        for (Map<String, Object> child : new ArrayList<Map<String, Object>>(store.panEntries.values())) {
            if (e.get("id").equals(child.get("parent"))) {
                remove(store, child);
            }
        }
    }

    /** A folder by id, a file by id or uid. */
    private static Map<String, Object> find(Store store, String id) {
        synchronized (store) {
            Map<String, Object> e = store.panEntries.get(id);
            if (e != null) {
                return e;
            }
            for (Map<String, Object> f : store.panEntries.values()) {
                if (id.equals(f.get("uid"))) {
                    return f;
                }
            }
            return null;
        }
    }

    private static boolean isDir(Store store, String id, String area) {
        Map<String, Object> e = store.panEntries.get(id);
        return e != null && "dir".equals(e.get("kind")) && area.equals(e.get("area"));
    }

    private static long limit(Store store, String area) {
        return area.startsWith("u:") ? store.panSizeLimit : -1;
    }

    private static long used(Store store, String area) {
        long sum = 0;
        for (Map<String, Object> e : store.panEntries.values()) {
            if (area.equals(e.get("area")) && e.get("size") != null) {
                sum += (Long) e.get("size");
            }
        }
        return sum;
    }

    /** An entry as the disk lists read it (CategoryResponse). */
    private static Map<String, Object> json(Store store, Map<String, Object> e) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        String owner = (String) e.get("owner");
        m.put("id", e.get("id"));
        m.put("name", e.get("name"));
        m.put("owner", owner);
        if ("dir".equals(e.get("kind"))) {
            int amount = 0;
            for (Map<String, Object> c : store.panEntries.values()) {
                amount += e.get("id").equals(c.get("parent")) ? 1 : 0;
            }
            m.put("fileAmount", String.valueOf(amount));
            m.put("orderNumber", "0");
            m.put("creator", owner);
            m.put("parent", e.get("parent"));
            return m;
        }
        String ext = ext((String) e.get("name"));
        Map<String, Object> user = store.users.get(owner);
        m.put("uid", e.get("uid"));
        m.put("compressed", "0");
        m.put("description", "");
        m.put("path", e.get("parent"));
        m.put("preview", PREVIEW.contains(ext) ? "1" : "0");
        m.put("publisherName", user == null ? owner : user.get("name"));
        m.put("sizeInBytes", String.valueOf(e.get("size")));
        m.put("type", ext);
        m.put("uploadTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date((Long) e.get("time"))));
        return m;
    }

    /** The image a chat record carries ({id, name, from, imageWidth, …}), or null. */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> imageOf(Map<String, Object> record) {
        Object msg = record.get("message");
        if (msg instanceof String && ((String) msg).startsWith("{")) {
            msg = StubServer.GSON.fromJson((String) msg, Map.class);
        }
        Object file = msg instanceof Map ? ((Map<String, Object>) msg).get("file") : null;
        if (file instanceof String && ((String) file).startsWith("{")) {
            file = StubServer.GSON.fromJson((String) file, Map.class);
        }
        if (!(file instanceof Map) || !"image".equals(((Map<String, Object>) file).get("from"))) {
            return null;
        }
        Map<String, Object> f = (Map<String, Object>) file;
        Map<String, Object> img = new LinkedHashMap<String, Object>();
        for (String k : new String[] {"id", "name", "from", "imageWidth", "imageHeight", "mthumbnailWidth", "mthumbnailHeight"}) {
            Object v = f.get(k);
            img.put(k, v instanceof Double && (Double) v == Math.rint((Double) v) ? String.valueOf(((Double) v).longValue())
                    : v == null ? "" : String.valueOf(v));
        }
        return img;
    }

    static String ext(String name) {
        int dot = name == null ? -1 : name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
    }

    /** The app URL-encodes names before the form encoding; undo that one. */
    static String decodeOnce(String value) {
        try {
            return URLDecoder.decode(value, "UTF-8");
        } catch (Exception e) {
            return value;
        }
    }

    static Map<String, Object> err(String code, String msg) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        m.put("errcode", code);
        m.put("errmsg", msg);
        return m;
    }
}
