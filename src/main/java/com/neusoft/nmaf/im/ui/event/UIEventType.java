/*
 * Kinds of UI event that UIEventManager uses as keys for its dispatcher lists; register takes any
 * collection of them, and the in-file comments group them by feature area.
 */
package com.neusoft.nmaf.im.ui.event;

/**
 * 界面事件的种类，UIEventHandler 注解按种类把事件交给处理方法
 */
public enum UIEventType {
    // 聊天
    ClearChatLog,
    ClearChatRecent,
    ReceivedSendMsgAck,
    RefreshRecentChatLastMsg,
    SendMsgFail,
    UIChatAvatarLongClick,
    UIChatMessageBubbleLongClick,
    UIChatMessageFailIconClick,
    // 连接与登录状态
    NetworkStatusChanged,
    OfflineMsg,
    WebSocketConnSuccess,
    WebSocketConnSuccessReSub,
    WebSocketStartConn,
    // 好友、配置、会议
    ConferenceMsg,
    FriendMsgAccept,
    FriendMsgDelete,
    GetConfigInfoSuccess,
    GetUnReadFriendRequest,
    UpdateUserInfoMsg,
    // 网盘
    CreateFolderSuccess,
    MultiDeleteFileSuccess,
    PanMoveSuccess,
    RenameFileSuccess,
    UploadFile,
    UploadProgressNotice,
    // H5
    ReturnFromH5Center
}
