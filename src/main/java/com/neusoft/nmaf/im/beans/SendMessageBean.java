package com.neusoft.nmaf.im.beans;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * 客户端发出的 STOMP SEND 帧。消息体是 JSON：
 * {"id":消息id, "recipient":对方id或群id, "message":"{\"msg\":文字, \"file\":\"{文件JSON}\"}",
 * "referUserIdList":"u1,u2"}，message 与 file 是 JSON 文本，与服务器推送的消息体同形，
 * 没有的字段不写。
 */
public class SendMessageBean {

    private final String command;
    private final String destination;
    private final String recipient;
    private final BaseMessageBean message;
    private List<String> referUserIdList;

    public SendMessageBean(String command, String destination, String recipient, BaseMessageBean message) {
        this.command = command;
        this.destination = destination;
        this.recipient = recipient;
        this.message = message;
    }

    public void setReferUserIdList(List<String> referUserIdList) {
        this.referUserIdList = referUserIdList;
    }

    /** 发往服务器的 SockJS 帧 */
    @Override
    public String toString() {
        try {
            JSONObject msgJson = new JSONObject();
            msgJson.put("msg", message.getMsg());
            if (message.getFile() != null) {
                msgJson.put("file", message.getFile().toJson().toString());
            }
            JSONObject body = new JSONObject();
            body.put("id", message.getId());
            body.put("recipient", recipient);
            body.put("message", msgJson.toString());
            if (referUserIdList != null && !referUserIdList.isEmpty()) {
                StringBuilder ids = new StringBuilder();
                for (String userId : referUserIdList) {
                    if (ids.length() > 0) {
                        ids.append(',');
                    }
                    ids.append(userId);
                }
                body.put("referUserIdList", ids.toString());
            }
            return StompCommandBean.toSockJsFrame(command + "\ndestination:" + destination
                    + "\ncontent-type:application/json;charset=UTF-8\n\n" + body.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
