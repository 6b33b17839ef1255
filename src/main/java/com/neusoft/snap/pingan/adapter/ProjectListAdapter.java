/*
 * Shows one row per project from a list of string maps, with the project name and an icon chosen
 * by the "type" entry. Taps on a row's delete area are forwarded to a callback set through
 * setBack. Type "1" colours the name black and shows the delete icon when "luancher" parses to 0,
 * while "2" and "3" show the finished and stopped icons. The callback receives the row position,
 * so the caller owns removing the entry from data and refreshing the adapter.
 */
package com.neusoft.snap.pingan.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.neusoft.snap.pingan.R;

import java.util.HashMap;
import java.util.List;

/**
 * 项目列表的适配器
 */
public class ProjectListAdapter extends BaseAdapter {
	private LayoutInflater inflater = null; // 得到一个LayoutInfalter对象用来导入布局
	// 存放数据信息
	private Context context = null;
	private List<HashMap<String, String>> data = null; // 存放数据
	/**
	 * Stays null until setBack is called, and a tap on a delete area calls it directly, so setBack
	 * must come before rows can be tapped.
	 */
	private ProjectDelteBack back = null; // 删除的回调接口

	public ProjectListAdapter(Context context, List<HashMap<String, String>> data) {
		this.data = data;
		this.context = context;
		inflater = LayoutInflater.from(context); // 实例化
	}

	public interface ProjectDelteBack {
		public void delete(int index);
	}

	/*
	 * 获取列表长度
	 */
	@Override
	public int getCount() {
		return data.size();
	}

	/**
	 * 获取当前项
	 */
	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	/**
	 * 获取当前的id
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * 绑定返回值
	 * 
	 * @param back
	 */
	public void setBack(ProjectDelteBack back) {
		this.back = back;
	}

	/**
	 * 此方法用来填充每个item项的数据
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup partent) {
		ViewHolder holder = new ViewHolder(); // 实例化ViewHolder

		// Each call inflates a new row, so the icons set below start from the layout's defaults.
		convertView = inflater.inflate(R.layout.pingan_item_project_list, null);
		holder.project_name = (TextView) convertView
				.findViewById(R.id.pingan_item_project_list_name);
		holder.project_delete = (ImageView) convertView
				.findViewById(R.id.pingan_item_project_list_delete);
		holder.delete_lin = (LinearLayout) convertView
				.findViewById(R.id.pingan_item_project_list_delete_lin);
		holder.project_type = (ImageView) convertView
				.findViewById(R.id.pingan_item_project_list_type);
		holder.project_name.setText(data.get(position).get("Name"));
		// Parsed for every row, even when type is not "1", so each map needs a numeric "luancher"
		// value or parseInt throws.
		int luan = Integer.parseInt(data.get(position).get("luancher"));
		// equals is called on the "type" value, so a map without "type" throws
		// NullPointerException here.
		if (data.get(position).get("type").equals("1")) {
			holder.project_name.setTextColor(context.getResources().getColor(
					R.color.text_black));
			if (luan == 0) {
				Log.e("设置点击删除按钮", "位置:" + position);
				Drawable drawable = context.getResources().getDrawable(
						R.drawable.pingan_project_delete);
				holder.project_delete.setImageDrawable(drawable);
			}
		} else if (data.get(position).get("type").equals("2")) {
			Drawable drawable = context.getResources().getDrawable(
					R.drawable.pingan_project_finish);
			holder.project_type.setImageDrawable(drawable);
		} else if (data.get(position).get("type").equals("3")) {
			Drawable drawable = context.getResources().getDrawable(
					R.drawable.pingan_project_stop);
			holder.project_type.setImageDrawable(drawable);
		}

		// 给删除按钮设置监听事件
		holder.delete_lin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The position is captured per row at bind time. After removing an item the list
				// must be re-bound so the remaining rows hold current indexes.
				back.delete(position);
			}
		});

		return convertView; // 在填充完此条记录后返回给系统
	}

	public class ViewHolder {
		public TextView project_name; // 项目名称
		public ImageView project_delete; // 项目删除
		public LinearLayout delete_lin; // 删除按钮
		public ImageView project_type; // 项目状态图标
	}

}
