/*
 * Shows one folder of the personal online disk as a pull-to-refresh list fetched from the server
 * by folder id, and lets the user create folders, open a multi-select screen, flip the time sort
 * order and upload a local file or gallery image into the folder. Each successful fetch refills
 * mFileVOs, sorts it with CompareByDesc or CompareByAsc according to sortType, and either binds a
 * new CategoryAdapter or refreshes the current one. Uploads post the file with the folder id,
 * broadcast progress as UIEvents and refetch the folder on success. The sizeLimit and totalUsed
 * values stored by the last fetch gate uploads. Refetches also follow the create, rename, move and
 * multi-delete success events.
 */
package com.neusoft.snap.activities.onlinedisk;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.res.ResourcesCompat;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.neusoft.libuicustom.SnapExpandTabView;
import com.neusoft.libuicustom.SnapLoadingDialog;
import com.neusoft.libuicustom.SnapPopupMenu;
import com.neusoft.libuicustom.SnapTitleBar;
import com.neusoft.nmaf.im.ui.event.UIEvent;
import com.neusoft.nmaf.im.ui.event.UIEventHandler;
import com.neusoft.nmaf.im.ui.event.UIEventManager;
import com.neusoft.nmaf.im.ui.event.UIEventType;
import com.neusoft.nmaf.network.http.JsonHttpResponseHandler;
import com.neusoft.nmaf.network.http.RequestParams;
import com.neusoft.nmaf.utils.MyFileUtils;
import com.neusoft.nmaf.utils.NMafStringUtils;
import com.neusoft.nmaf.utils.PanUtils;
import com.neusoft.snap.R;
import com.neusoft.snap.adapters.CategoryAdapter;
import com.neusoft.snap.reponse.CategoryResponse;
import com.neusoft.snap.utils.CheckNetUtil;
import com.neusoft.snap.utils.MyJsonUtils;
import com.neusoft.snap.utils.SnapHttpClient;
import com.neusoft.snap.utils.SnapToast;
import com.neusoft.snap.views.PullToRefreshListViewGai;
import com.neusoft.snap.views.PullToRefreshListViewGai.OnRefreshListener;
import com.neusoft.snap.vo.FileVO;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONException;
import org.json.JSONObject;

public class OnlineDiskActivity extends BaseFileListActivtiy {
	/**
	 * Request code matched in onActivityResult for a result that carries the chosen path in a
	 * "filePath" extra.
	 */
	public static final int ACTIVITY_RESULT_FILE = 1;
	/**
	 * Request code passed when starting the image picker; the returned Uri is resolved to a local
	 * path, checked against the limits and uploaded.
	 */
	public static final int ACTIVITY_RESULT_PHOTO_ALBUM = 2;
	
	private SnapExpandTabView expandTabView;

	private ToggleButton sortButton;
	private PullToRefreshListViewGai mListView;
	/**
	 * Relative endpoint name handed to SnapHttpClient.getPan to list a folder's children.
	 */
	private String fileListUrl = "filelist";

	private SnapPopupMenu popupMenu;

	private RequestParams params;

	/**
	 * Cleared and refilled in place, never reassigned, so this one instance is what
	 * CategoryAdapter, MultiFileActivity and both sort paths all receive.
	 */
	private ArrayList<FileVO> mFileVOs = new ArrayList<FileVO>();

	private Dialog dlgLoading = null;

	private CategoryResponse categoryResponse;

	private Context mContext;

	private CategoryAdapter categoryAdapter;
	
	private int TYPE_CHAT = 1;

	private int TYPE_PAN = 0;

	/**
	 * Taken from the "from" extra; a value equal to TYPE_CHAT (1) hides the upload button, and any
	 * other value keeps it.
	 */
	private int adapterType = TYPE_PAN;
	
	private String uploadFileUrl = "simpleupload";
	
	private SnapTitleBar titleBar = null;
	
	private LinearLayout operateLayout;
	
	/**
	 * True while an upload runs; eventOnUploadFile ignores chosen files while it is set, and
	 * finish, success or failure clear it.
	 */
	private boolean uploadFlag = false;
	/**
	 * Set only when the local file browser is opened from this screen and consumed by the first
	 * accepted UploadFile event, so UploadFile events this screen did not ask for are ignored.
	 */
	private boolean choosingFile = false;

	/**
	 * In send mode the upload button and the operation bar are hidden and the activity is pushed
	 * onto the PanUtils activity stack.
	 */
	boolean isPanSendMode = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_online_disk);
		
		currentPathId = getIntent().getStringExtra(PanUtils.CURRENT_PATH_ID);
		currentPathName= getIntent().getStringExtra(PanUtils.CURRENT_PATH_NAME);
		isPanSendMode= getIntent().getBooleanExtra(PanUtils.PAN_SEND_MODE, false);	
		
		// Only send-mode instances join the PanUtils activity stack.
		if (isPanSendMode){
			PanUtils.addToActivityStacks(this);
		}
		
		// Views must be looked up before listeners attach to them; the first fetch uses flag true,
		// so it shows the loading dialog and builds a fresh adapter.
		initView();
		initListeners();
		getAllCategory(fileListUrl,currentPathId,true);
	}

	private void initView() {
		mContext = this;
		
		adapterType = getIntent().getIntExtra("from", 0);
		
		titleBar = (SnapTitleBar)findViewById(R.id.title_bar);
		titleBar.setTitle(currentPathName);
		titleBar.setLeftLayoutClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				doGoBack();
			}
		});
		
		titleBar.setRightLayoutClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showDialog();
			}
		});
		
		if (adapterType  == TYPE_CHAT) {
			titleBar.hideRightLayout();
		}
		
		// Created before the first fetch because getAllCategory's onStart and onFinish show and
		// dismiss it.
		dlgLoading = new SnapLoadingDialog(this);
		mListView =  (PullToRefreshListViewGai) findViewById(R.id.mListView);
		mListView.setOverScrollMode(View.OVER_SCROLL_NEVER);
		
		sortButton = (ToggleButton) findViewById(R.id.sort_btn);
		
		createTvView = (TextView)findViewById(R.id.tv_create);
		multiTvView = (TextView)findViewById(R.id.tv_multi);
		sortTvView = (TextView)findViewById(R.id.tv_sort);
		operateLayout=(LinearLayout)findViewById(R.id.operate);

		// Send mode hides the controls regardless of adapterType.
		if (isPanSendMode){
			titleBar.hideRightLayout();
			operateLayout.setVisibility(View.GONE);
		}
		
	}

	private void initListeners() {
		mListView.setOnRefreshListener(new OnRefreshListener() {
			
			@Override
			public void onRefresh() {
				// flag false skips the loading dialog, reuses the existing adapter if there is
				// one, and stops the refresh indicator in onFinish.
				getAllCategory(fileListUrl,currentPathId,false);				
			}
		});
		
		sortButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

			}
		});
		
		createTvView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(OnlineDiskActivity.this, CreateFolderActivity.class);
				intent.putExtra(PanUtils.CURRENT_PATH_ID, currentPathId);
				intent.putExtra(PanUtils.PAN_TYPE, PanUtils.PERSONAL_PAN);
				startActivity(intent);				
			}
		});
		
		multiTvView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Nothing opens when the folder is empty.
				if(mFileVOs.size() != 0){
					Intent intent = new Intent(OnlineDiskActivity.this, MultiFileActivity.class);
					intent.putExtra(PanUtils.MULTI_FILE_LIST, mFileVOs);
					intent.putExtra(PanUtils.CURRENT_PATH_NAME, currentPathName);
					intent.putExtra(PanUtils.PAN_TYPE, PanUtils.PERSONAL_PAN);
					intent.putExtra(PanUtils.CURRENT_PATH_ID, currentPathId);
					startActivity(intent);				
				}
			}
		});
		
		sortTvView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Toggles between the two time orders; a sortType that is neither stays unchanged,
				// and sortFileList then leaves the list order as it is.
				if (sortType.equals(PanUtils.SORT_TIME_DESC)) {
					sortType = PanUtils.SORT_TIME_ASC;
				} else if(sortType.equals(PanUtils.SORT_TIME_ASC)) {
					sortType = PanUtils.SORT_TIME_DESC;
				}
				sortFileList();
			}
		});
		

	}

	/**
	 * Built lazily once and reused; its items only change the sort button's text.
	 */
	SnapPopupMenu getPopupMenu() {
		if (popupMenu == null) {
			popupMenu = new SnapPopupMenu(getActivity());
			popupMenu.addItem(R.string.sort_by_time, R.drawable.micon_group,
					new OnClickListener() {
						@Override
						public void onClick(View v) {
							sortButton.setText(R.string.sort_by_time);
						}
					});
			popupMenu.addItem(R.string.sort_by_name, R.drawable.micon_group,
					new OnClickListener() {
						@Override
						public void onClick(View v) {
							sortButton.setText(R.string.sort_by_name);
						}
					});
			popupMenu.init();
		}
		return popupMenu;
	}
	
	private void doGoBack() {
		finish();
	}
	
	/**
	 * Offers two upload sources, the local file browser and the system image picker, each
	 * dismissing the dialog first.
	 */
	private void showDialog() {
		final Dialog mDialog = new Dialog(this, R.style.TipDialog);
		mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mDialog.setContentView(R.layout.dialog_pan_upload);
		RelativeLayout rl_pic = (RelativeLayout) mDialog.findViewById(R.id.pan_upload_pic);
		RelativeLayout rl_file = (RelativeLayout) mDialog.findViewById(R.id.pan_upload_file);
		rl_file.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				mDialog.dismiss();
				Intent intent = new Intent();
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("pathId", "0");
				intent.putExtra(PanUtils.FILE_PATH,
						Environment.getExternalStorageDirectory().getPath());
				intent.putExtra(PanUtils.FILE_NAME, "存储卡");
				intent.putExtra(PanUtils.IS_ROOT, true);
				intent.setClass(OnlineDiskActivity.this,
						UploadLocalFileActivity.class);
				// Set before the browser starts so that the UploadFile event carrying the chosen
				// path is accepted by eventOnUploadFile.
				choosingFile = true;
				startActivity(intent);
			}
		});

		rl_pic.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				mDialog.dismiss();
				Intent intent;
				// Below KitKat a GET_CONTENT request filtered to images is used; from KitKat on, a
				// PICK request against the MediaStore image collection.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
					intent = new Intent(Intent.ACTION_GET_CONTENT);
					intent.setType("image/*");
				} else {
					intent = new Intent(Intent.ACTION_PICK,
							MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				}
				startActivityForResult(intent, ACTIVITY_RESULT_PHOTO_ALBUM);
			}
		});
		mDialog.show();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled or failed picks return without doing anything.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case ACTIVITY_RESULT_FILE:
				if (data != null) {						
					String filePath = data.getStringExtra("filePath");
					if (NMafStringUtils.isEmpty(filePath)) {
						Toast.makeText(this,"找不到文件",Toast.LENGTH_SHORT).show();
						return;
					}
					uploadFile(uploadFileUrl,currentPathId,new File(filePath));
				}
				break;
			case ACTIVITY_RESULT_PHOTO_ALBUM:
				if (data != null) {
					Uri selectedImage = data.getData();
					String localSelectPath = MyFileUtils.getFilePathFromUri(selectedImage);
					if (NMafStringUtils.isEmpty(localSelectPath)) {
						Toast.makeText(this,"找不到图片",Toast.LENGTH_SHORT).show();
						return;
					}
					File file = new File(localSelectPath);
					long length = file.length();
					// Quota check, skipped when sizeLimit is -1: with sizeLimit 100 MB and
					// totalUsed 95 MB, a 6 MB image fails because 6 > 5, and a toast replaces the
					// upload.
					if (length > (sizeLimit - totalUsed) && sizeLimit != -1) {
						SnapToast.showToast(this, getResources().getString(R.string.pan_out_of_limit));
						break;
					}
					// A separate per-file cap applies even when the quota has room.
					if(length>PanUtils.UPLOAD_FILE_MAX_SIZE){
						SnapToast.showToast(this, getResources().getString(R.string.pan_file_size_out_of_limit_cannot_upload));
						break;
					}
					uploadFile(uploadFileUrl,currentPathId,new File(localSelectPath));
				}
				break;
			}
		}
	}
	
	/**
	 * Requires a network connection, sends the folder id and the file as a multipart post, swaps
	 * the title bar into a progress state while sending, and restores it on success, on failure
	 * and through the finish broadcast.
	 */
	private void uploadFile(String url, String pathId, File file) {
		if(!CheckNetUtil.isNetworkAvailable()){
			Toast.makeText(mContext,getResources().getString(R.string.please_check_network),Toast.LENGTH_SHORT).show();
			return;
		}
		
		params = new RequestParams();	
		params.put("pathId", pathId);
		try {
			// Adding a File can throw FileNotFoundException; in that case a toast is shown and no
			// request is sent.
			params.put("mfiles", file);
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
			Toast.makeText(mContext,"找不到文件",Toast.LENGTH_SHORT).show();
			return;
		}
		// One event object serves both the progress broadcasts and the final finish broadcast,
		// with its "type" entry overwritten each time.
		final UIEvent event = new UIEvent();
		event.setType(UIEventType.UploadProgressNotice);

		SnapHttpClient.postPan(url,params,new JsonHttpResponseHandler(){
			@Override
			public void onStart() {
				// 请求开始
				uploadFlag = true;
				// The upload button is shown disabled so a second upload can't start from it
				// mid-transfer.
				titleBar.setRightLayoutDrawable(ResourcesCompat.getDrawable(getResources(),R.drawable.pan_upload_disable,null));
				titleBar.setRightLayoutEnabled(false);
			}
			
			@Override
			public void onProgress(long bytesWritten, long totalSize) {
				// 请求进度
				super.onProgress(bytesWritten, totalSize);
				// Percent is truncated: 512 of 2048 bytes gives 0.25 * 100 = 25, so the title
				// reads the upload label plus "25%"; reports with more bytes than the total are
				// skipped.
				if (bytesWritten <= totalSize) {
					int count = (int) ((bytesWritten * 1.0 / totalSize) * 100);	
					titleBar.setTitle("上传" + String.valueOf(count) + "%");
					Log.e("wm_upload", bytesWritten+"/"+totalSize);
					event.putData("type", PanUtils.UPLOAD_PROGRESS);
					event.putData("progressMsg", "上传" + String.valueOf(count) + "%");
					UIEventManager.getInstance().broadcast(event);
				}
			}

			@Override
			public void onSuccess(int statusCode, JSONObject response) {
				// 请求成功
				super.onSuccess(statusCode, response);
				try {
					// 解析数据...
					String code = response.getString("errcode");
					String msg = response.getString("errmsg");
					uploadFlag = false;
					titleBar.setTitle(currentPathName);
					titleBar.setRightLayoutDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.pan_upload, null));
					titleBar.setRightLayoutEnabled(true);
					if("0".equals(code)){
						Toast.makeText(mContext,"文件上传保存成功",Toast.LENGTH_SHORT).show();
						// Refetches with flag true so the list is rebuilt with the new file and
						// fresh quota figures.
						getAllCategory(fileListUrl,currentPathId,true);
					}else{
						Toast.makeText(mContext,msg,Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					// JSON解析异常
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(Throwable error, String content) {
				// 请求错误
				uploadFlag = false;
				titleBar.setTitle(currentPathName);
				titleBar.setRightLayoutDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.pan_upload, null));
				titleBar.setRightLayoutEnabled(true);
				Toast.makeText(mContext,"上传文件失败",Toast.LENGTH_SHORT).show();
				Log.e("wm_upload", "/"+error);
			}

			@Override
			public void onFinish() {
				// 请求任务结束
				event.putData("type", PanUtils.UPLOAD_FINISH);
				UIEventManager.getInstance().broadcast(event);
			}
		});
	}
	
	
	/**
	 * Re-sorts in place and refreshes the list only when there are entries and an adapter is
	 * already bound.
	 */
	private void sortFileList() {
		if(mFileVOs.size() != 0 && categoryAdapter != null){
			if (sortType.equals(PanUtils.SORT_TIME_DESC)) {
				Collections.sort(mFileVOs, new CompareByDesc());
			} else if(sortType.equals(PanUtils.SORT_TIME_ASC)) {
				Collections.sort(mFileVOs, new CompareByAsc());
			}
			categoryAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * 获取列表
	 * 
	 * @param
	 * flag:false ：针对下拉刷新过来的，true ：非下拉刷新过来的
	 */
	private void getAllCategory(String url, String currentDirId, final boolean flag) {
		// Offline, a pull refresh still has its indicator stopped, then a toast is shown and no
		// request is made.
		if(!CheckNetUtil.isNetworkAvailable()){
			if(!flag){
				mListView.onRefreshComplete();
			}
			Toast.makeText(this,getResources().getString(R.string.please_check_network),Toast.LENGTH_SHORT).show();
			return;
		}

		params = new RequestParams();	
		// The server lists the children of the folder given as parentId.
		params.put("parentId", currentDirId);

		SnapHttpClient.getPan(url, params, new JsonHttpResponseHandler(){
			@Override
			public void onStart() {
				// 请求开始
				if (flag) {
					// Only non-pull fetches show the loading dialog; a pull refresh already shows
					// its own indicator.
					dlgLoading.show();				
				}
			}

			@Override
			public void onSuccess(int statusCode, JSONObject response) {
				// 请求成功
				super.onSuccess(statusCode, response);
				try {
					// 解析数据...
					String code = response.getString("errcode");
					String msg = response.getString("errmsg");
					if("0".equals(code)){
						// Stored quota values feed the upload checks in onActivityResult and
						// eventOnUploadFile.
						sizeLimit = MyJsonUtils.getLong(response, "sizeLimit");
						totalUsed = MyJsonUtils.getLong(response, "totalUsed");
						categoryResponse = new CategoryResponse();
						categoryResponse.parseJson(response);
						mFileVOs.clear();
						mFileVOs.addAll(categoryResponse.getmFileVOs());
						// Any sortType other than SORT_TIME_DESC sorts ascending here, unlike
						// sortFileList, which leaves an unknown type unsorted.
						if (sortType.equals(PanUtils.SORT_TIME_DESC)) {
							Collections.sort(mFileVOs, new CompareByDesc());
						} else {
							Collections.sort(mFileVOs, new CompareByAsc());
						}
						// Non-pull fetches always bind a new adapter built with the current folder
						// id and send mode; pull refreshes reuse the existing one and create one
						// only if none exists yet.
						if (flag) {
							categoryAdapter = new CategoryAdapter(OnlineDiskActivity.this,
									mFileVOs,currentPathId,isPanSendMode);
							mListView.setAdapter(categoryAdapter);
						} else {
							if(categoryAdapter == null){
								categoryAdapter = new CategoryAdapter(OnlineDiskActivity.this,
										mFileVOs,currentPathId,isPanSendMode);
								mListView.setAdapter(categoryAdapter);
								categoryAdapter.notifyDataSetChanged();
							}else{
								categoryAdapter.notifyDataSetChanged();
							}
						}
					}else{
						Toast.makeText(OnlineDiskActivity.this,msg,Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					// JSON解析异常
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(Throwable error, String content) {
				// 请求错误
				Toast.makeText(OnlineDiskActivity.this,"获取失败",Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onFinish() {
				// 请求任务结束
				dlgLoading.dismiss();
				if(!flag){
					mListView.onRefreshComplete();
				}
			}
		});
	}
	
	/**
	 * Each success handler below reloads the current folder with the loading dialog.
	 */
	@UIEventHandler(UIEventType.CreateFolderSuccess)
	public void eventOnCreateFolderSuccess(UIEvent uiEvent){		
		Log.e("wm_pan", "CreateFolderSuccess");
		getAllCategory(fileListUrl,currentPathId,true);
	}
	
	@UIEventHandler(UIEventType.RenameFileSuccess)
	public void eventOnRenameFileSuccess(UIEvent uiEvent){			
		Log.e("wm_pan", "RenameFolderSuccess");
		getAllCategory(fileListUrl,currentPathId,true);
	}
	
	@UIEventHandler(UIEventType.PanMoveSuccess)
	public void eventOnPanMoveSuccess(UIEvent uiEvent){			
		Log.e("wm_pan", "MoveSuccess");
		getAllCategory(fileListUrl,currentPathId,true);
	}
	
	@UIEventHandler(UIEventType.MultiDeleteFileSuccess)
	public void eventOnMultiDeleteFileSuccess(UIEvent uiEvent){		
		Log.e("wm_pan", "MultiDeleteFileSuccess");
		getAllCategory(fileListUrl,currentPathId,true);
	}
	
	@UIEventHandler(UIEventType.UploadFile)
	public void eventOnUploadFile(UIEvent uiEvent){
		// Acts only when no upload is running and this screen opened the file browser.
		if(!uploadFlag && choosingFile){
			choosingFile = false;
			Log.d("wm_pan", "onlineDisk uploadFile");
			String filePath = uiEvent.getString("filePath");
			File file = new File(filePath);
			long length = file.length();
			// Same quota and per-file size checks as the image path, with -1 meaning no quota
			// limit.
			if (length > (sizeLimit - totalUsed) && sizeLimit != -1) {
				SnapToast.showToast(this, getResources().getString(R.string.pan_out_of_limit));
				return;
			}
			if(length>PanUtils.UPLOAD_FILE_MAX_SIZE){
				SnapToast.showToast(this, getResources().getString(R.string.pan_file_size_out_of_limit_cannot_upload));
				return;
			}
			uploadFile(uploadFileUrl,currentPathId,new File(filePath));
		}
	}
	
	@UIEventHandler(UIEventType.UploadProgressNotice)
	public void eventOnUploadProgress(UIEvent uiEvent){		
		// UPLOAD_FINISH restores the normal title bar; UPLOAD_PROGRESS in send mode hides the
		// controls, otherwise it marks an upload running and shows the progress text as the title.
		int type = uiEvent.getInt("type");
		if (type == PanUtils.UPLOAD_FINISH) {	
			uploadFlag = false;
			titleBar.setTitle(currentPathName);
			titleBar.setRightLayoutDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.pan_upload, null));
			titleBar.setRightLayoutEnabled(true);
		} else if (type == PanUtils.UPLOAD_PROGRESS) {	
			String progressMsg = uiEvent.getString("progressMsg");
			if (isPanSendMode) {
				titleBar.hideRightLayout();
				operateLayout.setVisibility(View.GONE);
			} else {
				uploadFlag = true;
				titleBar.setRightLayoutDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.pan_upload_disable, null));
				titleBar.setRightLayoutEnabled(false);
				titleBar.setTitle(progressMsg);
			}
		}
	}
	
	/**
	 * Orders by upload time using the time's natural ordering; an entry without a time sorts
	 * before one with a time (lhs set, rhs missing returns 1), and two missing times compare
	 * equal.
	 */
	public static final class CompareByAsc implements Comparator<FileVO> {  
	     
		@Override
	    public int compare(FileVO lhs, FileVO rhs) {  
			int ret = 0;
			if(rhs.getUploadTime() != null && lhs.getUploadTime() != null){
				ret = lhs.getUploadTime().compareTo(rhs.getUploadTime());
			} else if (lhs.getUploadTime() != null) {
				ret = 1;
			} else if (rhs.getUploadTime() != null) {
				ret = -1;
			}
	    	return ret;
	    }
	}
	
	/**
	 * Reverses the comparison only when both times are set, so later uploads come first, while
	 * entries with no time still sort first, as in CompareByAsc.
	 */
	public static final class CompareByDesc implements Comparator<FileVO> {  
   
		@Override
	    public int compare(FileVO lhs, FileVO rhs) {  
			int ret = 0;
			if(rhs.getUploadTime() != null && lhs.getUploadTime() != null){
				ret = rhs.getUploadTime().compareTo(lhs.getUploadTime()); 
			} else if (lhs.getUploadTime() != null) {
				ret = 1;
			} else if (rhs.getUploadTime() != null) {
				ret = -1;
			}
	    	return ret;
	    }
	}


}
