/*
 * Builds outgoing chat message bodies and saves sent or history messages locally, while send,
 * resend, delete and clear-log calls go straight to ImProvider. Each create method starts from
 * createBaseSendMsg, which fills the ids, names, timestamp and avatar or group id. Voice, image
 * and cloud-drive messages then also fill the file part of the body. saveSendMessage and
 * saveHistoryMessage each write one row to the message table and one to the recent-chat table
 * through SnapDBManager; they differ only in how they pick the conversation partner. One lazily
 * created instance is reached through getInstance.
 */
package com.neusoft.nmaf.im;

import com.neusoft.nmaf.im.beans.ReceivedMessageBodyBean;
import com.neusoft.nmaf.im.beans.ReceivedMessageFileBean;
import com.neusoft.nmaf.im.constant.UrlConstant;
import com.neusoft.nmaf.im.ui.event.UIEvent;
import com.neusoft.nmaf.im.ui.event.UIEventManager;
import com.neusoft.nmaf.im.ui.event.UIEventType;
import com.neusoft.nmaf.utils.NMafStringUtils;
import com.neusoft.snap.R;
import com.neusoft.snap.SnapApplication;
import com.neusoft.snap.db.SnapDBManager;
import com.neusoft.snap.utils.MessageUtil;
import com.neusoft.snap.vo.FileVO;
import com.neusoft.snap.vo.MessageVO;
import com.neusoft.snap.vo.RecentChatVO;

import java.io.File;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class SnapChatManager {


    /**
     * Returns nothing; the outcome reaches the caller only through callBack, which is handed to
     * ImProvider unchanged.
     */
    public void clearChatLog(String targetId,
                             String messageType, SnapCallBack callBack) {
        ImProvider.getInstance().clearChatLog(targetId, messageType, callBack);
    }

    public void sendChatMessage(ReceivedMessageBodyBean msg) {
        ImProvider.getInstance().sendChatMessage(msg);
    }

    public void reSendChatMessage(ReceivedMessageBodyBean msg) {
        ImProvider.getInstance().reSendChatMessage(msg);
    }

    public void deleteChatMessage(ReceivedMessageBodyBean msg,
                                  SnapCallBack callBack) {
        ImProvider.getInstance().deleteChatMessage(msg, callBack);
    }


    /**
     * 创建发送文本消息的包的body
     */
    public ReceivedMessageBodyBean createSendMsgOfText(String targetId, String targetName,
                                                       String msgChatType, String msgContent) {
        ReceivedMessageBodyBean msg = createBaseSendMsg(targetId, targetName, msgChatType, msgContent);
        // Text messages set the file part's from field to an empty string, while cloud-drive,
        // voice and image messages set CloudFile, file and image.
        msg.getMessage().getFmfb().setFrom("");
        return msg;
    }

    /**
     * 创建转发网盘文件包的body
     */
    public ReceivedMessageBodyBean createSendMsgOfPanFile(String targetId, String targetName,
                                                          String msgChatType, FileVO fileVO) {
        // The body text is the localized msg_body_file string, so the message text shows that
        // placeholder rather than the file name.
        ReceivedMessageBodyBean msg = createBaseSendMsg(targetId, targetName,
                msgChatType, SnapApplication.getApplication().getString(R.string.msg_body_file));
        ReceivedMessageFileBean fmfb = msg.getMessage().getFmfb();
        fmfb.setFrom("CloudFile"); //设置为网盘文件
        // markId is a fresh random UUID, separate from the message id that createBaseSendMsg takes
        // from generateNewMessageId.
        String uuid = UUID.randomUUID().toString();
        fmfb.setMarkId(uuid);//消息id
        fmfb.setId(fileVO.getId());
        fmfb.setuId(fileVO.getUid());
        fmfb.setName(fileVO.getName());
        // parseLong throws NumberFormatException when the size string is null or not a whole
        // number, for example 12.5.
        fmfb.setSize(Long.parseLong(fileVO.getSizeInBytes()));
        fmfb.setExt(fileVO.getType());
        fmfb.setPathId(fileVO.getPath());
        return msg;
    }

    /**
     * 发送语音包
     *
     * @param second 语音长度（秒）
     */
    public ReceivedMessageBodyBean createSendMsgOfVoice(String targetId, String targetName,
                                                        String msgChatType, String path, double second) {
        ReceivedMessageBodyBean msg = createBaseSendMsg(targetId, targetName,
                msgChatType, SnapApplication.getApplication().getString(R.string.msg_body_voice));
        DecimalFormat df = new DecimalFormat("######0.0", new DecimalFormatSymbols(Locale.US));
        File f = new File(path);
        ReceivedMessageFileBean fmfb = msg.getMessage().getFmfb();
        fmfb.setRealPath(path);
        String uuid = UUID.randomUUID().toString();
        fmfb.setMarkId(uuid);//消息id
        // The name is the text after the last slash, so /sdcard/rec/a1.amr gives a1.amr; with no
        // slash, lastIndexOf returns -1 and the whole path is used.
        fmfb.setName(path.substring(path.lastIndexOf("/") + 1, path.length()));
        fmfb.setFrom("file");
        fmfb.setSecond(Double.parseDouble(df.format(second)));//语音长度
        // The extension is the text after the last dot, so a1.amr gives amr. It is empty only when
        // the path ends with a dot, and in that case amr is used.
        String ext = f.getPath().substring(f.getPath().lastIndexOf(".") + 1);
        if (NMafStringUtils.isEmpty(ext)) {
            ext = "amr";
        }
        fmfb.setExt(ext);//扩展名
        // File.length returns 0 when the file does not exist, so a wrong path yields size 0 rather
        // than an error.
        fmfb.setSize(f.length());//文件大小
        fmfb.setSelfFlag(true);
        return msg;
    }


    /**
     * 发送图片包
     *
     * @param path 图片路径
     */
    public ReceivedMessageBodyBean createSendMsgOfImage(String targetId, String targetName,
                                                        String msgChatType, String path) {
        ReceivedMessageBodyBean msg = createBaseSendMsg(targetId, targetName,
                msgChatType, SnapApplication.getApplication().getString(R.string.msg_body_image));
        File f = new File(path);
        ReceivedMessageFileBean fmfb = msg.getMessage().getFmfb();
        fmfb.setRealPath(path);
        String uuid = UUID.randomUUID().toString();
        fmfb.setMarkId(uuid);//消息id
        fmfb.setName(path.substring(path.lastIndexOf("/") + 1, path.length()));
        fmfb.setFrom("image");
        // Same rule as for voice: photo.png gives png, and jpg is used only when the path ends
        // with a dot.
        String ext = f.getPath().substring(f.getPath().lastIndexOf(".") + 1);
        if (NMafStringUtils.isEmpty(ext)) {
            ext = "jpg";
        }
        fmfb.setExt(ext);
        fmfb.setSize(f.length());
        fmfb.setSelfFlag(true);
        return msg;
    }

    /**
     * 创建消息表的基本数据
     */
    private ReceivedMessageBodyBean createBaseSendMsg(
            String targetId, String targetName, String msgChatType, String msgContent) {
        // Each call creates a new message id, so calling a create method twice gives two distinct
        // messages.
        String mid = MessageUtil.generateNewMessageId();

        ReceivedMessageBodyBean dataBean = new ReceivedMessageBodyBean(mid,
                UserProfileManager.getInstance().getCurrentUserInfo().getUserId(),
                targetId,
                new Date().getTime(), msgContent,
                null);

        dataBean.setType(msgChatType);
        dataBean.setRecipientName(targetName);
        dataBean.setName(targetName);
        dataBean.setOnline(0);
        dataBean.setMessageType(0);
        dataBean.setUserId(dataBean.getSender());
        dataBean.setLocalMsgStatus(2);
        dataBean.setSender(UserProfileManager.getInstance().getCurrentUserInfo().getUserId());
        dataBean.setSenderName(UserProfileManager.getInstance().getCurrentUserInfo().getUserName());
        // Only user chats get an avatar URL built from targetId. Group chats record targetId as
        // the discussion group id, and any other chat type gets neither.
        if (NMafStringUtils.equals("user", msgChatType)) {
            dataBean.setAvatar(UrlConstant.getUserAvatarUrlLarge(targetId));
        } else if (NMafStringUtils.equals("group", msgChatType)) {
            dataBean.setDiscussionGroupId(targetId);
        }
        return dataBean;
    }

    /**
     * 存储已发送得讯息
     */
    public void saveSendMessage(ReceivedMessageBodyBean bean, String msgType, boolean isUpdateNewMsgCount) {
        // These keys stay empty strings for any msgType other than user, security or group, and
        // both rows are still written with them.
        String bothId = "";
        String targetId = "";
        String targetName = "";
        String discussionGroupId = "";
        MessageVO messageVO = new MessageVO(bean);
        // msgType must not be null, because equals is called on it.
        if (msgType.equals("user") || msgType.equals("security")) {
            // For one-to-one and security chats the key comes from constructBothId using both
            // parties. For a group it is the group id itself, so all members' messages share one
            // key.
            bothId = MessageUtil.constructBothId(bean.getRecipient(), bean.getSender());
            targetId = bean.getRecipient();
            targetName = bean.getRecipientName();
        } else if (msgType.equals("group")) {
            bothId = bean.getRecipient();
            targetId = bean.getRecipient();
            targetName = bean.getRecipientName();
            discussionGroupId = bean.getRecipient();
        }
        /***message***/
        //存储到message表
        messageVO.setBothId(bothId);
        SnapDBManager.getInstance(SnapApplication.getApplication()).addMessageIfNotExist(messageVO);
         /***recent***/
        //存储到recent表（用人存组）
        RecentChatVO recentChatVO = new RecentChatVO(targetId, targetName, bean.getMessage().getMsg(), bean.getTime(),
                bean.getType(),
                bean.getNewMsgCtr(),
                discussionGroupId,
                bean.getDept(), bean.getCreatorId(), 0);
        SnapDBManager.getInstance(SnapApplication.getApplication()).saveRecent(recentChatVO, isUpdateNewMsgCount, false);
    }

    /**
     * 存储历史消息
     */
    public void saveHistoryMessage(ReceivedMessageBodyBean bean, String msgType, boolean isUpdateNewMsgCount) {
        String bothId = "";
        String targetId = "";
        String targetName = "";
        String discussionGroupId = "";
        MessageVO messageVO = new MessageVO(bean);
        if (msgType.equals("user") || msgType.equals("security")) {
            // The two-party key is built the same way whichever side sent the message.
            bothId = MessageUtil.constructBothId(bean.getRecipient(), bean.getSender());

            String myUserId = UserProfileManager.getInstance().getCurrentUserInfo().getUserId();
            // The partner is whoever is not the current user. If the current user u1 sent to u2,
            // the target is u2 with the recipient name. If u2 sent the message, the target is u2
            // with the sender name.
            if (bean.getSender().equals(myUserId)) {
                targetId = bean.getRecipient();
            } else {
                targetId = bean.getSender();
            }
            if (bean.getSender().equals(myUserId)) {
                targetName = bean.getRecipientName();
            } else {
                targetName = bean.getSenderName();
            }
        } else if (msgType.equals("group")) {
            bothId = bean.getRecipient();
            targetId = bean.getRecipient();
            targetName = bean.getRecipientName();
            discussionGroupId = bean.getRecipient();
        }
        /***message***/
        //存储到message表
        messageVO.setBothId(bothId);
        SnapDBManager.getInstance(SnapApplication.getApplication()).addMessageIfNotExist(messageVO);
         /***recent***/
        //存储到recent表（用人存组）
        RecentChatVO recentChatVO = new RecentChatVO(targetId, targetName, bean.getMessage().getMsg(), bean.getTime(),
                bean.getType(),
                bean.getNewMsgCtr(),
                discussionGroupId,
                bean.getDept(), bean.getCreatorId(), 0);
        SnapDBManager.getInstance(SnapApplication.getApplication()).saveRecent(recentChatVO, isUpdateNewMsgCount, false);
    }



    private static SnapChatManager instance;

    /**
     * The instance is created on the first call and reused afterwards; the private constructor
     * makes this the only way to obtain one.
     */
    public static SnapChatManager getInstance() {
        if (instance == null) {
            instance = new SnapChatManager();
        }
        return instance;
    }

    private SnapDBManager getSnapDBManager(){
        return SnapDBManager.getInstance(SnapApplication.getApplication());
    }

    private SnapChatManager() {
    }

    /**
     * The local recent row is deleted first, then the server is told with type and id. Last, a
     * ClearChatRecent event carrying targetId and messageType is broadcast so listeners can drop
     * the conversation.
     */
    public void clearChatRecent(String targetId, String type) {
        getSnapDBManager().deleteRecent(targetId, type);
        Map param = new HashMap();
        param.put("type", type);
        param.put("id", targetId);
        ImProvider.getInstance().sendDeleteRecentContact(param);

        UIEvent event = new UIEvent();
        event.setType(UIEventType.ClearChatRecent);
        event.putData("targetId",targetId);
        event.putData("messageType",type);
        UIEventManager.getInstance().broadcast(event);

    }

}
