/*
 * Seeds the disk of the server that Host.server() returns over plain HTTP, acting as a separate
 * client, so tests can set up folders and files before the app's screens load them. mkdir, put and
 * list each build a path under /snap-app-pan and hand it to send. send opens a fresh session for
 * the given user and returns the raw reply bytes, which json parses into a Gson object. The area
 * string selects the own disk, a group's disk or a two-user disk, and each caller places it in the
 * query in its own way.
 */
package com.neusoft.snap.activities.onlinedisk;

import com.google.gson.JsonObject;
import com.neusoft.snap.Host;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import stubserver.StubServer;

/** Puts folders and files on the stand-in server's disk as another client of it would (test setup). */
final class Disk {

    private Disk() {
    }

    /** Creates a folder in an area ("" own disk, "&groupId=g" or "&user1=a&user2=b") and returns its id. */
    static String mkdir(String userId, String area, String parent, String name) throws Exception {
        // The area string starts with '&', so it goes straight after parentId. The folder name is
        // percent-encoded twice: "a b" becomes "a+b" and then "a%2Bb".
        String path = "/snap-app-pan/createdir?parentId=" + parent + area + "&dirName="
                + URLEncoder.encode(URLEncoder.encode(name, "UTF-8"), "UTF-8");
        // If the reply has no id member, for example an error body, this fails with an exception
        // instead of returning.
        return json(send(userId, path, null, null)).get("id").getAsString();
    }

    /** Uploads a file into a folder of an area and returns its uid. */
    static String put(String userId, String area, String parent, String name, byte[] content) throws Exception {
        // Builds the multipart body by hand with the fixed boundary "b", which must match the
        // Content-Type passed to send. A pathId field holds the parent id, then the file part
        // named mfiles follows, with the content bytes written raw.
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(("--b\r\nContent-Disposition: form-data; name=\"pathId\"\r\n\r\n" + parent + "\r\n--b\r\n"
                + "Content-Disposition: form-data; name=\"mfiles\"; filename=\"" + name + "\"\r\n\r\n")
                .getBytes(StandardCharsets.UTF_8));
        body.write(content);
        body.write("\r\n--b--\r\n".getBytes(StandardCharsets.UTF_8));
        // The upload carries its area in the query string, so the leading '&' is swapped for '?'.
        // For example, "&groupId=t1" gives "?groupId=t1", and an empty area adds nothing.
        String path = "/snap-app-pan/simpleupload" + (area.isEmpty() ? "" : "?" + area.substring(1));
        return json(send(userId, path, "multipart/form-data; boundary=b", body.toByteArray())).get("uid").getAsString();
    }

    /** The listing of a folder as the server gives it. */
    static JsonObject list(String userId, String area, String parent) throws Exception {
        return json(send(userId, "/snap-app-pan/filelist?parentId=" + parent + area, null, null));
    }

    /**
     * Every call asks the server for a new session for userId and sends it as the SNAPSID cookie,
     * so no login step is needed and successive calls can act as different users.
     */
    private static byte[] send(String userId, String path, String type, byte[] body) throws Exception {
        StubServer server = Host.server();
        HttpURLConnection c = (HttpURLConnection) new URL(server.base() + path).openConnection();
        c.setRequestProperty("Cookie", "SNAPSID=" + server.newSession(userId));
        // Only calls with a body turn on output, which makes them POSTs with the given content
        // type; the others go out as plain GETs.
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", type);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body);
            }
        }
        // Status 400 and above is read from the error stream, so the body of a refusal still
        // reaches json instead of throwing here.
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            // Copies the reply in 4 KB chunks until read returns no more bytes.
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        }
    }

    private static JsonObject json(byte[] body) {
        return StubServer.GSON.fromJson(new String(body, StandardCharsets.UTF_8), JsonObject.class);
    }
}
