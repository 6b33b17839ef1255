package com.neusoft.nmaf.im;

import com.neusoft.nmaf.im.beans.StompCommandBean;

/**
 * IM 常量：STOMP 的 destination 与命令帧。
 * <p>
 * 以 /app 开头的是请求型 destination：客户端每次 SUBSCRIBE 都重新发出，服务器以同一 destination
 * 回一条 MESSAGE。/user/queue 开头的是只发给本人的推送，/topic 开头的是按群、部门的推送。
 * 带参数的 destination 在末尾直接接上 id（多个 id 由 CommonUtils.List2String 连接），
 * 模板中的 {xxx} 由调用方替换。destination 中没有冒号，也没有一个是另一个的子串
 * （ImProvider 按“handler 键包含 destination”分发）。
 */
public class Constant {

    /** 本地分页的每页条数 */
    public static final int PAGE_SIZE = 20;

    /** 一条文本消息最多的字数 */
    public static final int MSG_MAX_LENGTH = 500;

    public enum Topic {
        /** 推送：发给我的单聊消息，也是我发出的单聊消息的回执（同 id 原样返回，带服务器 time） */
        RECEIVE_SINGLE_MSG("/user/queue/chat-message"),
        /** 推送：群聊消息（含我发出的消息的回执），+群id */
        RECEIVE_SINGLE_MSG_FOR_GROUP("/topic/group-message/"),
        /** SEND：发单聊消息 */
        SEND_DESTINATION("/app/send/user-message"),
        /** SEND：发群聊消息 */
        SEND_MSG_FOR_GROUP("/app/send/group-message"),
        /** 请求：确认已收到离线消息 */
        CONFIRM_SINGLE_MSG("/app/confirm-message/{type}/{recordId}"),
        /** 请求：开始与某人聊天，+对方id */
        MOBILE_CHAT_START("/app/chat-start/"),
        /** 请求：结束与某人聊天，+对方id */
        MOBILE_CHAT_END("/app/chat-end/"),
        /** 请求：与某人的未读数，+对方id */
        MOBILE_CHAT_UNREAD("/app/chat-unread/"),
        /** 请求：开始群聊，+群id */
        MOBILE_GROUP_CHAT_START("/app/group-chat-start/"),
        /** 请求：结束群聊，+群id */
        MOBILE_GROUP_CHAT_END("/app/group-chat-end/"),
        /** 请求：单聊历史，id 为对方id，cursor 为 "now" 或毫秒时间，回早于 cursor 的至多 PAGE_SIZE 条 */
        MOBILE_CHAT_HISTORY("/app/chat-history/{id}/{cursor}"),
        /** 请求：群聊历史，id 为群id */
        MOBILE_GROUP_HISTORY("/app/group-history/{id}/{cursor}"),
        /** 请求：最近联系人列表 */
        GET_LAST_CHAT_LIST("/app/recent-chats"),
        /** 推送：群的变化 {type:"dissolved"|"user"|"name", value}，+群id */
        RECEIVE_GROUP_CHANGE("/topic/group-change/"),
        /** 请求：建群，+成员id列表 */
        CREATE_GROUP("/app/group-create/"),
        /** 请求：退出群，+群id */
        QUIT_GROUP("/app/group-quit/"),
        /** 请求：我的群列表 */
        GET_GROUP_LIST("/app/group-list"),
        /** 请求：群成员，+群id */
        GET_GROUP_USERS("/app/group-users/"),
        /** 推送：我被加入的新群 {id, name, creatorId, userIdList} */
        GET_NEW_GROUPS("/user/queue/new-group"),
        /** 请求：部门人数统计 */
        GET_DEPT_SATTRS("/app/dept-stats"),
        /** 请求：部门成员，+部门id */
        GET_DEPT_USERS("/app/dept-users/"),
        /** 推送：部门人数变化 */
        TOPIC_DEPS_CHANGE("/topic/dept-change"),
        /** 请求：某人的在线状态，+用户id */
        GET_USERS_ONLINE_STATUS("/app/user-online/"),
        /** 推送：会话状态 {contactId, state} */
        GET_CHAT_USER_STATE("/user/queue/chat-state"),
        /** 推送：好友请求与应答 */
        RECEIVE_FRIEND_MSG("/user/queue/friend-message"),
        /** 推送：会议邀请 {conferenceId, conferenceType} */
        TELE_CONFRENCE("/user/queue/conference"),
        /** 推送：帐号在别处登录，本机下线 */
        MOBILE_OFFLINE("/user/queue/offline"),
        /** 推送：面板消息 */
        TOPIC_PANELMINIMUM("/topic/panel-minimum");

        private final String topicStr;

        Topic(String topicStr) {
            this.topicStr = topicStr;
        }

        public String getTopicStr() {
            return topicStr;
        }
    }

    public enum Queue {
        /** 推送：密聊消息 */
        SECURITY_CHAT_RECEIVEMSG("/user/queue/security-message");

        private final String queueStr;

        Queue(String queueStr) {
            this.queueStr = queueStr;
        }

        public String getQueueStr() {
            return queueStr;
        }
    }

    public enum App {
        /** SEND：删除最近联系人 */
        DELETE_RENCENT_CONTACT("/app/recent-delete/{type}/{id}"),
        /** SEND：发密聊消息 */
        SECURITY_CHAT_SENDMSG("/app/security-send"),
        /** SEND：确认收到密聊消息，+消息id */
        SECURITY_CHAT_CONFIRM("/app/security-confirm/"),
        /** SEND：邀请密聊，+对方id */
        SECURITY_CHAT_INVITE("/app/security-invite/"),
        /** 请求：打开密聊 */
        SECURITY_CHAT_OPEN("/app/security-open/");

        private final String appStr;

        App(String appStr) {
            this.appStr = appStr;
        }

        public String getAppStr() {
            return appStr;
        }
    }

    /** WebSocket 协议版本（Java-WebSocket 的 Draft） */
    public enum WebsocketVersion {
        V75(75), V76(76), V10(10), V17(17);

        private final int version;

        WebsocketVersion(int version) {
            this.version = version;
        }

        public int getVersion() {
            return version;
        }
    }

    /** 生成发给服务器的 SockJS 帧，如 ["SUBSCRIBE\nid:android-abcdef\ndestination:/app/group-list\n\n\u0000"] */
    public static String createStompCommand(StompCommandBean bean) {
        return bean.toString();
    }
}
