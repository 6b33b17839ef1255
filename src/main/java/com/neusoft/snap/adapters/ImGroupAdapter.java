/*
 * Shows discussion groups as rows with a name, a localized member count and a group avatar fetched
 * from a URL built from the group id, and opens TalkGroupChatActivity on tap. The adapter owns its
 * list: setDatas copies the caller's items into it, so later edits to the caller's list do not
 * reach the adapter. A tap clears the group's unread counter, marks it as the current chat in
 * ImFragment's static fields, starts the chat screen and redraws the list.
 */
package com.neusoft.snap.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.neusoft.nmaf.im.beans.ReceivedMessageBodyBean;
import com.neusoft.nmaf.im.constant.UrlConstant;
import com.neusoft.snap.R;
import com.neusoft.snap.activities.im.TalkGroupChatActivity;
import com.neusoft.snap.fragments.ImFragment;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;
import java.util.List;

public class ImGroupAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater mInflater;
    /**
     * This list is owned by the adapter and is only cleared and refilled by setDatas, never
     * replaced, so getDatas always returns this same instance.
     */
    private List<ReceivedMessageBodyBean> datas = new ArrayList<ReceivedMessageBodyBean>();
    private DisplayImageOptions options;
    ImageLoader imageLoader = ImageLoader.getInstance();

    public ImGroupAdapter(Context context) {
        this.context = context;
        mInflater = LayoutInflater.from(context);
        // Unlike the other adapters here, the placeholder, empty-URI and failure image is
        // default_portrait, so a group without a loadable avatar still shows a portrait.
        options = new DisplayImageOptions.Builder()
                .showStubImage(R.drawable.default_portrait)
                .showImageForEmptyUri(R.drawable.default_portrait)
                .showImageOnFail(R.drawable.default_portrait).cacheInMemory()
                .cacheOnDisc().imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                .bitmapConfig(Bitmap.Config.RGB_565).build();
    }

    @Override
    public int getCount() {
        return this.getDatas().size();
    }

    @Override
    public Object getItem(int i) {
        return datas.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        final ReceivedMessageBodyBean receivedMessageBodyBean = this.getDatas().get(position);
        ViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.im_group_item,null);
            viewHolder.groupNameTextView = (TextView) convertView.findViewById(R.id.im_group_name);
            viewHolder.memberCountTextView = (TextView) convertView.findViewById(R.id.member_count);
            viewHolder.groupUnreadCount = (TextView)convertView.findViewById(R.id.group_unread_count);
            viewHolder.imGroupImage = (ImageView)convertView.findViewById(R.id.im_group_img);
            convertView.setTag(viewHolder);
        } else {
            viewHolder= (ViewHolder) convertView.getTag();
        }
        viewHolder.groupNameTextView.setText(receivedMessageBodyBean.getName());
        // count_person is a format string resource; the bean's member count fills its placeholder.
        String countPeople = context.getString(R.string.count_person,receivedMessageBodyBean.getCount());
        viewHolder.memberCountTextView.setText(countPeople);
        // The unread badge is hidden on every bind, so group rows never show a count even when the
        // bean has one.
        viewHolder.groupUnreadCount.setVisibility(View.INVISIBLE);
        // The avatar URL is derived from the group id through UrlConstant rather than read from a
        // field on the bean.
        String url = UrlConstant.getGroupAvatarUrl(receivedMessageBodyBean.getId());
        imageLoader.displayImage(url,viewHolder.imGroupImage,options);
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                receivedMessageBodyBean.setNewMsgCtr(0); //重置消息列表会话未读消息数为0
                Intent intent = new Intent();
                intent.setClass(context,TalkGroupChatActivity.class);
                intent.putExtra("discussionGroupId",receivedMessageBodyBean.getId());
                intent.putExtra("name",receivedMessageBodyBean.getName());
                intent.putExtra("creatorId",receivedMessageBodyBean.getCreatorId());
                // These are set before startActivity, so ImFragment records this group as the open
                // conversation, with type "group" rather than "user".
                ImFragment.CURRENT_CHAT_USERID = receivedMessageBodyBean.getId();
                ImFragment.CURRENT_CHAT_TYPE = "group";
                context.startActivity(intent);
                // Rebinds every row after the counter reset on the bean.
                ImGroupAdapter.this.notifyDataSetChanged();
            }
        });
        return convertView;
    }


    public List<ReceivedMessageBodyBean> getDatas() {
        return datas;
    }


    /**
     * Clears the list first, then copies the given items; null input leaves the list empty. The
     * caller still has to call notifyDataSetChanged for the list view to show the change.
     */
    public void setDatas(List<ReceivedMessageBodyBean> datas) {
        this.datas.clear();
        if(datas!=null){
            this.datas.addAll(datas);
        }
    }

    private final class ViewHolder {
        TextView groupNameTextView;
        TextView memberCountTextView;
        TextView groupUnreadCount;
        ImageView imGroupImage;
    }

}
