/*
 * Shows a screen of seven advert cards above a chat input bar, and turns the first message the
 * user sends into a conversation. Role 2 talks one-to-one with a manager whose id comes from a
 * server request; roles 3 and 4 talk to a group passed in the intent. onCreate fixes the role,
 * binds views, posts the role request and connects the IM provider, whose connect callback
 * registers handlers for single messages, the group list, new groups and the offline notice.
 * Incoming messages are written through the database manager into message and recent-chat rows and
 * rebroadcast as intents, with a static contactsMap caching per-user unread counts. A send
 * acknowledgement, or a send failure for this target, is posted to changePageHandler, which opens
 * the matching chat screen and finishes this one.
 */
package com.neusoft.snap.pingan.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.neusoft.libuicustom.SnapAlertDialog;
import com.neusoft.nmaf.common.NMafAppManager;
import com.neusoft.nmaf.im.Constant;
import com.neusoft.nmaf.im.IMessageHandler;
import com.neusoft.nmaf.im.ImHelper;
import com.neusoft.nmaf.im.ImListener;
import com.neusoft.nmaf.im.ImProvider;
import com.neusoft.nmaf.im.SnapChatManager;
import com.neusoft.nmaf.im.SnapSdkMain;
import com.neusoft.nmaf.im.SnapTalkGroupManager;
import com.neusoft.nmaf.im.UserProfileManager;
import com.neusoft.nmaf.im.beans.ReceivedMessageBean;
import com.neusoft.nmaf.im.beans.ReceivedMessageBodyBean;
import com.neusoft.nmaf.im.constant.FilePathConstant;
import com.neusoft.nmaf.im.constant.UrlConstant;
import com.neusoft.nmaf.im.ui.event.UIEvent;
import com.neusoft.nmaf.im.ui.event.UIEventHandler;
import com.neusoft.nmaf.im.ui.event.UIEventManager;
import com.neusoft.nmaf.im.ui.event.UIEventType;
import com.neusoft.nmaf.network.http.JsonHttpResponseHandler;
import com.neusoft.nmaf.network.http.RequestParams;
import com.neusoft.nmaf.utils.CommonUtils;
import com.neusoft.nmaf.utils.ContactUtils;
import com.neusoft.nmaf.utils.MyFileUtils;
import com.neusoft.nmaf.utils.MyImageUtils;
import com.neusoft.nmaf.utils.NMafStringUtils;
import com.neusoft.snap.SnapApplication;
import com.neusoft.snap.activities.MainTabActivity;
import com.neusoft.snap.activities.im.BaseChatActivity;
import com.neusoft.snap.activities.im.ChatActivity;
import com.neusoft.snap.activities.im.TalkGroupChatActivity;
import com.neusoft.snap.adapters.PhotoAdapter;
import com.neusoft.snap.db.SnapDBManager;
import com.neusoft.snap.pingan.R;
import com.neusoft.snap.pingan.utils.PingAnUtils;
import com.neusoft.snap.utils.ImListUtil;
import com.neusoft.snap.utils.LocalPicUtil;
import com.neusoft.snap.utils.MessageUtil;
import com.neusoft.snap.utils.SnapHttpClient;
import com.neusoft.snap.utils.SnapToast;
import com.neusoft.snap.utils.SnapUtils;
import com.neusoft.snap.views.AudioRecorderButton;
import com.neusoft.snap.vo.FileVO;
import com.neusoft.snap.vo.MessageVO;
import com.neusoft.snap.vo.RecentChatVO;
import com.belrorix.emoji.EmojiconEditText;
import com.belrorix.emoji.EmojiconGridFragment;
import com.belrorix.emoji.EmojiconsFragment;
import com.belrorix.emoji.emoji.Emojicon;
import com.yongchun.library.view.ImageSelectorActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fields used here but not declared, such as provider, mHandler, currentUserId, selectPicUriMap
 * and the chat buttons, are inherited from BaseChatActivity. The activity is itself the click
 * listener for the advert cards and the input bar. The emoji fragment reports clicks and backspace
 * back to it through the two implemented interfaces.
 */
public class ExpertActivity extends BaseChatActivity implements View.OnClickListener, EmojiconGridFragment.OnEmojiconClickedListener, EmojiconsFragment.OnEmojiconBackspaceClickedListener {
    /*UI组件*/
    private LinearLayout ExpertShow;//专家
    protected LinearLayout layoutMore, layoutAdd, layoutEmo;//尾部,add部分,表情部分

    /**
     * Value 1 serves as the what code on two handlers: on mHandler it marks a list refresh, and on
     * changePageHandler it triggers the switch to the chat screen.
     */
    public static final int MSG_CODE_LIST_DATA_CHANGED = 1;//通知列表数据发生变化
    public final static int MSG_START_CONFRENCE = 2;//会议是否是通话状态

    /**
     * Assigned in onCreate, so it holds the most recently created instance of this screen.
     */
    public static ExpertActivity inStance = null;

    /*初始化获取URL,数据,请求公共业务参数*/
    private String ExpertUrl = PingAnUtils.Url_PingAn + "mobile/quickQA/getquickaqInfo";//一键获取URL

    /*业务参数*/
    private View AdvertOne;//第一个广告位
    private View AdvertTwo;//第二个广告位
    private View AdvertThree;//第三个广告位
    private View AdvertFour;//第四个广告位
    private View AdvertFive;//第五个广告位
    private View AdvertSix;//第六个卡片
    private View AdvertServen;//第七个卡片

    /**
     * Stays empty until getData succeeds for role 2 with a non-empty user_id. One-to-one text,
     * voice, image and pan-file sends and the bubble filter all address this id.
     */
    public String targetUserId = "";//目标用户的ID
    private String targetUserName = "";//目标用户名字
    private String targetUserAvatarUrl = "";//目标用户头像
    /**
     * Passed to setPhone, which captures it in the dial button listener.
     */
    private String Phone = "";//经理用户电话
    /**
     * Read from the "GroupId" extra only when the role is 3, and an empty value sends the user
     * back to the main tab. Group sends and isMessageOfThisGroup use it.
     */
    public String groupId = "";//群组ID
    private String creatorId = "";//创建ID
    private String groupName = "";//群组name
    /**
     * Static values compared with incoming senders and recipients to decide unread counts. A
     * message from the user and type held here counts as read, with an unread counter of 0.
     */
    public static String CURRENT_CHAT_USERID = "";//当前聊天用户id
    public static String CURRENT_CHAT_TYPE = "";//当前聊天类型.user、group
    /**
     * Set to false when a voice recording finishes and is sent.
     */
    private boolean receiveCallBack = true;
    /**
     * Role from the application, with 4 mapped to 3 in onCreate. 2 selects the one-to-one manager
     * path and 3 the group path; each send, voice flag and page switch branches on these two
     * values only.
     */
    private int Type = 0;//进入此界面的Type：2为个人、3为群组、

    /**
     * 监听IMProvider
     */
    private ImListener imListener = new ImListener() {

        @Override
        public void connectSuccess(String errMsg) {
            // Both connection paths end here. initIm calls this directly when already connected;
            // otherwise the provider calls it after connectToIm. The four handlers are added each
            // time it runs.
            provider.addHandler(singleMsgHandler);//监听单聊消息
            provider.addHandler(getGroupList);
            provider.addHandler(offlineMsgHandler);
            provider.addHandler(getNewGroupHandler);
        }

        @Override
        public void connectError(Exception ex) {
            // Any loading indicator is hidden first, and the failure toast is skipped when
            // getActivity returns null.
            hideLoading();
            if (getActivity() != null) {
                SnapToast.showToast(getActivity(), getActivity().getString(R.string.im_conn_fail));
            }
        }

        @Override
        public void connectClosed(int code, String reason, boolean remote) {
            hideLoading();
            // Hides loading and shows the connection-closed notice.
            SnapToast.showToast(getActivity(), getActivity().getString(R.string.im_conn_close));
        }
    };

    /**
     * 键盘按键监听
     */
    private View.OnKeyListener onKeyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            switch (event.getAction()) {
                // ACTION_UP has no break, so a key release logs both lines. Returning false leaves
                // every key event to the view's own handling.
                case KeyEvent.ACTION_UP:
                    Log.e("一键问答a", "键盘松开");
                case KeyEvent.ACTION_DOWN:
                    Log.e("一键问答a", "键盘按下");
                    break;
                default:
                    break;
            }
            return false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pingan_activity_expert);
        inStance = this;
        // The application-wide role decides everything below. Role 4 becomes 3, so both share the
        // group path: for example, role 4 gives Type 3, and GroupId, GroupName and CreateId are
        // then read from the intent.
        Type = SnapApplication.getApplication().getPingAnRole();
        if (Type == 4) {
            Type = 3;
        }
        if (Type == 3) {
            groupId = getIntent().getStringExtra("GroupId");
            groupName = getIntent().getStringExtra("GroupName");
            creatorId = getIntent().getStringExtra("CreateId");
            // With an empty group id the user is told the manager group is empty and sent to the
            // main tab. finish() does not return from onCreate, so the setup calls below still
            // run.
            if (groupId.length() == 0) {
                Toast.makeText(getApplicationContext(), "对不起，您的客户经理群为空", Toast.LENGTH_SHORT).show();
                startActivity(new Intent(this, MainTabActivity.class));
                overridePendingTransition(R.anim.fade_in, android.R.anim.fade_out);
                finish();
            }
        }
        // The database manager is obtained before any handler can store messages.
        mSnapDBManager = SnapDBManager.getInstance(SnapApplication.getApplication());
        // The order matters. initView creates contactsMap, which handleSingleMsg reads, and
        // initBottomView binds editUserComment and the panels that the touch and click listeners
        // use. initIm, which registers the message handlers, therefore runs after both.
        initAdvert();
        getData(Type);
        initView();
        initBottomView();
        initIm();
    }

    @Override
    protected boolean canHandleBubbleLongClick(ReceivedMessageBodyBean message) {
        // True only for messages of type "user" exchanged with targetUserId in either direction.
        // eventOnSendMsgFail also uses it to pick out this screen's failures in role 2.
        return NMafStringUtils.equals(message.getType(), getMessageType())
                && (NMafStringUtils.equals(targetUserId, message.getSender())
                || NMafStringUtils.equals(message.getRecipient(), targetUserId));
    }

    /**
     * 移除未推送消息Handler
     *
     * @param messageType 消息类型["group", "single"]
     * @param recordId    消息ID
     */
    private void subRemoveUnPushedMsgHandler(final String messageType, final String recordId) {
        // Each received message id gets a one-shot handler. recordId and type fill the
        // CONFIRM_SINGLE_MSG topic template, the handler is added and that exact topic is
        // subscribed. When a message arrives on it, the handler removes itself with the same
        // parameters. Called with "single" from singleMsgHandler and with "group" from the
        // per-group handler.
        Map<String, String> paraMap2 = new HashMap<String, String>();
        paraMap2.put("recordId", recordId);
        paraMap2.put("type", messageType);
        IMessageHandler removeUnPushedMsgHandler = new IMessageHandler() {
            @Override
            public void handlMessage(ReceivedMessageBean receiveJsonBean) {
                // Only the filled topic for this record matches; deliveries for other records
                // leave the handler in place.
                if (receiveJsonBean.getDestination().equals(CommonUtils.replaceStr(Constant.Topic.CONFIRM_SINGLE_MSG.getTopicStr(), paraMap2))) {
                    provider.removeHandler(Constant.Topic.CONFIRM_SINGLE_MSG, paraMap2);
                }
            }

            @Override
            public void handlMessage(String message) {

            }

            @Override
            public String unSub() {
                // Returns the same filled topic string that handlMessage compares against.
                return CommonUtils.replaceStr(Constant.Topic.CONFIRM_SINGLE_MSG.getTopicStr(), paraMap2);
            }
        };
        provider.addHandler(removeUnPushedMsgHandler);
        provider.subscribeWithParams(Constant.Topic.CONFIRM_SINGLE_MSG.getTopicStr(), paraMap2, removeUnPushedMsgHandler);
    }

    /**
     * Acts on a GET_NEW_GROUPS message only when the current user's id is in the message's user
     * list; new groups that leave the user out are ignored.
     */
    private IMessageHandler getNewGroupHandler = new IMessageHandler() {
        @Override
        public void handlMessage(ReceivedMessageBean receiveJsonBean) {
            if (receiveJsonBean.getDestination().equals(Constant.Topic.GET_NEW_GROUPS.getTopicStr())) {
                String userId = UserProfileManager.getInstance().getCurrentUserInfo().getUserId();
                List<String> userIdList = receiveJsonBean.getData().getUserIdList();

                if (userIdList.contains(userId)) {
                    String groupId = receiveJsonBean.getData().getId();
                    String groupName = receiveJsonBean.getData().getName();
                    String creatorId = receiveJsonBean.getData().getCreatorId();
                    ReceivedMessageBodyBean newBean = new ReceivedMessageBodyBean();
                    newBean.setTime(System.currentTimeMillis());
                    newBean.setDiscussionGroupId(groupId);
                    newBean.setName(groupName);
                    newBean.setRecipientName(groupName);
                    newBean.setCreatorId(creatorId);
                    newBean.setId(groupId);
                    newBean.setType("group");
                    newBean.setRecipient(newBean.getId());
                    // The first entry of the name split on "、" becomes the creator text. For
                    // example, group name "A、B、C" gives "A 创建了群组"; a name without "、" is used
                    // whole.
                    String[] members = groupName.split("、");
                    // The creator gets no unread marker for the group it made, while every other
                    // member starts with 1.
                    if (NMafStringUtils.equals(creatorId, userId)) {
                        newBean.setNewMsgCtr(0);
                    } else {
                        newBean.setNewMsgCtr(1);
                    }
                    newBean.getMessage().setMsg(members[0] + " 创建了群组");
                    // groupDataList is shared with the group-list handler, so additions happen
                    // under its lock, and a bean equal to one already held is not added twice.
                    synchronized (groupDataList) {
                        if (!groupDataList.contains(newBean)) {
                            groupDataList.add(newBean);
                        }
                    }
                    String s = groupId + "group";
                    RecentChatVO recentChatVO = new RecentChatVO(newBean.getRecipient(), newBean.getRecipientName(), newBean.getMessage().getMsg(), newBean.getTime(), newBean.getType(), newBean.getNewMsgCtr(), groupId, newBean.getDept(), newBean.getCreatorId(), 0);
                    // The recent-chat row is saved, the group's message and change handlers are
                    // registered, the list is refreshed and the group is written to the stored
                    // group list.
                    mSnapDBManager.saveRecent(recentChatVO, true, false);
                    subOneGroupMsgHandler(groupId);//监听该群信息
                    notifyListDataChanged();//刷新消息列表

                    // 存储新建群组
                    SnapTalkGroupManager.getInstance().addNewTalkGroupToFile(newBean);
                }
            }
        }

        @Override
        public void handlMessage(String message) {

        }

        @Override
        public String unSub() {
            return Constant.Topic.GET_NEW_GROUPS.getTopicStr();
        }
    };



    /*****************************************单聊***************************************/
    /**
     * 单聊handler
     */
    private IMessageHandler singleMsgHandler = new IMessageHandler() {
        @Override
        public void handlMessage(ReceivedMessageBean receiveJsonBean) {
            // Messages on the single-chat topic with a content length of "0" are dropped. Others
            // are first confirmed through subRemoveUnPushedMsgHandler and then processed.
            if (receiveJsonBean.getDestination().equals(Constant.Topic.RECEIVE_SINGLE_MSG.getTopicStr()) && !receiveJsonBean.getContentLength().equals("0")) {
                ReceivedMessageBodyBean bean = receiveJsonBean.getData();
                subRemoveUnPushedMsgHandler("single", bean.getId());
                handleSingleMsg(bean);
            }
        }

        @Override
        public void handlMessage(String message) {

        }

        @Override
        public String unSub() {
            return Constant.Topic.RECEIVE_SINGLE_MSG.getTopicStr();
        }
    };
    /**
     * 离线通知
     */
    private SnapAlertDialog offlineDialog = null;
    /**
     * 群聊Handler
     */
    private IMessageHandler getGroupList = new IMessageHandler() {
        @Override
        public void handlMessage(String message) {
        }

        @Override
        public void handlMessage(ReceivedMessageBean receiveJsonBean) {
            // Merges the server's group list into groupDataList, registers per-group handlers for
            // every group held, and hands the id set to the database for the recent-chat group
            // rows. A null list adds nothing, but handlers are still registered for groups already
            // held.
            if (receiveJsonBean.getDestination().equals(Constant.Topic.GET_GROUP_LIST.getTopicStr())) {
                synchronized (groupDataList) {
                    List<ReceivedMessageBodyBean> listData = receiveJsonBean.getData().getDatas();
                    if(listData != null){
                        for (ReceivedMessageBodyBean m : listData) {
                            if (!groupDataList.contains(m)) {
                                groupDataList.add(m);
                            }
                        }
                    }

                }
                // Collects the id of every held group, including ones added earlier by
                // getNewGroupHandler.
                Set<String> currentGroupIds = new HashSet();
                for (ReceivedMessageBodyBean data : groupDataList) {
                    String groupId = data.getId();
                    currentGroupIds.add(groupId);
                    subOneGroupMsgHandler(groupId);
                }

                int updateCount = SnapDBManager.getInstance(SnapApplication.getApplication()).updateRecentRemoveNoUsed(currentGroupIds, "group");
                // Only a positive count from the database triggers a refresh.
                if (updateCount > 0) {
                    notifyListDataChanged();
                }
                // Removes itself after one list, so each connectSuccess registration handles a
                // single group-list reply.
                provider.removeHandler(this);
            }
        }

        @Override
        public String unSub() {
            return Constant.Topic.GET_GROUP_LIST.getTopicStr();
        }
    };
    /**
     * 其他端的登陆通知
     */
    private IMessageHandler offlineMsgHandler = new IMessageHandler() {
        @Override
        public void handlMessage(String message) {

        }

        @Override
        public void handlMessage(ReceivedMessageBean receiveJsonBean) {
            // A non-empty offline notice becomes a UIEventType.OfflineMsg broadcast, which reaches
            // handleOfflineMsg through its UIEventHandler annotation.
            if (receiveJsonBean.getDestination().equals(Constant.Topic.MOBILE_OFFLINE.getTopicStr()) && !receiveJsonBean.getContentLength().equals("0")) {
                ReceivedMessageBodyBean bean = receiveJsonBean.getData();
                UIEvent event = new UIEvent();
                event.setType(UIEventType.OfflineMsg);
                UIEventManager.getInstance().broadcast(event);
            }
        }

        @Override
        public String unSub() {
            return Constant.Topic.MOBILE_OFFLINE.getTopicStr();
        }
    };

    /**
     * Known groups, filled by the group-list and new-group handlers under the list's own lock.
     * onReceivedGroupMsg looks up creator ids in it.
     */
    private final List<ReceivedMessageBodyBean> groupDataList = new ArrayList<>();


    /**
     * 监听某个群的消息和群变更
     *
     * @param targetId
     */
    private void subOneGroupMsgHandler(final String targetId) {
        // Each call builds two handlers for one group, both matching on their topic string with
        // targetId appended: one for group messages, one for group changes.
        IMessageHandler oneGroupMsgHandler = new IMessageHandler() {

            @Override
            public void handlMessage(ReceivedMessageBean receiveJsonBean) {
                if (receiveJsonBean.getDestination().equals(Constant.Topic.RECEIVE_SINGLE_MSG_FOR_GROUP.getTopicStr() + targetId)) {
                    ReceivedMessageBodyBean bean = receiveJsonBean.getData();
                    String myUserId = UserProfileManager.getInstance().getCurrentUserInfo().getUserId();
                    subRemoveUnPushedMsgHandler("group", bean.getId());

                    String s;
                    if (!"null".equals(bean.getRecipient()) && !bean.getRecipient().isEmpty())
                        s = bean.getRecipient() + "group";
                    else
                        s = targetId + "group";
                    // A missing sender, or a sender other than the current user, is handled as an
                    // incoming message. The user's own echo only marks the stored copy as sent
                    // (messageType 1, status 0), keyed by the recipient, which is the same group
                    // id saveReceivedMessage uses as bothId.
                    if (NMafStringUtils.isNotEmpty(bean.getSender())) {
                        if (!bean.getSender().equals(myUserId)) {
                            onReceivedGroupMsg(bean, myUserId, targetId);
                        } else {
                            bean.setMessageType(1);
                            mSnapDBManager.updateMessageStatus(0, bean.getRecipient(), bean.getId(), bean.getTime(), new Gson().toJson(bean));
                        }
                    } else {
                        onReceivedGroupMsg(bean, myUserId, targetId);
                    }
                }
            }

            @Override
            public void handlMessage(String message) {

            }

            @Override
            public String unSub() {
                return Constant.Topic.RECEIVE_SINGLE_MSG_FOR_GROUP.getTopicStr() + targetId;
            }
        };

        IMessageHandler oneGroupChangeMsgHandler = new IMessageHandler() {
            @Override
            public void handlMessage(ReceivedMessageBean receiveJsonBean) {
                if (receiveJsonBean.getDestination().equals(Constant.Topic.RECEIVE_GROUP_CHANGE.getTopicStr() + targetId)) {
                    //服务器类型state	:	String	名字name,成员user,解散dissolved之一
                    //值value	:解散为群组id，更改名字即更改后的群组名，更改删除成员为userid
                    String type = receiveJsonBean.getData().getType();
                    String value = receiveJsonBean.getData().getValue();

                    String s = targetId + "group";

                    // Dissolution, or a user change naming the current user, drops the group
                    // locally. The avatar cache is cleared, both handlers are removed, both topics
                    // are unsubscribed, the recent row is deleted and the list is refreshed.
                    if(type.equals("dissolved") || (type.equals("user") && currentUserId.equals(value)) ){

                        // 如果群主解散群,其他人收到的通知value是空，判断类型为“dissolved”
                        // 如果删除或者邀请自己新加入群聊的，类型是user，并且value就是userid
                        SnapUtils.clearImageCacheByUrl(UrlConstant.getGroupAvatarUrl(targetId));
                        provider.removeHandler(Constant.Topic.RECEIVE_GROUP_CHANGE, targetId);
                        provider.removeHandler(Constant.Topic.RECEIVE_SINGLE_MSG_FOR_GROUP, targetId);
                        provider.unSubscribe(Constant.Topic.RECEIVE_SINGLE_MSG_FOR_GROUP, targetId);
                        provider.unSubscribe(Constant.Topic.RECEIVE_GROUP_CHANGE, targetId);
                        mSnapDBManager.deleteRecent(targetId, "group");
                        notifyListDataChanged(true);
                    }
                    else if( (!type.equals("name") || value.isEmpty()) && type.equals("user")){
                        // 如果邀请他人或者踢人的话，type是"user",value为空

                        SnapUtils.clearImageCacheByUrl(UrlConstant.getGroupAvatarUrl(targetId));
                        // For type "user" the first clause of the condition is always true, so
                        // this branch covers every user change not about the current user, while
                        // type "name" reaches neither branch. Example: type "user" with value ""
                        // clears the avatar cache and refreshes.
                        notifyListDataChanged();

                    }
                }
            }

            @Override
            public void handlMessage(String message) {

            }

            @Override
            public String unSub() {
                return Constant.Topic.RECEIVE_GROUP_CHANGE.getTopicStr() + targetId;
            }
        };

        // The handlers are added to the provider here; getGroupList calls this for every held
        // group each time it runs.
        provider.addHandler(oneGroupMsgHandler);
        provider.addHandler(oneGroupChangeMsgHandler);
    }

    /**
     * Stamps the message as a group message with the creator id looked up in groupDataList and
     * stores it with flagMsg true. It then broadcasts GROUP_MESSAGE with the user, group and
     * message ids; the broadcast is skipped when getActivity returns null.
     */
    private void onReceivedGroupMsg(ReceivedMessageBodyBean bean, String myUserId, String targetId) {
        bean.setType("group");
        bean.setCreatorId(ImListUtil.getGroupCreaterId(targetId, groupDataList));
        saveReceivedMessage(bean, "group", true);
        Intent intent = new Intent();
        intent.setAction("com.neusoft.snap.GROUP_MESSAGE");
        intent.putExtra("userId", myUserId);
        intent.putExtra("targetId", bean.getRecipient());
        intent.putExtra("msgId", bean.getId());
        Log.e("广告页面群消息发送广播", "msgId:" + bean.getId() + " targetId:" + bean.getRecipient() + " userId:" + myUserId);
        if (getActivity() != null)
            getActivity().sendBroadcast(intent);
    }

    /**
     * Stores one message and updates its recent-chat row. For "user" and "security" the
     * conversation key is built from recipient and sender, and the target is the sender. For
     * "group" the recipient serves as key, target and group id. Any other type leaves all four as
     * empty strings. At-me info is recorded only for group messages flagged as mentioning the
     * user.
     */
    public void saveReceivedMessage(ReceivedMessageBodyBean bean, String msgType, boolean flagMsg) {
        String bothId = "";
        String targetId = "";
        String targetName = "";
        String discussionGroupId = "";
        MessageVO messageVO = new MessageVO(bean);
        if (msgType.equals("user") || msgType.equals("security")) {
            bothId = MessageUtil.constructBothId(bean.getRecipient(), bean.getSender());
            targetId = bean.getSender();
            targetName = bean.getSenderName();
        } else if (msgType.equals("group")) {
            bothId = bean.getRecipient();
            targetId = bean.getRecipient();
            targetName = bean.getRecipientName();
            discussionGroupId = bean.getRecipient();
        }
        messageVO.setBothId(bothId);

        mSnapDBManager.addMessageIfNotExist(messageVO);

        RecentChatVO recentChatVO = new RecentChatVO(targetId, targetName,
                bean.getMessage().getMsg(), bean.getTime(), bean.getType(),
                bean.getNewMsgCtr(), discussionGroupId, bean.getDept(), bean.getCreatorId(), 0);
        boolean isUpdateAtMeInfo = false;
        if (msgType.equals("group") && bean.isAtMe()) {
            recentChatVO.setRecentAtMeInfos(bean.getSenderName());
            isUpdateAtMeInfo = true;
        }

        mSnapDBManager.saveRecent(recentChatVO, flagMsg, isUpdateAtMeInfo);
    }

    /**
     * 联系人缓存
     */
    private static ConcurrentHashMap<String, ReceivedMessageBodyBean> contactsMap = null;

    /**
     * Resolves the peer: the recipient when the user sent the message, the sender otherwise. It
     * skips friend messages, then either creates a cache entry with unread counter and online
     * status or updates the existing one. Incoming messages are then stored and broadcast as
     * SINGLE_MESSAGE; the user's own echo only updates the stored copy to sent.
     */
    private void handleSingleMsg(ReceivedMessageBodyBean bean) {
        String userId = "";
        final String userName;
        Boolean needReset;
        String myUserId = UserProfileManager.getInstance().getCurrentUserInfo().getUserId();
        if (bean.getSender().equals(myUserId)) {
            userId = bean.getRecipient();
        } else {
            userId = bean.getSender();
        }

        if (bean.getSender().equals(myUserId)) {
            userName = bean.getRecipientName();
        } else {
            userName = bean.getSenderName();
        }

        // 好友消息不在此处理
        if (MessageUtil.isFriendMsg(bean)) {
            if (bean.getMessage().getFriendId().equals(myUserId)) {
            }
            // Friend messages return before any caching, storing or broadcast.
            return;
        }

        final String key = userId + "user";
        // contactsMap must already exist, which initView ensures before initIm registers the
        // single-message handler.
        if (!contactsMap.containsKey(key)) {
            Log.e("snap_number", "not exist");


            final ReceivedMessageBodyBean newBean = new ReceivedMessageBodyBean();
            newBean.setSecurityFlag(bean.getSecurityFlag());
            newBean.setType("user");
            newBean.setUserId(userId);
            newBean.setName(userName);
            newBean.setMessage(bean.getMessage());
            newBean.setTime(bean.getTime());

            List<String> params = new ArrayList<String>();
            final String id = newBean.getUserId();
            params.add(id);
            if (!MessageUtil.isSendMsg(bean)) {
                if (CURRENT_CHAT_USERID.equals(bean.getSender()) && CURRENT_CHAT_TYPE.equals(bean.getType())) {
                    newBean.setNewMsgCtr(0);
                } else {
                    newBean.setNewMsgCtr(1);
                }
            } else {
                newBean.setNewMsgCtr(1);
            }
            // The counter becomes the incoming bean's counter plus one only when the open chat is
            // neither this sender nor this recipient, the open type is not "user" and the state is
            // "close". When the open chat is the recipient, the name switches to the recipient's
            // and the count is 0; otherwise it is 0. Example: open chat "", type "", state "close"
            // and bean counter 2 give 3.
            if (!CURRENT_CHAT_USERID.equals(bean.getSender())
                    && !CURRENT_CHAT_TYPE.equals("user")
                    && !CURRENT_CHAT_USERID.equals(bean.getRecipient())
                    && bean.getState().equals("close")) {
                newBean.setNewMsgCtr(bean.getNewMsgCtr() + 1);
            } else if (!CURRENT_CHAT_USERID.equals(bean.getSender())
                    && !CURRENT_CHAT_TYPE.equals("user")
                    && CURRENT_CHAT_USERID.equals(bean.getRecipient())
                    && bean.getState().equals("close")) {
                newBean.setName(bean.getRecipientName());
                newBean.setNewMsgCtr(0);
            } else {
                newBean.setNewMsgCtr(0);
            }
            // The computed counter is copied onto the incoming bean so saveReceivedMessage writes
            // it into the recent-chat row.
            bean.setNewMsgCtr(newBean.getNewMsgCtr());

            // The new entry is cached only after the online-status reply for this one id arrives;
            // until then, further messages from the same peer take this branch again.
            provider.subscribe(Constant.Topic.GET_USERS_ONLINE_STATUS.getTopicStr(), params, new IMessageHandler() {

                @Override
                public void handlMessage(String message) {

                }

                @Override
                public void handlMessage(ReceivedMessageBean receiveJsonBean) {
                    if (receiveJsonBean.getDestination().equals(Constant.Topic.GET_USERS_ONLINE_STATUS.getTopicStr() + id)) {
                        List<ReceivedMessageBodyBean> datas = receiveJsonBean.getData().getDatas();

                        // An empty reply caches nothing and leaves the handler registered.
                        // Otherwise the first item supplies dept, avatar and online flag, the
                        // entry is cached, the list is refreshed and the handler is removed.
                        if (datas.size() > 0) {
                            ReceivedMessageBodyBean item = datas.get(0);
                            String userAvatar = item.getAvatar();
                            Integer online = item.getOnline();
                            String dept = item.getDept();
                            newBean.setDept(dept);
                            newBean.setAvatar(userAvatar);
                            newBean.setOnline(online);
                            contactsMap.put(key, newBean);
                            notifyListDataChanged();
                            provider.removeHandler(Constant.Topic.GET_USERS_ONLINE_STATUS, id);
                        }
                    }
                }


                @Override
                public String unSub() {
                    return Constant.Topic.GET_USERS_ONLINE_STATUS.getTopicStr() + id;
                }
            });
        } else {
            ReceivedMessageBodyBean beanExist = contactsMap.get(key);
            Log.e("snap_number", "exist");
            setContatctExistInfo(myUserId, bean, beanExist);
            // Takes the counter that setContatctExistInfo just updated, so the stored recent row
            // matches the cache.
            bean.setNewMsgCtr(beanExist.getNewMsgCtr());
            needReset = true;
            notifyListDataChanged(needReset);
        }
        // Only messages from someone else are stored and broadcast. The user's own message updates
        // the stored copy keyed by constructBothId of the user's id and the recipient.
        if (!bean.getSender().equals(myUserId)) {
            bean.setType("user");
            bean.setOnline(0);
            saveReceivedMessage(bean, "user", true);
            Intent intent = new Intent();
            intent.setAction("com.neusoft.snap.SINGLE_MESSAGE");
            intent.putExtra("userId", myUserId);
            intent.putExtra("targetId", bean.getSender());
            intent.putExtra("msgId", bean.getId());
            intent.putExtra("msg", "Single_Message_Reached");
            if (getActivity() != null)
                getActivity().sendBroadcast(intent);
        } else {
            bean.setMessageType(1);
            String chatId = MessageUtil.constructBothId(myUserId, bean.getRecipient());
            mSnapDBManager.updateMessageStatus(0, chatId, bean.getId(), bean.getTime(), new Gson().toJson(bean));
        }
    }

    /**
     * Updates the cached entry in place with the latest message and time, resets its local status
     * to 0 and gives the incoming bean the cached type. For an incoming message the counter resets
     * to 0 when that sender and type are the open chat, and otherwise grows by one, e.g. from 2 to
     * 3. Sent messages leave it as is.
     */
    private void setContatctExistInfo(String myUserId, ReceivedMessageBodyBean bean, ReceivedMessageBodyBean beanExist) {
        beanExist.setMessage(bean.getMessage());
        beanExist.setTime(bean.getTime());
        beanExist.setLocalMsgStatus(0);
        bean.setType(beanExist.getType());

        if (!MessageUtil.isSendMsg(bean)) {
            if (CURRENT_CHAT_USERID.equals(bean.getSender()) && CURRENT_CHAT_TYPE.equals(bean.getType())) {
                beanExist.setNewMsgCtr(0);
            } else {
                beanExist.setNewMsgCtr(beanExist.getNewMsgCtr() + 1);
            }
        }
    }

    @Override
    @UIEventHandler(UIEventType.OfflineMsg)
    public void handleOfflineMsg(UIEvent uiEvent) {
        // Runs only when this screen is the app manager's current activity and the IM session is
        // logged in. It logs out locally, deletes all stored messages on a background thread and
        // shows a non-cancelable notice with the current time. OK leads to the login page and
        // finishes this screen.
        Log.e("一件问答页", "接收下线通知");
        if (NMafAppManager.getAppManager().currentActivity() == getActivity()) {
            if (ImHelper.isImLogined()) {
                SnapSdkMain.getInstance().doLocalLogoutUser();
                //删除本地消息数据库
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        SnapDBManager.getInstance(getApplicationContext()).deleteAllMessages();
                    }
                }).start();

                // The dialog is created once and reused, and show is skipped while it is already
                // visible, so repeated notices do not stack.
                if (offlineDialog == null) {
                    offlineDialog = new SnapAlertDialog(getActivity());
                }
                offlineDialog.setCancelable(false);
                offlineDialog.setCanceledOnTouchOutside(false);
                String offlineMsg = getResources().getString(R.string.offline_msg);
                // The pattern yyyy.MM.dd HH:mm:ss, with a trailing space, fills the format
                // placeholder in R.string.offline_msg.
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss ");
                Date curDate = new Date(System.currentTimeMillis()); // 获取当前时间
                String strDate = formatter.format(curDate);
                offlineMsg = String.format(offlineMsg, strDate);
                offlineDialog.setContent(offlineMsg);
                offlineDialog.setOkButtonClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        offlineDialog.dismiss();
                        if (getActivity() != null) {
                            ContactUtils.goToLoginPage(getActivity());
                            finish();
                        }
                    }
                });

                if (!offlineDialog.isShowing()) {
                    offlineDialog.show();
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        // The dialog is dismissed before super.onDestroy so no dialog outlives the activity's
        // window.
        if (offlineDialog != null) {
            offlineDialog.dismiss();
        }
        super.onDestroy();
    }
    /**
     * 其他界面的广告
     */

    private void initAdvert() {

        // Must run after setContentView, because setAdvertClick dereferences each card, so all
        // seven ids have to exist in the layout. Card n later maps to toAdvertView(n).
        AdvertOne = findViewById(R.id.expert_one);
        AdvertTwo = findViewById(R.id.expert_two);
        AdvertThree = findViewById(R.id.expert_three);
        AdvertFour = findViewById(R.id.expert_four);
        AdvertFive = findViewById(R.id.expert_five);
        AdvertSix = findViewById(R.id.expert_six);
        AdvertServen=findViewById(R.id.expert_serven);
        setAdvertClick();
    }

    /**
     * 广告设置监听
     */
    private void setAdvertClick() {
        AdvertOne.setOnClickListener(this);
        AdvertTwo.setOnClickListener(this);
        AdvertThree.setOnClickListener(this);
        AdvertFour.setOnClickListener(this);
        AdvertFive.setOnClickListener(this);
        AdvertSix.setOnClickListener(this);
        AdvertServen.setOnClickListener(this);
    }

    /**
     * 请求一键问答信息，type为2时获取客户经理信息
     */
    private void getData(final int type) {

        // Posts the role to the server, and only role 2 uses the reply. A non-empty
        // customerMgrVO.user_id sets the manager's id, name, phone and avatar URL; an empty one,
        // or a failed request, sends the user back to the main tab. Other roles' replies are only
        // logged. A missing key raises JSONException, which is printed and otherwise ignored.
        RequestParams params = new RequestParams();
        params.put("role",type);

        SnapHttpClient.pinganpost(ExpertUrl, params, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, JSONObject response) {
                super.onSuccess(response);

                try {
                    String status = response.getString("code");
                    Log.e("一键问答接口返回数据", response.toString());
                    // The data object is read only after the returned code passes the success
                    // check.
                    if (PingAnUtils.isNetSuccess(status)) {
                        JSONObject obj = response.getJSONObject("data");
                        if(type==2){//目的是链接客户经理id
                            JSONObject man=obj.getJSONObject("customerMgrVO");
                            if(!man.getString("user_id").equals("")){//如果有客户经理
                                targetUserId =man.getString("user_id");
                                targetUserName=man.getString("name");
                                Phone = man.getString("mobilephone");
                                setPhone(Phone);
                                // The avatar URL is derived from the manager id, so it is built
                                // only after the id is set.
                                targetUserAvatarUrl = UrlConstant.getUserAvatarUrlMiddle(targetUserId);
                                Log.e("头像地址", targetUserAvatarUrl);

                            }else {//没有客户经理
                                Toast.makeText(getApplicationContext(), "对不起，您的客户经理为空", Toast.LENGTH_SHORT).show();
                                startActivity(new Intent(ExpertActivity.this, MainTabActivity.class));
                                overridePendingTransition(R.anim.fade_in, android.R.anim.fade_out);
                                finish();
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
                super.onFailure(error, content);
                if (type == 2) {
                    Toast.makeText(getApplicationContext(), "用户初始化信息失败,请返回上一页", Toast.LENGTH_SHORT).show();
                    startActivity(new Intent(ExpertActivity.this, MainTabActivity.class));
                    overridePendingTransition(R.anim.fade_in, android.R.anim.fade_out);
                    finish();
                }
            }
        });
    }

    /**
     * Schedules changePage once, 1000 ms later, on the Timer's own background thread rather than
     * the main thread.
     */
    public void changePage1() {
        Timer timer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                changePage();
            }
        };
        timer.schedule(task, 1000);
    }
    /**
     * Builds the chat intent with from = 1. Role 2 opens ChatActivity with the manager's id, name
     * and avatar URL; role 3 opens TalkGroupChatActivity with group id, creator id and name. The
     * new screen fades in and this one finishes.
     */
    private void changePage() {

        Intent intent = new Intent();
        intent.putExtra("from", 1);

        if (Type == 2) {
            intent.putExtra("userId", targetUserId);
            intent.putExtra("name", targetUserName);
            intent.putExtra("avatarUrl", targetUserAvatarUrl);
            intent.setClass(this, ChatActivity.class);
        } else if (Type == 3) {
            intent.putExtra("discussionGroupId", groupId);
            intent.putExtra("creatorId", creatorId);
            intent.putExtra("name", groupName);
            intent.setClass(this, TalkGroupChatActivity.class);
        }

        startActivity(intent);
        overridePendingTransition(R.anim.fade_in, android.R.anim.fade_out);
        finish();

    }
    /**
     * The acknowledged message is not inspected: any send acknowledgement is posted to
     * changePageHandler, so changePage runs on the main thread.
     */
    @UIEventHandler(UIEventType.ReceivedSendMsgAck)
    public void eventOnReceivedSendMsgAck(UIEvent uiEvent) {

        Log.e("一键问答", "接收到发送消息之后的返回，跳转页面");
        //切换到对应客户经理的通讯录聊天界面
        Message msg = changePageHandler.obtainMessage();
        msg.what = MSG_CODE_LIST_DATA_CHANGED;
        changePageHandler.sendMessage(msg);

    }

    /**
     * Handles only failures of the user's own messages to this screen's target: role 2 filters
     * with canHandleBubbleLongClick, role 3 with isMessageOfThisGroup. The server's error text is
     * shown, and the chat screen still opens, just as after a successful send.
     */
    @UIEventHandler(UIEventType.SendMsgFail)
    public void eventOnSendMsgFail(UIEvent uiEvent) {
        ReceivedMessageBodyBean message = (ReceivedMessageBodyBean) uiEvent.getData("message");
        Log.e("一键问答", "发送消息失败的返回:" + message);
        String errmsg = uiEvent.getString("errmsgstr");//服务返回错误文本

        if (Type == 2) {
            if (canHandleBubbleLongClick(message) && MessageUtil.isSendMsg(message)) {
                SnapToast.showToast(getActivity(), errmsg);

                //切换到对应客户经理的通讯录聊天界面
                Message msg = changePageHandler.obtainMessage();
                msg.what = MSG_CODE_LIST_DATA_CHANGED;
                changePageHandler.sendMessage(msg);
            }
        } else if (Type == 3) {
            if (isMessageOfThisGroup(message) && MessageUtil.isSendMsg(message)) {
                SnapToast.showToast(getActivity(), errmsg);

                //切换到对应客户经理的通讯录聊天界面
                Message msg = changePageHandler.obtainMessage();
                msg.what = MSG_CODE_LIST_DATA_CHANGED;
                changePageHandler.sendMessage(msg);
            }
        }
    }


    /**
     * True when the message is of type "group" and addressed to groupId.
     */
    protected boolean isMessageOfThisGroup(ReceivedMessageBodyBean message) {
        return NMafStringUtils.equals(message.getType(), "group")
                && NMafStringUtils.equals(message.getRecipient(), groupId);
    }

    /**
     * The header's right button opens the dialer with the number filled in through ACTION_DIAL,
     * which leaves placing the call to the user. Only role 2 makes that button visible, in
     * initView.
     */
    private void setPhone(final String phoneNum) {//电话打给客户经理
        //监听画面中的电话标志,点击就给客户经理拨打电话
        findViewById(R.id.expert_head_right_lin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Uri uri = Uri.parse("tel:" + phoneNum);
                Intent intent = new Intent(Intent.ACTION_DIAL, uri);
                startActivity(intent);
            }
        });
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed finishes the activity by default, and the main tab is then started
        // with the fade animation.
        super.onBackPressed();

        startActivity(new Intent(ExpertActivity.this, MainTabActivity.class));
        overridePendingTransition(R.anim.fade_in, android.R.anim.fade_out);
        finish();

    }


    /**
     * 初始化UI
     */
    private void initView() {
        //监听一键问答的返回
        if (Type == 2) {
            // The phone button is shown only for role 2; its click listener is set later by
            // setPhone, once the manager's phone arrives.
            findViewById(R.id.expert_head_right_lin).setVisibility(View.VISIBLE);
        }
        findViewById(R.id.expert_head_left_lin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(ExpertActivity.this, MainTabActivity.class));
                overridePendingTransition(R.anim.fade_in, android.R.anim.fade_out);
                finish();
            }
        });
        //点击内容区时收起键盘和底部面板
        ExpertShow = (LinearLayout) findViewById(R.id.expert_show);
        // Touching the content area hides the keyboard and both bottom panels. Returning false
        // lets the touch continue to the views below.
        ExpertShow.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View arg0, MotionEvent arg1) {
                hideSoftInputView();
                layoutMore.setVisibility(View.GONE);
                layoutAdd.setVisibility(View.GONE);
                return false;
            }
        });

        // Static cache of one-to-one contacts keyed by user id plus "user", e.g. "u1user". Because
        // the field is static, each instance's initView replaces any earlier map with a fresh one
        // of capacity 30, and getContactsMap exposes whichever map is current.
        contactsMap = new ConcurrentHashMap<>(30);
    }
    /**
     * Converts density-independent pixels using the display density, e.g. 10 dp on a screen of
     * density 2.0 gives 20 px.
     */
    public static float dpToPx(Context context, float valueInDp) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, valueInDp, metrics);
    }

    public static ConcurrentHashMap<String, ReceivedMessageBodyBean> getContactsMap() {
        return contactsMap;
    }

    /**
     * 初始化和Im连接
     */
    private void initIm() {
        // When a connection already exists, the handlers are registered at once by calling
        // connectSuccess directly. Otherwise the retry, connecting and logged-in flags are set,
        // the listener is added and a connection is started, and registration waits for the
        // callback.
        provider = ImProvider.getInstance();
        if (ImHelper.isImConnected()) {
            Log.e("jw", "im is connected");
            imListener.connectSuccess("");
        } else {
            Log.e("expertActivity", "初始化IM服务");
            ImHelper.setDoRetryConn(true);
            ImHelper.setImConnecting(false);
            ImHelper.setImLogined(true);
            ImProvider.getInstance().addImListener(imListener);
            ImHelper.connectToIm(false);
        }
    }

    /**
     * 通知列表数据发生变化
     *
     * @param needReset 是否需要清空列表数据再刷新
     */
    private void notifyListDataChanged(Boolean needReset) {
        // Sends one refresh to mHandler unless one with the same what and object is already
        // queued. Android compares the object by reference, and autoboxed true is always
        // Boolean.TRUE, so bursts of true refreshes collapse into one.
        if (!mHandler.hasMessages(MSG_CODE_LIST_DATA_CHANGED, needReset)) {
            Message msg = mHandler.obtainMessage(MSG_CODE_LIST_DATA_CHANGED, needReset);
            mHandler.sendMessage(msg);
        }
    }

    /**
     * Defaults to a refresh with needReset true.
     */
    private void notifyListDataChanged() {
        notifyListDataChanged(true);
    }

    /*****************************************************************
     * 下面的基本为初始化界面元素的方法
     ***************************************************************************/

    private void initBottomView() {
        // 初始化控件
        btnChatEmo = (Button) findViewById(R.id.btn_chat_emo);
        // Binds the input-bar buttons to onClick, then the panels, add area, emoji fragment, voice
        // recorder and text field. editUserComment is bound here, and hideSoftInputView reads its
        // window token.
        btnChatEmo.setOnClickListener(this);

        btnChatAdd = (Button) findViewById(R.id.btn_chat_add);
        btnChatAdd.setOnClickListener(this);

        btnChatKeyboard = (Button) findViewById(R.id.btn_chat_keyboard);
        btnChatKeyboard.setOnClickListener(this);

        btnChatVoice = (Button) findViewById(R.id.btn_chat_voice);
        btnChatVoice.setOnClickListener(this);

        btnChatSend = (Button) findViewById(R.id.btn_chat_send);
        btnChatSend.setOnClickListener(this);

        // layoutMore wraps the two alternatives, layoutAdd and layoutEmo, and onClick shows one of
        // them at a time inside it.
        layoutMore = (LinearLayout) findViewById(R.id.layout_more);
        layoutAdd = (LinearLayout) findViewById(R.id.layout_add);
        layoutEmo = (LinearLayout) findViewById(R.id.layout_emo);

        initAddView();

        initEmoView();

        btnSpeak = (AudioRecorderButton) findViewById(R.id.btn_speak);
        // The recorder flag is 1 for the one-to-one path and 2 for the group path; other roles
        // leave it unset.
        if (Type == 2) {
            btnSpeak.setFlag(1);
        } else if (Type == 3) {
            btnSpeak.setFlag(2);
        }
        btnSpeak.setFrom(1);
        btnSpeak.setAudioFinshRecoderListener(new AudioRecorderButton.AudioFinshRecoderListener() {

            @Override
            public void onFinish(double seconds, String path) {
                // On finish the recording becomes a voice message to the manager ("user") or the
                // group ("group") and is sent; its result arrives as the same acknowledgement or
                // failure event as text.
                receiveCallBack = false;
                Log.e("发送语音消息", "seconds:" + seconds + " path:" + path);
                ReceivedMessageBodyBean sendMsg = null;
                if (Type == 2) {
                    sendMsg = SnapChatManager.getInstance().createSendMsgOfVoice(targetUserId, targetUserName,
                            "user", path, seconds);
                } else if (Type == 3) {
                    sendMsg = SnapChatManager.getInstance().createSendMsgOfVoice(groupId, groupName,
                            "group", path, seconds);
                }

                SnapChatManager.getInstance().sendChatMessage(sendMsg);
            }
        });

        //输入框监听
        editUserComment = (EmojiconEditText) findViewById(R.id.edit_user_comment);
        editUserComment.setHint("输入业务问题");
        editUserComment.setOnClickListener(this);
        editUserComment.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Non-empty text swaps the add button for the send button, and clearing the text
                // swaps them back.
                if (!TextUtils.isEmpty(s)) {
                    btnChatSend.setVisibility(View.VISIBLE);
                    btnChatAdd.setVisibility(View.GONE);
                } else {
                    btnChatSend.setVisibility(View.GONE);
                    btnChatAdd.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only logs the hardware keyboard state; no layout changes follow.
        if (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO) {
            Log.e("一键问答", "keyboard visible");
        } else if (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_YES) {
            Log.e("一键问答", "keyboard hidden");
        }
    }

    /**************************************************************
     * add部分
     **********************************************************************/

    private void initAddView() {
        tvPicture = (TextView) findViewById(R.id.tv_picture);
        tvCamera = (TextView) findViewById(R.id.tv_camera);
        tvLocation = (TextView) findViewById(R.id.tv_location);
        tvPan = (TextView) findViewById(R.id.tv_pan);

        tvPicture.setOnClickListener(this);
        tvLocation.setOnClickListener(this);
        tvCamera.setOnClickListener(this);
        tvPan.setOnClickListener(this);
        //批量发送布局部分
        btnAddPicSend = (TextView) findViewById(R.id.chat_add_pic_send);
        btnAddPicCancle = (TextView) findViewById(R.id.chat_add_pic_cancle);
        layoutSendType = (LinearLayout) findViewById(R.id.layout_send_type);
        layoutSendPic = (LinearLayout) findViewById(R.id.layout_send_pic);
        photoRecyclerView = (RecyclerView) findViewById(R.id.id_list_chat_photo);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        photoRecyclerView.setLayoutManager(linearLayoutManager);
        //监听批量发送
        btnAddPicSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends every selected path through sendBatchLocalPic, then closes the panel.
                sendBatchLocalPic(selectPicUriMap);
                layoutMore.setVisibility(View.GONE);
            }
        });
        //监听批量取消
        btnAddPicCancle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel only closes the panel; selectPicUriMap is rebuilt on the next picture
                // click.
                layoutMore.setVisibility(View.GONE);
            }
        });

    }

    /**
     * 批量发送图片
     *
     * @param selectUriMap
     */
    @Override
    protected void sendBatchLocalPic(HashMap<Integer, String> selectUriMap) {
        // 得到本地图片路径，通过本地路径判断

        Iterator<Map.Entry<Integer, String>> iter = selectUriMap.entrySet().iterator();
        // Each selected path is sent in map iteration order. A path of null or the string "null"
        // shows a toast and returns at once, skipping the clear below.
        while (iter.hasNext()) {
            Map.Entry entry = (Map.Entry) iter.next();
            String localSelectPath = entry.getValue().toString();
            if (null == localSelectPath || localSelectPath.equals("null")) {
                Toast.makeText(getApplicationContext(), "找不到图片", Toast.LENGTH_SHORT).show();
                return;
            }
            sendImageMsg(localSelectPath);
        }
        selectPicUriMap.clear();
    }

    /**
     * 发送图片
     *
     * @param localSelectPath
     */
    @Override
    protected void sendImageMsg(final String localSelectPath) {
        // For both roles the image is compressed into the app's image directory on a worker
        // thread, turned into an image message for the manager or the group, and sent on the UI
        // thread. Other roles send nothing.
        if (Type == 2) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Log.d("snap_im", "localSelectPath:" + localSelectPath);
                    // An empty path ends the worker with a toast before any compression.
                    if (NMafStringUtils.isEmpty(localSelectPath)) {
                        SnapToast.showToast(getActivity(), "获取图片出错啦");
                        return;
                    }
                    final String compressLocalSelectPath = MyImageUtils.compressImageFromFile(localSelectPath, FilePathConstant.getImagePath().getAbsolutePath());

                    final ReceivedMessageBodyBean sendMsg = SnapChatManager.getInstance().createSendMsgOfImage(targetUserId,
                            targetUserName, "user", compressLocalSelectPath);

                    //SnapChatManager.getInstance().sendChatMessage(sendMsg)涉及到UI操作。
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            SnapChatManager.getInstance().sendChatMessage(sendMsg);
                        }
                    });
                }
            }).start();
        } else if (Type == 3) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    Log.d("snap_im", "localSelectPath:" + localSelectPath);
                    if (NMafStringUtils.isEmpty(localSelectPath)) {
                        SnapToast.showToast(getActivity(), "获取图片出错啦");
                        return;
                    }
                    final String compressLocalSelectPath = MyImageUtils.compressImageFromFile(localSelectPath, FilePathConstant.getImagePath().getAbsolutePath());

                    final ReceivedMessageBodyBean sendMsg = SnapChatManager.getInstance().createSendMsgOfImage(groupId,
                            groupName, "group", compressLocalSelectPath);

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {//SnapChatManager.getInstance().sendChatMessage(sendMsg)涉及到UI操作。
                            SnapChatManager.getInstance().sendChatMessage(sendMsg);
                        }
                    });
                }
            }).start();
        }
    }

    /**************************************************************
     * 表情部分
     **********************************************************************/
    private void initEmoView() {
        //对表情部分的初始化
        getSupportFragmentManager().beginTransaction().replace(R.id.emojicons, EmojiconsFragment.newInstance(false)).commit();
    }

    /*****************************************************************
     * 一键问答独有的界面元素点击事件监听，然后每个事件分别调用上面私有的方法
     ***************************************************************************/

    @Override
    public void onClick(View v) {
        // Dispatches by view id. A click on the input field only closes the panels and leaves the
        // keyboard to the field.
        int id = v.getId();
        //点击了输入框
        if (id == R.id.edit_user_comment) {
            //输入框就显示，其余的EMO和add则隐藏
            if (layoutMore.getVisibility() == View.VISIBLE) {
                layoutMore.setVisibility(View.GONE);
            }
            if (layoutAdd.getVisibility() == View.VISIBLE) {
                layoutAdd.setVisibility(View.GONE);
            }
        }
        //点击了表情
        else if (id == R.id.btn_chat_emo) {
            // With the panel closed, text mode is restored without the keyboard and the emoji
            // panel opens. With the add panel showing, it switches to emoji; with emoji already
            // showing, the panel closes.
            if (layoutMore.getVisibility() == View.GONE || layoutMore.getVisibility() == View.INVISIBLE) {
                showEditState(true);
                layoutAdd.setVisibility(View.GONE);
                layoutEmo.setVisibility(View.VISIBLE);
                layoutMore.setVisibility(View.VISIBLE);
            } else {
                if (layoutAdd.getVisibility() == View.VISIBLE) {
                    layoutAdd.setVisibility(View.GONE);
                    layoutEmo.setVisibility(View.VISIBLE);
                } else {
                    layoutMore.setVisibility(View.GONE);
                }
            }
        }
        //点击了加号
        else if (id == R.id.btn_chat_add) {
            hideSoftInputView();
            initLocalPicGallery();
            tvPan.setVisibility(View.GONE);
            // The panel appears 50 ms after the keyboard is asked to hide, with the picture strip
            // already requested from initLocalPicGallery. The pan entry is hidden on every open.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    layoutMore.setVisibility(View.VISIBLE);
                    layoutAdd.setVisibility(View.VISIBLE);
                    layoutEmo.setVisibility(View.GONE);
                }
            }, 50);
        }
        //点击了语音
        else if (id == R.id.btn_chat_voice) {
            // Voice mode hides the text field, the panels and the voice button, and shows the
            // keyboard button and the record button; showEditState(false) reverses this.
            hideSoftInputView();
            editUserComment.setVisibility(View.GONE);
            layoutMore.setVisibility(View.GONE);
            btnChatVoice.setVisibility(View.GONE);
            btnChatKeyboard.setVisibility(View.VISIBLE);
            btnSpeak.setVisibility(View.VISIBLE);
        }
        //点击了键盘
        else if (id == R.id.btn_chat_keyboard) {
            showEditState(false);
        }
        //发送消息
        else if (id == R.id.btn_chat_send) {
            String msgContent = editUserComment.getText().toString();
            Log.e("发送的消息内容", msgContent);
            // Only an exactly empty string is rejected, so text made of spaces is sent.
            if (msgContent.equals("")) {
                Toast.makeText(ExpertActivity.this, "发送内容不能为空!", Toast.LENGTH_SHORT).show();
            } else {
                ReceivedMessageBodyBean sendMsg = null;
                // Role 2 sends to the manager with getMessageType() and role 3 to the group. The
                // outcome arrives as an acknowledgement or failure event, either of which opens
                // the chat screen.
                if (Type == 2) {
                    sendMsg = SnapChatManager.getInstance().createSendMsgOfText(targetUserId,
                            targetUserName, getMessageType(), msgContent);
                } else if (Type == 3) {
                    Log.e("给群发送消息", msgContent);
                    sendMsg = SnapChatManager.getInstance().createSendMsgOfText(groupId,
                            groupName, "group", msgContent);
                }

                SnapChatManager.getInstance().sendChatMessage(sendMsg);
            }
        }
        //拍照
        else if (id == R.id.tv_camera) {
            selectImageFromCamera();
        }
        //图片
        else if (id == R.id.tv_picture) {
            selectImageFromLocal();
        }
        else if (id == R.id.expert_one) {
            // Card n opens toAdvertView(n); the card named serven is position 7.
            toAdvertView(1);
        }
        else if (id == R.id.expert_two) {
            toAdvertView(2);
        }
        else if (id == R.id.expert_three) {
            toAdvertView(3);
        }
        else if (id == R.id.expert_four) {
            toAdvertView(4);
        }
        else if (id == R.id.expert_five) {
            toAdvertView(5);
        }
        else if (id == R.id.expert_six) {
            toAdvertView(6);
        }
        else if (id == R.id.expert_serven) {
            toAdvertView(7);
        }
    }

    /**
     * 跳转到其他的广告
     */
    private void toAdvertView(int i) {
        // Opens the product list with from set to the card position and where = 2, then finishes
        // this screen, so back does not return here.
        Intent intent = new Intent();
        intent.setClass(this, ProductListSecondActivity.class);//跳转到其他父类广告页面
        intent.putExtra("from", i);
        intent.putExtra("where", 2);
        startActivity(intent);
        finish();
    }

    /**
     * 初始化图片选择器
     */
    private void initLocalPicGallery() {
        // Loads local images through LocalPicUtil. The callback resets the panel to the send-type
        // row and binds a new PhotoAdapter, whose clicks maintain selectPicUriMap.
        LocalPicUtil localPicUtil = new LocalPicUtil(this);
        localPicUtil.getImages(new LocalPicUtil.OnImagesListener() {
            @Override
            public void onResult(ArrayList<String> images) {
                layoutSendType.setVisibility(View.VISIBLE);
                layoutSendPic.setVisibility(View.GONE);
                photoAdapter = new PhotoAdapter(ExpertActivity.this, images);
                photoRecyclerView.setAdapter(photoAdapter);
                // 监听图片的选择
                photoAdapter.setItemClickListener(new PhotoAdapter.OnItemClickListener() {
                    @Override
                    public void onItemClick(HashMap<Integer, String> selectUriMap) {
                        Iterator<Map.Entry<Integer, String>> iter = selectUriMap.entrySet().iterator();
                        // The shared selection map is rebuilt from the adapter's current selection
                        // on each click, so deselected pictures drop out. For example, selecting
                        // keys 0 and 2 and then deselecting 0 leaves only 2.
                        selectPicUriMap.clear();
                        while (iter.hasNext()) {
                            Map.Entry entry = (Map.Entry) iter.next();
                            int key = (Integer) entry.getKey();
                            String localSelectPath = entry.getValue().toString();
                            if (!selectPicUriMap.containsKey(key)) {
                                selectPicUriMap.put(key, localSelectPath);
                            }
                        }
                        //改变图片选择按钮状态
                        if (selectUriMap.size() != 0) {
                            // With pictures selected, the send row replaces the send-type row;
                            // with none selected, the send-type row returns.
                            layoutSendType.setVisibility(View.GONE);
                            layoutSendPic.setVisibility(View.VISIBLE);
                            String sendPicDefault = getResources().getString(R.string.local_pic_send);
                            // The count fills R.string.local_pic_send, so three selected pictures
                            // give that label formatted with "3".
                            String sendPic = String.format(sendPicDefault, "" + selectUriMap.size());
                            btnAddPicSend.setText(sendPic);
                        } else {
                            layoutSendType.setVisibility(View.VISIBLE);
                            layoutSendPic.setVisibility(View.GONE);
                        }
                    }
                });
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results other than RESULT_OK send nothing.
        if (resultCode == RESULT_OK) {
            // Results other than RESULT_OK are ignored.
            switch (requestCode) {
                // 拍照返回
                case ACTIVITY_RESULT_CAMERA:
                    // The camera result is read from the path returned by getLocalCameraPath and
                    // sent as an image.
                    String localCameraPath = getLocalCameraPath();
                    sendImageMsg(localCameraPath);
                    break;
                // 相册返回
                case ACTIVITY_RESULT_PHOTO_ALBUM:
                    if (data != null) {
                        Uri selectedImage = data.getData();
                        // The album result's URI is turned into a file path. An empty path shows a
                        // toast and ends the handling.
                        String localSelectPath = MyFileUtils.getFilePathFromUri(selectedImage);
                        if (NMafStringUtils.isEmpty(localSelectPath)) {
                            Toast.makeText(this, "找不到图片", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        sendImageMsg(localSelectPath);
                    }
                    break;
                // 图片选择器返回(selectImageFromLocal)
                case ImageSelectorActivity.REQUEST_IMAGE:
                    // The image selector returns its chosen paths in the serializable extra
                    // "outputList", and each is sent as a separate image message.
                    for (String localSelectPath : (ArrayList<String>) data.getSerializableExtra("outputList")) {
                        sendImageMsg(localSelectPath);
                    }
                    break;
                // 网盘返回
                case ACTIVITY_RESULT_PAN:

                    String fileId = data.getStringExtra("fileId");
                    String fileName = data.getStringExtra("fileName");
                    String totalSize = data.getStringExtra("totalSize");
                    String pathId = data.getStringExtra("pathId");
                    String ext = data.getStringExtra("ext");

                    FileVO fileVO = new FileVO();
                    fileVO.setId(fileId);
                    fileVO.setName(fileName);
                    fileVO.setSizeInBytes(totalSize);
                    fileVO.setType(ext);
                    fileVO.setPath(pathId);

                    // The pan file is sent as a one-to-one message to targetUserId with type
                    // "user" in both roles. It is added to the chat adapter and the list is
                    // scrolled to it before sending, and then the panel closes.
                    ReceivedMessageBodyBean sendMsg = SnapChatManager.getInstance().createSendMsgOfPanFile(targetUserId,
                            targetUserName, getMessageType(), fileVO);

                    mChatAdapter.add(sendMsg);
                    mListView.setSelection(mListView.getCount() - 1);
                    SnapChatManager.getInstance().sendChatMessage(sendMsg);

                    layoutMore.setVisibility(View.GONE);

                    break;

            }
        }
    }

    /*****************************************************************
     * 下面的基本为工具方法和信息交互方法
     ***************************************************************************/
    /**
     * 切换到文字输入状态
     *
     * @param isEmo 是否为表情输入（是则隐藏软键盘）
     */
    private void showEditState(boolean isEmo) {
        // Restores text input mode: the field is shown and focused, the keyboard button hidden,
        // the voice button shown and the record button hidden. For emoji the keyboard is hidden
        // and the add panel is hidden 50 ms later; otherwise the keyboard is requested.
        editUserComment.setVisibility(View.VISIBLE);
        btnChatKeyboard.setVisibility(View.GONE);
        btnChatVoice.setVisibility(View.VISIBLE);
        btnSpeak.setVisibility(View.GONE);
        editUserComment.requestFocus();
        if (isEmo) {
            hideSoftInputView();
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    layoutAdd.setVisibility(View.GONE);
                }
            }, 50);
        } else {
            showSoftInputView();
        }
    }

    public void showSoftInputView() {

        Log.e("一键问答", "打开软键盘");
        // The whole softInputMode value is compared, so the keyboard is shown only when it equals
        // SOFT_INPUT_STATE_HIDDEN with no adjust bits combined and some view holds focus.
        if (getWindow().getAttributes().softInputMode == WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
                && getCurrentFocus() != null) {
            InputMethodManager manager = ((InputMethodManager) getSystemService(
                    Context.INPUT_METHOD_SERVICE));
            manager.showSoftInput(editUserComment, 0);
        }
    }

    public void hideSoftInputView() {
        // Hides the keyboard through the input field's window token.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editUserComment.getWindowToken(), 0);
    }

    /**
     * 表情删除
     *
     * @param v
     */
    @Override
    public void onEmojiconBackspaceClicked(View v) {
        // Deletes from the input field; an emptied field brings back the add button through the
        // text watcher.
        EmojiconsFragment.backspace(editUserComment);
    }

    /**
     * 表情点击
     *
     * @param emojicon
     */
    @Override
    public void onEmojiconClicked(Emojicon emojicon) {
        // Inserts the emoji into the input field, which makes the text watcher show the send
        // button.
        EmojiconsFragment.input(editUserComment, emojicon);
    }

    /**
     * 收到发送结果后跳转到聊天页面
     */
    private Handler changePageHandler = new Handler() {
        // Created without a looper argument while the activity is constructed, so it runs on the
        // main thread. Code 1 calls changePage, and other codes are ignored.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_CODE_LIST_DATA_CHANGED:
                    changePage();
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public String getMessageType() {
        // Always "user", even for role 3; group sends pass "group" explicitly instead.
        return "user";
    }

    @Override
    public String getTargetId() {
        // Returns the manager fields, which stay empty for role 3.
        return targetUserId;
    }

    @Override
    public String getTargetName() {
        return targetUserName;
    }

    @Override
    protected void initHandler() {
        // Creates the mHandler that notifyListDataChanged posts to and that the panel code uses
        // for its 50 ms postDelayed calls.
        mHandler = new Handler() {
            public void handleMessage(android.os.Message msg) {
                super.handleMessage(msg);
                int what = msg.what;
            }
        };
    }

}
