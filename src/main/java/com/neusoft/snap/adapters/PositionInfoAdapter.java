/*
 * List adapter that shows the "name" of each map entry and gives the select background to the
 * entry whose groupId (or deptId when no groupId key exists) equals the id passed at construction.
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

import java.util.List;
import java.util.Map;

public class PositionInfoAdapter extends BaseAdapter{
	private Context  context;
	private LayoutInflater listContainer;
	private List<Map<String, String>> listItems;
	private String id;
	/**
	 * id is the value each row's groupId or deptId is compared against.
	 */
	public PositionInfoAdapter(Context context, List<Map<String, String>> listItems, String id){
		this.context=context;
		listContainer = LayoutInflater.from(context);
		this.listItems=listItems;
		this.id=id;
	}

	@Override
	public int getCount() {
		return listItems.size();
	}

	@Override
	public Object getItem(int position) {
		
		return listItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new row is inflated on every call, so convertView goes unused and no earlier
		// background carries over.
		View itemview = listContainer.inflate(R.layout.positionitem,null);
		TextView positiontextview = (TextView) itemview.findViewById(R.id.positiontextview);
		positiontextview.setText(listItems.get(position).get("name"));
		ImageView imageView=(ImageView)itemview.findViewById(R.id.relativeLayoutbutton);
		// 有groupId时按groupId比较，否则按deptId比较
		String depId;
		if(listItems.get(position).containsKey("groupId")){
			depId=listItems.get(position).get("groupId");
		}else{
			depId=listItems.get(position).get("deptId");
		}
		// Only the matching row gets the select background; other rows keep the layout's default.
		if(depId.equals(id)){
			imageView.setBackgroundResource(R.drawable.select);
		}
		return itemview;
	}

  
}
