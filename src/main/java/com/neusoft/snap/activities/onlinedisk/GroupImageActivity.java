/*
 * Fetches the images shared in a group chat or a single chat from the IM server, groups them by
 * year and month, and shows each group as one row of a pull-to-refresh list. onCreate reads the
 * intent extras, builds the views, attaches the refresh listener and then starts the first load
 * with getAllImage(true). The response handler parses each JSON item into an ImageVO, sorts the
 * list in descending order by its formatted date and passes it to initData, which buckets the
 * images and fills mArrayList. The boolean flag runs through the whole path: true means the first
 * load (show the loading dialog, create the adapter) and false means a pull refresh (end the
 * refresh state, notify the existing adapter).
 */
package com.neusoft.snap.activities.onlinedisk;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.neusoft.libuicustom.SnapLoadingDialog;
import com.neusoft.libuicustom.SnapTitleBar;
import com.neusoft.nmaf.base.NmafFragmentActivity;
import com.neusoft.nmaf.im.constant.UrlConstant;
import com.neusoft.nmaf.network.http.JsonHttpResponseHandler;
import com.neusoft.nmaf.network.http.RequestParams;
import com.neusoft.nmaf.utils.CommonUtils;
import com.neusoft.snap.R;
import com.neusoft.snap.adapters.GroupFileAdapter;
import com.neusoft.snap.adapters.GroupImageAdapter;
import com.neusoft.snap.reponse.CategoryResponse;
import com.neusoft.snap.utils.CheckNetUtil;
import com.neusoft.snap.utils.MyJsonUtils;
import com.neusoft.snap.utils.SnapHttpClient;
import com.neusoft.snap.views.PullToRefreshListViewGai;
import com.neusoft.snap.vo.FileVO;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupImageActivity extends NmafFragmentActivity{
	
	private PullToRefreshListViewGai mListView;
	// 映射表
	private ArrayList<ArrayList<ImageVO>> mArrayList;
	
	
	private GroupImageAdapter mListViewAdapter;
	private String fileListUrl = "imagelist";
	private Context mContext;

	private CategoryResponse categoryResponse;

	private RequestParams params;
	/**
	 * Initial path id "0"; no method shown here changes it.
	 */
	private String currentPathId = "0";
	private GroupFileAdapter categoryAdapter;

	private LinearLayout operateLayout;
	private String personalId;
	private String groupId;
	private List<ImageVO> mImageVOs = new ArrayList<ImageVO>();
	private String targetUserId;
	private String type;
	/**
	 * 加载Dialog
	 */
	private Dialog dlgLoading = null;
	
	private int TYPE_CHAT = 1;	//表示群图片从聊天过了
	private int TYPE_PAN = 0;	//表示群图片从网盘过来的
	private int adapterType = TYPE_PAN;		//表示从哪个入口个进入这个页面的当前默认为网盘
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_online_disk);
		personalId = getIntent().getStringExtra("personalId");
		targetUserId = getIntent().getStringExtra("targetUserId");
		groupId = getIntent().getStringExtra("groupId");
		type =getIntent().getStringExtra("type");
		initView();
		initListeners();
		getAllImage(true);
	}
	
	/**
	 * 数据处理方法
	 * @param mImageVOs
	 * @param flag
	 */
	private void initData(List<ImageVO> mImageVOs, boolean flag){
			// The first call creates the list. Later calls clear it in place, because the adapter
			// was given this same list object on the first load and reads the new rows after
			// notifyDataSetChanged.
			if (mArrayList == null) {
				mArrayList = new ArrayList<ArrayList<ImageVO>>();
			} else {
				mArrayList.clear();
			}
		    //map之间就是“映射”关系，而且这个“映射”是有顺序的。 
		    Map<Map<String, Object>, ArrayList<ImageVO>> imageMap = new LinkedHashMap<Map<String, Object> ,ArrayList<ImageVO>>();

			// 根据日期分类，日期相同的归为一组 
		for (ImageVO imageVO : mImageVOs) { 
			// A new map is built for each image and used as a key. HashMap equality compares
			// entries, so two maps holding the same uploadTime string count as the same key.
			Map<String, Object> dateMap = new HashMap<String, Object>(); 
			//获取存储的时间字段的前10个字符（年月）
			String uploadTime =imageVO.getDate().substring(0, 10);
			// Dates use the pattern "yyyy年 MM月 dd日", so the first 10 characters are the four year
			// digits, 年, a space, two month digits, 月 and a space. The day is dropped, so images
			// are grouped by year and month, not by day.
			dateMap.put("uploadTime", uploadTime); 
				
			// An image whose year and month already have a group is appended to that group's list.
			if (imageMap.containsKey(dateMap)) { 
				// 如果Map中已经包含该日期，则将该文件添加到文件列表中
				if (imageVO != null) {
					// 将该文件添加到文件列表中 
					imageMap.get(dateMap).add(imageVO); 
				} 
			} else {
				//如果Map中不存在该日期，则以该日期创建一个List列表，
				//并将该文件添加到列表中，再将该日期列表添加到Map中 
				ArrayList<ImageVO> arrayListForEveryGridView = new ArrayList<GroupImageActivity.ImageVO>(); 
				if (imageVO != null) { 
					//存入日期相同接下来的一个信息
					arrayListForEveryGridView.add(imageVO); 
				} 
				// LinkedHashMap keeps insertion order. Because the input is already sorted in
				// descending date order, groups come out latest month first, and images inside a
				// group keep their sorted order.
				imageMap.put(dateMap ,arrayListForEveryGridView); 
			} 
		} 
			//得到每个GridView下面的信息 
			for(Map<String,Object> key : imageMap.keySet()){ 
				// Each month's list becomes one row of the list view.
				mArrayList.add(imageMap.get(key)); 
			} 
		
			// On the first load (flag true) a new adapter is bound to mArrayList. On a refresh
			// only a change notice is sent, which requires that an earlier flag-true call already
			// created mListViewAdapter.
			if(flag){
				mListViewAdapter = new GroupImageAdapter(mArrayList, GroupImageActivity.this);
				mListView.setAdapter(mListViewAdapter);
			} else {
				mListViewAdapter.notifyDataSetChanged();
			}
		
	}

	/**
	 * 初始化操作
	 */
	private void initView() {
		// Entry point from the "from" extra, defaulting to TYPE_PAN when the extra is absent.
		adapterType = getIntent().getIntExtra("from", TYPE_PAN);
		SnapTitleBar titleBar = (SnapTitleBar) this.findViewById(R.id.title_bar);
		// The value "group" selects the group title; any other value gets the plain image title.
		if(type.equals("group")){
			titleBar.setTitle(this.getResources().getString(R.string.share_group_image));
		} else {
			titleBar.setTitle(this.getResources().getString(R.string.share_image));
		}
		titleBar.setLeftLayoutClickListener(new android.view.View.OnClickListener(){
				
			@Override
			public void onClick(View v) {
				doGoBack();
			}
		});
		
		titleBar.setRightLayoutClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				showDialog();
			}
		});
		// The right-side layout is hidden right after its listener is set, so showDialog can only
		// be reached from the title bar once that layout is shown again.
		titleBar.hideRightLayout();
		mContext = this;
		dlgLoading = new SnapLoadingDialog(this);
		
		mListView = (PullToRefreshListViewGai) this.findViewById(R.id.mListView);
		mListView.setOverScrollMode(View.OVER_SCROLL_NEVER);
		operateLayout = (LinearLayout) this.findViewById(R.id.operate);
		operateLayout.setVisibility(View.GONE);
	}


	private void initListeners() {
		// 下拉加载时执行该方法
		mListView.setOnRefreshListener(new PullToRefreshListViewGai.OnRefreshListener() {

			@Override
			public void onRefresh() {
				// A pull refresh reloads with flag false, so no loading dialog appears and the
				// adapter is only notified.
				getAllImage(false);
			}

		});

	}

	private void doGoBack() {
		this.finish();
	}


	private void showDialog(){
		final Dialog mDialog = new Dialog(this, R.style.TipDialog);
		mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mDialog.setContentView(R.layout.dialog_pan_upload);
		RelativeLayout rl_pic = (RelativeLayout) mDialog
				.findViewById(R.id.pan_upload_pic);
		RelativeLayout rl_file = (RelativeLayout) mDialog
				.findViewById(R.id.pan_upload_file);
		rl_file.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mDialog.dismiss();
				Intent intent = new Intent();
				// The upload screen is started with CLEAR_TOP and path id "0". The picture option
				// below only closes the dialog.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("pathId", "0");
				intent.setClass(mContext, UploadLocalFileActivity.class);
				startActivity(intent);
			}
		});
		rl_pic.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mDialog.dismiss();
			}
		});

		mDialog.show();
	
	}
	
	/**
	 * 获取网络数据信息
	 * 
	 * @param flag
	 */
	private void getAllImage(final boolean flag) {
		if (!CheckNetUtil.isNetworkAvailable()) {
			
			// Without network the request callbacks never run, so a pending pull refresh must be
			// ended here or the list would stay in its refreshing state.
			if (!flag) {
				mListView.onRefreshComplete();
			}
			Toast.makeText(mContext, GroupImageActivity.this.getResources().getString(R.string.please_check_network), Toast.LENGTH_SHORT).show();
		} else {
			params = new RequestParams();
			String url;
			// Group mode sends groupId as the contact and single mode sends targetUserId; both ask
			// for records starting at cursor "now".
			if(type.equals("group")){
				url = UrlConstant.getImUrl()+ "mobile/record/group/images";
				params.put("contact", groupId);
				params.put("cursor", "now");
			} else {
				url = UrlConstant.getImUrl() + "mobile/record/single/images";
				params.put("contact", targetUserId);
				params.put("cursor", "now");
			}
			SnapHttpClient.getDirect(url, params,
					new JsonHttpResponseHandler() {

						@Override
						public void onStart() {
							// The blocking loading dialog is shown only for the first load;
							// refreshes rely on the list's own indicator.
							if (flag) {
								dlgLoading.show();
							}
						}

						@Override
						public void onSuccess(int statusCode, JSONObject response) {
							super.onSuccess(statusCode, response);
							try {
								String code = response.getString("code");
								String msg = response.getString("msg");
								// Code "0" marks success; any other code shows the server's msg
								// and leaves the list unchanged.
								if ("0".equals(code)) {
									JSONArray imageArray = MyJsonUtils.getJSONArray(response,"result");
									ArrayList<ImageVO> mImageVOs = new ArrayList<ImageVO>();
									for(int i=0;i<imageArray.length();i++){
										JSONObject imageObject =imageArray.getJSONObject(i);
										ImageVO imageVO = new ImageVO();
										imageVO.setId(MyJsonUtils.getString(imageObject, "id"));
										imageVO.setName(MyJsonUtils.getString(imageObject, "name"));
										imageVO.setFrom(MyJsonUtils.getString(imageObject, "from"));
										imageVO.setImageWidth(MyJsonUtils.getString(imageObject, "imageWidth"));
										imageVO.setImageHeight(MyJsonUtils.getString(imageObject, "imageHeight"));
										imageVO.setMthumbnailHeight(MyJsonUtils.getString(imageObject, "mthumbnailHeight"));
										imageVO.setMthumbnailWidth(MyJsonUtils.getString(imageObject, "mthumbnailWidth"));
										imageVO.setTime(MyJsonUtils.getLong(imageObject, "time"));
										// The display date is derived from the time field, and it
										// is the only value that both the sort and the month
										// grouping read.
										imageVO.setDate(CommonUtils.long2DateStringByFormat(imageVO.getTime(), "yyyy年 MM月 dd日"));
										mImageVOs.add(imageVO);
									}
									// Sorting uses ImageVO.compareTo, which gives descending date
									// order.
									Collections.sort(mImageVOs);
									initData(mImageVOs, flag);

								} else {
									Toast.makeText(mContext, msg,
											Toast.LENGTH_SHORT).show();
								}
							} catch (Exception e) {
								// Any parse error, such as a missing code or msg key, is only
								// printed, so the list keeps its previous contents.
								e.printStackTrace();
							}
						}

						@Override
						public void onFailure(Throwable error, String content) {
							Toast.makeText(mContext, "获取失败", Toast.LENGTH_SHORT)
									.show();
						}

						@Override
						public void onFinish() {
							// Runs after success or failure, so the loading dialog is dismissed
							// and a pull refresh is ended in both cases.
							dlgLoading.dismiss();
							if (!flag) {
								mListView.onRefreshComplete();
							}
						}
			});
		}
	}
	
	/**
	 * Builds a FileVO for each item in the "file" array, with fileType set to "file". getString
	 * throws when a key is missing, which stops the loop and returns only the entries parsed
	 * before the bad item.
	 */
	public ArrayList<FileVO> parseJson(JSONObject obj) {
		ArrayList<FileVO> mFileVOs = new ArrayList<FileVO>();
		try {
			JSONArray mJsonArray = obj.getJSONArray("file");
			for (int i = 0; i < mJsonArray.length(); i++) {
				FileVO mFileVO = new FileVO();
				JSONObject mObject = (JSONObject) mJsonArray.get(i);

				mFileVO.setFileType("file");
				mFileVO.setCompressed(mObject.getString("compressed"));
				mFileVO.setDescription(mObject.getString("description"));
				mFileVO.setId(mObject.getString("id"));
				mFileVO.setUid(mObject.getString("uid"));
				mFileVO.setName(mObject.getString("name"));
				mFileVO.setOwner(mObject.getString("owner"));
				mFileVO.setPath(mObject.getString("path"));
				mFileVO.setPreview(mObject.getString("preview"));
				mFileVO.setPublisherName(mObject.getString("publisherName"));
				mFileVO.setSizeInBytes(mObject.getString("sizeInBytes"));
				mFileVO.setType(mObject.getString("type"));
				mFileVO.setUploadTime(mObject.getString("uploadTime"));
				mFileVOs.add(mFileVO);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return mFileVOs;
	}
	
	/**
	 * One image record from the server response. It is an inner class, so each instance is tied to
	 * an enclosing activity.
	 */
	public class ImageVO implements Comparable<ImageVO> , Serializable{
		long time;
		String date;
		String ext;
		String from;
		String imageWidth;
		String imageHeight;
		String mthumbnailWidth;
		String mthumbnailHeight;
		String name;
		String id;
		
		public String getId() {
			return id;
		}
		public void setId(String id) {
			this.id = id;
		}
		public long getTime() {
			return time;
		}
		public void setTime(long time) {
			this.time = time;
		}
		public String getDate() {
			return date;
		}
		public void setDate(String date) {
			this.date = date;
		}
		@Override
		public int compareTo(ImageVO another) {
			// The default of 1 is used when either date is null; otherwise the arguments are
			// swapped (another against this), so later dates sort first. This works because the
			// zero-padded date pattern makes string order match calendar order.
			int ret = 1;
			if(another.getDate() != null && this.getDate() != null){
				ret=another.getDate().compareTo(this.getDate());
			}
			return ret;
		}
		
		
		public String getExt() {
			return ext;
		}
		public void setExt(String ext) {
			this.ext = ext;
		}
		public String getFrom() {
			return from;
		}
		public void setFrom(String from) {
			this.from = from;
		}
		public String getImageWidth() {
			return imageWidth;
		}
		public void setImageWidth(String imageWidth) {
			this.imageWidth = imageWidth;
		}
		public String getImageHeight() {
			return imageHeight;
		}
		public void setImageHeight(String imageHeight) {
			this.imageHeight = imageHeight;
		}
		public String getMthumbnailWidth() {
			return mthumbnailWidth;
		}
		public void setMthumbnailWidth(String mthumbnailWidth) {
			this.mthumbnailWidth = mthumbnailWidth;
		}
		public String getMthumbnailHeight() {
			return mthumbnailHeight;
		}
		public void setMthumbnailHeight(String mthumbnailHeight) {
			this.mthumbnailHeight = mthumbnailHeight;
		}
		public String getName() {
			return name;
		}
		public void setName(String name) {
			this.name = name;
		}
	}

}
