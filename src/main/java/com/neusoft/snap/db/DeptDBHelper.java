package com.neusoft.snap.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 部门数据库（表 mydept）<br>
 * deptId is unique so that DeptsDao's "replace into" replaces a stored department, and the
 * AUTOINCREMENT id keeps the sqlite_sequence row that DeptsDao resets.
 */
public class DeptDBHelper extends SQLiteOpenHelper {

    private static final String DB_NAME = "dept.db";
    private static final int DB_VERSION = 1;

    private static DeptDBHelper instance;

    private final Context appContext;

    private DeptDBHelper(Context appContext) {
        super(appContext, DB_NAME, null, DB_VERSION);
        this.appContext = appContext;
    }

    /**
     * One helper per application; a new application (a new process) gets its own.
     */
    public static synchronized DeptDBHelper getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        if (instance == null || instance.appContext != appContext) {
            instance = new DeptDBHelper(appContext);
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS mydept (id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "deptId TEXT UNIQUE, deptSmallLogo TEXT, name TEXT, memberState TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onCreate(db);
    }
}
