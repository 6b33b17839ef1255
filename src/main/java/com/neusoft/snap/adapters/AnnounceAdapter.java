/*
 * Binds each announcement row to its title, formatted creation time and content, reusing recycled
 * rows and caching their child views through ViewHolder.
 */
package com.neusoft.snap.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.neusoft.snap.R;
import com.neusoft.snap.utils.TimeUtil;
import com.neusoft.snap.vo.AnnounceVO;

import java.util.List;

/**
 * 部门公告列表的adapter：标题、发布时间、内容<br>
 * The list holds AnnounceVO items made by Reflection from the server's announcements.
 */
public class AnnounceAdapter extends BaseAdapter {

    private LayoutInflater mInflater;
    private List<Object> list;

    public AnnounceAdapter(Context context, List<Object> list) {
        mInflater = LayoutInflater.from(context);
        this.list = list;
    }

    @Override
    public int getCount() {
        return list.size();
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
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row keeps its views, and every field below is set again so that no text from
        // the row's previous item remains.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_announce, parent, false);
        }
        // Every list element must be an AnnounceVO; anything else fails this cast with
        // ClassCastException.
        AnnounceVO announce = (AnnounceVO) list.get(position);
        TextView title = ViewHolder.get(convertView, R.id.announce_title);
        TextView time = ViewHolder.get(convertView, R.id.announce_time);
        TextView content = ViewHolder.get(convertView, R.id.announce_content);
        title.setText(announce.getTitle());
        // getCreateTime must hold a decimal number here, because Long.valueOf throws
        // NumberFormatException for other text or null and nothing here catches it.
        time.setText(TimeUtil.fomateTime(Long.valueOf(announce.getCreateTime())));
        content.setText(announce.getContent());
        return convertView;
    }
}
