/*
 * Adapter for a list of fan entries: each row shows an avatar, name, position and department, plus
 * phone, chat, email, follow and SMS actions, inside a swipeable layout. getView binds a
 * PersonalFansVO to recycled views through the shared mHolder field, and initImg then loads the
 * avatar from that holder and from imgUrl. At most one row is tracked as swiped open, in
 * mOpenPosition. SwipeMemory listeners update that field when a row opens or closes, and
 * OnLayoutListener makes each laid-out row match it. Each SwipeLayout carries a ValueBox tag so
 * that a recycled row can re-point its listeners to the position it now shows.
 */
package com.neusoft.snap.adapters;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.neusoft.nmaf.im.constant.UrlConstant;
import com.neusoft.nmaf.im.UserProfileManager;
import com.neusoft.nmaf.network.http.JsonHttpResponseHandler;
import com.neusoft.nmaf.network.http.RequestParams;
import com.neusoft.snap.R;
import com.neusoft.snap.activities.feed.PersonalHomePageActivity;
import com.neusoft.snap.activities.im.ChatActivity;
import com.neusoft.snap.utils.FollowUtil;
import com.neusoft.snap.utils.ShowPanelUtil;
import com.neusoft.snap.utils.SnapHttpClient;
import com.neusoft.snap.views.CircleImageView;
import com.neusoft.snap.views.SimpleSwipeListener;
import com.neusoft.snap.views.SwipeLayout;
import com.neusoft.snap.vo.PersonalFansVO;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.apache.http.HttpEntity;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 个人 粉丝页面 适配器
 * 
 */
public class PersonalFansAdapter extends BaseAdapter {

	/** The Constant INVALID_POSITION. */
	public final int INVALID_POSITION = -1;

	/** The m(ListView loading View) holder. */
	private ViewHolder mHolder;

	/** The m inflater. */
	private LayoutInflater mInflater = null;

	/** The list. */
	private ArrayList<PersonalFansVO> list;

	/** The m shown layouts. */
	private Set<SwipeLayout> mShownLayouts;
	// 动画
	private Animation clickAnimation;
	private Animation shiverAnimation;
	/** The context. */
	private Context context;
	// 取消关注的接口和参数、关注的接口和参数
	private String attentionUrl = UrlConstant.getMainMobileUrls() + "relation/follow";
	private String cancelAttentionUrl = UrlConstant.getMainMobileUrls() + "relation/unfollow";
	private RequestParams mParams;
	// 关注之后返回的状态、
	private String status = null;
	/**
	 * Written only by the HTTP handlers in startAttention and cancelAttention: the server's "code"
	 * on success, or "-1" on failure.
	 */
	private String code = null;

	/**
	 * Holds the id of the row whose follow icon was tapped last; it is set just before the
	 * self-check in that click handler.
	 */
	private String userId;
	ImageLoader imageLoader;
	DisplayImageOptions options;
	/**
	 * getView sets mHolder and imgUrl before it calls initImg, and initImg reads both, so the
	 * avatar load must follow those assignments within the same bind.
	 */
	String imgUrl;

	/**
	 * Keeps the caller's list object itself, so later changes to that list show up here after
	 * notifyDataSetChanged; FollowUtil also receives this list from the follow click.
	 */
	public PersonalFansAdapter(Context context, ArrayList<PersonalFansVO> list) {
		mShownLayouts = new HashSet<SwipeLayout>();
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
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// A fresh inflation builds a new holder; a recycled view brings its holder back from the
		// view tag in the else branch.
		mHolder = null;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.fans_item_layout, null);
			mHolder = new ViewHolder();
			// 头像设置成圆形
			mHolder.circleImg = (CircleImageView) convertView.findViewById(R.id.fans_icon);
			// 用户名字
			mHolder.userName = (TextView) convertView.findViewById(R.id.user_name);
			// 用户职位
			mHolder.userPos = (TextView) convertView.findViewById(R.id.user_pos);
			// 用户部门
			mHolder.userDept = (TextView) convertView.findViewById(R.id.user_dept);
			// 电话按钮
			mHolder.phoneBtn = (Button) convertView.findViewById(R.id.phone);
			// 箭头按钮
			mHolder.arrawBtn = (Button) convertView.findViewById(R.id.arrow);
			mHolder.swipeLayout = (SwipeLayout) convertView.findViewById(R.id.sl);
			// 邮件
			mHolder.ivEmail = (ImageView) convertView.findViewById(R.id.email);
			// 关注
			mHolder.ivAttention = (ImageView) convertView.findViewById(R.id.attention);
			// 站内信
			mHolder.ivMessage = (ImageView) convertView.findViewById(R.id.message);
			
			// The swipe container is set up only if the layout has one; later code that reads the
			// ValueBox tag relies on the same check.
			if (mHolder.swipeLayout != null) {
				OnLayoutListener onLayoutListener = new OnLayoutListener(position);
				SwipeMemory swipeMemory = new SwipeMemory(position);
				mHolder.swipeLayout.addSwipeListener(swipeMemory);
				mHolder.swipeLayout.addOnLayoutListener(onLayoutListener);
				// The tag is keyed by R.id.sl and holds the two listeners so the recycle path can
				// reach them. Without it, a reused view would keep reporting the position it was
				// first inflated for.
				mHolder.swipeLayout.setTag(R.id.sl, new ValueBox(position, swipeMemory, onLayoutListener));
				// Each inflated swipe layout is added once and never removed; closeAllExcept walks
				// this whole set.
				mShownLayouts.add(mHolder.swipeLayout);
			}
			convertView.setTag(mHolder);
		} else {
			mHolder = (ViewHolder) convertView.getTag();
			if (mHolder.swipeLayout != null) {
				ValueBox valueBox = (ValueBox) mHolder.swipeLayout.getTag(R.id.sl);
				// A recycled view can now show another row. For example, a view built for row 0
				// that now shows row 7 must report 7, or opening it would record mOpenPosition as
				// 0.
				valueBox.swipeMemory.setPosition(position);
				valueBox.onLayoutListener.setPosition(position);
				valueBox.position = position;
			}
		}

		// 头像设置
		imgUrl = list.get(position).getAvatarUrl();
		// Loads the avatar into mHolder.circleImg from the imgUrl just assigned.
		initImg();
		mHolder.userName.setText(list.get(position).getUserName());
		// Fields can hold the literal text "null", which is shown as an empty position instead.
		if ("null".equals(list.get(position).getPos())) {
			mHolder.userPos.setText("");
		} else {
			mHolder.userPos.setText(list.get(position).getPos());
		}
		mHolder.userDept.setText(list.get(position).getDept());
		
		//判断是否有电话号码，有的话，显示绿色，无则深灰色
		mHolder.mobilephone = list.get(position).getMobilephone();
		// The message icon follows the mobile number too, because the SMS action sends to that
		// number. Both icons go dark when the number is empty or "null".
		if ("null".equals(mHolder.mobilephone) || TextUtils.isEmpty(mHolder.mobilephone)) {
			// 电话按钮设置为深灰色
			mHolder.phoneBtn.setBackgroundResource(R.drawable.phone_dark);
			mHolder.ivMessage.setBackgroundResource(R.drawable.message_dark);
		} else {
			// 电话按钮设置为绿色
			mHolder.phoneBtn.setBackgroundResource(R.drawable.phone_green);
			mHolder.ivMessage.setBackgroundResource(R.drawable.message);
		}
		// 判断邮箱是否存在，不存在，邮箱按钮为深灰色
		if (TextUtils.isEmpty(list.get(position).getEmail()) 
				|| "null".equals(list.get(position).getEmail())) {
			mHolder.ivEmail.setBackgroundResource(R.drawable.email_dark);
		} else {
			mHolder.ivEmail.setBackgroundResource(R.drawable.email);
		}
		// 判断是否已关注该用户
		if ("0".equals(list.get(position).getRelation())) {
			mHolder.ivAttention.setBackgroundResource(R.drawable.attention);
		} else {
			mHolder.ivAttention.setBackgroundResource(R.drawable.attention_dark);
		}
		// 点击使用其他应用打开电话
		mHolder.phoneBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				final String phoneNumber = list.get(position).getMobilephone();
				// For a null, "null" or empty number the click does nothing.
				if ( phoneNumber == null || "null".equals(phoneNumber) || "".equals(phoneNumber)) {
				} else {
					ShowPanelUtil util = new ShowPanelUtil();
					// Shows a confirmation panel first; only its OK button goes on to callPhone.
					util.setHb(new ShowPanelUtil.HandleButton(){

						@Override
						public void handleOkButton() {
							// 调用手机打电话功能
							callPhone(phoneNumber);
						}
						
					});
					util.showPanel(context);
				}
			}
		});


		// 点击箭头按钮进入聊天
		mHolder.arrawBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.putExtra("userId", list.get(position).getUserId());
				intent.putExtra("name", list.get(position).getUserName());
				// The chat opens with newMsgCtr set to 0, together with the fan's id and name.
				intent.putExtra("newMsgCtr", 0);
				intent.setClass(context, ChatActivity.class);
				context.startActivity(intent);
			}
		});
		// 点击邮箱按钮进行发邮件
		mHolder.ivEmail.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String emailAddress = list.get(position).getEmail();
				if (emailAddress == null || "null".equals(emailAddress) || "".equals(emailAddress)) {
				} else {
					sendEmail(emailAddress);
				}
			}
		});
		// 点击关注按钮进行关注或取消关注
		mHolder.ivAttention.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String status = list.get(position).getRelation();
				userId = list.get(position).getUserId();
				// 点击的是自己时弹框提示
				if (userId.equals(UserProfileManager.getInstance().getCurrentUserInfo().getUserId())) {
					showAlertDialog();
				} else {
					// A relation of "0" sends the follow request, and anything else sends
					// unfollow. FollowUtil is given the tapped view, the list and the position.
					if ("0".equals(status)) {
						FollowUtil.followRequest(context, userId, "relation/follow", v, list,position);
					} else {
						FollowUtil.followRequest(context, userId, "relation/unfollow", v, list,position);
					}
				}
			}
		});
		// 点击站内信进行短信发送
		mHolder.ivMessage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				final String message = list.get(position).getMobilephone();
				// The SMS target is the fan's mobile number; it is skipped when null, "null" or
				// empty.
				if ( message == null || "null".equals(message) || "".equals(message)) {
				} else {
					
					// 发送短信息
					sendMessage(message);
				}

			}
		});
		
		//进入该粉丝的个人详情
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.putExtra("userId", list.get(position).getUserId());
				intent.setClass(context, PersonalHomePageActivity.class);
				context.startActivity(intent);
			}
		});
		
		return convertView;
	}

	/**
	 * Options are rebuilt on each call. The stub, empty-URI and failure images are all
	 * R.drawable.tranparent. Images are decoded downscaled by powers of two and stored as RGB_565,
	 * which uses 2 bytes per pixel instead of 4.
	 */
	public void initImg() { // 加载头像
		imageLoader = ImageLoader.getInstance();
		options = new DisplayImageOptions.Builder().showStubImage(R.drawable.tranparent)
				.showImageForEmptyUri(R.drawable.tranparent).showImageOnFail(R.drawable.tranparent).cacheInMemory()
				.cacheOnDisc().imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2).bitmapConfig(Bitmap.Config.RGB_565)
				.build();
		imageLoader.displayImage(imgUrl, mHolder.circleImg, options, new SimpleImageLoadingListener() {
		});
	}
//点击站内短信，进行短信的发送，呼出手机本身的短信程序
	public void sendMessage(String message){
		if (message != null) {
			// The "smsto:" URI opens an SMS app addressed to the number with no body; for example
			// "13800000000" becomes "smsto:13800000000".
			Intent sendIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + message));
			context.startActivity(sendIntent);
		}
	}
	/**
	 * Posts the JSON body {"targetId": userId, "type": "user"} to url. On success the handler
	 * copies result.status into status and the top-level code into code, and on failure it sets
	 * code to "-1". The method returns the value code holds at the moment post returns.
	 */
	public String startAttention(Context context, String url, String userId) {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("targetId", userId);
			jsonObject.put("type", "user");
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		SnapHttpClient.post(context, url, getEtity(jsonObject), "application/json", new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, JSONObject response) {
				super.onSuccess(statusCode, response);
				try {
					JSONObject mObject = response.getJSONObject("result");
					status = mObject.getString("status");
					code = response.getString("code");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(Throwable error, String content) {
				code = "-1";
			}

			@Override
			public void onFinish() {

			}
		});
		return code;
	}

	/**
	 * Like startAttention, but the body carries only targetId, and success stores only the
	 * response code.
	 */
	public String cancelAttention(Context context, String url, String userId) {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("targetId", userId);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		SnapHttpClient.post(context, url, getEtity(jsonObject), "application/json", new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, JSONObject response) {
				super.onSuccess(statusCode, response);
				try {
					code = response.getString("code");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(Throwable error, String content) {
				code = "-1";
			}

			@Override
			public void onFinish() {

			}
		});
		return code;
	}

	/**
	 * Wraps the JSON text in a StringEntity, or returns null if that constructor throws
	 * UnsupportedEncodingException.
	 */
	private HttpEntity getEtity(JSONObject jsonObject) {
		StringEntity entity = null;
		try {
			entity = new StringEntity(jsonObject.toString());
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return entity;
	}

	/** 发送邮件 */
	public void sendEmail(String emailAddress) {
		if (emailAddress != null) {
			// ACTION_SENDTO with a "mailto:" URI opens a mail app with the recipient filled in.
			Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + emailAddress));
			context.startActivity(intent);
		} else {
			Toast.makeText(context, "该用户邮箱地址为空", Toast.LENGTH_SHORT).show();
		}
	}

	/** 拨打电话 */
	public void callPhone(String phoneNumber) {
		if (phoneNumber != null) {
			// ACTION_DIAL opens the dialer with the number filled in; the user still has to press
			// call.
			Intent phoneIntent = new Intent("android.intent.action.DIAL", Uri.parse("tel:" + phoneNumber));
			context.startActivity(phoneIntent);
		} else {
			Toast.makeText(context, "该用户电话号码为空", Toast.LENGTH_SHORT).show();
		}
	}

	/** The m open position. */
	private int mOpenPosition = -1;

	/** The m open positions. */
	private Set<Integer> mOpenPositions = new HashSet<Integer>();

	/**
	 * Open item.
	 * 
	 * @param position
	 *            the position
	 */
	public void openItem(int position) {
		// Refreshing the list re-lays each row, so OnLayoutListener opens the row at position and
		// closes every other row.
		mOpenPosition = position;
		notifyDataSetChanged();
	}

	/**
	 * Close item.
	 * 
	 * @param position
	 *            the position
	 */
	public void closeItem(int position) {
		// The tracked position is cleared only if it matches, so closing a row that isn't the open
		// one leaves the open row as it is. The list refreshes either way.
		if (mOpenPosition == position) {
			mOpenPosition = INVALID_POSITION;
		}
		notifyDataSetChanged();
	}

	/**
	 * Close all except.
	 * 
	 * @param layout
	 *            the layout
	 */
	public void closeAllExcept(SwipeLayout layout) {
		// Compares by identity and closes every other layout ever inflated here, whatever row each
		// now shows.
		for (SwipeLayout s : mShownLayouts) {
			if (s != layout)
				s.close();
		}
	}

	/**
	 * Opens or closes the swipe layout on layout, depending on whether its
	 * position is the open position.
	 */
	class OnLayoutListener implements SwipeLayout.OnLayout {

		/** The position. */
		private int position;

		/**
		 * Instantiates a new on layout listener.
		 * 
		 * @param position
		 *            the position
		 */
		OnLayoutListener(int position) {
			this.position = position;
		}

		/**
		 * Sets the position.
		 * 
		 * @param position
		 *            the new position
		 */
		public void setPosition(int position) {
			this.position = position;
		}

		@Override
		public void onLayout(SwipeLayout v) {
			// Runs on each layout pass, so a recycled view shown for a new position drops or
			// regains the open state to match mOpenPosition.
			if (mOpenPosition == position) {
				v.open(false, false);
			} else {
				v.close(false, false);
			}
		}
	}

	/**
	 * The Class ValueBox.
	 */
	class ValueBox {

		/** The swipe memory. */
		SwipeMemory swipeMemory;

		/** The on layout listener. */
		OnLayoutListener onLayoutListener;

		/** The position. */
		int position;

		/**
		 * Instantiates a new value box.
		 * 
		 * @param position
		 *            the position
		 * @param swipeMemory
		 *            the swipe memory
		 * @param onLayoutListener
		 *            the on layout listener
		 */
		ValueBox(int position, SwipeMemory swipeMemory, OnLayoutListener onLayoutListener) {
			// Stored as the swipe layout's tag; position mirrors the row the view currently shows.
			this.swipeMemory = swipeMemory;
			this.onLayoutListener = onLayoutListener;
			this.position = position;
		}
	}

	// 关注的弹框
	public void showAlertDialog() {
		// Tip dialog for tapping one's own entry: TipDialog style, no title bar, and the OK button
		// only dismisses it.
		final Dialog alertDialog = new Dialog(context,R.style.TipDialog);
		alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		alertDialog.setContentView(R.layout.confirm_dialog);
		clickAnimation = AnimationUtils.loadAnimation(context, R.anim.anim_favor);
		shiverAnimation = AnimationUtils.loadAnimation(context, R.anim.shiver_anim);
		RelativeLayout mainView = (RelativeLayout) alertDialog.findViewById(R.id.confirm_dialog);
		Button okBtn = (Button) alertDialog.findViewById(R.id.okBtn);
		okBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				alertDialog.dismiss();
			}
		});
		alertDialog.show();
	}

	/**
	 * Remembers the open position when a swipe layout opens or closes.
	 */
	class SwipeMemory extends SimpleSwipeListener {

		/** The position. */
		private int position;

		/**
		 * Instantiates a new swipe memory.
		 * 
		 * @param position
		 *            the position
		 */
		SwipeMemory(int position) {
			this.position = position;
		}

		@Override
		public void onClose(SwipeLayout layout) {
			// Clears the tracked position whichever row closes.
			mOpenPosition = INVALID_POSITION;
		}

		@Override
		public void onStartOpen(SwipeLayout layout) {
			// Other rows begin closing as soon as a swipe starts opening this one.
			closeAllExcept(layout);
		}

		@Override
		public void onOpen(SwipeLayout layout) {
			closeAllExcept(layout);
			// Set after closeAllExcept because the close callbacks from those rows reset
			// mOpenPosition. For example, when row 2 opens while row 5 is open, row 5's onClose
			// sets it to -1 and this line then sets it to 2.
			mOpenPosition = position;
		}

		/**
		 * Sets the position.
		 * 
		 * @param position
		 *            the new position
		 */
		public void setPosition(int position) {
			this.position = position;
		}
	}

	/**
	 * ListView的listItem的内部加载框架
	 * 
	 */
	private final class ViewHolder {
		// 关注、邮件、站内信三个按钮的图标
		ImageView ivAttention;
		ImageView ivEmail;
		ImageView ivMessage;
		// 头像设置成圆形
		private CircleImageView circleImg;
		// 用户名字
		private TextView userName;
		// 用户职位
		private TextView userPos;
		// 用户部门
		private TextView userDept;

		private String userId;
		private String amount;
		private String relation;
		/**
		 * Refreshed on every bind; it decides only which phone and message icons are shown.
		 */
		private String mobilephone;
		private String email;
		private String gender;
		private Button phoneBtn;
		private Button arrawBtn;
		SwipeLayout swipeLayout;
	}
}
