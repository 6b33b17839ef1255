/*
 * Runs a one-to-one chat screen with one target user, whose id, name and avatar URL come from the
 * launching intent's "userId", "name" and "avatarUrl" extras. History is read from the local
 * database in pages of twenty rows. When a page comes back short and the IM connection is up,
 * older rows are also fetched from a server history topic and saved locally. Both paths fill the
 * shared msgList and post to mHandler, which moves the list into mChatAdapter on the handler's
 * thread. Outgoing text, voice, image and pan-file messages are built by SnapChatManager, added to
 * the adapter first and then sent, while incoming messages arrive through a broadcast receiver
 * that reloads each one by id from the database. Every IM topic handler except
 * singleMessageHandler removes itself once a reply with its own destination arrives.
 */
package com.neusoft.snap.activities.im;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.neusoft.libuicustom.SnapConfirmDialog;
import com.neusoft.libuicustom.SnapPopupMenu;
import com.neusoft.libuicustom.SnapTitleBar;
import com.neusoft.nmaf.base.NmafFragmentActivity;
import com.neusoft.nmaf.im.Constant;
import com.neusoft.nmaf.im.IMessageHandler;
import com.neusoft.nmaf.im.ImHelper;
import com.neusoft.nmaf.im.ImProvider;
import com.neusoft.nmaf.im.SnapChatManager;
import com.neusoft.nmaf.im.UserProfileManager;
import com.neusoft.nmaf.im.beans.ReceivedMessageBean;
import com.neusoft.nmaf.im.beans.ReceivedMessageBodyBean;
import com.neusoft.nmaf.im.ui.event.UIEvent;
import com.neusoft.nmaf.im.ui.event.UIEventHandler;
import com.neusoft.nmaf.im.ui.event.UIEventType;
import com.neusoft.nmaf.network.http.RequestParams;
import com.neusoft.nmaf.utils.CommonUtils;
import com.neusoft.nmaf.utils.ContactUtils;
import com.neusoft.nmaf.utils.MyFileUtils;
import com.neusoft.nmaf.utils.NMafStringUtils;
import com.neusoft.nmaf.utils.PanUtils;
import com.neusoft.snap.R;
import com.neusoft.snap.SnapApplication;
import com.neusoft.snap.activities.MainTabActivity;
import com.neusoft.snap.activities.onlinedisk.GroupFileActivity;
import com.neusoft.snap.activities.onlinedisk.GroupImageActivity;
import com.neusoft.snap.activities.onlinedisk.OnlineDiskActivity;
import com.neusoft.snap.activities.onlinedisk.PanSelectFilesListener;
import com.neusoft.snap.adapters.ChatAdapter;
import com.neusoft.snap.adapters.PhotoAdapter;
import com.neusoft.snap.db.SnapDBManager;
import com.neusoft.snap.fragments.ImFragment;
import com.neusoft.snap.utils.ImListUtil;
import com.neusoft.snap.utils.LocalPicUtil;
import com.neusoft.snap.utils.MessageUtil;
import com.neusoft.snap.utils.SnapToast;
import com.neusoft.snap.views.AudioRecorderButton;
import com.neusoft.snap.views.RecordPlayClickListener;
import com.neusoft.snap.views.ptr.ImChatHeader;
import com.neusoft.snap.views.ptr.PtrDefaultHandler;
import com.neusoft.snap.views.ptr.PtrFrameLayout;
import com.neusoft.snap.views.ptr.PtrHandler;
import com.neusoft.snap.vo.FileVO;
import com.neusoft.snap.vo.MessageVO;
import com.belrorix.emoji.EmojiconEditText;
import com.belrorix.emoji.EmojiconGridFragment;
import com.belrorix.emoji.EmojiconsFragment;
import com.belrorix.emoji.emoji.Emojicon;
import com.yongchun.library.view.ImageSelectorActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ChatActivity extends BaseChatActivity implements View.OnClickListener,
        EmojiconGridFragment.OnEmojiconClickedListener, EmojiconsFragment.OnEmojiconBackspaceClickedListener {
    private RequestParams params;
    /**
     * Built lazily by getPopupMenu on the first tap of the title bar's right button, then reused
     * for as long as the activity lives.
     */
    private SnapPopupMenu popupMenu;
    public String targetUserId = "";
    private String targetUserName = "";
    private String targetUserAvatarUrl = "";

    /**
     * Taken from the "newMsgCtr" intent extra in onCreate, falling back to 0 when the extra is
     * absent.
     */
    private Integer newMsgCtr = 0;
    private String imageId = "";
    private String fileId = "";
    /**
     * Set to false when a voice recording finishes and is handed to SnapChatManager for sending.
     */
    private boolean receiveCallBack = true;
    /**
     * Registered for the single-message broadcast action in onCreate and unregistered in
     * onDestroy; receiving only works between those two calls.
     */
    private NewMsgReceiver receiver = null;

    /**
     * Holds the "not friend" resource string after String.format has put targetUserName into it;
     * it is shown in waitTextView when the chat bar is hidden.
     */
    private String waitHint = "";
    /**
     * Copied from the "from" intent extra by getFrom, defaulting to 0. When it is 1, every back
     * path (system back, the title bar's left button and bt_back) also starts MainTabActivity
     * before finishing.
     */
    private int From = 0;

    /**
     * Builds the title-bar drop-down menu on first use and then returns the cached instance.
     * Because of the caching, the enterprise-pan setting is read only once: if pan is disabled on
     * the first call, the file item stays missing even if the setting changes later.
     */
    SnapPopupMenu getPopupMenu() {
        if (popupMenu == null) {
            popupMenu = new SnapPopupMenu(getActivity());
            //是否启用企业网盘
            if (UserProfileManager.getInstance().isEnablePan()) {
                // The file item opens GroupFileActivity for this pair of users, rooted at path id
                // "0" with the shared-file title. Both user ids are passed so that the file list
                // is scoped to the conversation.
                popupMenu.addItem(R.string.chat_file,
                        R.drawable.micon_file, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(getActivity(),
                                        GroupFileActivity.class);
                                intent.putExtra(PanUtils.TARGETUSER_ID,
                                        targetUserId);// 点对点对方id
                                intent.putExtra(PanUtils.PERSONAL_ID,
                                        UserProfileManager.getInstance()
                                                .getCurrentUserInfo()
                                                .getUserId());// 本人id
                                intent.putExtra(PanUtils.MESSAGE_TYPE, "user");
                                intent.putExtra(PanUtils.CURRENT_PATH_ID, "0");
                                intent.putExtra(PanUtils.CURRENT_PATH_NAME,
                                        getString(R.string.share_file));
                                startActivity(intent);
                            }
                        });
            }
            // The image item passes the same two user ids under plain string keys and marks the
            // conversation type as "user".
            popupMenu.addItem(R.string.chat_image, R.drawable.micon_image,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(getActivity(),
                                    GroupImageActivity.class);
                            intent.putExtra("targetUserId", targetUserId);
                            intent.putExtra("personalId", UserProfileManager.getInstance().getCurrentUserInfo()
                                    .getUserId());
                            intent.putExtra("type", "user");
                            startActivity(intent);
                        }
                    });
            // isFriendFlag is read when the item is clicked, not when the menu is built. A
            // friendship change handled by the FriendMsgAccept or FriendMsgDelete events is
            // therefore reflected in the extra.
            popupMenu.addItem(R.string.chat_mgr, R.drawable.micon_group_mgr,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(getActivity(), ChatDetailInfoActivity.class);
                            intent.putExtra("targetUserId", targetUserId);
                            intent.putExtra("targetUserName", targetUserName);
                            intent.putExtra("isFriend", isFriendFlag);
                            startActivity(intent);
                        }
                    });
            // init runs once, after every item has been added, so all items are in place before
            // the menu is first shown.
            popupMenu.init();
        }
        return popupMenu;
    }

    /**
     * Loads the database page selected by the page field for this chat id, appends it and scrolls
     * to the last row. If the database returns no rows, it registers chatHistoryHandler instead,
     * which asks the server for history with cursor "now".
     */
    void loadNewPage() {
        String chatId = MessageUtil.constructBothId(currentUserId, targetUserId);
        List<MessageVO> messageVOs = mSnapDBManager.obtainMessages(chatId, getMessageType(),
                page);
        if (messageVOs.size() > 0) {
            List<ReceivedMessageBodyBean> datas = constructMessageList(messageVOs);
            mChatAdapter.addAll(datas);
            mListView.setSelection(mListView.getCount() - 1);
        } else {
            provider.addHandler(chatHistoryHandler);
        }

    }

    /**
     * The order of steps matters: the extras must be read before the adapter is created, since the
     * adapter takes targetUserId. provider, mSnapDBManager and gson must be set before initView
     * and initData run, because initData queries the database and subscribes through the provider.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);

        getWindow().setBackgroundDrawableResource(android.R.color.white);
        targetUserId = getIntent().getStringExtra("userId");
        targetUserName = getIntent().getStringExtra("name");
        targetUserAvatarUrl = getIntent().getStringExtra("avatarUrl");
        getFrom();
        // Must be set before initView, because initBottomView reads isFriendFlag to decide between
        // the chat bar and the waiting hint.
        isFriendFlag = ContactUtils.isFriendByUserId(targetUserId);
        newMsgCtr = getIntent().getIntExtra("newMsgCtr", 0);

        // The adapter wraps myMessages, the list that the handler clears and refills;
        // mChatAdapter.getMyMessages() is used later to edit the rows in place.
        mChatAdapter = new ChatAdapter(this, myMessages, targetUserId, "user");
        provider = ImProvider.getInstance();
        // 开始单人聊天
        provider.addHandler(startChatHandler);
        mSnapDBManager = SnapDBManager.getInstance(SnapApplication.getApplication());
        gson = new Gson();
        // 数据库存储查询
        this.initView();
        // Runs after initView, so mListView and mPtrFrame exist by the time mHandler delivers the
        // first INIT_MESSAGE_HISTORY.
        this.initData();

        // Incoming messages for this screen come as broadcasts carrying only ids. NewMsgReceiver
        // resolves them against the database, so rows must already be stored before the broadcast
        // arrives.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.neusoft.snap.SINGLE_MESSAGE");
        receiver = new ChatActivity.NewMsgReceiver();
        registerReceiver(receiver, intentFilter);
        // Marks this user's recent-conversation entry as read on entry; doGoBack does the same
        // again on exit.
        ImListUtil.setRecentMsgAllReadIfExist(targetUserId, "user");
    }

    /**
     * The system back path calls super first, then starts MainTabActivity when From is 1. doGoBack
     * then stops any voice playback and calls finish.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (From == 1) {
            Intent intent = new Intent(this, MainTabActivity.class);
            startActivity(intent);
        }
        doGoBack();
    }

    /**
     * Shared exit path for every back action. A voice bubble that is still playing is stopped
     * through the static current listener, so that audio does not keep running after the screen
     * closes.
     */
    protected void doGoBack() {
        if (RecordPlayClickListener.isPlaying) {
            RecordPlayClickListener.currentPlayListener.stopPlayRecord();
        }
        ImListUtil.setRecentMsgAllReadIfExist(targetUserId, "user");
        finish();
    }

    /**
     * After the websocket reconnects, startChatHandler is registered again, because it removes
     * itself after its first matching reply.
     */
    @UIEventHandler(UIEventType.WebSocketConnSuccess)
    public void eventOnSocketConnSuccess(UIEvent uiEvent) {
        //发送单人聊天请求
        provider.addHandler(startChatHandler);
    }

    /**
     * One-shot handler for the chat-start topic of this target. unSub returns the topic string
     * plus targetUserId, the same string that handlMessage compares the destination against before
     * removing itself.
     */
    private IMessageHandler startChatHandler = new IMessageHandler() {

        @Override
        public void handlMessage(String str) {
        }

        @Override
        public void handlMessage(ReceivedMessageBean message) {
            Log.d("单人聊天", "Starting...");
            Log.e("wm_tag", "Start chat");
            if (message.getDestination().equals(
                    Constant.Topic.MOBILE_CHAT_START
                            .getTopicStr() + targetUserId)) {
                provider.removeHandler(Constant.Topic.MOBILE_CHAT_START, targetUserId);
            }
        }

        @Override
        public String unSub() {
            Log.d("Chat-Single", "单人莱特unsub////");
            return Constant.Topic.MOBILE_CHAT_START.getTopicStr() + targetUserId;
        }
    };
    /**
     * Registered only from onDestroy. It tells the provider that the chat has ended and removes
     * itself when the end-topic reply for targetUserId arrives.
     */
    private IMessageHandler endChatHandler = new IMessageHandler() {
        @Override
        public void handlMessage(String str) {
        }

        @Override
        public void handlMessage(ReceivedMessageBean message) {
            if (message.getDestination().equals(
                    Constant.Topic.MOBILE_CHAT_END
                            .getTopicStr() + targetUserId)) {
                provider.removeHandler(Constant.Topic.MOBILE_CHAT_END, targetUserId);
            }
        }

        @Override
        public String unSub() {
            // 离开单人聊天构造id
            return Constant.Topic.MOBILE_CHAT_END.getTopicStr() + targetUserId;
        }
    };

    /**
     * One-shot handler for unread messages of this chat. The payload is passed to mHandler with
     * what = INIT_MESSAGE_HISTORY.
     */
    private IMessageHandler chatUnreadHandler = new IMessageHandler() {

        @Override
        public void handlMessage(String str) {
        }

        @Override
        public void handlMessage(ReceivedMessageBean message) {
            // 处理未读消息逻辑
            if (message.getDestination().equals(
                    Constant.Topic.MOBILE_CHAT_UNREAD
                            .getTopicStr() + targetUserId)) {
                try {
                    ReceivedMessageBodyBean data = message.getData();
                    Message msg = new Message();
                    msg.what = INIT_MESSAGE_HISTORY;
                    msg.obj = data;
                    mHandler.sendMessage(msg);
                    // The handler is removed only after the message has been posted. If getData or
                    // sendMessage throws, the exception is printed and the handler stays
                    // registered for a later reply.
                    provider.removeHandler(Constant.Topic.MOBILE_CHAT_UNREAD, targetUserId);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public String unSub() {
            return Constant.Topic.MOBILE_CHAT_UNREAD.getTopicStr() + targetUserId;
        }
    };

    /**
     * One-shot handler for the newest page of server history. The topic template's "id" and
     * "cursor" placeholders are filled with targetUserId and "now" through CommonUtils.replaceStr,
     * and unSub builds the identical string, so the destination check, the removal and the
     * unsubscription all refer to the same topic.
     */
    private IMessageHandler chatHistoryHandler = new IMessageHandler() {
        @Override
        public void handlMessage(String str) {
        }

        @Override
        public void handlMessage(ReceivedMessageBean message) {
            Map<String, String> topicParams = new HashMap<String, String>();
            topicParams.put("id", targetUserId);
            topicParams.put("cursor", "now");
            if (message.getDestination().equals(
                    CommonUtils.replaceStr(Constant.Topic.MOBILE_CHAT_HISTORY
                            .getTopicStr(), topicParams))) {
                try {
                    ReceivedMessageBodyBean data = null;
                    data = message.getData();
                    // 处理语音为已点击状态
                    for (ReceivedMessageBodyBean bean : data.getDatas()) {
                        bean.getMessage().getFmfb().setVoiceState(1);
                    }
                    List<ReceivedMessageBodyBean> datas = data.getDatas();
                    // Rows are appended as they come from the server, without sorting, and the
                    // list then scrolls to its last row.
                    mChatAdapter.addAll(datas);
                    mListView.setSelection(mListView.getCount() - 1);
                    provider.removeHandler(Constant.Topic.MOBILE_CHAT_HISTORY, topicParams);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }


        @Override
        public String unSub() {
            Map<String, String> topicParams = new HashMap<String, String>();
            topicParams.put("id", targetUserId);
            topicParams.put("cursor", "now");
            return CommonUtils.replaceStr(Constant.Topic.MOBILE_CHAT_HISTORY.getTopicStr(), topicParams);
        }

    };

    /**
     * Filters messages on the receive-single topic down to this conversation. Only exact sender
     * and recipient pairs between the current user and the target pass. For example, sender target
     * to recipient current user passes, as does current user to target, while target to some third
     * user is rejected.
     */
    private IMessageHandler singleMessageHandler = new IMessageHandler() {

        @Override
        public void handlMessage(String str) {
        }

        @Override
        public void handlMessage(ReceivedMessageBean message) {
            Log.d("singleMessage--Handler", "单人聊天处理消息逻辑");
            if (message.getDestination().equals(
                    Constant.Topic.RECEIVE_SINGLE_MSG.getTopicStr())) {
                ReceivedMessageBodyBean data = message.getData();
                if ((data.getRecipient().equals(currentUserId) && data.getSender().equals(targetUserId))
                        || (data.getRecipient().equals(targetUserId) && data.getSender().equals(currentUserId))) {
                    try {
                        Message msg = new Message();
                        msg.what = 1;
                        msg.obj = message.getData();
                        mHandler.sendMessage(msg);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        @Override
        public String unSub() {
            // The "/" + targetUserId suffix matches the suffix that onDestroy passes to
            // removeHandler and unSubscribe.
            return Constant.Topic.RECEIVE_SINGLE_MSG.getTopicStr() + "/" + targetUserId;
        }
    };


    /**
     * These are the what codes understood by the handler built in initHandler. Besides these two,
     * it handles the literal 2, used for a page added by pull-to-refresh, and MSG_RELOAD_MSG, used
     * for a full reload.
     */
    private static final int INIT_MESSAGE_HISTORY = 0;
    private static final int SEND_MESSAGE_FLAG = 3;

    /**
     * This is the pull-to-refresh path while isGetDataFromServer is still false. It loads the
     * database page older than localCursorTime and ends with what 2, which appends the rows and
     * stops the refresh header.
     */
    private void getDataFromDB() {

        String chatId = MessageUtil.constructBothId(currentUserId, targetUserId);
        List<MessageVO> messageVOs = mSnapDBManager.obtainMessages(chatId, getMessageType(), localCursorTime);
        // A short page means that the database has run out. Setting isGetDataFromServer makes
        // every later pull go straight to getDataFromServer. For example, 12 local rows set the
        // flag and fetch the server page before the first of those 12.
        if (messageVOs.size() < 20) {//每次获取20条数据
            isGetDataFromServer = true;
            //加载本地数据库消息
            List<ReceivedMessageBodyBean> localDBdatas = constructMessageList(messageVOs);
            Collections.sort(localDBdatas);//聊天记录排序
            if (localDBdatas.size() > 0) {
                // The first row after sorting becomes the server cursor. With no local rows,
                // cursorTime keeps whatever value the previous load left in it.
                cursorTime = String.valueOf(localDBdatas.get(0).getTime());
            }

            // Without an IM connection only the local rows are shown; the server is not asked.
            if (!ImHelper.isImConnected()) {
                msgList = constructMessageList(messageVOs);
                Message msg = new Message();
                msg.what = 2;
                mHandler.sendMessage(msg);
            } else {
                Map<String, String> topicParams = new HashMap<String, String>();
                topicParams.put("id", targetUserId);
                topicParams.put("cursor", cursorTime);
                provider.subscribeWithParams(Constant.Topic.MOBILE_CHAT_HISTORY.getTopicStr(), topicParams, new IMessageHandler() {
                    @Override
                    public String unSub() {
                        return CommonUtils.replaceStr(Constant.Topic.MOBILE_CHAT_HISTORY
                                .getTopicStr(), topicParams);
                    }

                    @Override
                    public void handlMessage(ReceivedMessageBean message) {
                        if (message.getDestination().equals(
                                CommonUtils.replaceStr(Constant.Topic.MOBILE_CHAT_HISTORY
                                        .getTopicStr(), topicParams))) {
                            try {
                                ReceivedMessageBodyBean data = message.getData();
                                msgList = data.getDatas();
                                Collections.sort(msgList);
                                for (ReceivedMessageBodyBean bean : msgList) {
                                    bean.setType("user");
                                    SnapChatManager.getInstance().saveHistoryMessage(bean, "user", false);
                                }
                                // Server rows come first, followed by the local rows. Each server
                                // row is typed "user" and saved through saveHistoryMessage before
                                // the list is posted.
                                msgList.addAll(localDBdatas);
                                Message msg = new Message();
                                msg.what = 2;
                                mHandler.sendMessage(msg);
                                provider.removeHandler(Constant.Topic.MOBILE_CHAT_HISTORY, topicParams);
                            } catch (Exception e) {
                                e.printStackTrace();
                                // On any failure while handling the reply, the local rows alone
                                // are shown, and the handler is still removed, so a failed reply
                                // does not leave a stale subscription.
                                msgList = new ArrayList<ReceivedMessageBodyBean>(localDBdatas);
                                mHandler.sendEmptyMessage(2);
                                provider.removeHandler(Constant.Topic.MOBILE_CHAT_HISTORY, topicParams);
                            }
                        }
                    }

                    @Override
                    public void handlMessage(String message) {

                    }
                });
            }
        } else if (messageVOs.size() == 20) {
            //加载本地数据库消息
            msgList = constructMessageList(messageVOs);
            Message msg = new Message();
            msg.what = 2;
            mHandler.sendMessage(msg);
        }

    }

    /**
     * This is the pull-to-refresh path once the database is exhausted. It asks the server for the
     * page before cursorTime, which is the time of the first row of the previous load. Each
     * returned row is saved as history, and the page is then posted with what 2.
     */
    private void getDataFromServer() {
        Map<String, String> topicParams = new HashMap<String, String>();
        topicParams.put("id", targetUserId);
        topicParams.put("cursor", cursorTime);
        provider.subscribeWithParams(Constant.Topic.MOBILE_CHAT_HISTORY.getTopicStr(), topicParams, new IMessageHandler() {
            @Override
            public String unSub() {
                return CommonUtils.replaceStr(Constant.Topic.MOBILE_CHAT_HISTORY
                        .getTopicStr(), topicParams);
            }

            @Override
            public void handlMessage(ReceivedMessageBean message) {
                if (message.getDestination().equals(
                        CommonUtils.replaceStr(Constant.Topic.MOBILE_CHAT_HISTORY
                                .getTopicStr(), topicParams))) {
                    try {
                        ReceivedMessageBodyBean data = message.getData();
                        msgList = data.getDatas();
                        Collections.sort(msgList);
                        //存储聊天记录
                        for (ReceivedMessageBodyBean bean : msgList) {
                            bean.setType("user");
                            SnapChatManager.getInstance().saveHistoryMessage(bean, "user", false);
                        }
                        Message msg = new Message();
                        msg.what = 2;
                        mHandler.sendMessage(msg);
                        provider.removeHandler(Constant.Topic.MOBILE_CHAT_HISTORY, topicParams);
                    } catch (Exception e) {
                        e.printStackTrace();
                        // On failure the refresh header must still be closed. Posting through
                        // mHandler runs refreshComplete on the thread that owns mHandler, not on
                        // the thread that delivered the reply.
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                mPtrFrame.refreshComplete();
                            }
                        });
                        provider.removeHandler(Constant.Topic.MOBILE_CHAT_HISTORY, topicParams);
                    }
                }
            }

            @Override
            public void handlMessage(String message) {

            }
        });
    }

    /**
     * Saves a server history row by direction. Rows from another sender get type "user" and online
     * 0 and go through saveHistoryMessage, while rows sent by the current user go through
     * saveSendMessage.
     */
    private void handleHistoryMsgFromServer(ReceivedMessageBodyBean bean) {
        String myUserId = UserProfileManager.getInstance().getCurrentUserInfo().getUserId();
        if (!bean.getSender().equals(myUserId)) {
            bean.setType("user");
            bean.setOnline(0);
            //插入数据到数据库表
            SnapChatManager.getInstance().saveHistoryMessage(bean, "user", false);
        } else {
            SnapChatManager.getInstance().saveSendMessage(bean, "user", false);
        }
    }

    /**
     * Loads the first screen of history, and is called again for every MSG_RELOAD_MSG. It works
     * like getDataFromDB, but posts INIT_MESSAGE_HISTORY, which replaces the adapter contents
     * instead of appending to them.
     */
    private void initData() {

        String chatId = MessageUtil.constructBothId(currentUserId, targetUserId);
        List<MessageVO> messageVOs = mSnapDBManager.obtainMessages(chatId, getMessageType(), localCursorTime);
        if (messageVOs.size() < 20) {//每次获取20条数据
            isGetDataFromServer = true;
            //加载本地数据库消息
            List<ReceivedMessageBodyBean> localDBdatas = constructMessageList(messageVOs);
            Collections.sort(localDBdatas);//聊天记录排序
            if (localDBdatas.size() > 0) {
                cursorTime = String.valueOf(localDBdatas.get(0).getTime());
            } else {
                // With nothing stored locally, the server is asked for its newest page.
                cursorTime = "now";
            }
            if (!ImHelper.isImConnected()) {
                // In the offline case, the existing msgList object is cleared and refilled in
                // place.
                msgList.clear();
                msgList.addAll(localDBdatas);
                Message msg = new Message();
                msg.what = INIT_MESSAGE_HISTORY;
                mHandler.sendMessage(msg);
            } else {
                Map<String, String> topicParams = new HashMap<String, String>();
                topicParams.put("id", targetUserId);
                topicParams.put("cursor", cursorTime);
                provider.subscribeWithParams(Constant.Topic.MOBILE_CHAT_HISTORY.getTopicStr(), topicParams, new IMessageHandler() {
                    @Override
                    public String unSub() {
                        return CommonUtils.replaceStr(Constant.Topic.MOBILE_CHAT_HISTORY
                                .getTopicStr(), topicParams);
                    }

                    @Override
                    public void handlMessage(ReceivedMessageBean message) {
                        if (message.getDestination().equals(
                                CommonUtils.replaceStr(Constant.Topic.MOBILE_CHAT_HISTORY
                                        .getTopicStr(), topicParams))) {
                            try {
                                ReceivedMessageBodyBean data = message.getData();
                                // In the online case, msgList is replaced with the server's list
                                // and the local rows are then appended to it.
                                msgList = data.getDatas();
                                Collections.sort(msgList);
                                for (ReceivedMessageBodyBean bean : msgList) {
                                    bean.setType("user");
                                    SnapChatManager.getInstance().saveHistoryMessage(bean, "user", false);
                                }
                                msgList.addAll(localDBdatas);
                                Message msg = new Message();
                                msg.what = INIT_MESSAGE_HISTORY;
                                mHandler.sendMessage(msg);
                                provider.removeHandler(Constant.Topic.MOBILE_CHAT_HISTORY, topicParams);
                            } catch (Exception e) {
                                e.printStackTrace();
                                msgList = new ArrayList<ReceivedMessageBodyBean>(localDBdatas);
                                mHandler.sendEmptyMessage(INIT_MESSAGE_HISTORY);
                                provider.removeHandler(Constant.Topic.MOBILE_CHAT_HISTORY, topicParams);
                            }
                        }
                    }

                    @Override
                    public void handlMessage(String message) {

                    }
                });
            }

        }
        // A separate if rather than else-if: a result of under 20 rows never reaches it. A result
        // of more than 20 rows matches neither branch and posts nothing.
        if (messageVOs.size() == 20) {
            //加载本地数据库消息
            msgList = constructMessageList(messageVOs);
            Log.e("wm_tag", msgList.toString());
            Message msg = new Message();
            msg.what = INIT_MESSAGE_HISTORY;
            mHandler.sendMessage(msg);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Sets up the title bar, the list and the pull-to-refresh frame. initBottomView and
     * initListView run last, because they rely on mListView and on the adapter already being
     * attached.
     */
    private void initView() {
        titleBar = (SnapTitleBar) findViewById(R.id.title_bar);
        titleBar.setTitle(targetUserName);
        titleBar.setLeftLayoutClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (From == 1) {
                    Intent intent = new Intent(ChatActivity.this, MainTabActivity.class);
                    startActivity(intent);
                }
                doGoBack();
            }
        });
        titleBar.setRightLayoutClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getPopupMenu().showAsDropDown(v);
            }
        });

        mListView = (ListView) findViewById(R.id.mListView);
        mListView.setOverScrollMode(ListView.OVER_SCROLL_NEVER);
        mListView.setAdapter(mChatAdapter);
        mPtrFrame = (PtrFrameLayout) findViewById(R.id.mlistview_frame);
        // header
        mPtrFrame.setResistance(1.7f);
        mPtrFrame.setRatioOfHeaderHeightToRefresh(1.2f);
        mPtrFrame.setDurationToClose(200);
        mPtrFrame.setDurationToCloseHeader(300);
        mPtrFrame.setPullToRefresh(false);
        mPtrFrame.setKeepHeaderWhenRefresh(true);
        mPtrFrame.setHeaderView(new ImChatHeader(this));
        mPtrFrame.addPtrUIHandler(new ImChatHeader(this));
        // The content can be pulled only when the list is already scrolled to its top.
        // onRefreshBegin then picks the server or the database according to isGetDataFromServer.
        mPtrFrame.setPtrHandler(new PtrHandler() {

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
            }

            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                if (isGetDataFromServer) {
                    getDataFromServer();
                } else {
                    getDataFromDB();
                }
            }
        });
        initBottomView();
        initListView();
    }

    /**
     * If the new intent names the same target user, it is handled normally. A different user
     * finishes this screen and starts a fresh one from the intent. For example, an intent for the
     * user already open here is passed on, while one for another user restarts the chat.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        String username = intent.getStringExtra("userId");
        if (targetUserId.equals(username)) {
            super.onNewIntent(intent);
        } else {
            finish();
            startActivity(intent);
        }
    }

    /**
     * 加载本地相册图片
     *
     * @return void
     */
    private void initLocalPicGallery() {
        // onResult fills the horizontal photo strip with the images found on the device and shows
        // the send-type row in place of the picture send row.
        new LocalPicUtil(this).getImages(new LocalPicUtil.OnImagesListener() {
            @Override
            public void onResult(ArrayList<String> images) {
                layoutSendType.setVisibility(View.VISIBLE);
                layoutSendPic.setVisibility(View.GONE);
                photoAdapter = new PhotoAdapter(ChatActivity.this, images);
                photoRecyclerView.setAdapter(photoAdapter);
                photoAdapter.setItemClickListener(new PhotoAdapter.OnItemClickListener() {
                    @Override
                    public void onItemClick(HashMap<Integer, String> mSelectUriMap) {
                        Iterator<Map.Entry<Integer, String>> iter = mSelectUriMap
                                .entrySet().iterator();
                        selectPicUriMap.clear();
                        while (iter.hasNext()) {
                            Map.Entry entry = iter.next();
                            int key = (Integer) entry.getKey();
                            String localSelectPath = entry.getValue().toString();
                            if (!selectPicUriMap.containsKey(key)) {
                                selectPicUriMap.put(key, localSelectPath);
                            }
                        }
                        // At least one image is selected, so the send row is shown and its label
                        // is formatted with the count; three selected images put "3" into the
                        // local_pic_send string.
                        if (mSelectUriMap.size() != 0) {
                            layoutSendType.setVisibility(View.GONE);
                            layoutSendPic.setVisibility(View.VISIBLE);

                            //设置发送按钮title
                            String sendPicDefault = getResources().getString(R.string.local_pic_send);
                            String sendPic = String.format(sendPicDefault, "" + mSelectUriMap.size());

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

    /**
     * Wires the "more" panel: picture, camera, location and pan tiles, plus the row for sending or
     * cancelling images picked in the photo strip. The pan tile is hidden when enterprise pan is
     * disabled.
     */
    private void initAddView() {
        tvPicture = (TextView) findViewById(R.id.tv_picture);
        tvCamera = (TextView) findViewById(R.id.tv_camera);
        tvLocation = (TextView) findViewById(R.id.tv_location);
        tvPan = (TextView) findViewById(R.id.tv_pan);
        //是否启用企业网盘
        if (UserProfileManager.getInstance().isEnablePan()) {
            tvPan.setVisibility(View.VISIBLE);
        } else {
            tvPan.setVisibility(View.GONE);
        }

        tvPicture.setOnClickListener(this);
        tvLocation.setOnClickListener(this);
        tvCamera.setOnClickListener(this);
        tvPan.setOnClickListener(this);

        btnAddPicSend = (TextView) findViewById(R.id.chat_add_pic_send);
        btnAddPicCancle = (TextView) findViewById(R.id.chat_add_pic_cancle);
        layoutSendType = (LinearLayout) findViewById(R.id.layout_send_type);
        layoutSendPic = (LinearLayout) findViewById(R.id.layout_send_pic);
        photoRecyclerView = (RecyclerView) findViewById(R.id.id_list_chat_photo);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        photoRecyclerView.setLayoutManager(linearLayoutManager);

        // Sends every image in selectPicUriMap as one batch, then closes the "more" panel.
        btnAddPicSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendBatchLocalPic(selectPicUriMap);
                layoutMore.setVisibility(View.GONE);
            }
        });
        // 选择图片发送取消
        btnAddPicCancle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                layoutMore.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Places a new EmojiconsFragment in the emoji container. Its clicks come back through
     * onEmojiconClicked and onEmojiconBackspaceClicked.
     */
    private void initEmoView() {
        getSupportFragmentManager().beginTransaction().replace(R.id.emojicons, EmojiconsFragment.newInstance(false)).commit();
    }

    /**
     * 初始化底部布局参数
     */
    private void initBottomView() {
        waitTextView = (TextView) findViewById(R.id.wait_user_comment);
        waitLayout = (LinearLayout) findViewById(R.id.wait_user_container);
        chatLayout = (LinearLayout) findViewById(R.id.security_chat_bar_container);
        // The "not friend" hint is formatted with the target's name, so a target named Li produces
        // the resource text with "Li" in its placeholder.
        waitHint = getResources().getString(R.string.not_friend);
        waitHint = String.format(waitHint, targetUserName);
        waitTextView.setText(waitHint);
        //如果开启仅有好友聊的 显示判断是否好友 默认值显示隐藏的waitLayout
        if (UserProfileManager.getInstance().isFriendChatOnly()) {
            if (isFriendFlag) {
                waitLayout.setVisibility(View.GONE);
                chatLayout.setVisibility(View.VISIBLE);

            } else {
                waitLayout.setVisibility(View.VISIBLE);
                chatLayout.setVisibility(View.GONE);

            }
        } else {
            waitLayout.setVisibility(View.GONE);
            chatLayout.setVisibility(View.VISIBLE);
        }


        btnChatEmo = (Button) findViewById(R.id.btn_chat_emo);
        btnChatEmo.setOnClickListener(this);

        btnChatAdd = (Button) findViewById(R.id.btn_chat_add);
        btnChatAdd.setOnClickListener(this);

        btnChatKeyboard = (Button) findViewById(R.id.btn_chat_keyboard);
        btnChatKeyboard.setOnClickListener(this);

        btnChatVoice = (Button) findViewById(R.id.btn_chat_voice);
        btnChatVoice.setOnClickListener(this);

        btnChatSend = (Button) findViewById(R.id.btn_chat_send);
        btnChatSend.setOnClickListener(this);

        layoutMore = (LinearLayout) findViewById(R.id.layout_more);
        layoutAdd = (LinearLayout) findViewById(R.id.layout_add);
        layoutEmo = (LinearLayout) findViewById(R.id.layout_emo);

        initAddView();
        initEmoView();

        // 语音录制
        btnSpeak = (AudioRecorderButton) findViewById(R.id.btn_speak);
        btnSpeak.setFlag(1);
        // When a recording finishes, a voice message is built from the file path and its length in
        // seconds, added to the list, scrolled into view and then sent.
        btnSpeak.setAudioFinshRecoderListener(new AudioRecorderButton.AudioFinshRecoderListener() {
            @Override
            public void onFinish(double seconds, String path) {
                receiveCallBack = false;
                ReceivedMessageBodyBean sendMsg = SnapChatManager.getInstance()
                        .createSendMsgOfVoice(targetUserId, targetUserName, getMessageType(), path, seconds);
                mChatAdapter.add(sendMsg);
                mListView.setSelection(mListView.getCount() - 1);
                SnapChatManager.getInstance().sendChatMessage(sendMsg);
            }
        });

        // 文本输入框
        editUserComment = (EmojiconEditText) findViewById(R.id.edit_user_comment);
        editUserComment.setOnClickListener(this);
        // Whenever the input holds text, the send button replaces the add button, and an empty
        // input swaps them back. Clearing the input after a send therefore brings the add button
        // back.
        editUserComment.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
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

    /**
     * Touching the message list hides the soft keyboard and both bottom panels. Returning false
     * lets the list still handle the touch for scrolling.
     */
    private void initListView() {
        mListView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hideSoftInputView();
                layoutMore.setVisibility(View.GONE);
                layoutAdd.setVisibility(View.GONE);
                return false;
            }
        });

    }

    private void getFrom() {
        From = getIntent().getIntExtra("from", 0);
    }


    /**
     * Dispatches clicks by view id for the input bar, the "more" panel tiles and bt_back.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.bt_back) {
            if (From == 1) {
                Intent intent = new Intent(this, MainTabActivity.class);
                startActivity(intent);
            }
            doGoBack();
        } else if (id == R.id.edit_user_comment) {

            // 延迟滚动到列表底部
            editUserComment.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mListView.setSelection(mListView.getCount() - 1);
                }
            }, 100);

            // Tapping the text field closes any open bottom panel, and scrolls to the newest row
            // after 100 ms.
            if (layoutMore.getVisibility() == View.VISIBLE) {
                layoutAdd.setVisibility(View.GONE);
                layoutMore.setVisibility(View.GONE);
            }
            layoutAdd.setVisibility(View.GONE);
        } else if (id == R.id.btn_chat_emo) {
            // The emoji button works as a toggle over three states. With the panel closed, it
            // opens the panel on the emoji page. With the panel open on the add page, it switches
            // to emoji. With the panel open on emoji, it closes the panel.
            if (layoutMore.getVisibility() == View.GONE) {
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
        } else if (id == R.id.btn_chat_add) {
            // The keyboard is hidden and the gallery is loaded first. The panel is then shown 50
            // ms later, on the add page with the emoji page hidden.
            hideSoftInputView();
            initLocalPicGallery();
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    layoutMore.setVisibility(View.VISIBLE);
                    layoutAdd.setVisibility(View.VISIBLE);
                    layoutEmo.setVisibility(View.GONE);
                }
            }, 50);
        } else if (id == R.id.btn_chat_voice) {
            // Switches to voice input by hiding the text field and the panel, then showing the
            // keyboard button and the record button.
            hideSoftInputView();
            editUserComment.setVisibility(View.GONE);
            layoutMore.setVisibility(View.GONE);
            btnChatVoice.setVisibility(View.GONE);
            btnChatKeyboard.setVisibility(View.VISIBLE);
            btnSpeak.setVisibility(View.VISIBLE);
        } else if (id == R.id.btn_chat_keyboard) {
            showEditState(false);
        } else if (id == R.id.btn_chat_send) {
            // Text is checked before sending: an empty input shows a toast, and text longer than
            // Constant.MSG_MAX_LENGTH characters shows a dialog and is kept in the field.
            // Otherwise the message is shown in the list before it is sent, and the input is
            // cleared.
            String msgContent = editUserComment.getText().toString();
            if (msgContent.equals("")) {
                Toast.makeText(this, "发送内容不能为空!", Toast.LENGTH_SHORT).show();
            } else {
                int len = msgContent.length();
                if (len > Constant.MSG_MAX_LENGTH) {
                    showTipDialog(getString(R.string.tip_msg_max_length));
                } else {
                    ReceivedMessageBodyBean sendMsg = SnapChatManager.getInstance()
                            .createSendMsgOfText(targetUserId, targetUserName, getMessageType(), msgContent);
                    mChatAdapter.add(sendMsg);
                    mListView.setSelection(mListView.getCount() - 1);
                    Log.e("wm_time2", System.currentTimeMillis() + "");
                    SnapChatManager.getInstance().sendChatMessage(sendMsg);
                    Log.e("wm_time3", System.currentTimeMillis() + "");
                    editUserComment.setText("");
                }

            }
        } else if (id == R.id.tv_camera) {
            selectImageFromCamera();
        } else if (id == R.id.tv_picture) {
            selectImageFromLocal();
        } else if (id == R.id.tv_location) {
            selectLoactionFromMap();
        } else if (id == R.id.tv_pan) {
            // The selection listener must be set before OnlineDiskActivity starts, because
            // PanUtils holds it for that activity to call back. Each chosen file gets path "0" and
            // is sent as its own message, after which all the pan activities are finished.
            Intent intent = new Intent();
            intent.setClass(this, OnlineDiskActivity.class);
            intent.putExtra(PanUtils.PAN_SEND_MODE, true);//网盘发送文件
            intent.putExtra(PanUtils.CURRENT_PATH_ID, "0");
            intent.putExtra(PanUtils.CURRENT_PATH_NAME, getString(R.string.myonlinedisk));
            PanUtils.setCurrentSelectListener(new PanSelectFilesListener() {

                @Override
                public void onSaveDatas(List<FileVO> listDatas, List<NmafFragmentActivity> activitys) {
                    for (FileVO fileVO : listDatas) {
                        fileVO.setPath("0");
                        ReceivedMessageBodyBean sendMsg = SnapChatManager.getInstance()
                                .createSendMsgOfPanFile(targetUserId, targetUserName, getMessageType(), fileVO);
                        mChatAdapter.add(sendMsg);
                        mListView.setSelection(mListView.getCount() - 1);
                        SnapChatManager.getInstance().sendChatMessage(sendMsg);
                        layoutMore.setVisibility(View.GONE);
                    }
                    PanUtils.finishAllActivity(activitys);
                }
            });
            startActivity(intent);
        }
    }

    /**
     * Only RESULT_OK results are handled; a cancelled picker leaves the chat unchanged.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case ACTIVITY_RESULT_CAMERA:
                    // The camera result carries no data; the photo is read from the path that
                    // getLocalCameraPath returns.
                    sendImageMsg(getLocalCameraPath());

                    break;
                case ACTIVITY_RESULT_PHOTO_ALBUM:
                    if (data != null) {
                        Uri selectedImage = data.getData();
                        // The album's URI is converted to a file path. An empty path shows a toast
                        // and sends nothing.
                        String localSelectPath = MyFileUtils.getFilePathFromUri(selectedImage);

                        if (NMafStringUtils.isEmpty(localSelectPath)) {
                            Toast.makeText(this, "找不到图片", Toast.LENGTH_SHORT).show();
                            return;
                        }

                        sendImageMsg(localSelectPath);
                    }
                    break;
                case ACTIVITY_RESULT_PAN:
                    // The pan result's extras are copied into a FileVO, which is then sent like
                    // the files picked through the pan listener.
                    String fileId = data.getStringExtra("fileId");
                    String fileuId = data.getStringExtra("fileuId");
                    String fileName = data.getStringExtra("fileName");
                    String totalSize = data.getStringExtra("totalSize");
                    String pathId = data.getStringExtra("pathId");
                    String ext = data.getStringExtra("ext");
                    FileVO fileVO = new FileVO();
                    fileVO.setId(fileId);
                    fileVO.setUid(fileuId);
                    fileVO.setName(fileName);
                    fileVO.setSizeInBytes(totalSize);
                    fileVO.setType(ext);
                    fileVO.setPath(pathId);
                    ReceivedMessageBodyBean sendMsg = SnapChatManager.getInstance()
                            .createSendMsgOfPanFile(targetUserId, targetUserName, getMessageType(), fileVO);
                    mChatAdapter.add(sendMsg);
                    mListView.setSelection(mListView.getCount() - 1);
                    SnapChatManager.getInstance().sendChatMessage(sendMsg);
                    layoutMore.setVisibility(View.GONE);
                    break;
                case ACTIVITY_RESULT_LOCATION:
                    if (data != null) {
                        // Missing coordinates default to 0. An empty or absent address shows a
                        // retry toast; otherwise the location is only logged.
                        double latitude = data.getDoubleExtra("latitude", 0d);
                        double longitude = data.getDoubleExtra("longitude", 0d);
                        String locationAddress = data.getStringExtra("address");

                        // 返回的地址为空时提示用户重试
                        if (locationAddress == null || locationAddress.equals("")) {
                            SnapToast.showToast(getActivity(), R.string.unable_to_get_loaction);

                        } else {
                            Log.d("snap_im_test", "send Location Message:(" + latitude + ","
                                    + longitude + ") " + locationAddress);
                        }
                    }
                    break;
                case ImageSelectorActivity.REQUEST_IMAGE:
                    // Each path in the selector's "outputList" is sent as a separate image
                    // message, in list order.
                    ArrayList<String> imageList = (ArrayList<String>) data.getSerializableExtra("outputList");
                    if (imageList != null && imageList.size() > 0) {
                        for (String localSelectPath : imageList) {
                            sendImageMsg(localSelectPath);
                        }
                    }
                    break;
                default:
                    break;
            }

        }
    }

    /**
     * Restores text input: it shows the field and the voice button and hides the record button.
     * With isEmo the keyboard is hidden and the add page is closed 50 ms later; without it the
     * keyboard is requested.
     */
    private void showEditState(boolean isEmo) {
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
        // The keyboard is requested only when the window's soft-input mode equals
        // SOFT_INPUT_STATE_HIDDEN exactly and some view has focus; otherwise the call does
        // nothing.
        if ((getWindow().getAttributes().softInputMode == WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN) && (getCurrentFocus() != null)) {
            ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(editUserComment, 0);
        }
    }

    public void hideSoftInputView() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editUserComment.getWindowToken(), 0);
    }


    @Override
    protected void onStop() {
        super.onStop();
    }


    /**
     * Teardown runs in this order: the keyboard is hidden, the static current-chat markers in
     * ImFragment are cleared, the single-message topic for this target is dropped, and the
     * end-chat handler is registered. Only then does super.onDestroy run, followed by
     * unregistering the receiver.
     */
    @Override
    protected void onDestroy() {
        hideSoftInputView();
        ImFragment.CURRENT_CHAT_USERID = "";
        ImFragment.CURRENT_CHAT_TYPE = "";
        // The "/" + targetUserId suffix must match the one that singleMessageHandler.unSub
        // returns, so that the same topic is both removed and unsubscribed.
        provider.removeHandler(Constant.Topic.RECEIVE_SINGLE_MSG, "/" + targetUserId);
        provider.unSubscribe(Constant.Topic.RECEIVE_SINGLE_MSG, "/" + targetUserId);
        List<String> params = new ArrayList<String>();
        params.add(targetUserId);
        provider.addHandler(endChatHandler);
        super.onDestroy();
        // An exception from unregisterReceiver is ignored, so that the rest of destruction does
        // not fail.
        try {
            unregisterReceiver(receiver);
        } catch (Exception e) {
        }
    }

    @Override
    public void onEmojiconBackspaceClicked(View v) {
        EmojiconsFragment.backspace(editUserComment);
    }

    @Override
    public void onEmojiconClicked(Emojicon emojicon) {
        EmojiconsFragment.input(editUserComment, emojicon);
    }


    /**
     * Resolves a broadcast into a list row. The broadcast carries only the ids; the message body
     * is read from the database by msgId and parsed with Gson. If any id is missing, no row is
     * found, the body is null or parsing fails, nothing is added.
     */
    class NewMsgReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String userId = intent.getStringExtra("userId");
            String targetId = intent.getStringExtra("targetId");
            String msgId = intent.getStringExtra("msgId");
            if (userId == null || targetId == null || msgId == null) {
                return;
            }
            Log.e("snap_chat_receive", msgId);
            // The broadcast is accepted when it is addressed to the target, or when it is sent by
            // the target to the current user. For example, userId target with targetId current
            // user passes, and any message whose targetId equals targetUserId passes.
            if (targetId.equals(targetUserId) || (userId.equals(targetUserId) && targetId.equals(UserProfileManager
                    .getInstance().getCurrentUserId()))) {
                String chatId = MessageUtil.constructBothId(userId, targetId);
                MessageVO messageVO = mSnapDBManager.obtainMessagesById(chatId, getMessageType(), msgId);
                if (messageVO == null || messageVO.getBody() == null) {
                    return;
                }
                ReceivedMessageBodyBean bean;
                try {
                    bean = gson.fromJson(messageVO.getBody(), ReceivedMessageBodyBean.class);
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
                if (bean != null) {
                    mChatAdapter.add(bean);
                }
            }
        }

    }

    /**
     * A ClearChatLog event for this target and the "user" message type reloads the list from the
     * database.
     */
    @UIEventHandler(UIEventType.ClearChatLog)
    public void eventOnClearChatLog(UIEvent uiEvent) {
        String targetId = uiEvent.getString("targetId");
        String msgType = uiEvent.getString("messageType");
        if (NMafStringUtils.equals(targetId, targetUserId) &&
                NMafStringUtils.equals(msgType, getMessageType())) {
            // Clearing this chat's log reloads the list from scratch.
            mHandler.sendEmptyMessage(MSG_RELOAD_MSG);
        }
    }

    /**
     * Applies a send acknowledgement for this conversation. The list is searched from its end for
     * a row equal to the acked message, since recent sends sit near the end. A match is replaced,
     * and no match appends the message; the list is then sorted and redrawn. An empty or null list
     * ignores the ack.
     */
    @UIEventHandler(UIEventType.ReceivedSendMsgAck)
    public void eventOnReceivedSendMsgAck(UIEvent uiEvent) {
        String targetId = uiEvent.getString("targetId");
        String msgType = uiEvent.getString("messageType");
        boolean find = false;
        if (NMafStringUtils.equals(msgType, getMessageType()) &&
                NMafStringUtils.equals(targetId, targetUserId)) {
            Log.d("snap_im_event", "targetId:" + targetId + " msgType:" + msgType);
            ReceivedMessageBodyBean msg = (ReceivedMessageBodyBean) uiEvent.getData("message");
            List<ReceivedMessageBodyBean> list = mChatAdapter.getMyMessages();

            if (list != null && list.size() > 0) {
                for (int i = list.size() - 1; i >= 0; i--) {
                    if (msg.equals(list.get(i))) {
                        find = true;
                        list.set(i, msg);
                        break;
                    }
                }
                if (!find) {
                    list.add(msg);
                }
                Collections.sort(list);
                mChatAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * A bubble belongs to this chat when its type is "user" and either its sender or its recipient
     * is the target. The fail-icon and send-fail events use the same test.
     */
    @Override
    protected boolean canHandleBubbleLongClick(ReceivedMessageBodyBean message) {
        return NMafStringUtils.equals(message.getType(), getMessageType()) &&
                (NMafStringUtils.equals(targetUserId, message.getSender()) ||
                        NMafStringUtils.equals(message.getRecipient(), targetUserId));
    }

    /**
     * Offers to resend only for an outgoing message of this chat whose local status is 1. The
     * message is kept in mCurrentContextMenuMsg so that the dialog's OK button can resend it.
     */
    @UIEventHandler(UIEventType.UIChatMessageFailIconClick)
    public void eventOnUIChatMessageFailIconClick(UIEvent uiEvent) {
        ReceivedMessageBodyBean message = (ReceivedMessageBodyBean) uiEvent.getData("message");
        if (canHandleBubbleLongClick(message) &&
                MessageUtil.isSendMsg(message) &&
                message.getLocalMsgStatus() == 1) {
            mCurrentContextMenuMsg = message;
            SnapConfirmDialog confirmDialog = getConfirmDialog();
            confirmDialog.setContent(R.string.confirm_resend_message);
            confirmDialog.setOkButtonClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mCurrentContextMenuMsg != null) {
                        doRecendMsg();
                    }
                }
            });
            confirmDialog.show();
        }
    }

    /**
     * A failed send in this chat shows the server's error text as a toast and then reloads the
     * whole list from the database.
     */
    @UIEventHandler(UIEventType.SendMsgFail)
    public void eventOnSendMsgFail(UIEvent uiEvent) {
        ReceivedMessageBodyBean message = (ReceivedMessageBodyBean) uiEvent.getData("message");
        String errmsg = uiEvent.getString("errmsgstr");
        if (canHandleBubbleLongClick(message) &&
                MessageUtil.isSendMsg(message)) {
            SnapToast.showToast(getActivity(), errmsg);
            // After a failed send the list is reloaded from the database.
            mHandler.sendEmptyMessage(MSG_RELOAD_MSG);
        }
    }

    /**
     * Applies only when friend-only chat is on and the event is between this pair of users, either
     * coming from the target or sent by the current user to the target. The chat bar then replaces
     * the waiting hint.
     */
    @UIEventHandler(UIEventType.FriendMsgAccept)
    public void eventOnFriendMsgAccept(UIEvent uiEvent) {
        ReceivedMessageBodyBean data = (ReceivedMessageBodyBean) uiEvent.getData("data");
        String myUserId = UserProfileManager.getInstance().getCurrentUserId();
        if ((NMafStringUtils.equals(data.getSender(), targetUserId) ||
                (NMafStringUtils.equals(data.getSender(), myUserId) &&
                        NMafStringUtils.equals(data.getRecipient(), targetUserId))) &&
                UserProfileManager.getInstance().isFriendChatOnly()) {
            isFriendFlag = true;
            waitLayout.setVisibility(View.GONE);
            chatLayout.setVisibility(View.VISIBLE);

        }

    }

    /**
     * Applies under the same pair and friend-only conditions as the accept event. It reverses that
     * change: the flag is cleared and the hint, re-formatted with the target's name, replaces the
     * chat bar.
     */
    @UIEventHandler(UIEventType.FriendMsgDelete)
    public void eventOnFriendMsgDelete(UIEvent uiEvent) {

        ReceivedMessageBodyBean data = (ReceivedMessageBodyBean) uiEvent.getData("data");
        String myUserId = UserProfileManager.getInstance().getCurrentUserId();
        if ((NMafStringUtils.equals(data.getSender(), targetUserId) ||
                (NMafStringUtils.equals(data.getSender(), myUserId) &&
                        NMafStringUtils.equals(data.getRecipient(), targetUserId))) &&
                UserProfileManager.getInstance().isFriendChatOnly()) {
            String waitHint = getActivity().getResources().getString(R.string.not_friend);
            isFriendFlag = false;
            waitHint = String.format(waitHint, targetUserName);
            waitLayout.setVisibility(View.VISIBLE);
            chatLayout.setVisibility(View.GONE);
            waitTextView.setText(waitHint);

        }
    }

    /**
     * "user" is the message type used for database queries, outgoing messages, adapter
     * construction and event matching throughout this screen.
     */
    @Override
    public String getMessageType() {
        return "user";
    }

    @Override
    public String getTargetId() {
        return targetUserId;
    }

    @Override
    public String getTargetName() {
        return targetUserName;
    }

    /**
     * Builds mHandler with the no-argument constructor, so messages are handled on the thread that
     * calls initHandler. All list updates from loads and topic callbacks pass through this
     * handler.
     */
    @Override
    protected void initHandler() {
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    // Reloads through initData(), which posts INIT_MESSAGE_HISTORY once
                    // msgList holds the reloaded messages.
                    case MSG_RELOAD_MSG:
                        Log.e("wm_time", System.currentTimeMillis() + "");
                        // A reload empties the adapter and resets localCursorTime to 0 before
                        // initData runs, so that the first page is read again.
                        mChatAdapter.getMyMessages().clear();
                        localCursorTime = 0;
                        initData();
                        break;
                    case INIT_MESSAGE_HISTORY:
                        // The adapter contents are replaced with msgList. The first row after
                        // sorting sets both cursors, one for the next database page and one for
                        // the next server page, and the list then jumps to its newest row.
                        mChatAdapter.getMyMessages().clear();
                        mChatAdapter.addAll(msgList);
                        Collections.sort(msgList);
                        if (msgList.size() > 0) {
                            localCursorTime = msgList.get(0).getTime();
                            cursorTime = String.valueOf(msgList.get(0).getTime());
                        }
                        mListView.setSelection(mListView.getCount() - 1);
                        break;
                    case 2:
                        // A pull-to-refresh page is appended and the refresh header is closed. The
                        // selection arithmetic reduces to msgList.size() - 1; with 45 rows and a
                        // page of 20, that is 45 - 25 - 1 = 19.
                        mChatAdapter.addAll(msgList);
                        Collections.sort(msgList);
                        if (msgList.size() > 0) {
                            localCursorTime = msgList.get(0).getTime();
                            cursorTime = String.valueOf(msgList.get(0).getTime());
                        }
                        mPtrFrame.refreshComplete();
                        mListView.setSelection(mListView.getCount() - (mListView.getCount() - msgList.size()) - 1);
                        break;
                    case SEND_MESSAGE_FLAG:
                        // Adds a single message carried in msg.obj and scrolls to the bottom of
                        // the list.
                        ReceivedMessageBodyBean data = (ReceivedMessageBodyBean) msg.obj;
                        mChatAdapter.add(data);
                        mListView.setSelection(mListView.getCount() - 1);
                        break;

                    default:
                        break;

                }

            }
        };
    }
}
