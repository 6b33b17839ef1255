/*
 * Binds a list of calendar to-do tasks to list rows. Each row shows the task name, the principal's
 * name and the planned finish time as text, plus a flag image chosen from the task state and
 * whether that finish time has passed. Rows are recycled through a ViewHolder kept in the row's
 * tag.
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
import com.neusoft.snap.vo.CalendarTaskVO;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * @Description 日程待办事项数据适配器
 */
public class CalendarTasksAdapter extends BaseAdapter
{

	private ArrayList<CalendarTaskVO> list;

	private LayoutInflater mInflater;
    Context context;
	

	/**
	 * Caches the row's child views and is stored as the row's tag, so a recycled row skips the
	 * findViewById lookups.
	 */
	static class ViewHolder
	{
		TextView  taskTitle;
		TextView  taskDate;
		TextView  taskPrincipalId;
		TextView  taskPrincipalName;
		ImageView taskImg;
	}

	public CalendarTasksAdapter(Context context, ArrayList<CalendarTaskVO> list)
	{
		this.context = context; 
		this.list = list;
		this.mInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount()
	{
		return list.size();
	}

	@Override
	public Object getItem(int position)
	{
		return list.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		ViewHolder holder;

		// A null convertView means no row is available for reuse, so one is inflated and its
		// holder built. Otherwise the holder saved in the tag is reused.
		if (convertView == null)
		{
			convertView = mInflater.inflate(R.layout.task_item_calendar_tasks, null);
			holder = new ViewHolder();
			holder.taskTitle = (TextView) convertView.findViewById(R.id.waitTitleTxt);
			holder.taskDate = (TextView)convertView.findViewById(R.id.waitDateTxt);
			holder.taskPrincipalId = (TextView)convertView.findViewById(R.id.principalIdTxt);
			holder.taskImg = (ImageView)convertView.findViewById(R.id.waitFlagImg);
			holder.taskPrincipalName=(TextView)convertView.findViewById(R.id.roleTxt);
			convertView.setTag(holder);
		}
		else
		{
			holder = (ViewHolder) convertView.getTag();
		}
		
		holder.taskTitle.setText(list.get(position).getTaskName());
		// The view found at principalIdTxt is given the principal's name, not an id.
		holder.taskPrincipalId.setText(list.get(position).getPrincipalName());
		// The planned finish time is read as epoch milliseconds and shown through longToString.
		String sDate = longToString(list.get(position).getPlanFinishTime());
		holder.taskDate.setText(sDate);
		
		int    state = list.get(position).getState();	
		Date date = new Date();	
		Long hDate = list.get(position).getPlanFinishTime();
		// State 3 always shows the pink flag. State 2 shows green only while the current time is
		// strictly before the planned finish; a deadline equal to or earlier than now shows gray.
		// Any other state clears the flag.
		if(3 == state){//延期			
			holder.taskImg.setBackgroundResource(R.drawable.pink_flag);
		}
		else if(2==state){//进行中 
			if( date.getTime() < hDate){     //未延期	
				holder.taskImg.setBackgroundResource(R.drawable.green_flag);
			}else{
				holder.taskImg.setBackgroundResource(R.drawable.gray_flag);
			}
		}
		else{
			// Resource 0 removes the background, so a recycled row does not keep a flag from an
			// earlier task.
			holder.taskImg.setBackgroundResource(0);
		}
		

		return convertView;
	}
	
	// 日期转换
    public String longToString(long currentTime) {    	
    	// A new formatter is built on each call and uses the default locale and time zone. For
    	// example, 0 in a UTC zone gives "1970/01/01 00:00".
    	SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm");    
    	Date dt = new Date(currentTime);        
    	String sDateTime = sdf.format(dt);  
    	return sDateTime;
    } 
    public void compareDate(){    	
    	
    }


   
}
