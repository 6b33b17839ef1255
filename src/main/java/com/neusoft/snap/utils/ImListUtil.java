package com.neusoft.snap.utils;

import com.neusoft.nmaf.im.beans.ReceivedMessageBodyBean;
import com.neusoft.snap.SnapApplication;
import com.neusoft.snap.db.SnapDBManager;
import com.neusoft.snap.fragments.ImFragment;
import com.neusoft.snap.pingan.activity.ExpertActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * @ClassName: ImListUtil
 * @Description: TODO(联系人列表操作类)
 */
public class ImListUtil {

    /**
     * 通过最后一条消息的时间进行排序
     *
     * @return
     */
    public static List<Map.Entry<String, ReceivedMessageBodyBean>> sortContact(ConcurrentHashMap<String, ReceivedMessageBodyBean> map) {
        List<Map.Entry<String, ReceivedMessageBodyBean>> result = new ArrayList<Map.Entry<String, ReceivedMessageBodyBean>>(map.entrySet());

        // Entries of type "sysapp" and system work messages sort first. All others are ordered
        // newest first by time. No time order is applied among system entries.
        Collections.sort(result, new Comparator<Map.Entry<String, ReceivedMessageBodyBean>>() {
            public int compare(Map.Entry<String, ReceivedMessageBodyBean> object1, Map.Entry<String, ReceivedMessageBodyBean> object2) {
                if ("sysapp".equals(object1.getValue().getType()) || MessageUtil.isSystemWorkMsg(object1.getValue())) {
                    return -1;
                } else if ("sysapp".equals(object2.getValue().getType()) || MessageUtil.isSystemWorkMsg(object2.getValue())) {
                    return 1;

                }
                else {
                    // Comparing object2 to object1 gives descending order. getTime must be
                    // non-null for every non-system entry.
                    return object2.getValue().getTime().compareTo(object1.getValue().getTime());
                }
            }
        });

        return result;
    }

    /**
     * 判断列表中是否含有ReceivedMessageBodyBean数据，有则返回该数据
     *
     * @return
     */
    public static ReceivedMessageBodyBean isExist(String type, String user, ConcurrentHashMap<String, ReceivedMessageBodyBean> map) {
        // Contact keys are the user id followed by the type, e.g. "u1" + "user" gives "u1user".
        // Group entries are keyed by group id alone, as in isExistGroup.
        String key = user + type;
        if (map.containsKey(key)) {
            return map.get(key);
        } else {
            return null;
        }
    }


    /**
     * 判断列表中是否含有ReceivedMessageBodyBean数据，有则返回该数据
     *
     * @return
     */
    public static ReceivedMessageBodyBean isExistGroup(String groupId, ConcurrentHashMap<String, ReceivedMessageBodyBean> map) {
        String key = groupId;
        if (map.containsKey(key)) {
            return map.get(key);
        } else {
            return null;
        }
    }

    /**
     * 清除未读消息数
     */
    public static void setRecentMsgAllReadIfExist(String targetUserId, String targetType) {
        // The stored unread count is reset first, even when no in-memory entry exists.
        SnapDBManager.getInstance(SnapApplication.getApplication()).resetUnreadForRecent(targetUserId, targetType);
        ReceivedMessageBodyBean data = null;
        ConcurrentHashMap<String, ReceivedMessageBodyBean> map = ImFragment.getContactsMap();
        // Falls back to the map held by ExpertActivity when ImFragment has none.
        if(map == null){
            map = ExpertActivity.getContactsMap();
        }
        String key = targetUserId + targetType;
        if (map.containsKey(key)) {
            data = map.get(key);
        }
        if (data != null) {
            data.setNewMsgCtr(0);
            // The list is refreshed only when an in-memory entry was actually changed.
            ImFragment.resetListStatic();
        }
    }

    /**
     * Returns the first match, or "" if none matches. getId must be non-null for every entry.
     */
    public static String getGroupName(String groupId, List<ReceivedMessageBodyBean> mList) {
        String result = "";
        for (ReceivedMessageBodyBean data : mList) {
            if (data.getId().equals(groupId)) {
                result = data.getName();
                break;
            }
        }
        return result;
    }

    public static String getGroupCreaterId(String groupId, List<ReceivedMessageBodyBean> mList) {
        String result = "";
        for (ReceivedMessageBodyBean data : mList) {
            if (data.getId().equals(groupId)) {
                result = data.getCreatorId();
                break;
            }
        }
        return result;
    }


    /**
     * An empty map gives 0. A null counter on any entry throws NullPointerException on unboxing.
     */
    public static Integer getAllUnread(ConcurrentHashMap<String, ReceivedMessageBodyBean> contactMap) {

        Integer result = 0;

        for (ReceivedMessageBodyBean data : contactMap.values()) {
            Integer unread = data.getNewMsgCtr();
            result += unread;
        }
        return result;
    }

    public static Integer getPersonUnread(String userId, ConcurrentHashMap<String, ReceivedMessageBodyBean> contactMap) {
        Integer result = 0;
        // Uses the same "<id>user" key form as isExist(type "user").
        String key = userId + "user";
        if (contactMap.containsKey(key)) {
            result = contactMap.get(key).getNewMsgCtr();
        }
        return result;
    }

    /**
     * Returns 0 when the user is not in the list. The first match wins, and getUserId must be
     * non-null for every entry passed over.
     */
    public static Integer getOnline(String userId, List<ReceivedMessageBodyBean> mList) {
        Integer result = 0;
        for (ReceivedMessageBodyBean data : mList) {
            String id = data.getUserId();
            Integer online = data.getOnline();
            if (id.equals(userId)) {
                result = online;
                break;
            }
        }
        return result;
    }

    public static String getAvatar(String userId, List<ReceivedMessageBodyBean> mList) {
        String result = "";
        for (ReceivedMessageBodyBean data : mList) {
            String id = data.getUserId();
            String avatar = data.getAvatar();
            if (id.equals(userId)) {
                result = avatar;
                break;
            }
        }
        return result;
    }

    public static void removeGroup(String groupId, List<ReceivedMessageBodyBean> mList) {
        // Locking on the list itself guards the iteration against other code that also
        // synchronizes on this list. Only the first entry with a matching id is removed.
        synchronized (mList) {
            List<ReceivedMessageBodyBean> remove = new ArrayList<ReceivedMessageBodyBean>();
            for (ReceivedMessageBodyBean data : mList) {
                String gId = data.getId();
                if (groupId.equals(gId)) {
                    remove.add(data);
                    break;
                }
            }
            mList.removeAll(remove);
        }
    }
}
