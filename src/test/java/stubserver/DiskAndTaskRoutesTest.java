/*
 * Starts a StubServer before each test and stops it after, calling its disk and task routes over
 * HttpURLConnection with each session from newSession sent as the SNAPSID cookie. Every request
 * goes through send(), which keeps the latest response's status and Content-Disposition in fields
 * the tests read afterwards and returns the body for json() to parse with the server's Gson. The
 * disk test follows a folder through creation, upload, listing, download, another user's view and
 * deletion. The other tests check the size limit and task rejection.
 */
package stubserver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/** The stand-in server's disk and task rules, driven over HTTP as the app calls them. */
public class DiskAndTaskRoutesTest {

    private StubServer server;
    /**
     * status and disposition describe only the most recent response, so a test must read them
     * before its next request overwrites them.
     */
    private int status;
    private String disposition;

    @Before
    public void setUp() throws Exception {
        // A fresh server for each test keeps the files, sessions and tasks stored by one test out
        // of the next.
        server = new StubServer().start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void uploadedFileIsListedInItsFolderDownloadedAndDeletedWithIt() throws Exception {
        String me = server.newSession("u1001");
        // The app URL-encodes the folder name before the form encoding.
        JsonObject dir = json(get(me, "/snap-app-pan/createdir?parentId=0&dirName="
                + URLEncoder.encode(URLEncoder.encode("报告", "UTF-8"), "UTF-8")));
        assertEquals("0", dir.get("errcode").getAsString());
        String dirId = dir.get("id").getAsString();

        byte[] bytes = "月度报告内容".getBytes(StandardCharsets.UTF_8);
        // The upload targets the new folder by passing its id as the pathId form field.
        assertEquals("0", json(upload(me, "/snap-app-pan/simpleupload", dirId, "月报.pdf", bytes)).get("errcode").getAsString());

        JsonObject root = json(get(me, "/snap-app-pan/filelist?parentId=0"));
        assertEquals("报告", root.getAsJsonArray("dir").get(0).getAsJsonObject().get("name").getAsString());
        // totalUsed counts the bytes of all uploads, here the 18 UTF-8 bytes of six Chinese
        // characters at three bytes each.
        assertEquals(bytes.length, root.get("totalUsed").getAsLong());
        JsonArray files = json(get(me, "/snap-app-pan/filelist?parentId=" + dirId)).getAsJsonArray("file");
        assertEquals(1, files.size());
        JsonObject file = files.get(0).getAsJsonObject();
        // The file type comes back as the extension of the uploaded name.
        assertEquals("pdf", file.get("type").getAsString());

        // The download is requested without a cookie and finds the file by its uid alone.
        assertArrayEquals(bytes, get(null, "/snap-app-pan/download?id=" + file.get("uid").getAsString()));
        // The attachment name in the header is URL-encoded.
        assertEquals("attachment;filename=" + URLEncoder.encode("月报.pdf", "UTF-8"), disposition);
        // Another user's disk does not show it.
        assertEquals(0, json(get(server.newSession("u1002"), "/snap-app-pan/filelist?parentId=0")).getAsJsonArray("dir").size());

        get(me, "/snap-app-pan/mdeletedir?pathIds=" + dirId);
        get(null, "/snap-app-pan/download?id=" + file.get("uid").getAsString());
        // Deleting the folder also removes the file inside it, so its download now answers 404.
        assertEquals(404, status);
        // Used space falls back to 0 once the folder and its file are gone.
        assertEquals(0, json(get(me, "/snap-app-pan/filelist?parentId=0")).get("totalUsed").getAsLong());
    }

    @Test
    public void uploadBeyondTheDiskLimitIsRefused() throws Exception {
        // With a limit of 4 bytes, the 5-byte upload below exceeds it by one.
        server.store.panSizeLimit = 4;
        String me = server.newSession("u1001");
        assertEquals("-3", json(upload(me, "/snap-app-pan/simpleupload", "0", "a.txt", new byte[5])).get("errcode").getAsString());
        // The refused upload leaves nothing stored in the root folder.
        assertEquals(0, json(get(me, "/snap-app-pan/filelist?parentId=0")).getAsJsonArray("file").size());
    }

    @Test
    public void rejectedTaskGoesBackToItsCreatorWithTheReason() throws Exception {
        String creator = server.newSession("u1001");
        String principal = server.newSession("u1002");
        // The due time is one day ahead, since 86400000 ms is 24 hours.
        long due = System.currentTimeMillis() + 86400000L;
        // The creator names u1002 as principal and u1003 as participant, and the new task's id
        // comes back in result.taskId.
        String taskId = json(postJson(creator, "/co/mobile/task/new", "{\"principalId\":\"u1002\",\"participantIdList\":[\"u1003\"],"
                + "\"taskName\":\"写周报\",\"description\":\"\",\"planFinishTime\":" + due + ",\"creatorRemindPoint\":\"01\"}"))
                .getAsJsonObject("result").get("taskId").getAsString();
        // The principal finds the new task first in its receivable list.
        JsonArray waiting = json(get(principal, "/co/mobile/task/obtain/receivable")).getAsJsonObject("result").getAsJsonArray("tasks");
        assertEquals(taskId, waiting.get(0).getAsJsonObject().get("taskId").getAsString());

        // Only the principal may reject, and only with a reason.
        assertEquals("-1", json(postJson(creator, "/snap-app-task/mobile/task/reject", "{\"taskId\":\"" + taskId
                + "\",\"rejectionReasion\":\"忙\"}")).get("code").getAsString());
        // A reason made only of a space counts as no reason, so even the principal is refused
        // here.
        assertEquals("-1", json(postJson(principal, "/snap-app-task/mobile/task/reject", "{\"taskId\":\"" + taskId
                + "\",\"rejectionReasion\":\" \"}")).get("code").getAsString());
        assertEquals("0", json(postJson(principal, "/snap-app-task/mobile/task/reject", "{\"taskId\":\"" + taskId
                + "\",\"rejectionReasion\":\"忙\"}")).get("code").getAsString());

        JsonObject task = json(get(creator, "/co/mobile/task/obtain?taskId=" + taskId)).getAsJsonObject("result").getAsJsonObject("task");
        // After the rejection the creator's view of the task has state 1 and carries the
        // principal's reason.
        assertEquals(1, task.get("state").getAsInt());
        assertEquals("忙", task.get("rejectionReasion").getAsString());
        assertEquals(1, json(get(creator, "/co/mobile/task/obtain/rejected")).getAsJsonObject("result").getAsJsonArray("tasks").size());
        // The creator's notification count for the task list is 1 after the rejection.
        assertEquals("1", json(get(creator, "/co/mobile/notification/countTip.ajax?type=notificationTypeTaskListMobile"))
                .getAsJsonObject("result").get("amount").getAsString());
        // By this point the task's history holds two entries.
        assertEquals(2, json(get(creator, "/co/mobile/task/history?taskId=" + taskId)).getAsJsonObject("result")
                .getAsJsonArray("historys").size());
    }

    /**
     * Without a body, send never sets doOutput, so HttpURLConnection keeps its default GET.
     */
    private byte[] get(String session, String path) throws Exception {
        return send(session, path, null, null);
    }

    /**
     * Setting doOutput in send turns the request into a POST carrying this JSON.
     */
    private byte[] postJson(String session, String path, String body) throws Exception {
        return send(session, path, "application/json", body.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Builds a multipart body by hand with the boundary b: a pathId field, then the file part
     * under the field mfiles with its name, then the closing boundary.
     */
    private byte[] upload(String session, String path, String pathId, String name, byte[] content) throws Exception {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(("--b\r\nContent-Disposition: form-data; name=\"pathId\"\r\n\r\n" + pathId + "\r\n--b\r\n"
                + "Content-Disposition: form-data; name=\"mfiles\"; filename=\"" + name + "\"\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        // The content goes in as raw bytes between the part header and the closing boundary, so
        // binary data passes unchanged.
        body.write(content);
        body.write("\r\n--b--\r\n".getBytes(StandardCharsets.UTF_8));
        return send(session, path, "multipart/form-data; boundary=b", body.toByteArray());
    }

    private byte[] send(String session, String path, String type, byte[] body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.base() + path).openConnection();
        // A null session sends no cookie at all, as the download calls do.
        if (session != null) {
            c.setRequestProperty("Cookie", "SNAPSID=" + session);
        }
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", type);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body);
            }
        }
        status = c.getResponseCode();
        disposition = c.getHeaderField("Content-Disposition");
        // Responses from 400 up are read from the error stream, because getInputStream throws for
        // them; this lets a 404 be checked without an exception.
        try (InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream()) {
            return StubServer.readAll(in);
        }
    }

    /**
     * Parses a response body, decoded as UTF-8, into a JsonObject with the server's own Gson
     * instance.
     */
    private static JsonObject json(byte[] body) {
        return StubServer.GSON.fromJson(new String(body, StandardCharsets.UTF_8), JsonObject.class);
    }
}
