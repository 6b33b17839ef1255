package com.neusoft.snap.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.neusoft.nmaf.im.ImHelper;
import com.neusoft.nmaf.im.ImProvider;
import com.neusoft.nmaf.im.SnapChatManager;
import com.neusoft.nmaf.im.UserProfileManager;
import com.neusoft.nmaf.im.beans.ReceivedMessageBodyBean;
import com.neusoft.nmaf.im.constant.UrlConstant;
import com.neusoft.nmaf.utils.ContactUtils;
import com.neusoft.nmaf.utils.NMafStringUtils;
import com.neusoft.snap.R;
import com.neusoft.snap.SnapApplication;
import com.neusoft.snap.activities.im.ChatActivity;
import com.neusoft.snap.activities.im.SecurityChatActivity;
import com.neusoft.snap.activities.im.SystemWorkMsgChatActivity;
import com.neusoft.snap.activities.im.TalkGroupChatActivity;
import com.neusoft.snap.activities.notification.NotificationActivity;
import com.neusoft.snap.db.SnapDBManager;
import com.neusoft.snap.fragments.ImFragment;
import com.neusoft.snap.utils.MessageUtil;
import com.neusoft.snap.utils.SnapToast;
import com.neusoft.snap.utils.TimeUtil;
import com.neusoft.snap.views.CircleImageView;
import com.neusoft.snap.views.SimpleSwipeListener;
import com.neusoft.snap.views.SwipeLayout;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.process.BitmapProcessor;
import com.belrorix.emoji.EmojiconTextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ImContactsAdapter extends BaseAdapter {

    /**
     * Owned by the adapter; setList copies entries into it. Only each entry's value is read here.
     */
    private List<Map.Entry<String, ReceivedMessageBodyBean>> list = new ArrayList<Map.Entry<String, ReceivedMessageBodyBean>>();
    private ImProvider provider;
    private Context context;

    private LayoutInflater mInflater;
    private ImFragment imf = null;

    private DisplayImageOptions options1;

    ImageLoader imageLoader = ImageLoader.getInstance();// Initialize

    /**
     * In search mode swiping is disabled and a tap opens contact details instead of a chat.
     */
    boolean isSearchResult = false;

    public boolean isSearchResult() {
        return isSearchResult;
    }

    public void setIsSearchResult(boolean isSearchResult) {
        this.isSearchResult = isSearchResult;
    }

    public final int INVALID_POSITION = -1;

    /**
     * Position whose swipe layout is open, or -1 when none is.
     */
    private int mOpenPosition = INVALID_POSITION;
    /**
     * Every swipe layout ever inflated, including recycled ones, so closeAllExcept can close them
     * all.
     */
    private Set<SwipeLayout> mShownLayouts = new HashSet<SwipeLayout>();

    private final String TAG = "ImcontactAdapter...";

    public ImContactsAdapter(Context context, ImFragment imf) {
        this.imf = imf;
        this.context = context;
        provider = ImProvider.getInstance();
        try {
            mInflater = LayoutInflater.from(context);
        } catch (Exception e) {
            e.printStackTrace();
        }
        options1 = new DisplayImageOptions.Builder()
                .showStubImage(R.drawable.tranparent).showImageForEmptyUri(R.drawable.default_portrait)
                .showImageOnFail(R.drawable.default_portrait).cacheInMemory().cacheOnDisc()
                .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2).bitmapConfig(Bitmap.Config.RGB_565)
                .build();

    }

    @Override
    public int getCount() {
        // A null list counts as empty.
        return list == null ? 0 : list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        Log.d("wm_imageloader", "position:" + position);

        // Out-of-range positions return convertView unchanged, which may be null.
        if (position < 0 || position >= list.size()) {
            return convertView;
        }
        Map.Entry<String, ReceivedMessageBodyBean> entry = list.get(position);
        final ReceivedMessageBodyBean item = entry.getValue();
        ViewHolder holder;

        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.im_list_item, null);
            holder = new ViewHolder();
            holder.swipeLayout = (SwipeLayout) convertView.findViewById(R.id.sl);
            holder.deleteText = (TextView) convertView.findViewById(R.id.delete);
            holder.departmentTxt = (TextView) convertView.findViewById(R.id.talk_position);
            holder.unreadCountTxt = (TextView) convertView.findViewById(R.id.im_unread_icon);
            holder.userNameTxt = (TextView) convertView.findViewById(R.id.talk_name);
            holder.userPortrait = (CircleImageView) convertView.findViewById(R.id.talk_img);
            holder.onlineIcon = (ImageView) convertView.findViewById(R.id.online_icon);
            holder.ivStatusTalkCount = (ImageView) convertView.findViewById(R.id.iv_status_talk_content);
            holder.tvSysMsg = (TextView) convertView.findViewById(R.id.tv_sys_msg);
            holder.securityIcon = (ImageView) convertView.findViewById(R.id.security_icon);
            holder.talkTime = (TextView) convertView.findViewById(R.id.talk_time);
            holder.talkContent = (EmojiconTextView) convertView.findViewById(R.id.talk_content);
            // Listeners are attached once per inflated row and kept in a ValueBox tag; on reuse
            // only their position is updated, so recycled views do not collect extra listeners.
            if (holder.swipeLayout != null) {
                OnLayoutListener onLayoutListener = new OnLayoutListener(position);
                SwipeMemory swipeMemory = new SwipeMemory(position);
                holder.swipeLayout.addSwipeListener(swipeMemory);
                holder.swipeLayout.addOnLayoutListener(onLayoutListener);
                holder.swipeLayout.setTag(R.id.sl, new ValueBox(position, swipeMemory, onLayoutListener));
                mShownLayouts.add(holder.swipeLayout);
            }
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
            if (holder.swipeLayout != null) {
                ValueBox valueBox = (ValueBox) holder.swipeLayout.getTag(R.id.sl);
                valueBox.swipeMemory.setPosition(position);
                valueBox.onLayoutListener.setPosition(position);
                valueBox.position = position;
            }
        }

        //职务信息
        holder.departmentTxt.setText(item.getDept());
        // 未读消息的个数
        if (item.getNewMsgCtr().intValue() == 0) {
            holder.unreadCountTxt.setVisibility(View.INVISIBLE);
        } else {
            final Integer unreadCount = item.getNewMsgCtr();
            holder.unreadCountTxt.setVisibility(View.VISIBLE);
            holder.unreadCountTxt.setText(unreadCount + "");
            if (unreadCount.intValue() > 9 && unreadCount.intValue() <= 99) {
                holder.unreadCountTxt.setBackgroundResource(R.drawable.im_unread_bg);
            } else if (unreadCount.intValue() > 99) {
                holder.unreadCountTxt.setText("99+");
                holder.unreadCountTxt.setBackgroundResource(R.drawable.im_unread_99_bg);
            } else {
                holder.unreadCountTxt.setBackgroundResource(R.drawable.red_circle);
            }

        }
        //"sysapp".equals(item.getType()) 系统消息，不要绑定滑动删除事件
        if (isSearchResult || "sysapp".equals(item.getType()) || MessageUtil.isSystemWorkMsg(item)) {
            holder.swipeLayout.setSwipeEnabled(false);
        } else {
            holder.swipeLayout.setSwipeEnabled(true);
        }
        //更新用户头像（包括系统消息） tag用于异步加载头像
        String url = "";
        if ("sysapp".equals(item.getType()) || MessageUtil.isSystemWorkMsg(item)) {
            try {
                // The "sysapp" tag makes any pending URL load for this recycled view fail the tag
                // check. The avatar string is parsed as a drawable id; a parse failure is only
                // logged and leaves the previous image.
                holder.userPortrait.setTag(R.id.tag_msg, "sysapp");
                holder.userPortrait.setImageResource(Integer.parseInt(item.getAvatar()));
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if ("group".equals(item.getType())) {
            url = UrlConstant.getGroupAvatarUrl(item.getDiscussionGroupId());
        }
        //安保会话类型
        else if ("security".equals(item.getType())) {
            holder.userPortrait.setImageResource(R.drawable.security_avatar_target);
        } else {
            url = UrlConstant.getUserAvatarUrlSmall(item.getUserId());
        }
        // url stays empty for system and security rows, so no network load starts for them.
        if (NMafStringUtils.isNotEmpty(url)) {
            // 异步加载头像
            final ImageView mImageView = holder.userPortrait;
            // loadImage is not bound to the view, so the URL tag lets the callbacks drop a result
            // when the view has since been rebound to another row.
            holder.userPortrait.setTag(R.id.tag_msg, url);
            //加载图片
            imageLoader.loadImage(url, options1, new SimpleImageLoadingListener() {

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    if (imageUri.equals(mImageView.getTag(R.id.tag_msg))) {
                        mImageView.setImageResource(R.drawable.default_portrait);
                    }
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    if (imageUri.equals(mImageView.getTag(R.id.tag_msg))) {
                        mImageView.setImageBitmap(loadedImage);
                    }
                }
            });

        }

        // The online icon is hidden for every row.
        holder.onlineIcon.setVisibility(View.GONE);

        //更新用户信息
        if ("group".equals(item.getType())) {
            if (item.isAtMe()) {
                holder.tvSysMsg.setText(R.string.someone_at_me);
            } else {
                holder.tvSysMsg.setText("");
            }
        } else {
            holder.tvSysMsg.setText("");
        }

        if ("security".equals(item.getType())) {
            holder.securityIcon.setVisibility(View.VISIBLE);
            holder.securityIcon.setBackgroundResource(R.drawable.security_icon_small1);
        } else {
            holder.securityIcon.setVisibility(View.INVISIBLE);
        }


        // Falls back to the sender name when the name is null or empty.
        if ("".equals(item.getName()) || item.getName() == null) {
            holder.userNameTxt.setText(item.getSenderName());
        } else {
            holder.userNameTxt.setText(item.getName());
        }


        // 最后一条消息时间
        Long talkTime = item.getTime();
        // A time of 0 means there is none, so the field is left blank.
        if (talkTime.longValue() == 0) {
            holder.talkTime.setText("");
        } else {
            String time = NMafStringUtils.friendly_time(TimeUtil.fomateTime(talkTime));
            holder.talkTime.setText(time);
        }
        // System work messages keep the time field's space but hide it.
        if (MessageUtil.isSystemWorkMsg(item)) {
            holder.talkTime.setVisibility(View.INVISIBLE);
        } else {
            holder.talkTime.setVisibility(View.VISIBLE);
        }

        //会话列表内容
        if (!"security".equals(item.getType())) {
            String msg = item.getMessage().getMsg();
            String extUserId = item.getMessage().getFmfb().getExt();
            String fromUser = item.getMessage().getFmfb().getFrom();
            if (msg == null || msg.isEmpty()) {
                holder.talkContent.setText("");
            }

            holder.talkContent.setText(msg);
            // 本地状态1：发送失败的标记
            if (item.getLocalMsgStatus() == 1 && msg != null && !msg.equals("")) {
                holder.ivStatusTalkCount.setVisibility(View.VISIBLE);
            } else
                holder.ivStatusTalkCount.setVisibility(View.GONE);
        } else {
            holder.talkContent.setText("");
            holder.ivStatusTalkCount.setVisibility(View.GONE);
        }


        //删除最近会话内容
        holder.deleteText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String targetId = "";
                // Group rows are keyed by the discussion group id, all others by user id.
                if (item.getType().equals("group")) {
                    targetId = item.getDiscussionGroupId();
                } else {
                    targetId = item.getUserId();
                }
                closeItem(position);
                //连接处于断开状态，弹出提示
                if (!ImHelper.isImConnected(true)){
                    SnapToast.showToast(context, "您已经与服务器断开连接！");
                }else{
                    SnapChatManager.getInstance().clearChatRecent(targetId, item.getType());
                }
            }
        });
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isSearchResult) {
                    ContactUtils.ContactDetailInfo contactDetailInfo = new ContactUtils.ContactDetailInfo();
                    contactDetailInfo.setUserId(item.getUserId());
                    ContactUtils.goToContactDetailInfoPage(context, contactDetailInfo);
                } else if (mOpenPosition == INVALID_POSITION) {
                    String myUserId = UserProfileManager.getInstance().getCurrentUserInfo().getUserId();
                    String targetUserId = item.getUserId();
                    // Tapping your own entry returns early, so the unread reset and the list
                    // refresh are skipped.
                    if (myUserId.equals(targetUserId)) {
                        Toast.makeText(context, "您选择了与您自己聊天", Toast.LENGTH_LONG).show();
                        return;
                    }

                    String targetId = "";
                    //消息发送目标id
                    if (item.getType().equals("group")) {
                        item.getRecipient();
                        targetId = item.getDiscussionGroupId();
                    } else {
                        String bothId = MessageUtil.constructBothId(UserProfileManager.getInstance().getCurrentUserInfo().getUserId(), item.getUserId());
                        targetId = item.getUserId();
                    }
                    // Security conversations keep their stored unread count.
                    if (!item.getType().equals("security")) {
                        SnapDBManager.getInstance(SnapApplication.getApplication()).resetUnreadForRecent(targetId, item.getType());
                    }
                    Intent intent = new Intent();
                    intent.putExtra("name", item.getName());
                    intent.putExtra("newMsgCtr", item.getNewMsgCtr());
                    if (MessageUtil.isSystemWorkMsg(item)) {
                        // The static current chat id and type are set before the chat screen
                        // starts.
                        ImFragment.CURRENT_CHAT_USERID = item.getUserId();
                        ImFragment.CURRENT_CHAT_TYPE = "user";
                        intent.putExtra("targetId", item.getUserId());
                        intent.setClass(context, SystemWorkMsgChatActivity.class);
                        //直接进入到聊天界面
                        context.startActivity(intent);
                    } else if ("group".equals(item.getType())) {
                        intent.putExtra("discussionGroupId", item.getDiscussionGroupId());
                        intent.putExtra("creatorId", item.getCreatorId());
                        intent.setClass(context, TalkGroupChatActivity.class);
                        ImFragment.CURRENT_CHAT_USERID = item.getDiscussionGroupId();
                        ImFragment.CURRENT_CHAT_TYPE = "group";
                        context.startActivity(intent);
                    } else if ("user".equals(item.getType())) {
                        intent.putExtra("userId", item.getUserId());
                        intent.putExtra("avatarUrl", item.getAvatar());
                        intent.putExtra("dept", item.getDept());
                        intent.setClass(context, ChatActivity.class);
                        ImFragment.CURRENT_CHAT_USERID = item.getUserId();
                        ImFragment.CURRENT_CHAT_TYPE = "user";
                        context.startActivity(intent);
                    } else if ("security".equals(item.getType())) {
                        intent.putExtra("userId", item.getUserId());
                        intent.putExtra("dept", item.getDept());
                        intent.putExtra("avatar", item.getAvatar());
                        intent.setClass(context, SecurityChatActivity.class);
                        ImFragment.CURRENT_CHAT_USERID = item.getUserId();
                        ImFragment.CURRENT_CHAT_TYPE = "security";
                        context.startActivity(intent);
                    } else if ("sysapp".equals(item.getType()) && "notify".equals(item.getCode())) {//系统消息类型，跳转至系统消息列表界面
                        Intent notifyIntent = new Intent(context, NotificationActivity.class);
                        context.startActivity(notifyIntent);
                    }
                    //用户未读条数置为0
                    item.setNewMsgCtr(0);
                    item.setReferUserIdList(null);
                } else {
                    mOpenPosition = INVALID_POSITION;
                }
                //进入到聊天界面后，刷新recent表数据
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        imf.resetList();
                    }
                }, 500);
            }
        });

        return convertView;
    }

    public void deleteItem(String targetId, String msgType) {
    }

    /**
     * Start and end alpha are equal and fillAfter keeps the result, so this pins a view's alpha:
     * setAnimation(0.5f) leaves it half transparent.
     */
    public static AlphaAnimation setAnimation(float alpha) {
        AlphaAnimation alphaAnimation = new AlphaAnimation(alpha, alpha);
        alphaAnimation.setDuration(10);
        alphaAnimation.setFillAfter(true);
        return alphaAnimation;
    }

    /**
     * The redraw lets OnLayoutListener open the matching row during layout.
     */
    public void openItem(int position) {
        mOpenPosition = position;
        notifyDataSetChanged();
    }

    /**
     * Clears the open position only if it matches, but redraws in every case.
     */
    public void closeItem(int position) {
        if (mOpenPosition == position) {
            mOpenPosition = INVALID_POSITION;
        }
        notifyDataSetChanged();
    }

    public void closeAllExcept(SwipeLayout layout) {
        for (SwipeLayout s : mShownLayouts) {
            // Compared by identity, so only the given layout stays open.
            if (s != layout) {
                s.close();
            }
        }
    }

    /**
     * 设置展现在界面上面的会话列表数据
     *
     * @param list
     */
    public void setList(List<Map.Entry<String, ReceivedMessageBodyBean>> list) {
        // A null argument leaves the current content unchanged.
        if (list != null) {
            this.list.clear();
            this.list.addAll(list);
        }
    }

    private class ViewHolder {
        SwipeLayout swipeLayout;
        TextView deleteText;
        TextView departmentTxt;
        TextView unreadCountTxt;
        TextView userNameTxt;
        CircleImageView userPortrait;
        ImageView onlineIcon;
        ImageView ivStatusTalkCount;
        TextView tvSysMsg;
        ImageView securityIcon;
        TextView talkTime;
        EmojiconTextView talkContent;
    }

    /**
     * Tracks which row is open. Other rows close as soon as a drag starts, and the position is
     * recorded once the open finishes.
     */
    class SwipeMemory extends SimpleSwipeListener {
        private int position;

        SwipeMemory(int position) {
            this.position = position;
        }

        @Override
        public void onClose(SwipeLayout layout) {
            //when the SurfaceView totally cover the BottomView.
            mOpenPosition = INVALID_POSITION;
        }

        @Override
        public void onStartOpen(SwipeLayout layout) {
            closeAllExcept(layout);
        }

        @Override
        public void onOpen(SwipeLayout layout) {
            closeAllExcept(layout);
            mOpenPosition = position;
        }

        public void setPosition(int position) {
            this.position = position;
        }
    }

    /**
     * After each layout, applies mOpenPosition without animation, so a recycled view does not keep
     * the previous row's open state.
     */
    class OnLayoutListener implements SwipeLayout.OnLayout {

        private int position;

        OnLayoutListener(int position) {
            this.position = position;
        }

        public void setPosition(int position) {
            this.position = position;
        }

        @Override
        public void onLayout(SwipeLayout v) {
            if (mOpenPosition == position) {
                v.open(false, false);
            } else {
                v.close(false, false);
            }
        }
    }

    /**
     * Stored under the R.id.sl tag so a reused row can reach its listeners and update their
     * positions.
     */
    class ValueBox {
        OnLayoutListener onLayoutListener;
        SwipeMemory swipeMemory;
        int position;

        ValueBox(int position, SwipeMemory swipeMemory, OnLayoutListener onLayoutListener) {
            this.swipeMemory = swipeMemory;
            this.onLayoutListener = onLayoutListener;
            this.position = position;
        }
    }

    private final class MyBitmapProcessor implements BitmapProcessor {
        @Override
        public Bitmap process(Bitmap bitmap) {
            int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];

            bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());

            for (int i = 0; i < pixels.length; ++i) {
                int clr = 0x66000000 | (pixels[i] & 0x00FFFFFF);
                pixels[i] = clr;
            }
            return Bitmap.createBitmap(pixels, bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        }
    }

}
