/*
 * Runs the chat screen for one group conversation: it shows the stored history, pages in older
 * messages, and sends text, voice, image and network-disk file messages. History is read from the
 * local database through a time cursor. When a local read returns fewer than 20 rows, the screen
 * subscribes to the server history topic, saves what arrives, and from then on pull-to-refresh
 * asks the server. Loaders and topic callbacks share msgList, cursorTime, localCursorTime and
 * isGetDataFromServer. They hand results to mHandler as numbered messages, and mHandler fills the
 * adapter and moves the cursors. New messages, send acknowledgements, failures, group changes and
 * chat-log clearing arrive as topic handlers, a broadcast receiver and UI event methods that
 * filter on groupId and the "group" message type.
 */
package com.neusoft.snap.activities.im;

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
import android.text.InputFilter;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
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
import com.neusoft.libuicustom.SnapAlertDialog;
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
import com.neusoft.nmaf.utils.CommonUtils;
import com.neusoft.nmaf.utils.ContactUtils;
import com.neusoft.nmaf.utils.MyFileUtils;
import com.neusoft.nmaf.utils.NMafStringUtils;
import com.neusoft.nmaf.utils.PanUtils;
import com.neusoft.snap.R;
import com.neusoft.snap.SnapApplication;
import com.neusoft.snap.activities.MainTabActivity;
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
import com.neusoft.snap.views.MyTextDynamicDrawableSpan;
import com.neusoft.snap.views.RecordPlayClickListener;
import com.neusoft.snap.views.ptr.ImChatHeader;
import com.neusoft.snap.views.ptr.PtrDefaultHandler;
import com.neusoft.snap.views.ptr.PtrFrameLayout;
import com.neusoft.snap.views.ptr.PtrHandler;
import com.neusoft.snap.vo.ContactsInfoVO;
import com.neusoft.snap.vo.FileVO;
import com.neusoft.snap.vo.MessageVO;
import com.neusoft.snap.vo.SelectBaseVO;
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

public class TalkGroupChatActivity extends BaseChatActivity implements View.OnClickListener,
        EmojiconGridFragment.OnEmojiconClickedListener, EmojiconsFragment.OnEmojiconBackspaceClickedListener{

  /**
   * Read from the launching intent's "newMsgCtr" extra in onCreate, with 0 when the extra is
   * absent.
   */
  private Integer newMsgCtr = 0;

  private ImProvider provider;

  private SnapPopupMenu popupMenu;

  /**
   * Set from the "discussionGroupId" extra in onCreate. Each per-group topic string, DB query and
   * event filter here is built from or compared against this value.
   */
  public String groupId = "";

  /**
   * Passed on to the group detail screen and the @ member picker, and stamped on each outgoing
   * text message via setCreatorId.
   */
  private String creatorId = "";

  private String groupName = "";

  /**
   * Set to true in onStart and to false in onPause, so it is true only while the screen is between
   * those two callbacks.
   */
  private boolean ifalert = true;

  private SnapAlertDialog dialog;

  /**
   * Cleared when a recorded voice message is added locally. Handler case 1 then skips the next own
   * message that has a non-empty fmfb id and selfFlag false, and sets the flag back to true, so
   * the locally added voice message is not listed a second time.
   */
  private boolean receiveCallBack = true;

  /**
   * Registered in onCreate for the "com.neusoft.snap.GROUP_MESSAGE" action and unregistered in
   * onDestroy.
   */
  private NewMsgReceiver receiver = null;

  /**
   * Page index passed to obtainMessages by doLoadData. doReloadData resets it to 0.
   */
  private int page = 0;

  /**
   * Cursor sent to the history topic when the local database holds no rows for this group.
   */
  private static final String NOW = "now";

  /***************************************************** 接受消息 ***********************************/

  private IMessageHandler receiveGroupMessageHandler = new IMessageHandler() {
    // Handler for live group messages. A message counts only if its destination equals the
    // live-message topic string plus groupId. Its body is forwarded to mHandler as what 1, so the
    // adapter is changed from the handler and not from the callback. onDestroy removes this
    // handler.
    @Override
    public String unSub() {
      return Constant.Topic.RECEIVE_SINGLE_MSG_FOR_GROUP.getTopicStr() + groupId;
    }

    @Override
    public void handlMessage(String message) {

    }

    @Override
    public void handlMessage(ReceivedMessageBean message) {
      if (message.getDestination().equals(Constant.Topic.RECEIVE_SINGLE_MSG_FOR_GROUP.getTopicStr() + groupId)) {
        ReceivedMessageBodyBean data = message.getData();
        Message msg = new Message();
        msg.what = 1;
        msg.obj = data;
        mHandler.sendMessage(msg);
      }
    }
  };
  /**
   * Builds the title-bar menu on first call and returns the same instance afterwards. The click
   * listeners read groupId, groupName and creatorId when clicked, so a rename received later is
   * what the detail screen gets.
   */
  SnapPopupMenu getPopupMenu(){
    if(popupMenu == null){
      popupMenu = new SnapPopupMenu(getActivity());
      if(UserProfileManager.getInstance().isEnablePan()){

      }
      popupMenu.addItem(R.string.group_image, R.drawable.micon_image, new View.OnClickListener()
      {

        @Override
        public void onClick(View v)
        {
          Intent intent = new Intent(getActivity(), GroupImageActivity.class);
          intent.putExtra("groupId", groupId);
          intent.putExtra("type", "group");
          startActivity(intent);
        }

      });

      popupMenu.addItem(R.string.group_mgr, R.drawable.micon_group_mgr, new View.OnClickListener()
      {

        @Override
        public void onClick(View v)
        {
          ContactUtils.goToTalkGroupDetailInfo(getActivity(), groupId, groupName, creatorId);

        }
      });

      // init runs after both items are added, so the menu is built with its full item list.
      popupMenu.init();
    }
    return popupMenu;
  }

  /**
   * If the new intent names the group already on screen, it is handled normally. Otherwise this
   * instance finishes and the intent is started again, so onCreate runs afresh with the other
   * group's id, name and creator.
   */
  @Override
  protected void onNewIntent(Intent intent) {
    String newGroupId = intent.getStringExtra("discussionGroupId");
    if (NMafStringUtils.equals(newGroupId, this.groupId)) {
      super.onNewIntent(intent);
    } else {
      finish();
      startActivity(intent);
    }

  }
  /**
   * titleBar is assigned only in initViews, so the null check covers a call made before that.
   * Handler case 5 uses this method for renames pushed by the group-change topic.
   */
  public void updateGroupName (String name) {
    groupName = name;
    if (titleBar != null) {
      titleBar.setTitle(name);
    }
  }
  /***************************************************** 加载本地数据 ***********************************/

  private int From = 0;

  /**
   * Appends page `page` of stored messages to the adapter and scrolls to the last row.
   * doReloadData clears the list first, so together they rebuild the view from page 0.
   */
  private void doLoadData () {
    List<MessageVO> messageVOs = mSnapDBManager.obtainMessages(
            groupId, getMessageType(), page);
    List<ReceivedMessageBodyBean> datas = constructMessageList(messageVOs);
    mChatAdapter.addAll(datas);
    mListView.setSelection(mListView.getCount() - 1);
  }

  /**
   * Handler for group changes on the topic string plus groupId. "dissolved" and "user" equal to
   * the current user id each post what 6 with a dialog text. "name" with a non-empty value posts
   * what 5 to rename the title. Any other type or an empty value is ignored.
   */
  private IMessageHandler groupChangeHandler = new IMessageHandler() {

    @Override
    public String unSub() {
      return Constant.Topic.RECEIVE_GROUP_CHANGE.getTopicStr() + groupId;
    }

    @Override
    public void handlMessage(String message) {

    }

    @Override
    public void handlMessage(ReceivedMessageBean message) {
      if (message.getDestination().equals(Constant.Topic.RECEIVE_GROUP_CHANGE.getTopicStr() + groupId)) {
        String type = message.getData().getType();
        String value = message.getData().getValue();
        if (type.equals("dissolved")) {
          String contentText = getString(R.string.title_group_dissolved);
          Message msg = mHandler.obtainMessage(6, contentText);
          mHandler.sendMessage(msg);
        } else if (type.equals("user")
                && !value.isEmpty() && value.equals(currentUserId)) {
          String contentText = getString(R.string.title_group_removed);
          Message msg = mHandler.obtainMessage(6, contentText);
          mHandler.sendMessage(msg);
        } else if (type.equals("name")
                && !value.isEmpty()) {
          Message msg = new Message();
          msg.what = 5;
          msg.obj = value;
          mHandler.sendMessage(msg);
        }
      }
    }
  };




  /**
   * First load. An exactly full batch of 20 local rows is shown as it is. A shorter batch switches
   * the screen to server mode and, when IM is connected, asks the history topic for rows past the
   * cursor. For example, 7 local rows use the first sorted row's time as the cursor, while 0 rows
   * send "now". Both paths end in handler case 0, which replaces the adapter contents.
   */
  private void initData () {
    List<MessageVO> messageVOs = mSnapDBManager.obtainMessages(
            groupId, getMessageType(), localCursorTime);
    // Fewer than 20 rows means the local store has run short. From here on, pull-to-refresh goes
    // to getDataFromServer instead of the database.
    if (messageVOs.size() < 20) {
      isGetDataFromServer = true;
      final List<ReceivedMessageBodyBean> localDBdatas = constructMessageList(messageVOs);
      Collections.sort(localDBdatas);
      if (localDBdatas.size() > 0) {
        cursorTime = String.valueOf(localDBdatas.get(0).getTime());
      } else {
        cursorTime = NOW;
      }
      // With no IM connection, only the local rows are shown. msgList is cleared and refilled
      // rather than replaced.
      if (!ImHelper.isImConnected()) {
        msgList.clear();
        msgList.addAll(localDBdatas);
        if (msgList.size() >= 2) {
          Log.e("群组消息最后两条","1:"+String.valueOf(msgList.get(msgList.size()-1))+"  2:"+String.valueOf(msgList.get(msgList.size()-2)));
        }
        Message msg = new Message();
        msg.what = 0;
        mHandler.sendMessage(msg);
      } else {
        final Map<String, String> topicParams = new HashMap<>();
        topicParams.put("id", groupId);
        topicParams.put("cursor", cursorTime);
        // One-shot subscription. Both the success and the failure path remove this handler with
        // the same topic and params, so a later load subscribes again with the cursor current at
        // that time.
        provider.subscribeWithParams(Constant.Topic.MOBILE_GROUP_HISTORY.getTopicStr(),topicParams,new IMessageHandler() {
          @Override
          public String unSub() {
            return CommonUtils.replaceStr(Constant.Topic.MOBILE_GROUP_HISTORY.getTopicStr(),topicParams);
          }
          @Override
          public void handlMessage(ReceivedMessageBean message) {
            if(message.getDestination().equals(CommonUtils.replaceStr(Constant.Topic.MOBILE_GROUP_HISTORY.getTopicStr(), topicParams))){
              try{
                ReceivedMessageBodyBean data =  message.getData();
                // Server rows replace msgList. Each row is stamped with the group type, id and
                // name before saveHistoryMessage, so it is stored under this conversation.
                msgList = data.getDatas();
                for (ReceivedMessageBodyBean bean : msgList) {
                  bean.setType("group");
                  bean.setRecipient(groupId);
                  bean.setRecipientName(groupName);
                  SnapChatManager.getInstance().saveHistoryMessage(bean, "group", false);
                }
                // Local rows are appended after the server rows. Handler case 0 then sorts msgList
                // and takes its cursor from the first element.
                msgList.addAll(localDBdatas);
                Log.e("线上获取群组消息最后两条",msgList.toString());
                Message msg = new Message();
                msg.what = 0;
                mHandler.sendMessage(msg);
                provider.removeHandler(Constant.Topic.MOBILE_GROUP_HISTORY, topicParams);
              }catch(Exception e){
                // If reading or saving the server rows throws, the screen falls back to a copy of
                // the local rows and still posts what 0, so the list is filled either way.
                e.printStackTrace();
                msgList = new ArrayList<ReceivedMessageBodyBean>(localDBdatas);
                mHandler.sendEmptyMessage(0);
                provider.removeHandler(Constant.Topic.MOBILE_GROUP_HISTORY, topicParams);
              }
            }

          }

          @Override
          public void handlMessage(String message) {

          }
        });
      }
    }
    // A batch of exactly 20 local rows is shown without contacting the server, and
    // isGetDataFromServer is left as it was.
    if (messageVOs.size() == 20) {
      msgList = constructMessageList(messageVOs);
      Log.e("wm_tag", msgList.toString());
      Message msg = new Message();
      msg.what = 0;
      mHandler.sendMessage(msg);
    }
  }



  /**
   * Pull-to-refresh loader used while the screen is still in local mode. It follows the same rules
   * as initData but posts what 2, which adds rows to the adapter and ends the refresh animation.
   */
  private void getDataFromDB () {
    List<MessageVO> messageVOs = mSnapDBManager.obtainMessages(
            groupId, getMessageType(), localCursorTime);
    if (messageVOs.size() < 20) {
      isGetDataFromServer = true;
      final List<ReceivedMessageBodyBean> localDBdatas = constructMessageList(messageVOs);
      Collections.sort(localDBdatas);
      // Unlike initData, there is no "now" fallback here. With no local rows, cursorTime keeps the
      // value set by the previous load.
      if (localDBdatas.size() > 0) {
        cursorTime = String.valueOf(localDBdatas.get(0).getTime());
      }
      // When offline, what 2 is still posted, even with an empty list, so
      // mPtrFrame.refreshComplete runs and the header closes.
      if (!ImHelper.isImConnected()) {
        msgList = constructMessageList(messageVOs);
        Message msg = new Message();
        msg.what = 2;
        mHandler.sendMessage(msg);
      } else {
        final Map<String, String> topicParams = new HashMap<String, String>();
        topicParams.put("id", groupId);
        topicParams.put("cursor", cursorTime);
        provider.subscribeWithParams(Constant.Topic.MOBILE_GROUP_HISTORY.getTopicStr(),topicParams,new IMessageHandler() {
          @Override
          public String unSub() {
            return CommonUtils.replaceStr(Constant.Topic.MOBILE_GROUP_HISTORY.getTopicStr(),topicParams);
          }
          @Override
          public void handlMessage(ReceivedMessageBean message) {
            if(message.getDestination().equals(CommonUtils.replaceStr(Constant.Topic.MOBILE_GROUP_HISTORY.getTopicStr(), topicParams))){
              try{
                ReceivedMessageBodyBean data =  message.getData();
                msgList = data.getDatas();
                for (ReceivedMessageBodyBean bean : msgList) {
                  bean.setType("group");
                  bean.setRecipient(groupId);
                  bean.setRecipientName(groupName);
                  SnapChatManager.getInstance().saveHistoryMessage(bean, "group", false);
                }
                // Server rows come first, followed by the short local batch. Handler case 2 adds
                // the combined list and updates both cursors from its first element after sorting.
                msgList.addAll(localDBdatas);
                Message msg = new Message();
                msg.what = 2;
                mHandler.sendMessage(msg);
                provider.removeHandler(Constant.Topic.MOBILE_GROUP_HISTORY, topicParams);
              }catch(Exception e){
                e.printStackTrace();
                msgList = new ArrayList<ReceivedMessageBodyBean>(localDBdatas);
                mHandler.sendEmptyMessage(2);
                provider.removeHandler(Constant.Topic.MOBILE_GROUP_HISTORY, topicParams);
              }
            }

          }

          @Override
          public void handlMessage(String message) {

          }
        });
      }
    } else if (messageVOs.size() == 20) {
      msgList = constructMessageList(messageVOs);
      Message msg = new Message();
      msg.what = 2;
      mHandler.sendMessage(msg);
    }

  }



  /**
   * Pull-to-refresh loader for server mode. It requests history at cursorTime, saves each returned
   * row under this group, and posts what 2. Local rows are not merged on this path.
   */
  private void getDataFromServer () {
    final Map<String, String> topicParams = new HashMap<String, String>();
    topicParams.put("id", groupId);
    topicParams.put("cursor", cursorTime);
    provider.subscribeWithParams(Constant.Topic.MOBILE_GROUP_HISTORY.getTopicStr(),topicParams,new IMessageHandler() {
      @Override
      public String unSub() {
        return CommonUtils.replaceStr(Constant.Topic.MOBILE_GROUP_HISTORY.getTopicStr(),topicParams);
      }
      @Override
      public void handlMessage(ReceivedMessageBean message) {
        if(message.getDestination().equals(CommonUtils.replaceStr(Constant.Topic.MOBILE_GROUP_HISTORY.getTopicStr(), topicParams))){
          try{
            ReceivedMessageBodyBean data =  message.getData();
            msgList = data.getDatas();
            for (ReceivedMessageBodyBean bean : msgList) {
              bean.setType("group");
              bean.setRecipient(groupId);
              bean.setRecipientName(groupName);
              SnapChatManager.getInstance().saveHistoryMessage(bean, "group", false);
            }
            Message msg = new Message();
            msg.what = 2;
            mHandler.sendMessage(msg);
            provider.removeHandler(Constant.Topic.MOBILE_GROUP_HISTORY, topicParams);
          }catch(Exception e){
            e.printStackTrace();
            // On failure, nothing is added. Only refreshComplete is posted through mHandler, so
            // the header still closes.
            mHandler.post(new Runnable() {
              @Override
              public void run() {
                mPtrFrame.refreshComplete();
              }
            });
            provider.removeHandler(Constant.Topic.MOBILE_GROUP_HISTORY, topicParams);
          }
        }

      }

      @Override
      public void handlMessage(String message) {

      }
    });
  }

  /**
   * page must be back at 0 and the adapter list empty before doLoadData, or the first page would
   * be appended to the old rows.
   */
  private void doReloadData() {
    page = 0;
    mChatAdapter.getMyMessages().clear();
    doLoadData();
  }

  /***************************************************** activity生命周期 ***********************************/

  @Override
  protected void onStart() {
    super.onStart();
    ifalert = true;
  }

  @Override
  protected void onPause() {
    super.onPause();
    ifalert = false;
  }

  /**
   * Order matters here: the intent extras must be read before the adapter is built with groupId.
   * mSnapDBManager and gson must exist before initViews and initData use the adapter and database.
   * Topic and broadcast listeners are attached after the first load is started.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_talkgroup_chat);
    provider = ImProvider.getInstance();
    Log.d("snap_im_test","create the TalkGroupChat!");
    getWindow().setBackgroundDrawableResource(android.R.color.white);
    groupId = getIntent().getStringExtra("discussionGroupId");
    newMsgCtr = getIntent().getIntExtra("newMsgCtr", 0);
    creatorId=getIntent().getStringExtra("creatorId");
    groupName=getIntent().getStringExtra("name");
    // Reads the "from" extra into From, which decides where back navigation leads.
    getFrom();
    mChatAdapter = new ChatAdapter(this, myMessages, groupId, "group");
    mSnapDBManager = SnapDBManager.getInstance(SnapApplication.getApplication());
    gson = new Gson();
    initViews();
    initData();
    IntentFilter intentFilter = new IntentFilter();
    intentFilter.addAction("com.neusoft.snap.GROUP_MESSAGE");
    receiver = new NewMsgReceiver();
    registerReceiver(receiver, intentFilter);
    // Marks this group's entry in the recent-message list as read on entry. doGoBack does the same
    // on exit.
    ImListUtil.setRecentMsgAllReadIfExist(groupId, getMessageType());
    provider.addHandler(groupChangeHandler);
    subGroupChatStartHandler();

  }

  /**
   * super finishes the activity first. With From equal to 1, the main tab screen is then started;
   * otherwise doGoBack stops playback and marks the chat read before finishing.
   */
  @Override
  public void onBackPressed() {
    super.onBackPressed();
    if (From == 1) {
      startActivity(new Intent(TalkGroupChatActivity.this, MainTabActivity.class));
    } else {
      doGoBack();
    }
  }
  /**
   * Stops a voice message that is still playing before leaving, then marks the recent entry read
   * and finishes.
   */
  protected void doGoBack() {
    if(RecordPlayClickListener.isPlaying){
      RecordPlayClickListener.currentPlayListener.stopPlayRecord();
    }
    ImListUtil.setRecentMsgAllReadIfExist(groupId, getMessageType());
    finish();
  }

  private void initViews () {
    titleBar = (SnapTitleBar) findViewById(R.id.title_bar);
    // Same decision as onBackPressed, except that From 1 starts the main tab screen without
    // calling finish here.
    titleBar.setLeftLayoutClickListener(
            new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                if (From == 1) {
                  startActivity(new Intent(TalkGroupChatActivity.this, MainTabActivity.class));
                } else {
                  doGoBack();
                }
              }
            }
    );
    updateGroupName(groupName);
    titleBar.setRightLayoutClickListener(
      new View.OnClickListener()
      {
        @Override
        public void onClick(View v)
        {
          getPopupMenu().showAsDropDown(v);
        }
      }
    );
    mListView = (ListView) findViewById(R.id.mListView);
    mListView.setOverScrollMode(View.OVER_SCROLL_NEVER);
    mListView.setAdapter(mChatAdapter);
    mPtrFrame = ((PtrFrameLayout) findViewById(R.id.mlistview_frame));
    mPtrFrame.setResistance(1.7f);
    mPtrFrame.setRatioOfHeaderHeightToRefresh(1.2f);
    mPtrFrame.setDurationToClose(200);
    mPtrFrame.setDurationToCloseHeader(300);
    mPtrFrame.setPullToRefresh(false);
    mPtrFrame.setKeepHeaderWhenRefresh(true);
    mPtrFrame.setHeaderView(new ImChatHeader(this));
    mPtrFrame.addPtrUIHandler(new ImChatHeader(this));
    // Pulling the list down loads older messages. The source depends on isGetDataFromServer, which
    // initData and getDataFromDB set once a local batch comes back short.
    mPtrFrame.setPtrHandler(new PtrHandler() {
      @Override
      public void onRefreshBegin(PtrFrameLayout frame) {
        if(isGetDataFromServer){
          getDataFromServer();
        }else{
          getDataFromDB();
        }
      }

      @Override
      public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
        // PtrDefaultHandler decides whether the content can be pulled down. When it returns false,
        // the pull is not turned into a refresh.
        return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
      }
    });
    initBottomView();
    initListView();

  }

  /**
   * Reloads the device image strip each time the add panel opens. The selection callback copies
   * the adapter's position-to-path map into selectPicUriMap and switches the bottom bar between
   * send type and send picture.
   */
  private void initLocalPicGallery() {
    new LocalPicUtil(this).getImages(new LocalPicUtil.OnImagesListener() {
      @Override
      public void onResult(ArrayList<String> images) {
        layoutSendType.setVisibility(View.VISIBLE);
        layoutSendPic.setVisibility(View.GONE);
        photoAdapter = new PhotoAdapter(TalkGroupChatActivity.this, images);
        photoRecyclerView.setAdapter(photoAdapter);
        photoAdapter.setItemClickListener(new PhotoAdapter.OnItemClickListener() {
          @Override
          public void onItemClick(HashMap<Integer, String> mSelectUriMap) {
            Iterator<Map.Entry<Integer, String>> iter = mSelectUriMap.entrySet().iterator();
            selectPicUriMap.clear();
            while (iter.hasNext()) {
              Map.Entry entry = iter.next();
              int key = (Integer) entry.getKey();
              String localSelectPath = entry.getValue().toString();
              if (!selectPicUriMap.containsKey(key)) {
                selectPicUriMap.put(key, localSelectPath);
              }
            }
            // A non-empty selection shows the send-picture bar with its count filled into the
            // local_pic_send format; for example, 3 selected images pass "3". An empty selection
            // returns to the send-type row.
            if (mSelectUriMap.size() != 0) {
              layoutSendType.setVisibility(View.GONE);
              layoutSendPic.setVisibility(View.VISIBLE);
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

  private void initAddView() {
    tvPicture = (TextView) findViewById(R.id.tv_picture);
    tvCamera = (TextView) findViewById(R.id.tv_camera);
    tvLocation = (TextView) findViewById(R.id.tv_location);
    tvPan = (TextView) findViewById(R.id.tv_pan);

    // The network-disk entry is shown only when the user profile enables it.
    if(UserProfileManager.getInstance().isEnablePan()){
      tvPan.setVisibility(View.VISIBLE);
    }else{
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
    // Sends every path in selectPicUriMap as one batch, then hides the panel. Cancel only hides
    // the panel.
    btnAddPicSend.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        sendBatchLocalPic(selectPicUriMap);
        layoutMore.setVisibility(View.GONE);
      }
    });
    btnAddPicCancle.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        layoutMore.setVisibility(View.GONE);
      }
    });
  }

  private void initBottomView() {
    btnChatEmo = (Button) findViewById(R.id.btn_chat_emo);
    btnChatEmo.setOnClickListener(this);
    btnChatAdd = (Button) findViewById(R.id.btn_chat_add);
    btnChatAdd.setOnClickListener(this);
    btnChatKeyboard = (Button) findViewById(R.id.btn_chat_keyboard);
    btnChatVoice = (Button) findViewById(R.id.btn_chat_voice);
    btnChatVoice.setOnClickListener(this);
    btnChatKeyboard.setOnClickListener(this);
    btnChatSend = (Button) findViewById(R.id.btn_chat_send);
    btnChatSend.setOnClickListener(this);
    layoutMore = (LinearLayout) findViewById(R.id.layout_more);
    layoutAdd = (LinearLayout) findViewById(R.id.layout_add);
    layoutEmo = (LinearLayout) findViewById(R.id.layout_emo);

    initAddView();
    initEmoView();
    btnSpeak = (AudioRecorderButton) findViewById(R.id.btn_speak);
    btnSpeak.setFlag(2);
    // When recording finishes, a voice message is built from the file path and length. It is added
    // to the adapter before it is sent, and receiveCallBack is cleared so handler case 1 skips its
    // first matching own echo.
    btnSpeak.setAudioFinshRecoderListener(new AudioRecorderButton.AudioFinshRecoderListener() {
      @Override
      public void onFinish(double seconds, String path) {
        receiveCallBack = false;
        ReceivedMessageBodyBean sendMsg = SnapChatManager.getInstance().createSendMsgOfVoice(groupId, groupName, getMessageType(), path, seconds);
        mChatAdapter.add(sendMsg);
        mListView.setSelection(mListView.getCount() - 1);
        SnapChatManager.getInstance().sendChatMessage(sendMsg);
      }
    });


    editUserComment = (EmojiconEditText) findViewById(R.id.edit_user_comment);
    editUserComment.setOnClickListener(this);
    // A non-empty input swaps the add button for the send button. Clearing the text, for example
    // after sending, swaps them back.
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
    // setFilters replaces the field's filter array with this single @ filter.
    editUserComment.setFilters(new InputFilter[]{new MyAtInputFilter()});
  }
  // Typing @ opens the group member picker
  private class MyAtInputFilter implements InputFilter{

    /**
     * Runs on every edit. Only when the inserted text is exactly a half-width "@" or a full-width
     * "＠" does it open the member picker. The source is returned unchanged, so the typed @ stays
     * in the field.
     */
    @Override
    public CharSequence filter(CharSequence source, int start, int end,
        android.text.Spanned dest, int dstart, int dend)
    {
      if(source.toString().equalsIgnoreCase("@") || source.toString().equalsIgnoreCase("＠")){
        final Context context = getActivity();
        Intent intent = new Intent();
        intent.setClass(context, TalkGroupMemActivity.class);
        intent.putExtra("groupId", groupId);
        
        intent.putExtra("creatorId", creatorId);
        intent.putExtra("groupName", groupName);        
        intent.putExtra("myTitle",context.getString(R.string.title_select_at_people));
        // The picker is limited to one member and excludes the current user, so a person cannot
        // mention themselves this way.
        SelectMembersUtils.setSelectMemberMode(intent);
        ArrayList<String> excludeUserIds = new ArrayList<String>();
        if(!excludeUserIds.contains(UserProfileManager.getInstance().getCurrentUserInfo().getUserId())){
          excludeUserIds.add(UserProfileManager.getInstance().getCurrentUserInfo().getUserId());
        }
        intent.putStringArrayListExtra("myExcludeUserIds", excludeUserIds);
        intent.putExtra("myMaxSelectMembers", 1);
        SelectMembersUtils.setCurrentSelectListener(new SelectMembersListener(){

          @Override
          public void onSaveDatas(List<SelectBaseVO> listDatas,
              List<NmafFragmentActivity> activitys)
          {
            // Only the first selected item is used. It is cast to ContactsInfoVO, turned into a
            // mention, and the picker's activities are then finished.
            ContactsInfoVO user = (ContactsInfoVO)listDatas.get(0);
            addOneAtMember(user);
            finishAllActivity(activitys);
          }});
        context.startActivity(intent);
      }
      
      return source;
    }
    
  }
  /**
   * Rebuilds the mention list from the MyTextDynamicDrawableSpan spans in the input text. It
   * returns an empty list when the text is not a SpannableStringBuilder or holds no such span.
   */
  List<ContactsInfoVO> getCurAtMembers() {
    List<ContactsInfoVO> curAtMembers = new ArrayList<ContactsInfoVO>();
    CharSequence s = editUserComment.getText();
    if(s instanceof SpannableStringBuilder){
      SpannableStringBuilder ss = (SpannableStringBuilder) s;
      MyTextDynamicDrawableSpan[] curAtSpans = ss.getSpans(0, ss.length(), MyTextDynamicDrawableSpan.class);
      if(curAtSpans != null && curAtSpans.length > 0){
        for(MyTextDynamicDrawableSpan span : curAtSpans){
          curAtMembers.add((ContactsInfoVO) span.getValue());
        }
      }
    }
    return curAtMembers;
  }
  private void addOneAtMember(ContactsInfoVO user){
    String lastNameStr = user.getUserName();
    int curIndex = editUserComment.getSelectionStart();
    boolean needAt = false;
    // A non-empty field with the cursor at position 0 leaves needAt false, so the name is inserted
    // without an @.
    if(editUserComment.getText().length() == 0){
      needAt = true;
    }else if(curIndex -1 >= 0){
      char curChar = editUserComment.getText().charAt(curIndex - 1);
      if ((curChar != '@') && (curChar != '＠')) {
        needAt = true;
      }
    }
    if (needAt) {
      editUserComment.getText().insert(curIndex, "@"+ lastNameStr);
    } else {
      editUserComment.getText().insert(curIndex, lastNameStr);
    }
    // The mention list is the spans already present plus the new user. The spans are rebuilt on a
    // fresh SpannableString, because the old spans do not cover the changed text.
    List<ContactsInfoVO> mAtMembers = getCurAtMembers();
    mAtMembers.add(user);
    String content = String.valueOf(editUserComment.getText());
    
    // A trailing @ or ＠ is dropped from the text being rebuilt. For example, inserting "Ann"
    // before a final @ turns "@Ann@" into "@Ann".
    if(content.endsWith("@") || content.endsWith("＠")){
      content = content.substring(0, content.length() - 1);
    }
    String tmp = content;
    SpannableString ss = new SpannableString(tmp);
    // For each member, only the first occurrence of "@name" is spanned, or else of "＠name". The
    // break stops after the first form found, so a second mention of the same name stays plain
    // text.
    for(ContactsInfoVO at : mAtMembers){
      String name = at.getUserName();
      String[] atNames = new String[]{ "@" + name, "＠" + name } ;
      for(String atName : atNames){
        if (tmp.indexOf(atName) >= 0) {
          if(tmp.indexOf(atName) + atName.length() <= tmp.length()){
            MyTextDynamicDrawableSpan span = new MyTextDynamicDrawableSpan();
            span.setValue(at);
            span.setText(atName);
            span.setTextColor(getResources().getColor(R.color.text_black));
            span.setTextSize(editUserComment.getTextSize());
            ss.setSpan(span, tmp.indexOf(atName), tmp.indexOf(atName) + atName.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            break;
          }
        }
      }
    }
    // setTextKeepState swaps in the spanned text while keeping the cursor position.
    editUserComment.setTextKeepState(ss);
  }

  /**
   * The activity implements both emoji listener interfaces, and the fragment's clicks and
   * backspaces reach onEmojiconClicked and onEmojiconBackspaceClicked.
   */
  private void initEmoView() {
    getSupportFragmentManager().beginTransaction()
            .replace(R.id.emojicons, EmojiconsFragment.newInstance(false))
            .commit();
  }

  private void initListView() {
    mListView.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View arg0, MotionEvent arg1) {
        hideSoftInputView();
        layoutMore.setVisibility(View.GONE);
        layoutAdd.setVisibility(View.GONE);
        // Returning false leaves the touch to the list, so scrolling still works after the
        // keyboard and panels are closed.
        return false;
      }
    });
  }

  private void getFrom() {
    From = getIntent().getIntExtra("from", 0);
  }

  /**
   * 按钮点击事件
   *
   * @param v
   */
  @Override
  public void onClick(View v) {
    // Dispatches on the view id. The bottom bar uses three modes — text with keyboard, text with
    // the emoji or add panel, and voice — and each branch sets the visibility of every control it
    // changes.
    int id = v.getId();
    if (id == R.id.edit_user_comment) {
      // The scroll to the last row runs 100 ms after the click instead of at once.
      editUserComment.postDelayed(new Runnable() {
        @Override
        public void run() {
          mListView.setSelection(mListView.getCount() - 1);
        }
      }, 100);
      if (layoutMore.getVisibility() == View.VISIBLE) {
        layoutAdd.setVisibility(View.GONE);
        layoutMore.setVisibility(View.GONE);
      }
      layoutAdd.setVisibility(View.GONE);
    } else if (id == R.id.btn_chat_add) {
      // The keyboard is hidden first. The add panel is shown 50 ms later through mHandler, with
      // the emoji grid hidden so only one panel shows.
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
      // Voice mode hides the input field and panels and swaps the voice button for the keyboard
      // button. showEditState(false) reverses this.
      hideSoftInputView();
      editUserComment.setVisibility(View.GONE);
      layoutMore.setVisibility(View.GONE);
      btnChatVoice.setVisibility(View.GONE);
      btnChatKeyboard.setVisibility(View.VISIBLE);
      btnSpeak.setVisibility(View.VISIBLE);
    } else if (id == R.id.btn_chat_keyboard) {
      showEditState(false);
    } else if (id == R.id.btn_chat_emo) {
      // Toggle rules: when no panel is open, the emoji panel opens. When the add panel is open, it
      // switches to emoji. When emoji is already open, the panel closes.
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
    } else if (id == R.id.btn_chat_send) {
      String msg = editUserComment.getText().toString();
      if (msg.equals("")) {
        Toast.makeText(this, "发送内容不能为空!", Toast.LENGTH_LONG).show();
      } else {
        int len = msg.length();
        // A message longer than Constant.MSG_MAX_LENGTH shows a dialog and returns, leaving the
        // text in the field.
        if (len > Constant.MSG_MAX_LENGTH) {
          showTipDialog(getString(R.string.tip_msg_max_length));
          return;
        }
        ReceivedMessageBodyBean dataBean = SnapChatManager.getInstance().createSendMsgOfText(groupId, groupName, getMessageType(), msg);
        dataBean.setCreatorId(creatorId);
        // Mentioned users become the message's refer list. Ids are de-duplicated, so a member
        // mentioned twice is listed once. With no mentions, the refer list is not set.
        List<ContactsInfoVO> mAtMembers = getCurAtMembers();
        if(mAtMembers.size() > 0){
          List<String> referUserIdList = new ArrayList<String>();
          for(ContactsInfoVO vo : mAtMembers){
            if(!referUserIdList.contains(vo.getUserId())){
              referUserIdList.add(vo.getUserId());
            }
          }
          dataBean.setReferUserIdList(referUserIdList);
        }
        // Sent before being added locally. Clearing the field afterwards also flips the send and
        // add buttons back through the TextWatcher.
        SnapChatManager.getInstance().sendChatMessage(dataBean);

        mChatAdapter.add(dataBean);
        mListView.setSelection(mListView.getCount() - 1);
        editUserComment.setText("");
      }
    } else if (id == R.id.tv_camera) {
      selectImageFromCamera();
    } else if (id == R.id.tv_picture) {
      selectImageFromLocal();
    } else if (id == R.id.tv_pan) {
      // Opens the disk browser in send mode at the folder id "0". The listener set here receives
      // the chosen files when the picker saves.
      Intent intent = new Intent();
      intent.setClass(this, OnlineDiskActivity.class);
      intent.putExtra(PanUtils.PAN_SEND_MODE, true);
      intent.putExtra(PanUtils.CURRENT_PATH_ID, "0");
      intent.putExtra(PanUtils.CURRENT_PATH_NAME, getString(R.string.myonlinedisk));
      PanUtils.setCurrentSelectListener(new PanSelectFilesListener(){

        @Override
        public void onSaveDatas(List<FileVO> listDatas, List<NmafFragmentActivity> activitys){
          
          for (FileVO fileVO : listDatas) {
            // Each selected file is sent as its own message with its path set to "0", and the
            // picker's activities are closed after the loop.
            fileVO.setPath("0");
            ReceivedMessageBodyBean sendMsg = SnapChatManager.getInstance().createSendMsgOfPanFile(groupId, groupName, getMessageType(), fileVO);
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

  // 图片及网盘文件选择后回调
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (resultCode == RESULT_OK) {
      // Results other than RESULT_OK are ignored.
      switch (requestCode) {
        // The camera writes to the path returned by getLocalCameraPath, so no data is read from
        // the intent here.
        case ACTIVITY_RESULT_CAMERA:
          sendImageMsg(getLocalCameraPath());
          break;
        case ACTIVITY_RESULT_PHOTO_ALBUM:
          // A gallery result with no intent, or with a URI that cannot be resolved to a file path,
          // sends nothing. The unresolved case shows a toast.
          if (data == null) {
            break;
          }
          Uri selectedImage = data.getData();
          String localSelectPath = MyFileUtils.getFilePathFromUri(selectedImage);
          if (NMafStringUtils.isEmpty(localSelectPath)) {
            Toast.makeText(this, "找不到图片", Toast.LENGTH_SHORT).show();
            break;
          }
          sendImageMsg(localSelectPath);
          break;
        case ACTIVITY_RESULT_PAN:
          // A disk file chosen through a result is rebuilt from the intent extras into a FileVO,
          // then sent the same way as in the tv_pan listener.
          String fileId = data.getStringExtra("fileId");
          String fileuId = data.getStringExtra("fileuId");
          String fileName = data.getStringExtra("fileName");
          String totalSize = data.getStringExtra("totalSize");
          String pathId = data.getStringExtra("pathId");
          String ext=data.getStringExtra("ext");
          FileVO fileVO = new FileVO();
          fileVO.setId(fileId);
          fileVO.setUid(fileuId);
          fileVO.setName(fileName);
          fileVO.setSizeInBytes(totalSize);
          fileVO.setType(ext);
          fileVO.setPath(pathId);
          ReceivedMessageBodyBean sendMsg = SnapChatManager.getInstance().createSendMsgOfPanFile(groupId, groupName, getMessageType(), fileVO);
          mChatAdapter.add(sendMsg);
          mListView.setSelection(mListView.getCount() - 1);
          SnapChatManager.getInstance().sendChatMessage(sendMsg);
          layoutMore.setVisibility(View.GONE);

          break;
        case ImageSelectorActivity.REQUEST_IMAGE:
          // Each path in "outputList" is sent as a separate image message, and an empty or missing
          // list sends none.
          ArrayList<String> imageList = (ArrayList<String>) data.getSerializableExtra("outputList");
          if (imageList != null && imageList.size() > 0) {
            for (String localSelectPath1 : imageList) {
              sendImageMsg(localSelectPath1);
            }
          }
          break;
      }
    }
  }

  // 编辑方式切换
  private void showEditState(boolean isEmo) {
    // Returns the bar to text mode. For emoji, the keyboard is hidden and the add panel is hidden
    // after 50 ms; otherwise the keyboard is requested.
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
    // The keyboard is requested only when the window's softInputMode is exactly
    // SOFT_INPUT_STATE_HIDDEN and some view has focus; in any other case this does nothing.
    if (getWindow().getAttributes().softInputMode == WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN) {
      if (getCurrentFocus() != null) {
        ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).showSoftInput(editUserComment, 0);
      }
    }
  }

  public void hideSoftInputView() {
    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    imm.hideSoftInputFromWindow(editUserComment.getWindowToken(), 0);
  }

  /**
   * Subscribes to the chat-start topic with groupId as parameter. The handler removes itself on
   * the first message whose destination starts with that topic. This runs in onCreate and again
   * after each socket reconnect.
   */
  private void subGroupChatStartHandler() {
    List<String> params = new ArrayList<String>();
    params.add(groupId);
    provider.subscribe(Constant.Topic.MOBILE_GROUP_CHAT_START.getTopicStr(), params, new IMessageHandler() {
      @Override
      public String unSub() {
        return Constant.Topic.MOBILE_GROUP_CHAT_START.getTopicStr() + groupId;
      }

      @Override
      public void handlMessage(String message) {

      }

      @Override
      public void handlMessage(ReceivedMessageBean message) {
        String subTopic = message.getDestination();
        if (subTopic.startsWith(Constant.Topic.MOBILE_GROUP_CHAT_START.getTopicStr())) {

          provider.removeHandler(Constant.Topic.MOBILE_GROUP_CHAT_START, groupId);
        }
      }
    });
  }

  /**
   * Converts dp to pixels with rounding. For example, 3 dp at density 1.5 is 4.5, plus 0.5 gives
   * 5.0, which casts to 5.
   */
  public int dip2px(Context context, double dpValue) {
    final float scale = context.getResources().getDisplayMetrics().density;
    return (int) (dpValue * scale + 0.5);
  }

  /**
   * Clears the current-chat markers at once. The chat-end subscription and the removal of the two
   * topic handlers run 500 ms later on a new Handler, after super.onDestroy has returned.
   */
  @Override
  protected void onDestroy() {
    hideSoftInputView();
    ImFragment.CURRENT_CHAT_USERID="";
    ImFragment.CURRENT_CHAT_TYPE ="";
    Handler localHandler = new Handler();
    localHandler.postDelayed(new Runnable() {
      public void run() {
        List<String> params = new ArrayList<String>();
        params.add(groupId);
        provider.subscribe(Constant.Topic.MOBILE_GROUP_CHAT_END.getTopicStr(), params, new IMessageHandler() {
          @Override
          public String unSub() {
            return Constant.Topic.MOBILE_GROUP_CHAT_END.getTopicStr() + groupId;
          }

          @Override
          public void handlMessage(String message) {

          }

          @Override
          public void handlMessage(ReceivedMessageBean message) {
            // The chat-end handler removes itself on the first message it receives.
            provider.removeHandler(this);
          }
        });
        provider.removeHandler(receiveGroupMessageHandler);
        provider.removeHandler(groupChangeHandler);
      }
    }, 500L);

    super.onDestroy();
    // An exception from unregisterReceiver is swallowed, so onDestroy does not fail if the
    // receiver cannot be unregistered.
    try {
      unregisterReceiver(receiver);
    } catch (Exception e) {

    }
    Log.d("snap_im_test","destory the TalkGroupChat!");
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
   * Reacts to the "com.neusoft.snap.GROUP_MESSAGE" broadcast by loading the named message from the
   * local database and appending it. The broadcast carries ids only, and the body is read from the
   * stored row.
   */
  class NewMsgReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String userId = intent.getStringExtra("userId");
      String targetId = intent.getStringExtra("targetId");
      String msgId = intent.getStringExtra("msgId");
      Log.e("群聊接收广播", "msgId:"+msgId+" targetId:"+targetId+" userId:"+userId);
      // Only broadcasts with a targetId equal to groupId and a non-null msgId are handled. A row
      // that is not found, or a body that parses to null, adds nothing.
      if (targetId != null && targetId.equals(groupId) && msgId != null) {
        MessageVO messageVO = mSnapDBManager
            .obtainMessagesById(targetId, getMessageType(), msgId);
        if (messageVO == null) {
          return;
        }
        ReceivedMessageBodyBean bean = gson
                .fromJson(messageVO.getBody(), ReceivedMessageBodyBean.class);
        if (bean != null) {
          mChatAdapter.add(bean);
        }
      }
    }
  }
  @UIEventHandler(UIEventType.WebSocketConnSuccess)
  public void eventOnSocketConnSuccess(UIEvent uiEvent) {
    subGroupChatStartHandler();
  }

  /**
   * A chat-log clear for this group posts MSG_RELOAD_MSG, which empties the adapter and repeats
   * the first load.
   */
  @UIEventHandler(UIEventType.ClearChatLog)
  public void eventOnClearChatLog(UIEvent uiEvent) {
    String targetId = uiEvent.getString("targetId");
    String msgType = uiEvent.getString("messageType");
    if(NMafStringUtils.equals(targetId, groupId) && NMafStringUtils.equals(msgType, getMessageType())){
      mHandler.sendEmptyMessage(MSG_RELOAD_MSG);
    }
  }

  /**
   * Applies a send acknowledgement for this group. The newest equal message in the adapter is
   * replaced in place; if none matches, the acked message is appended. The list is then sorted and
   * redrawn.
   */
  @UIEventHandler(UIEventType.ReceivedSendMsgAck)
  public void eventOnReceivedSendMsgAck(UIEvent uiEvent) {
    String targetId = uiEvent.getString("targetId");
    String msgType = uiEvent.getString("messageType");
    boolean find = false;
    if (NMafStringUtils.equals(msgType, getMessageType()) && NMafStringUtils.equals(targetId, groupId)) {

      ReceivedMessageBodyBean msg = (ReceivedMessageBodyBean) uiEvent.getData("message");
      Log.e("群聊", "来了新的消息，更新消息："+msg);
      List<ReceivedMessageBodyBean> list = mChatAdapter.getMyMessages();
      // When the adapter list is empty, the ack changes nothing, because the message is neither
      // found nor appended.
      if(list != null && list.size() > 0){
        // The search runs from the end, since a just-sent message sits near the bottom, and stops
        // at the first match.
        for(int i = list.size() - 1; i >= 0; --i){
          if(msg.equals(list.get(i))){
            find = true;
            list.set(i, msg);
            break;
          }
        }
        if(!find){
          list.add(msg);
        }
        Collections.sort(list);
        mChatAdapter.notifyDataSetChanged();
      }
      Log.d("snap_im_event", "targetId:" + targetId + " msgType:" + msgType);
    }
  }

  /**
   * Offers a resend confirm only for this group's own sent messages whose local status equals 1.
   * The message is kept in mCurrentContextMenuMsg, which the OK listener checks before calling
   * doRecendMsg.
   */
  @UIEventHandler(UIEventType.UIChatMessageFailIconClick)
  public void eventOnUIChatMessageFailIconClick(UIEvent uiEvent) {
    ReceivedMessageBodyBean message = (ReceivedMessageBodyBean) uiEvent.getData("message");
    if(canHandleBubbleLongClick(message) && MessageUtil.isSendMsg(message)){
      Log.d("snap_im_test", "eventOnUIChatMessageFailIconClick:" + message);
      if(message.getLocalMsgStatus() == 1){
        mCurrentContextMenuMsg = message;
        SnapConfirmDialog confirmDialog = getConfirmDialog();
        confirmDialog.setContent(R.string.confirm_resend_message);
        confirmDialog.setOkButtonClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            if(mCurrentContextMenuMsg != null){
              doRecendMsg();
            }
          }
        });
        confirmDialog.show();
      }
    }
  }

  /**
   * A message belongs to this screen when its type is "group" and its recipient is this groupId.
   * The event handlers use this to ignore messages from other chats.
   */
  @Override
  protected boolean canHandleBubbleLongClick(ReceivedMessageBodyBean message){
    return NMafStringUtils.equals(message.getType(), "group") && NMafStringUtils.equals(message.getRecipient(), this.groupId);
  }

  @UIEventHandler(UIEventType.SendMsgFail)
  public void eventOnSendMsgFail(UIEvent uiEvent) {
    ReceivedMessageBodyBean message = (ReceivedMessageBodyBean) uiEvent.getData("message");
    String errmsg = uiEvent.getString("errmsgstr");
    // After the error toast, the list is reloaded from the start so the stored status of
    // the failed message is shown.
    if(canHandleBubbleLongClick(message) && MessageUtil.isSendMsg(message)){
      SnapToast.showToast(getActivity(), errmsg);
      mHandler.sendEmptyMessage(MSG_RELOAD_MSG);
    }
  }
  /**
   * Long-pressing the avatar on someone else's message in this group inserts a mention of its
   * sender. Own messages are ignored.
   */
  @UIEventHandler(UIEventType.UIChatAvatarLongClick)
  public void eventOnUIChatAvatarLongClick(UIEvent uiEvent) {
    ReceivedMessageBodyBean message = (ReceivedMessageBodyBean) uiEvent.getData("message");
    if(NMafStringUtils.equals(message.getType(), "group") && NMafStringUtils.equals(message.getRecipient(), this.groupId) && !MessageUtil.isSendMsg(message)){
      ContactsInfoVO vo = new ContactsInfoVO();
      vo.setUserId(message.getSender());
      vo.setUserName(message.getSenderName());
      addOneAtMember(vo);
    }
  }

  /**
   * Used with groupId as the key for database reads, read marks and event filtering.
   */
  @Override
  public String getMessageType() {
    return "group";
  }

  @Override
  public String getTargetId() {
    return groupId;
  }

  @Override
  public String getTargetName() {
    return groupName;
  }

  /**
   * Message codes: 0 replaces the list with msgList; 1 adds a live message; 2 adds a page of older
   * rows; 5 renames; 6 shows the change dialog; MSG_RELOAD_MSG restarts from the first load.
   */
  @Override
  protected void initHandler() {
    mHandler = new Handler() {
      @Override
      public void handleMessage(Message msg) {
        super.handleMessage(msg);
        switch (msg.what) {
          case 0:///加载数据在聊天界面
            mChatAdapter.getMyMessages().clear();
            Log.e("加载adapter", msgList.toString());
            mChatAdapter.addAll(msgList);
            Collections.sort(msgList);
            if(msgList.size()>0){
              // After sorting, the first element's time becomes both cursors: localCursorTime for
              // the next database read and cursorTime for the next server request. An empty
              // msgList leaves both unchanged.
              TalkGroupChatActivity.this.localCursorTime = msgList.get(0).getTime();
              cursorTime = String.valueOf(msgList.get(0).getTime());
              Log.e("群组消息最后时间", msgList.get(0).getTime().toString());
            }
            Log.e("群组消息最后两条handler", msgList.toString());
            mListView.setSelection(mListView.getCount() - 1);
            break;
          case 1://接收新消息
            ReceivedMessageBodyBean mReceivedMessageBodyBean = (ReceivedMessageBodyBean) msg.obj;
            // Messages from other users are added directly. Own messages are added when the fmfb
            // id is empty. With a non-empty id, they are added only if selfFlag is false and
            // receiveCallBack is still true.
            if (!mReceivedMessageBodyBean.getSender().equals(UserProfileManager.getInstance().getCurrentUserInfo().getUserId())) {
              mChatAdapter.add(mReceivedMessageBodyBean);
            } else {
              if (TextUtils.isEmpty(mReceivedMessageBodyBean.getMessage().getFmfb().getId())) {
                mChatAdapter.add(mReceivedMessageBodyBean);
              } else {
                if (!mReceivedMessageBodyBean.getMessage().getFmfb().isSelfFlag()) {
                  if (receiveCallBack) {
                    mChatAdapter.add(mReceivedMessageBodyBean);
                  } else {
                    // A skipped echo resets the flag, so only one message is skipped per recorded
                    // voice send.
                    receiveCallBack = true;
                  }
                }
              }
            }
            mListView.setSelection(mListView.getCount() - 1);
            break;
          case 2:
            mChatAdapter.addAll(msgList);
            Collections.sort(msgList);
            if (msgList.size() > 0) {
              TalkGroupChatActivity.this.localCursorTime = msgList.get(0).getTime();
              cursorTime = String.valueOf(msgList.get(0).getTime());
            }
            mPtrFrame.refreshComplete();
            // The expression simplifies to msgList.size() - 1. For example, a page of 20 rows
            // selects position 19, and an empty page gives -1.
            mListView.setSelection(mListView.getCount() - (mListView.getCount() - msgList.size()) - 1);
            break;
          case 5:
            String name = (String) msg.obj;
            updateGroupName(name);
            break;
          case 6:
            String contentText = (String) msg.obj;
            showGroupChangeInfoDialog(contentText);
            break;
          case MSG_RELOAD_MSG:
            // 清除聊天记录
            mChatAdapter.getMyMessages().clear();
            // localCursorTime is reset to 0 before initData, so the reload reads with a cursor of
            // 0 rather than from where paging had reached.
            localCursorTime = 0L;
            initData();
            break;
        }
      }
    };
  }

}
