/*
 * Reports an asynchronous result as data, or as an error code with a message.
 */
package com.neusoft.nmaf.im;

/**
 * 异步操作的结果回调，经 UIEventManager 在主线程调用
 */
public interface SnapCallBack {

    void onSuccess(Object data);

    void onError(int code, String error);
}
