package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for every server the app talks to (main /co/, IM /snap-app-im/ with its WebSocket, file
 * /snap-engine-file/, pan /snap-app-pan/, task /snap-app-task/, cloud push /CloudPushANC/, PingAn).
 * Plain JDK HTTP on 127.0.0.1 with a free port; the IM socket is {@link ImSocket} on another one.
 * State lives in {@link Store}, seeded from seed.json. Each area registers its routes through an
 * {@code XxxApi.register(StubServer)} method.
 */
public class StubServer {

    public static final Gson GSON = new GsonBuilder().disableHtmlEscaping().serializeNulls().create();

    /** One HTTP call as the routes see it. */
    public static class Call {
        public String method;
        public String path;
        public final Map<String, String> params = new LinkedHashMap<String, String>();
        public final Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();
        public final Map<String, String> fileNames = new LinkedHashMap<String, String>();
        public final Map<String, String> cookies = new HashMap<String, String>();
        public final List<String> setCookies = new ArrayList<String>();
        /** Other response headers, e.g. Content-Disposition. */
        public final Map<String, String> headers = new LinkedHashMap<String, String>();
        public byte[] body = new byte[0];
        /** The logged-in user of the main or IM session cookie, or null. */
        public String userId;
        public int status = 200;
        public String contentType = "application/json;charset=UTF-8";

        public String p(String name) {
            return params.get(name);
        }

        public String p(String name, String def) {
            String v = params.get(name);
            return v == null ? def : v;
        }

        public int intP(String name, int def) {
            try {
                return Integer.parseInt(params.get(name));
            } catch (Exception e) {
                return def;
            }
        }
    }

    /** A route answers with an object that goes out as JSON, a byte[] or a String as it is. */
    public interface Route {
        Object handle(Call call) throws Exception;
    }

    public final Store store;
    public final ImSocket im;
    private final HttpServer http;
    private final Map<String, Route> routes = new ConcurrentHashMap<String, Route>();
    /** Session cookie value to user id, for the main (SNAPSID) and the IM (IMSID) sessions. */
    final Map<String, String> sessions = new ConcurrentHashMap<String, String>();

    public StubServer() throws IOException {
        store = Store.seeded();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.setExecutor(Executors.newCachedThreadPool());
        http.createContext("/", this::serve);
        store.base = base();
        im = new ImSocket(this);
        SessionApi.register(this);
        ContactApi.register(this);
        DeptApi.register(this);
        FeedApi.register(this);
        GroupApi.register(this);
        ImHttpApi.register(this);
        ImTopicsApi.register(this);
        PanApi.register(this);
        TaskApi.register(this);
        NoticeApi.register(this);
        FileApi.register(this);
        AppApi.register(this);
        PingAnApi.register(this);
        PushApi.register(this);
    }

    public StubServer start() {
        http.start();
        im.startAndWait();
        return this;
    }

    public void stop() {
        http.stop(0);
        im.shutdown();
    }

    /** Back to the seeded state: sockets dropped, sessions ended, each collection of the store refilled. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void reset() {
        im.dropAll();
        sessions.clear();
        Store fresh = Store.seeded();
        try {
            for (Field f : Store.class.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()) || f.getName().equals("base")) {
                    continue;
                }
                f.setAccessible(true);
                Object mine = f.get(store);
                Object seeded = f.get(fresh);
                if (mine instanceof Map) {
                    ((Map) mine).clear();
                    ((Map) mine).putAll((Map) seeded);
                } else if (mine instanceof Collection) {
                    ((Collection) mine).clear();
                    ((Collection) mine).addAll((Collection) seeded);
                } else if (mine instanceof AtomicLong) {
                    ((AtomicLong) mine).set(((AtomicLong) seeded).get());
                } else if (!Modifier.isFinal(f.getModifiers())) {
                    f.set(store, seeded);
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** http://127.0.0.1:port */
    public String base() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public String wsBase() {
        return "ws://127.0.0.1:" + im.getPort();
    }

    /** Registers a route by its full path, e.g. "/co/mobile/login". */
    public void on(String path, Route route) {
        routes.put(path, route);
    }

    /** The route registered for a path, e.g. to put it back after a test stood in for an outage. */
    public Route route(String path) {
        return routes.get(path);
    }

    public String newSession(String userId) {
        String token = UUID.randomUUID().toString().replace("-", "");
        sessions.put(token, userId);
        return token;
    }

    public static Map<String, Object> ok(Object... keyValues) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        m.put("code", "0");
        m.put("msg", "");
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            m.put((String) keyValues[i], keyValues[i + 1]);
        }
        return m;
    }

    public static Map<String, Object> fail(String code, String msg) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        m.put("code", code);
        m.put("msg", msg);
        return m;
    }

    private void serve(HttpExchange ex) throws IOException {
        Call call = new Call();
        byte[] out;
        try {
            call.method = ex.getRequestMethod();
            call.path = ex.getRequestURI().getRawPath().replaceAll("//+", "/");
            parseQuery(ex.getRequestURI().getRawQuery(), call.params);
            String cookieHeader = ex.getRequestHeaders().getFirst("Cookie");
            if (cookieHeader != null) {
                for (String c : cookieHeader.split(";")) {
                    int eq = c.indexOf('=');
                    if (eq > 0) {
                        call.cookies.put(c.substring(0, eq).trim(), c.substring(eq + 1).trim());
                    }
                }
            }
            call.userId = userOf(call);
            call.body = readAll(ex.getRequestBody());
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("multipart/form-data")) {
                Multipart.parse(call, type);
            } else if (type == null || type.startsWith("application/x-www-form-urlencoded")) {
                parseQuery(new String(call.body, StandardCharsets.UTF_8), call.params);
            } else if (type.startsWith("application/json")) {
                parseJson(new String(call.body, StandardCharsets.UTF_8), call.params);
            }
            Route route = routeOf(call.path);
            Object result = route == null ? null : route.handle(call);
            if (route == null) {
                call.status = 404;
                result = fail("-404", "no such call: " + call.path);
            }
            if (result instanceof byte[]) {
                out = (byte[]) result;
            } else if (result instanceof String) {
                out = ((String) result).getBytes(StandardCharsets.UTF_8);
            } else {
                out = GSON.toJson(result).getBytes(StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            e.printStackTrace();
            call.status = 500;
            out = GSON.toJson(fail("-500", String.valueOf(e))).getBytes(StandardCharsets.UTF_8);
        }
        for (String c : call.setCookies) {
            ex.getResponseHeaders().add("Set-Cookie", c);
        }
        for (Map.Entry<String, String> h : call.headers.entrySet()) {
            ex.getResponseHeaders().set(h.getKey(), h.getValue());
        }
        ex.getResponseHeaders().set("Content-Type", call.contentType);
        // one exchange a connection: a kept-alive one that this server has closed would fail the client's next call
        ex.getResponseHeaders().set("Connection", "close");
        ex.sendResponseHeaders(call.status, out.length == 0 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    /** The exact route, else the longest route ending in "/" that starts the path (ids in the path). */
    private Route routeOf(String path) {
        Route exact = routes.get(path);
        String best = null;
        for (String r : routes.keySet()) {
            if (exact == null && r.endsWith("/") && path.startsWith(r) && (best == null || r.length() > best.length())) {
                best = r;
            }
        }
        return exact != null ? exact : best == null ? null : routes.get(best);
    }

    /** A JSON object body: its members become params, arrays and objects as their JSON text. */
    static void parseJson(String body, Map<String, String> into) {
        try {
            for (Map.Entry<String, JsonElement> e : GSON.fromJson(body, JsonObject.class).entrySet()) {
                JsonElement v = e.getValue();
                into.put(e.getKey(), v.isJsonPrimitive() ? v.getAsString() : v.isJsonNull() ? null : v.toString());
            }
        } catch (Exception ignored) {
            // not an object: the route reads call.body itself
        }
    }

    /** The main session belongs to paths outside the IM app, the IM session to /snap-app-im. */
    String userOf(Call call) {
        String im = call.cookies.get("IMSID");
        String main = call.cookies.get("SNAPSID");
        String token = call.path.startsWith("/snap-app-im") && im != null ? im : main;
        if (token == null) {
            token = im;
        }
        return token == null ? null : sessions.get(token);
    }

    static void parseQuery(String query, Map<String, String> into) {
        if (query == null || query.isEmpty()) {
            return;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                into.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
            } catch (Exception e) {
                into.put(k, v);
            }
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            bos.write(buf, 0, n);
        }
        return bos.toByteArray();
    }

    /** Runs the stand-in server alone: prints its base URL and waits. */
    public static void main(String[] args) throws Exception {
        StubServer s = new StubServer().start();
        System.out.println("stand-in server at " + s.base() + " , IM socket at " + s.wsBase());
        Thread.currentThread().join();
    }
}
