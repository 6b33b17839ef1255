/*
 * Shows the details of a one-to-one chat: a grid holding the current user and the chat peer, an
 * optional add tile that starts a group chat with the peer, and a row that clears the chat history
 * after a confirmation dialog. onCreate builds the two member entries from the current user
 * profile and the intent extras, then hands them to the inner ViewHolder, which must have bound
 * its views first. ViewHolder builds the grid items on a background thread and posts them to the
 * UI thread. Its dialog is made on first use and is dismissed in onDestroy if still showing.
 */
package com.neusoft.snap.activities.im;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;

import com.neusoft.libuicustom.SnapConfirmDialog;
import com.neusoft.libuicustom.SnapFormRow;
import com.neusoft.libuicustom.SnapIconTextGridView;
import com.neusoft.libuicustom.SnapIconTextGridView.MyItem;
import com.neusoft.libuicustom.SnapTitleBar;
import com.neusoft.nmaf.base.NmafFragmentActivity;
import com.neusoft.nmaf.im.SnapCallBack;
import com.neusoft.nmaf.im.SnapChatManager;
import com.neusoft.nmaf.im.UserProfileManager;
import com.neusoft.nmaf.im.constant.UrlConstant;
import com.neusoft.nmaf.utils.ContactUtils;
import com.neusoft.nmaf.utils.ContactUtils.ContactDetailInfo;
import com.neusoft.snap.R;
import com.neusoft.snap.utils.SnapToast;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * 聊天详细信息页面
 */
public class ChatDetailInfoActivity extends NmafFragmentActivity {
    // 要显示的最大聊天成员数
    private static final int MAX_SHOW_MEMBERS = 32;

    /**
     * Owns all view references and listeners. initView has to run after setContentView, because it
     * looks the views up through the activity.
     */
    private final ViewHolder viewHolder = new ViewHolder();

    private String targetUserId = null;
    private String targetUserName = null;
    private boolean isFriendFlag = false;
    // 事件处理handler
    private Handler mHandler = new MyHandler(this);

    /**
     * Reads the targetUserId extra on the first call and caches it. If the extra is absent the
     * field stays null, so every later call reads the intent again and returns null.
     */
    public String getTargetUserId() {
        if (targetUserId == null) {
            targetUserId = getIntent().getStringExtra("targetUserId");
        }
        return targetUserId;
    }

    /**
     * Same lazy read-and-cache as getTargetUserId, for the targetUserName extra shown under the
     * peer's tile.
     */
    public String getTargetUserName() {
        if (targetUserName == null) {
            targetUserName = getIntent().getStringExtra("targetUserName");
        }
        return targetUserName;
    }

    /**
     * Unlike the two getters above, this reads the isFriend extra on every call and overwrites the
     * field, defaulting to false when the extra is missing. It is called from the worker thread in
     * setListMembers.
     */
    public boolean getIsFriendFlag() {
    	isFriendFlag = getIntent().getBooleanExtra("isFriend", false);
        return isFriendFlag;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_chat_detail_info);
        viewHolder.initView();

        List<MyGridData> listMembers = new ArrayList<MyGridData>();

        // 添加自己
        MyGridData self = new MyGridData();
        // The current user's avatar is the first entry of the profile's avatar list, so the
        // profile needs at least one avatar here.
        self.setAvatar(UserProfileManager.getInstance().getCurrentUserInfo().getAvatars().get(0));
        self.setName(UserProfileManager.getInstance().getCurrentUserInfo().getUserName());
        self.setId(UserProfileManager.getInstance().getCurrentUserInfo().getUserId());

        listMembers.add(self);

        // 添加对方
        MyGridData peer = new MyGridData();
        // The peer's avatar URL is derived from its user id rather than taken from a profile.
        peer.setAvatar(UrlConstant.getUserAvatarUrlLarge(getTargetUserId()));
        peer.setName(getTargetUserName());
        peer.setId(getTargetUserId());

        listMembers.add(peer);

        // Self is added before the peer, so the grid shows the current user first and the peer
        // second.
        viewHolder.setListMembers(listMembers);
    }

    @Override
    protected void onDestroy() {
        // Dismisses a showing confirm dialog before the activity is torn down, so the dialog's
        // window is not left attached to a destroyed activity.
        viewHolder.onDestory();
        super.onDestroy();
    }

    /**
     * Keeps the activity only through a WeakReference, so messages still queued on this handler do
     * not keep a finished activity in memory. get() returns null once the activity has been
     * collected.
     */
    static class MyHandler extends Handler {

        WeakReference<ChatDetailInfoActivity> instance;

        MyHandler(ChatDetailInfoActivity activity) {
            this.instance = new WeakReference<ChatDetailInfoActivity>(activity);
        }

        public void handleMessage(Message msg) {
            ChatDetailInfoActivity ins = instance.get();
            if (ins != null) {
                int what = msg.what;
            }

        }
    }

    /**
     * Plain holder for one grid member. Each member tile carries one of these as its data, and
     * memberClickListener casts it back to read the id.
     */
    class MyGridData {

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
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

        String id;
        String name;
        String avatar;
    }

    private class ViewHolder {
        SnapTitleBar titleBar;
        SnapFormRow formrowClearChatLog;
        SnapIconTextGridView gridViewGroupMembers;

        protected SnapConfirmDialog confirmClearChatLog = null;

        /**
         * Replaced by the list passed to setListMembers. The grid itself receives MyItem objects
         * built from it.
         */
        private List<ChatDetailInfoActivity.MyGridData> listMembers = new ArrayList<ChatDetailInfoActivity.MyGridData>();

        /**
         * One listener shared by every member tile, including the current user's own. It opens the
         * contact detail page for the tapped user id, with isFriend always set to false.
         */
        SnapIconTextGridView.MyItem.OnItemClickListener memberClickListener = new SnapIconTextGridView.MyItem.OnItemClickListener() {

            @Override
            public void onClick(View v, MyItem item) {
                // The cast holds because setListMembers stores a MyGridData as each member item's
                // data. The add tile has its own listener and never reaches here.
                ChatDetailInfoActivity.MyGridData data = (ChatDetailInfoActivity.MyGridData) item.getData();

                ContactDetailInfo info = new ContactDetailInfo();
                info.setIsFriend(false);
                info.setUserId(data.getId());

                ContactUtils.goToContactDetailInfoPage(getActivity(), info);
            }
        };

        public void initView() {
            titleBar = (SnapTitleBar) findViewById(R.id.title_bar);
            formrowClearChatLog = (SnapFormRow) findViewById(R.id.formrow_clear_chatlog);
            gridViewGroupMembers = (SnapIconTextGridView) findViewById(R.id.gridview_groups_members);

            titleBar.setLeftLayoutClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    back();
                }
            });

            formrowClearChatLog.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    getConfirmClearChatLog().show();
                }
            });

            // 图片加载
            DisplayImageOptions options1 = new DisplayImageOptions.Builder()
                    .showStubImage(0)
                    .showImageForEmptyUri(R.drawable.default_portrait).showImageOnFail(R.drawable.default_portrait).cacheInMemory()
                    .cacheOnDisc().imageScaleType(ImageScaleType.IN_SAMPLE_INT).bitmapConfig(Bitmap.Config.RGB_565).build();

            // Adapts the grid to the Universal Image Loader singleton using options1. An empty URI
            // or a failed load shows the default portrait, results are cached in memory and on
            // disk, and bitmaps are decoded as RGB_565, which uses two bytes per pixel instead of
            // the four of ARGB_8888.
            gridViewGroupMembers.setImageLoader(new SnapIconTextGridView.MyImageLoader() {

                @Override
                public void displayImage(String url, ImageView imageView) {
                    ImageLoader.getInstance().displayImage(url, imageView, options1);
                }

                @Override
                public void cancelDisplayTask(ImageView imageView) {
                    // Lets the grid stop a pending load for an image view.
                    ImageLoader.getInstance().cancelDisplayTask(imageView);
                }
            });
        }

        /**
         * Creates the dialog on first use and returns the same instance afterwards, so its OK
         * listener is attached only once. OK shows the loading indicator and asks SnapChatManager
         * to clear the log for the target user with the type string "user". Whichever callback
         * runs, it hides the indicator before showing its toast.
         */
        public SnapConfirmDialog getConfirmClearChatLog() {
            if (confirmClearChatLog == null) {
                confirmClearChatLog = new SnapConfirmDialog(getActivity());
                confirmClearChatLog.setContent(R.string.confirm_clear_chatlog);
                confirmClearChatLog.setOkButtonClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        showLoading();
                        SnapChatManager.getInstance().clearChatLog(getTargetUserId(), "user", new SnapCallBack() {

                            @Override
                            public void onSuccess(Object data) {
                                hideLoading();
                                SnapToast.showToast(getActivity(), R.string.clear_chat_log_success);
                            }

                            @Override
                            public void onError(int errorCode, String errorMessage) {
                                hideLoading();
                                // The errorMessage from the callback is shown to the user as
                                // given.
                                SnapToast.showToast(getActivity(), errorMessage);
                            }
                        });
                    }
                });
            }

            return confirmClearChatLog;
        }

        public void onDestory() {
            if (confirmClearChatLog != null && confirmClearChatLog.isShowing()) {
                confirmClearChatLog.dismiss();
            }
        }

        /**
         * Stores the list, then builds the grid items on a new thread: one tile per member up to
         * MAX_SHOW_MEMBERS, plus an add tile. In friend-chat-only mode the add tile appears only
         * when the isFriend extra is true; otherwise it is always added. With the two members from
         * onCreate, the grid ends up with 2 tiles, or 3 with the add tile.
         */
        public void setListMembers(final List<ChatDetailInfoActivity.MyGridData> listMembers) {
            this.listMembers = listMembers;
            new Thread(new Runnable() {

                @Override
                public void run() {
                    List<MyItem> gridItems = new ArrayList<MyItem>();
                    // Stops at whichever limit comes first. With 40 members only indices 0 to 31
                    // become tiles; with 2 members the loop runs twice.
                    for (int i = 0; i < listMembers.size() && i < MAX_SHOW_MEMBERS; i++) {
                        ChatDetailInfoActivity.MyGridData msg = listMembers.get(i);
                        MyItem item = new SnapIconTextGridView.MyItem();
                        gridItems.add(item);

                        item.setData(msg);
                        item.setImg(msg.getAvatar());
                        item.setTitle(msg.getName());
                        item.setOnItemClickListener(memberClickListener);
                    }

                    if (UserProfileManager.getInstance().isFriendChatOnly()) {
                    	if (getIsFriendFlag()) {
                    		MyItem addItem = new MyItem();
                    		addItem.setTitle("");
                    		// The add tile's image is a drawable resource id boxed as Integer,
                    		// whereas member tiles pass an avatar URL string. A radius of 0 turns
                    		// off corner rounding for the icon.
                    		addItem.setImg(new Integer(R.drawable.icon_add));
                    		addItem.setImgRoundRadius(0);

                    		addItem.setOnItemClickListener(new MyItem.OnItemClickListener() {

                    			@Override
                    			public void onClick(View v, MyItem item) {
                    				ArrayList<String> defaultUserIds = new ArrayList<String>();
                    				defaultUserIds.add(getTargetUserId());

                    				// The same one-element list holding the peer's id is passed as
                    				// both id-list arguments.
                    				ContactUtils.goToCreateTalkGroupAndAddMembers(getActivity(), defaultUserIds, defaultUserIds);
                    			}
                    		});

                    		gridItems.add(addItem);
                    	}
                    }
                    else {
                    	// 添加"+"
                    	MyItem addItem = new MyItem();
                    	addItem.setTitle("");
                    	addItem.setImg(new Integer(R.drawable.icon_add));
                    	addItem.setImgRoundRadius(0);

                    	addItem.setOnItemClickListener(new MyItem.OnItemClickListener() {

                    		@Override
                    		public void onClick(View v, MyItem item) {
                    			ArrayList<String> defaultUserIds = new ArrayList<String>();
                    			defaultUserIds.add(getTargetUserId());

                    			ContactUtils.goToCreateTalkGroupAndAddMembers(getActivity(), defaultUserIds, defaultUserIds);
                    		}
                    	});

                    	gridItems.add(addItem);
                    }

                    // View changes must run on the main thread, so the built list is handed back
                    // through runOnUiThread. Calling clearData before addAllItems makes a repeated
                    // call replace the grid contents instead of appending to them.
                    getActivity().runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            gridViewGroupMembers.clearData();
                            gridViewGroupMembers.addAllItems(gridItems);
                            gridViewGroupMembers.notifyDataSetChanged();
                        }
                    });
                }
            }).start();
        }
    }
}
