/*
 * Wraps one SQLiteOpenHelper at version 1 whose callbacks do nothing, so a table exists only after
 * creatTable builds it from an entity class's @Table name and @Column fields. Entity inserts read
 * those fields by reflection into ContentValues and pass them to the table-level insert. Every
 * query path hands its Cursor to toRows, which copies each row into an NMafHashMap of column text
 * and closes the cursor. Each call asks the helper for the writable database, so the helper opens
 * it again after close().
 */
package com.neusoft.nmaf.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.neusoft.nmaf.db.annotation.Column;
import com.neusoft.nmaf.db.annotation.Table;
import com.neusoft.nmaf.db.entity.NMafHashMap;

import java.lang.reflect.Field;
import java.util.ArrayList;

/**
 * The app's SQLite database. Entity classes map to tables through {@link Table} and
 * {@link Column} (a table also gets an "_id" key); rows are read back as column-name maps whose
 * values are the columns' text. After close() the next call opens the database again.
 */
public class NMafSQLiteDatabase {

    private final SQLiteOpenHelper helper;

    public NMafSQLiteDatabase(Context context, String name) {
        // The helper neither creates nor migrates any schema itself.
        helper = new SQLiteOpenHelper(context, name, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // tables are made by creatTable
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    public SQLiteDatabase getmSQLiteDatabase() {
        // The helper caches the open database, so repeated calls reuse it until close().
        return helper.getWritableDatabase();
    }

    public void close() {
        helper.close();
    }

    // ---- entities ----

    public boolean hasTable(Class<?> entityClass) {
        // The table name is bound as an argument; tableName throws IllegalArgumentException first
        // if the class lacks @Table.
        Cursor c = getmSQLiteDatabase().rawQuery(
                "select count(*) from sqlite_master where type = 'table' and name = ?",
                new String[]{tableName(entityClass)});
        try {
            return c.moveToFirst() && c.getInt(0) > 0;
        } finally {
            c.close();
        }
    }

    public void creatTable(Class<?> entityClass) {
        StringBuilder sql = new StringBuilder("create table if not exists ")
                .append(tableName(entityClass)).append(" (_id integer primary key autoincrement");
        // Only fields declared on the class itself are read, not inherited ones; an int field
        // annotated with name "age" adds ", age integer".
        for (Field f : entityClass.getDeclaredFields()) {
            Column column = f.getAnnotation(Column.class);
            if (column != null) {
                sql.append(", ").append(column.name()).append(' ').append(sqlType(f.getType()));
            }
        }
        // "if not exists" makes repeat calls harmless, but an existing table never gains new
        // columns this way.
        getmSQLiteDatabase().execSQL(sql.append(')').toString());
    }

    /** Inserts the entity's non-null fields as a new row. */
    public Boolean insert(Object entity) {
        ContentValues cv = new ContentValues();
        try {
            for (Field f : entity.getClass().getDeclaredFields()) {
                Column column = f.getAnnotation(Column.class);
                if (column == null) {
                    continue;
                }
                // Lets private fields be read; fields without @Column were skipped just above.
                f.setAccessible(true);
                Object value = f.get(entity);
                // Float and Double go in as real values, every other Number as a long, anything
                // else as its toString; null fields are left out, so their columns take their
                // defaults.
                if (value instanceof Float || value instanceof Double) {
                    cv.put(column.name(), ((Number) value).doubleValue());
                } else if (value instanceof Number) {
                    cv.put(column.name(), ((Number) value).longValue());
                } else if (value != null) {
                    cv.put(column.name(), value.toString());
                }
            }
        } catch (IllegalAccessException e) {
            // Rethrown unchecked so callers need not handle a checked exception.
            throw new IllegalStateException(e);
        }
        return insert(tableName(entity.getClass()), null, cv);
    }

    private static String tableName(Class<?> entityClass) {
        Table table = entityClass.getAnnotation(Table.class);
        if (table == null) {
            throw new IllegalArgumentException(entityClass + " has no @Table");
        }
        return table.name();
    }

    private static String sqlType(Class<?> type) {
        // Booleans and shorts become integer columns; any type not listed, String included,
        // becomes text.
        if (type == int.class || type == Integer.class || type == long.class || type == Long.class
                || type == short.class || type == Short.class || type == boolean.class || type == Boolean.class) {
            return "integer";
        }
        if (type == float.class || type == Float.class || type == double.class || type == Double.class) {
            return "real";
        }
        return "text";
    }

    // ---- tables ----

    public boolean insert(String table, String nullColumnHack, ContentValues values) {
        // SQLiteDatabase.insert returns the new row id, or -1 on error, so any other value counts
        // as success.
        return getmSQLiteDatabase().insert(table, nullColumnHack, values) != -1;
    }

    /** True when at least one row was changed. */
    public boolean update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        // A null whereClause applies the values to every row.
        return getmSQLiteDatabase().update(table, values, whereClause, whereArgs) > 0;
    }

    /** True when at least one row was deleted. */
    public boolean delete(String table, String whereClause, String[] whereArgs) {
        return getmSQLiteDatabase().delete(table, whereClause, whereArgs) > 0;
    }

    public ArrayList<NMafHashMap<String>> query(String sql, String[] selectionArgs) {
        return toRows(getmSQLiteDatabase().rawQuery(sql, selectionArgs));
    }

    public ArrayList<NMafHashMap<String>> query(String table, String[] columns, String selection,
                                                String[] selectionArgs, String groupBy, String having,
                                                String orderBy) {
        // Delegates with distinct false and no limit.
        return query(table, false, columns, selection, selectionArgs, groupBy, having, orderBy, null);
    }

    public ArrayList<NMafHashMap<String>> query(String table, boolean distinct, String[] columns,
                                                String selection, String[] selectionArgs, String groupBy,
                                                String having, String orderBy, String limit) {
        return toRows(getmSQLiteDatabase().query(distinct, table, columns, selection, selectionArgs,
                groupBy, having, orderBy, limit));
    }

    private static ArrayList<NMafHashMap<String>> toRows(Cursor c) {
        ArrayList<NMafHashMap<String>> rows = new ArrayList<NMafHashMap<String>>();
        try {
            String[] names = c.getColumnNames();
            // moveToNext starts before the first row, so every row is visited; an empty result
            // gives an empty list, not null.
            while (c.moveToNext()) {
                NMafHashMap<String> row = new NMafHashMap<String>();
                for (int i = 0; i < names.length; i++) {
                    // Every column is read as text, numbers in their decimal form and NULL as
                    // null; NMafHashMap.getLong parses the text back.
                    row.put(names[i], c.getString(i));
                }
                rows.add(row);
            }
        } finally {
            // The cursor is closed even if reading fails, so no caller is left holding one.
            c.close();
        }
        return rows;
    }
}
