/*
 * Each test runs against a com.sun.net.httpserver server on a free port that routes by path
 * suffix. login sets an IMSID cookie, whoami echoes the request's Cookie header, list returns a
 * two-item array, text returns non-JSON, missing returns 404, and any other path echoes the raw
 * query. Every request's body and Content-Type are kept for the upload test. A Recorder appends
 * its callbacks to seen, and await idles the main looper until onFinish, so the order start,
 * result, finish can be asserted.
 */
package com.neusoft.nmaf.network.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.apache.http.client.HttpResponseException;
import org.apache.http.cookie.Cookie;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * The client against a small HTTP server on 127.0.0.1: JSON dispatch, the cookie session that the
 * login chain and the IM socket rest on, and a multipart upload.
 */
@RunWith(RobolectricTestRunner.class)
public class AsyncHttpClientTest {

    private HttpServer server;
    private String base;
    /**
     * Filled by Recorder callbacks run from the main looper, and read by the test after await;
     * each test clears it before a new call.
     */
    private final List<String> seen = new ArrayList<String>();
    /**
     * Written on the server's handler thread and read on the test thread, hence volatile.
     */
    private volatile byte[] lastBody;
    private volatile String lastContentType;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the OS choose a free port; base is built from the bound port once the server
        // has started.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            InputStream in = exchange.getRequestBody();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            // The whole body is read before replying, so lastBody holds every byte of a multipart
            // upload.
            for (int n; (n = in.read(buf)) != -1; ) {
                body.write(buf, 0, n);
            }
            lastBody = body.toByteArray();
            lastContentType = exchange.getRequestHeaders().getFirst("Content-Type");
            String reply;
            int status = 200;
            if (path.endsWith("/login")) {
                exchange.getResponseHeaders().add("Set-Cookie", "IMSID=s42; Path=/snap-app-im");
                reply = "{\"code\":\"0\"}";
            } else if (path.endsWith("/whoami")) {
                String cookie = exchange.getRequestHeaders().getFirst("Cookie");
                reply = "{\"cookie\":\"" + (cookie == null ? "" : cookie) + "\"}";
            } else if (path.endsWith("/list")) {
                reply = "[{\"paramKey\":\"A\"},{\"paramKey\":\"B\"}]";
            } else if (path.endsWith("/text")) {
                reply = "not json";
            } else if (path.endsWith("/missing")) {
                status = 404;
                reply = "{\"code\":\"404\"}";
            } else {
                // getRawQuery keeps the percent encoding, so the test compares the client's
                // encoding exactly.
                reply = "{\"query\":\"" + exchange.getRequestURI().getRawQuery() + "\"}";
            }
            byte[] out = reply.getBytes("UTF-8");
            exchange.sendResponseHeaders(status, out.length);
            OutputStream os = exchange.getResponseBody();
            os.write(out);
            os.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/snap-app-im/";
    }

    @After
    public void stopServer() {
        // stop(0) closes at once without waiting for open exchanges.
        server.stop(0);
    }

    /** A handler that records what it is called with, in order. */
    private class Recorder extends JsonHttpResponseHandler {
        boolean finished;

        @Override
        public void onStart() {
            seen.add("start");
        }

        @Override
        public void onSuccess(JSONObject response) {
            seen.add("object " + response);
        }

        @Override
        public void onSuccess(int statusCode, JSONArray response) {
            seen.add("array " + response.length());
        }

        @Override
        public void onFailure(Throwable error, String content) {
            seen.add("failure " + error.getClass().getSimpleName() + " " + content);
        }

        @Override
        public void onFinish() {
            seen.add("finish");
            finished = true;
        }
    }

    /**
     * Idles the main looper and sleeps 10 ms per round for up to 10 s, then fails if onFinish
     * never came.
     */
    private void await(Recorder r) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!r.finished && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("callbacks delivered", r.finished);
    }

    @Test
    public void jsonBodiesGoToTheMatchingCallback() throws Exception {
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        params.put("name", "张 三");
        params.put("page", 2);
        Recorder r = new Recorder();
        client.get(base + "echo", params, r);
        await(r);
        assertEquals("start", seen.get(0));
        // Worked example: 张 三 becomes its UTF-8 bytes in percent form with the space as +, and the
        // int 2 is sent as text, giving name=%E5%BC%A0+%E4%B8%89&page=2.
        assertEquals("object " + new JSONObject().put("query", "name=%E5%BC%A0+%E4%B8%89&page=2"), seen.get(1));
        assertEquals("finish", seen.get(2));

        seen.clear();
        client.get(base + "list", r = new Recorder());
        await(r);
        assertEquals("array 2", seen.get(1));

        seen.clear();
        // A 200 answer with a non-JSON body reaches onFailure with a JSONException and the raw
        // text.
        client.post(base + "text", null, r = new Recorder());
        await(r);
        assertEquals("failure " + JSONException.class.getSimpleName() + " not json", seen.get(1));

        seen.clear();
        client.get(base + "missing", r = new Recorder());
        await(r);
        // A 404 reaches onFailure with HttpResponseException and the body, although that body is
        // valid JSON.
        assertEquals("failure " + HttpResponseException.class.getSimpleName() + " {\"code\":\"404\"}", seen.get(1));
    }

    @Test
    public void responseCookiesAreKeptAndSentOnTheNextCall() throws Exception {
        AsyncHttpClient client = new AsyncHttpClient();
        assertEquals("{\"code\":\"0\"}", client.postSync(base + "login"));

        List<Cookie> cookies = client.getCookieStore().getCookies();
        assertEquals(1, cookies.size());
        // The stored cookie keeps the server's Path of /snap-app-im, which matches the base URL,
        // so it goes out on the next call.
        assertEquals("/snap-app-im", cookies.get(0).getPath());

        Recorder r = new Recorder();
        client.get(base + "whoami", r);
        await(r);
        // The echo shows that only name=value is sent back, not the Path attribute.
        assertEquals("object {\"cookie\":\"IMSID=s42\"}", seen.get(1));

        client.clearCookie();
        // After clearCookie no Cookie header is sent, so the server echoes an empty value.
        assertEquals("{\"cookie\":\"\"}", client.getSync(base + "whoami"));
    }

    @Test
    public void aFileMakesThePostMultipart() throws Exception {
        File file = File.createTempFile("voice", ".amr");
        FileOutputStream out = new FileOutputStream(file);
        out.write("RIFF-audio-bytes".getBytes("UTF-8"));
        out.close();
        RequestParams params = new RequestParams();
        params.put("creator", "u1");
        // A File value makes the post multipart/form-data, with the file name in the part header.
        params.put("mfile", file);

        final List<Long> progress = new ArrayList<Long>();
        Recorder r = new Recorder() {
            @Override
            public void onProgress(long bytesWritten, long totalSize) {
                // Keeps only the first report where bytesWritten equals totalSize; the last
                // assertion expects that total to equal the bytes the server received.
                if (progress.isEmpty() && bytesWritten == totalSize) {
                    progress.add(totalSize);
                }
            }
        };
        new AsyncHttpClient().post(null, base + "upload", params, r);
        await(r);

        assertTrue(lastContentType, lastContentType.startsWith("multipart/form-data; boundary="));
        String body = new String(lastBody, "UTF-8");
        assertTrue(body, body.contains("name=\"creator\""));
        assertTrue(body, body.contains("name=\"mfile\"; filename=\"" + file.getName() + "\""));
        assertTrue(body, body.contains("RIFF-audio-bytes"));
        assertEquals(Long.valueOf(lastBody.length), progress.get(0));
    }
}
