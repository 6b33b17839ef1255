/*
 * Stores the group list of the mygroup table and reads it back. add writes a batch in one
 * transaction, updateGroupInfo changes one group's memberState, deleteAll empties the table, and
 * getAllGroups reads every row while refilling the three lists that the getters hand out. Each of
 * the four database methods opens the database through the shared SnapDBManager and closes it in a
 * finally block, so every open is paired with a close even when the database is not open or a
 * statement throws. These four methods are synchronized on the DAO, so a read that refills the
 * lists cannot overlap a write on the same instance.
 */
package com.neusoft.snap.db.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.neusoft.nmaf.im.UserProfileManager;
import com.neusoft.snap.db.SnapDBManager;
import com.neusoft.snap.vo.GroupsInfoVO;

import java.util.ArrayList;
import java.util.List;

/**
 * 群组数据（mygroup 表）的增删改查<br>
 * getAllGroups sorts the rows into the admin, member and other lists the same way GroupsResponse
 * sorts a server reply.
 */
public class GroupsDao {

    private static final String TAG = "GroupsDao";

    /**
     * Filled only by getAllGroups. The getters return these same list objects, so the lists are
     * empty until the first read and are cleared and refilled by each later one.
     */
    private List<GroupsInfoVO> mAdminGroups = new ArrayList<GroupsInfoVO>();
    private List<GroupsInfoVO> mMemberGroups = new ArrayList<GroupsInfoVO>();
    private List<GroupsInfoVO> mOtherGroups = new ArrayList<GroupsInfoVO>();

    private Context mContext;

    public GroupsDao(Context context) {
        mContext = context;
    }

    public List<GroupsInfoVO> getmAdminGroups() {
        return mAdminGroups;
    }

    public List<GroupsInfoVO> getmMemberGroups() {
        return mMemberGroups;
    }

    public List<GroupsInfoVO> getmOtherGroups() {
        return mOtherGroups;
    }

    /**
     * 批量新增（已存在的记录被替换）
     */
    public synchronized void add(List<GroupsInfoVO> groups) {
        SnapDBManager manager = SnapDBManager.getInstance(mContext);
        SQLiteDatabase db = manager.openDatabase();
        // Errors are logged in the catch below and not rethrown, so the method returns normally
        // whether or not the rows were saved.
        try {
            if (db != null && db.isOpen()) {
                db.beginTransaction();
                try {
                    for (GroupsInfoVO group : groups) {
                        // "replace into" deletes any row that clashes on a unique key before
                        // inserting, so saving a group again overwrites the stored copy instead of
                        // failing.
                        db.execSQL("replace into mygroup (groupId, name, groupSmallLogo, description, "
                                        + "owner, publicity, adminState, memberState, followState, applyState) "
                                        + "values (?,?,?,?,?,?,?,?,?,?)",
                                new Object[]{group.getGroupId(), group.getName(),
                                        group.getGroupSmallLogo(), group.getDescription(),
                                        group.getOwner(), group.getPublicity(), group.getAdminState(),
                                        group.getMemberState(), group.getFollowState(),
                                        group.getApplyState()});
                    }
                    // Without this mark endTransaction rolls back, so if any row throws, none of
                    // the batch is kept.
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "保存群组异常", e);
        } finally {
            // Runs even when openDatabase gave no open database, which keeps each open paired with
            // a close.
            manager.closeDatabase();
        }
    }

    /**
     * 所有群组；同时重新填充管理、加入、其他三个列表
     */
    public synchronized List<GroupsInfoVO> getAllGroups() {
        List<GroupsInfoVO> groups = new ArrayList<GroupsInfoVO>();
        // Clearing first makes the lists reflect only this read. If the query throws partway, they
        // and the returned list hold just the rows read before the error.
        mAdminGroups.clear();
        mMemberGroups.clear();
        mOtherGroups.clear();
        SnapDBManager manager = SnapDBManager.getInstance(mContext);
        SQLiteDatabase db = manager.openDatabase();
        Cursor cursor = null;
        try {
            if (db != null && db.isOpen()) {
                String currentUserId = UserProfileManager.getInstance().getCurrentUserId();
                cursor = db.rawQuery("select groupId, name, groupSmallLogo, description, owner, "
                        + "publicity, adminState, memberState, followState, applyState from mygroup", null);
                while (cursor.moveToNext()) {
                    GroupsInfoVO group = new GroupsInfoVO();
                    group.setGroupId(cursor.getString(0));
                    group.setName(cursor.getString(1));
                    group.setGroupSmallLogo(cursor.getString(2));
                    group.setDescription(cursor.getString(3));
                    group.setOwner(cursor.getString(4));
                    group.setPublicity(cursor.getString(5));
                    group.setAdminState(cursor.getString(6));
                    group.setMemberState(cursor.getString(7));
                    group.setFollowState(cursor.getString(8));
                    group.setApplyState(cursor.getString(9));
                    // Each row goes into exactly one list. Admin wins if adminState is "true" or
                    // the owner is the current user, so a row with adminState "false" but owned by
                    // the current user is an admin group. Otherwise memberState "true" makes it a
                    // member group, and anything else, including null, lands in the other list.
                    if ("true".equals(group.getAdminState())
                            || (currentUserId != null && currentUserId.equals(group.getOwner()))) {
                        mAdminGroups.add(group);
                    } else if ("true".equals(group.getMemberState())) {
                        mMemberGroups.add(group);
                    } else {
                        mOtherGroups.add(group);
                    }
                    groups.add(group);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "获取群组异常", e);
        } finally {
            // The cursor stays null when the database was not open, hence the check.
            if (cursor != null) {
                cursor.close();
            }
            manager.closeDatabase();
        }
        return groups;
    }

    /**
     * 更新我是否为该群成员（"true"/"false"）
     */
    public synchronized void updateGroupInfo(String groupId, String memberState) {
        SnapDBManager manager = SnapDBManager.getInstance(mContext);
        SQLiteDatabase db = manager.openDatabase();
        try {
            if (db != null && db.isOpen()) {
                // If no row has this groupId, nothing changes and no error is raised; memberState
                // is stored exactly as given.
                db.execSQL("update mygroup set memberState=? where groupId=?",
                        new Object[]{memberState, groupId});
            }
        } catch (Exception e) {
            Log.e(TAG, "更新群组异常", e);
        } finally {
            manager.closeDatabase();
        }
    }

    /**
     * 清空群组数据
     */
    public synchronized void deleteAll() {
        SnapDBManager manager = SnapDBManager.getInstance(mContext);
        SQLiteDatabase db = manager.openDatabase();
        try {
            if (db != null && db.isOpen()) {
                // Only the table is emptied; the in-memory lists keep their contents until
                // getAllGroups runs again.
                db.execSQL("delete from mygroup");
            }
        } catch (Exception e) {
            Log.e(TAG, "清空群组异常", e);
        } finally {
            manager.closeDatabase();
        }
    }
}
