/*
 * Shows details of one personal-disk file passed in by the launching intent, and lets the user
 * preview, download or open it. onCreate copies the FileVO fields into the inherited current-file
 * fields, and only then builds the views, which read those fields. The Open and Download buttons
 * are chosen by whether the file already exists under the download directory, at the path given by
 * getLocalFile. A download fetches the whole body into memory, writes it to that same path, then
 * swaps Download for Open. Open passes the local file to another app through an ACTION_VIEW
 * intent.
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
import com.neusoft.nmaf.network.http.RequestParams;
import com.neusoft.nmaf.utils.NMafStringUtils;
import com.neusoft.nmaf.utils.PanUtils;
import com.neusoft.snap.R;
import com.neusoft.snap.utils.SnapHttpClient;
import com.neusoft.snap.utils.Utils;
import com.neusoft.snap.vo.FileVO;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.Header;

public class FileDetailActivity extends BaseFileDetailActivity implements
		View.OnClickListener {

	public static final String ABOUT_FILE = "about.pdf";

	private PDFView pdfView;

	private SnapTitleBar titleBar;

	private TextView fileName;

	
    
	private TextView tvCreator;
	
	private TextView tvSize;
	
	private TextView tvDate;
	
	private Context mContext;
	
	private RequestParams params;
	
	private Button btnDownload;
	
	private Button btnOpen;
	
	private TextView tvPriview;
	
	private ProgressBar progress;
	
	private TextView tvProgress;
	
	private LinearLayout progressLayout;
	
	private LinearLayout tabBottomLayout;
	
	private RelativeLayout rlFileHeader;
	
	private RelativeLayout preViewLayout;
	
	private RelativeLayout rlSave;
	
	/**
	 * Passed to getFilePage when the preview area is tapped.
	 */
	private String obtainFilePagesUrl = "obtainfilepages";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_file_detail);
		// Set before any other step so the inherited code that reads panType sees the personal
		// disk.
		panType = PanUtils.PERSONAL_PAN;
		// The launching intent must carry a serializable FileVO under "fileVO"; without it the
		// next line throws a NullPointerException.
		FileVO fileVO = (FileVO) getIntent().getSerializableExtra("fileVO");
		currentFileId = fileVO.getId();
		currentFileName = fileVO.getName();
		currentFileUid = fileVO.getUid();
		currentFileSize = fileVO.getSizeInBytes();
        currentFileCreator = fileVO.getOwner();
        currentFileDate = fileVO.getUploadTime();
        currentFileType = fileVO.getType();
        mContext = this;
		intiView();
	}

	private void intiView() {
		titleBar = (SnapTitleBar) findViewById(R.id.title_bar);
		titleBar.setTitle(currentFileName);
		titleBar.setLeftLayoutClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				doGoBack();

			}
		});
		titleBar.setRightLayoutClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				
				
			}
		});

		viewPager = (ViewPager) findViewById(R.id.pager);
		tvCreator = (TextView) findViewById(R.id.file_detail_creator);
		tvSize = (TextView) findViewById(R.id.file_detail_size);
		tvDate = (TextView) findViewById(R.id.file_detail_date);
		tvPriview = (TextView) findViewById(R.id.file_detail_preview);
		
		tvCreator.setText("创建者：" + currentFileCreator);
		// currentFileSize is a string, so it is parsed to a long before Utils.bytes2kb formats it.
		tvSize.setText("文件大小：" + Utils.bytes2kb(NMafStringUtils.toLong(currentFileSize)));
		tvDate.setText("最后修改时间：" + currentFileDate);
		
		preViewLayout = (RelativeLayout) findViewById(R.id.file_detail_priview);
		preViewLayout.setOnClickListener(this);
		
		fileName = (TextView) findViewById(R.id.file_detail_name);
		fileName.setText(currentFileName);
		
		pdfView = (PDFView) findViewById(R.id.pdfview);
		
		rlFileHeader = (RelativeLayout) findViewById(R.id.file_detail_header);
		
		rlSave = (RelativeLayout) findViewById(R.id.btn_container_save);
		rlSave.setVisibility(View.GONE);
		
		btnDownload = (Button) findViewById(R.id.btn_download);
		btnOpen = (Button) findViewById(R.id.btn_open);
		btnOpen.setOnClickListener(this);
		btnDownload.setOnClickListener(this);
		
		tvProgress = (TextView) findViewById(R.id.tv_progress);
		progress = (ProgressBar) findViewById(R.id.down_progress);
		tabBottomLayout = (LinearLayout) findViewById(R.id.file_detail_bottom_tab);
		progressLayout = (LinearLayout) findViewById(R.id.file_detail_download);
		dlgLoading = new SnapLoadingDialog(this);
        // If resolving the local path fails, file stays null and the file is treated as not yet
        // downloaded.
        File file = null;
        try {
        	file = getLocalFile();
        } catch (IOException e) {
        	e.printStackTrace();
        }
        // Exactly one of Download and Open is visible, so a file found on disk can only be opened,
        // not fetched again from this screen.
        if(file != null && file.exists())
        {
        	btnDownload.setVisibility(View.INVISIBLE);
        	btnOpen.setVisibility(View.VISIBLE);
        }else
        {
        	btnDownload.setVisibility(View.VISIBLE);
        	btnOpen.setVisibility(View.INVISIBLE);
        }
        // Types that PanUtils cannot preview hide the tappable preview area and show tvPriview in
        // its place.
        if(PanUtils.isCanPreview(currentFileType))
        {
        	preViewLayout.setVisibility(View.VISIBLE);
        }else 
        {
        	preViewLayout.setVisibility(View.INVISIBLE);
        	tvPriview.setVisibility(View.VISIBLE);
        }

	}

	private void doGoBack() {
		this.finish();
	}

	/**
	 * Resolves currentFileName inside the download directory and rejects any name whose canonical
	 * path leaves it. For example, with base /sdcard/dl the name "../x.pdf" resolves to
	 * /sdcard/x.pdf, fails the prefix check and throws IOException. Callers then skip the action.
	 */
	private File getLocalFile() throws IOException {
		File base = getFileDownLoadPath();
		File file = new File(base, currentFileName);
		String basePath = base.getCanonicalPath();
		// The trailing separator stops a sibling such as /sdcard/dl2/x from passing a plain prefix
		// test against /sdcard/dl.
		if (!basePath.endsWith(File.separator)) {
			basePath = basePath + File.separator;
		}
		if (!file.getCanonicalPath().startsWith(basePath)) {
			throw new IOException("Invalid file name: " + currentFileName);
		}
		return file;
	}

	private void displayFromAsset(String assetFileName) {
		pdfView.fromAsset(assetFileName).defaultPage(0).swipeVertical(true)
				.load();
	}

	/**
	 * Load errors are only printed, so a PDF that fails to load leaves the view as it was; paging
	 * by swipe is turned off.
	 */
	private void displayFromFile(File file) {
		try {
			pdfView.fromFile(file).defaultPage(0).swipeVertical(true)
					.enableSwipe(false).load();
		} catch (Exception e) {
			e.printStackTrace();
		}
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
			// The bottom tab is hidden and the progress row is shown before the request starts;
			// the reply, success or failure, swaps them back.
			tabBottomLayout.setVisibility(View.INVISIBLE);
			progressLayout.setVisibility(View.VISIBLE);
			try {
				// downLoadUrl is inherited; errors thrown while starting the request are only
				// printed, and the progress row stays visible.
				downloadFile(downLoadUrl);
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case R.id.btn_open:
			File file;
			try {
				// If the path is rejected, the open action stops here and no intent is sent.
				file = getLocalFile();
			} catch (IOException e) {
				e.printStackTrace();
				break;
			}
			Intent intent = new Intent();
			// NEW_TASK lets the viewer start in its own task; the MIME type comes from the file
			// name, so the file extension decides which apps can handle it.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setAction(Intent.ACTION_VIEW);
			String type = SnapUIUtils.getMIMEType(file.getName());
			intent.setDataAndType(Uri.fromFile(file), type); // 设置intent的data和Type属性。
			mContext.startActivity(intent);
			break;
		default:
			break;
		}
	}

	public void downloadFile(String url) throws Exception {
		// The single pattern ".*" lets the handler accept a response of any content type.
		String[] allowedContentTypes = new String[] { ".*" };
		params = new RequestParams();
		// The server is asked for the file by its uid, not by currentFileId.
		params.put("id", currentFileUid);
		SnapHttpClient.getPan(url,params,
				new BinaryHttpResponseHandler(allowedContentTypes) {
					@Override
					public void onSuccess(int statusCode,
							Header[] headers, byte[] binaryData) {

						Log.e("binaryData:", "共下载了："+binaryData.length);
						try {
							// The same path check as Open and onCreate, so the saved file is the
							// one those steps look for.
							File file = getLocalFile();
							// Any earlier copy is deleted and a new empty file is created, so a
							// new download fully replaces the old one.
							if(file.exists())
							{
								file.delete();
							}
							file.createNewFile();
							OutputStream fOut = new FileOutputStream(file);
							try {
								fOut.write(binaryData);
								fOut.flush();
							} finally {
								fOut.close();
							}
							// On success the bottom tab returns, and Open replaces Download
							// without rechecking the disk.
							tabBottomLayout.setVisibility(View.VISIBLE);
							progressLayout.setVisibility(View.INVISIBLE);
							Toast.makeText(mContext, "已下载到\n"+getFileDownLoadPath().getAbsolutePath(), Toast.LENGTH_LONG).show();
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
					public void onFailure(int statusCode,
							Header[] headers, byte[] binaryData,
							Throwable error) {
						// A failed request restores the bottom tab and hides the progress row,
						// undoing what the Download click did.
						tabBottomLayout.setVisibility(View.VISIBLE);
						progressLayout.setVisibility(View.INVISIBLE);
						Toast.makeText(mContext, "下载失败", Toast.LENGTH_LONG).show();
					}

					@Override
					public void onProgress(long bytesWritten, long totalSize) {
						super.onProgress(bytesWritten, totalSize);
						// The text shows the bytes received against the size string from the
						// FileVO, not against totalSize.
						tvProgress.setText(bytesWritten+"/"+currentFileSize);
						Log.e("下载 Progress>>>>>", bytesWritten + " / "
								+ totalSize);
					}

					@Override
					public void onRetry(int retryNo) {
						super.onRetry(retryNo);
					}
				});
	}
}
