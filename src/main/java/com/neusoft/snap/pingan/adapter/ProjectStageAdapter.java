/*
 * Lists the stages being edited, one row per string map showing name, date, aim and progress, and
 * reports taps on a row's delete icon through the ProjectStageDeleteBack callback. Rows are
 * recycled: a new layout and Holder are made only when no convertView is passed in, and the Holder
 * travels with the view as its tag. The callback gets the row position, and the caller removes the
 * entry and refreshes the list.
 */
package com.neusoft.snap.pingan.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.neusoft.snap.pingan.R;

import java.util.HashMap;
import java.util.List;

/**
 * 项目阶段显示的adapter
 */
public class ProjectStageAdapter extends BaseAdapter {
	private LayoutInflater inflater = null; // 得到一个LayoutInfalter对象用来导入布局
	// 存放数据信息
	private Context context = null;
	private List<HashMap<String, String>> data = null; // 存放数据
	/**
	 * Holder of the row bound last, shared across getView calls; it is only meaningful inside a
	 * single call.
	 */
	private Holder holder = null; // 实例化ViewHolder
	/**
	 * Null until setBack is called, and delete taps call it without a check.
	 */
	private ProjectStageDeleteBack back = null; // 删除的返回接口

	public ProjectStageAdapter(Context context,
			List<HashMap<String, String>> data) {
		this.data = data;
		this.context = context;
		inflater = LayoutInflater.from(context); // 实例化
	}

	/**
	 * 子项删除回调类
	 */
	public interface ProjectStageDeleteBack {
		public void delete(int key);
	}

	/**
	 * 绑定接口回调方法
	 */
	public void setBack(ProjectStageDeleteBack back) {
		this.back = back;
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
		return position;
	}

	/**
	 * 此方法用来填充每个item项的数据
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// 使用缓存
		if (convertView == null) {
			holder = new Holder();
			convertView = inflater.inflate(R.layout.pingan_item_project_stage,
					null);
			holder.StageName = (TextView) convertView
					.findViewById(R.id.pingan_item_project_satge_name);
			holder.StageDate = (TextView) convertView
					.findViewById(R.id.pingan_item_project_satge_date);
			holder.StageAim = (TextView) convertView
					.findViewById(R.id.pingan_item_project_satge_aim);
			holder.StageProgress = (TextView) convertView
					.findViewById(R.id.pingan_item_project_stage_progress);
			holder.StageDelete = (ImageView) convertView
					.findViewById(R.id.pingan_item_project_stage_dalete);
			// Storing the Holder as the tag lets a recycled row skip the findViewById lookups in
			// the else branch.
			convertView.setTag(holder); // 将Holder存储到convertView中
		} else {
			holder = (Holder) convertView.getTag(); // 从convertView中获取布局管理器
		}
		holder.StageName.setText(data.get(position).get("name"));
		holder.StageDate.setText(data.get(position).get("date"));
		holder.StageAim.setText(data.get(position).get("aim"));
		// Every field is reset on each bind, so a recycled row never shows values from its
		// previous position.
		holder.StageProgress.setText(data.get(position).get("progress"));
		/**
		 * 给删除按钮绑定事件
		 */
		holder.StageDelete.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Each bind attaches a new listener that replaces the recycled row's old one, so
				// the reported position matches the row's current data.
				back.delete(position);
			}
		});
		return convertView; // 在填充完此条记录后返回给系统
	}

	public class Holder {
		public TextView StageName; // 阶段名称
		public TextView StageDate; // 阶段时间
		public TextView StageAim; // 阶段目标
		public TextView StageProgress; // 阶段进度
		public ImageView StageDelete; // 阶段删除
	}

}
