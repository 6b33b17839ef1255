/*
 * Builds the keys that identify a conversation and reads sender, type and content from received
 * message beans. A one-to-one chat is keyed by both user ids joined in sorted order, so both sides
 * derive the same key; a group chat is keyed by its group id. Sender checks compare against the
 * current user from UserProfileManager or against the fixed ids work and friend.
 */
package com.neusoft.snap.utils;

import android.util.Log;

import com.neusoft.nmaf.im.UserProfileManager;
import com.neusoft.nmaf.im.beans.ReceivedMessageBodyBean;
import com.neusoft.nmaf.utils.NMafStringUtils;

import java.util.UUID;

/**
 * @ClassName: MessageUtil
 * @Description: TODO(消息工具类)
 */
public class MessageUtil {
    /**
     * 两个id按一定规则排序拼接：升序
     *
     * @param userId1
     * @param userId2
     * @return
     */
    public static String constructBothId(String userId1, String userId2) {
        String bothId = null;

        if (userId1 != null && userId2 != null) {
            // Ordering uses String.compareTo, so ("b", "a") and ("a", "b") both give "a-b". Equal
            // ids give "a-a", and a null on either side gives null.
            String minStr = userId1.compareTo(userId2) > 0 ? userId2 : userId1;
            String maxStr = minStr.equals(userId1) ? userId2 : userId1;
            bothId = minStr + "-" + maxStr;
        }

        return bothId;
    }

    /***
     * 根据type类型取出两人聊天的索引
     * 单聊则取两个id按一定规则排序：升序，并拼接
     * 群聊则取GroupId
     *
     * @param data
     * @return
     */
    public static String getBothId(ReceivedMessageBodyBean data) {
        String chatId = "";
        if(NMafStringUtils.equals("group", data.getType())){
            // 群聊
            chatId = data.getRecipient();
        }else{
            // 单聊
            chatId = constructBothId(data.getSender(), data.getRecipient());
        }
        return chatId;
    }

    /***
     * 根据type类型取出两人聊天的索引
     * 单聊则取两个id按一定规则排序：升序，并拼接
     * 群聊则取GroupId
     *
     * @param targetId
     * @param msgType
     * @return
     */
    public static String getBothId(String targetId, String msgType) {
        String chatId = "";
        if(msgType.equals("group")){
            // 群聊
            chatId = targetId;
        }else{
            // 单聊
            chatId = constructBothId(UserProfileManager.getInstance().getCurrentUserId(), targetId);
        }
        return chatId;
    }


    /**
     * 判断发送消息的是否是当前登录用户
     *
     * @param data
     * @return true：是当前登录用户；false不是当前登录用户
     */
    public static boolean isSendMsg(ReceivedMessageBodyBean data) {
        return NMafStringUtils.equals(data.getSender(), UserProfileManager.getInstance().getCurrentUserInfo().getUserId());
    }

    /**
     * 消息类型：判断发来的消息是什么类型 请求，消息，恢复
     *
     * @param data
     * @return
     */

    public static String getMsgBodyType(ReceivedMessageBodyBean data) {
        return data.getMessage().getFmfb().getFrom();

    }

    /**
     * 消息的显示内容
     *
     * @param data
     * @return
     */

    public static String getMsgContent(ReceivedMessageBodyBean data) {
        String msg = data.getMessage().getMsg();
        // String.valueOf lets a null message be logged as "null"; the message itself is returned
        // unchanged.
        Log.d("snap_im_test", String.valueOf(msg));
        return msg;
    }

    /**
     * 消息id自动生成UUID
     *
     * @return
     */

    public static String generateNewMessageId() {
        return UUID.randomUUID().toString();
    }


    public static boolean isSystemWorkMsg(ReceivedMessageBodyBean data) {
        // A message counts as a work notice when either its sender or its userId field equals the
        // work id.
        return NMafStringUtils.equals(data.getSender(), getSystemWorkMsgSenderUserId())
                || NMafStringUtils.equals(data.getUserId(), getSystemWorkMsgSenderUserId());
    }

    public static boolean isFriendMsg(ReceivedMessageBodyBean data) {
        return NMafStringUtils.equals(data.getSender(), getFriendMsgSenderUserId());
    }


    public static String getFriendMsgSenderUserId() {
        return "friend";
    }

    public static String getSystemWorkMsgSenderUserId() {
        return "work";
    }


}
