/*
 * Lets the user compose and publish a short feed post, with optional image, location, scope and
 * post kind, and returns the new post to the caller. The send path runs send → commitPhoto →
 * sendContent. commitPhoto first uploads sendFile when one is set and turns the reply into an
 * ImageVO. sendContent then posts the text, image sizes, location and scope to the endpoint chosen
 * by flag. On success it returns a FeedListVO under result code -10. Images come from the camera
 * (path kept in photoSb) or the gallery (doFromUriByKX), both delivered through onActivityResult.
 * Locations flow from showDialog and initMap through MyLocationListenner's reverse geocode into
 * onGetReverseGeoCodeResult, which refills the list behind the dialog's adapter.
 */
package com.neusoft.snap.activities.feed;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.baidu.mapapi.search.poi.PoiSearch;
import com.neusoft.libuicustom.SnapConfirmDialog;
import com.neusoft.nmaf.base.NmafFragmentActivity;
import com.neusoft.nmaf.im.UserProfileManager;
import com.neusoft.nmaf.im.constant.UrlConstant;
import com.neusoft.nmaf.network.http.JsonHttpResponseHandler;
import com.neusoft.nmaf.network.http.RequestParams;
import com.neusoft.snap.R;
import com.neusoft.snap.activities.contact.ContactsActivity;
import com.neusoft.snap.adapters.PositionAdapter;
import com.neusoft.snap.utils.CheckNetUtil;
import com.neusoft.snap.utils.Reflection;
import com.neusoft.snap.utils.Release;
import com.neusoft.snap.utils.SnapHttpClient;
import com.neusoft.snap.utils.Utils;
import com.neusoft.snap.utils.textclick.AddNAndT;
import com.neusoft.snap.utils.textclick.TextInputListener;
import com.neusoft.snap.vo.FeedListVO;
import com.neusoft.snap.vo.ImageVO;
import com.neusoft.snap.vo.PositionVO;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 此类描述的是：发布动档的activity
 * 
 */
public class ReleaseTrendsAxtivity extends NmafFragmentActivity implements
		OnGetGeoCoderResultListener {

	/**
	 * Flag values 0 to 6 index urls directly, and (minus one) index drawables; normal and ask have
	 * their own endpoints, while 2 to 6 all post to the commend endpoint.
	 */
	private final int normal = 0; // 普通发布 （对应实体中的flag值）
	private final int ask = 1; // 提问帖子 （对应实体中的flag值）
	private final int good = 2; // 点赞帖子 （对应实体中的flag值）
	private final int star = 3; // 表扬帖子 （对应实体中的flag值）
	private final int cup = 4; // 拿奖帖子 （对应实体中的flag值）
	private final int money = 5; // 钱的帖子 （对应实体中的flag值）
	private final int sound = 6; // 音乐帖子 （对应实体中的flag值）
	/**
	 * Index of the commend publish path in urls; sendContent switches to it whenever flag is above
	 * ask, so the flag's own urls entry is sent as a logo code instead of a path.
	 */
	private final int zanUrl = 7; // 点赞 表扬 拿奖 钱 音乐 时，调用 点赞url的标识位
	/**
	 * Created in init by createImageFile, only when external storage is mounted; an IOException
	 * there leaves it null.
	 */
	private File photoFile; // 临时图片文件
	private EditText editText; // 编辑框
	private LinearLayout panel; // 照片模式栏
	private LinearLayout changePanel; // 改变照片栏
	private Animation panelAnimation; // 照片栏出现动画
	private Animation panelAnimationDisappear; // 照片栏消失动画
	private Animation panelAnimationDisappear2; // 更换照片栏消失动画
	private ImageView releaseTrendsImage; // 显示图片即将发送图片的iamgeview
	private LinearLayout sayGoodPopWindow; // 弹出点赞框
	private ImageView releaseTrendsFlag; // 显示点赞选择的imageview
	private TextView textView; // 显示字数的 ： 140
	/**
	 * Current post kind, changed only by doClick; inputPhoto refuses images unless this is normal.
	 */
	private int flag = normal; // 是否为求助 0为普通的发布 1为求助
	/**
	 * Holds the camera output path written by cameraOpen and read back in onActivityResult,
	 * because the camera result carries the photo at that path rather than in the returned data.
	 */
	private StringBuffer photoSb = new StringBuffer(); // 照片保存路径位置
	private Uri uri; // 照片的位置
	private String sdStatus; // sd卡状态的判断
	private RelativeLayout progressBar; // 进度条
	/**
	 * Filled from the scope picker's "scopeType" extra; it stays empty for an "open" scope and is
	 * only copied into the returned FeedListVO.
	 */
	private String scopeType = ""; // 发布范围
	/**
	 * Indexed with flag - 1, so ask (1) shows the first image and sound (6) the last.
	 */
	private final int[] drawables = { R.drawable.inputask, R.drawable.popgood,
			R.drawable.popstar, R.drawable.popcup, R.drawable.popmoney,
			R.drawable.popsound, }; // 点赞类型对应的图片

	private LinearLayout llposition;// 发送位置布局

	private TextView tvweizhi;// 文件发送位置

	private Button setpublicbutton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.releasetrends);
		init();
		initAnimation();
	}

	/**
	 * 方法描述：初始化方法，绑定布局，查找控件
	 * 
	 */
	public void init() {

		Intent intent = getIntent();
		// A "groupId" extra pins the post to that group and shows its name and the eye label;
		// without it the scope button is hidden.
		if (intent.hasExtra("groupId")) {
			groupId = intent.getStringExtra("groupId");
			final TextView tv = (TextView) findViewById(R.id.setpublictextview);
			tv.setVisibility(View.VISIBLE);
			tv.setText(intent.getStringExtra("groupName"));
			final TextView eyetv = (TextView) findViewById(R.id.feedeye);
			eyetv.setVisibility(View.VISIBLE);
		} else {
			final Button btnn = (Button) findViewById(R.id.setpublicbutton);
			btnn.setVisibility(View.GONE);
		}

		sdStatus = Environment.getExternalStorageState();
		releaseTrendsFlag = (ImageView) findViewById(R.id.releasetrendsflag);
		sayGoodPopWindow = (LinearLayout) findViewById(R.id.saygoodpopwin);
		editText = (EditText) findViewById(R.id.releasetrendsedittext);
		textView = (TextView) findViewById(R.id.releasetrendssize);
		// Caps the editor at 140 characters and keeps the counter in textView up to date.
		editText.addTextChangedListener(new TextInputListener(editText, 140,
				textView));
		releaseTrendsImage = (ImageView) findViewById(R.id.releasetrendsimage);
		panel = (LinearLayout) findViewById(R.id.releasetrendspanel);
		changePanel = (LinearLayout) findViewById(R.id.releasetrendspanelchange);
		// When storage is not mounted, the lookups in the else branch never run and progressBar
		// stays null, which is why its uses elsewhere are guarded by null checks.
		if (!sdStatus.equals(Environment.MEDIA_MOUNTED)) {
			// 当前没有SD卡
			Toast.makeText(this, getResources().getString(R.string.sdcardfail),
					Toast.LENGTH_SHORT).show();

		} else {
			if (photoFile == null) {
				try {
					photoFile = createImageFile();
				} catch (IOException e) {
					e.printStackTrace();
				}

			}
			progressBar = (RelativeLayout) findViewById(R.id.progress_bar);

			llposition = (LinearLayout) this.findViewById(R.id.fasongposition);
			tvweizhi = (TextView) this.findViewById(R.id.fasongweizhi);
			setpublicbutton = (Button) findViewById(R.id.setpublicbutton);
		}

	}

	/**
	 * 方法描述：初始化一些效果
	 * 
	 */
	private void initAnimation() {
		// Three animations: one slides a panel in, and two slide panels out, each with a different
		// end action.
		panelAnimation = AnimationUtils.loadAnimation(this,
				R.anim.anim_feed_panel); // 照片栏出现动画
		panelAnimationDisappear = AnimationUtils.loadAnimation(this,
				R.anim.anim_feed_panel_disapear);// 照片栏消失动画
		// When the photo panel has slid out, the soft keyboard is forced back onto the editor.
		panelAnimationDisappear
				.setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						// 当那个右边面板滑出去之后，弹出输入框
						InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.showSoftInput(editText, InputMethodManager.SHOW_FORCED);
					}

				});
		// A second Animation instance is loaded because each one holds a single listener; reusing
		// panelAnimationDisappear would replace the keyboard listener above.
		panelAnimationDisappear2 = AnimationUtils.loadAnimation(this,
				R.anim.anim_feed_panel_disapear); // 照片栏消失动画
		panelAnimationDisappear2
				.setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						// 当那个右边面板滑出去之后，弹出输入框
						if (changePhoto) {
							panel.setVisibility(View.VISIBLE);
							panel.startAnimation(panelAnimation); // 照片安栏出现动画
							changePhoto = false;
						} else {
							InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.showSoftInput(editText,
									InputMethodManager.SHOW_FORCED);
						}
					}

				});
	}

	/**
	 * 方法描述：开始发送动档
	 * 
	 */
	public void send(View view) {

		// Text is required; an image or a location alone is rejected, and whitespace-only text
		// counts as empty after trim.
		if ("".equals(editText.getText().toString().trim())) {
			Toast.makeText(
					this,
					getResources()
							.getString(R.string.sendcontentconnotbenull),
					Toast.LENGTH_SHORT).show();
		} else {
			// The editor stays disabled while sending; etClick, called on every failure path,
			// enables it again.
			editText.setEnabled(false);
			if (progressBar != null) {
				progressBar.setVisibility(View.VISIBLE);
			}
			// sendFile null means a text-only post, which commitPhoto forwards straight to
			// sendContent(null).
			commitPhoto(sendFile);
		}
	}



	/**
	 * 方法描述：发布内容和图片（如果有）
	 * 
	 * @param ivo
	 *            传入实体
	 */
	public void sendContent(final ImageVO ivo) {
		Release release = new Release();
		// Example: with flag 3 (star), url becomes urls[7], "microblog/commend/publish", and
		// commendLogo is sent as urls[3], "p3".
		String url = urls[flag];
		if (flag > ask) { // >1
			//0正常发布  1求助
			url = urls[zanUrl];
			release.putItem("commendLogo", urls[flag]);
		}
		release.createUrl(UrlConstant.getMainMobileUrls()).append(url);
		final String content = editText.getText().toString();
		release.putItem("content", content);
		// Scope priority is the group from the intent, then the scope picker's positionFlag, else
		// "open"; the same rule is repeated for the returned FeedListVO.
		release.putItem("scopeId", groupId == null ? positionFlag == null ? "open" : positionFlag : groupId);
		if (ivo != null) {
			release.putItem("imageId", ivo.getImageId());
			release.putItem("imageWidth", ivo.getImageWidth());
			release.putItem("imageHeight", ivo.getImageHeight());
			release.putItem("mthumbnailWidth", ivo.getMthumbnailWidth());
			release.putItem("mthumbnailHeight", ivo.getMthumbnailHeight());
		}
		// Location fields are sent only after a row was picked in the location dialog;
		// clearPosition turns this off again.
		if (hasPosition) {
			release.putItem("positionDes", sendAddress);
			release.putItem("longitude", String.valueOf(longitude));
			release.putItem("latitude", String.valueOf(latitude));
		}
		Log.e("发布动态","请求网络");
		release.release(new JsonHttpResponseHandler() {
			@Override
			public void onStart() {
				Log.e("发布动态","请求网络　onStart");
			}

			@Override
			public void onSuccess(int statusCode, JSONObject response) {
				try {
					Log.e("发布动态返回", response.toString());
					int code = response.getInt("code");
					if (code==0) {
						Toast.makeText(ReleaseTrendsAxtivity.this, getResources().getString(R.string.sendsuccess), Toast.LENGTH_SHORT).show();
						hideInput();
						if (groupId != null) {
							setResult(1);
							finish();
						}
						// Builds a local feed item from the values just sent plus the server's
						// ids, with zero comment and support counts and a "just now" time string,
						// for the caller to display.
						FeedListVO feedListVO = new FeedListVO();
						feedListVO.setFeedId(response.getJSONObject("result").getString("feedId"));
						feedListVO.setResourceId(response.getJSONObject("result").getString("resourceId"));
						feedListVO.setContent(content);
						feedListVO.setCreateTime(getString(R.string.ganggang));
						feedListVO.setCommentAmount("0");
						feedListVO.setSupportAmount("0");
						feedListVO.setScopeId(groupId == null?positionFlag == null ? "open" : positionFlag : groupId);
						feedListVO.setScopeName(positionName);
						feedListVO.setScopeType(scopeType);
						// The avatar URL comes from a private preferences file under key "small",
						// and is null when unset.
						feedListVO.setUserAvatarUrl(getSharedPreferences("neusoft-photo", Context.MODE_PRIVATE).getString("small", null));
						feedListVO.setUserId(UserProfileManager.getInstance().getCurrentUserInfo().getUserId());
						feedListVO.setUserName(UserProfileManager.getInstance().getCurrentUserInfo().getUserName());
						// Flags 2 to 6 record their logo code as commendType, ask marks the feed
						// type as a question, and normal sets an empty commendType.
						if(flag>ask){
							feedListVO.setCommendType(urls[flag]);
						}else if (flag==ask) {
							feedListVO.setFeedType("Microblog_Published_Question");
						}else {
							feedListVO.setCommendType("");
						}
						if (hasPosition) {
							feedListVO.setPositionDes(sendAddress);
							feedListVO.setLongitude(String.valueOf(longitude));
							feedListVO.setLatitude(String.valueOf(latitude));
						}
						if(ivo!=null){
							feedListVO.setImageId(ivo.getImageId());
							feedListVO.setMthumbnailUrl(ivo.getUrl());
							feedListVO.setImageWidth(String.valueOf(ivo.getImageWidth()));
							feedListVO.setImageHeight(String.valueOf(ivo.getImageHeight()));
							feedListVO.setMthumbnailWidth(String.valueOf(ivo.getMthumbnailWidth()));
							feedListVO.setMthumbnailHeight(String.valueOf(ivo.getMthumbnailHeight()));
						}
						Intent intent=new Intent();
						Bundle bundle=new Bundle();
						bundle.putSerializable("feedListVO",feedListVO);
						intent.putExtras(bundle);
						// The item is returned under the "feedListVO" extra with result code -10.
						setResult(-10,intent);
						finish();
					} else {
						sendFailed();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					sendFailed();
				}
			}

			@Override
			public void onFailure(Throwable error, String content) {
				Log.e("发布失败", content);
				Toast.makeText(ReleaseTrendsAxtivity.this, getResources().getString(R.string.sendunsuccess), Toast.LENGTH_SHORT).show();
				if (progressBar != null) {
					progressBar.setVisibility(View.INVISIBLE);
				}
				etClick(null);
			}

			@Override
			public void onFinish() {
				Log.e("发布动态","onFinish");
				if (progressBar != null) {
					progressBar.setVisibility(View.INVISIBLE);
				}
			}
		});
	}

	/**
	 * 方法描述：点击查看大图
	 * 
	 */
	public void showBigImage(View view) {
		sayGoodPopWindow.setVisibility(View.INVISIBLE);
		hideInput();
		// The change panel (change or remove image) is animated in only when it is not already
		// visible, so repeated taps do not replay the animation.
		if (!changePanel.isShown()) {
			changePanel.setVisibility(View.VISIBLE);
			changePanel.startAnimation(panelAnimation); // 照片安栏出现动画
		}
	}

	/**
	 * 方法描述：点击定位
	 * 
	 */
	public void inputPosition(View view) {
		sayGoodPopWindow.setVisibility(View.INVISIBLE);
		// The dialog and its adapter are created before locating starts, so the reverse-geocode
		// callback finds pa and aDialog in place.
		showDialog();
		initMap();
	}

	/**
	 * 设置发布范围
	 * 
	 */
	public void setPublic(View view) {
		sayGoodPopWindow.setVisibility(View.INVISIBLE);
		hideInput();
		Intent it = new Intent();
		// Passes the current scope to the picker; its reply arrives in onActivityResult under
		// request code position (7).
		it.putExtra("positionFlag", positionFlag);
		it.setClass(this, GetTrendsPositionActivity.class);
		startActivityForResult(it, position);
	}

	/**
	 * 方法描述：点击图片,弹出打开相册或者拍照的照片栏
	 * 
	 */
	public void inputPhoto(View view) {
		sayGoodPopWindow.setVisibility(View.INVISIBLE);
		// Images are allowed only on normal posts; doClick also clears any chosen image when
		// switching to another kind.
		if (flag != normal) {
			Toast.makeText(this, getString(R.string.photocannotinput),
					Toast.LENGTH_SHORT).show();
		} else {
			hideInput();
			panel.setVisibility(View.VISIBLE);
			panel.startAnimation(panelAnimation); // 照片安栏出现动画
		}
	}

	/**
	 * 方法描述：添加@联系人
	 * 
	 */
	public void atSomebody(View view) {
		hideInput();
		sayGoodPopWindow.setVisibility(View.INVISIBLE);
		Intent it = new Intent();
		it.setClass(this, ContactsActivity.class);
		// Request code name (8); onActivityResult inserts the returned "name" extra into the
		// editor as a mention.
		this.startActivityForResult(it, name);
	}

	/**
	 * 方法描述：添加##话题
	 * 
	 */
	public void inputTopic(View view) {
		sayGoodPopWindow.setVisibility(View.INVISIBLE);
		AddNAndT.addString(editText, AddNAndT.TOPIC, null);
	}

	/**
	 * 方法描述：点击赞弹出点赞框
	 * 
	 */
	public void sayGood(View view) {
		if (sayGoodPopWindow.isShown()) {
			sayGoodPopWindow.setVisibility(View.INVISIBLE);
		} else {
			sayGoodPopWindow.setVisibility(View.VISIBLE);
		}
	}

	// ====================================
	// AllClick
	// ====================================

	/**
	 * 方法描述：点击提问
	 * 
	 */
	public void askClick(View view) {
		// Each kind button passes its flag value (1 ask through 6 sound) to doClick.
		doClick(1);
	}

	/**
	 * 方法描述：点击点赞
	 * 
	 */
	public void goodClick(View view) {
		doClick(2);
	}

	/**
	 * 方法描述：点击表扬
	 * 
	 */
	public void starClick(View view) {
		doClick(3);
	}

	/**
	 * 方法描述：点击拿奖
	 * 
	 */
	public void cupClick(View view) {
		doClick(4);
	}

	/**
	 * 方法描述：点击砍钱
	 * 
	 */
	public void moneyClick(View view) {
		doClick(5);
	}

	/**
	 * 方法描述：点击音乐
	 * 
	 */
	public void soundClick(View view) {
		doClick(6);
	}

	/**
	 * 方法描述：总的点击事件
	 * 
	 * @param click
	 *            点击实件所点击的类型
	 */
	public void doClick(int click) {
		sayGoodPopWindow.setVisibility(View.INVISIBLE);
		// Tapping the active kind again toggles it off. Example: with flag 3, starClick resets
		// flag to normal and hides the badge.
		if (click == flag) {
			flag = normal;
			releaseTrendsFlag.setBackgroundDrawable(null);
			releaseTrendsFlag.setVisibility(View.GONE);
		} else {
			flag = click;
			// The shown callers pass only 1 to 6, so this branch always clears the pending image.
			if (flag != normal) { // 如果不是普通发布，更换类型时要清除掉中途选择的照片
				showPhoto(null);
				sendFile=null;
				releaseTrendsImage.setVisibility(View.INVISIBLE);
			}
			// click must be 1 to 6 here; 0 would index drawables at -1.
			releaseTrendsFlag.setBackgroundResource(drawables[click - 1]);
			releaseTrendsFlag.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 处理相册、相机、发布范围和@联系人页面的返回结果
	 * 
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// -1 is RESULT_OK, and request code changeStringInfo (1) is ignored. Gallery and camera
		// results fall through to hide the photo panel, while scope and contact results return
		// early.
		if (-1 == resultCode && changeStringInfo != requestCode) {// 返回成功
			if (changePhotoFromPhoto == requestCode) {
				Log.e("调用系统相册返回", String.valueOf(data.getData()));
				if (data.getData() != null) {
					uri = data.getData();
					doFromUriByKX(uri);
				} else {
					Toast.makeText(this,
							getString(R.string.errtochoosepicture),
							Toast.LENGTH_SHORT).show();
				}
			} else if (changePhotoFromCamera == requestCode) {
				Log.e("调用系统相机返回", "返回");
				// The camera wrote the photo to the path cameraOpen stored, so that path is used
				// rather than the returned data.
				String photodir = photoSb.toString();// 取得图片的路径位置
				Log.e("调用系统相机返回", "获取图片路径: " + photodir);
				File pfile = new File(photodir);
				uri = Uri.fromFile(pfile);
				showPhoto(uri);
				sendFile = pfile;
				// The photo is decoded and rewritten in place as a quality-100 JPEG at the same
				// path that sendFile points to.
				Bitmap bitmap = BitmapFactory.decodeFile(
						photodir, null);
				FileOutputStream outStream = null;
				try {
					outStream = new FileOutputStream(photodir);
					bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outStream);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} finally {
					if (outStream != null) {
						try {
							outStream.flush();
							outStream.close();

						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}

			} else if (position == requestCode) {
				String posiFlag=data.getStringExtra("positionflag");
				// A missing "positionflag" leaves the scope unchanged. "open" shows the public
				// label and clears scopeType; any other scope keeps the previous positionName when
				// no name is returned.
				if(posiFlag!=null){
					setpublicbutton.setVisibility(View.GONE);
					llposition.setVisibility(View.VISIBLE);
					positionFlag=data.getStringExtra("positionflag");
					if(positionFlag.equals("open")){
						tvweizhi.setText(getResources().getString(R.string.publicall));
						scopeType = "";
					}else{
						String pName = data.getStringExtra("positionName");
						String sType = data.getStringExtra("scopeType");
						scopeType = sType == null?"":sType;
						tvweizhi.setText(positionName = pName == null?positionName:pName);
					}	
				}
				
				return;
			} else if (name == requestCode) {
				AddNAndT.addString(editText, AddNAndT.NAME, data.getStringExtra("name"));
				return;
			}
			// Hiding the panel runs panelAnimationDisappear, whose end listener brings the
			// keyboard back.
			panel.setVisibility(View.GONE); // 当页面返回时将panel界面隐藏了
			panel.startAnimation(panelAnimationDisappear);
		}
	}

	/**
	 * 手机相机调用
	 */
	public void cameraOpen(View view) {
		// Photos go to a "snapfeed" folder on external storage, named by the current milliseconds
		// plus ".jpg".
		String path = android.os.Environment.getExternalStorageDirectory().getAbsolutePath();
		String photoPath = path + "/snapfeed";
		File path1 = new File(photoPath);
		if (!path1.exists()) {
			path1.mkdirs();
		}
		File parentPath = new File(photoPath);
		File tempFile = new File(parentPath,String.valueOf(System.currentTimeMillis()) + ".jpg");
		
		Log.e("调用系统相机", "调用系统相机 " + tempFile.getPath());
		// Clears any earlier path before appending the new one, so photoSb always holds a single
		// path.
		if (photoSb.length() > 1) {
			photoSb.delete(0, photoSb.length());
		}
		photoSb.append(tempFile.getPath());
		Uri u = Uri.fromFile(tempFile);
		Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE); // 启动照相机
		i.putExtra(MediaStore.EXTRA_OUTPUT, u);
		startActivityForResult(i, changePhotoFromCamera);
	}

	/**
	 * 系统相册调用
	 */
	public void photoOpen(View view) {

		// Opens the gallery picker; the chosen URI comes back under changePhotoFromPhoto (2).
		Intent i = new Intent(
				Intent.ACTION_PICK,
				android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);// 命令启动相册
		startActivityForResult(i, changePhotoFromPhoto);
		Log.e("调用系统相册", "调用系统相册");
	}

	private ImageLoader imageLoader;

	/**
	 * 显示图片
	 * 
	 */
	private void showPhoto(Uri uri) {
		// The loader singleton is fetched lazily on first display.
		if (imageLoader == null) {
			imageLoader = ImageLoader.getInstance();
		}
		// A null uri passes an empty string, which clears the view; the view is still made
		// visible, so clearing callers hide it afterwards.
		imageLoader.displayImage(uri == null ? "" : uri.toString(),
				releaseTrendsImage);
		releaseTrendsImage.setVisibility(View.VISIBLE);
	}

	/**
	 * 通过uri来获取图片并显示
	 * 
	 */
	private void doFromUri(Uri uri) {
		showPhoto(uri);
		// The file path is resolved from the media store through getPhotoPath.
		sendFile = new File(getPhotoPath(uri)); // 找到file
	}

	/**
	 * 方法描述 提交图片
	 * 
	 */
	public void commitPhoto(File file) {
		// Without a network, the user sees an alert and etClick re-enables the editor, so nothing
		// is uploaded.
		if (!CheckNetUtil.isNetworkAvailable()) {
			Utils.showAlertDialog(ReleaseTrendsAxtivity.this,
					getResources().getString(R.string.loginnonet));
			etClick(null);
		} else {
			if (file == null) {
				sendContent(null);
			} else {
				// Sends a multipart upload to "image/upload" with "name" set to "image" and the
				// file under "image"; the reply's "data" object is mapped onto ImageVO and passed
				// on to sendContent.
				RequestParams params = new RequestParams();
				params.put("name", "image");
				try {
					params.put("image", file);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					sendFailed();
					return;
				}
				SnapHttpClient.postFile(this, "image/upload", params,
						new JsonHttpResponseHandler() {

							@Override
							public void onStart() {
							}

							@Override
							public void onSuccess(int statusCode,
									JSONObject response) {
								try {
									int code = response.getInt("code");
									if (code == 0) {
										ImageVO ivo = (ImageVO) Reflection
												.getVOFromJSONObject(
														response.getJSONObject("data"),
														ImageVO.class);
										sendContent(ivo);
									} else {
										sendFailed();
									}

								} catch (JSONException e) {
									e.printStackTrace();
								} catch (Exception e) {
									e.printStackTrace();
								}
							}

							@Override
							public void onFailure(Throwable error, String content) {
								// Hides the progress bar; sendFailed then re-enables the editor
								// and shows the failure toast.
								if (progressBar != null) {
									progressBar
											.setVisibility(View.INVISIBLE);
								}
								sendFailed();
							}

							@Override
							public void onFinish() {
							}
						});
			}

		}
	}

	/**
	 * 创建流文件返回
	 * 
	 */
	private File createImageFile() throws IOException {
		// Create an image file name
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss")
				.format(new Date());
		// createTempFile inserts generated characters between the prefix and ".jpg", giving names
		// like JPEG_yyyyMMdd_HHmmss_<generated>.jpg in the data directory; an IOException here
		// reaches init's catch.
		String imageFileName = "JPEG_" + timeStamp + "_";
		File storageDir = new File(Environment.getDataDirectory().getPath());
		File image = File.createTempFile(imageFileName, /* prefix */
				".jpg", /* suffix */
				storageDir /* directory */
				);
		return image;
	}

	/**
	 * 根据uri来获取到图片的具体位置
	 * 
	 */
	private String getPhotoPath(Uri uri) {
		// Reads the media store DATA column to get a file path; getColumnIndexOrThrow throws
		// IllegalArgumentException when that column is absent, which doFromUriByKX catches.
		String[] proj = { MediaStore.Images.Media.DATA };
		Cursor actualimagecursor = managedQuery(uri, proj, null, null, null);
		int actual_image_column_index = actualimagecursor
				.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		actualimagecursor.moveToFirst();
		return actualimagecursor.getString(actual_image_column_index);
	}

	// =================================================
	// judge
	// =================================================
	/**
	 * 退出当前页面
	 * 
	 */
	public void exit(View view) {
		// Each press closes only the topmost layer: a pending image change, then the photo panel,
		// then the change panel. Only with nothing open does it leave directly (when empty) or ask
		// for confirmation.
		if (changePhoto) {
			changePhoto = false;
			changePanel.setVisibility(View.GONE);
			changePanel.startAnimation(panelAnimationDisappear);
		} else if (panel.isShown()) {
			panel.setVisibility(View.GONE);
			panel.startAnimation(panelAnimationDisappear);
		} else if (changePanel.isShown()) {
			changePanel.setVisibility(View.GONE);
			changePanel.startAnimation(panelAnimationDisappear2);
		} else if (isEmpty()) { // 判断是否为空 为空 直接退出 不询问
			hideInput();
			setResult(RESULT_CANCELED);
			finish();
		} else {
			showAlertDialog();
		}
	}

	@Override
	public void onBackPressed() {
		// Back follows the same layered order as exit, after first hiding the progress bar.
		if (progressBar != null) {
			progressBar.setVisibility(View.INVISIBLE);
		}
		if (changePhoto) {
			changePhoto = false;
			changePanel.setVisibility(View.GONE);
			changePanel.startAnimation(panelAnimationDisappear);
		} else if (panel.isShown()) {
			panel.setVisibility(View.GONE);
			panel.startAnimation(panelAnimationDisappear);
		} else if (changePanel.isShown()) {
			changePanel.setVisibility(View.GONE);
			changePanel.startAnimation(panelAnimationDisappear2);
		} else if (isEmpty()) { // 判断是否为空 为空 直接退出 不询问
			setResult(RESULT_CANCELED);
			finish();
			hideInput();
		} else {
			showAlertDialog();
		}
	}

	/** Gives the editor back so the user can retry, and says the post was not sent. */
	private void sendFailed() {
		// etClick hides the progress bar and re-enables the editor before the toast appears.
		etClick(null);
		Toast.makeText(ReleaseTrendsAxtivity.this, getResources().getString(R.string.sendunsuccess), Toast.LENGTH_SHORT).show();
	}

	/**
	 * 点击编辑框时隐藏PopWindow并弹出输入法
	 * 
	 */
	public void etClick(View view) {
		// Also used with a null view as the common recovery step after failed sends and after the
		// location dialog closes.
		if (progressBar != null) {
			progressBar.setVisibility(View.INVISIBLE);
		}
		editText.setEnabled(true);
		sayGoodPopWindow.setVisibility(View.INVISIBLE);
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(editText, InputMethodManager.SHOW_FORCED);
		// 隐藏照片框
		if (panel.isShown()) {
			panel.setVisibility(View.GONE);
			panel.startAnimation(panelAnimationDisappear);
		} else if (changePanel.isShown()) {
			changePanel.setVisibility(View.GONE);
			changePanel.startAnimation(panelAnimationDisappear);
		}
	}

	/**
	 * 隐藏软键盘
	 */
	public void hideInput() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			// Hides the keyboard through both the window token and the editor's token.
			imm.hideSoftInputFromWindow(getWindow().getDecorView()
					.getWindowToken(), 0);
			imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// 如果页面返回时,显示了照片设置panel,则隐藏照片设置panel
		if (panel.isShown()) {
			panel.setVisibility(View.GONE);
			panel.startAnimation(panelAnimationDisappear);
		} else {
			( ( InputMethodManager) getSystemService( Context.INPUT_METHOD_SERVICE))
            .toggleSoftInput(0, InputMethodManager.SHOW_FORCED);
		}
	}

	/**
	 * Only reverse lookups are issued, so forward geocode results are ignored.
	 */
	@Override
	public void onGetGeoCodeResult(GeoCodeResult geoCodeResult) {
	}

	/**
	 * initMap builds the geocoder and location client only while this is true; once a location or
	 * reverse result arrives, later calls just restart the existing client.
	 */
	private boolean isFirstLoc = true; // 是否首次定位,只有首次定位时才初始化定位

	@Override
	public void onGetReverseGeoCodeResult(ReverseGeoCodeResult reverseResult) {
		// With no result, the dialog is dismissed; its dismiss listener then calls etClick.
		if (reverseResult == null) {
			Toast.makeText(
					this,
					getString(R.string.neterrtogetposition),
					Toast.LENGTH_SHORT).show();
			if (aDialog != null)
				aDialog.dismiss();
			if (progressBar != null)
				progressBar.setVisibility(View.GONE);
			return;
		}

		isFirstLoc = false;
		// The list is cleared rather than replaced because PositionAdapter holds this same
		// instance.
		if (list == null) {
			list = new ArrayList<PositionVO>();
		} else {
			list.clear();
		}
		List<PoiInfo> poiInfos = reverseResult.getPoiList();

		if (poiInfos == null) {
			Toast.makeText(
					this,
					getString(R.string.neterrtogetposition),
					Toast.LENGTH_SHORT).show();
			if (aDialog != null)
				aDialog.dismiss();
			if (progressBar != null)
				progressBar.setVisibility(View.GONE);
			return;
		} else {
			// POIs with no entry or no coordinates are skipped, and each row's address is the POI
			// name.
			for (int i = 0; i < poiInfos.size(); i++) {
				PoiInfo poiInfo = poiInfos.get(i);
				if (poiInfo == null)
					continue;// 只添加有地址值的 没有则跳过
				LatLng ll = poiInfo.location;
				if (ll == null)
					continue;
				PositionVO position = new PositionVO();
				position.setAddress(poiInfo.name);
				position.setLatitude(ll.latitude);
				position.setLongitude(ll.longitude);
				list.add(position);
			}
		}

		// An empty list closes the dialog, but the code still goes on to stop the client and reset
		// the spinners below.
		if (list.size() == 0) {
			Toast.makeText(
					this,
					getString(R.string.neterrtogetposition),
					Toast.LENGTH_SHORT).show();
			if (aDialog != null)
				aDialog.dismiss();
			if (progressBar != null)
				progressBar.setVisibility(View.GONE);
		}
		// Stops the client after one lookup, so the 90000 ms scan span set in initMap does not
		// keep refreshing the list.
		if (mLocClient != null) {
			mLocClient.stop();
		}
		if (pa != null) {
			pa.notifyDataSetChanged();
		}
		if (progressBarr != null) {
			progressBarr.setVisibility(View.INVISIBLE);
		}
		if (progressBar != null) {
			progressBar.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * 方法描述：移除图片
	 * 
	 */
	public void clearImage(View view) {
		showPhoto(null);
		sendFile = null;
		releaseTrendsImage.setVisibility(View.INVISIBLE);
		changePanel.setVisibility(View.GONE);
		changePanel.startAnimation(panelAnimationDisappear);
	}

	/**
	 * 方法描述：更换图片
	 * 
	 */
	public void changeImage(View view) {
		changePhoto = true;
		changePanel.setVisibility(View.GONE);
		changePanel.startAnimation(panelAnimationDisappear2);
	}

	/**
	 * 方法描述：内容未发送时弹框确认是否放弃发布
	 * 
	 */
	public void showAlertDialog() {
		final SnapConfirmDialog confirmDialog = new SnapConfirmDialog(this);
		confirmDialog.setContent(getString(R.string.confirm_cancle_announcement));
		confirmDialog.setTitle(R.string.confirm_tip);
		confirmDialog.setOkButtonClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				confirmDialog.dismiss();
				hideInput();
				finish();
			}
		});
		if (!confirmDialog.isShowing()) {
			confirmDialog.show();
		}
	}

	/**
	 * 方法描述：判断内容、图片和定位是否都为空
	 * 
	 */
	public boolean isEmpty() {
		String content = editText.getText().toString().trim();
		return "".equals(content) && sendFile == null && !hasPosition;
	}

	/**
	 * 方法描述：点击屏幕的其他地方照片panel消失
	 * 
	 */
	public void closePanel(View view) {
		// 判断是否展开面板,如果没有,直接返回,有则隐藏并展开输入框
		if (panel.isShown()) {
			panel.setVisibility(View.GONE);
			panel.startAnimation(panelAnimationDisappear);
		} else if (changePanel.isShown()) {
			changePanel.setVisibility(View.GONE);
			changePanel.startAnimation(panelAnimationDisappear2);
		}
	}

	// 百度地图所需的参数
	private LocationClient mLocClient;
	/**
	 * Request code for the contacts picker.
	 */
	private final int name = 8;

	/**
	 * Registered on the location client in initMap and unregistered in onDestroy.
	 */
	private MyLocationListenner myListener = new MyLocationListenner();
	private TextView positionInfo; // 显示定位到的地址信息
	private double latitude; // 保存用户位置的纬度参数
	private double longitude; // 保存用户位置的经度参数
	private String sendAddress; // 选中的地址
	private Dialog aDialog;
	private RelativeLayout progressBarr; // 再一次进度条
	private ListView listView; // listview
	private PositionAdapter pa; // 列表填充适配器
	private boolean hasPosition = false; // 默认没有定位信息
	private String positionName; // 发布范围名称
	/**
	 * Shared with PositionAdapter and refilled in place by onGetReverseGeoCodeResult.
	 */
	private List<PositionVO> list = new ArrayList<PositionVO>(); // 地址集合，存放搜到的所有pio
	/**
	 * 初始化百度地图，开始记录用户
	 * 
	 */
	public void initMap() {
		if (!CheckNetUtil.isNetworkAvailable()) {
			Toast.makeText(this,
					getResources().getString(R.string.loginnonet),
					Toast.LENGTH_SHORT).show();
		} else {
			try {
				// On first use, creates the reverse geocoder (reporting to this activity) and a
				// GPS-enabled client using "bd09ll" coordinates and a 90000 ms scan span.
				if (isFirstLoc) {
					// 初始化反地型编码编辑器
					mSearch = GeoCoder.newInstance();
					mSearch.setOnGetGeoCodeResultListener(this);

					// 定位初始化
					mLocClient = new LocationClient(this);
					mLocClient.registerLocationListener(myListener);
					LocationClientOption option = new LocationClientOption();
					option.setOpenGps(true);// 打开gps
					option.setCoorType("bd09ll"); // 设置坐标类型
					option.setScanSpan(90000);
					mLocClient.setLocOption(option);
					mLocClient.requestLocation();
				}
				// start runs on every call, including repeats after onGetReverseGeoCodeResult has
				// stopped the client.
				mLocClient.start();
			} catch (Exception e) {
				// Any failure while setting up or starting location shows the error toast and
				// closes the dialog.
				Toast.makeText(
						this,
						getString(R.string.neterrtogetposition),
						Toast.LENGTH_SHORT).show();
				if (aDialog != null)
					aDialog.dismiss();
				if (progressBar != null)
					progressBar.setVisibility(View.GONE);
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Releases the map SDK objects and detaches the listener before the activity goes away.
		if (mPoiSearch != null) {
			mPoiSearch.destroy();
		}
		if (mLocClient != null) {
			mLocClient.unRegisterLocationListener(myListener);
			mLocClient.stop();
		}
		if (mSearch != null) {
			mSearch.destroy();
		}
		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * 监听函数，定位成功后根据坐标进行反地理编码
	 */
	public class MyLocationListenner implements BDLocationListener {
		@Override
		public void onReceiveLocation(BDLocation location) {
			// A null location shows a toast and leaves the client running; otherwise the
			// coordinates go to a reverse geocode, whose answer arrives in
			// onGetReverseGeoCodeResult.
			if (location == null) {
				Toast.makeText(
						ReleaseTrendsAxtivity.this,
						ReleaseTrendsAxtivity.this
								.getString(R.string.neterrtogetposition),
						Toast.LENGTH_SHORT).show();
				return;
			}
			isFirstLoc = false;
			mLatLng = new LatLng(location.getLatitude(), location.getLongitude());
			mSearch.reverseGeoCode(new ReverseGeoCodeOption().location(mLatLng));
		}
	}

	private GeoCoder mSearch = null; // 搜索模块，也可去掉地图模块独立使用
	private PoiSearch mPoiSearch = null;
	private LatLng mLatLng;
	private File sendFile = null; // 上传的文件
	private String groupId = null;  
	private boolean changePhoto = false; // 改变照片标识位
	/**
	 * 方法描述：显示选择定位框
	 * 
	 */
	public void showDialog() {
		// positionInfo is in the activity layout, not the dialog, and shows the chosen address
		// after the dialog closes.
		positionInfo = (TextView) findViewById(R.id.releaseposition);
		// 自定义选择样式的对话框
		aDialog = new Dialog(this, R.style.TipDialog);
		aDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		aDialog.setContentView(R.layout.selection_dialog);
		// Touching outside does nothing; only the cancel button, a row pick or an error closes the
		// dialog.
		aDialog.setCanceledOnTouchOutside(false);

		progressBarr = (RelativeLayout) aDialog
				.findViewById(R.id.progress_barr);
		// The dialog's spinner stays up until onGetReverseGeoCodeResult hides it.
		progressBarr.setVisibility(View.VISIBLE);

		TextView cancelBtn = (TextView) aDialog.findViewById(R.id.cancel_btn);
		TextView tv = (TextView) aDialog.findViewById(R.id.selecttitle);
		tv.setText(getString(R.string.chooseposition));
		this.listView = (ListView) aDialog.findViewById(R.id.positionlistview);
		pa = new PositionAdapter(ReleaseTrendsAxtivity.this, list);
		this.listView.setAdapter(pa);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Picking a row records its coordinates and address for sendContent, and makes
				// isEmpty false.
				hasPosition = true;
				PositionVO p = list.get(position);
				latitude = p.getLatitude();
				longitude = p.getLongitude();
				sendAddress = p.getAddress();
				positionInfo.setText(sendAddress);
				aDialog.dismiss();
			}
		});

		cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				aDialog.dismiss();
			}
		});

		aDialog.show();
		// Set after show, but it still applies to every later dismissal and always hands focus
		// back to the editor.
		aDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				if (progressBar != null) {
					progressBar.setVisibility(View.INVISIBLE);
				}
				etClick(null);
			}
		});
		// The page progress bar also stays visible while the dialog is open.
		if (progressBar != null) {
			progressBar.setVisibility(View.VISIBLE);
		}
	}
	/**
	 * 方法描述：清除掉定位的信息
	 * 
	 */
	public void clearPosition(View view) {
		// Only the flag and label are reset; the old coordinates remain but are ignored while
		// hasPosition is false.
		hasPosition = false;
		positionInfo.setText("");
	}
	
	
	/**
	 * 按文件大小计算缩放比例后解码并显示相册中选择的图片
	 */
	private void doFromUriByKX(Uri uri) {
		// Example: a stream reporting 100000 bytes gives 100000/3 = 33333, still above 30720, then
		// 100000/4 = 25000, so scale ends at 4 and the image decodes at a quarter of its width and
		// height.
		int scale = 1;// 图片缩小比例
		ContentResolver cr = this.getContentResolver();
		String photoPath = null;
		try {
			photoPath = getPhotoPath(uri);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
		if (photoPath == null) {
			Toast.makeText(this, getString(R.string.errtochoosepicture), Toast.LENGTH_SHORT).show();
			return;
		}
		try {
			// Recycles the previous preview bitmap before decoding the new one.
			if (bmp != null) { // 判断是否为空
				bmp.recycle(); // 回收bitmap空间
			}
			InputStream input = cr .openInputStream(uri);
//			对图片的大小进行控制
			try {
				// available() is used as the size estimate that drives the scale loop.
				int length = input.available();
				while (length / scale > 1024 * 30  ) {//图片缩小到30k 以下
					scale++;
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
			Cursor actualimagecursor = managedQuery(uri, proj, null, null, null);
			int actual_image_column_index = actualimagecursor
					.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			actualimagecursor.moveToFirst();
			path = actualimagecursor.getString(actual_image_column_index);// 获取具体路径
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = scale;
			bmp = BitmapFactory.decodeFile(path, options);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		if (bmp != null) {
			releaseTrendsImage.setBackgroundColor(Color.alpha(255));
			releaseTrendsImage.setImageBitmap(bmp);
        	releaseTrendsImage.setVisibility(View.VISIBLE);
		}
		// sendFile points to the original file, so the upload sends the full image, not the scaled
		// preview.
		sendFile = new File(photoPath); // 找到file
	}
	/**
	 * Kept so the next gallery pick can recycle it.
	 */
	private Bitmap bmp = null; // 最后保存的bitmap
	private String path = ""; 
	/**
	 * Request codes: 1 is ignored, 2 is the gallery, 3 the camera, 7 the scope picker and 8
	 * contacts.
	 */
	private final int changeStringInfo = 1;
	private final int changePhotoFromPhoto = 2;
	private final int changePhotoFromCamera = 3;
	private final int position = 7;
	/**
	 * Null until the scope picker returns, then either "open" or a scope id used as scopeId.
	 */
	private String positionFlag=null;
	
	/**
	 * Indexed by flag: 0, 1 and 7 are endpoint paths, while 2 to 6 are logo codes sent as
	 * commendLogo and stored as commendType.
	 */
	private final String[] urls  = {"microblog/ordinary/publish","microblog/question/publish","p1","p3","p2","p5","p4","microblog/commend/publish"};
	
}
