/*
 * Holds the table name and column names of the recent conversations table as public constants for
 * SQL built elsewhere. The class declares only constants.
 */
package com.neusoft.snap.db.dao;

/**
 * 最新的会话表<br>
 */
public class RecentChatDao {
	public static final String RECENT_TABLE_NAME = "recent";

	public static final String COLUMN_RECENT_ID = "id";
	public static final String COLUMN_RECENT_TARGET_ID = "targetid";
	public static final String COLUMN_RECENT_TARGET_NAME = "targetname";
	public static final String COLUMN_RECENT_MSG_TYPE = "msgtype";
	public static final String COLUMN_RECENT_TIME = "time";
	public static final String COLUMN_RECENT_LASTMESSAGE = "lastmessage";
	public static final String COLUMN_RECENT_NEW_MSG_NUM = "newmsgnum";
	public static final String COLUMN_RECENT_AT_ME_INFOS = "recentAtMeInfos";
	public static final String COLUMN_RECENT_LOCAL_SEND_STATE = "localSendState";
	public static final String COLUMN_RECENT_CREATORID = "creatorId";
	public static final String COLUMN_RECENT_DISCUSSIONGROUPID = "discussionGroupId";
	public static final String COLUMN_RECENT_DEPT = "dept";
	/**
	 * The Java name says avatar update time, but the stored column is avatartime.
	 */
	public static final String COLUMN_RECENT_AVATAR_UPDATE_TIME = "avatartime";
}
