package com.neusoft.snap.views.calendar;

/**
 * 自定义日志类
 *
 */
final class Logr {
    /**
     * 禁止打印调试日志的正式使用版本
     * @param msg 打印调试信息
     */
    public static void d(String msg) {

    }

    /**
     * 禁止打印调试日志的正式使用版本
     * @param msg 打印调试信息
     * @param params 不定长参数
     */
    public static void d(String msg, Object ...params) {

    }
}
