/*
 * Binds WaitToVO items to item_wait_task rows in one of two modes chosen by the constructor's
 * flag. With flag 0 the row shows the principal's name and a due-date label: tasks due today show
 * "今天" in red with a gray flag when overdue, or in blue with a green flag otherwise. Other days
 * show the first ten characters of the formatted date in gray, with a gray flag for past days and
 * a green flag otherwise. With flag 1 the row shows the creator's name and either a fixed label
 * for today or the plan finish time formatted by SnapUtils. Any other flag sets only the title and
 * time.
 */
package com.neusoft.snap.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.neusoft.snap.R;
import com.neusoft.snap.utils.SnapUtils;
import com.neusoft.snap.vo.WaitToVO;

import java.util.ArrayList;

public class WaitTaskAdapter extends BaseAdapter {

	Context context;
	private ArrayList<WaitToVO> list;
	private LayoutInflater mInflater;
	/**
	 * 0 or 1 picks the row mode in getView. Any other value leaves the role, name, date and colors
	 * as they are.
	 */
	private int flag;
	
	public WaitTaskAdapter(Context context, ArrayList<WaitToVO> list,int flag) {
		this.context = context;
		this.list = list;
		this.flag = flag;
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return (list == null) ? 0 : list.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the WaitToVO itself. An out-of-range position throws from the list.
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// A new row is inflated and its views cached in a ViewHolder tag. A recycled row reuses
		// that tag.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.item_wait_task, null);
			holder = new ViewHolder();
			holder.waitTitleTxt = (TextView) convertView.findViewById(R.id.waitTitleTxt);
			holder.waitDateTxt = (TextView) convertView.findViewById(R.id.waitDateTxt);
			holder.waitTimeTxt = (TextView) convertView.findViewById(R.id.waitTimeTxt);
			holder.principalIdTxt = (TextView) convertView.findViewById(R.id.principalIdTxt);
			holder.waitFlagImg = (ImageView) convertView.findViewById(R.id.waitFlagImg);
			holder.roleTxt = (TextView) convertView.findViewById(R.id.roleTxt);
			convertView.setTag(holder);
		}else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		holder.waitTitleTxt.setText(list.get(position).getTaskName());
		
		// The time text is set in every mode, before the flag branch.
		holder.waitTimeTxt.setText(list.get(position).getFormateTime());
		if (flag == 0) {
			holder.roleTxt.setText("负责人:");
			holder.principalIdTxt.setText(list.get(position).getPrincipalName());// 负责人
			// In flag 0 every path sets both text colors and the flag image, so a recycled row
			// never keeps another row's styling.
			if (list.get(position).isToday()) {
				holder.waitDateTxt.setText("今天");
				if (list.get(position).isTodayOvertime()) {
					holder.waitTimeTxt.setTextColor(context.getResources().getColor(R.color.red));
					holder.waitDateTxt.setTextColor(context.getResources().getColor(R.color.red));
					holder.waitFlagImg.setBackgroundResource(R.drawable.gray_flag);
				}else {
					holder.waitTimeTxt.setTextColor(context.getResources().getColor(R.color.blue_time));
					holder.waitDateTxt.setTextColor(context.getResources().getColor(R.color.blue_time));
					holder.waitFlagImg.setBackgroundResource(R.drawable.green_flag);
				}
			}else {
				if (list.get(position).isPreviousDay()) {
					holder.waitFlagImg.setBackgroundResource(R.drawable.gray_flag);
				}else {
					holder.waitFlagImg.setBackgroundResource(R.drawable.green_flag);
				}
				// Keeps the first 10 characters of the formatted date. A shorter string makes
				// substring throw.
				holder.waitDateTxt.setText(list.get(position).getFormateDate().substring(0, 10));
				holder.waitDateTxt.setTextColor(context.getResources().getColor(R.color.text_gray));
				holder.waitTimeTxt.setTextColor(context.getResources().getColor(R.color.text_gray));
			}
		}else if (flag == 1) {
			holder.roleTxt.setText("\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd:");
			holder.principalIdTxt.setText(list.get(position).getCreatorName());
			if (list.get(position).isToday()) {
				holder.waitDateTxt.setText("\ufffd\ufffd\ufffd\ufffd");
			}else {
				// planFinishTime is parsed with Long.valueOf, so non-numeric text throws
				// NumberFormatException.
				holder.waitDateTxt.setText(SnapUtils.formatTime(Long.valueOf(list.get(position).getPlanFinishTime())));
			}
		}
		return convertView;
	}

	
	/**
	 * Child views of one row, cached in the row view's tag.
	 */
	class ViewHolder{
		TextView waitTitleTxt;
		TextView waitDateTxt;
		TextView waitTimeTxt;
		TextView principalIdTxt;
		TextView roleTxt;
		ImageView waitFlagImg;
	}

	private class ConvertViewListener implements View.OnClickListener {
		private int position;

		ConvertViewListener(int position) {
			this.position = position;
		}

		@Override
		public void onClick(View v) {
		}
	}

}
