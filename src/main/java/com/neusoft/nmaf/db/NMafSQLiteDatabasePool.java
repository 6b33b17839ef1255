package com.neusoft.nmaf.db;

import android.content.Context;

/**
 * Hands out the app's database. SQLite serialises writers, so the pool holds one
 * NMafSQLiteDatabase, shared by every caller.
 */
public class NMafSQLiteDatabasePool {

    private static final String DB_NAME = "nmaf.db";

    private static NMafSQLiteDatabasePool instance;

    private final Context context;
    private NMafSQLiteDatabase database;

    private NMafSQLiteDatabasePool(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static synchronized NMafSQLiteDatabasePool getInstance(Context context) {
        if (instance == null) {
            instance = new NMafSQLiteDatabasePool(context);
        }
        return instance;
    }

    /** Opens the database. */
    public synchronized void createPool() {
        if (database == null) {
            database = new NMafSQLiteDatabase(context, DB_NAME);
        }
    }

    /** The shared database, opened on first use. */
    public synchronized NMafSQLiteDatabase getSQLiteDatabase() {
        createPool();
        return database;
    }
}
