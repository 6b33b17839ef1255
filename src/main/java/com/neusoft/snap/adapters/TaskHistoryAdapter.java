/*
 * Lists TaskHistoryVO entries in list order, one row per entry, showing the acting user's name,
 * the time as formatted by TimeUtil and the entry's content.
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
import com.neusoft.snap.vo.TaskHistoryVO;

import java.util.ArrayList;

/**
 * 任务历史记录的adapter：操作人、时间、操作内容<br>
 */
public class TaskHistoryAdapter extends BaseAdapter {

    private LayoutInflater mInflater;
    /**
     * Held by reference, so changes made to the caller's list appear after notifyDataSetChanged,
     * and getCount reads the list's current size.
     */
    private ArrayList<TaskHistoryVO> list;

    public TaskHistoryAdapter(Context context, ArrayList<TaskHistoryVO> list) {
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
        // A recycled row keeps its child views and their cached lookups, and all three texts are
        // overwritten below.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_task_history, parent, false);
        }
        TaskHistoryVO history = list.get(position);
        TextView name = ViewHolder.get(convertView, R.id.task_history_name);
        TextView time = ViewHolder.get(convertView, R.id.task_history_time);
        TextView content = ViewHolder.get(convertView, R.id.task_history_content);
        name.setText(history.getUserName());
        // Formatting of the creation time is left entirely to TimeUtil.fomateTime.
        time.setText(TimeUtil.fomateTime(history.getCreateTime()));
        content.setText(history.getContent());
        return convertView;
    }
}
