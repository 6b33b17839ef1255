/*
 * Sends GET and POST requests through one pooled Apache HttpClient. In the asynchronous path, send
 * wraps each call in a Request, may file it under its Context in requestMap, and runs it on a
 * thread pool; Request.run executes it, reads the body with progress, and calls the handler's send
 * methods, which post to the main thread. The blocking calls go through execute on the caller's
 * thread. Both paths build their context in newContext, which creates one cookie store on first
 * use and shares it, so cookies carry over between requests until the store is cleared or
 * replaced. cancelRequests flags and aborts the requests filed under a Context.
 */
package com.neusoft.nmaf.network.http;

import android.content.Context;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.LayeredConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.protocol.HttpContext;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.entity.HttpEntityWrapper;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * HTTP client over Apache HttpClient 4.5. Asynchronous calls run on a thread pool and report to
 * their handler on the main thread; the *Sync calls block and return the body text. Every request
 * sends the cookies of the client's cookie store and every response's cookies are kept in it.
 */
public class AsyncHttpClient {

    /**
     * Ten seconds, used as the connect timeout, the socket read timeout and the longest wait for a
     * free pooled connection.
     */
    private static final int TIMEOUT_MS = 10 * 1000;

    private final CloseableHttpClient httpClient;
    /**
     * A cached pool starts a new thread whenever none is idle, so parallel requests are limited by
     * the connection pool instead; daemon threads do not keep the process alive.
     */
    private final ExecutorService threadPool = Executors.newCachedThreadPool(new ThreadFactory() {
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "AsyncHttpClient");
            t.setDaemon(true);
            return t;
        }
    });
    /**
     * Weak keys let a Context that nothing else references be collected together with its list.
     * Every access is inside synchronized(requestMap) because WeakHashMap is not thread-safe.
     */
    private final Map<Context, List<Request>> requestMap = new WeakHashMap<Context, List<Request>>();
    /**
     * Volatile, so the double-checked creation in newContext publishes a fully built store to
     * other threads.
     */
    private volatile CookieStore cookieStore;

    public AsyncHttpClient() {
        RequestConfig config = RequestConfig.custom().setConnectTimeout(TIMEOUT_MS)
                .setSocketTimeout(TIMEOUT_MS).setConnectionRequestTimeout(TIMEOUT_MS).build();
        // The https factory is our own: Android's framework carries older copies of the
        // hostname-verifier classes that HttpClient's SSLConnectionSocketFactory needs.
        Registry<ConnectionSocketFactory> registry = RegistryBuilder.<ConnectionSocketFactory>create()
                .register("http", PlainConnectionSocketFactory.getSocketFactory())
                .register("https", new TlsSocketFactory()).build();
        PoolingHttpClientConnectionManager connections = new PoolingHttpClientConnectionManager(registry);
        // At most 20 open connections in all and 10 to any one host; a request beyond that waits
        // up to TIMEOUT_MS for one to free up.
        connections.setMaxTotal(20);
        connections.setDefaultMaxPerRoute(10);
        httpClient = HttpClients.custom().setDefaultRequestConfig(config)
                .setConnectionManager(connections).build();
    }

    /** TLS over the platform's default SSL socket factory, checking the server's host name. */
    private static class TlsSocketFactory implements LayeredConnectionSocketFactory {

        /**
         * Returns an unconnected plain socket; connectSocket connects it and then layers TLS over
         * it.
         */
        public Socket createSocket(HttpContext context) {
            return new Socket();
        }

        public Socket connectSocket(int connectTimeout, Socket socket, HttpHost host,
                                    InetSocketAddress remoteAddress, InetSocketAddress localAddress,
                                    HttpContext context) throws IOException {
            // A local address, when given, has to be bound before connect.
            Socket sock = socket != null ? socket : createSocket(context);
            if (localAddress != null) {
                sock.bind(localAddress);
            }
            sock.connect(remoteAddress, connectTimeout);
            // The host name from the URL is passed on instead of the resolved address, so the
            // certificate is checked against the name that was requested.
            return createLayeredSocket(sock, host.getHostName(), remoteAddress.getPort(), context);
        }

        public Socket createLayeredSocket(Socket socket, String target, int port, HttpContext context)
                throws IOException {
            // With autoClose set to true, closing the SSL socket also closes the plain socket
            // beneath it.
            SSLSocket ssl = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault())
                    .createSocket(socket, target, port, true);
            SSLParameters parameters = ssl.getSSLParameters();
            // With the "HTTPS" endpoint identification algorithm, the handshake fails when the
            // server certificate does not match target.
            parameters.setEndpointIdentificationAlgorithm("HTTPS");
            ssl.setSSLParameters(parameters);
            // The explicit handshake makes a certificate or host-name failure throw here, during
            // connect, instead of on the first read or write.
            ssl.startHandshake();
            return ssl;
        }
    }

    // ---- cookies ----

    public CookieStore getCookieStore() {
        return cookieStore;
    }

    public void setCookieStore(CookieStore cookieStore) {
        this.cookieStore = cookieStore;
    }

    /** True once a cookie store has been set (or made by a first request). */
    public boolean isValidCookieStore() {
        return cookieStore != null;
    }

    public void clearCookie() {
        // Clearing empties the shared store in place, so requests already holding it see the
        // change; with no store yet this does nothing.
        if (cookieStore != null) {
            cookieStore.clear();
        }
    }

    private HttpClientContext newContext() {
        // The unlocked test skips the lock once a store exists; the second test, inside the lock,
        // stops two threads from each creating one. Each context keeps the store it was given
        // here, even if setCookieStore replaces it later.
        if (cookieStore == null) {
            synchronized (this) {
                if (cookieStore == null) {
                    cookieStore = new BasicCookieStore();
                }
            }
        }
        // Each request gets its own context; the cookie store is the only state they share.
        HttpClientContext context = HttpClientContext.create();
        context.setCookieStore(cookieStore);
        return context;
    }

    // ---- asynchronous calls ----

    public void get(String url, AsyncHttpResponseHandler responseHandler) {
        get(null, url, null, responseHandler);
    }

    /**
     * The parameters go into the URL through withQuery; a GET never carries a body.
     */
    public void get(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        get(null, url, params, responseHandler);
    }

    public void get(Context context, String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        send(context, "GET", withQuery(url, params), null, null, responseHandler);
    }

    public void post(String url, AsyncHttpResponseHandler responseHandler) {
        post(null, url, null, responseHandler);
    }

    public void post(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        post(null, url, params, responseHandler);
    }

    public void post(Context context, String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        // Null params send a POST with no body; otherwise the body is a URL-encoded form, or
        // multipart when the params hold a file.
        send(context, "POST", url, params == null ? null : params.getEntity(), null, responseHandler);
    }

    /** Posts the given entity as the body, declared with contentType. */
    public void post(Context context, String url, HttpEntity entity, String contentType,
                     AsyncHttpResponseHandler responseHandler) {
        // When contentType is null, no header is set here and the entity's own content type
        // applies.
        send(context, "POST", url, entity, contentType, responseHandler);
    }

    /** Stops the requests started with this context; their handlers get no more callbacks. */
    public void cancelRequests(Context context, boolean mayInterruptIfRunning) {
        List<Request> requests;
        synchronized (requestMap) {
            // Removing the whole list means requests started later with the same context go into a
            // new list. Cancelling happens outside the lock on a copy, because each Request also
            // takes this lock to remove itself when it ends.
            List<Request> removed = requestMap.remove(context);
            requests = removed == null ? null : new ArrayList<Request>(removed);
        }
        if (requests != null) {
            for (Request r : requests) {
                // A request that has not started yet returns at once from run; one in flight has
                // its method aborted.
                r.cancel();
            }
        }
    }

    private void send(Context context, String verb, String url, HttpEntity entity, String contentType,
                      AsyncHttpResponseHandler handler) {
        Request request = new Request(handler);
        try {
            // HttpGet and HttpPost throw IllegalArgumentException for a URL they cannot parse, for
            // example one containing a space. The exception is stored, so run reports it as a
            // status-0 failure on the pool thread instead of throwing it to the caller.
            request.method = "GET".equals(verb) ? new HttpGet(url) : new HttpPost(url);
        } catch (IllegalArgumentException e) {
            request.error = e;
        }
        // When the URL failed, method is null and the entity is not attached. The cast holds
        // because only POST calls pass an entity.
        if (entity != null && request.method != null) {
            ((HttpEntityEnclosingRequestBase) request.method).setEntity(new ProgressEntity(entity, request));
            if (contentType != null) {
                request.method.setHeader("Content-Type", contentType);
            }
        }
        // Without a context the request is not filed and cancelRequests cannot reach it.
        if (context != null) {
            synchronized (requestMap) {
                List<Request> list = requestMap.get(context);
                if (list == null) {
                    list = new ArrayList<Request>();
                    requestMap.put(context, list);
                }
                // owner lets run remove the request from this same list when it ends.
                request.owner = list;
                list.add(request);
            }
        }
        threadPool.execute(request);
    }

    /**
     * One asynchronous call. Its fields are volatile because send and cancelRequests write them on
     * other threads while run reads them on a pool thread.
     */
    private class Request implements Runnable {
        final AsyncHttpResponseHandler handler;
        volatile HttpRequestBase method;
        volatile Throwable error;
        volatile boolean cancelled;
        volatile List<Request> owner;

        Request(AsyncHttpResponseHandler handler) {
            this.handler = handler;
        }

        void cancel() {
            cancelled = true;
            if (method != null) {
                method.abort();
            }
        }

        public void run() {
            // A request cancelled before it starts sends no callbacks at all, not even start and
            // finish.
            if (cancelled) {
                return;
            }
            handler.sendStart();
            try {
                // A stored URL error is rethrown here so it takes the same failure path as a
                // network error.
                if (error != null) {
                    throw error;
                }
                CloseableHttpResponse response = httpClient.execute(method, newContext());
                try {
                    HttpEntity entity = response.getEntity();
                    // A response without an entity, such as one with status 204, is passed on with
                    // a null body.
                    byte[] body = entity == null ? null : read(entity);
                    // Once cancelled, a fully read response is dropped without a callback.
                    if (!cancelled) {
                        handler.sendResponse(response.getStatusLine().getStatusCode(),
                                response.getAllHeaders(), body, response.getStatusLine().getReasonPhrase());
                    }
                } finally {
                    // Closing the response hands the connection back to the pool.
                    response.close();
                }
            } catch (Throwable e) {
                // An abort caused by cancel makes execute or the read throw; the flag keeps that
                // exception from reaching onFailure. Other errors are reported with status 0.
                if (!cancelled) {
                    handler.sendFailure(0, null, null, e);
                }
            }
            // onFinish follows success and failure alike, but is not sent once the request is
            // cancelled.
            if (!cancelled) {
                handler.sendFinish();
            }
            if (owner != null) {
                synchronized (requestMap) {
                    // After cancelRequests the owner list is no longer in the map, and removing
                    // from it has no effect.
                    owner.remove(this);
                }
            }
        }

        private byte[] read(HttpEntity entity) throws IOException {
            // -1 when the length is unknown, for example with a chunked response; the handler
            // receives it as the total.
            long total = entity.getContentLength();
            InputStream in = entity.getContent();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                byte[] buf = new byte[8192];
                long done = 0;
                int n;
                // cancelled is checked after each read, so a cancel stops the loop with a partial
                // body, which the caller then drops.
                while ((n = in.read(buf)) != -1 && !cancelled) {
                    out.write(buf, 0, n);
                    done += n;
                    // One progress post per read. A 20000-byte body read in full 8192-byte chunks
                    // reports 8192, 16384 and 20000; shorter reads give more posts.
                    handler.sendProgress(done, total);
                }
            } finally {
                in.close();
            }
            return out.toByteArray();
        }
    }

    /** Reports to the handler how much of the request body has been written. */
    private static class ProgressEntity extends HttpEntityWrapper {
        private final Request request;

        ProgressEntity(HttpEntity entity, Request request) {
            super(entity);
            this.request = request;
        }

        @Override
        public void writeTo(OutputStream out) throws IOException {
            // The wrapped entity's length, or -1 when it cannot tell in advance.
            final long total = getContentLength();
            // FilterOutputStream by default sends a byte array one byte at a time through
            // write(int); the override writes the whole chunk at once and counts it once.
            super.writeTo(new FilterOutputStream(out) {
                long done;

                @Override
                public void write(byte[] b, int off, int len) throws IOException {
                    // out here is the wrapped stream held by FilterOutputStream.
                    out.write(b, off, len);
                    done += len;
                    request.handler.sendProgress(done, total);
                }
            });
        }
    }

    // ---- blocking calls ----

    public String getSync(String url) throws IOException {
        return getSync(url, null);
    }

    public String getSync(String url, RequestParams params) throws IOException {
        // Runs the request on the calling thread, which on Android must not be the main thread.
        return execute(new HttpGet(withQuery(url, params)));
    }

    public String postSync(String url) throws IOException {
        return postSync(url, null);
    }

    public String postSync(String url, RequestParams params) throws IOException {
        HttpPost post = new HttpPost(url);
        if (params != null) {
            // Form-encoded or multipart, as RequestParams.getEntity chooses.
            post.setEntity(params.getEntity());
        }
        return execute(post);
    }

    /** Returns the body text; a non-2xx status throws HttpResponseException. */
    private String execute(HttpRequestBase method) throws IOException {
        CloseableHttpResponse response = httpClient.execute(method, newContext());
        try {
            HttpEntity entity = response.getEntity();
            // The body is read before the status check. UTF-8 is used only when the response
            // declares no charset; a missing entity gives "".
            String body = entity == null ? "" : EntityUtils.toString(entity, "UTF-8");
            int status = response.getStatusLine().getStatusCode();
            // A 404, for example, throws HttpResponseException(404, reason) and the body text is
            // discarded.
            if (status < 200 || status >= 300) {
                throw new HttpResponseException(status, response.getStatusLine().getReasonPhrase());
            }
            return body;
        } finally {
            response.close();
        }
    }

    private static String withQuery(String url, RequestParams params) {
        if (params == null) {
            return url;
        }
        String query = params.getParamString();
        if (query.length() == 0) {
            return url;
        }
        return url + (url.contains("?") ? "&" : "?") + query;
    }
}
