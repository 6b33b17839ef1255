/*
 * Stores and reads recent contacts in the recent_contacts_db table, with one row for each userId.
 * Every method is static and works on the single shared SnapApplication.sqLiteDatabase handle, so
 * closeDB affects all of them. The upsert paths call userIsExist first and then choose update or
 * insert. The list-based insert also calls queryUnreadCount before writing, so the stored unread
 * count grows on each call. Reads come back newest lastMsgTime first and are mapped into
 * RecentContactsEntity objects.
 */
package com.neusoft.nmaf.im.db;

import android.content.ContentValues;

import com.neusoft.nmaf.db.entity.NMafHashMap;
import com.neusoft.nmaf.im.beans.ReceivedMessageBodyBean;
import com.neusoft.nmaf.im.beans.db.RecentContactsEntity;
import com.neusoft.snap.SnapApplication;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class DbContactsHelper {

    // * 表名
    private static final String TABLE_NAME = "recent_contacts_db";

    /**
     * 根据传入参数插入一条记录
     *
     * @return true：插入成功；false：插入失败
     */
    public static boolean insert(ContentValues cv) {
        // The whole row comes from cv, and the result is the boolean that the shared database
        // wrapper reports.
        return SnapApplication.sqLiteDatabase.insert(TABLE_NAME, null, cv);
    }

    /**
     * 更新recent表
     */
    public static boolean update(ContentValues cv, String[] userId) {
        // The single userId element is bound to the one placeholder, and every row with that
        // userId is updated.
        return SnapApplication.sqLiteDatabase.update(TABLE_NAME, cv, "userId = ?", userId);
    }

    /**
     * 根据传入参数删除记录
     *
     * @param userId(删除条件对应的具体的条件值)
     * @return true：删除成功；false：删除失败
     */
    public static boolean delete(String[] userId) {
        // Removes every row whose userId equals the single bound value.
        return SnapApplication.sqLiteDatabase.delete(TABLE_NAME, "userId = ?", userId);
    }

    /**
     * 根据传入参数更新某一条记录
     *
     * @param userId(条件对应的具体的条件值)
     */
    public static boolean update(String userId, ContentValues cv) {
        return SnapApplication.sqLiteDatabase.update(TABLE_NAME, cv, "userId = ?", new String[]{userId});
    }

    /**
     * 根据传入参数更新某一条记录
     */
    public static boolean updade(ReceivedMessageBodyBean bean) {
        // Only lastMsg, lastMsgTime and msgType change, while name, avatar and unreadCount keep
        // their stored values. The row is matched by the sender's id.
        ContentValues cv = new ContentValues();
        cv.put("lastMsg", bean.getMessage().getMsg());
        cv.put("lastMsgTime", bean.getTime());
        cv.put("msgType", getMessageType(bean));
        return SnapApplication.sqLiteDatabase.update(TABLE_NAME, cv, "userId = ?", new String[]{bean.getSender()});
    }

    /**
     * Returns at most 20 contacts, newest first. The result is an empty list, never null, when the
     * query yields null or no rows.
     */
    public static List<RecentContactsEntity> getRencentContacts() {

        // *从数据库中查询出最近联系人数据
        List<NMafHashMap<String>> list = SnapApplication.sqLiteDatabase.query(TABLE_NAME, false, null, null, null, null, null,
                "lastMsgTime DESC", "20");

        List<RecentContactsEntity> doList = new ArrayList<RecentContactsEntity>();

        // *对查询到的数据进行类型转换
        if (list != null) {

            for (NMafHashMap<String> map : list) {

                RecentContactsEntity entity = new RecentContactsEntity();
                entity.setUserId(map.getString("userId"));
                entity.setName(map.getString("name"));
                entity.setAvatar(map.getString("avatar"));
                entity.setAvatarDiskPath(map.getString("avatarDiskPath"));
                entity.setDeptName(map.getString("deptName"));
                entity.setPosition(map.getString("position"));
                entity.setUnreadCount(map.getInt("unreadCount"));
                entity.setLastMsg(map.getString("lastMsg"));
                entity.setLastMsgTime(map.getLong("lastMsgTime"));
                entity.setMsgType(map.getString("msgType"));

                doList.add(entity);
            }
        }

        return doList;
    }

    /**
     * 按名称模糊查询最近联系人
     */
    public static List<RecentContactsEntity> getSearchContacts(String keywords) {

        // *从数据库中查询出名称匹配的最近联系人数据
        List<NMafHashMap<String>> list = SnapApplication.sqLiteDatabase.query(TABLE_NAME, false, null, "name like ?",
                new String[]{"%" + keywords + "%"}, null, null, "lastMsgTime DESC", null);

        // The search wraps keywords in % on both sides and binds it as a parameter, so "li"
        // matches any name containing li. Unlike getRencentContacts, the result has no row cap. A
        // null keywords becomes the text "null" through string concatenation.
        List<RecentContactsEntity> doList = new ArrayList<RecentContactsEntity>();

        // *对查询到的数据进行类型转换
        if (list != null) {

            for (NMafHashMap<String> map : list) {

                RecentContactsEntity entity = new RecentContactsEntity();
                entity.setUserId(map.getString("userId"));
                entity.setName(map.getString("name"));
                entity.setAvatar(map.getString("avatar"));
                entity.setAvatarDiskPath(map.getString("avatarDiskPath"));
                entity.setDeptName(map.getString("deptName"));
                entity.setPosition(map.getString("position"));
                entity.setUnreadCount(map.getInt("unreadCount"));
                entity.setLastMsg(map.getString("lastMsg"));
                entity.setLastMsgTime(map.getLong("lastMsgTime"));
                entity.setMsgType(map.getString("msgType"));

                doList.add(entity);
            }
        }

        return doList;
    }

    /**
     * 格式化时间
     */
    public static long formatTime(String time) {

        // now starts as the current time, so a null or badly formatted string falls through the
        // catch and returns the current epoch milliseconds instead of throwing.
        Date now = new Date();
        // 日期+时间格式化
        SimpleDateFormat formatterDateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            // The text is read in the device's default time zone.
            now = formatterDateTime.parse(time);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return now.getTime();
    }

    /**
     * 关闭数据库
     */
    public static void closeDB() {
        SnapApplication.sqLiteDatabase.close();
    }

    /**
     * Upserts one row per body, keyed by getId(). unreadCount becomes the new count plus the
     * stored one: with 3 stored and getNewMsgCtr() of 2, the row gets 5. lastMsg and msgType are
     * cleared, and lastMsgTime is set to now.
     */
    public static void insert(List<ReceivedMessageBodyBean> datas) {

        for (int i = 0; i < datas.size(); i++) {

            ContentValues cv = new ContentValues();

            cv.put("userId", datas.get(i).getId());
            cv.put("name", datas.get(i).getName());
            cv.put("avatar", datas.get(i).getAvatar());
            // The disk path is derived from the name, so a name of "Li" gives "/SnapCache/tx/Li".
            cv.put("avatarDiskPath", "/SnapCache/tx/" + datas.get(i).getName());
            cv.put("deptName", datas.get(i).getDept());
            cv.put("position", "");

            int newMsgCount = datas.get(i).getNewMsgCtr();

            // The stored count must be read before the upsert overwrites it. A missing row
            // contributes 0.
            cv.put("unreadCount", newMsgCount + DbContactsHelper.queryUnreadCount(datas.get(i).getId()));

            cv.put("lastMsg", "");
            cv.put("lastMsgTime", Calendar.getInstance().getTimeInMillis());
            cv.put("msgType", "");

            // userIsExist also reports true when the query returns null, and in that case update
            // runs instead of insert.
            if (userIsExist(datas.get(i).getId())) {
                update(datas.get(i).getId(), cv);

            } else {
                insert(cv);
            }
        }
    }

    /**
     * Resets the contact's unread counter to 0 and returns the database result.
     */
    public static boolean updateMsgUnreadCount(String id) {

        ContentValues cv = new ContentValues();

        cv.put("unreadCount", 0);

        return SnapApplication.sqLiteDatabase.update(TABLE_NAME, cv, "userId = ?", new String[]{id});
    }

    /**
     * Only the last returned row decides the result: it is true when that row's lastMsg is exactly
     * the empty string. It is false when no row matches or the value is anything else.
     */
    public static boolean msgIsNull(String id) {
        boolean flag = false;
        ArrayList<NMafHashMap<String>> result = SnapApplication.sqLiteDatabase.query(TABLE_NAME, new String[]{"lastMsg"},
                "userId = ?", new String[]{id}, null, null, null);
        for (int i = 0; i < result.size(); i++) {
            if (("").equals(result.get(i).getString("lastMsg"))) {
                flag = true;
            } else {
                flag = false;
            }
        }
        return flag;
    }

    /**
     * Returns the last matching row's lastMsgTime, or 0 when no row has this id.
     */
    public static long queryTime(String id) {
        long msgTime = 0;
        ArrayList<NMafHashMap<String>> res = SnapApplication.sqLiteDatabase.query(TABLE_NAME,
                new String[]{"lastMsgTime"}, "userId = ?", new String[]{id}, null, null, null);

        for (int i = 0; i < res.size(); i++) {
            msgTime = res.get(i).getLong("lastMsgTime");
        }
        return msgTime;
    }

    /**
     * Returns the stored count for this id, or 0 when no row exists.
     */
    public static int queryUnreadCount(String id) {
        int unreadCount = 0;
        ArrayList<NMafHashMap<String>> res = SnapApplication.sqLiteDatabase.query(TABLE_NAME,
                new String[]{"unreadCount"}, "userId = ?", new String[]{id}, null, null, null);

        for (int i = 0; i < res.size(); i++) {
            unreadCount = res.get(i).getInt("unreadCount");
        }
        return unreadCount;
    }

    /**
     * Unlike the list version, this upsert replaces unreadCount with getNewMsgCtr() instead of
     * adding to it. It also stores the message text and derived type, and sets lastMsgTime to now.
     */
    public static void insert(ReceivedMessageBodyBean body) {
        ContentValues cv = new ContentValues();

        cv.put("userId", body.getId());
        cv.put("name", body.getName());
        cv.put("avatar", body.getAvatar());
        cv.put("avatarDiskPath", "/SnapCache/tx/" + body.getName());
        cv.put("deptName", body.getDept());
        cv.put("position", "");
        cv.put("unreadCount", body.getNewMsgCtr());
        cv.put("lastMsg", body.getMessage().getMsg());
        cv.put("lastMsgTime", Calendar.getInstance().getTimeInMillis());
        cv.put("msgType", getMessageType(body));

        if (userIsExist(body.getId())) {
            update(body.getId(), cv);
        } else {
            insert(cv);
        }
    }

    /**
     * The file bean's id decides the type: an empty id means "text", a from value of "image" means
     * "image", and anything else means "file". A null message, file bean, id or from value throws
     * NullPointerException.
     */
    public static String getMessageType(ReceivedMessageBodyBean bean) {
        String msgType;
        if (bean.getMessage().getFmfb().getId().equals("")) {
            msgType = "text";
        } else if (bean.getMessage().getFmfb().getFrom().equals("image")) {
            msgType = "image";
        } else {
            msgType = "file";
        }
        return msgType;
    }

    // ---------------------------------工具方法——检查user是否存在（start）---------------------------------
    public static boolean userIsExist(String fellowName) {
        // The argument is matched against the userId column. Only a non-null, empty result counts
        // as absent.
        boolean isExist = false;
        ArrayList<NMafHashMap<String>> result = SnapApplication.sqLiteDatabase.query(TABLE_NAME, new String[]{"userId"},
                "userId = ?", new String[]{fellowName}, null, null, null);
        if (result != null && result.size() == 0) {
            isExist = false;
        } else {
            isExist = true;
        }
        return isExist;
    }
    //---------------------------------工具方法——检查user是否存在（end）---------------------------------
}
