/*
 * String constants naming the kinds of chat message body, such as text, image, voice, file and
 * location.
 */
package com.neusoft.nmaf.im;

public class MsgBodyType {
    /**
     * 文本
     */
    public final static String TEXT = "";

    /**
     * 图片
     */
    public final static String IMAGE = "image";

    /**
     * 语音
     */
    public final static String VOICE = "file";

    /**
     * 文件
     */
    public final static String FILE = "CloudFile";

    /**
     * 地址
     */
    public final static String LOCATION = "location";
}
