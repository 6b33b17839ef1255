/*
 * Holds the shared SnapDBManager instance taken from the given context; it defines no queries.
 */
package com.neusoft.snap.db.dao;

import android.content.Context;

import com.neusoft.snap.db.SnapDBManager;

/**
 * 单聊记录（messages 表）的访问入口<br>
 */
public class PrivateChatDao {

    private SnapDBManager mDbManager;

    public PrivateChatDao(Context context) {
        mDbManager = SnapDBManager.getInstance(context);
    }
}
