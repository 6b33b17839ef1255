/*
 * Lists the companion apps other than the one that is running and opens the chosen app through
 * OtherAppLoginUtil when it is installed, otherwise showing a not-installed toast. The constructor
 * builds the fixed list once; getView binds the name and icon and sets the click handling for each
 * row.
 */
package com.neusoft.snap.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.neusoft.snap.R;
import com.neusoft.snap.utils.OtherAppLoginUtil;
import com.neusoft.snap.utils.PackageUtil;

import java.util.ArrayList;
import java.util.List;

public class AppListAdapter extends BaseAdapter {

	/**
	 * Package names compared with the running app's package in the constructor and used to look up
	 * and launch the target app.
	 */
	public String snap = "com.neusoft.snap";//定义app的packets变量
	public String pan = "com.neusoft.snappan";//定义app的packets变量
	public String task = "com.neusoft.snaptask";//定义app的packets变量
	private LayoutInflater listContainer; // 视图容器
	private Context context;
	private List<AppVO> apps;



	public AppListAdapter(Context context) {
		this.context = context;
		// 创建视图容器并设置上下文
		listContainer = LayoutInflater.from(context);
		apps = new ArrayList<AppVO>();
		// Entries are added in the order snap, task, pan, skipping the one equal to the host
		// package. Example: when running as the task app, the list holds snap and pan.
		String stringAppName = PackageUtil.getAppPackageInfo(context).packageName;
		
		if (!stringAppName.equals(snap) ) {
			apps.add(new AppVO(snap,context.getString(R.string.appname_snap),R.drawable.snap_icon));
		}
		if (!stringAppName.equals(task)) {
			apps.add(new AppVO(task,context.getString(R.string.appname_task), R.drawable.task_icon));
		}
		if (!stringAppName.equals(pan)) {
			apps.add(new AppVO(pan,context.getString(R.string.appname_pan), R.drawable.pan_icon));
		}
		
		
		
	}

	@Override
	public int getCount() {
		return apps.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns null only for an empty list, where getCount is 0 and no row is requested.
		return (apps.size() == 0) ? null : apps.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder mViewHolder;
		if (convertView == null) {
			mViewHolder = new ViewHolder();
			convertView = listContainer.inflate(R.layout.more_app_item, null);
			mViewHolder.icon = (ImageView) convertView.findViewById(R.id.moreappitemiv);
			mViewHolder.appName = (TextView) convertView.findViewById(R.id.moreappitemtv);
			convertView.setTag(mViewHolder);
		} else {
			mViewHolder = (ViewHolder) convertView.getTag();
		}
		
		final AppVO appVO = (AppVO) getItem(position);
		mViewHolder.appName.setText(appVO.getAppName());
		// The icon is applied as the view's background, not its image source.
		mViewHolder.icon.setBackgroundResource(appVO.getAppIcon());
		
		convertView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A non-null ApplicationInfo is the installation check that picks between
				// launching the app and the toast.
				if (PackageUtil.getApplicationInfo(context,appVO.getPacketName()) != null) {
					new OtherAppLoginUtil(context,appVO.getPacketName()).getRedirectUrl1();
				} else {
					Toast.makeText(context,context.getString(R.string.noapp) , 1000).show();
				}
			}
		});
		return convertView;
	}

	private class ViewHolder {
		public ImageView icon;
		public TextView appName;
	}

	/**
	 * Package name, display name and icon resource for one entry, filled once in the constructor.
	 */
	private class AppVO {
		private String packetName;
		private String appName;
		private int appIcon;

		public AppVO(String packetName, String appName, int appIcon) {
			this.setPacketName(packetName);
			this.setAppName(appName);
			this.setAppIcon(appIcon);
		}

		public String getPacketName() {
			return packetName;
		}

		public void setPacketName(String packetName) {
			this.packetName = packetName;
		}

		public String getAppName() {
			return appName;
		}

		public void setAppName(String appName) {
			this.appName = appName;
		}

		public int getAppIcon() {
			return appIcon;
		}

		public void setAppIcon(int appIcon) {
			this.appIcon = appIcon;
		}
	}

}
