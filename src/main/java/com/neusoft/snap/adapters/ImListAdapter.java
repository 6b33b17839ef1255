/*
 * Renders recent conversations, one RecentContactsEntity per row, with the last message, its time,
 * the department, the name, the avatar and an unread badge. The list is held by reference and each
 * getView binds directly from list.get(position). No click handling is attached here.
 */
package com.neusoft.snap.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.neusoft.nmaf.im.beans.db.RecentContactsEntity;
import com.neusoft.nmaf.utils.NMafStringUtils;
import com.neusoft.snap.R;
import com.neusoft.snap.utils.TimeUtil;
import com.neusoft.snap.views.CircleImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.List;

/**
 * 内容消息列表Adapter
 */
public class ImListAdapter extends BaseAdapter {
    ImageLoader imageLoader = ImageLoader.getInstance();
    private LayoutInflater mInflater;
    private Context context;
    /**
     * May be null. getCount then reports 0, so the list view never asks getView or getItem for a
     * row.
     */
    private List<RecentContactsEntity> list;
    private DisplayImageOptions options;
    /**
     * The holder is a field rather than a local, and getView reassigns it at the start of every
     * call, so during a bind it refers to the row being bound.
     */
    ViewHolder holder = null;

    public ImListAdapter(Context context, List<RecentContactsEntity> list) {
        this.context = context;
        mInflater = LayoutInflater.from(context);
        this.list = list;
        options = new DisplayImageOptions.Builder()
                .showStubImage(R.drawable.tranparent)
                .showImageForEmptyUri(R.drawable.tranparent)
                .showImageOnFail(R.drawable.tranparent).cacheInMemory()
                .cacheOnDisc().imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                .bitmapConfig(Bitmap.Config.RGB_565).build();
    }

    @Override
    public int getCount() {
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
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_im_list, null);
            holder = new ViewHolder();
            holder.contentTxt = (TextView) convertView.findViewById(R.id.itemImContent);
            holder.departmentTxt = (TextView) convertView.findViewById(R.id.itemImDeptTxt);
            holder.timeTxt = (TextView) convertView.findViewById(R.id.itemImTimeTxt);
            holder.unreadCountTxt = (TextView) convertView.findViewById(R.id.itemImUnreadCountTxt);
            holder.userNameTxt = (TextView) convertView.findViewById(R.id.itemImNameTxt);
            holder.userPortrait = (CircleImageView) convertView.findViewById(R.id.itemImImg);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.contentTxt.setText(list.get(position).getLastMsg());
        // The last-message time passes through Long.valueOf, then TimeUtil.fomateTime, then
        // NMafStringUtils.friendly_time_im before it is displayed.
        holder.timeTxt.setText(NMafStringUtils.friendly_time_im(TimeUtil.fomateTime(Long.valueOf(list.get(position).getLastMsgTime()))));
        holder.departmentTxt.setText(list.get(position).getDeptName());
        // A zero count only hides the badge and leaves its old text. The text is always set again
        // before the badge becomes visible, so a recycled row cannot show another conversation's
        // number.
        if (list.get(position).getUnreadCount() == 0) {
            holder.unreadCountTxt.setVisibility(View.INVISIBLE);
        } else {
            holder.unreadCountTxt.setVisibility(View.VISIBLE);
            holder.unreadCountTxt.setText(list.get(position).getUnreadCount() + "");
        }
        holder.userNameTxt.setText(list.get(position).getName());
        // Placeholder, empty-URI and failed images are transparent, per the options built in the
        // constructor.
        imageLoader.displayImage(list.get(position).getAvatar(), holder.userPortrait, options);
        return convertView;
    }

    private class ViewHolder {
        CircleImageView userPortrait;
        TextView userNameTxt;
        TextView departmentTxt;
        TextView positionTxt;
        TextView contentTxt;
        TextView timeTxt;
        TextView unreadCountTxt;
    }
}
