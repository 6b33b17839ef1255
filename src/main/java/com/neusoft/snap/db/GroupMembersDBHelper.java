package com.neusoft.snap.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 讨论组成员数据库（表 groupmember）<br>
 * GroupMembersDao reads "select *" by position, so the columns stay id, groupId, userId, role.
 */
public class GroupMembersDBHelper extends SQLiteOpenHelper {

    private static final String DB_NAME = "groupmember.db";
    private static final int DB_VERSION = 1;

    private static GroupMembersDBHelper instance;

    private final Context appContext;

    private GroupMembersDBHelper(Context appContext) {
        super(appContext, DB_NAME, null, DB_VERSION);
        this.appContext = appContext;
    }

    /**
     * One helper per application; a new application (a new process) gets its own.
     */
    public static synchronized GroupMembersDBHelper getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        if (instance == null || instance.appContext != appContext) {
            instance = new GroupMembersDBHelper(appContext);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS groupmember (id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "groupId TEXT, userId TEXT, role TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onCreate(db);
    }
}
