package com.neusoft.nmaf.im.beans;

import com.neusoft.nmaf.im.UserProfileManager;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 服务器推送的消息体，也用作聊天消息、最近联系人、群、成员等列表项（Gson 存入本地库）。
 * 文字默认为空串，列表与 message 默认非空；按 id 判断相等，按 time 升序排序。
 */
public class ReceivedMessageBodyBean implements Serializable, Comparable<ReceivedMessageBodyBean> {

    private static final long serialVersionUID = 1L;

    private String id = "";
    private String type = "";
    private String sender = "";
    private String senderName = "";
    private String senderAvatar = "";
    private String recipient = "";
    private String recipientName = "";
    private String name = "";
    private String avatar = "";
    private String dept = "";
    private String userId = "";
    private String creatorId = "";
    private String discussionGroupId = "";
    private String discussionGroupName = "";
    private String contactId = "";
    private String state = "close";
    private String code = "";
    private String msg = "";
    private String value = "";
    private String teleconfrenceId = "";
    private String conferenceType = "";
    private Long time = 0L;
    private long chatTime;
    private Integer newMsgCtr = 0;
    private Integer online = 0;
    private Integer count = 0;
    private int companyCount;
    private int onlineCount;
    private int unreadCount;
    private int unreadGroupCount;
    private int messageType;
    private int localMsgStatus;
    private boolean securityFlag;
    private List<String> referUserIdList = new ArrayList<String>();
    private List<String> userIdList = new ArrayList<String>();
    private List<ReceivedMessageDeptBean> depts = new ArrayList<ReceivedMessageDeptBean>();
    private List<ReceivedMessageBodyBean> datas = new ArrayList<ReceivedMessageBodyBean>();
    private ReceivedMessageBaseBean message = new ReceivedMessageBaseBean();

    public ReceivedMessageBodyBean() {
    }

    public ReceivedMessageBodyBean(String id, String sender, String recipient, long time, String msg,
                                   BaseFileBean file) {
        this.id = id;
        this.sender = sender;
        this.recipient = recipient;
        this.time = time;
        this.message = new ReceivedMessageBaseBean(msg, new ReceivedMessageFileBean(file));
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getSender() {
        return sender;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public String getSenderName() {
        return senderName;
    }

    public void setSenderName(String senderName) {
        this.senderName = senderName;
    }

    public String getSenderAvatar() {
        return senderAvatar;
    }

    public void setSenderAvatar(String senderAvatar) {
        this.senderAvatar = senderAvatar;
    }

    public String getRecipient() {
        return recipient;
    }

    public void setRecipient(String recipient) {
        this.recipient = recipient;
    }

    public String getRecipientName() {
        return recipientName;
    }

    public void setRecipientName(String recipientName) {
        this.recipientName = recipientName;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getDept() {
        return dept;
    }

    public void setDept(String dept) {
        this.dept = dept;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getCreatorId() {
        return creatorId;
    }

    public void setCreatorId(String creatorId) {
        this.creatorId = creatorId;
    }

    public String getDiscussionGroupId() {
        return discussionGroupId;
    }

    public void setDiscussionGroupId(String discussionGroupId) {
        this.discussionGroupId = discussionGroupId;
    }

    public String getDiscussionGroupName() {
        return discussionGroupName;
    }

    public void setDiscussionGroupName(String discussionGroupName) {
        this.discussionGroupName = discussionGroupName;
    }

    public String getContactId() {
        return contactId;
    }

    public void setContactId(String contactId) {
        this.contactId = contactId;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getTeleconfrenceId() {
        return teleconfrenceId;
    }

    public void setTeleconfrenceId(String teleconfrenceId) {
        this.teleconfrenceId = teleconfrenceId;
    }

    public String getConferenceType() {
        return conferenceType;
    }

    public void setConferenceType(String conferenceType) {
        this.conferenceType = conferenceType;
    }

    public Long getTime() {
        return time;
    }

    public void setTime(Long time) {
        this.time = time;
    }

    public long getChatTime() {
        return chatTime;
    }

    public void setChatTime(long chatTime) {
        this.chatTime = chatTime;
    }

    public Integer getNewMsgCtr() {
        return newMsgCtr;
    }

    public void setNewMsgCtr(Integer newMsgCtr) {
        this.newMsgCtr = newMsgCtr;
    }

    public Integer getOnline() {
        return online;
    }

    public void setOnline(Integer online) {
        this.online = online;
    }

    public Integer getCount() {
        return count;
    }

    public void setCount(Integer count) {
        this.count = count;
    }

    public int getCompanyCount() {
        return companyCount;
    }

    public void setCompanyCount(int companyCount) {
        this.companyCount = companyCount;
    }

    public int getOnlineCount() {
        return onlineCount;
    }

    public void setOnlineCount(int onlineCount) {
        this.onlineCount = onlineCount;
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    public void setUnreadCount(int unreadCount) {
        this.unreadCount = unreadCount;
    }

    public int getUnreadGroupCount() {
        return unreadGroupCount;
    }

    public void setUnreadGroupCount(int unreadGroupCount) {
        this.unreadGroupCount = unreadGroupCount;
    }

    public int getMessageType() {
        return messageType;
    }

    public void setMessageType(int messageType) {
        this.messageType = messageType;
    }

    public int getLocalMsgStatus() {
        return localMsgStatus;
    }

    public void setLocalMsgStatus(int localMsgStatus) {
        this.localMsgStatus = localMsgStatus;
    }

    public boolean getSecurityFlag() {
        return securityFlag;
    }

    public void setSecurityFlag(boolean securityFlag) {
        this.securityFlag = securityFlag;
    }

    public List<String> getReferUserIdList() {
        return referUserIdList;
    }

    public void setReferUserIdList(List<String> referUserIdList) {
        this.referUserIdList = referUserIdList;
    }

    public List<String> getUserIdList() {
        return userIdList;
    }

    public void setUserIdList(List<String> userIdList) {
        this.userIdList = userIdList;
    }

    public List<ReceivedMessageDeptBean> getDepts() {
        return depts;
    }

    public void setDepts(List<ReceivedMessageDeptBean> depts) {
        this.depts = depts;
    }

    public List<ReceivedMessageBodyBean> getDatas() {
        return datas;
    }

    public void setDatas(List<ReceivedMessageBodyBean> datas) {
        this.datas = datas;
    }

    public ReceivedMessageBaseBean getMessage() {
        return message;
    }

    public void setMessage(ReceivedMessageBaseBean message) {
        this.message = message;
    }

    /** 当前用户是否在 @ 列表中 */
    public boolean isAtMe() {
        return referUserIdList != null
                && referUserIdList.contains(UserProfileManager.getInstance().getCurrentUserId());
    }

    /** 消息时间，如 2016-05-04 13:08 */
    public String getStrTime() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(time == null ? 0 : time));
    }

    @Override
    public int compareTo(ReceivedMessageBodyBean another) {
        long mine = time == null ? 0 : time;
        long theirs = another.time == null ? 0 : another.time;
        return mine < theirs ? -1 : (mine == theirs ? 0 : 1);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ReceivedMessageBodyBean)) {
            return false;
        }
        String otherId = ((ReceivedMessageBodyBean) o).id;
        return id == null ? otherId == null : id.equals(otherId);
    }

    @Override
    public int hashCode() {
        return id == null ? 0 : id.hashCode();
    }
}
