/*
 * Binds a list of PersonalGroupVO items to rows of group_item_layout, showing each group's logo,
 * name and description. getView reuses rows through a ViewHolder kept in the row's tag. It writes
 * the row's logo URL into imgUrl and the holder into mHolder, and initImg then reads both fields,
 * so they must be set before it is called. Tapping a row sends a /group/home request with the
 * group id, and the returned code decides between a no-permission alert and opening
 * GroupHomePageActivity.
 */
package com.neusoft.snap.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.neusoft.nmaf.network.http.JsonHttpResponseHandler;
import com.neusoft.nmaf.network.http.RequestParams;
import com.neusoft.snap.R;
import com.neusoft.snap.activities.group.GroupHomePageActivity;
import com.neusoft.snap.utils.SnapHttpClient;
import com.neusoft.snap.utils.Utils;
import com.neusoft.snap.views.CircleImageView;
import com.neusoft.snap.vo.PersonalGroupVO;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @category我的群组适配器adapter类
 *
 */
public class GroupsAdapter extends BaseAdapter {
	ImageLoader imageLoader;
	private LayoutInflater mInflater = null;
	DisplayImageOptions options;
	private Context context;// 上下文
	private ArrayList<PersonalGroupVO> list;// 数据源
	/**
	 * Holder of the row currently being bound; getView sets it and initImg reads it straight
	 * after.
	 */
	private ViewHolder mHolder;
	private RequestParams mParams;
	/**
	 * Logo URL of the row being bound, handed to initImg through this field rather than as an
	 * argument.
	 */
	private String imgUrl;// 图片地址

	/**
	 * @category构造方法
	 * @param context
	 * @param list
	 */
	public GroupsAdapter(Context context, ArrayList<PersonalGroupVO> list) {
		mInflater = LayoutInflater.from(context);
		this.context = context;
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
		// The id is just the position, so it names a different item once the list changes.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		mHolder = null;
		// A new row is inflated only when there is no recycled view; a recycled row already
		// carries its holder as its tag.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.group_item_layout, null);
			mHolder = new ViewHolder();
			mHolder.circleImg = (CircleImageView) convertView
					.findViewById(R.id.group_icon);// 圆形图片
			mHolder.groupName = (TextView) convertView
					.findViewById(R.id.group_name);// 群组名称
			mHolder.groupDes = (TextView) convertView
					.findViewById(R.id.group_info);// 群简介
			convertView.setTag(mHolder);
		} else {
			mHolder = (ViewHolder) convertView.getTag();
		}

		// imgUrl must be set before initImg runs, or the previous row's logo would be shown.
		imgUrl = list.get(position).getGroupSmallLogo();//获取图片地址
		initImg();
		mHolder.groupName.setText(list.get(position).getName());
		mHolder.groupDes.setText(list.get(position).getDescription());

		convertView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The group is looked up when the row is clicked, not when it is bound; a null id
				// sends no request.
				final String groupId = list.get(position).getGroupId();
				if (groupId != null) {
					httpInfoRequest(groupId);
				}
			}
		});

		return convertView;
	}

	/**
	 * @category http请求，根据groupId确定是否能进入群资讯
	 * @param groupId
	 */
	public void httpInfoRequest(final String groupId) {
		String url = "/group/home";
		mParams = new RequestParams();
		mParams.put("groupId", groupId);
		SnapHttpClient.get(url, mParams, new JsonHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode,
					JSONObject response) {
				String CODE;
				try {
					// A code of "-1" shows the alert and "0" opens the group home page with
					// groupId as an extra; any other code does nothing. A missing "code" key
					// throws JSONException, which is only printed.
					CODE = response.getString("code");// 获得返回数据的状态吗
					if ("-1".equals(CODE)) {
						Utils.showAlertDialog(context, "你没有权限访问该群!");
					}
					if ("0".equals(CODE)) {
						Intent intent = new Intent();
						intent.putExtra("groupId", groupId);
						intent.setClass(context,
								GroupHomePageActivity.class);
						context.startActivity(intent);
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(Throwable error, String content) {
				Toast.makeText(context, "网络有问题!", Toast.LENGTH_SHORT).show();
			}
		});

	}

	/**
	 * 
	 * @category 初始化图片
	 */
	public void initImg() {
		imageLoader = ImageLoader.getInstance();
		// Options are rebuilt on every call. The transparent drawable covers loading, an empty URI
		// and failure. Images are cached in memory and on disk, downsampled by powers of two, and
		// decoded as RGB_565, which uses 2 bytes per pixel instead of 4.
		options = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.tranparent)
				.showImageForEmptyUri(R.drawable.tranparent)
				.showImageOnFail(R.drawable.tranparent).cacheInMemory()
				.cacheOnDisc().imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
				.bitmapConfig(Bitmap.Config.RGB_565).build();
		imageLoader.displayImage(imgUrl,
				mHolder.circleImg, options, new SimpleImageLoadingListener() {
				});

	}

	/**
	 * Stored as each row's tag so findViewById runs only when the row is first inflated.
	 */
	class ViewHolder {
		private CircleImageView circleImg;
		private TextView groupName;
		private TextView groupDes;
	}

}
