/*
 * Shared base for chat screens. It posts connection status into the title bar, launches image,
 * camera and map pickers, and sends picked images as chat messages. It runs a long-press context
 * menu for copying, toggling voice playback mode and deleting messages, using the proximity sensor
 * to switch audio routing while a voice clip plays. Subclasses give the conversation's target id,
 * name and message type, and set up the Handler. The menu and its actions pass the chosen message
 * through mCurrentContextMenuMsg, and the message list is static, so every instance in the process
 * shares it.
 */
package com.neusoft.snap.activities.im;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.neusoft.libuicustom.SnapConfirmDialog;
import com.neusoft.libuicustom.SnapContextMenuDialog;
import com.neusoft.libuicustom.SnapTitleBar;
import com.neusoft.nmaf.base.NmafFragmentActivity;
import com.neusoft.nmaf.im.ImProvider;
import com.neusoft.nmaf.im.SnapCallBack;
import com.neusoft.nmaf.im.SnapChatManager;
import com.neusoft.nmaf.im.UserProfileManager;
import com.neusoft.nmaf.im.beans.ReceivedMessageBodyBean;
import com.neusoft.nmaf.im.constant.FilePathConstant;
import com.neusoft.nmaf.im.ui.event.UIEvent;
import com.neusoft.nmaf.im.ui.event.UIEventHandler;
import com.neusoft.nmaf.im.ui.event.UIEventType;
import com.neusoft.nmaf.utils.MyImageUtils;
import com.neusoft.nmaf.utils.NMafStringUtils;
import com.neusoft.snap.R;
import com.neusoft.snap.SnapApplication;
import com.neusoft.snap.activities.LocationMapActivity;
import com.neusoft.snap.adapters.ChatAdapter;
import com.neusoft.snap.adapters.PhotoAdapter;
import com.neusoft.snap.db.SnapDBManager;
import com.neusoft.snap.utils.MessageUtil;
import com.neusoft.snap.utils.MyJsonUtils;
import com.neusoft.snap.utils.SnapToast;
import com.neusoft.snap.views.AudioRecorderButton;
import com.neusoft.snap.views.RecordPlayClickListener;
import com.neusoft.snap.views.ptr.PtrFrameLayout;
import com.neusoft.snap.vo.ContactsInfoVO;
import com.neusoft.snap.vo.FileVO;
import com.neusoft.snap.vo.MessageVO;
import com.neusoft.snap.vo.PersonalSettingVO;
import com.belrorix.emoji.EmojiconEditText;
import com.yongchun.library.view.ImageSelectorActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * \ @Description: 聊天页面基类
 *
 */

public abstract class BaseChatActivity extends NmafFragmentActivity implements SensorEventListener {

    /**
     * Request codes for startActivityForResult; each picker gets its own value so results can be
     * told apart.
     */
    public static final int ACTIVITY_RESULT_CAMERA = 1;
    public static final int ACTIVITY_RESULT_PHOTO_ALBUM = 2;
    public static final int ACTIVITY_RESULT_PAN = 3;
    public static final int ACTIVITY_RESULT_LOCATION = 4;
    public static final int MSG_RELOAD_MSG = 10;

    /**
     * Static, so one list lives for the whole process and all chat screens see the same contents,
     * not a list per activity.
     */
    public static List<FileVO> selectFileList = new ArrayList<>();
    /**
     * Static message list shared by every instance; doDeleteMsg removes deleted messages from it
     * as well as from the adapter.
     */
    public static List<ReceivedMessageBodyBean> msgList = new ArrayList<ReceivedMessageBodyBean>();

    protected LinearLayout chatLayout;
    protected LinearLayout waitLayout;
    protected TextView waitTextView;
    protected TextView btnAddPicSend;
    protected TextView btnAddPicCancle;
    protected ListView mListView;
    protected LinearLayout layoutSendPic;
    protected RecyclerView photoRecyclerView;
    public PhotoAdapter photoAdapter;

    protected TextView tvCamera;
    protected TextView tvPan;
    protected TextView tvLocation;
    protected TextView tvPicture;
    protected LinearLayout layoutSendType;
    protected LinearLayout layoutMore;
    protected Button btnChatVoice;
    protected Button btnChatKeyboard;
    protected EmojiconEditText editUserComment;
    protected Button btnChatEmo;
    protected LinearLayout layoutEmo;
    protected Button btnChatAdd;
    protected LinearLayout layoutAdd;
    protected AudioRecorderButton btnSpeak;
    protected Button btnChatSend;
    protected PtrFrameLayout mPtrFrame;
    protected SnapDBManager mSnapDBManager;
    protected ImProvider provider;
    protected ChatAdapter mChatAdapter;
    // 用于缓存选择的图片列表
    protected HashMap<Integer, String> selectPicUriMap = new HashMap<Integer, String>();
    /**
     * Evaluated when the activity object is constructed, before onCreate, so a current user
     * profile must already be loaded at that point.
     */
    protected String currentUserId = UserProfileManager.getInstance().getCurrentUserInfo().getUserId();
    protected Integer newMsgCtr = 0;

    // 当前用户的消息
    protected List<ReceivedMessageBodyBean> myMessages = new ArrayList<ReceivedMessageBodyBean>();

    protected SnapTitleBar titleBar = null;

    protected ClipboardManager clipboard;

    /**
     * Message picked by the last long press; the copy, delete and resend actions read it and then
     * set it back to null, so each menu choice acts once.
     */
    protected ReceivedMessageBodyBean mCurrentContextMenuMsg = null;
    protected Handler mHandler = null;
    protected String cursorTime = "";// 时光轴，每次向服务器请求数据的时候从哪开始查
    protected long localCursorTime = 0;
    protected boolean isGetDataFromServer = false;
    protected boolean isFriendFlag = false;
    /* 录音置耳监听开始 */
    protected SensorManager mSensorManager;
    protected Sensor mSensor;
    private PowerManager localPowerManager = null;
    private PowerManager.WakeLock localWakeLock = null;
    protected Gson gson = null;

    /* 录音置耳监听结束 */
    protected int page = 0;

    /**
     * 获取工作空间引用
     */
    private SharedPreferences sp = null;

    /**
     * Opens the private "ChatData" preferences lazily through the application context and caches
     * them, so later calls reuse the same object.
     */
    private SharedPreferences getShareRef() {
        if (sp == null) {
            sp = SnapApplication.getApplication().getSharedPreferences("ChatData", Context.MODE_PRIVATE);
        }
        return sp;
    }

    private SnapConfirmDialog confirmDialog;

    /**
     * 获取未处理的数据
     *
     * @return 拍照后的本地路径
     */
    public String getLocalCameraPath() {
        // Gives an empty string when no camera path has been stored yet.
        return getShareRef().getString("localCameraPath", "");
    }

    /**
     * 写入拍照后需要上传的数据
     *
     * @param localCameraPath 路径
     */
    public void setLocalCameraPath(String localCameraPath) {
        // commit() writes synchronously, so the path is on disk before selectImageFromCamera
        // starts the camera activity.
        getShareRef().edit().putString("localCameraPath", localCameraPath).commit();
    }

    /**
     * Event callbacks may arrive off the main thread, so the title change is posted with
     * runOnUiThread; both handlers skip the update if no activity or title bar exists yet.
     */
    @UIEventHandler(UIEventType.WebSocketStartConn)
    public void startConnWebSocket(UIEvent uiEvent) {

        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (titleBar != null) {
                        titleBar.setTitle(getResources().getString(R.string.websocket_connectting));
                    }
                }
            });
        }
    }

    /**
     * Once the socket connects, the title goes from the connecting text back to the subclass's
     * target name.
     */
    @UIEventHandler(UIEventType.WebSocketConnSuccess)
    public void initRecentChatList(UIEvent uiEvent) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (titleBar != null) {
                        titleBar.setTitle(getTargetName());
                    }
                }
            });
        }

    }

    /**
     * 从图库获取图片
     */
    public void selectImageFromLocal() {

        // Opens the third-party multi-select image picker with this activity as the caller.
        ImageSelectorActivity.start(this, 6, ImageSelectorActivity.MODE_MULTIPLE, true, true, false);
    }

    /**
     * 拍照获取图片
     */
    public void selectImageFromCamera() {
        Intent openCameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File dir = FilePathConstant.getImagePath();
        // Names the photo after the current time in milliseconds, so each capture gets its own
        // file in the image directory.
        File file = new File(dir, String.valueOf(System.currentTimeMillis()) + ".jpg");
        String localCameraPath = file.getPath();
        /*缓存相片地址*/
        setLocalCameraPath(localCameraPath);
        Uri imageUri = Uri.fromFile(file);
        // EXTRA_OUTPUT makes the camera write the full image to that file.
        openCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        startActivityForResult(openCameraIntent, ACTIVITY_RESULT_CAMERA);
    }

    /**
     * 从地图获得位置信息
     */
    public void selectLoactionFromMap() {
        startActivityForResult(new Intent(getActivity(), LocationMapActivity.class), ACTIVITY_RESULT_LOCATION);
    }

    abstract protected void initHandler();

    abstract public String getTargetId();

    abstract public String getTargetName();

    abstract public String getMessageType();

    abstract protected boolean canHandleBubbleLongClick(ReceivedMessageBodyBean message);

    /**
     * Copies the field to a local before clearing it, so the manager gets the message even though
     * the field becomes null right after.
     */
    protected void doRecendMsg() {
        if (mCurrentContextMenuMsg != null) {
            final ReceivedMessageBodyBean msg = mCurrentContextMenuMsg;
            SnapChatManager.getInstance().reSendChatMessage(msg);
            mCurrentContextMenuMsg = null;
        }
    }

    protected void doDeleteMsg() {
        if (mCurrentContextMenuMsg != null) {
            final ReceivedMessageBodyBean msg = mCurrentContextMenuMsg;
            showLoading();
            // The field is cleared straight after this call, not in the callback, so onSuccess
            // relies on the message passed back in data rather than mCurrentContextMenuMsg.
            SnapChatManager.getInstance().deleteChatMessage(msg, new SnapCallBack() {

                @Override
                public void onSuccess(Object data) {
                    hideLoading();
                    ReceivedMessageBodyBean delMsg = (ReceivedMessageBodyBean) data;
                    // The deleted message is removed from both the static list and the adapter
                    // before the view refreshes, keeping the two in step.
                    msgList.remove(delMsg);
                    mChatAdapter.remove(delMsg);
                    mChatAdapter.notifyDataSetChanged();
                }

                @Override
                public void onError(int code, String error) {
                    hideLoading();
                    SnapToast.showToast(getActivity(), error);
                }

            });
            mCurrentContextMenuMsg = null;
        }
    }

    protected void doCopyMsg() {
        if (mCurrentContextMenuMsg != null) {
            // The clip text comes from MessageUtil.getMsgContent for the chosen message; the toast
            // is shown before the clip is actually set.
            ClipData myClip = ClipData.newPlainText("text", MessageUtil.getMsgContent(mCurrentContextMenuMsg));
            SnapToast.showToast(getActivity(), R.string.copy_msg_success);
            clipboard.setPrimaryClip(myClip);
            mCurrentContextMenuMsg = null;
        }
    }

    /**
     * 将存储的消息记录转换为消息体列表
     */
    protected List<ReceivedMessageBodyBean> constructMessageList(List<MessageVO> messageVOs) {
        // Output keeps the order of the input records. Each record's JSON body becomes a bean, and
        // its stored read state and type are copied onto it, overriding whatever the JSON held.
        List<ReceivedMessageBodyBean> datas = new ArrayList<>();
        for (MessageVO messageVO : messageVOs) {
            ReceivedMessageBodyBean messageBodyBean = MyJsonUtils.fromJson(messageVO.getBody(), ReceivedMessageBodyBean.class);
            // The record's read state goes into the file body's voice state, so voice messages
            // keep their played or unplayed mark.
            messageBodyBean.getMessage().getFmfb().setVoiceState(messageVO.getReadState());
            messageBodyBean.setType(messageVO.getMsgType());
            datas.add(messageBodyBean);
        }
        return datas;
    }

    protected void sendBatchLocalPic(HashMap<Integer, String> mSelectUriMap) {
        Iterator<Map.Entry<Integer, String>> iter = mSelectUriMap.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry entry = iter.next();
            // String.valueOf turns a null map value into the text "null", which is why the check
            // below compares against that string.
            String localSelectPath = String.valueOf(entry.getValue());
            if (localSelectPath == null || localSelectPath.equals("null")) {
                Toast.makeText(BaseChatActivity.this, "找不到图片", Toast.LENGTH_SHORT).show();
                // Returns at the first bad entry. Images already handed to sendImageMsg still go
                // out, but the map is not cleared in this case.
                return;
            }
            // Each call starts its own thread, so several selected images compress in parallel and
            // may reach the list in any order.
            sendImageMsg(localSelectPath);

        }
        selectPicUriMap.clear();
    }

    /**
     * Compression and message building run on a new thread to keep them off the main thread; only
     * the list update and send run back on the UI thread.
     */
    protected void sendImageMsg(final String localSelectPath) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (NMafStringUtils.isEmpty(localSelectPath)) {
                    SnapToast.showToast(getActivity(), "获取图片出错啦");
                } else {
                    // Sends the compressed copy written into the image directory, not the picked
                    // original.
                    String compressLocalSelectPath = MyImageUtils.compressImageFromFile(localSelectPath, FilePathConstant.getImagePath().getAbsolutePath());
                    final ReceivedMessageBodyBean sendMsg = SnapChatManager.getInstance()
                            .createSendMsgOfImage(getTargetId(), getTargetName(), getMessageType(),
                                    compressLocalSelectPath);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The bubble is added and the list scrolled to its last row before the
                            // send call, so the outgoing message shows at once.
                            mChatAdapter.add(sendMsg);
                            mListView.setSelection(mListView.getCount() - 1);
                            SnapChatManager.getInstance().sendChatMessage(sendMsg);
                        }

                    });

                }
            }

        }).start();

    }

    /**
     * One dialog is made lazily and reused; callers replace its content and OK listener each time
     * before showing it.
     */
    public SnapConfirmDialog getConfirmDialog() {
        if (confirmDialog == null) {
            confirmDialog = new SnapConfirmDialog(getActivity());
        }
        return confirmDialog;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initHandler runs first so the subclass's mHandler exists before any later setup uses it.
        super.onCreate(savedInstanceState);
        // 初始化handler
        initHandler();

        // 获取剪贴板
        clipboard = (ClipboardManager) getActivity().getSystemService(getActivity().CLIPBOARD_SERVICE);

        /* 录音置耳监听开始 */
        // 获取传感器管理对象(系统服务)
        mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        // Uses the proximity sensor; onSensorChanged switches voice playback between earpiece and
        // speaker as the phone is raised or lowered.
        mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        // 通过电源管理获得距离感应息屏的设备锁
        localPowerManager = (PowerManager) getSystemService(POWER_SERVICE);
        // A PROXIMITY_SCREEN_OFF wake lock turns the screen off while something is close to the
        // sensor.
        localWakeLock = localPowerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "BaseChatActivity");
        /* 录音置耳监听结束 */
    }

    public void registerSensorListener() {
        // Registers this activity as the listener for the proximity sensor at normal delay;
        // unRegisterSensorListener removes it from all sensors.
        mSensorManager.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_NORMAL);
    }

    public void unRegisterSensorListener() {
        mSensorManager.unregisterListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters even if registerSensorListener was never called.
        unRegisterSensorListener();
        if (mSensorManager != null) {
            // The lock is released only if it is currently held, then dropped so it is not touched
            // again.
            if (localWakeLock.isHeld()) {
                localWakeLock.release(); // 释放设备锁
                localWakeLock = null;
            }


        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float[] its = event.values;
        // Reacts only to proximity readings; values[0] is the measured distance.
        if (its != null && event.sensor.getType() == Sensor.TYPE_PROXIMITY) {
            System.out.println("its[0]:" + its[0]);

            // A reading of exactly zero is treated as near. Routing changes only while a clip
            // plays and the user's setting is speaker mode, switching to the earpiece when near
            // and back to the speaker when far.
            if (its[0] == 0.0) {// 贴近手机

                if (RecordPlayClickListener.isPlaying) {//语音播放过程中
                    if (UserProfileManager.getInstance().getMySetting().isModeVoicePlaySpaker()) {//扬声器模式下
                        RecordPlayClickListener.setModeEar();
                    }
                }
            } else {// 远离手机
                System.out.println("hands moved");
                if (RecordPlayClickListener.isPlaying) {//语音播放过程中
                    if (UserProfileManager.getInstance().getMySetting().isModeVoicePlaySpaker()) {//扬声器模式下
                        RecordPlayClickListener.setModeSpeaker();
                    }
                }

            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @UIEventHandler(UIEventType.UIChatMessageBubbleLongClick)
    public void eventOnUIChatMessageBubbleLong(UIEvent uiEvent) {
        // The event carries the pressed message under the "message" key; the subclass decides
        // through canHandleBubbleLongClick whether a menu is offered.
        ReceivedMessageBodyBean message = (ReceivedMessageBodyBean) uiEvent.getData("message");
        List<SnapContextMenuDialog.MenuItem> listItems = new ArrayList<SnapContextMenuDialog.MenuItem>();
        if (canHandleBubbleLongClick(message)) {

            mCurrentContextMenuMsg = message;
            if (MessageUtil.isSendMsg(message) && message.getLocalMsgStatus() == 1) {

            }
            // Copy is offered only when MessageUtil reports an empty body type; a "file" body type
            // gets the playback mode toggle instead, and other types get neither.
            if (NMafStringUtils.equals("", MessageUtil.getMsgBodyType(message))) {
                listItems.add(new SnapContextMenuDialog.MenuItem(getString(R.string.copy_msg),
                        new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                doCopyMsg();
                            }

                        }));
            } else if (NMafStringUtils.equals("file", MessageUtil.getMsgBodyType(message))) {
                String itemTitle = "";
                // The item label names the mode the toggle would switch to, taken from the current
                // speaker setting.
                if (UserProfileManager.getInstance().getMySetting().isModeVoicePlaySpaker()) {
                    itemTitle = getString(R.string.use_voice_msg_mode_earphone);
                } else {
                    itemTitle = getString(R.string.use_voice_msg_mode_spaker);
                }
                listItems.add(new SnapContextMenuDialog.MenuItem(itemTitle,
                        new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                PersonalSettingVO mySetting = UserProfileManager.getInstance().getMySetting();
                                // Flips the stored speaker flag and saves it through
                                // UserProfileManager, which onSensorChanged reads on later
                                // readings.
                                mySetting.setModeVoicePlaySpaker(!mySetting.isModeVoicePlaySpaker());
                                UserProfileManager.getInstance().saveMySetting(mySetting);
                            }

                        }));
            }
            // Delete is offered for every message the subclass accepts. It shows the shared
            // confirm dialog first, and the OK listener deletes only if the chosen message is
            // still set.
            listItems.add(new SnapContextMenuDialog.MenuItem(getString(R.string.delete_msg),
                    new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            SnapConfirmDialog confirmDialog = getConfirmDialog();
                            confirmDialog.setContent(R.string.confirm_delete_message);
                            confirmDialog.setOkButtonClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (mCurrentContextMenuMsg != null) {
                                        doDeleteMsg();
                                    }
                                }
                            });
                            confirmDialog.show();
                        }

                    }));
        }
        // The menu dialog is built and shown only when at least one item was added, so a message
        // the subclass rejects opens nothing.
        if (listItems.size() > 0) {
            SnapContextMenuDialog contextMenu = new SnapContextMenuDialog(getActivity());
            for (SnapContextMenuDialog.MenuItem item : listItems) {
                contextMenu.addItem(item);
            }
            contextMenu.init();
            contextMenu.show();
        }
    }

    /**
     * A relation value of "2" sets the flag and swaps the waiting layout for the chat layout.
     * Other values clear the flag but leave the layouts as they are, and a missing contact leaves
     * the previous flag unchanged.
     */
    public boolean isFriend(String targetUserId) {
        ContactsInfoVO contactsInfoVO = SnapDBManager.getInstance(getApplicationContext()).getContactsInfoVO(targetUserId);
        if (contactsInfoVO != null) {
            String relation = contactsInfoVO.getRelation();
            if (NMafStringUtils.equals("2", relation)) {
                isFriendFlag = true;
                waitLayout.setVisibility(View.GONE);
                chatLayout.setVisibility(View.VISIBLE);
            } else {
                isFriendFlag = false;
            }
        }
        return isFriendFlag;
    }
}
