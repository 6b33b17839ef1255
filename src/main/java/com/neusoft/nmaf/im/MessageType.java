/*
 * String tags for chat kinds; subChatStartHandler compares its chatType with the user, group and
 * security values.
 */
package com.neusoft.nmaf.im;

public class MessageType {

    /**
     * 个人消息
     */
    public final static String MSG_USER = "user";
    /**
     * 群消息
     */
    public final static String MSG_GROUP = "group";
    /**
     * 密聊消息
     */
    public final static String MSG_SECURITY = "security";

    /**
     * 系统程序消息
     */
    public final static String MSG_SYS_APP = "sysapp";

}
