/*
 * Exercises NMafSQLiteDatabase through the pool's shared instance. A helper makes sure three
 * entity tables exist. One test saves received messages through DbMessageHelper and reads the chat
 * back for both sender/recipient orders. The other inserts, updates, queries and deletes a
 * recent_contacts_db row directly and checks the boolean result of each call.
 */
package com.neusoft.nmaf.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;

import com.neusoft.nmaf.db.entity.NMafHashMap;
import com.neusoft.nmaf.im.beans.db.FileInfoEntity;
import com.neusoft.nmaf.im.beans.db.MessageInfoEntity;
import com.neusoft.nmaf.im.beans.ReceivedMessageBean;
import com.neusoft.nmaf.im.beans.ReceivedMessageBodyBean;
import com.neusoft.nmaf.im.beans.db.RecentContactsEntity;
import com.neusoft.nmaf.im.db.DbMessageHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** The entity tables the app registers at start, and the row operations the DB helpers use. */
@RunWith(RobolectricTestRunner.class)
public class NMafSQLiteDatabaseTest {

    /**
     * Each table is created only when hasTable reports it missing, so calling this again in the
     * same run leaves existing tables in place, and the assertion checks that every one exists
     * afterwards.
     */
    private NMafSQLiteDatabase openWithTables() {
        NMafSQLiteDatabase db = NMafSQLiteDatabasePool.getInstance(RuntimeEnvironment.getApplication()).getSQLiteDatabase();
        // The three entity classes whose tables both tests use.
        for (Class<?> c : new Class<?>[]{MessageInfoEntity.class, FileInfoEntity.class, RecentContactsEntity.class}) {
            if (!db.hasTable(c)) {
                db.creatTable(c);
            }
            assertTrue(db.hasTable(c));
        }
        return db;
    }

    /** DbMessageHelper keeps a received message with its file and reads the chat back from either side. */
    @Test
    public void chatHistoryComesBackWithItsFileFromEitherSide() {
        DbMessageHelper helper = new DbMessageHelper(openWithTables());
        ReceivedMessageBean received = new ReceivedMessageBean();
        ReceivedMessageBodyBean body = new ReceivedMessageBodyBean();
        body.setSender("u1");
        body.setRecipient("u2");
        // Stored as an epoch-millisecond long, which is read back unchanged below.
        body.setTime(1450000000000L);
        body.getMessage().setMsg("hello");
        body.getMessage().getFmfb().setId("f1");
        body.getMessage().getFmfb().setName("plan.pdf");
        // A file of 2048 bytes is attached through the message's file bean, to check that the file
        // comes back with the chat.
        body.getMessage().getFmfb().setSize(2048L);
        received.setData(body);
        assertTrue(helper.saveMessageInfo(received));

        ReceivedMessageBean empty = new ReceivedMessageBean();
        empty.setData(new ReceivedMessageBodyBean());
        // A body with no message text is refused, and saveMessageInfo reports this by returning
        // false.
        assertFalse("a message without text is not stored", helper.saveMessageInfo(empty));

        // Querying with u1/u2 and with u2/u1 must return the same single row, so the lookup is
        // symmetric in the two users.
        for (String[] side : new String[][]{{"u1", "u2"}, {"u2", "u1"}}) {
            // With first argument 1, the single saved message comes back along with its time and
            // file fields.
            List<ReceivedMessageBodyBean> chat = helper.getChatHistory(1, side[0], side[1]).getData().getDatas();
            assertEquals(1, chat.size());
            assertEquals("hello", chat.get(0).getMessage().getMsg());
            assertEquals(1450000000000L, (long) chat.get(0).getTime());
            assertEquals("plan.pdf", chat.get(0).getMessage().getFmfb().getName());
            assertEquals(2048L, (long) chat.get(0).getMessage().getFmfb().getSize());
        }
        // With first argument 2 the same chat comes back empty, since only one message was stored.
        assertTrue(helper.getChatHistory(2, "u1", "u2").getData().getDatas().isEmpty());
    }

    @Test
    public void updateAndDeleteTellWhetherARowMatched() {
        NMafSQLiteDatabase db = openWithTables();
        ContentValues cv = new ContentValues();
        cv.put("userId", "u9");
        cv.put("unreadCount", 3);
        cv.put("lastMsgTime", 5L);
        // insert reports success as a boolean rather than a row id.
        assertTrue(db.insert("recent_contacts_db", null, cv));

        ContentValues read = new ContentValues();
        read.put("unreadCount", 0);
        assertTrue(db.update("recent_contacts_db", read, "userId = ?", new String[]{"u9"}));
        // update returns false when the where clause matches no row, as here with "nobody".
        assertFalse(db.update("recent_contacts_db", read, "userId = ?", new String[]{"nobody"}));

        // The query below still returns the row after close(), so these wrapper calls do not
        // depend on the connection staying open between them.
        db.close();
        // Arguments after the table name are distinct false, four nulls, the order "lastMsgTime
        // DESC", and a limit given as the string "20".
        List<NMafHashMap<String>> rows = db.query("recent_contacts_db", false, null, null, null, null, null,
                "lastMsgTime DESC", "20");
        // The update above set unreadCount from 3 to 0.
        assertEquals(0, rows.get(0).getInt("unreadCount"));

        assertTrue(db.delete("recent_contacts_db", "userId = ?", new String[]{"u9"}));
        // The second delete matches nothing because the row is already gone, so it returns false.
        assertFalse(db.delete("recent_contacts_db", "userId = ?", new String[]{"u9"}));
    }
}
