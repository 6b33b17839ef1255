/*
 * Creates and opens snap.db with four tables: messages, recent conversations, contacts and groups.
 * getInstance and closeDB share the class lock, so one helper is handed out per application
 * context, and closing it makes the next getInstance build a fresh one.
 */
package com.neusoft.snap.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 聊天消息、最近会话、通讯录和群组的数据库<br>
 * The messages columns must stay in this order: SnapDBManager inserts with
 * "VALUES (null, 13 x ?)". Column names follow MessageDao, RecentChatDao and NewContactDao.
 */
public class SnapDBHelper extends SQLiteOpenHelper {

    private static final String DB_NAME = "snap.db";
    private static final int DB_VERSION = 1;

    private static SnapDBHelper instance;

    private final Context appContext;

    private SnapDBHelper(Context appContext) {
        super(appContext, DB_NAME, null, DB_VERSION);
        this.appContext = appContext;
    }

    /**
     * One helper per application; a new application (a new process) gets its own.
     */
    public static synchronized SnapDBHelper getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        // The contexts are compared by identity, so a call from a different application context
        // replaces the stored helper instead of reusing it.
        if (instance == null || instance.appContext != appContext) {
            instance = new SnapDBHelper(appContext);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // id is AUTOINCREMENT, so passing null for it lets SQLite assign the next row id.
        db.execSQL("CREATE TABLE IF NOT EXISTS messages ("
                + "id INTEGER PRIMARY KEY AUTOINCREMENT, mid TEXT, bothid TEXT, read_state INTEGER, "
                + "send_state INTEGER, date INTEGER, body TEXT, data BLOB, ttl INTEGER, "
                + "end_date INTEGER, media_type TEXT, live_state INTEGER, msg_type TEXT, "
                + "record_state INTEGER)");
        db.execSQL("CREATE TABLE IF NOT EXISTS recent ("
                + "id INTEGER PRIMARY KEY AUTOINCREMENT, targetid TEXT, targetname TEXT, msgtype TEXT, "
                + "time INTEGER, lastmessage TEXT, newmsgnum INTEGER, recentAtMeInfos TEXT, "
                + "localSendState INTEGER, creatorId TEXT, discussionGroupId TEXT, dept TEXT, "
                + "avatartime TEXT)");
        // userid is UNIQUE, so a replace into for an existing user removes the old row and inserts
        // the new one.
        db.execSQL("CREATE TABLE IF NOT EXISTS contact ("
                + "id INTEGER PRIMARY KEY AUTOINCREMENT, userid TEXT UNIQUE, username TEXT, name TEXT, "
                + "type INTEGER, adminState INTEGER, telephone TEXT, pos TEXT, vp INTEGER, "
                + "company TEXT, dept TEXT, mobilephone TEXT, signature TEXT, gender TEXT, "
                + "location TEXT, mobilecontactname TEXT, relation TEXT, staffId TEXT, fax TEXT, "
                + "birthday TEXT, region TEXT, email TEXT, address TEXT, introduce TEXT, "
                + "workPlace TEXT, sortletter TEXT, hide INTEGER, hasOuters INTEGER, "
                + "hideMobile INTEGER, starFriend INTEGER, outerDepts TEXT, deptInfos TEXT, "
                + "notShowFields TEXT)");
        // groupId is UNIQUE for the same reason, so a stored group is replaced rather than
        // duplicated.
        db.execSQL("CREATE TABLE IF NOT EXISTS mygroup ("
                + "id INTEGER PRIMARY KEY AUTOINCREMENT, groupId TEXT UNIQUE, name TEXT, "
                + "groupSmallLogo TEXT, description TEXT, owner TEXT, publicity TEXT, "
                + "adminState TEXT, memberState TEXT, followState TEXT, applyState TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Every statement is CREATE TABLE IF NOT EXISTS, so this only adds missing tables, and
        // existing tables keep their columns and rows.
        onCreate(db);
    }

    /**
     * 关闭数据库；下次 getInstance 时重新创建<br>
     */
    public void closeDB() {
        // This is the same lock as the static synchronized getInstance, so a close cannot
        // interleave with a lookup.
        synchronized (SnapDBHelper.class) {
            close();
            // Only the current helper clears the field, so closing an older helper leaves a newer
            // one in place.
            if (instance == this) {
                instance = null;
            }
        }
    }
}
