/*
 * Binds a list of RefuseInfo to the platform's two-line rows, with the name on the first line and
 * the reason on the second.
 */
package com.neusoft.snap.pingan.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.neusoft.snap.pingan.vo.RefuseInfo;

import java.util.List;

/**
 * 邀约拒绝人列表的adapter：每行显示姓名和拒绝理由<br>
 */
public class PingAnItemAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    /**
     * Held by reference, so changes to the caller's list show after notifyDataSetChanged; a null
     * list gives zero rows.
     */
    private List<RefuseInfo> data;

    public PingAnItemAdapter(Context context, List<RefuseInfo> data) {
        this.data = data;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return data == null ? 0 : data.size();
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled views are reused and only their texts reset, so both fields are written for
        // every row each time.
        if (convertView == null) {
            convertView = inflater.inflate(android.R.layout.simple_list_item_2, parent, false);
        }
        RefuseInfo info = data.get(position);
        ((TextView) convertView.findViewById(android.R.id.text1)).setText(info.getName());
        ((TextView) convertView.findViewById(android.R.id.text2)).setText(info.getReason());
        return convertView;
    }
}
