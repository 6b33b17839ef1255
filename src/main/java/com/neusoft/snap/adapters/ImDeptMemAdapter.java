/*
 * Binds department members to rows that show a name, an unread-message badge, an avatar and a
 * presence icon, and turns a tap into a one-to-one chat. A click first checks the IM connection.
 * When connected, it launches ChatActivity, records the user as the current chat in ImFragment's
 * static fields and clears the member's unread count. Half a second later a posted task clears the
 * same contact's count in ImFragment's contacts map, refreshes that list and redraws this adapter,
 * so the badge drops to zero in both places.
 */
package com.neusoft.snap.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.neusoft.nmaf.im.ImHelper;
import com.neusoft.nmaf.im.beans.ReceivedMessageBodyBean;
import com.neusoft.nmaf.im.constant.OnlineStatus;
import com.neusoft.snap.R;
import com.neusoft.snap.activities.im.ChatActivity;
import com.neusoft.snap.fragments.ImFragment;
import com.neusoft.snap.utils.ImListUtil;
import com.neusoft.snap.views.CircleImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;
import java.util.List;

/**
 * 部门人员Adapter
 */
public class ImDeptMemAdapter extends BaseAdapter {

    private LayoutInflater mInflater;
    private Context mContext;
    /**
     * The constructor replaces this empty list through setMemberlist, so it holds whatever list
     * the caller passes, by reference.
     */
    private List<ReceivedMessageBodyBean> memberlist = new ArrayList<ReceivedMessageBodyBean>();
    private DisplayImageOptions options;
    ImageLoader imageLoader = ImageLoader.getInstance();

    public ImDeptMemAdapter(Context context,
                            List<ReceivedMessageBodyBean> memberlist) {
        mContext = context;
        this.setMemberlist(memberlist);
        mInflater = LayoutInflater.from(context);
        // Avatars show a transparent drawable while loading, for empty URIs and on failure. They
        // are cached in memory and on disk and decoded at power-of-two sample sizes in RGB_565,
        // which uses two bytes per pixel.
        options = new DisplayImageOptions.Builder()
                .showStubImage(R.drawable.tranparent)
                .showImageForEmptyUri(R.drawable.tranparent)
                .showImageOnFail(R.drawable.tranparent).cacheInMemory()
                .cacheOnDisc().imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                .bitmapConfig(Bitmap.Config.RGB_565).build();

    }

    @Override
    public int getCount() {
        return this.getMemberlist().size();
    }

    @Override
    public Object getItem(int i) {
        return this.getMemberlist().get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        final ReceivedMessageBodyBean receivedMessageBodyBean = this.getMemberlist().get(position);
        ViewHolder viewHolder;
        // Inflation and view lookups happen only for a new row; a recycled row hands back its
        // ViewHolder from the tag.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.im_dept_mem_item, null);
            viewHolder.userName = (TextView) convertView.findViewById(R.id.mem_name);
            viewHolder.unreadCount = (TextView) convertView.findViewById(R.id.mem_unread_count);
            viewHolder.userImg = (CircleImageView) convertView.findViewById(R.id.mem_img);
            viewHolder.online = (ImageView) convertView.findViewById(R.id.im_dept_men_online_icon);
            viewHolder.memImgCover = (CircleImageView) convertView.findViewById(R.id.mem_img_cover);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        viewHolder.userName.setText(receivedMessageBodyBean.getName());
        // A zero count sets empty text and hides the badge, while any other count is shown as its
        // number: 3 shows "3" and 0 hides the badge. INVISIBLE keeps the badge's space, so the row
        // layout does not shift.
        viewHolder.unreadCount.setText(receivedMessageBodyBean.getNewMsgCtr() == 0 ? "" : receivedMessageBodyBean.getNewMsgCtr() + "");
        if (receivedMessageBodyBean.getNewMsgCtr() == 0) viewHolder.unreadCount.setVisibility(View.INVISIBLE);
        else viewHolder.unreadCount.setVisibility(View.VISIBLE);
        /**TODO 给头像加上罩在图片上的已有标志状态**/
        Integer integer = receivedMessageBodyBean.getOnline();
        // Each branch sets the presence icon and the cover explicitly, because a recycled row
        // keeps the previous member's visibility. Status 0, and any value that matches no
        // OnlineStatus constant, hides both. Computer-only and computer-and-phone both show
        // im_cum_icon, and phone-only shows im_phone_icon. The cover is hidden in every branch.
        if(integer == 0){
            viewHolder.online.setVisibility(View.INVISIBLE);
            viewHolder.memImgCover.setVisibility(View.INVISIBLE);
        } else if(integer == OnlineStatus.ONLINE_COMPUTER){
            viewHolder.online.setVisibility(View.VISIBLE);
            viewHolder.memImgCover.setVisibility(View.INVISIBLE);
            viewHolder.online.setImageResource(R.drawable.im_cum_icon);
        } else if(integer == OnlineStatus.ONLINE_PHONE){
            viewHolder.online.setVisibility(View.VISIBLE);
            viewHolder.memImgCover.setVisibility(View.INVISIBLE);
            viewHolder.online.setImageResource(R.drawable.im_phone_icon);
        } else if(integer == OnlineStatus.ONLINE_COMPUTER_AND_PHONE){
            viewHolder.online.setVisibility(View.VISIBLE);
            viewHolder.memImgCover.setVisibility(View.INVISIBLE);
            viewHolder.online.setImageResource(R.drawable.im_cum_icon);
        } else{
            viewHolder.memImgCover.setVisibility(View.INVISIBLE);
            viewHolder.online.setVisibility(View.INVISIBLE);
        }
        // Runs on every bind, so a reused row's image view is pointed at the new member's avatar
        // URL with the constructor's options.
        imageLoader.displayImage(receivedMessageBodyBean.getAvatar(), viewHolder.userImg, options);
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When not connected, only a toast is shown: no chat opens and the unread count
                // stays as it is.
                if(!ImHelper.isImConnected(true)) {
                    Toast.makeText(mContext,"您已经与服务器断开连接！",Toast.LENGTH_LONG).show();
                } else {
                    Intent intentq = new Intent();
                    intentq.putExtra("userId", receivedMessageBodyBean.getId());
                    intentq.putExtra("name", receivedMessageBodyBean.getName());
                    intentq.putExtra("newMsgCtr", receivedMessageBodyBean.getNewMsgCtr());
                    intentq.putExtra("avatar", receivedMessageBodyBean.getAvatar());
                    intentq.putExtra("dept", receivedMessageBodyBean.getDept());
                    intentq.setClass(mContext, ChatActivity.class);
                    // These static fields tell ImFragment which conversation is open, with type
                    // "user". They are assigned before startActivity is called.
                    ImFragment.CURRENT_CHAT_USERID = receivedMessageBodyBean.getId();
                    ImFragment.CURRENT_CHAT_TYPE = "user";
                    receivedMessageBodyBean.setNewMsgCtr(0); //重置消息列表会话未读消息数为0
                    mContext.startActivity(intentq);
                    // The Handler is created inside onClick, which runs on the UI thread, so the
                    // delayed task also runs on that thread and may touch the adapter and its
                    // views.
                    Handler handler = new Handler();
                    Runnable r = new Runnable() {

                        @Override
                        public void run() {
                            //TODO 重置该对象未读消息 添加到集合
                            ReceivedMessageBodyBean receivedMessageBodyBean_reset = ImListUtil.isExist("user", receivedMessageBodyBean.getId(), ImFragment.getContactsMap());
                            if (receivedMessageBodyBean_reset != null) {
                                receivedMessageBodyBean_reset.setNewMsgCtr(0);
                                ImFragment.resetListStatic();
                            }
                            ImDeptMemAdapter.this.notifyDataSetChanged();
                        }

                    };
                    // The reset runs 500 ms after the chat activity is started, not inline in the
                    // click.
                    handler.postDelayed(r, 500);

                }
            }
        });
        return convertView;
    }


    public List<ReceivedMessageBodyBean> getMemberlist() {
        return memberlist;
    }


    /**
     * Replaces the list reference without calling notifyDataSetChanged, so the caller must trigger
     * the redraw.
     */
    public void setMemberlist(List<ReceivedMessageBodyBean> memberlist) {
        this.memberlist = memberlist;
    }

    class ViewHolder {
        TextView userName,unreadCount;
        CircleImageView userImg;
        ImageView online;
        CircleImageView memImgCover;
    }
}
