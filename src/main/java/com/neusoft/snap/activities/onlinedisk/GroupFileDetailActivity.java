/*
 * Shows the details of one file shared in a group or a one-to-one chat, and lets the user preview
 * it, download it, open the downloaded copy or save it to their personal disk. onCreate reads the
 * file's ids from the launching intent, builds the views, then asks the server for file info,
 * which fills in the labels and decides whether preview is offered. Download, open and save are
 * driven from onClick. currentFileUid is shared state: it comes from the intent, is replaced by
 * the uid the server returns, and is then used as the download id.
 */
package com.neusoft.snap.activities.onlinedisk;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.joanzapata.pdfview.PDFView;
import com.neusoft.libuicustom.SnapLoadingDialog;
import com.neusoft.libuicustom.SnapTitleBar;
import com.neusoft.libuicustom.utils.SnapUIUtils;
import com.neusoft.nmaf.network.http.BinaryHttpResponseHandler;
import com.neusoft.nmaf.network.http.JsonHttpResponseHandler;
import com.neusoft.nmaf.network.http.RequestParams;
import com.neusoft.nmaf.utils.NMafStringUtils;
import com.neusoft.nmaf.utils.PanUtils;
import com.neusoft.snap.R;
import com.neusoft.snap.utils.SnapHttpClient;
import com.neusoft.snap.utils.SnapToast;
import com.neusoft.snap.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLEncoder;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * Fields such as currentFileName, currentFileId, currentFileSize, currentFileUid, viewPager,
 * dlgLoading, downLoadUrl and panType are not declared here; they come from
 * BaseFileDetailActivity.
 */
public class GroupFileDetailActivity extends BaseFileDetailActivity implements View.OnClickListener{

	public static final String ABOUT_FILE = "about.pdf";
	private Context mContext;
  	private SnapTitleBar titleBar;
  	private String currentUserId;
  	private String targetUserId;
  	private String groupId;
  	private String chatType;
  	private String currentFileType;
  	private TextView tvCreator;
  	private TextView tvSize;
  	private TextView tvDate;
  	private TextView tvPriview;
  	private RelativeLayout preViewLayout;
  	private TextView fileName;
  	private RelativeLayout rlFileHeader;
  	private String previewFileName;
  	private PDFView pdfView;
  	private Button btnDownload;
	private Button btnOpen;
	private Button btnSave;
  	private ProgressBar progress;
  	private TextView tvProgress;
  	private LinearLayout progressLayout;
  	private LinearLayout tabBottomLayout;
	private RequestParams params;
	/**
	 * Sent unchanged as the pathId of the save-to-personal-disk request.
	 */
	private String currentFilePath = "0";//currentPath
	/**
	 * This endpoint and the next are names relative to what SnapHttpClient prefixes them with, not
	 * full URLs.
	 */
	private String saveUrl = "uploadfile";
	private String obtainFilePagesUrl = "obtainfilepages";
	private boolean first = true;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_file_detail);
		// Set before anything else so that superclass helpers see the group disk type.
		panType = PanUtils.GROUP_PAN;

		// Every extra is read as a String; chatType must be present because getFileInfo calls
		// equals on it.
		chatType = getIntent().getStringExtra("chatType");
		currentUserId = getIntent().getStringExtra("currentUserId");
		targetUserId = getIntent().getStringExtra("targetUserId");
		groupId = getIntent().getStringExtra("groupId");
		currentFileName = getIntent().getStringExtra("fileName");
		currentFileId = getIntent().getStringExtra("fileId");
		currentFileSize = getIntent().getStringExtra("totalSize");
		currentFileUid = getIntent().getStringExtra("fileuId");


		// Views must exist before getFileInfo, because its callbacks write into tvCreator, tvSize,
		// tvDate and preViewLayout.
		intiView();
		getFileInfo();
		// mContext is read by the request callbacks and by the open button, not during setup.
		mContext = this;
	}

	

	/**
	 * Requests file metadata from the group disk; a chat that is not "group" identifies the file
	 * by both user ids, a group chat by groupId. A non-zero errcode or a JSON error leaves the
	 * labels and preview state as intiView set them.
	 */
	public void getFileInfo(){
		params = new RequestParams();
		params.put("id", currentFileUid);
		if (!chatType.equals("group")) {
			params.put("user1", currentUserId);
			params.put("user2", targetUserId);
		}else{
			params.put("groupId", groupId);
		}
		SnapHttpClient.getPanGroup("fileInfo", params, new JsonHttpResponseHandler(){
				@Override
				public void onStart() {
				}
				@Override
				public void onSuccess(int statusCode, JSONObject response) {
					try {
						int code = response.getInt("errcode");
						if (code == 0) {
							JSONObject file = response.getJSONObject("file");
							currentFileType = file.getString("type");
							// Overwrites the uid taken from the intent, so a later download uses
							// the server's value.
							currentFileUid = file.getString("uid");
							tvCreator.setText("创建者：" + file.getString("publisherName"));
							// The size arrives as a string, for example "2048", is parsed to a
							// long and formatted by Utils.bytes2kb for display.
							long bytes =  NMafStringUtils.toLong(file.getString("sizeInBytes"));
							String size = Utils.bytes2kb(bytes);
							tvSize.setText("文件大小：" + size);
							String time =  file.getString("uploadTime");
			    			tvDate.setText("最后修改时间：" + time);
							// Preview is offered only for types PanUtils accepts; otherwise the
							// preview row stays hidden and the tvPriview label is shown instead.
							if (PanUtils.isCanPreview(currentFileType)) {
	            				preViewLayout.setVisibility(View.VISIBLE);
	            			}else{
	            				preViewLayout.setVisibility(View.INVISIBLE);
	            				tvPriview.setVisibility(View.VISIBLE);
	            			}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				@Override
				public void onFailure(Throwable error, String content) {
					Log.d("wm", content);
						Toast.makeText(mContext, "获取失败", Toast.LENGTH_SHORT).show();
				} 
				@Override
				public void onFinish() {
				} 
		});
	}
	
	
	/**
	 * init the view
	 */
	private void intiView() {
		titleBar = (SnapTitleBar) findViewById(R.id.title_bar);
        titleBar.setTitle(currentFileName);
        titleBar.setLeftLayoutClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doGoBack();
            }
        });
        
        viewPager  = (ViewPager) findViewById(R.id.pager);
        //上传人，文件大小，上传时间，预览
        tvCreator = (TextView) findViewById(R.id.file_detail_creator);
        tvSize = (TextView) findViewById(R.id.file_detail_size);
        tvDate = (TextView) findViewById(R.id.file_detail_date);
        tvPriview = (TextView) findViewById(R.id.file_detail_preview);
    	preViewLayout = (RelativeLayout) findViewById(R.id.file_detail_priview);
        preViewLayout.setOnClickListener(this);
        
        fileName = (TextView) findViewById(R.id.file_detail_name);
        fileName.setText(currentFileName);
        pdfView = (PDFView) findViewById(R.id.pdfview);
        rlFileHeader = (RelativeLayout) findViewById(R.id.file_detail_header);
        
        btnDownload = (Button) findViewById(R.id.btn_download);
    	btnOpen = (Button) findViewById(R.id.btn_open);
    	btnOpen.setOnClickListener(this);
    	btnDownload.setOnClickListener(this);
        btnSave = (Button) findViewById(R.id.btn_save);
        btnSave.setOnClickListener(this);
        tvProgress = (TextView) findViewById(R.id.tv_progress);
        progress = (ProgressBar) findViewById(R.id.down_progress);
        tabBottomLayout = (LinearLayout) findViewById(R.id.file_detail_bottom_tab);
        progressLayout = (LinearLayout) findViewById(R.id.file_detail_download);
        dlgLoading = new SnapLoadingDialog(this);
		// A file with the same name already in the download folder means it was fetched before, so
		// Open is shown in place of Download.
		File file = new File(getFileDownLoadPath(), currentFileName);
		if (file.exists()) {
			btnDownload.setVisibility(View.INVISIBLE);
			btnOpen.setVisibility(View.VISIBLE);
		}else{
			btnDownload.setVisibility(View.VISIBLE);
			btnOpen.setVisibility(View.INVISIBLE);
		} 
    	// Preview stays hidden until getFileInfo has checked the file type.
    	preViewLayout.setVisibility(View.INVISIBLE);
	}
	
	 /**
     * title bar back do something
     */
    private void doGoBack() {
    	finish();
    }
   
	/**
	 * Opens an asset PDF starting at page 1 with vertical swiping.
	 */
	private void displayFromAsset(String assetFileName) {
		pdfView.fromAsset(assetFileName)
			   .defaultPage(1)
				.swipeVertical(true)
			   .load();
	}
	
	/**
	 * Opens a local PDF starting at page 0 with vertical swiping.
	 */
	private void displayFromFile(File file) {
		pdfView.fromFile(file)
			   .defaultPage(0)
			   .swipeVertical(true)
			   .load();
	}
	
	/**
	 * 保存到 个人网盘
	 */
	private void saveToPersonalPan(){
		// Copies the file into the personal disk by id; the name is URL-encoded, the size is the
		// string passed in the intent, and isImage is always 0 here.
		RequestParams params =new RequestParams();
        	params.put("id", currentFileId);
        	params.put("filename", URLEncoder.encode(currentFileName));
        	params.put("pathId", currentFilePath);
        	params.put("sizeInBytes", currentFileSize);
        	params.put("isImage", 0);
		// Uses getPan rather than getPanGroup, so the request goes to the personal disk endpoint.
		SnapHttpClient.getPan(saveUrl, params, new JsonHttpResponseHandler() {
			
			@Override
			public void onStart() {
			}
			
			@Override
			public void onSuccess(int statusCode, JSONObject response) {
				try {
					int code = response.getInt("errcode");
					String errmsg = response.getString("errmsg");
					// The server's errmsg is shown to the user when errcode is non-zero.
					if(code == 0){ //成功
						SnapToast.showToast(GroupFileDetailActivity.this, "成功保存到个人网盘");
					}else{
						SnapToast.showToast(GroupFileDetailActivity.this, "保存失败原因：" + errmsg);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			@Override
			public void onFailure(Throwable error, String content) {
				SnapToast.showToast(GroupFileDetailActivity.this, "保存到个人网盘失败");
			}
			
			@Override
			public void onFinish() {
			
			}
		});
		
	}
	
	@Override
	public void onClick(View v) {
		 switch (v.getId()) {
		case R.id.file_detail_priview:
			try {
				getFilePage(obtainFilePagesUrl);
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case R.id.btn_download:
			// The button tab is swapped for the progress bar until the download ends.
			tabBottomLayout.setVisibility(View.INVISIBLE);
			progressLayout.setVisibility(View.VISIBLE);
			try {
				// 开始下载文件。
				downloadFile(downLoadUrl);
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case R.id.btn_open:
			// Opens the local copy with an external viewer, choosing the MIME type from the file
			// name's extension.
			File file = new File(getFileDownLoadPath(), currentFileName);
			Intent intent = new Intent();
			// Needed because startActivity is called through mContext.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setAction(Intent.ACTION_VIEW);
			String type = SnapUIUtils.getMIMEType(file.getName());   
			intent.setDataAndType(Uri.fromFile(file),type);
			mContext.startActivity(intent);
			break;
		case R.id.btn_save:
			saveToPersonalPan();
			break;
		default:
			break;
		}
	}

	/**
	 * 下载文件在本地的位置，必须位于下载目录之内
	 */
	private File getDownloadTarget() throws IOException {
		// Resolves the target inside the download folder and rejects any name that escapes it once
		// resolved.
		File base = getFileDownLoadPath();
		File file = new File(base, currentFileName);
		String basePath = base.getCanonicalPath();
		// The trailing separator stops a sibling folder passing the prefix test; with base /sd/dl,
		// a name of "../dl2/x" resolves to /sd/dl2/x, which starts with "/sd/dl" but not with
		// "/sd/dl/".
		if (!basePath.endsWith(File.separator)) {
			basePath = basePath + File.separator;
		}
		// For example "../x.pdf" resolves to the parent of the base folder and so throws.
		if (!file.getCanonicalPath().startsWith(basePath)) {
			throw new IOException("Invalid file name: " + currentFileName);
		}
		return file;
	}

	/**
	 * 下载的方法
	 * @param url
	 * @throws Exception
	 */
	public void downloadFile(String url) throws Exception {
		// A regex that matches every content type, so the binary handler accepts any response.
		String[] allowedTypes = new String[] { ".*" };
        params = new RequestParams();
        // Uses the uid that getFileInfo may already have replaced with the server's value.
        params.put("id", currentFileUid);//uid
		SnapHttpClient.getPanGroup(url, params, new BinaryHttpResponseHandler(allowedTypes) {
			
			@Override
		    public void onSuccess(int statusCode, Header[] headers, byte[] binaryData){
				try {
					File file = getDownloadTarget();
					// An existing copy is deleted and recreated, so the new bytes overwrite it
					// instead of appending.
					if (file.exists())
						file.delete();
					file.createNewFile();
					// The whole body is already in memory as binaryData and is written in one
					// call; finally closes the stream even if the write fails.
					OutputStream output = new FileOutputStream(file);
					try {
						output.write(binaryData);
						output.flush();
					} finally {
						output.close();
					}
					// Success brings back the button tab and swaps Download for Open, matching the
					// state intiView sets for an existing file.
					tabBottomLayout.setVisibility(View.VISIBLE);
					progressLayout.setVisibility(View.INVISIBLE);
					Toast.makeText(mContext, "已下载到\n"+ getFileDownLoadPath().getAbsolutePath(), Toast.LENGTH_LONG).show();
					btnDownload.setVisibility(View.INVISIBLE);
					btnOpen.setVisibility(View.VISIBLE);
					
				} catch (IOException e) {
					e.printStackTrace();
					tabBottomLayout.setVisibility(View.VISIBLE);
					progressLayout.setVisibility(View.INVISIBLE);
					Toast.makeText(mContext, "下载失败", Toast.LENGTH_LONG).show();
				}
		    }
			
			@Override
		    public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable error){
				tabBottomLayout.setVisibility(View.VISIBLE);
				progressLayout.setVisibility(View.INVISIBLE);
				Toast.makeText(mContext, "下载失败", Toast.LENGTH_LONG).show();
		    }
			
			 @Override
		        public void onProgress(long bytesWritten, long totalSize) {
		            super.onProgress(bytesWritten, totalSize);
		            // The label divides by the size string from the intent, while the log line
		            // uses the totalSize reported by the handler.
		            tvProgress.setText(bytesWritten +"/"+ currentFileSize);
		            Log.e("下载 Progress>>>>>", bytesWritten + " / " +totalSize);
		        }

		        @Override
		        public void onRetry(int retryNo) {
		            super.onRetry(retryNo);
		            // called when request is retried
		        }
		    });
	}
}
