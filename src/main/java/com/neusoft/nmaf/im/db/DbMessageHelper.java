/*
 * Saves chat messages to message_info and their attachments to file_info, and reads a two-person
 * conversation back one page at a time. Each instance holds one NMafSQLiteDatabase, which by
 * default is the shared SnapApplication handle. Saving a received bean gives the message a fresh
 * UUID. When a file id is present, the same UUID goes on the file row and both rows are written in
 * one transaction. Reading joins the two tables on that id and rebuilds ReceivedMessageBodyBean
 * items in time order.
 */
package com.neusoft.nmaf.im.db;

import com.neusoft.nmaf.db.NMafSQLiteDatabase;
import com.neusoft.nmaf.db.entity.NMafHashMap;
import com.neusoft.nmaf.im.Constant;
import com.neusoft.nmaf.im.beans.ReceivedMessageBaseBean;
import com.neusoft.nmaf.im.beans.ReceivedMessageBean;
import com.neusoft.nmaf.im.beans.ReceivedMessageBodyBean;
import com.neusoft.nmaf.im.beans.ReceivedMessageFileBean;
import com.neusoft.nmaf.im.beans.db.FileInfoEntity;
import com.neusoft.nmaf.im.beans.db.MessageInfoEntity;
import com.neusoft.snap.SnapApplication;

import java.util.ArrayList;
import java.util.UUID;

public class DbMessageHelper {

    /**
     * This field stays null when the constructor is given null, and every save or query then
     * throws NullPointerException until setSqliteDataBase supplies a handle.
     */
    private NMafSQLiteDatabase sqliteDataBase;

    public DbMessageHelper() {
        this(SnapApplication.sqLiteDatabase);
    }

    public DbMessageHelper(NMafSQLiteDatabase sqLiteDataBase) {
        if (null != sqLiteDataBase) {
            setSqliteDataBase(sqLiteDataBase);
        }
    }

    /**
     * Returns the wrapper's insert result, boxed.
     */
    public Boolean saveMessageInfo(MessageInfoEntity messageInfo) {
        return sqliteDataBase.insert(messageInfo);
    }

    public Boolean saveMessageFileInfo(MessageInfoEntity messageInfo, FileInfoEntity fileInfoEntity) {
        boolean flag = false;

        // The transaction commits at endTransaction only if setTransactionSuccessful ran, and that
        // happens only when both inserts return true. Because && short-circuits, a failed message
        // insert skips the file insert. Any exception returns false, but finally still ends the
        // transaction, so nothing is committed.
        sqliteDataBase.getmSQLiteDatabase().beginTransaction();

        try {
            if (this.saveMessageInfo(messageInfo) && this.saveFileInfo(fileInfoEntity)) {
                flag = true;
                sqliteDataBase.getmSQLiteDatabase().setTransactionSuccessful();
            }
        } catch (Exception e) {
            return false;
        } finally {
            sqliteDataBase.getmSQLiteDatabase().endTransaction();
        }
        return flag;
    }

    public Boolean saveFileInfo(FileInfoEntity fileInfoEntity) {
        return sqliteDataBase.insert(fileInfoEntity);
    }

    /**
     * The four arguments are bound in order as loginUser, chatUser, chatUser, loginUser, which
     * selects the messages sent in both directions. The left join keeps messages that have no file
     * row.
     */
    public ReceivedMessageBean getChatHistory(Integer pageNum, String loginUser, String chatUser) {
        ReceivedMessageBean receivedMessageBean = new ReceivedMessageBean();

        StringBuilder sql = new StringBuilder("select * from message_info mi ");
        sql.append("left join file_info fi on mi.message_id = fi.file_message_id where ");
        sql.append("(mi.sender_id = ? and mi.received_id = ?) or ");
        sql.append("(mi.sender_id = ? and mi.received_id = ?) ");
        sql.append("order by mi.time asc ").append(this.getPageCutStr(pageNum));

        ArrayList<NMafHashMap<String>> result = sqliteDataBase.query(sql.toString(), new String[]{
                loginUser,
                chatUser,
                chatUser,
                loginUser
        });

        for (NMafHashMap<String> rowMap : result) {
            ReceivedMessageBodyBean item = new ReceivedMessageBodyBean();

            item.setSender(rowMap.get("sender_id") == null ? "" : rowMap.get("sender_id"));
            item.setSenderName(rowMap.get("sender_name") == null ? "" : rowMap.get("sender_name"));
            item.setRecipient(rowMap.get("received_id") == null ? "" : rowMap.get("received_id"));
            item.setRecipientName(rowMap.get("received_name") == null ? "" : rowMap.get("received_name"));
            // A non-numeric time throws NumberFormatException.
            item.setTime(rowMap.get("time") == null ? 0 : Long.parseLong(rowMap.get("time")));

            item.getMessage().setMsg(rowMap.get("content") == null ? "" : rowMap.get("content"));

            // File fields are filled only when the join matched; otherwise the bean's file object
            // keeps its defaults.
            if (rowMap.get("file_message_id") != null) {
                item.getMessage().getFmfb().setId(
                        rowMap.get("file_id") == null ? "" : rowMap.get("file_id"));
                item.getMessage().getFmfb().setName(
                        rowMap.get("file_name") == null ? "" : rowMap.get("file_name"));
                item.getMessage().getFmfb().setExt(
                        rowMap.get("file_ext") == null ? "" : rowMap.get("file_ext"));
                item.getMessage().getFmfb().setFrom(
                        rowMap.get("file_from") == null ? "" : rowMap.get("file_from"));
                item.getMessage().getFmfb().setSize(
                        rowMap.get("file_size") == null ? 0 : Long.parseLong(rowMap
                                .get("file_size")));
                item.getMessage().getFmfb().setRealPath(
                        rowMap.get("file_real_path") == null ? "" : rowMap.get("file_real_path"));
            }

            receivedMessageBean.getData().getDatas().add(item);
        }

        return receivedMessageBean;
    }

    /**
     * With a page size of 20, pageNum 3 gives "limit 20 offset 40". Zero or a negative pageNum
     * gives offset 0, the same as page 1. A null pageNum throws on unboxing.
     */
    private String getPageCutStr(Integer pageNum) {
        return pageNum > 0 ? "limit "
                + Constant.PAGE_SIZE
                + " offset "
                + (Constant.PAGE_SIZE * (pageNum - 1)) : "limit "
                + Constant.PAGE_SIZE
                + " offset " + "0";
    }

    /**
     * The do/while(false) block allows an early break, leaving result false when the bean, its
     * data or its message is null, or when the content is empty.
     */
    public Boolean saveMessageInfo(ReceivedMessageBean receivedMessageBean) {
        Boolean result = false;
        MessageInfoEntity messageInfo = new MessageInfoEntity();
        // The id is generated up front so the file row can carry the same message id that the
        // history join relies on.
        String messageId = UUID.randomUUID().toString();
        messageInfo.setMessageId(messageId);
        FileInfoEntity fileInfoEntity = new FileInfoEntity();

        do
        {
            if (null == receivedMessageBean) {
                break;
            }

            ReceivedMessageBodyBean receivedMessageBodyBean = receivedMessageBean.getData();

            if (null == receivedMessageBodyBean) {
                break;
            }

            // Optional fields are copied only when they are non-empty; otherwise the entity keeps
            // its defaults.
            if (receivedMessageBodyBean.getSender() != null
                    && !receivedMessageBodyBean.getSender().isEmpty()) {
                messageInfo.setSenderId(receivedMessageBodyBean.getSender());
            }

            if (receivedMessageBodyBean.getSenderName() != null
                    && !receivedMessageBodyBean.getSenderName().isEmpty()) {
                messageInfo.setSenderName(receivedMessageBodyBean.getSenderName());
            }

            if (receivedMessageBodyBean.getRecipient() != null
                    && !receivedMessageBodyBean.getRecipient().isEmpty()) {
                messageInfo.setReceivedId(receivedMessageBodyBean.getRecipient());
            }

            if (receivedMessageBodyBean.getRecipientName() != null
                    && !receivedMessageBodyBean.getRecipientName().isEmpty()) {
                messageInfo.setReceivedName(receivedMessageBodyBean.getRecipientName());
            }

            // A null or zero time is not copied.
            if (receivedMessageBodyBean.getTime() != null && 0 != receivedMessageBodyBean.getTime()
                    && !"".equals(receivedMessageBodyBean.getTime())) {
                messageInfo.setTime(receivedMessageBodyBean.getTime());
            }

            ReceivedMessageBaseBean receivedMessageBaseBean = receivedMessageBodyBean.getMessage();

            if (null == receivedMessageBaseBean) {
                break;
            }

            String content = receivedMessageBaseBean.getMsg();
            ReceivedMessageFileBean receivedMessageFileBean = receivedMessageBaseBean.getFmfb();
            // A null or empty content aborts the save, even when a file is attached.
            if (null == content || !(content != null && !content.isEmpty())) {
                break;
            }

            messageInfo.setContent(content);
            // Content type 1 marks a plain message and is changed to 4 when a file is attached.
            messageInfo.setContentType(1);

            if (null != receivedMessageFileBean && receivedMessageFileBean.getId() != null
                    && !receivedMessageFileBean.getId().isEmpty()) {
                fileInfoEntity.setMessageId(messageId);
                fileInfoEntity.setFileId(receivedMessageFileBean.getId());

                if (receivedMessageFileBean.getExt() != null
                        && !receivedMessageFileBean.getExt().isEmpty()) {
                    fileInfoEntity.setFileExt(receivedMessageFileBean.getExt());
                }

                if (receivedMessageFileBean.getFrom() != null
                        && !receivedMessageFileBean.getFrom().isEmpty()) {
                    fileInfoEntity.setFileFrom(receivedMessageFileBean.getFrom());
                }

                if (receivedMessageFileBean.getName() != null
                        && !receivedMessageFileBean.getName().isEmpty()) {
                    fileInfoEntity.setFileName(receivedMessageFileBean.getName());
                }

                // The size is stored only when it is non-null and non-zero.
                if (receivedMessageFileBean.getSize() != null
                        && 0 != receivedMessageFileBean.getSize()) {
                    fileInfoEntity.setFileSize(receivedMessageFileBean.getSize());
                }

                if (receivedMessageFileBean.getThumbnailPath() != null
                        && !receivedMessageFileBean.getThumbnailPath().isEmpty()) {
                    // The file's real path is taken from the thumbnail path.
                    fileInfoEntity.setRealPath(receivedMessageFileBean.getThumbnailPath());
                }

                messageInfo.setContentType(4);

                // The message and file rows are written together in one transaction, and the
                // result is true only when both inserts succeed.
                result = this.saveMessageFileInfo(messageInfo, fileInfoEntity);
            } else {
                // This is true only when the message insert succeeded.
                result = this.saveMessageInfo(messageInfo);
            }
        } while (false);
        return result;
    }

    public NMafSQLiteDatabase getSqliteDataBase() {
        return sqliteDataBase;
    }

    /**
     * The new handle is used by all later calls on this instance.
     */
    public void setSqliteDataBase(NMafSQLiteDatabase sqliteDataBase) {
        this.sqliteDataBase = sqliteDataBase;
    }
}
