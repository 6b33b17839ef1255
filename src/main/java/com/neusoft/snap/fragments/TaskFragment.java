/*
 * Home task screen: a banner carousel of slide images, a grid of tiles that open other activities,
 * and an indicator image refreshed from the server on a timer. onCreateView reads Role from shared
 * preferences, builds banner entries from the profile's slide URLs and wires each tile to
 * changePage with a fixed number. A Role above 1 hides the invite section, a Role of 1 starts the
 * 15-second polling in onResume, and only Roles 1 and 4 can open the eighth tile's web page. The
 * timer and banner cycling start in onResume and stop in onPause and onDestroy. The timer posts to
 * InviteHandler instead of touching views from its own thread.
 */
package com.neusoft.snap.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.neusoft.libuicustom.SnapIconTextGridView;
import com.neusoft.nmaf.base.NmafBaseFragment;
import com.neusoft.nmaf.im.UserProfileManager;
import com.neusoft.nmaf.network.http.JsonHttpResponseHandler;
import com.neusoft.nmaf.network.http.RequestParams;
import com.neusoft.snap.R;
import com.neusoft.snap.SnapApplication;
import com.neusoft.snap.activities.CommunityActivity;
import com.neusoft.snap.activities.MainTabActivity;
import com.neusoft.snap.pingan.activity.InviteCalenderActivity;
import com.neusoft.snap.pingan.activity.InviteListActivity;
import com.neusoft.snap.pingan.activity.PrefessionalBranchListActivity;
import com.neusoft.snap.pingan.activity.ProductListActivity;
import com.neusoft.snap.pingan.activity.ProjectListActivity;
import com.neusoft.snap.pingan.activity.WebViewActivity;
import com.neusoft.snap.pingan.utils.PingAnUtils;
import com.neusoft.snap.utils.SnapHttpClient;
import com.neusoft.snap.utils.dialog.ErrorDialog;
import com.neusoft.snap.views.bannerview.ADInfo;
import com.neusoft.snap.views.bannerview.ImageCycleView;
import com.neusoft.snap.views.slidingmenu.DragLayout;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class TaskFragment extends NmafBaseFragment implements
		View.OnClickListener {
	/**
	 * Root view set in onCreateView; initItemView looks up every tile inside it, so it must be
	 * assigned first.
	 */
	public View mView;
	private DragLayout dl;
	private LinearLayout taskPinganView, taskBranch, taskCalender, taskProject,
			taskInvite, taskCommunity, taskProduct, taskFinance, taskOrange;
	private View taskPinganLine;
	private ImageCycleView mAdView;
	private SharedPreferences DataBase;
	private ImageView InvitePoint;
	private Timer timer;
	private TimerTask task;
	/**
	 * Endpoint polled for the invite indicator, built from the shared base URL constant.
	 */
	String InvitePointUrl = PingAnUtils.Url_PingAn
			+ "mobile/inviteInfo/newInvition";
	/**
	 * Compared against 1 and 4 in several places: it decides polling, whether the invite section
	 * is visible and access to the eighth tile.
	 */
	private int Role;
	private DisplayImageOptions options1;
	private ArrayList<ADInfo> infos = new ArrayList<ADInfo>();
	private int[] imageIds = { R.drawable.pingan_gz_bg1,
			R.drawable.pingan_gz_bg2, R.drawable.pingan_gz_bg3 };
	/**
	 * Overwritten in onCreateView with the profile's slide URLs before any use shown here.
	 */
	private String imageUrls[] = {
			"http://203.0.113.10:8081/FileSvc/adv/adv_home_tmp0.png",
			"http://203.0.113.10:8081/FileSvc/adv/adv_home_tmp1.png",
			"http://203.0.113.10:8081/FileSvc/adv/adv_home_tmp21.png" };
	private RelativeLayout progressBar;
	private final List<SnapIconTextGridView.MyItem> gridItems = new ArrayList<SnapIconTextGridView.MyItem>();
	/**
	 * Polling period in milliseconds: 1000 * 15 = 15000.
	 */
	private int time = 1000 * 15; // 15秒钟刷新一次
	MainTabActivity mainTabActivity;
	SnapIconTextGridView gridView;
	/**
	 * Runs on the looper of the thread that built the fragment; what == 1 triggers a poll, and
	 * every other value is ignored.
	 */
	public Handler InviteHandler = new Handler() {

		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				getInvitePoint();
				break;
			}
		};
	};
	String FinanceUrl = "http://portal.example:9080/jrzj/home/index";
	String OrangeUrl = "http://portal.example:9080/jch/home/index";

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		mView = inflater.inflate(R.layout.task, null);
		Log.e("taskFragment", "oncreate");
		// Shows a stub image while loading, caches in memory and on disc, and downsamples by
		// powers of two. RGB_565 uses 2 bytes per pixel instead of 4 for ARGB_8888.
		options1 = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.tranparent).cacheInMemory()
				.cacheOnDisc()
				.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
				.bitmapConfig(Bitmap.Config.RGB_565).build();

		// Role is read once per view creation and defaults to 1
		// when nothing is stored.
		DataBase = getActivity().getSharedPreferences(
				PingAnUtils.PingAnShare, Context.MODE_PRIVATE);
		Role = DataBase.getInt(PingAnUtils.Role, 1);

		imageUrls = UserProfileManager.getInstance().getSlidePictureUrls();
		mAdView = (ImageCycleView) mView.findViewById(R.id.banner_view);
		Log.e("taskFragment", "imageUrls:" + imageUrls.length);
		// infos is a field and onCreateView can run again for the same instance; without the
		// clear, three URLs loaded twice would give six entries.
		infos.clear();
		if (imageUrls.length > 0) {
			for (int i = 0; i < imageUrls.length; i++) {
				ADInfo info = new ADInfo();
				// Labels are "top-->0", "top-->1" and so on, in URL order.
				info.setContent("top-->" + i);
				info.setUrl(imageUrls[i]);
				infos.add(info);
			}
			Log.e("taskFragment", "infos:" + infos.size());
			// Banners are installed only when there is at least one URL; onDestroy relies on the
			// same length check.
			mAdView.setImageResources(infos, mAdCycleViewListener);
		}
		Log.e("taskFragment", "设置图片：" + imageUrls.length);

		initItemView();
		Log.e("taskFragment", "设置功能模块");

		return mView;
	}
	
	@Override
	public void onStart() {
		Log.e("task", "onStart");
		super.onStart();
	}
	
	private ImageCycleView.ImageCycleViewListener mAdCycleViewListener = new ImageCycleView.ImageCycleViewListener() {

		// Banner clicks do nothing.
		public void onImageClick(ADInfo info, int position, View imageView) {

		}
	

		// The options parameter comes from the banner view and shadows the field of the same name.
		public void displayImage(String imageURL, ImageView imageView, DisplayImageOptions options1) {

			ImageLoader.getInstance().displayImage(imageURL, imageView,
					options1);
		}
	
	};

	/**
	 * Each call creates a new Timer whose first run fires immediately and then every 15000 ms.
	 * onPause cancels it and sets it to null, because a cancelled Timer cannot schedule again.
	 */
	public void RunTimer() {
		timer = new Timer();
		task = new TimerTask() {
			public void run() {
				// The TimerTask runs on the Timer's background thread, so it only posts a message;
				// the network call and view change happen in the handler.
				Message msg = InviteHandler.obtainMessage();
				msg.what = 1;
				InviteHandler.sendMessage(msg);
			}
		};
		timer.schedule(task, 0, time);
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.e("taskFragment onResume", "role:" + Role + " 缓存role:"
				+ SnapApplication.getApplication().getPingAnLogin());
		// Only Role 1 polls; for other roles, task and timer stay null, which the null checks in
		// onPause and onDestroy allow for.
		if (Role == 1) {
			RunTimer();
		}
		// Banner cycling resumes on every resume, whatever the Role.
		mAdView.startImageCycle();
	}

	@Override
	public void onPause() {
		super.onPause();
		Log.e("工作", "onPause");

		// Pauses cycling; nulling task and timer lets the next onResume create fresh ones.
		mAdView.pushImageCycle();
		if (task != null) {
			task.cancel();
			task = null;
		}
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cycling is stopped only when URLs existed, matching the condition under which banners
		// were installed.
		if (imageUrls.length > 0)
			mAdView.pushImageCycle();
		if (task != null) {
			task.cancel();
			task = null;
		}
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}

	private void initItemView() {
		taskPinganView = (LinearLayout) mView.findViewById(R.id.task_pingan_view);     //邀约项布局
		taskPinganLine = mView.findViewById(R.id.task_pingan_line);             //邀约项布局下的横线
		taskBranch = (LinearLayout) mView.findViewById(R.id.task_branch);
		taskCalender = (LinearLayout) mView.findViewById(R.id.task_calender);
		taskProject = (LinearLayout) mView.findViewById(R.id.task_project);
		taskInvite = (LinearLayout) mView.findViewById(R.id.task_invite);
		taskCommunity = (LinearLayout) mView.findViewById(R.id.task_community);
		InvitePoint = (ImageView) mView.findViewById(R.id.task_invite_point);
		taskProduct = (LinearLayout) mView.findViewById(R.id.task_product);
		taskFinance = (LinearLayout) mView.findViewById(R.id.task_finance);
		taskOrange = (LinearLayout) mView.findViewById(R.id.task_orange);
		// Roles above 1 lose both the invite section and the divider line below it.
		if (Role > 1) {
			taskPinganView.setVisibility(View.GONE);
			taskPinganLine.setVisibility(View.GONE);
		}

		// Tile numbers consumed by changePage: 1 community, 2 calendar, 3 projects, 4 invites, 5
		// products, 6 branches, 7 finance web page, 8 the OrangeUrl web page.
		taskCalender.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				changePage(2);
			}
		});

		taskProject.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				changePage(3);
			}
		});

		taskInvite.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				changePage(4);
			}
		});

		taskCommunity.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				changePage(1);
			}
		});

		taskProduct.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				changePage(5);
			}
		});

		taskBranch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				changePage(6);
			}
		});

		taskFinance.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				changePage(7);
			}
		});

		taskOrange.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				changePage(8);
			}
		});

	}

	//设置点击功能模块跳转的对应实现
	private void changePage(int pos) {
		// One Intent serves all cases: numbers 1 to 6 only set the target class and fall through
		// to the shared startActivity at the end, while 7 and 8 add url and type extras and return
		// early.
		Intent intent = new Intent();
		if (pos == 1) {
			intent.setClass(getActivity(), CommunityActivity.class);
		} else if (pos == 2) {
			intent.setClass(getActivity(), InviteCalenderActivity.class);
		} else if (pos == 3) {
			intent.setClass(getActivity(), ProjectListActivity.class);
		} else if (pos == 4) {
			intent.setClass(getActivity(), InviteListActivity.class);
		} else if (pos == 5) {
			intent.setClass(getActivity(), ProductListActivity.class);
		} else if (pos == 6) {
			intent.setClass(getActivity(), PrefessionalBranchListActivity.class);
		} else if (pos == 7) {
			intent.putExtra("url", FinanceUrl);
			// type 3 marks the finance page and type 4 the OrangeUrl page, both opened in the same
			// WebViewActivity.
			intent.putExtra("type", 3);
			intent.setClass(getActivity(), WebViewActivity.class);
			startActivity(intent);
			return;
		} else if (pos == 8) {
			// Roles 1 and 4 open the page; any other Role gets a toast saying access needs a
			// partnership, and nothing opens.
			if (Role == 1 || Role == 4) {
				intent.putExtra("url", OrangeUrl);
				intent.putExtra("type", 4);
				intent.setClass(getActivity(), WebViewActivity.class);
				startActivity(intent);
			} else {
				Toast.makeText(
						getActivity().getApplicationContext(),
						"此区域为深圳分行战略合作伙伴交流讨论板块，您可以通过与深圳分行建立战略合作关系后获取权限",
						Toast.LENGTH_SHORT).show();
			}
			// This return stops the final startActivity from firing with an Intent that has no
			// class when the toast path was taken.
			return;
		}
		startActivity(intent);
	}

	private void getInvitePoint() {
		RequestParams params = new RequestParams();

		// Sent with empty parameters; the callback runs after the request, never inline.
		SnapHttpClient.pinganget(InvitePointUrl, params,
				new JsonHttpResponseHandler() {
					public void onSuccess(int statuscode, JSONObject response) {
						super.onSuccess(statuscode, response);
						try {
							Log.e("同意或者拒绝邀约返回", response.toString());
							// getString throws JSONException when a key is missing; the catch
							// below leaves the indicator unchanged.
							JSONObject obj = new JSONObject(response.toString());
							String status = obj.getString("code");
							if (PingAnUtils.isNetSuccess(status)) {
								String data = obj.getString("data");
								// data "0" shows the indicator and "1" hides it while keeping its
								// layout space; any other value leaves it as it was.
								if (data.equals("0")) {
									InvitePoint.setVisibility(View.VISIBLE);
								} else if (data.equals("1")) {
									InvitePoint.setVisibility(View.INVISIBLE);
								}
							}

						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(Throwable e, String negetiveinfo) {

						// Failures only call the base handler, so the indicator keeps its last
						// state until the next poll.
						super.onFailure(e, negetiveinfo);
					}

				});
	}

	@Override
	public void onClick(View v) {

		// Every id falls to default, so any view routed here shows the in-development error
		// dialog.
		switch (v.getId()) {

		default:
			ErrorDialog.showErrorDialog(getActivity(), "任务模块正在努力开发中。。。");
			break;
		}

	}

}
