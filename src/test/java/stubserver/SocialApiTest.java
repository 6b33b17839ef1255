/*
 * Checks the stub server's friend, group and feed rules purely over HTTP, each test on a fresh
 * StubServer. Users log in with RSA-encrypted form fields and keep only the session cookie. call
 * then POSTs every request with that cookie, as a form or, when the body begins with a brace, as
 * JSON. It parses the reply, whose code field is "0" on success and "-1" on refusal in these
 * tests.
 */
package stubserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The stand-in server's rules that the friend, group and feed jobs rest on, driven over HTTP. */
public class SocialApiTest {

    private StubServer server;

    @Before
    public void start() throws Exception {
        server = new StubServer().start();
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void acceptedFriendRequestMakesBothFriends() throws Exception {
        String lisi = login("lisi", "ls123456");
        String wangwu = login("wangwu", "ww123456");
        // Accepting before any request exists is refused, so acceptance depends on a pending
        // request from u1002.
        assertEquals("-1", call(wangwu, "/snap-app-im/friend/accept", "friendId=u1002").get("code").getAsString());

        assertEquals("0", call(lisi, "/snap-app-im/friend/send/friendreq", "friendId=u1003&msg=hi").get("code").getAsString());
        JsonArray reqs = call(wangwu, "/snap-app-im/friend/obtain/reqs", "time=now").getAsJsonArray("result");
        assertEquals("u1002", reqs.get(0).getAsJsonObject().get("friendId").getAsString());
        // A fresh request is listed with confirm still "0", before wangwu answers it.
        assertEquals("0", reqs.get(0).getAsJsonObject().get("confirm").getAsString());
        assertEquals("0", call(wangwu, "/snap-app-im/friend/accept", "friendId=u1002").get("code").getAsString());

        // Both friend lists are checked, because acceptance must add the link in each direction.
        assertTrue(ids(call(lisi, "/co/friend/all/obtain", "userId=u1002").getAsJsonArray("friends")).contains("u1003"));
        assertTrue(ids(call(wangwu, "/co/friend/all/obtain", "userId=u1003").getAsJsonArray("friends")).contains("u1002"));
        // Once they are friends, the view of u1003 through lisi's session reports relation "2".
        assertEquals("2", call(lisi, "/co/mobile/user/obtain", "userId=u1003").getAsJsonObject("result").get("relation").getAsString());
    }

    @Test
    public void privateGroupJoinsOnlyThroughAnAgreedApplication() throws Exception {
        String zhangsan = login("zhangsan", "zs123456");
        String wangwu = login("wangwu", "ww123456");
        // g2 refuses a direct join from zhangsan, yet accepts his application, which then waits to
        // be handled.
        assertEquals("-1", call(zhangsan, "/co/mobile/group/member/join", "groupId=g2").get("code").getAsString());
        assertEquals("0", call(zhangsan, "/co/mobile/group/member/apply/join", "groupId=g2").get("code").getAsString());
        // The applicant himself may not list g2's applications; wangwu's session can, as the next
        // call shows.
        assertEquals("-1", call(zhangsan, "/co/mobile/group/member/application/view", "groupId=g2&page=1").get("code").getAsString());

        JsonArray apps = call(wangwu, "/co/mobile/group/member/application/view", "groupId=g2&page=1")
                .getAsJsonObject("result").getAsJsonArray("members");
        String applicationId = apps.get(0).getAsJsonObject().get("applicationId").getAsString();
        // This body starts with a brace, so call sends it as application/json instead of a form.
        JsonObject handled = call(wangwu, "/co/mobile/group/member/application/handle",
                "{\"agreeApplicationIdList\":[\"" + applicationId + "\"],\"rejectApplicationIdList\":[]}");
        assertEquals("0", handled.get("code").getAsString());

        JsonArray members = call(wangwu, "/co/mobile/group/member/view", "groupId=g2").getAsJsonObject("result").getAsJsonArray("members");
        assertTrue(ids(members).contains("u1001"));
        // memberState true confirms that the agreed application made zhangsan a member as seen
        // from his own session.
        assertTrue(call(zhangsan, "/co/mobile/group/home", "groupId=g2").getAsJsonObject("result").get("memberState").getAsBoolean());
    }

    @Test
    public void feedPagesFollowTheLastFeedIdAndPrivateGroupPostsStayInTheGroup() throws Exception {
        String zhangsan = login("zhangsan", "zs123456");
        String wangwu = login("wangwu", "ww123456");
        assertEquals("0", call(wangwu, "/co/mobile/microblog/question/publish", "scopeId=g2&content=q").get("code").getAsString());
        // zhangsan is not in g2, so his post there is refused, while wangwu's question was
        // accepted.
        assertEquals("-1", call(zhangsan, "/co/mobile/microblog/ordinary/publish", "scopeId=g2&content=x").get("code").getAsString());
        // Twelve open posts with contents 0 to 11 fill exactly one full page of 10 and a second
        // page of 2.
        for (int i = 0; i < 12; i++) {
            call(wangwu, "/co/mobile/microblog/ordinary/publish", "scopeId=open&content=" + i);
        }

        JsonArray first = call(zhangsan, "/co/mobile/feed/all/former", "feedId=").getAsJsonObject("result").getAsJsonArray("feeds");
        assertEquals(10, first.size());
        // Pages run newest first: the first starts at content 11 and ends at 2, and the feedId of
        // that last entry asks for the next page.
        assertEquals("11", first.get(0).getAsJsonObject().get("content").getAsString());
        String last = first.get(9).getAsJsonObject().get("feedId").getAsString();
        JsonArray second = call(zhangsan, "/co/mobile/feed/all/former", "feedId=" + last).getAsJsonObject("result").getAsJsonArray("feeds");
        assertEquals(2, second.size());
        // The second page holds 1 and then 0; with 10 plus 2 entries, wangwu's g2 question appears
        // on neither page, since zhangsan is outside g2.
        assertEquals("0", second.get(1).getAsJsonObject().get("content").getAsString());

        JsonArray group = call(wangwu, "/co/mobile//feed/group", "groupId=g2&feedId=").getAsJsonObject("result").getAsJsonArray("feeds");
        // Inside g2 the feed holds only the question, marked with scope type group.
        assertEquals(1, group.size());
        assertEquals("group", group.get(0).getAsJsonObject().getAsJsonObject("scope").get("scopeType").getAsString());
    }

    private String login(String user, String password) throws Exception {
        HttpURLConnection c = open("/co/mobile/login", null);
        post(c, "username=" + encrypted(user) + "&password=" + encrypted(password));
        assertEquals(200, c.getResponseCode());
        String cookie = c.getHeaderField("Set-Cookie");
        // Cutting at the first semicolon keeps only the name=value pair and drops the cookie
        // attributes.
        return cookie.substring(0, cookie.indexOf(';'));
    }

    /** POSTs a form (or a JSON object) with the session cookie and reads the JSON reply. */
    private JsonObject call(String cookie, String path, String body) throws Exception {
        HttpURLConnection c = open(path, cookie);
        // A leading brace is the only sign of a JSON body; everything else goes as a form.
        boolean json = body.startsWith("{");
        c.setRequestProperty("Content-Type", json ? "application/json" : "application/x-www-form-urlencoded");
        // post always writes a body, so every call is a POST, even with an empty form.
        post(c, body);
        // getInputStream throws on an HTTP error status, so these tests rely on refusals coming
        // back as a normal reply carrying code "-1".
        return StubServer.GSON.fromJson(new String(StubServer.readAll(c.getInputStream()), StandardCharsets.UTF_8), JsonObject.class);
    }

    private HttpURLConnection open(String path, String cookie) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.base() + path).openConnection();
        if (cookie != null) {
            c.setRequestProperty("Cookie", cookie);
        }
        return c;
    }

    private static void post(HttpURLConnection c, String body) throws Exception {
        // Enabling output makes HttpURLConnection send the request as a POST.
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Collects each row's userId so that membership can be checked with contains.
     */
    private static List<String> ids(JsonArray rows) {
        List<String> ids = new ArrayList<String>();
        for (JsonElement e : rows) {
            ids.add(e.getAsJsonObject().get("userId").getAsString());
        }
        return ids;
    }

    /** The login fields as the app sends them: RSA with the app's public key, then form-encoded. */
    private static String encrypted(String plain) throws Exception {
        return java.net.URLEncoder.encode(com.neusoft.snap.pingan.views.RSAUtil.getRsaStr(plain), "UTF-8");
    }
}
