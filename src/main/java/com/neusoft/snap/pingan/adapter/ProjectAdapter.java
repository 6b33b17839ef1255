/*
 * Binds a list of string maps, one per project stage, to rows built from the pingan_item_project
 * layout. Each getView call inflates a fresh row and fills in the name, aim, progress and a "阶段
 * n/total" label. It then picks the status text, dot icon and date styling from the numeric "type"
 * entry. Types 1 to 4 give not started, finished, delayed and in progress. A delayed row also
 * strikes through the old date and shows the new date plus a "person : reason" line, while other
 * type values leave only the common fields set.
 */
package com.neusoft.snap.pingan.adapter;

import android.content.Context;
import android.graphics.Paint;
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
 * 项目的每个阶段的显示
 */
public class ProjectAdapter extends BaseAdapter {
	private LayoutInflater inflater = null; // 得到一个LayoutInfalter对象用来导入布局
	// 存放数据信息
	private Context context = null;
	/**
	 * Stage total shown in every row's position label. It is taken once in the constructor, so it
	 * does not follow later changes to the list, while getCount reads data.size() each time.
	 */
	private int Len = 0;
	private List<HashMap<String, String>> data = null; // 存放数据

	public ProjectAdapter(Context context, List<HashMap<String, String>> data) {
		this.data = data;
		this.context = context;
		inflater = LayoutInflater.from(context); // 实例化
		Len = data.size();
	}

	/*
	 * 获取列表长度
	 */
	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row index doubles as its id, so ids stay stable only while the list order is
		// unchanged.
		return position;
	}

	/**
	 * 此方法用来填充每个item项的数据
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = new ViewHolder(); // 实例化ViewHolder
		// A new row is inflated on every call and convertView is ignored. As a result, none of the
		// visibility, strike-through or colour changes made below can carry over from another
		// position.
		convertView = inflater.inflate(R.layout.pingan_item_project, null);
		holder.Name = (TextView) convertView
				.findViewById(R.id.pingan_item_project_name);// 项目名称
		holder.Position = (TextView) convertView
				.findViewById(R.id.pingan_item_project_stage_num);// 阶段位置
		holder.Date = (TextView) convertView
				.findViewById(R.id.pingan_item_project_time);// 阶段时间
		holder.Point = (ImageView) convertView
				.findViewById(R.id.pingan_item_project_point);// 状态点
		holder.Type = (TextView) convertView
				.findViewById(R.id.pingan_item_project_type);// 项目状态
		holder.Progress = (TextView) convertView
				.findViewById(R.id.pingan_item_project_progress);// 阶段目标进度
		holder.NewDate = (TextView) convertView
				.findViewById(R.id.pingan_item_project_new_time);// 延期
		holder.Aim = (TextView) convertView
				.findViewById(R.id.pingan_item_project_aim);
		holder.Reason = (TextView) convertView
				.findViewById(R.id.pingan_item_project_reason);// 延期原因
		holder.ReasonLin = (LinearLayout) convertView
				.findViewById(R.id.pingan_item_project_reason_lin);// 延期原因layout
		// parseInt throws NumberFormatException when "type" is missing or not a number, so every
		// map must carry an integer string here.
		int type = Integer.parseInt(data.get(position).get("type"));
		holder.Name.setText(data.get(position).get("name"));
		holder.Aim.setText(data.get(position).get("aim"));
		holder.Progress.setText(data.get(position).get("progress"));
		// For example, position 0 in a list of 5 stages reads "阶段1/5".
		holder.Position.setText("阶段" + (position + 1) + "/" + Len);
		if (type == 1) {
			// 未开始
			holder.Date.setText(data.get(position).get("date"));
			holder.Type.setText("未开始");
		} else if (type == 2) {
			// 完成
			holder.Type.setText("完成");
			Drawable drawable = context.getResources().getDrawable(
					R.drawable.pingan_project_finish);
			holder.Point.setImageDrawable(drawable);
			holder.Date.setText(data.get(position).get("date"));
			holder.Progress.setText(data.get(position).get("progress"));
		} else if (type == 3) {
			// 延期
			Drawable drawable = context.getResources().getDrawable(
					R.drawable.pingan_project_delay);
			holder.Point.setImageDrawable(drawable);
			holder.Type.setText("延期");
			holder.Type.setTextColor(context.getResources().getColor(
					R.color.pingan_red));
			holder.Date.setText(data.get(position).get("date"));
			// The OR keeps the TextView's existing paint flags and adds strike-through on top of
			// them.
			holder.Date.setPaintFlags(holder.Date.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG); // 时间设置删除效果
			holder.NewDate.setText(data.get(position).get("delayDate"));
			holder.NewDate.setVisibility(View.VISIBLE);
			holder.ReasonLin.setVisibility(View.VISIBLE);
			// If either key is missing, string concatenation prints "null" in its place.
			String s = data.get(position).get("person") + " : "
					+ data.get(position).get("reason");
			holder.Reason.setText(s);
		} else if (type == 4) {
			// 正在进行
			holder.Type.setText("正在进行");
			holder.Date.setText(data.get(position).get("date"));
			Drawable d = context.getResources().getDrawable(
					R.drawable.pingan_project_now);
			holder.Point.setImageDrawable(d);
		}
		Log.e("项目阶段", "设置名称和目标进度" + "  位置: " + position);
		return convertView; // 在填充完此条记录后返回给系统
	}

	/**
	 * Plain holder for the row's views; here it is filled fresh on each call and never stored as a
	 * tag.
	 */
	public class ViewHolder {
		public TextView Name; // 阶段名称
		public TextView Position; // 阶段位置
		public TextView Date; // 阶段时间
		public ImageView Point; // 状态图标
		public TextView Type; // 阶段状态
		public TextView Progress; // 阶段目标进度
		public TextView NewDate; // 延期之后的新时间
		public TextView Aim; // 阶段目标
		public TextView Reason; // 延期原因
		public LinearLayout ReasonLin; // 延期原因布局
	}
}
