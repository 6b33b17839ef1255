package stubserver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * The PingAn platform (/pingan/) and its main-server parts: the advert with the user's role and organisation,
 * the organisation's service group, the customer manager, projects with their invitations, company
 * registration and password recovery by SMS code. Roles: 1 staff, 2 customer, 3 company manager, 4 company
 * member. Login names and passwords arrive RSA-encrypted.
 */
final class PingAnApi {

    private static final String P = "/pingan/";
    private static final Random RANDOM = new Random();

    private PingAnApi() {
    }

    @SuppressWarnings("unchecked")
    static void register(final StubServer s) {
        final Store store = s.store;

        s.on(P + "AdInfo/adInfo/getMaxUpdTimeAdInfo", call -> {
            Map<String, Object> me = call.userId == null ? null : store.pinganUsers.get(call.userId);
            if (me == null) {
                return StubServer.fail("-1", "用户不存在");
            }
            Map<String, Object> ad = new LinkedHashMap<String, Object>(store.advert);
            ad.put("adLoadTime", ((Number) ad.get("adLoadTime")).intValue());
            ad.put("adPath", s.base() + ad.get("adPath"));
            if (!store.images.containsKey("advert")) {
                store.images.put("advert", ContactApi.solidPng("advert"));
            }
            Map<String, Object> data = new LinkedHashMap<String, Object>();
            data.put("adinfo", ad);
            data.put("role", me.get("role"));
            data.put("firstLogin", me.get("firstLogin"));
            Map<String, Object> org = store.orgs.get(me.get("orgId"));
            if (org != null) {
                Map<String, Object> group = store.talkGroups.get(org.get("groupId"));
                data.put("orgName", org.get("orgName"));
                data.put("existTeam", group == null ? "0" : "1");
                data.put("productMgrs", org.get("productMgrs"));
                if (group != null) {
                    Map<String, Object> info = new LinkedHashMap<String, Object>();
                    info.put("groupid", group.get("id"));
                    info.put("groupname", group.get("name"));
                    info.put("creatorid", group.get("creatorId"));
                    data.put("groupInfo", info);
                }
            }
            return StubServer.ok("data", data);
        });
        // The organisation's service group is made through the IM server's api/group/create (ImTopicsApi).
        s.on(P + "AdInfo/adInfo/creategroup", call -> {
            Map<String, Object> org = orgOf(store, call.userId);
            Map<String, Object> group = store.talkGroups.get(call.p("groupid", ""));
            if (org == null || group == null || !call.userId.equals(group.get("creatorId"))) {
                return StubServer.fail("-1", "群组不存在");
            }
            org.put("groupId", group.get("id"));
            return StubServer.ok();
        });
        s.on(P + "AdInfo/adInfo/existgroup", call -> {
            String id = call.p("groupid", "");
            boolean team = false;
            for (Map<String, Object> org : store.orgs.values()) {
                team |= id.equals(org.get("groupId"));
            }
            return StubServer.ok("data", team ? "0" : "1");
        });
        s.on(P + "AdInfo/adInfo/changeGroupName", call -> {
            Map<String, Object> org = orgOf(store, call.userId);
            String name = call.p("groupName", "").trim();
            Map<String, Object> group = store.talkGroups.get(call.p("groupid", ""));
            if (org == null || group == null || !group.get("id").equals(org.get("groupId")) || name.isEmpty()) {
                return StubServer.fail("-1", "群组不存在");
            }
            group.put("name", name);
            return StubServer.ok();
        });
        s.on(P + "mobile/quickQA/getquickaqInfo", call -> {
            Map<String, Object> me = call.userId == null ? null : store.pinganUsers.get(call.userId);
            if (me == null) {
                return StubServer.fail("-1", "用户不存在");
            }
            Map<String, Object> mgr = store.users.get(me.get("customerMgr"));
            Map<String, Object> vo = new LinkedHashMap<String, Object>();
            vo.put("user_id", mgr == null ? "" : mgr.get("userId"));
            vo.put("name", mgr == null ? "" : mgr.get("name"));
            vo.put("mobilephone", mgr == null ? "" : mgr.get("mobilephone"));
            Map<String, Object> data = new LinkedHashMap<String, Object>();
            data.put("customerMgrVO", vo);
            return StubServer.ok("data", data);
        });

        // Projects: each participant and reporter is invited; the dot shows while an invitation is unanswered.
        s.on(P + "mobile/project/add", call -> {
            String name = call.p("projectName", "").trim();
            String start = call.p("startDate", "");
            String end = call.p("endDate", "");
            if (call.userId == null || name.isEmpty() || start.isEmpty() || end.compareTo(start) < 0) {
                return StubServer.fail("-1", name.isEmpty() ? "项目名称不能为空" : "项目日期有误");
            }
            Map<String, Object> p = new LinkedHashMap<String, Object>();
            p.put("projectId", store.nextId("prj"));
            p.put("projectName", name);
            p.put("creatorId", call.userId);
            p.put("startDate", start);
            p.put("endDate", end);
            p.put("players", TaskApi.list(call.p("players", "")));
            p.put("reporters", TaskApi.list(call.p("reporters", "")));
            p.put("stages", StubServer.GSON.fromJson(call.p("projectStageData", "[]"), List.class));
            p.put("remark", call.p("remark", ""));
            synchronized (store) {
                store.projects.add(p);
                for (String key : Arrays.asList("players", "reporters")) {
                    for (String userId : (List<String>) p.get(key)) {
                        Map<String, Object> inv = new LinkedHashMap<String, Object>();
                        inv.put("projectId", p.get("projectId"));
                        inv.put("userId", userId);
                        inv.put("as", key);
                        inv.put("state", "pending");
                        store.invitations.add(inv);
                    }
                }
            }
            return StubServer.ok("data", p.get("projectId"));
        });
        s.on(P + "mobile/inviteInfo/newInvition", call -> {
            boolean pending = false;
            synchronized (store) {
                for (Map<String, Object> inv : store.invitations) {
                    pending |= "pending".equals(inv.get("state")) && inv.get("userId").equals(call.userId);
                }
            }
            return call.userId == null ? StubServer.fail("-1", "未登录") : StubServer.ok("data", pending ? "0" : "1");
        });

        // The projects I launched or am in: type 1 running, 2 past its end date; luancher 0 when I launched it.
        s.on(P + "mobile/project/list", call -> {
            List<Object> out = new ArrayList<Object>();
            String today = new java.text.SimpleDateFormat("yyyy-MM-dd", java.util.Locale.US).format(new java.util.Date());
            synchronized (store) {
                for (Map<String, Object> p : store.projects) {
                    if (call.userId != null && inProject(p, call.userId)) {
                        Map<String, Object> row = new LinkedHashMap<String, Object>();
                        row.put("projectId", p.get("projectId"));
                        row.put("projectName", p.get("projectName"));
                        row.put("type", today.compareTo((String) p.get("endDate")) > 0 ? "2" : "1");
                        row.put("luancher", call.userId.equals(p.get("creatorId")) ? "0" : "1");
                        out.add(row);
                    }
                }
            }
            return call.userId == null ? StubServer.fail("-1", "未登录") : StubServer.ok("data", out);
        });
        s.on(P + "mobile/project/delete", call -> {
            synchronized (store) {
                for (Map<String, Object> p : store.projects) {
                    if (p.get("projectId").equals(call.p("projectId", ""))) {
                        if (!p.get("creatorId").equals(call.userId)) {
                            return StubServer.fail("-1", "只有发起人可以删除项目");
                        }
                        store.projects.remove(p);
                        store.invitations.removeIf(inv -> p.get("projectId").equals(inv.get("projectId")));
                        return StubServer.ok();
                    }
                }
            }
            return StubServer.fail("-1", "项目不存在");
        });
        // My invitations (a project I am invited to or launched), on one day when "date" is given.
        s.on(P + "mobile/inviteInfo/list", call -> {
            String date = call.p("date", "");
            List<Object> out = new ArrayList<Object>();
            synchronized (store) {
                for (Map<String, Object> p : store.projects) {
                    if (call.userId == null || !inProject(p, call.userId) || !date.isEmpty()
                            && (date.compareTo((String) p.get("startDate")) < 0 || date.compareTo((String) p.get("endDate")) > 0)) {
                        continue;
                    }
                    List<Object> refused = new ArrayList<Object>();
                    for (Map<String, Object> inv : store.invitations) {
                        if (p.get("projectId").equals(inv.get("projectId")) && "refused".equals(inv.get("state"))) {
                            Map<String, Object> r = new LinkedHashMap<String, Object>();
                            r.put("name", TaskApi.nameOf(store, (String) inv.get("userId")));
                            r.put("reason", inv.get("reason"));
                            refused.add(r);
                        }
                    }
                    Map<String, Object> row = new LinkedHashMap<String, Object>();
                    row.put("title", p.get("projectName"));
                    row.put("inviteTime", p.get("startDate") + " ~ " + p.get("endDate"));
                    row.put("refuseList", refused);
                    out.add(row);
                }
            }
            return call.userId == null ? StubServer.fail("-1", "未登录") : StubServer.ok("data", out);
        });
        s.on(P + "mobile/product/types", call -> {
            List<Object> out = new ArrayList<Object>();
            List<Object> seen = new ArrayList<Object>();
            for (Map<String, Object> p : store.products) {
                if (!seen.contains(p.get("type"))) {
                    seen.add(p.get("type"));
                    Map<String, Object> row = new LinkedHashMap<String, Object>();
                    row.put("type", ((Number) p.get("type")).intValue());
                    row.put("name", p.get("typeName"));
                    out.add(row);
                }
            }
            return StubServer.ok("data", out);
        });
        s.on(P + "mobile/product/list", call -> {
            List<Object> out = new ArrayList<Object>();
            for (Map<String, Object> p : store.products) {
                if (String.valueOf(((Number) p.get("type")).intValue()).equals(call.p("type", ""))) {
                    Map<String, Object> row = new LinkedHashMap<String, Object>();
                    row.put("name", p.get("name"));
                    row.put("url", s.base() + p.get("url"));
                    out.add(row);
                }
            }
            return StubServer.ok("data", out);
        });
        s.on(P + "mobile/branch/list", call -> StubServer.ok("data", store.branches));

        // SMS codes: a new one per request, kept in Store.smsCodes and used once.
        s.on("/co/register/sendPhoneCode.ajax", call -> {
            String phone = call.p("phoneNum", "").trim();
            return byPhone(store, phone) != null ? StubServer.fail("-1", "该手机号已注册") : sendCode(store, phone);
        });
        s.on("/co/findpassword/sendPhoneVerification", call -> {
            String phone = call.p("phoneNum", "").trim();
            return byPhone(store, phone) == null ? StubServer.fail("-1", "该手机号未注册") : sendCode(store, phone);
        });
        s.on("/co/findpassword/phone/reset", call -> {
            String phone = call.p("phoneNum", "").trim();
            String pwd = Credentials.decode(call.p("newpwd", ""));
            Map<String, Object> user = byPhone(store, phone);
            if (user == null || !useCode(store, phone, call.p("phoneVification", ""))) {
                return StubServer.fail("-1", user == null ? "该手机号未注册" : "验证码错误");
            }
            if (pwd.isEmpty() || !pwd.equals(Credentials.decode(call.p("repeatpwd", "")))) {
                return StubServer.fail("-1", "两次输入的密码不一致");
            }
            user.put("password", pwd);
            return StubServer.ok();
        });
        s.on("/co/register/new_reg/outside", call -> {
            String phone = call.p("userId", "").trim();
            String orgNo = call.p("orgNoNew", call.p("orgNoOld", "")).trim();
            String orgName = call.p("orgName", "").trim();
            String pwd = Credentials.decode(call.p("userPwd", ""));
            if (byPhone(store, phone) != null || store.users.containsKey(phone)) {
                return StubServer.fail("-1", "该手机号已注册");
            }
            if (!useCode(store, phone, call.p("verificationCode", ""))) {
                return StubServer.fail("-1", "验证码错误");
            }
            if (orgNo.isEmpty() || orgName.isEmpty() || pwd.isEmpty()) {
                return StubServer.fail("-1", "注册信息不完整");
            }
            synchronized (store) {
                String orgId = null;
                for (Map.Entry<String, Map<String, Object>> e : store.orgs.entrySet()) {
                    orgId = orgNo.equals(e.getValue().get("orgNo")) ? e.getKey() : orgId;
                }
                String role = orgId == null ? "3" : "4";
                if (orgId == null) {
                    // A new company is served by the staff.
                    List<String> staff = new ArrayList<String>();
                    for (Map.Entry<String, Map<String, Object>> e : store.pinganUsers.entrySet()) {
                        if ("1".equals(e.getValue().get("role"))) {
                            staff.add(e.getKey());
                        }
                    }
                    Map<String, Object> org = new LinkedHashMap<String, Object>();
                    org.put("orgName", orgName);
                    org.put("orgNo", orgNo);
                    org.put("productMgrs", staff);
                    org.put("groupId", "");
                    orgId = store.nextId("org"); // seed.json's organisations are o<n>: a new one never takes their ids
                    store.orgs.put(orgId, org);
                }
                Map<String, Object> user = new LinkedHashMap<String, Object>();
                user.put("userId", phone);
                user.put("userName", call.p("userName", phone));
                user.put("password", pwd);
                user.put("name", phone);
                user.put("mobilephone", phone);
                user.put("deptId", "");
                store.users.put(phone, user);
                Map<String, Object> pa = new LinkedHashMap<String, Object>();
                pa.put("role", role);
                pa.put("orgId", orgId);
                pa.put("firstLogin", "0");
                pa.put("customerMgr", "");
                store.pinganUsers.put(phone, pa);
            }
            return StubServer.ok();
        });
    }

    @SuppressWarnings("unchecked")
    private static boolean inProject(Map<String, Object> p, String userId) {
        return userId.equals(p.get("creatorId")) || ((List<String>) p.get("players")).contains(userId)
                || ((List<String>) p.get("reporters")).contains(userId);
    }

    private static Map<String, Object> orgOf(Store store, String userId) {
        Map<String, Object> me = userId == null ? null : store.pinganUsers.get(userId);
        return me == null ? null : store.orgs.get(me.get("orgId"));
    }

    private static Map<String, Object> byPhone(Store store, String phone) {
        for (Map<String, Object> u : store.users.values()) {
            if (!phone.isEmpty() && (phone.equals(u.get("mobilephone")) || phone.equals(u.get("userName")))) {
                return u;
            }
        }
        return null;
    }

    /**
     * The code is only kept in smsCodes, and nothing here sends a text message to the phone.
     */
    private static Map<String, Object> sendCode(Store store, String phone) {
        if (!phone.matches("1\\d{10}")) {
            return StubServer.fail("-1", "手机号码有误");
        }
        store.smsCodes.put(phone, String.format("%06d", RANDOM.nextInt(1000000)));
        return StubServer.ok();
    }

    private static boolean useCode(Store store, String phone, String code) {
        return !code.isEmpty() && store.smsCodes.remove(phone, code.trim());
    }
}
