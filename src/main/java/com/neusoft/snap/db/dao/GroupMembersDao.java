/*
 * Keeps group membership rows (groupId, userId, role) in the groupmember table, reached through
 * GroupMembersDBHelper's shared helper. Every method is synchronized on the DAO and stores the
 * handle it opens in the db field. These methods leave the handle open until close() is called.
 * add calls find first, so a pair that is already present is not inserted again. update changes
 * only the role of an existing pair.
 */
package com.neusoft.snap.db.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.neusoft.snap.db.GroupMembersDBHelper;
import com.neusoft.snap.vo.GroupAndContantVO;

import java.util.ArrayList;
import java.util.List;

/**
 * 群聊成员数据库增删改查<br>
 */
public class GroupMembersDao {

	private SQLiteDatabase db = null;
	private Context mContext;
	private SQLiteOpenHelper mDbHealper;

	public GroupMembersDao(Context context) {
		mContext = context;
		mDbHealper = GroupMembersDBHelper.getInstance(mContext);
	}

	/**
	 * 指定讨论组id和用户id的数据是否已经存在<br>
	 * @return 存在返回true，否则false
	 */
	public synchronized boolean find(String groupId,String userId) {
		db = mDbHealper.getReadableDatabase();
		boolean isExits = false;
		if (db.isOpen()) {
			// Only checks whether any row matches. The row's contents are not read.
			Cursor cursor = db.rawQuery("select * from groupmember where groupId=? and userId=?", new String[] {groupId,userId });
			if (cursor.moveToNext()) {
				isExits = true;
			}
			cursor.close();
		}
		return isExits;
	}

	/**
	 * 根据讨论组id和用户id获取信息<br>
	 * @return 返回改条数据
	 */
	public synchronized GroupAndContantVO getInfo(String groupId,String userId) {
		db = mDbHealper.getReadableDatabase();
		GroupAndContantVO infoVO = null;
		if(db.isOpen()){
			Cursor cursor = db.rawQuery("select * from groupmember where groupId=? and userId=?", new String[] {groupId,userId });
			if(cursor.moveToNext()){
				infoVO = new GroupAndContantVO();
				// Reads by column index from select *, skipping column 0. These indexes follow the
				// table's column order, so a schema reorder would shift the values.
				infoVO.setGroupId(cursor.getString(1));
				infoVO.setUserId(cursor.getString(2));
				infoVO.setRole(cursor.getString(3));
			}
			cursor.close();
		}
		// Null when no row matches the pair.
		return infoVO;
	}

	/**
	 * 单条数据的新增方法<br>
	 */
	public synchronized void add(String groupId,String userId,String role) {
		// For a pair that already exists, the old role is kept. Use update to change it.
		if(!find(groupId, userId)){
			db= mDbHealper.getWritableDatabase();
			if(db.isOpen()){
				db.execSQL("insert into groupmember (groupId, userId, role) values (?,?,?)", new Object[] {groupId,userId,role});
			}
		}
	}

	/**
	 * 删除指定数据<br>
	 */
	public synchronized void delete(String groupId,String userId) {
		db = mDbHealper.getWritableDatabase();
		if (db.isOpen()) {
			db.execSQL("delete from groupmember where groupId=? and userId=?", new Object[] { groupId, userId });
		}
	}

	/**
	 * 更新指定数据角色<br>
	 */
	public synchronized void update(String groupId,String userId,String newRole) {
		db = mDbHealper.getWritableDatabase();
		if (db.isOpen()) {
			// If the pair has no row, this changes nothing and gives no signal.
			db.execSQL("update groupmember set role=? where groupId=? and userId=?", new Object[] { newRole,groupId,userId });
		}
	}
	
	/**
	 * 获取同一groupId下的所有WGroupContact member<br>
	 */
	public synchronized List<GroupAndContantVO> getAllInfos(String groupId) {
		List<GroupAndContantVO> infoVOs = new ArrayList<GroupAndContantVO>();
		db = mDbHealper.getReadableDatabase();
		if (db.isOpen()) {
			// The columns are named here, so indexes 0 to 2 follow this select list rather than
			// the table's layout.
			Cursor cursor = db.rawQuery("select groupId, userId, role from groupmember where groupId=?", new String[] { groupId });
			while (cursor.moveToNext()) {
				GroupAndContantVO infoVO = new GroupAndContantVO();
				infoVO.setGroupId(cursor.getString(0));
				infoVO.setUserId(cursor.getString(1));
				infoVO.setRole(cursor.getString(2));
				infoVOs.add(infoVO);
			}
			cursor.close();
		}
		// Empty list, never null, when the group has no rows.
		return infoVOs;
	}
	
	/**
	 * 关闭数据库<br>
	 */
	public synchronized void close(){
		// Skips the call when db was never opened or is already closed.
		if(db != null && db.isOpen()){
			db.close();
		}
	}
}
