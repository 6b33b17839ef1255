/*
 * Writes messages and contacts under Robolectric and reads them back, through the SnapDBManager
 * instance for the application and a ContactsDao on the same application. The message test gives
 * each MessageVO field a distinct value, so a column lost or swapped on the way in or out shows up
 * as a mismatch. It also checks the order the messages are read back in and how duplicates are
 * handled. The contacts test stores three contacts and checks how many count as friends before and
 * after one contact's relation changes. The manager is closed after each test.
 */
package com.neusoft.snap.db;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.neusoft.snap.db.dao.ContactsDao;
import com.neusoft.snap.vo.ContactsInfoVO;
import com.neusoft.snap.vo.MessageVO;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Messages and contacts written through SnapDBManager come back from the tables SnapDBHelper makes. */
@RunWith(RobolectricTestRunner.class)
public class SnapDBManagerTest {

    /**
     * The field is filled when each test instance is created, and tearDown closes the manager
     * after every test.
     */
    private final SnapDBManager manager = SnapDBManager.getInstance(RuntimeEnvironment.getApplication());

    @After
    public void tearDown() {
        manager.close();
    }

    private static MessageVO message(String mid, long date) {
        MessageVO vo = new MessageVO();
        vo.setMid(mid);
        vo.setBothId("u1_u2");
        vo.setReadState(1);
        vo.setSendState(2);
        vo.setRecordState(3);
        vo.setDate(date);
        vo.setBody("{\"msg\":\"" + mid + "\"}");
        vo.setData(new byte[]{7, 8});
        vo.setTtl(40L);
        vo.setEndDate(50L);
        vo.setMediaType("text");
        vo.setLiveState(6);
        vo.setMsgType("user");
        return vo;
    }

    @Test
    public void messageRoundTripKeepsEveryColumnAndSkipsDuplicates() {
        assertTrue(manager.addMessageIfNotExist(message("m2", 2000L)));
        assertTrue(manager.addMessageIfNotExist(message("m1", 1000L)));
        // addMessageIfNotExist returns true even for the repeated m1, so the skip only shows in
        // the count of 2 read back.
        assertTrue(manager.addMessageIfNotExist(message("m1", 1000L)));

        List<MessageVO> read = manager.obtainMessages("u1_u2", "user", 0);
        assertEquals(2, read.size());
        // m1, dated 1000, is read back before m2, dated 2000, even though m2 was written first.
        MessageVO first = read.get(0);
        assertEquals("m1", first.getMid());
        assertEquals("u1_u2", first.getBothId());
        assertEquals(1, first.getReadState());
        assertEquals(2, first.getSendState());
        assertEquals(3, first.getRecordState());
        assertEquals(1000L, first.getDate());
        assertEquals("{\"msg\":\"m1\"}", first.getBody());
        assertArrayEquals(new byte[]{7, 8}, first.getData());
        assertEquals(40L, first.getTtl());
        assertEquals(50L, first.getEndDate());
        assertEquals("text", first.getMediaType());
        assertEquals(6, first.getLiveState());
        assertEquals("user", first.getMsgType());
        assertEquals("m2", read.get(1).getMid());
    }

    @Test
    public void everyStoredContactIsReadBack() {
        List<ContactsInfoVO> contacts = new ArrayList<ContactsInfoVO>();
        for (String id : new String[]{"a", "b", "c"}) {
            ContactsInfoVO vo = new ContactsInfoVO();
            vo.setUserId(id);
            vo.setUserName("name-" + id);
            // With relation "2" all three contacts count as friends, so getAllFriends returns 3.
            vo.setRelation("2");
            contacts.add(vo);
        }
        ContactsDao dao = new ContactsDao(RuntimeEnvironment.getApplication());
        dao.add(contacts);

        assertEquals(3, dao.getAllContacts().size());
        assertEquals(3, manager.getAllFriends().size());
        // After update("0", "b") the friend count drops from 3 to 2, while b's row, name included,
        // can still be read through the dao.
        dao.update("0", "b");
        assertEquals(2, manager.getAllFriends().size());
        assertEquals("name-b", dao.getContactsInfoVO("b").getUserName());
    }
}
