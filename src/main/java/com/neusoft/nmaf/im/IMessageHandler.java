package com.neusoft.nmaf.im;

import com.neusoft.nmaf.im.beans.ReceivedMessageBean;

/**
 * 处理 IM 推送消息的 handler，ImProvider 以 unSub() 为键登记，
 * 收到的消息的 destination 包含在键中时交给它
 */
public interface IMessageHandler {

    /** 登记的键，即订阅的 destination */
    String unSub();

    void handlMessage(String message);

    void handlMessage(ReceivedMessageBean message);
}
