/*
 * Keeps the user's group list in step between the IM server and a local key-value store.
 * getListAll asks for the list over the STOMP connection with a one-shot handler and rewrites the
 * stored JSON array, carrying over each group's notifyStatus. createTalkGroup and
 * addTalkGroupMembers are HTTP posts whose JSON code becomes a success or error callback through
 * UIEventManager. Every read-modify-write of the stored list holds the singleton's monitor, so
 * concurrent updates cannot drop each other's changes.
 */
package com.neusoft.nmaf.im;

import android.text.TextUtils;

import com.neusoft.nmaf.im.beans.ReceivedMessageBean;
import com.neusoft.nmaf.im.beans.ReceivedMessageBodyBean;
import com.neusoft.nmaf.im.constant.UrlConstant;
import com.neusoft.nmaf.im.ui.event.UIEventManager;
import com.neusoft.nmaf.network.http.JsonHttpResponseHandler;
import com.neusoft.nmaf.network.http.RequestParams;
import com.neusoft.nmaf.utils.MyKeyValuesStore;
import com.neusoft.snap.utils.MyJsonUtils;
import com.neusoft.snap.vo.ContactsInfoVO;
import com.neusoft.snap.vo.TalkGroupVO;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 群（讨论组）管理：取群列表、建群、加人，以及本地群文件（talkgroupdata 的 list，
 * TalkGroupVO 的 JSON 数组，notifyStatus 为 "0" 表示消息免打扰，ImProvider 据此不提醒）。
 * <p>
 * 服务器接口：POST {im}api/group/create（creatorId、ids 逗号分隔、type，
 * 不带 groupName 时服务器以成员名字用“、”连接、创建者在前命名）回 {code:"0", data:{discussionGroupId,
 * discussionGroupName}}；POST {im}api/group/member/add（groupId、ids）回 {code:"0"}。
 */
public class SnapTalkGroupManager {

    /**
     * The whole list is saved as a single JSON array string under this store and key.
     */
    private static final String STORE_NAME = "talkgroupdata";
    private static final String KEY_LIST = "list";

    private static SnapTalkGroupManager instance;

    private SnapTalkGroupManager() {
    }

    /**
     * Created lazily under the class lock, so all callers share one instance and therefore one
     * monitor guarding the stored list.
     */
    public static synchronized SnapTalkGroupManager getInstance() {
        if (instance == null) {
            instance = new SnapTalkGroupManager();
        }
        return instance;
    }

    /**
     * 经 IM 取我的群列表并存入本地群文件（保留已有的免打扰设置），成功时回调 Map{"list": List<TalkGroupVO>}
     */
    public void getListAll(final SnapCallBack callBack) {
        final ImProvider provider = ImProvider.getInstance();
        // Fails at once with code -1 rather than subscribing on a dead connection, where no reply
        // would arrive.
        if (!provider.isWebSocketConnected()) {
            UIEventManager.getInstance().sendErrorCallBack(callBack, -1, "IM未连接");
            return;
        }
        final String topic = Constant.Topic.GET_GROUP_LIST.getTopicStr();
        // Subscribing to this request destination makes the server answer once on the same
        // destination.
        provider.subscribe(topic, new IMessageHandler() {
            @Override
            public String unSub() {
                return topic;
            }

            @Override
            public void handlMessage(String message) {
            }

            @Override
            public void handlMessage(ReceivedMessageBean message) {
                // Dispatch may hand this handler messages whose destination is only contained in
                // its key, so anything other than an exact match is ignored.
                if (!topic.equals(message.getDestination())) {
                    return;
                }
                // Removed on the first matching reply, so a later reply neither rewrites the store
                // nor calls back a second time.
                provider.removeHandler(this);

                List<TalkGroupVO> list = new ArrayList<TalkGroupVO>();
                // Locks the manager, not the handler, so this rewrite cannot interleave with
                // changeGroupNotifyState or addNewTalkGroupToFile.
                synchronized (SnapTalkGroupManager.this) {
                    List<TalkGroupVO> stored = readGroups();
                    for (ReceivedMessageBodyBean bean : message.getData().getDatas()) {
                        TalkGroupVO vo = new TalkGroupVO();
                        vo.setId(bean.getId());
                        vo.setName(bean.getName());
                        vo.setCount(bean.getCount());
                        vo.setCreatorId(bean.getCreatorId());
                        // Only notifyStatus carries over, and the whole list is replaced: stored
                        // {A muted, B} with server reply {A, C} saves {A muted, C}.
                        TalkGroupVO old = findGroup(stored, bean.getId());
                        if (old != null) {
                            vo.setNotifyStatus(old.getNotifyStatus());
                        }
                        list.add(vo);
                    }
                    saveGroups(list);
                }

                Map<String, Object> data = new HashMap<String, Object>();
                data.put("list", list);
                // The callback is sent after the lock is released.
                UIEventManager.getInstance().sendSuccessCallBack(callBack, data);
            }
        });
    }

    /**
     * 建群，type 为 "1" 是普通群，其他是企业群；成功时回调 Map{groupId, groupName, creatorId}
     */
    public void createTalkGroup(List<ContactsInfoVO> members, String type, final SnapCallBack callBack) {
        // Kept so the success data can report the creator; the server's reply is not read for it.
        final String creatorId = UserProfileManager.getInstance().getCurrentUserId();
        RequestParams params = new RequestParams();
        params.put("creatorId", creatorId);
        // Duplicate members are sent once.
        params.put("ids", joinUserIds(members));
        params.put("type", type);
        ImHelper.getImHttpClient().post(UrlConstant.getImUrl() + "api/group/create", params,
                new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        JSONObject group = MyJsonUtils.getJSONObject(response, "data");
                        // A code other than "0", or no data object, is reported as -1 with the
                        // server's msg when it has one.
                        if (!"0".equals(MyJsonUtils.getString(response, "code")) || group == null) {
                            UIEventManager.getInstance().sendErrorCallBack(callBack, -1,
                                    MyJsonUtils.getString(response, "msg", "创建群组失败"));
                            return;
                        }
                        Map<String, Object> data = new HashMap<String, Object>();
                        // The server's discussionGroupId and discussionGroupName are handed on
                        // under shorter keys.
                        data.put("groupId", MyJsonUtils.getString(group, "discussionGroupId"));
                        data.put("groupName", MyJsonUtils.getString(group, "discussionGroupName"));
                        data.put("creatorId", creatorId);
                        UIEventManager.getInstance().sendSuccessCallBack(callBack, data);
                    }

                    @Override
                    public void onFailure(Throwable error, String content) {
                        // Transport failures use -2, keeping them apart from server-side refusals
                        // (-1).
                        UIEventManager.getInstance().sendErrorCallBack(callBack, -2, "创建群组失败");
                    }
                });
    }

    /** 把成员加入群 */
    public void addTalkGroupMembers(String groupId, List<ContactsInfoVO> members, final SnapCallBack callBack) {
        RequestParams params = new RequestParams();
        params.put("groupId", groupId);
        params.put("ids", joinUserIds(members));
        ImHelper.getImHttpClient().post(UrlConstant.getImUrl() + "api/group/member/add", params,
                new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        // Only code "0" counts as success, and the callback then gets null data.
                        if ("0".equals(MyJsonUtils.getString(response, "code"))) {
                            UIEventManager.getInstance().sendSuccessCallBack(callBack, null);
                        } else {
                            UIEventManager.getInstance().sendErrorCallBack(callBack, -1,
                                    MyJsonUtils.getString(response, "msg", "添加群成员失败"));
                        }
                    }

                    @Override
                    public void onFailure(Throwable error, String content) {
                        // Transport failures use -2, matching createTalkGroup.
                        UIEventManager.getInstance().sendErrorCallBack(callBack, -2, "添加群成员失败");
                    }
                });
    }

    /** 记下群的免打扰设置 */
    public synchronized void changeGroupNotifyState(String groupId, boolean noDisturb) {
        List<TalkGroupVO> list = readGroups();
        TalkGroupVO vo = findGroup(list, groupId);
        // A group not yet stored is added with only its id, so the setting survives until
        // getListAll fills in the rest.
        if (vo == null) {
            vo = new TalkGroupVO();
            vo.setId(groupId);
            list.add(vo);
        }
        // "0" means do not disturb and "1" means notify, the encoding getListAll carries over.
        vo.setNotifyStatus(noDisturb ? "0" : "1");
        saveGroups(list);
    }

    /** 把新加入的群记入本地群文件 */
    public synchronized void addNewTalkGroupToFile(ReceivedMessageBodyBean group) {
        List<TalkGroupVO> list = readGroups();
        // A group already stored is left untouched, which keeps its notifyStatus and ignores any
        // new name in the push.
        if (findGroup(list, group.getId()) != null) {
            return;
        }
        TalkGroupVO vo = new TalkGroupVO();
        vo.setId(group.getId());
        vo.setName(group.getName());
        vo.setCreatorId(group.getCreatorId());
        list.add(vo);
        saveGroups(list);
    }

    private static String joinUserIds(List<ContactsInfoVO> members) {
        // LinkedHashSet drops repeated ids while keeping first-seen order, so [u1, u2, u1] is sent
        // as "u1,u2".
        Set<String> ids = new LinkedHashSet<String>();
        for (ContactsInfoVO member : members) {
            ids.add(member.getUserId());
        }
        return TextUtils.join(",", ids);
    }

    private static TalkGroupVO findGroup(List<TalkGroupVO> list, String groupId) {
        for (TalkGroupVO vo : list) {
            // TextUtils.equals treats two nulls as equal, so a null id matches a stored entry
            // whose id is null.
            if (TextUtils.equals(vo.getId(), groupId)) {
                return vo;
            }
        }
        return null;
    }

    private static List<TalkGroupVO> readGroups() {
        String json = new MyKeyValuesStore(STORE_NAME, true).getString(KEY_LIST, "");
        // An empty value, or a parse that yields null, gives a new empty list, so callers can
        // always add to the result.
        List<TalkGroupVO> list = TextUtils.isEmpty(json) ? null : MyJsonUtils.fromJsonArray(json, TalkGroupVO.class);
        return list == null ? new ArrayList<TalkGroupVO>() : list;
    }

    private static void saveGroups(List<TalkGroupVO> list) {
        // commit writes synchronously; every caller holds the manager's lock.
        new MyKeyValuesStore(STORE_NAME, true).edit().putString(KEY_LIST, MyJsonUtils.toJsonStr(list)).commit();
    }
}
