package com.neusoft.nmaf.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;

import com.neusoft.nmaf.db.entity.NMafHashMap;
import com.neusoft.nmaf.im.beans.db.FileInfoEntity;
import com.neusoft.nmaf.im.beans.db.MessageInfoEntity;
import com.neusoft.nmaf.im.beans.db.RecentContactsEntity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** The entity tables the app registers at start, and the row operations the DB helpers use. */
@RunWith(RobolectricTestRunner.class)
public class NMafSQLiteDatabaseTest {

    private NMafSQLiteDatabase openWithTables() {
        NMafSQLiteDatabase db = NMafSQLiteDatabasePool.getInstance(RuntimeEnvironment.getApplication()).getSQLiteDatabase();
        for (Class<?> c : new Class<?>[]{MessageInfoEntity.class, FileInfoEntity.class, RecentContactsEntity.class}) {
            if (!db.hasTable(c)) {
                db.creatTable(c);
            }
            assertTrue(db.hasTable(c));
        }
        return db;
    }

    @Test
    public void entitiesAreStoredUnderTheColumnsTheHelpersQuery() {
        NMafSQLiteDatabase db = openWithTables();
        MessageInfoEntity msg = new MessageInfoEntity();
        msg.setMessageId("m1");
        msg.setSenderId("u1");
        msg.setReceivedId("u2");
        msg.setTime(1450000000000L);
        msg.setContent("hello");
        msg.setContentType(4);
        FileInfoEntity file = new FileInfoEntity();
        file.setMessageId("m1");
        file.setFileId("f1");
        file.setFileSize(2048L);
        assertTrue(db.insert(msg));
        assertTrue(db.insert(file));

        List<NMafHashMap<String>> rows = db.query("select * from message_info mi left join file_info fi "
                + "on mi.message_id = fi.file_message_id where mi.sender_id = ? and mi.received_id = ?",
                new String[]{"u1", "u2"});
        assertEquals(1, rows.size());
        NMafHashMap<String> row = rows.get(0);
        assertEquals("hello", row.get("content"));
        assertEquals(1450000000000L, row.getLong("time"));
        assertEquals(4, row.getInt("content_type"));
        assertEquals("f1", row.get("file_id"));
        assertEquals("2048", row.get("file_size"));
        assertNull(row.get("sender_name"));
    }

    @Test
    public void updateAndDeleteTellWhetherARowMatched() {
        NMafSQLiteDatabase db = openWithTables();
        ContentValues cv = new ContentValues();
        cv.put("userId", "u9");
        cv.put("unreadCount", 3);
        cv.put("lastMsgTime", 5L);
        assertTrue(db.insert("recent_contacts_db", null, cv));

        ContentValues read = new ContentValues();
        read.put("unreadCount", 0);
        assertTrue(db.update("recent_contacts_db", read, "userId = ?", new String[]{"u9"}));
        assertFalse(db.update("recent_contacts_db", read, "userId = ?", new String[]{"nobody"}));

        db.close();
        List<NMafHashMap<String>> rows = db.query("recent_contacts_db", false, null, null, null, null, null,
                "lastMsgTime DESC", "20");
        assertEquals(0, rows.get(0).getInt("unreadCount"));

        assertTrue(db.delete("recent_contacts_db", "userId = ?", new String[]{"u9"}));
        assertFalse(db.delete("recent_contacts_db", "userId = ?", new String[]{"u9"}));
    }
}
