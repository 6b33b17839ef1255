/*
 * Shows a department's profile screen and lets the department's supervisors replace its avatar.
 * The department id comes from the "deptId" extra and is sent to "dept/home". On success the
 * response fills departmentVO, the list adapter and the header views. A new avatar comes from the
 * gallery or the camera and arrives in onActivityResult. It is uploaded by commitPhoto, and only
 * when that succeeds does sendContent ask the server to apply it. Only after that second request
 * succeeds is the new image shown. The fields uri, bmp and fromPhoto carry the picked image across
 * these asynchronous steps, and sendContent reads fromPhoto to decide how to display it.
 */
package com.neusoft.snap.activities.department;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.neusoft.nmaf.base.NmafFragmentActivity;
import com.neusoft.nmaf.im.UserProfileManager;
import com.neusoft.nmaf.im.constant.UrlConstant;
import com.neusoft.nmaf.network.http.JsonHttpResponseHandler;
import com.neusoft.nmaf.network.http.RequestParams;
import com.neusoft.snap.R;
import com.neusoft.snap.activities.ImageShowActivity;
import com.neusoft.snap.activities.account.ChangeDetailedInfo;
import com.neusoft.snap.activities.account.OtherPersonInfo;
import com.neusoft.snap.activities.feed.PersonalHomePageActivity;
import com.neusoft.snap.adapters.DTAdapter;
import com.neusoft.snap.adapters.DetailedInfoAdapter;
import com.neusoft.snap.utils.CheckNetUtil;
import com.neusoft.snap.utils.Reflection;
import com.neusoft.snap.utils.Release;
import com.neusoft.snap.utils.SnapHttpClient;
import com.neusoft.snap.utils.Utils;
import com.neusoft.snap.views.CircleImageView;
import com.neusoft.snap.views.PinnedHeaderListView;
import com.neusoft.snap.vo.DepartmentVO;
import com.neusoft.snap.vo.SuperiorDeptVO;
import com.neusoft.snap.vo.Superviosr;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class DetailActivity extends NmafFragmentActivity {
	
	private LinearLayout panel;
	
	/**
	 * Request code for the text-editing screens. A result under this code puts the returned
	 * "changevalue" into the description view.
	 */
	private final int changeStringInfo = 1;
	
	/**
	 * Request codes that onActivityResult uses to tell a gallery pick from a camera capture.
	 */
	private final int changePhotoFromPhoto = 2;
	private final int changePhotoFromCamera = 3;
	private CircleImageView detailInfoPhoto;
	private TextView infoName;
	private TextView bumenDetailMingCheng;
	private TextView bumenDetailJieShao;
	private PinnedHeaderListView phlv;
	private RelativeLayout progressBar;
	
	private Animation panelAnimation;
	private Animation panelAnimationDisappear;
	private Animation panelAnimationDisappear2;
	private ImageLoader imageLoader;
	
	private DepartmentVO departmentVO;
	
	/**
	 * Uri of the most recent gallery pick or saved camera image. sendContent shows it through the
	 * image loader when fromPhoto is false.
	 */
	private Uri uri=null;
	
	/**
	 * Department id from the "deptId" extra, or null when the extra is absent. init, goTo and both
	 * upload requests depend on it.
	 */
	private String id=null;
	
	private File photoFile;
	
	private String path="";
	
	/**
	 * Bitmap decoded from a gallery pick. It is held here until sendContent confirms the upload,
	 * then set on the avatar view.
	 */
	private Bitmap bmp = null;
	
	/**
	 * True only between a successful gallery decode and the matching sendContent success. It makes
	 * sendContent show bmp instead of loading uri.
	 */
	private boolean fromPhoto = false;
	
	/**
	 * Assigned only in the dept/home success callback, so go must not run before that response
	 * arrives.
	 */
	private DTAdapter dta;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bumendetailed_info);

		// init returns true only when an id was supplied but no network is available. Every other
		// path returns false, so the activity stays open.
		boolean isFailed=init();
		if(isFailed){
			finish();
		}
		initAnimation();	
				
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Canceled or failed results are ignored, and the option panel stays as it is.
		if (Activity.RESULT_OK == resultCode) {
			if (changeStringInfo == requestCode) {
				String changevalue = data.getStringExtra("changevalue");
				if(changevalue!=null)
					bumenDetailJieShao.setText(changevalue);
			} else if (changePhotoFromPhoto == requestCode) {
				//从图库
				if(data.getData() != null) {
					// The uri is kept in the field so a later display step can reach it.
					uri=data.getData();
					doFromUriByKX(uri);
				} else {
					Toast.makeText(DetailActivity.this, getString(R.string.errtochoosepicture), 1000).show();
				}
			}else if(changePhotoFromCamera == requestCode){
					// Camera results are saved as a JPEG named from the current time, for example
					// 20240101_093005.jpg. The "hh" pattern is the 12-hour clock, so a morning and
					// an evening shot at the same clock time produce the same name.
					DateFormat df=new DateFormat();					
					String name = (df.format("yyyyMMdd_hhmmss",Calendar.getInstance(Locale.CHINA))).toString()+".jpg";
					// Without an output uri, ACTION_IMAGE_CAPTURE returns only a small thumbnail
					// bitmap in the "data" extra. That thumbnail is what gets compressed and
					// written here.
					Bitmap bitmap = (Bitmap)data.getExtras().get("data");					
					File file=new File("/sdcard/myImage/");
					file.mkdirs();
					String fileName = "/sdcard/myImage/"+name;
					FileOutputStream b = null;	
					
					try {
						b = new FileOutputStream(fileName);
						bitmap.compress(Bitmap.CompressFormat.JPEG, 100, b);// 把数据写入文件
						
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} finally {
						try {
							if(b != null) {
								b.flush();
								b.close();
							}
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					// Points at the same file that was just written, because it uses the same
					// directory and name.
					photoFile =new File(file,name);  
					if(photoFile != null){
						uri = Uri.fromFile(photoFile);
						// Clearing the flag routes sendContent to showPhoto(uri) instead of the
						// gallery bitmap.
						fromPhoto = false;
						commitPhoto(photoFile);
					}
				
			}			
			// Any accepted result closes the photo-source panel.
			panel.setVisibility(View.GONE);
			panel.startAnimation(panelAnimationDisappear);
		}
	}
	
	/**
	 * The header view is built and attached to the list before the network request. This lets the
	 * callback fill the header views whenever the response arrives.
	 */
	public boolean init() {
		View headView= LayoutInflater.from(this).inflate(R.layout.bmenhead, null);
		detailInfoPhoto = (CircleImageView)headView.findViewById(R.id.detailedinfocirclephoto);
		infoName = (TextView)headView.findViewById(R.id.infoname);
		bumenDetailMingCheng = (TextView)headView.findViewById(R.id.bumendetailmingcheng);
		bumenDetailJieShao = (TextView)headView.findViewById(R.id.bumendetailjieshao);
		phlv=(PinnedHeaderListView)this.findViewById(R.id.bumendetailinfo);
		phlv.addHeaderView(headView);
		imageLoader=ImageLoader.getInstance();
		id = this.getIntent().getStringExtra("deptId");
		
		if(id!=null){
			// Without a network the method returns true at once, so onCreate finishes the activity
			// before the panel, progress bar and temp file are set up.
			if (!CheckNetUtil.isNetworkAvailable()) {
				Toast.makeText(this, R.string.noti_nonet_text, 1000).show();
				return true;
			}
			RequestParams params = new RequestParams();
			params.put("deptId", id);
			SnapHttpClient.get("dept/home", params, new JsonHttpResponseHandler(){
				@Override
				public void onSuccess(int statusCode, JSONObject response) {
					try {
						if (response.getInt("code")==0) {
							// Only a response code of 0 is handled. Any other code, or a failed
							// request, leaves the header and list empty.
							departmentVO = (DepartmentVO) Reflection.getVOFromJSONObject(response.getJSONObject("result"),DepartmentVO.class);
							dta=new DTAdapter(DetailActivity.this, departmentVO);
							phlv.setAdapter(dta);
							imageLoader.displayImage(departmentVO.getDeptSmallLogo(), detailInfoPhoto);
							// Supervisors see the change-photo prompt in place of the department
							// name, which signals that tapping the avatar opens the panel.
							if(isSuperviosr()){
								infoName.setText(getResources().getString(R.string.changephoto));								
							}else {
								infoName.setText(departmentVO.getName());
							}
							bumenDetailMingCheng.setText(departmentVO.getName());
							// The server may send the literal text "null" as the description, and
							// it is shown as empty.
							bumenDetailJieShao.setText("null".equals(departmentVO.getDescription())?"":departmentVO.getDescription());
						}
					}catch (Exception e) {
						e.printStackTrace();
					}
				}
			
				@Override
				public void onFailure(Throwable error, String content) {
				}
			});
		}
		
		panel = (LinearLayout)this.findViewById(R.id.bumendetailinfopanel);
		
		progressBar = (RelativeLayout) findViewById(R.id.progress_bar);	
		// IOException is only logged and still returns false. Any other Throwable also returns
		// false, so temp-file trouble never closes the screen.
		try {
			photoFile=createImageFile();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Throwable t){
			return false;
		}
		return false;
	}
	
	/**
	 * With a department id present, the row opens read-only. Rows start at 9 in
	 * DetailedInfoAdapter.itemHasBtn, so itemposition 10 takes the title at index 1. Without an
	 * id, the editor's result comes back under changeStringInfo.
	 */
	public void goTo(int itemposition, String content) {
		if(id!=null){
			Intent it = new Intent();
			it.setClass(this, OtherPersonInfo.class);
			it.putExtra("title", DetailedInfoAdapter.itemHasBtn[itemposition-9]);
			it.putExtra("content", content);
			startActivity(it);
		}else{
			Intent it = new Intent();
			it.setClass(this, ChangeDetailedInfo.class);
			it.putExtra("content", content);
			startActivityForResult(it, changeStringInfo);
		}
		
	}
	
	/**
	 * The first back or exit tap only closes an open panel, and a second tap finishes the
	 * activity.
	 */
	public void exitt(View view) {
		if(panel.isShown()){
			panel.setVisibility(View.GONE);
			panel.startAnimation(panelAnimationDisappear);
		}else{
			finish();
		}
	}
	
	/**
	 * Non-supervisors get the large-logo viewer. Supervisors toggle the camera/gallery panel with
	 * the matching animation.
	 */
	public void changePhotoo(View view) {
		if(!isSuperviosr()){
			getPhotoo(null);
		} else{
			if(panel.isShown()){
				panel.setVisibility(View.GONE);
				panel.startAnimation(panelAnimationDisappear);
			}else {
				panel.setVisibility(View.VISIBLE);
				panel.startAnimation(panelAnimation);
			}
		} 
		
	}
	
	public void onBackPressed() {
		if(panel.isShown()){
			panel.setVisibility(View.GONE);
			panel.startAnimation(panelAnimationDisappear);
		}else{
			super.onBackPressed();
		}
	}

	/**
	 * The result is handled in the changePhotoFromCamera branch of onActivityResult.
	 */
	public void cameraOpen(View view) {
	 	Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		startActivityForResult(intent, changePhotoFromCamera);
	}
	
	public void photoOpen(View view) {
		Intent intent = new Intent();
		/* 开启Pictures画面Type设定为image */
		intent.setType("image/*");
		/* 使用Intent.ACTION_GET_CONTENT这个Action */
		intent.setAction(Intent.ACTION_GET_CONTENT); 
		/* 取得相片后返回本画面 */
		startActivityForResult(intent, changePhotoFromPhoto);
	}
	
	/**
	 * Shows the picked image at once and then uploads the file at its MediaStore path.
	 */
	private void doFromUri(Uri uri){
		showPhoto(uri);
		
		commitPhoto(new File(getPhotoPath(uri)));
		
	}
	
	/**
	 * Uploads the file under the multipart key "image", with avatarType "dept" and the department
	 * id. A response code of 0 triggers sendContent as the second step. A failure or a non-zero
	 * code shows the failure toast through uploadFailed.
	 */
	public void commitPhoto(File file){
		if(!CheckNetUtil.isNetworkAvailable()){
			Utils.showAlertDialog(this, getResources().getString(R.string.loginnonet));
			progressBar.setVisibility(View.GONE);
			return;
		}

		if(progressBar!=null)
			progressBar.setVisibility(View.VISIBLE);
		RequestParams params = new RequestParams();
		params.put("id", id);
		params.put("avatarType",  "dept");
		params.put("name", "image");
		
		try {
			// Fails here when the file can't be opened, before any request is sent.
			params.put("image", file);
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
			uploadFailed();
			return;
		}
		
		SnapHttpClient.postFile(this, "mobile/avatar/upload",params, new JsonHttpResponseHandler(){
			@Override
			public void onSuccess(int statusCode, JSONObject response) {
				try {
					int code = response.getInt("code");
					if (code==0) {
						sendContent();
					} else {
						uploadFailed();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					uploadFailed();
				}
				
			}
			
			@Override
			public void onFailure(Throwable error, String content) {
				uploadFailed();
			}
		});
	}
	
	private void uploadFailed() {
		Toast.makeText(this, getResources().getString(R.string.changephotounsuccess), 1000).show();
		if(progressBar!=null)
			progressBar.setVisibility(View.INVISIBLE);
	}
	
	
	/**
	 * Creates an empty temp file named like JPEG_20240101_093005_<random>.jpg in the device data
	 * directory.
	 */
	private File createImageFile() throws IOException {
	    // Create an image file name
	    String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
	    String imageFileName = "JPEG_" + timeStamp + "_";
	    File storageDir = new File(Environment.getDataDirectory().getPath());
	    File image = File.createTempFile(
	        imageFileName,  /* prefix */
	        ".jpg",         /* suffix */
	        storageDir      /* directory */
	    );
	    return image;
	}
	
	/**
	 * Reads the DATA column from the first row of a MediaStore query. managedQuery ties the cursor
	 * to this activity's lifecycle.
	 */
	private String getPhotoPath(Uri uri) {
		String[] proj = { MediaStore.Images.Media.DATA };
		Cursor actualimagecursor = managedQuery(uri, proj,null, null, null);
		int actual_image_column_index = actualimagecursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		actualimagecursor.moveToFirst();
		String img_path = actualimagecursor.getString(actual_image_column_index);
		return img_path;
	}
	
	private void showPhoto(Uri uri) {
		if(imageLoader == null)
			imageLoader=ImageLoader.getInstance();
		imageLoader.displayImage(uri.toString(), detailInfoPhoto);
	}
	
	/**
	 * Passes the department's large logo url to the full-screen viewer, so departmentVO must
	 * already be loaded.
	 */
	public void getPhotoo(View view) {
		Intent it = new Intent();
		it.putExtra("imageUrl", departmentVO.getDeptLargeLogo());
		it.setClass(this, ImageShowActivity.class);
		startActivity(it);
	}
	
	/**
	 * Compares the logged-in user's id against each supervisor's userId. The result is false until
	 * departmentVO has been loaded.
	 */
	public boolean isSuperviosr(){
		boolean f=false;
		if(departmentVO!=null){
			List<Superviosr> s=departmentVO.getSuperviosrList();
			for(int i=0;i<s.size();i++)
				if(UserProfileManager.getInstance().getCurrentUserInfo().getUserId().equals(s.get(i).getUserId())){
					f=true;
					break;
				}
		}	
		return f;
	}
	
	/**
	 * Rows of the adapter hold either supervisors or superior departments. Each non-supervisor
	 * item is cast to SuperiorDeptVO and opens that department's home page.
	 */
	public void go(int section,int position) {
		Object obj=dta.getItem(section, position);
		if(obj instanceof Superviosr){
			Superviosr s = (Superviosr)obj;
			Intent it=new Intent();
			it.setClass(this, PersonalHomePageActivity.class);
			it.putExtra("userId", s.getUserId());
			startActivity(it);
		}else{
			SuperiorDeptVO s=(SuperiorDeptVO)obj;
			Intent it=new Intent();
			it.setClass(this, HomePageActivity.class);
			it.putExtra("deptId", s.getDeptId());
			startActivity(it);
		}
		
	}
	
	/**
	 * Supervisors open the description editor, and its result comes back under changeStringInfo to
	 * refresh the text. Everyone else gets a read-only view titled with the introduction string.
	 */
	public void jieShao(View view){
		if(isSuperviosr()){
			Intent intent = new Intent();
			intent.setClass(this, ChangeDetailActivity.class);
			intent.putExtra("id", departmentVO.getDeptId());
			intent.putExtra("content", departmentVO.getDescription());
			startActivityForResult(intent, changeStringInfo);
		}else{
			Intent it=new Intent();
			it.setClass(this, OtherPersonInfo.class);
			it.putExtra("title", getString(R.string.jieshao));
			it.putExtra("content", departmentVO.getDescription());
			startActivity(it);
		}
	}
	
	
	/**
	 * Second step after a successful upload. It posts the department id to "avatar/dept/update",
	 * and only then is the new avatar shown.
	 */
	public void sendContent() {
		         
		Release release = new Release();
		release.createUrl(UrlConstant.getMainMobileUrls()).append("avatar/dept/update");
		release.putItem("id", id);
	
		release.release(new JsonHttpResponseHandler() {

			@Override
			public void onStart() {
			}

			@Override
			public void onSuccess(int statusCode, JSONObject response) {
				try {
					if (response.getInt("code")==0) {

						// When fromPhoto is set, the decoded gallery bitmap is put on the avatar
						// view; a null bmp leaves the view unchanged.
						Toast.makeText(DetailActivity.this, DetailActivity.this.getResources().getString(R.string.changephotosuccess), 1000).show();	
						//提交成功就展示图片到页面中
						if(fromPhoto){
							if(bmp != null){
								// Color.alpha(255) takes the top byte of 255, which is 0, so the
								// background is set to color 0, fully transparent.
								int transparent = Color.alpha(255);
								detailInfoPhoto.setBackgroundColor(transparent);
								detailInfoPhoto.setImageBitmap(bmp);
								fromPhoto = false;
							}
						}else{
							// The camera path clears fromPhoto, so the saved file's uri is
							// shown via the image loader.
							showPhoto(uri);
						}
						
					}else{
						Toast.makeText(DetailActivity.this, DetailActivity.this.getResources().getString(R.string.changephotounsuccess), 1000).show();	
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
			}
			
			public void onFailure(Throwable error, String content) {
				Toast.makeText(DetailActivity.this, DetailActivity.this.getResources().getString(R.string.changephotounsuccess), 1000).show();	
				if(progressBar!=null)
					progressBar.setVisibility(View.INVISIBLE);
			}
			
			
			@Override
			public void onFinish() {
				// The progress bar is hidden after every outcome, success or failure.
				if(progressBar!=null)
					progressBar.setVisibility(View.INVISIBLE);
			}

		});
	}
	
	private void doFromUriByKX(Uri uri) {
		ContentResolver cr = DetailActivity.this.getContentResolver();
		try {
			// A previous bitmap that was never shown is released before it is replaced.
			if (bmp != null && fromPhoto)
				bmp.recycle();
			
			InputStream input = cr.openInputStream(uri);
			// Decodes the picked image with a sample factor f, the smallest integer for which size
			// / f is at most 30720 bytes. For example, size 100000 gives 100000, 50000, 33333 and
			// then 25000, so f = 4.
			int maxsize = 30720;
			int f = 1;
			try {
				// available() on a content stream only estimates the size. If it throws, f stays 1
				// and the image decodes at full size.
				int size = input.available();
				// grow the sample size until the scaled size fits under maxsize
				while ((size / f) > maxsize) {
					f++;
				}
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				try {
					input.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}


			String[] proj = { MediaStore.Images.Media.DATA };
			// The same MediaStore DATA lookup as getPhotoPath, stored in path for decoding. A
			// missing column throws IllegalArgumentException, which shows the error toast and
			// returns.
			Cursor actualimagecursor = DetailActivity.this.managedQuery(uri, proj,
					null, null, null);
			int actual_image_column_index = actualimagecursor
					.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			actualimagecursor.moveToFirst();
			path = actualimagecursor.getString(actual_image_column_index);

			BitmapFactory.Options opts = new BitmapFactory.Options();
			// The full-resolution file is uploaded below, and this sampled bitmap is used only for
			// display.
			opts.inSampleSize = f;
			bmp = BitmapFactory.decodeFile(path, opts);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			Toast.makeText(DetailActivity.this, getString(R.string.errtochoosepicture), 1000).show();
			return;
		}

		// A null path means the pick has no file on disk, so nothing is uploaded and fromPhoto
		// stays unchanged.
		String photoPath = getPhotoPath(uri);
		if (photoPath == null) {
			Toast.makeText(DetailActivity.this, getString(R.string.errtochoosepicture), 1000).show();
			return;
		}
		fromPhoto = true;		
		commitPhoto(new File(photoPath));
	}
	
	/**
	 * Loads the show animation and two copies of the hide animation. Their listeners have empty
	 * bodies.
	 */
	private void initAnimation(){
		panelAnimation = AnimationUtils.loadAnimation(this, R.anim.anim_feed_panel);
		panelAnimationDisappear = AnimationUtils.loadAnimation(this, R.anim.anim_feed_panel_disapear);
		panelAnimationDisappear.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {}
			
			@Override
			public void onAnimationRepeat(Animation animation) {}
			
			@Override
			public void onAnimationEnd(Animation animation) {}
		});
		panelAnimationDisappear2 = AnimationUtils.loadAnimation(this, R.anim.anim_feed_panel_disapear);
		panelAnimationDisappear2.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {}
			
			@Override
			public void onAnimationRepeat(Animation animation) {}
			
			@Override
			public void onAnimationEnd(Animation animation) {}
		});
		
		
	}
	
	/**
	 * Hides the panel without checking whether it is showing, so the hide animation plays even on
	 * an already hidden panel.
	 */
	public void closePanel(View view){
		panel.setVisibility(View.GONE);
		panel.startAnimation(panelAnimationDisappear);
		
	}
	
}
