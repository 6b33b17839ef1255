/*
 * Stores departments in the mydept SQLite table through the shared helper from DeptDBHelper and
 * reads them back as DeptListVO objects. Each method opens a database from that helper into the db
 * field, so the field holds the last handle used, and most methods close it before returning.
 * getAllDepts also rebuilds myDepts and otherDepts as a side effect, splitting rows on whether
 * memberState is the text "true". The list getters return those same lists, so they only hold rows
 * after getAllDepts has run.
 */
package com.neusoft.snap.db.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.neusoft.snap.db.DeptDBHelper;
import com.neusoft.snap.vo.DeptListVO;

import java.util.ArrayList;
import java.util.List;

/**
 * 部门数据的增删改查表<br>
 */
public class DeptsDao {
	private List<DeptListVO> mDepts = new ArrayList<DeptListVO>();
	
	public List<DeptListVO> getmDepts() {
		return mDepts;
	}

	/**
	 * Departments whose memberState is "true". The getter returns this same list, so a caller
	 * holding it sees it cleared and refilled on each getAllDepts call.
	 */
	private List<DeptListVO> myDepts = new ArrayList<DeptListVO>();
	
	public List<DeptListVO> getMyDepts() {
		return myDepts;
	}

	private List<DeptListVO> otherDepts = new ArrayList<DeptListVO>();
	
	public List<DeptListVO> getOtherDepts() {
		return otherDepts;
	}

	private SQLiteDatabase db = null;

	private Context mContext;
	private SQLiteOpenHelper mDbHealper;

	public DeptsDao(Context context) {
		mContext = context;
		mDbHealper = DeptDBHelper.getInstance(mContext);
	}

	/**
	 * 根据部门id判断指定部门数据是否存在，true表示存在，false则不存在<br>
	 */
	public boolean find(String deptId) {
		// Returns true once any row matches. An exception leaves flag false, and the finally block
		// closes the database, so a caller such as add must open it again.
		db = mDbHealper.getReadableDatabase();
		boolean flag = false;
		if (db.isOpen()) {
			Cursor cursor = null;
			try {
				cursor = db.rawQuery("select name from mydept where deptId=? ", new String[] { deptId });
				if (cursor.moveToNext()) {
					flag = true;
				} else {
					flag = false;
				}
		
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (cursor != null) {
					cursor.close();
				}
				if (db != null) {
					db.close();
				}
			}
		}
		return flag;
	}

	/**
	 * 单条记录数据的录入<br>
	 */
	public synchronized void add(String deptId, String deptSmallLogo, String name, String memberState) {
		// 先进行判断，当前部门是否存在，如果不存在则新增
		boolean isExists = find(deptId);
		// Inserts only when find saw no row for this deptId, so a repeated id keeps its first
		// values; the batch add uses replace to overwrite instead.
		if (!isExists) {
			db = mDbHealper.getWritableDatabase();
			if (db.isOpen()) {
				db.execSQL("insert into mydept" + " (deptId,deptSmallLogo,name,memberState) values (?,?,?,?)", new Object[] { deptId, deptSmallLogo, name, memberState });
				db.close();
			}
		}
	}
	
	/**
	 * 批量新增方法（已存在的记录被替换）<br>
	 */
	public synchronized void add (List<DeptListVO> deptDB) {
		db = mDbHealper.getWritableDatabase();
		// All rows go in one transaction. setTransactionSuccessful is reached only after every
		// replace succeeds, so an exception partway through rolls back the whole list at
		// endTransaction. An empty list commits nothing.
		db.beginTransaction();
		try {
			if (db.isOpen()) {
				for (DeptListVO deptListVO : deptDB) {
					// memberState 以 "true"/"false" 文本保存，与读取时的比较一致
					db.execSQL("replace into mydept" + " (deptId,deptSmallLogo,name,memberState) values (?,?,?,?)", new Object[] { deptListVO.getDeptId(), deptListVO.getDeptSmallLogo(), deptListVO.getName(), String.valueOf(deptListVO.getMemberState()) });
				}
				db.setTransactionSuccessful();
			}
		} catch (Exception e) {
			
			e.printStackTrace();
		} finally {
			if (db != null) {
				db.endTransaction();
				db.close();
			}
		}
	}
	
	/**
	 * 清空数据<br>
	 */
	public synchronized void deleteAll() {
		db = mDbHealper.getWritableDatabase();
		if (db.isOpen()) {
			try {
				db.execSQL("delete from mydept");
				revertSeq(db);
			} catch (SQLException e) {
				e.printStackTrace();
			} finally {
				if (db != null) {
					db.close();
				}
			}
		}
	}

	/**
	 * Runs on the caller's open handle. deleteAll closes that handle afterwards.
	 */
	private synchronized void revertSeq(SQLiteDatabase db) {
		if (db.isOpen()) {
			db.rawQuery("select * from sqlite_sequence", null).close();
			// Setting seq to 0 makes SQLite's AUTOINCREMENT start mydept ids again from 1 after
			// the table is emptied.
			db.execSQL("update sqlite_sequence set seq=0 where name = 'mydept'");
		}
	}

	/**
	 * 按部门id删除<br>
	 */
	public void delete(String deptId) {

		db = mDbHealper.getWritableDatabase();
		if (db.isOpen()) {
			db.execSQL("delete from mydept where deptId=?", new Object[] { deptId });
		}
	}

	/**
	 * 查询所有数据，并放入对应的列表;并返回List<DeptListVO>集合<br>
	 */
	public synchronized List<DeptListVO> getAllDepts() {
		// Both member lists are cleared first, so after this call they hold only the rows read
		// here.
		List<DeptListVO> deptVOs = new ArrayList<DeptListVO>();
		myDepts.clear();
		otherDepts.clear();
		db = mDbHealper.getReadableDatabase();
		if (db.isOpen()) {
			Cursor cursor = null;
			try {
				cursor = db.rawQuery("select deptId, deptSmallLogo, name, memberState from mydept", null);
				while (cursor.moveToNext()) {
					DeptListVO deptVO = new DeptListVO();
					// 部门id
					deptVO.setDeptId(cursor.getString(0));
					// 部门头像
					deptVO.setDeptSmallLogo(cursor.getString(1));
					// 部门名称
					deptVO.setName(cursor.getString(2));
					// 部门是否为我所在部门
					if ("true".equals(cursor.getString(3))) {
						// Only the exact text "true" counts as member. Null, "TRUE" or "false" all
						// go to otherDepts, for example.
						deptVO.setMemberState(true);
						// 我的部门列表
						myDepts.add(deptVO);
					} else {
						deptVO.setMemberState(false);
						// 其他所有部门列表
						otherDepts.add(deptVO);
					}
					// The same VO object sits in the returned list and in one of the two member
					// lists, so changing it through one list shows in the other.
					deptVOs.add(deptVO);
				}

			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (cursor != null) {
					cursor.close();
				}
				if (db != null) {
					db.close();
				}
			}
		}
		return deptVOs;
	}
	/**
	 * 数据库关闭<br>
	 */
	public void close() {
		// Closes only the handle last stored in db.
		if (db != null) {
			db.close();
		}
	}
}
