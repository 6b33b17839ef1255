/*
 * Gives access to the contact table by delegating to the SnapDBManager singleton. Only the
 * single-row add opens the database itself, and it pairs openDatabase with closeDatabase in a
 * finally block so the manager's count is restored even when the write fails.
 */
package com.neusoft.snap.db.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.neusoft.snap.db.SnapDBManager;
import com.neusoft.snap.vo.ContactsInfoVO;

import java.util.List;

/**
 * 通讯录（contact 表）的增删改查<br>
 * Goes through SnapDBManager, which shares the contact table and counts its opens, so every call
 * here releases the handle it takes.
 */
public class ContactsDao {

    private static final String TAG = "ContactsDao";

    private Context mContext;

    public ContactsDao(Context context) {
        mContext = context;
    }

    private SnapDBManager getManager() {
        return SnapDBManager.getInstance(mContext);
    }

    /**
     * 所有联系人
     */
    public List<ContactsInfoVO> getAllContacts() {
        return getManager().getAllContacts();
    }

    /**
     * 按用户id取联系人，没有则返回null
     */
    public ContactsInfoVO getContactsInfoVO(String userId) {
        return getManager().getContactsInfoVO(userId);
    }

    /**
     * 批量新增（已存在的记录被替换）
     */
    public void add(List<ContactsInfoVO> contacts) {
        getManager().batchAddContacts(contacts);
    }

    /**
     * 单条新增（已存在的记录被替换）。头像按用户id取，表中不保存 avatarUrl。
     */
    public synchronized void add(String userId, String userName, String relation, String pos,
                                 String mobilephone, String gender, String email, String deptInfos,
                                 String avatarUrl, String sortLetters) {
        // synchronized locks this ContactsDao instance, so it orders only the adds made through
        // the same instance.
        SnapDBManager manager = getManager();
        SQLiteDatabase db = manager.openDatabase();
        try {
            // A null or closed database skips the write, and closeDatabase still runs in the
            // finally block.
            if (db != null && db.isOpen()) {
                // SQLite REPLACE deletes any existing row with the same userid before inserting.
                // Columns not listed here, such as name or telephone, therefore become NULL, and
                // the row gets a new id.
                db.execSQL("replace into contact (userid, username, relation, pos, mobilephone, "
                                + "gender, email, deptInfos, sortletter) values (?,?,?,?,?,?,?,?,?)",
                        new Object[]{userId, userName, relation, pos, mobilephone, gender, email,
                                deptInfos, sortLetters});
            }
        } catch (Exception e) {
            // Failures are logged and swallowed, so the caller gets no sign that the contact was
            // not saved.
            Log.e(TAG, "保存联系人异常", e);
        } finally {
            manager.closeDatabase();
        }
    }

    /**
     * 更新与该用户的关系
     */
    public void update(String relation, String userId) {
        getManager().updateContactRelation(relation, userId);
    }

    /**
     * 清空通讯录
     */
    public void deleteAll() {
        getManager().deleteAllFriends();
    }

    /**
     * Nothing stays open between calls, so there is nothing to close.
     */
    public void close() {
    }
}
