/*
 * Adapts a list of department beans into rows that show each department's name, an online/total
 * count and a light or dark icon depending on whether anyone is online. getView inflates
 * im_dept_item only when no recycled row is offered and caches its child views in a ViewHolder
 * tag. Tapping a row opens DeptMemActivity with that department's id as the "deptId" extra.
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

import com.neusoft.nmaf.im.beans.ReceivedMessageDeptBean;
import com.neusoft.snap.R;
import com.neusoft.snap.activities.im.DeptMemActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;
import java.util.List;

/**
 * 部门适配器
 */
public class ImDeptAdapter extends BaseAdapter {

    private LayoutInflater mInflater;
    private Context context;
    /**
     * The constructor replaces this empty list with the caller's list by reference, so the
     * caller's later edits show up once notifyDataSetChanged is called.
     */
    private List<ReceivedMessageDeptBean> deptlist = new ArrayList<ReceivedMessageDeptBean>();
    private DisplayImageOptions options;
    ImageLoader imageLoader = ImageLoader.getInstance();

    public ImDeptAdapter(Context context, List<ReceivedMessageDeptBean> list) {
        this.context = context;
        deptlist = list;
        mInflater = LayoutInflater.from(context);
        options = new DisplayImageOptions.Builder()
                .showStubImage(R.drawable.tranparent)
                .showImageForEmptyUri(R.drawable.tranparent)
                .showImageOnFail(R.drawable.tranparent).cacheInMemory()
                .cacheOnDisc().imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                .bitmapConfig(Bitmap.Config.RGB_565).build();
    }

    @Override
    public int getCount() {
        return deptlist.size();
    }

    @Override
    public Object getItem(int i) {
        return deptlist.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The row position doubles as the id, so ids do not stay with a department when the list
        // changes.
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup paramViewGroup) {
        final ReceivedMessageDeptBean rmdb = deptlist.get(position);
        ViewHolder viewHolder;
        // A null convertView means there is no recycled row, so the layout is inflated and its
        // child views are looked up once and stored in the tag; later binds reuse them through
        // getTag.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.im_dept_item, null);
            viewHolder.deptName = (TextView) convertView.findViewById(R.id.dept_name);
            viewHolder.deptCount = (TextView) convertView.findViewById(R.id.dept_count);
            viewHolder.deptImg = (ImageView)convertView.findViewById(R.id.dept_img);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // The online count is shown reduced by one unless it is zero, and the zero check keeps the
        // text from going negative: online 5 of 20 shows "(4/20)", and online 0 of 20 shows
        // "(0/20)".
        viewHolder.deptCount.setText("(" + (rmdb.getOnlineCount() != 0 ? rmdb.getOnlineCount()-1 : 0) + "/" + rmdb.getAllCount() + ")");
        viewHolder.deptName.setText(rmdb.getName());
        // The icon uses the raw online count, so a department with an online count of 1 shows
        // "(0/N)" but still gets the light icon.
        if(rmdb.getOnlineCount() !=0){
            viewHolder.deptImg.setImageResource(R.drawable.dept_icon_light);
        } else {
            viewHolder.deptImg.setImageResource(R.drawable.dept_icon_dark);
        }
        // A new listener is set on every bind, so a recycled row always opens the department it
        // currently shows.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Intent intent = new Intent();
                intent.putExtra("deptId", rmdb.getId());
                intent.setClass(context, DeptMemActivity.class);
                context.startActivity(intent);
            }
        });
        return convertView;
    }

    public List<ReceivedMessageDeptBean> getDeptlist() {
        return deptlist;
    }

    /**
     * Swaps the backing list without notifying; call notifyDataSetChanged afterwards so the rows
     * are redrawn.
     */
    public void setDeptlist(List<ReceivedMessageDeptBean> deptlist) {
        this.deptlist = deptlist;
    }

    class ViewHolder {
        TextView deptName;
        TextView deptCount;
        ImageView deptImg;
    }

}
