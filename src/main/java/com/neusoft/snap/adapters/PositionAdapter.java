/*
 * Lists PositionVO entries, one address per row, using recycled rows and text views cached by
 * ViewHolder.
 */
package com.neusoft.snap.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.neusoft.snap.R;
import com.neusoft.snap.vo.PositionVO;

import java.util.List;

/**
 * 发动态时选择位置的adapter：每行一个地址<br>
 */
public class PositionAdapter extends BaseAdapter {

    private LayoutInflater mInflater;
    private List<PositionVO> list;

    public PositionAdapter(Context context, List<PositionVO> list) {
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
        // Inflating with the parent but with attachToRoot false gives the row its layout
        // parameters from the list without adding it; the list adds the returned view itself.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.positionitem, parent, false);
        }
        TextView address = ViewHolder.get(convertView, R.id.positiontextview);
        // Only the address is shown, while getItem returns the whole PositionVO to the caller.
        address.setText(list.get(position).getAddress());
        return convertView;
    }
}
