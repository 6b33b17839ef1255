package stubserver;

import java.util.LinkedHashMap;
import java.util.Map;

/** The file server's voice files (/snap-engine-file/mobile/file/voice/…) and the app update check. */
final class FileApi {

    private FileApi() {
    }

    static void register(final StubServer s) {
        final Store store = s.store;

        s.on("/snap-engine-file/mobile/file/voice/upload", call -> {
            byte[] bytes = call.files.get("mfile");
            if (bytes == null || bytes.length == 0) {
                return StubServer.fail("-1", "没有文件");
            }
            String id = store.nextId("voice");
            store.blobs.put(id, bytes);
            Map<String, Object> data = new LinkedHashMap<String, Object>();
            data.put("fileId", id);
            return StubServer.ok("data", data);
        });
        s.on("/snap-engine-file/mobile/file/voice/download", call -> {
            byte[] bytes = store.blobs.get(call.p("fileId", ""));
            if (bytes == null) {
                call.status = 404;
                return StubServer.fail("-1", "文件不存在");
            }
            call.contentType = "audio/amr";
            return bytes;
        });
        s.on("/co/mobile/app/version", call -> {
            if (!"android".equals(call.p("platform"))) {
                return StubServer.fail("-1", "没有该平台的版本");
            }
            Map<String, Object> result = new LinkedHashMap<String, Object>(store.release);
            result.put("downloadUrl", s.base() + store.release.get("downloadUrl"));
            return StubServer.ok("result", result);
        });
    }
}
