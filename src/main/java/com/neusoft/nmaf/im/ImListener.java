package com.neusoft.nmaf.im;

/**
 * IM 长连接的状态监听
 */
public interface ImListener {

    /** 收到 STOMP CONNECTED 帧 */
    void connectSuccess(String frame);

    void connectError(Exception e);

    void connectClosed(int code, String reason, boolean remote);
}
