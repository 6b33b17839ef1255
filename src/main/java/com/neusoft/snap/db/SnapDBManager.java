/*
 * Keeps the app's SQLite store of chat messages, recent-conversation rows and contacts behind one
 * process-wide manager obtained through getInstance. Database operations bracket their work with
 * openDatabase and closeDatabase, which share a reference counter. Nested calls therefore reuse
 * the same handle, as when an existence check runs inside an insert, and only the outermost close
 * shuts it. Reads turn cursor rows into MessageVO, RecentChatVO or ContactsInfoVO objects through
 * the assemble helpers and createInfoByCursor. Writes go through ContentValues, bound SQL or a
 * reflective batch routine run inside one transaction. Most methods are synchronized on the
 * manager and log errors instead of throwing, returning an empty result, zero or false.
 */
package com.neusoft.snap.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.neusoft.nmaf.im.UserProfileManager;
import com.neusoft.nmaf.im.beans.ReceivedMessageBodyBean;
import com.neusoft.nmaf.utils.NMafStringUtils;
import com.neusoft.snap.utils.MessageUtil;
import com.neusoft.snap.utils.MyJsonUtils;
import com.neusoft.snap.vo.ContactsInfoVO;
import com.neusoft.snap.vo.MessageVO;
import com.neusoft.snap.vo.RecentChatVO;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class SnapDBManager {

    /**
     * Source of the writable database; openDatabase fetches it again from SnapDBHelper if it is
     * ever null.
     */
    private SnapDBHelper mDbHealper;

    /**
     * Single shared handle that each method reassigns from openDatabase and then uses. It is
     * nulled when the open count drops back to zero, so callers must not keep using it after their
     * matching closeDatabase.
     */
    private SQLiteDatabase database;

    private static final String TAG = "SnapDBManager";
    /**
     * Number of openDatabase calls not yet matched by closeDatabase. The database is opened when
     * the count goes from 0 to 1 and closed when it returns to 0.
     */
    private AtomicInteger mOpenCounter = new AtomicInteger();

    /**
     * Kept so openDatabase can ask SnapDBHelper for its instance again.
     */
    private Context context;

    /**
     * Process-wide manager. close() clears it, so the next getInstance builds a fresh one whose
     * open counter starts at 0.
     */
    private static SnapDBManager instance;

    /**
     * Operation selector for batchOptimizeOperateDb. There, insert and update are carried out,
     * while delete falls to the default branch and does nothing.
     */
    public enum ClauseType {
        insert, update, delete
    }

    private SnapDBManager(Context context) {
        super();
        this.context = context;
        mDbHealper = SnapDBHelper.getInstance(context);
    }

    /**
     * Creates the manager on the first call and returns that same object afterwards. Only the
     * first caller's Context is kept; Context arguments on later calls are ignored.
     */
    public static synchronized SnapDBManager getInstance(Context context) {
        if (instance == null) {
            synchronized (SnapDBManager.class) {
                if (instance == null) {
                    instance = new SnapDBManager(context);
                }
            }
        }
        return instance;
    }

    /**
     * Increments the open count and opens a writable database only when the count reaches 1 and no
     * open handle exists. Deeper nested calls just return the handle already held. If
     * getWritableDatabase throws, the exception is printed, the count stays incremented and the
     * current field value is returned.
     */
    public synchronized SQLiteDatabase openDatabase() {
        if (mDbHealper == null) {
            mDbHealper = SnapDBHelper.getInstance(context);
        }
        try {
            if (mOpenCounter.incrementAndGet() == 1) {
                if (database == null || !database.isOpen()) {
                    database = mDbHealper.getWritableDatabase();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();

        }
        return database;
    }

    /**
     * Decrements the open count and closes and nulls the handle only when the count reaches
     * exactly 0. Example: three nested opens give 3, and only the third close, which brings the
     * count to 0, shuts the database.
     */
    public synchronized void closeDatabase() {
        if (mOpenCounter.decrementAndGet() == 0) {
            try {
                if (database != null && database.isOpen()) {
                    database.close();
                    database = null;
                }
            } catch (Exception e) {
                e.printStackTrace();

            }
        } else {
            // An unmatched close would push the count to -1. Resetting it to 0 means the next
            // openDatabase sees 1 and still opens the database.
            if (mOpenCounter.get() < 0) {
                mOpenCounter.set(0);
            }
        }
    }

    /**
     * Reports whether any messages row has this mid by checking that the cursor has a first row.
     * It opens and closes through the counter, so calling it from a method that already holds the
     * database only moves the count up and back down.
     */
    public boolean isMsgExist(String mid) {
        boolean isExist = false;
        database = openDatabase();
        if (database.isOpen()) {
            String[] whereArgs = {mid};
            Cursor cursor = database.rawQuery("SELECT * from messages where mid=?", whereArgs);
            try {
                isExist = cursor.moveToFirst();
            } catch (Exception e) {
                Log.e(TAG, "获取消息列表异常", e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                closeDatabase();
            }
        }
        return isExist;
    }

    /**
     * Same check as isMsgExist against the recent table, where a conversation is keyed by the pair
     * of target id and message type.
     */
    public boolean isRecentExist(String targetId, String msgType) {
        boolean isExist = false;
        database = openDatabase();
        if (database.isOpen()) {
            String[] whereArgs = {targetId, msgType};
            Cursor cursor = database.rawQuery("SELECT * from recent where targetid=? and msgtype=?",
                    whereArgs);
            try {
                isExist = cursor.moveToFirst();
            } catch (Exception e) {
                Log.e(TAG, "获取最近会话列表异常", e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                closeDatabase();
            }
        }
        return isExist;
    }

    /**
     * Inserts the message only when no row has its mid, and returns the result of that insert.
     * When the mid is already present, or the database is not open, it returns true without
     * writing. Count trace: this open makes 1, isMsgExist goes to 2 and back to 1,
     * operateDbWithoutCursor goes to 2 and back to 1, and the closeDatabase below brings it to 0
     * and closes.
     */
    public synchronized boolean addMessageIfNotExist(MessageVO messageVO) {

        database = openDatabase();

        if (database.isOpen()) {
            ContentValues values = new ContentValues();
            values.put("mid", messageVO.getMid());

            if (!isMsgExist(messageVO.getMid())) {
                // The first column is bound as null and the thirteen placeholders take the values
                // of constructAddParams in its order, so that array must follow the table's column
                // order.
                String sql = "INSERT INTO messages VALUES (null,?,?,?,?,?,?,?,?,?,?,?,?,?)";
                Object[] bindArgs = constructAddParams(messageVO);

                boolean result = operateDbWithoutCursor(sql, bindArgs);
                closeDatabase();
                return result;
            }
        }
        closeDatabase();
        return true;
    }

    /**
     * Builds the thirteen insert values in table column order, ending with record state; returns
     * null for a null message.
     */
    private Object[] constructAddParams(MessageVO messageVO){
        Object[] bindArgs = null;
        if (messageVO != null) {
            bindArgs = new Object[]{messageVO.getMid(), messageVO.getBothId(),
                    messageVO.getReadState(), messageVO.getSendState(),
                    messageVO.getDate(), messageVO.getBody(),
                    messageVO.getData(), messageVO.getTtl(),
                    messageVO.getEndDate(), messageVO.getMediaType(),
                    messageVO.getLiveState(), messageVO.getMsgType(),
                    messageVO.getRecordState()};
        }
        return bindArgs;
    }

    /**
     * Closes the helper's database and drops the singleton. This instance's open counter is not
     * reset; the next getInstance starts a new manager with its own counter.
     */
    public synchronized void close() {
        if (mDbHealper != null) {
            mDbHealper.closeDB();
        }
        if (instance != null) {
            instance = null;
        }
    }

    /**
     * Inserts or refreshes the recent-conversation row for a target and message type. The columns
     * tied to the two flags are written only when asked, so a caller can update the preview
     * without touching the unread count or the at-me info.
     */
    public synchronized void saveRecent(RecentChatVO recentChatVO, boolean updateNewMsgCount,
                                        boolean updateAtMeInfo) {

        // A conversation whose target is the current user's own id is never stored.
        if (recentChatVO.getTargetId().equals(
                UserProfileManager.getInstance().getCurrentUserId())) {
            return;
        }

        database = openDatabase();
        if (database.isOpen()) {
            ContentValues values = new ContentValues();
            values.put("targetname", recentChatVO.getTargetName());
            // An empty message or the literal text "null" leaves lastmessage out of the values. An
            // existing preview then survives the update, and a new row starts without one.
            if (!recentChatVO.getMessage().equals("")
                    && !recentChatVO.getMessage().equals("null")) {
                values.put("lastmessage", recentChatVO.getMessage());
            }
            values.put("time", recentChatVO.getTime());
            if (updateNewMsgCount) {
                values.put("newmsgnum", recentChatVO.getNewMsgCount());
            }
            values.put("discussionGroupId", recentChatVO.getDiscussionGroupId());
            values.put("dept", recentChatVO.getDept());
            values.put("creatorId", recentChatVO.getCreatorId());
            values.put("localSendState", recentChatVO.getLocalSendState());
            if (updateAtMeInfo) {
                values.put("recentAtMeInfos", recentChatVO.getRecentAtMeInfos());
            }

            // Key columns are added only for a new row; an update never changes targetid or
            // msgtype.
            if (!isRecentExist(recentChatVO.getTargetId(), recentChatVO.getMsgType())) {
                values.put("targetid", recentChatVO.getTargetId());
                values.put("msgtype", recentChatVO.getMsgType());
                try {
                    database.insert("recent", null, values);

                } catch (Exception e) {
                    e.printStackTrace();

                } finally {
                    // Both branches close in finally, matching the open at the top; isRecentExist
                    // has already balanced its own open and close.
                    closeDatabase();
                }
            } else {
                try {
                    // The time filter turns stale events into no-ops. If the stored row has time
                    // 2000 and the incoming value is 1500, no row matches and nothing changes,
                    // while 2500 would update it.
                    database.update("recent", values, "targetid = ? and msgtype = ? and time <= ? ", new String[]{recentChatVO.getTargetId(), recentChatVO.getMsgType(),
                            "" + recentChatVO.getTime()});

                } catch (Exception e) {
                    e.printStackTrace();

                } finally {
                    closeDatabase();
                }

            }
        }
    }

    /**
     * Writes each item's avatar upload time to every recent row with that target id, whatever its
     * message type, inside one transaction. One ContentValues is reused because each pass replaces
     * its only key. If any update throws, setTransactionSuccessful is skipped and endTransaction
     * rolls back all of them.
     */
    public synchronized void batchUpdateRecentAvatarTime(List<RecentChatVO> mRecentChatVO) {
        database = openDatabase();
        ContentValues values = new ContentValues();
        try {
            if (database.isOpen()) {
                database.beginTransaction();
                for (RecentChatVO recentChatVO : mRecentChatVO) {
                    String[] whereArgs = {recentChatVO.getTargetId().toString()};
                    values.put("avatartime", recentChatVO.getAvatarUploadTime());
                    database.update("recent", values, "targetid = ? ", whereArgs);
                }
                database.setTransactionSuccessful();
            }
        } catch (Exception e) {
            e.printStackTrace();

        } finally {
            if (database != null) {
                database.endTransaction();
                closeDatabase();
            }
        }

    }

    /**
     * Removes the recent row for one conversation; its messages stay in the messages table.
     */
    public void deleteRecent(String chatId, String msgType) {
        database = openDatabase();
        if (database.isOpen()) {
            try {
                database.delete("recent", "targetid = ? and msgtype = ? ", new String[]{chatId,
                        msgType});
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                closeDatabase();
            }
        }
    }

    /**
     * Deletes recent rows whose target id is not in the given set. With a null or empty set the
     * where clause stays empty and null args are passed, so every recent row is deleted. Returns
     * what SQLiteDatabase.delete reports, or 0 on error or when the database is not open.
     */
    public int updateRecentRemoveNoUsed(Collection<String> targetIds) {
        int rtn = 0;

        database = openDatabase();

        if (database.isOpen()) {
            try {
                StringBuffer sbWhere = new StringBuffer();
                List<String> args = new ArrayList<String>();
                if (targetIds != null && targetIds.size() > 0) {
                    sbWhere.append(" targetid not in (");
                    appendPlaceholders(sbWhere, targetIds, args);
                    sbWhere.append(") ");
                }

                rtn = database.delete("recent", sbWhere.toString(),
                        args.isEmpty() ? null : args.toArray(new String[args.size()]));

            } catch (Exception e) {
                e.printStackTrace();

            } finally {
                closeDatabase();
            }
        }

        return rtn;

    }

    /**
     * Same pruning, limited to one message type. For ids {"a","b"} and type "user" the clause
     * becomes msgtype = ? and targetid not in (?,?) with args user, a, b. With no ids it deletes
     * every row of that type.
     */
    public int updateRecentRemoveNoUsed(Collection<String> targetIds, String msgType) {
        int rtn = 0;

        database = openDatabase();

        if (database.isOpen()) {
            try {
                StringBuffer sbWhere = new StringBuffer();
                sbWhere.append("msgtype = ? ");
                List<String> args = new ArrayList<String>();
                args.add(msgType);
                if (targetIds != null && targetIds.size() > 0) {
                    sbWhere.append(" and targetid not in (");
                    appendPlaceholders(sbWhere, targetIds, args);
                    sbWhere.append(") ");
                }

                rtn = database.delete("recent", sbWhere.toString(),
                        args.toArray(new String[args.size()]));

            } catch (Exception e) {
                e.printStackTrace();

            } finally {
                closeDatabase();
            }
        }

        return rtn;

    }

    /**
     * Appends one comma-separated placeholder per element and records its bound value; three
     * values give ?,?,?. String.valueOf turns a null element into the text "null".
     */
    private static void appendPlaceholders(StringBuffer sb, Collection<String> values,
                                           List<String> args) {
        boolean first = true;
        for (String value : values) {
            if (!first) {
                sb.append(",");
            }
            sb.append("?");
            args.add(String.valueOf(value));
            first = false;
        }
    }

    /**
     * Runs one non-query statement and returns true only if execSQL did not throw. A database that
     * is not open, or an error, gives false.
     */
    public synchronized boolean operateDbWithoutCursor(String sql, Object[] bindArgs) {
        boolean result = false;
        database = openDatabase();
        if (database.isOpen()) {
            try {
                database.execSQL(sql, bindArgs);

                result = true;

            } catch (Exception e) {
                Log.e(TAG, "修复数据异常", e);
            } finally {
                closeDatabase();
            }
        }
        return result;
    }

    /**
     * Returns the stored message that matches conversation, type and mid. When none matches it
     * returns a blank MessageVO rather than null, and if several match, the last row read wins.
     */
    public synchronized MessageVO obtainMessagesById(String chatId, String msgType, String mid) {
        MessageVO messageVO = new MessageVO();
        database = openDatabase();
        if (database.isOpen()) {
            Cursor cursor = null;
            String sql = "SELECT * from messages where bothid = ? and msg_type = ? and mid = ?";
            try {
                cursor = database.rawQuery(sql, new String[]{chatId, msgType, mid});
                while (cursor.moveToNext()) {
                    messageVO = assembleMessageVO(cursor);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                closeDatabase();
            }
        }
        return messageVO;
    }

    /**
     * Counts rows by loading all matching messages and taking the cursor's row count. The return
     * inside try still runs the finally block, so the cursor and the open count are released
     * before the value leaves.
     */
    public synchronized long queryMsgTotalCount(String chatId, String msgType) {
        database = openDatabase();
        if (database.isOpen()) {
            Cursor cursor = null;
            String sql = "SELECT * from messages where bothid = ? and msg_type = ?";
            try {
                cursor = database.rawQuery(sql, new String[]{chatId, msgType});
                return cursor.getCount();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                closeDatabase();
            }
        }
        return 0;
    }


    /**
     * Loads a conversation's messages that are either unread, or read but with an end date still
     * after the current time.
     */
    public synchronized List<MessageVO> obtainSecurityMessages(String chatId, String msgType) {
        List<MessageVO> messages = new ArrayList<MessageVO>();
        database = openDatabase();
        if (database.isOpen()) {
            Cursor cursor = null;
            try {
                long currentTime = new Date().getTime();
                String[] params = new String[]{Long.toString(currentTime), chatId, msgType};

                // AND binds tighter than OR, so the filter reads as read_state = 0, or read_state
                // = 1 with end_date after now. A read message with end_date 1000 when now is 2000
                // is excluded.
                String sql = "SELECT * " + "FROM messages "
                        + "WHERE (read_state = 0  OR read_state = 1 AND end_date > ?)"
                        + " AND bothid = ? AND msg_type = ?";
                cursor = database.rawQuery(sql, params);
                while (cursor.moveToNext()) {
                    MessageVO messageVO = assembleMessageVO(cursor);
                    messages.add(messageVO);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                closeDatabase();
            }
            // The query has no ORDER BY, so this reverses whatever order SQLite returned the rows
            // in.
            Collections.reverse(messages);
        }
        return messages;
    }

    /**
     * Loads a batch of twenty messages; see the four-argument overload.
     */
    public synchronized List<MessageVO> obtainMessages(String chatId, String msgType, long date) {
        return obtainMessages(chatId, msgType, date, 20);
    }

    /**
     * Date 0 means start from the newest message. Any other value keeps only messages strictly
     * older than it, so passing the oldest date already shown loads the previous batch. Example:
     * with dates 1 to 50, date 30 and count 20, the query returns 29 down to 10, and the reversal
     * below hands back 10 up to 29.
     */
    public synchronized List<MessageVO> obtainMessages(String chatId,
                                                       String msgType, long date, int msgCount) {

        List<MessageVO> messages = new ArrayList<MessageVO>();
        database = openDatabase();
        if (database.isOpen()) {
            Cursor cursor = null;
            String sql = "";
            if (date == 0) {
                sql = "SELECT * from messages where bothid = ? and msg_type = ? ORDER BY date DESC LIMIT " + msgCount;
            } else {
                sql = "SELECT * from messages where bothid = ? and msg_type = ? and date < " + date + " ORDER BY date DESC LIMIT " + msgCount;
            }
            try {
                cursor = database.rawQuery(sql, new String[]{chatId, msgType});
                while (cursor.moveToNext()) {
                    MessageVO messageVO = assembleMessageVO(cursor);
                    messages.add(messageVO);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                closeDatabase();
            }
            // Flips the newest-first query result into oldest-first order.
            Collections.reverse(messages);
        }
        return messages;
    }

    /**
     * Returns all messages of one media type in a conversation, oldest first and with no limit;
     * unlike the paged queries, the result is not reversed.
     */
    public synchronized List<MessageVO> obtainMessagesByMediaType(String chatId, String msgType, String mediaType) {

        List<MessageVO> messages = new ArrayList<MessageVO>();
        database = openDatabase();
        if (database.isOpen()) {
            Cursor cursor = null;
            String sql = "SELECT * from messages where bothid = ? and msg_type = ? and media_type = ? ORDER BY date ASC";
            try {
                cursor = database.rawQuery(sql, new String[]{chatId, msgType, mediaType});
                while (cursor.moveToNext()) {
                    MessageVO messageVO = assembleMessageVO(cursor);
                    messages.add(messageVO);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                closeDatabase();
            }
        }
        return messages;
    }

    /**
     * Maps the target id to the stored conversation id through MessageUtil, then asks for a single
     * newest message with date 0. Returns null when the conversation has none.
     */
    public synchronized MessageVO obtainTheLastMessage(String targetId,
                                                       String msgType) {
        String bothId = MessageUtil.getBothId(targetId, msgType);
        List<MessageVO> message = obtainMessages(bothId, msgType, 0, 1);
        if (message != null && message.size() > 0) {
            return message.get(0);
        } else {
            return null;
        }
    }

    /**
     * The limit grows with the page number instead of using an offset, so the result holds every
     * message from the newest down to the end of that page. Page 0 gives up to 20 and page 2 up to
     * 60, returned oldest first.
     */
    public synchronized List<MessageVO> obtainMessages(String chatId,
                                                       String msgType, int page) {

        List<MessageVO> messages = new ArrayList<MessageVO>();
        int pageSize = 20;
        int num = (page + 1) * pageSize;
        database = openDatabase();
        if (database.isOpen()) {
            Cursor cursor = null;
            String sql = "SELECT * from messages where bothid = ? and msg_type = ? ORDER BY date DESC LIMIT " + num;
            try {
                cursor = database.rawQuery(sql, new String[]{chatId, msgType});

                while (cursor.moveToNext()) {
                    MessageVO messageVO = assembleMessageVO(cursor);
                    messages.add(messageVO);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                closeDatabase();
            }
            Collections.reverse(messages);
        }
        return messages;
    }

    /**
     * Clears the unread count and the at-me info on one recent row; the read states of the
     * messages themselves are left as they are.
     */
    public synchronized void resetUnreadForRecent(String chatId, String msgType) {
        String[] whereArgs = {chatId, msgType};
        ContentValues values = new ContentValues();
        values.put("newmsgnum", 0);
        values.put("recentAtMeInfos", "");

        database = openDatabase();
        if (database.isOpen()) {
            try {
                database.update("recent", values, "targetid = ? AND msgtype = ? ", whereArgs);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                closeDatabase();
            }
        }
    }

    /**
     * Marks every message in the conversation as read (read_state 1); the unread count in recent
     * is handled by resetUnreadForRecent.
     */
    public synchronized void resetUnread(String bothId, String msgType) {
        String[] whereArgs = {bothId, msgType};
        ContentValues values = new ContentValues();
        values.put("read_state", 1);

        database = openDatabase();
        if (database.isOpen()) {
            try {
                database.update("messages", values, "bothid = ? AND msg_type = ? ", whereArgs);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                closeDatabase();
            }
        }
    }

    /**
     * Counts unread messages by fetching them and reading the cursor's row count. Returns 0 when
     * the database is not open or the query throws.
     */
    public synchronized long obtainUnreadCount(String chatId, String msgType) {
        database = openDatabase();
        if (database.isOpen()) {
            Cursor cursor = null;
            String sql = "SELECT * from messages where bothid = ? and msg_type = ? and read_state = '0'";
            try {
                cursor = database.rawQuery(sql, new String[]{chatId, msgType});
                return cursor.getCount();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                closeDatabase();
            }
        }
        return 0;
    }

    /**
     * Sets record_state to 1 on one message of a conversation. The logged count is the number of
     * rows changed, which is 0 when no row matches.
     */
    public synchronized void updateMessageRecorded(String bothId, String mid) {
        String[] whereArgs = {bothId, mid};
        ContentValues values = new ContentValues();
        values.put("record_state", 1);

        database = openDatabase();
        if (database.isOpen()) {
            try {
                int count = database.update("messages", values, "bothid = ? AND mid = ? ", whereArgs);
                Log.d("snap_im_db", "updateMessageStatus:" + count);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                closeDatabase();
            }
        }
    }

    /**
     * Marks a single message read, matched by conversation id and mid.
     */
    public synchronized void updateMessageReaded(String bothId, String mid) {
        String[] whereArgs = {bothId, mid};
        ContentValues values = new ContentValues();
        values.put("read_state", 1);

        database = openDatabase();
        if (database.isOpen()) {
            try {
                int count = database.update("messages", values, "bothid = ? AND mid = ? ", whereArgs);
                Log.d("snap_im_db", "updateMessageStatus:" + count);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                closeDatabase();
            }
        }
    }

    /**
     * Stores a send-status change. If the mid is not yet stored, the message is rebuilt from its
     * JSON body and inserted. Otherwise the existing row gets the new send state, date and body.
     */
    public synchronized void updateMessageStatus(int sendStatus, String chatId, String mid, long time, String body) {

        if (!isMsgExist(mid)) {
            ReceivedMessageBodyBean recievedMessageBodyBean = MyJsonUtils.fromJson(body,
                    ReceivedMessageBodyBean.class);
            MessageVO messageVO = new MessageVO(recievedMessageBodyBean);
            messageVO.setBody(body);
            messageVO.setDate(time);
            messageVO.setSendState(sendStatus);
            // The conversation id is derived from the body, not from chatId. User and security
            // messages combine recipient and sender through MessageUtil. Group messages use the
            // discussion group id when it is non-empty, otherwise the recipient. Any other type
            // keeps an empty id.
            String type = recievedMessageBodyBean.getType();
            String bothId = "";
            if (type.equals("user") || type.equals("security")) {
                bothId = MessageUtil.constructBothId(recievedMessageBodyBean.getRecipient(),
                        recievedMessageBodyBean.getSender());
            } else if (type.equals("group")) {
                if (!recievedMessageBodyBean.getDiscussionGroupId().isEmpty()) {
                    bothId = recievedMessageBodyBean.getDiscussionGroupId();
                } else {
                    bothId = recievedMessageBodyBean.getRecipient();
                }
            }
            messageVO.setBothId(bothId);
            addMessageIfNotExist(messageVO);
        } else {
            // Only the row matching both chatId and mid is updated, so a mid stored under another
            // conversation id is left unchanged.
            String[] whereArgs = {chatId, mid};
            ContentValues values = new ContentValues();
            values.put("send_state", sendStatus);
            values.put("date", time);
            values.put("body", body);

            database = openDatabase();
            if (database.isOpen()) {
                try {
                    int count = database.update("messages", values,
                            "bothid = ? AND mid = ? ", whereArgs);
                    Log.d("snap_im_db", "updateMessageStatus:" + count);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    closeDatabase();
                }
            }
        }
    }

    /**
     * Empties the messages table; only SQLException is caught here.
     */
    public synchronized void deleteAllMessages() {
        database = openDatabase();
        if (database.isOpen()) {
            try {
                database.execSQL("delete from messages");
            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                closeDatabase();
            }
        }
    }

    /**
     * Deletes every message with this mid. There is no catch block, so a failure reaches the
     * caller after finally has balanced the open count.
     */
    public synchronized void deleteMessages(String mid) {
        String[] whereArgs = {mid};
        database = openDatabase();
        if (database.isOpen()) {
            try {
                database.delete("messages", "mid = ?", whereArgs);
            } finally {
                closeDatabase();
            }
        }
    }

    /**
     * Deletes all messages of the conversation, then clears the preview text and at-me info on its
     * recent row while keeping the row itself. The second step opens the database on its own after
     * the first has closed it.
     */
    public synchronized void clearChatLog(String targetId, String msgType) {
        String chatId = MessageUtil.getBothId(targetId, msgType);
        String[] whereArgs = {chatId, msgType};
        database = openDatabase();
        if (database.isOpen()) {
            try {
                database.delete("messages", "bothid = ?  AND msg_type = ? ", whereArgs);
            } catch (Exception e) {
                e.printStackTrace();

            } finally {
                closeDatabase();
            }
        }

        deleteRecentChatMsgBody(targetId, msgType);

    }

    /**
     * Blanks lastmessage and recentAtMeInfos on an existing recent row. isRecentExist opens and
     * closes inside the outer open, and each branch below calls closeDatabase once so the count
     * returns to where it started.
     */
    public synchronized void deleteRecentChatMsgBody(String recentId, String msgType) {

        database = openDatabase();
        ContentValues values = new ContentValues();
        values.put("lastmessage", "");
        values.put("recentAtMeInfos", "");

        if (database.isOpen()) {
            if (isRecentExist(recentId, msgType)) {
                try {
                    database.update("recent", values, "targetid = ? and msgtype = ? ", new String[] {
                            recentId, msgType
                    });
                } catch (Exception e) {
                    e.printStackTrace();

                } finally {
                    closeDatabase();
                }
            } else {
                closeDatabase();
            }
        }
    }

    /**
     * Returns the recent row for a target and type, or a blank RecentChatVO when there is none; if
     * several match, the last row read wins.
     */
    public synchronized RecentChatVO obtainRecent(String chatId, String msgType) {

        RecentChatVO recentChatVOs = new RecentChatVO();
        database = openDatabase();
        if (database.isOpen()) {
            Cursor cursor = null;
            try {
                String sql = "SELECT * from recent where targetid = ? and msgtype = ?";
                cursor = database.rawQuery(sql, new String[]{chatId, msgType});
                while (cursor.moveToNext()) {
                    recentChatVOs = assembleRecentChatVO(cursor);
                }
            } catch (Exception e) {
                Log.d(TAG, "获取最近会话异常", e);

            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                closeDatabase();
            }
        }
        return recentChatVOs;

    }

    /**
     * Returns all recent rows in the order SQLite gives them; the list is empty on error or when
     * the database is not open.
     */
    public synchronized List<RecentChatVO> obtainRecent() {
        List<RecentChatVO> recentChatVOs = new ArrayList<RecentChatVO>();

        database = openDatabase();
        if (database.isOpen()) {
            Cursor cursor = null;
            try {
                cursor = database.rawQuery("SELECT * from recent", null);
                while (cursor.moveToNext()) {
                    RecentChatVO recentChatVO = assembleRecentChatVO(cursor);
                    recentChatVOs.add(recentChatVO);
                }
            } catch (Exception e) {
                Log.e(TAG, "获取最近会话列表异常", e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                closeDatabase();
            }

        }
        return recentChatVOs;
    }

    /**
     * Maps the cursor's current row, which must already be positioned, to a MessageVO. The oid
     * comes from column 0 by position, so it relies on SELECT * putting the id column first; all
     * other fields are looked up by column name.
     */
    public MessageVO assembleMessageVO(Cursor cursor) {

        MessageVO messageVO = new MessageVO();
        messageVO.setOid(cursor.getLong(0));
        messageVO.setMid(cursor.getString(cursor.getColumnIndex("mid")));
        messageVO.setBothId(cursor.getString(cursor.getColumnIndex("bothid")));
        messageVO.setReadState(cursor.getInt(cursor.getColumnIndex("read_state")));
        messageVO.setSendState(cursor.getInt(cursor.getColumnIndex("send_state")));
        messageVO.setRecordState(cursor.getInt(cursor.getColumnIndex("record_state")));
        messageVO.setDate(cursor.getLong(cursor.getColumnIndex("date")));
        messageVO.setBody(cursor.getString(cursor.getColumnIndex("body")));
        messageVO.setData(cursor.getBlob(cursor.getColumnIndex("data")));
        messageVO.setTtl(cursor.getLong(cursor.getColumnIndex("ttl")));
        messageVO.setEndDate(cursor.getLong(cursor.getColumnIndex("end_date")));
        messageVO.setMediaType(cursor.getString(cursor.getColumnIndex("media_type")));
        messageVO.setLiveState(cursor.getInt(cursor.getColumnIndex("live_state")));
        messageVO.setMsgType(cursor.getString(cursor.getColumnIndex("msg_type")));
        return messageVO;
    }

    /**
     * Maps the current recent row to a RecentChatVO by column name; the cursor must already be
     * positioned on a row.
     */
    public RecentChatVO assembleRecentChatVO(Cursor cursor) {

        RecentChatVO recentChatVO = new RecentChatVO();
        recentChatVO.setTargetId(cursor.getString(cursor.getColumnIndex("targetid")));
        recentChatVO.setTargetName(cursor.getString(cursor.getColumnIndex("targetname")));
        recentChatVO.setMessage(cursor.getString(cursor.getColumnIndex("lastmessage")));
        recentChatVO.setTime(cursor.getLong(cursor.getColumnIndex("time")));
        recentChatVO.setMsgType(cursor.getString(cursor.getColumnIndex("msgtype")));
        recentChatVO.setNewMsgCount(cursor.getInt(cursor.getColumnIndex("newmsgnum")));
        recentChatVO.setDiscussionGroupId((cursor.getString(cursor.getColumnIndex("discussionGroupId"))));
        recentChatVO.setDept(cursor.getString(cursor.getColumnIndex("dept")));
        recentChatVO.setCreatorId(cursor.getString(cursor.getColumnIndex("creatorId")));
        recentChatVO.setLocalSendState(cursor.getInt(cursor.getColumnIndex("localSendState")));
        recentChatVO.setRecentAtMeInfos(cursor.getString(cursor.getColumnIndex("recentAtMeInfos")));
        recentChatVO.setAvatarUploadTime(cursor.getString(cursor.getColumnIndex("avatartime")));
        return recentChatVO;
    }

    /**
     * Returns security messages of a conversation whose id is greater than lastId, so only rows
     * added since the last one seen are fetched. No ORDER BY is applied.
     */
    public synchronized List<MessageVO> obtainSecMessages(String bothId, long lastId) {
        String[] params = new String[]{Long.toString(lastId), bothId};

        String sql = "SELECT * FROM messages WHERE id > ? AND bothid = ? AND msg_type = 'security'";

        return obtainMessages(sql, params);
    }

    /**
     * Returns security messages still to be kept: unread ones, files with record_state 0, and read
     * ones not yet past their end date.
     */
    public synchronized List<MessageVO> obtainSecMessages(String bothId) {
        long currentTime = new Date().getTime();
        String[] params = new String[]{Long.toString(currentTime), bothId
        };

        // With AND binding tighter than OR, the filter reads as read_state = 0, or record_state =
        // 0 with media_type file, or read_state = 1 with end_date after now.
        String sql = "SELECT * "
                + "FROM messages "
                + "WHERE (read_state = 0  OR record_state = 0 AND media_type = 'file' OR read_state = 1 AND end_date > ?)"
                + " AND bothid = ? AND msg_type = 'security'";

        return obtainMessages(sql, params);
    }

    /**
     * Runs any messages SELECT with bound params and maps every row. The rows keep the query's
     * order, and errors give an empty list.
     */
    private synchronized List<MessageVO> obtainMessages(String sql, String[] params) {
        database = openDatabase();
        List<MessageVO> messages = new ArrayList<MessageVO>();
        if (database.isOpen()) {
            Cursor cursor = null;
            try {
                cursor = database.rawQuery(sql, params);
                while (cursor.moveToNext()) {
                    MessageVO messageVO = assembleMessageVO(cursor);
                    messages.add(messageVO);
                }
            } catch (Exception e) {
                Log.e(TAG, "获取数据异常", e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                closeDatabase();
            }
        }
        return messages;
    }

    /**
     * Writes read state, date and end date back to many messages in one transaction, matching each
     * row by id against the message's oid. Returns false if either helper method cannot be found
     * or the batch fails.
     */
    public synchronized boolean optimUpdateMessage(List<MessageVO> messageList) {
        boolean result = false;

        try {
            String table = "messages";
            // Looked up by name so batchOptimizeOperateDb can invoke them reflectively
            Method constructArgs = getClass().getDeclaredMethod("constructUpdateArgs",
                    MessageVO.class);
            String whereClause = "id = ?";
            Method constructWhere = getClass().getDeclaredMethod("constructUpdateWhere",
                    MessageVO.class);

            result = batchOptimizeOperateDb(ClauseType.update, table, constructArgs,
                    messageList, whereClause, constructWhere);

        } catch (Exception e) {
            Log.e(TAG, "更新消息出错", e);
        }

        return result;
    }

    /**
     * Value builder passed reflectively to batchOptimizeOperateDb. It must return ContentValues
     * because the batch casts the result.
     */
    private ContentValues constructUpdateArgs(MessageVO messageVO) {
        ContentValues values = new ContentValues();

        values.put("oid", messageVO.getOid());
        values.put("read_state", messageVO.getReadState());
        values.put("date", messageVO.getDate());
        values.put("end_date", messageVO.getEndDate());

        return values;
    }

    /**
     * Where-argument builder for the id = ? clause. It must return a String array because the
     * batch casts the result.
     */
    private String[] constructUpdateWhere(MessageVO messageVO) {
        return new String[]{String.valueOf(messageVO.getOid())};
    }

    /**
     * Applies one insert or update per object inside a single transaction. It calls
     * constructValueMethod on this manager for the row values and, for updates,
     * constructWhereMethod for the where args. Any exception, including a failed cast or an
     * exception thrown inside an invoked method, skips setTransactionSuccessful, so the whole
     * batch rolls back and the method returns false. An empty list commits nothing and returns
     * true.
     */
    public synchronized <T> boolean batchOptimizeOperateDb(ClauseType operateType, String table,
                                                           Method constructValueMethod, List<T> objectList, String whereClause,
                                                           Method constructWhereMethod) {
        boolean result = false;
        String[] whereArgs;

        database = openDatabase();

        try {
            database.beginTransaction();

            if (database.isOpen()) {
                ContentValues values;
                for (T object : objectList) {
                    values = (ContentValues) constructValueMethod.invoke(this,
                            object);
                    switch (operateType) {
                        case insert:
                            database.insert(table, null, values);
                            break;
                        case update:
                            whereArgs = (String[]) constructWhereMethod.invoke(this,
                                    object);
                            database.update(table, values, whereClause, whereArgs);
                            break;
                        default:
                            break;
                    }
                }
                database.setTransactionSuccessful();
                result = true;
            }

        } catch (Exception e) {
            Log.e(TAG, "处理数据异常", e);
        } finally {
            // endTransaction runs on both paths: it commits after setTransactionSuccessful and
            // rolls back otherwise.
            if (database != null) {
                database.endTransaction();
                closeDatabase();
            }
        }

        return result;
    }

    /**
     * Writes every contact in one transaction with REPLACE. In SQLite this deletes any existing
     * row that conflicts on a unique constraint before inserting, so syncing a contact again
     * overwrites it. The 28 column names and the 28 bound values are matched by position, so both
     * lists must change together.
     */
    public synchronized void batchAddContacts(List<ContactsInfoVO> contactsInfoVOs) {
        database = openDatabase();
        try {
            if (database.isOpen()) {
                database.beginTransaction();
                for (ContactsInfoVO contactsInfoVO : contactsInfoVOs) {
                    database.execSQL(
                            "replace into contact (userid, username, relation, pos, vp, mobilephone, "
                                    + "telephone, email, sortletter, gender, type, workPlace, staffId, "
                                    + "hasOuters, region, address, fax, starFriend, mobileContactName,"
                                    + "name, introduce, deptInfos, outerDepts, notShowFields, hide, "
                                    + "hideMobile, company,adminState) " + " values (?,?,?,?,?,?,?,?,?,?,?,?,?,"
                                    + "?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
                            new Object[]{contactsInfoVO.getUserId(),
                                    contactsInfoVO.getUserName(), contactsInfoVO.getRelation(),
                                    contactsInfoVO.getPos(), contactsInfoVO.getVp(),
                                    contactsInfoVO.getMobilephone(),
                                    contactsInfoVO.getTelephone(), contactsInfoVO.getEmail(),
                                    contactsInfoVO.getSortLetters(), contactsInfoVO.getGender(),
                                    contactsInfoVO.getType(), contactsInfoVO.getWorkPlace(),
                                    contactsInfoVO.getStaffId(), contactsInfoVO.getHasOuters(),
                                    contactsInfoVO.getRegion(), contactsInfoVO.getAddress(),
                                    contactsInfoVO.getFax(), contactsInfoVO.getStarFriend(),
                                    contactsInfoVO.getMobileContactName(), contactsInfoVO.getName(),
                                    contactsInfoVO.getIntroduce(), contactsInfoVO.getDeptInfos(),
                                    contactsInfoVO.getOuterDepts(), contactsInfoVO.getNotShowFields(),
                                    contactsInfoVO.getHide(), contactsInfoVO.getHideMobile(),
                                    contactsInfoVO.getCompany(),
                                    contactsInfoVO.getAdminState()});
                }
                database.setTransactionSuccessful();
            }
        } catch (Exception e) {
            e.printStackTrace();

        } finally {
            if (database != null) {
                database.endTransaction();
                closeDatabase();
            }
        }
    }

    /**
     * Returns contacts whose relation column equals "2", reading rows through createInfoByCursor
     * until it returns null.
     */
    public synchronized List<ContactsInfoVO> getAllFriends() {
        List<ContactsInfoVO> contactsInfoVOs = new ArrayList<ContactsInfoVO>();
        String relationStr = "2";
        database = openDatabase();
        if (database.isOpen()) {
            Cursor cursor = null;
            try {
                cursor = database.rawQuery("select * from contact where relation=? ",
                        new String[]{relationStr});
                // createInfoByCursor advances the cursor itself, so the loop needs no moveToNext
                // of its own.
                ContactsInfoVO contactsInfoVO = createInfoByCursor(cursor);
                while (contactsInfoVO != null) {
                    contactsInfoVOs.add(contactsInfoVO);
                    contactsInfoVO = createInfoByCursor(cursor);
                }
            } catch (Exception e) {
                e.printStackTrace();

            } finally {
                if (cursor != null)
                    cursor.close();
                closeDatabase();
            }
        }
        return contactsInfoVOs;
    }

    /**
     * Returns every contact row, whatever its relation.
     */
    public synchronized List<ContactsInfoVO> getAllContacts() {
        List<ContactsInfoVO> contactsInfoVOList = new ArrayList<ContactsInfoVO>();
        database = openDatabase();
        if (database.isOpen()) {
            Cursor cursor = null;
            try {
                cursor = database.rawQuery("select * from contact",
                        null);

                ContactsInfoVO contactsInfoVO = createInfoByCursor(cursor);
                while (contactsInfoVO != null) {
                    contactsInfoVOList.add(contactsInfoVO);
                    contactsInfoVO = createInfoByCursor(cursor);
                }

            } catch (Exception e) {
                e.printStackTrace();

            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                closeDatabase();
            }
        }
        return contactsInfoVOList;
    }

    /**
     * Reads the next row; returns null when the cursor has no more rows. Integer flags map to true only when the value is
     * 1; any other value maps to false.
     */
    private ContactsInfoVO createInfoByCursor(Cursor cursor) {
        ContactsInfoVO contactsInfoVO = null;
        if (cursor.moveToNext()) {
            contactsInfoVO = new ContactsInfoVO();
            contactsInfoVO.setUserId(cursor.getString(cursor.getColumnIndex("userid")));
            contactsInfoVO.setUserName(cursor.getString(cursor.getColumnIndex("username")));
            contactsInfoVO.setRelation(cursor.getString(cursor.getColumnIndex("relation")));
            contactsInfoVO.setPos(cursor.getString(cursor.getColumnIndex("pos")));
            contactsInfoVO.setVp(cursor.getInt(cursor.getColumnIndex("vp")));
            contactsInfoVO.setMobilephone(cursor.getString(cursor.getColumnIndex("mobilephone")));
            contactsInfoVO.setTelephone(cursor.getString(cursor.getColumnIndex("telephone")));
            contactsInfoVO.setEmail(cursor.getString(cursor.getColumnIndex("email")));
            contactsInfoVO.setSortLetters(cursor.getString(cursor.getColumnIndex("sortletter")));
            contactsInfoVO.setGender(cursor.getString(cursor.getColumnIndex("gender")));
            contactsInfoVO.setType(cursor.getInt(cursor.getColumnIndex("type")));

            contactsInfoVO.setWorkPlace(cursor.getString(cursor.getColumnIndex("workPlace")));
            contactsInfoVO.setStaffId(cursor.getString(cursor.getColumnIndex("staffId")));
            int hasOutser = cursor.getInt(cursor.getColumnIndex("hasOuters"));
            boolean hasOtr = (hasOutser == 1) ? true : false;
            contactsInfoVO.setHasOuters(hasOtr);
            contactsInfoVO.setRegion(cursor.getString(cursor.getColumnIndex("region")));
            contactsInfoVO.setAddress(cursor.getString(cursor.getColumnIndex("address")));
            contactsInfoVO.setFax(cursor.getString(cursor.getColumnIndex("fax")));
            int isStar = cursor.getInt(cursor.getColumnIndex("starFriend"));
            boolean starFriendValue = (isStar == 1) ? true : false;
            contactsInfoVO.setStarFriend(starFriendValue);
            contactsInfoVO.setMobileContactName(cursor.getString(cursor.getColumnIndex("mobilecontactname")));
            contactsInfoVO.setName(cursor.getString(cursor.getColumnIndex("name")));
            contactsInfoVO.setIntroduce(cursor.getString(cursor.getColumnIndex("introduce")));
            contactsInfoVO.setDeptInfos(cursor.getString(cursor.getColumnIndex("deptInfos")));
            contactsInfoVO.setOuterDepts(cursor.getString(cursor.getColumnIndex("outerDepts")));
            contactsInfoVO.setNotShowFields(cursor.getString(cursor.getColumnIndex("notShowFields")));
            contactsInfoVO.setHide(cursor.getInt(cursor.getColumnIndex("hide")));
            contactsInfoVO.setHideMobile(cursor.getInt(cursor.getColumnIndex("hideMobile")));
            contactsInfoVO.setCompany(cursor.getString(cursor.getColumnIndex("company")));
            contactsInfoVO.setAdminState(cursor.getInt(cursor.getColumnIndex("adminState")) == 1);
        }
        return contactsInfoVO;
    }

    /**
     * Looks up one contact by user id. Returns null when there is none, and if several rows match,
     * only the first is read.
     */
    public synchronized ContactsInfoVO getContactsInfoVO(String userId) {
        ContactsInfoVO contactsInfoVO = null;
        database = openDatabase();
        if (database.isOpen()) {
            Cursor cursor = null;
            try {
                cursor = database.rawQuery("select * from contact where userid=? ",
                        new String[]{userId});

                contactsInfoVO = createInfoByCursor(cursor);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                closeDatabase();
            }
        }
        return contactsInfoVO;
    }

    /**
     * Sets the relation column of the given user's contact row; no row changes if the user id is
     * not stored.
     */
    public synchronized void updateContactRelation(String newRelation, String userId) {

        database = openDatabase();
        if (database.isOpen()) {
            try {
                database.execSQL("update contact set relation=? where userid=?", new Object[]{
                        newRelation, userId});
            } catch (Exception e) {
                Log.e(TAG, "更新好友关系异常", e);
            } finally {
                closeDatabase();
            }
        }
    }

    /**
     * Deletes every row of the contact table, not only those with a friend relation; only
     * SQLException is caught.
     */
    public synchronized void deleteAllFriends() {
        database = openDatabase();
        if (database.isOpen()) {
            try {
                database.execSQL("delete from contact");
            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                closeDatabase();
            }
        }
    }
}
