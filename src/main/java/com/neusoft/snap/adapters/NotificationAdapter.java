/*
 * Backs a list of system notifications: each row shows the creator's avatar and one sentence built
 * from the notification's type, with parts of the sentence recoloured. getView binds a row by
 * storing the row's avatar URL, type and ViewHolder in fields, then calls chooseViewByNotiType,
 * which reads those fields, calls initImg for the avatar and changeTextColor for the colouring. So
 * mHolder, imgUrl and notificationType must be set by getView before either helper runs. Tapping
 * the avatar opens a department, group or personal home page; tapping the row asks the server
 * through getFeedFromId whether the feed still exists and only then opens its detail screen.
 */
package com.neusoft.snap.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.neusoft.nmaf.network.http.JsonHttpResponseHandler;
import com.neusoft.nmaf.network.http.RequestParams;
import com.neusoft.nmaf.utils.NMafStringUtils;
import com.neusoft.snap.R;
import com.neusoft.snap.activities.department.HomePageActivity;
import com.neusoft.snap.activities.feed.FeedDetailActivity;
import com.neusoft.snap.activities.feed.PersonalHomePageActivity;
import com.neusoft.snap.activities.group.GroupHomePageActivity;
import com.neusoft.snap.utils.CheckNetUtil;
import com.neusoft.snap.utils.SnapHttpClient;
import com.neusoft.snap.utils.TimeUtil;
import com.neusoft.snap.views.CircleImageView;
import com.neusoft.snap.vo.MLAllNotificationVO;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 系统通知adapter
 * 
 */
public class NotificationAdapter extends BaseAdapter {
	/**
	 * Built once from the constructor's context and reused to inflate every new row.
	 */
	private LayoutInflater mInflater = null;
	private RequestParams mParams;
	private Context context;
	/**
	 * Holder of the row currently being bound; shared with chooseViewByNotiType and initImg, so it
	 * is valid only during one getView call.
	 */
	ViewHolder mHolder;
	/**
	 * Reused by every click handler and by startActivity; each path creates a new Intent before
	 * filling it.
	 */
	Intent intent = null;
	String resourceId = null;
	private ArrayList<MLAllNotificationVO> list;

	/**
	 * Avatar URL of the row being bound, set in getView and read later by initImg.
	 */
	String imgUrl;
	DisplayImageOptions options;
	ImageLoader imageLoader;
	private String notificationType;
	private String resourceType;

	/**
	 * Leaves list null, so getCount and getItem have no list to read until one is supplied.
	 */
	public NotificationAdapter(Context context) {
		this.context = context;
		mInflater = LayoutInflater.from(context);
	}

	/**
	 * Keeps the caller's list itself, not a copy, so changes the caller makes to it show up on the
	 * next redraw.
	 */
	public NotificationAdapter(Context context,
			ArrayList<MLAllNotificationVO> list) {

		this.context = context;
		mInflater = LayoutInflater.from(context);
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

	/**
	 * Reuses convertView when given, so every field of the holder must be rewritten here or a
	 * recycled row would keep the previous row's text, image and listeners.
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		mHolder = null;
		// A new row is inflated and its two views are looked up once, then cached in the tag so
		// recycled rows skip findViewById.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.notification_list_item,
					null);
			mHolder = new ViewHolder();
			mHolder.img = (CircleImageView) convertView
					.findViewById(R.id.noti_item_img);
			mHolder.text = (TextView) convertView
					.findViewById(R.id.noti_item_content);
			convertView.setTag(mHolder);
		} else {
			mHolder = (ViewHolder) convertView.getTag();
		}

		// These fields must be set before chooseViewByNotiType, which reads notificationType and,
		// through initImg, imgUrl instead of taking them as arguments.
		imgUrl = list.get(position).getCreaterAvatarUrl();
		notificationType = list.get(position).getNotificationType();
		Long notifyTime = list.get(position).getNotifyTime();
		String time = NMafStringUtils.friendly_time(TimeUtil
				.fomateTime(notifyTime));

		chooseViewByNotiType(position, time);

		// Listeners are replaced on every bind; they capture the final position, so they act on
		// the row shown at that moment.
		mHolder.img.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String userId = list.get(position).getSender();
				String notiType = list.get(position).getNotificationType();
				// Announcements carry a department or group id rather than a person, so the avatar
				// leads to that home page; every other type opens the sender's page, and nothing
				// happens when the sender is null.
				if (notiType.equals("department_announcement_created")
						|| notiType.equals("group_announcement_created")) {
					if (notiType.equals("department_announcement_created")) {
						String deptId = list.get(position).getDeptId();
						intent = new Intent();
						intent.putExtra("deptId", deptId);
						intent.setClass(context, HomePageActivity.class);
						context.startActivity(intent);
					} else if (notiType.equals("group_announcement_created")) {
						String groupId = list.get(position).getGroupId();
						intent = new Intent();
						intent.putExtra("groupId", groupId);
						intent.setClass(context, GroupHomePageActivity.class);
						context.startActivity(intent);
					}
				} else {
					if (userId != null) {
						intent = new Intent();
						intent.putExtra("userId", userId);
						intent.setClass(context, PersonalHomePageActivity.class);
						context.startActivity(intent);
					}
				}
			}
		});

		// Row taps are handled only when a network is available, because every branch except
		// user_followed first asks the server about the feed.
		convertView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!CheckNetUtil.isNetworkAvailable()) {
					Toast.makeText(context, R.string.noti_nonet_text,
							Toast.LENGTH_SHORT).show();
				} else {
					String notiType = list.get(position).getNotificationType();
					// Types are tested one by one rather than with else-if; they are distinct
					// values, so at most one branch runs per tap.
					if (notiType == "user_followed"
							|| notiType.equals("user_followed")) {
						String userId = list.get(position).getSender();
						intent = new Intent();
						intent.putExtra("userId", userId);
						intent.setClass(context,
								PersonalHomePageActivity.class);
						context.startActivity(intent);
					}
					// A comment notification opens the feed that was commented on, not the comment
					// itself.
					if (notiType.equals("comment_created")) {
						String commentedObjectId = list.get(position)
								.getCommentedObjectId();
						if (commentedObjectId != null) {
							getFeedFromId(commentedObjectId);
						}
					}
					// A mention inside a feed opens that feed through the origin id; a mention
					// inside a comment opens the object the comment belongs to.
					if (notiType.equals("user_referred")) {
						String resType = list.get(position).getResourceType();
						if (resType.equals("feed")) {
							String originId = list.get(position).getOriginId();
							if (originId != null) {
								getFeedFromId(originId);
							}
						}
						if (resType.equals("comment")) {
							String commentedObjectId = list.get(position)
									.getCommentedObjectId();
							if (commentedObjectId != null) {
								getFeedFromId(commentedObjectId);
							}
						}
					}
					// Likes and favourites point at their target through the source id.
					if (notiType.equals("support_created")
							|| notiType.equals("favorite_created")) {
						String sourceId = list.get(position).getSourceId();
						if (sourceId != null) {
							getFeedFromId(sourceId);
						}
					}
				}
			}
		});
		return convertView;
	}

	/**
	 * Caches the two child views of a row so they are found only once per inflated view.
	 */
	private final class ViewHolder {
		private TextView text;
		private CircleImageView img;

	}

	/**
	 * Makes one GET request and opens the detail screen only if the server still has the feed; the
	 * id passed on is the one sent, not a value read from the response.
	 */
	private void getFeedFromId(String resouseId) {
		mParams = new RequestParams();
		mParams.put("id", resouseId);

		// The response is expected to hold a string code: "0" means the feed exists, "-1" means it
		// was deleted, and anything else shows a generic error toast.
		SnapHttpClient.get("microblog/original", mParams,
				new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode,
							JSONObject response) {
						super.onSuccess(statusCode, response);
						try {
							String code = response.getString("code");
							if ("0".equals(code)) {
								startActivity(resouseId);
							} else if ("-1".equals(code)) {
								Toast.makeText(context, "动态已删除",
										Toast.LENGTH_SHORT).show();
							} else {
								Toast.makeText(context, "error",
										Toast.LENGTH_SHORT).show();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}

					}

					// A failed request ends in the parent handler only, so the user sees no toast
					// in that case.
					@Override
					public void onFailure(Throwable error, String content) {
						super.onFailure(error, content);
					}

					@Override
					public void onStart() {
						super.onStart();
					}

					@Override
					public void onFinish() {
						super.onFinish();
					}
				});
	}

	/**
	 * Opens the feed detail screen, passing the id under the key "id".
	 */
	public void startActivity(String id) {
		intent = new Intent();
		intent.putExtra("id", id);
		intent.setClass(context, FeedDetailActivity.class);
		context.startActivity(intent);
	}

	/**
	 * 根据通知类型修改布局显示
	 * 
	 * @param position
	 * @param time
	 */

	public void chooseViewByNotiType(int position, String time) {
		// 部门通告
		if (notificationType == "department_announcement_created"
				|| notificationType.equals("department_announcement_created")) {
			// The announcement row shows a fixed icon, so any avatar load still pending for this
			// recycled view is cancelled first; otherwise a late download could overwrite the
			// icon.
			ImageLoader.getInstance().cancelDisplayTask(mHolder.img);
			mHolder.img.setImageResource(R.drawable.annouce_icon);
			String deptName = list.get(position).getDeptName();
			String title = list.get(position).getTitle();
			int blueEnd, redEnd, blueStart, redStart;

			// Colours from the end of the department name to the end of the text; redStart and
			// redEnd of 0 make the second span empty. For name "Dev" (3) and a 4-char time with
			// title "Hi", s has 3+2+4+2+2 = 13 chars and the span is 3..13.
			String s = deptName + "  " + time + "  " + title;
			// 部门名称之后开始着色
			blueStart = deptName.length();
			// 着色到末尾
			blueEnd = s.length();
			// 第二段着色开始下标
			redStart = 0;
			// 第二段着色结束下标
			redEnd = 0;

			mHolder.text.setText(deptName + "  " + time + "  " + title);
			changeTextColor(mHolder.text, blueStart, blueEnd, redStart, redEnd);

		}
		if (notificationType == "user_followed"
				|| notificationType.equals("user_followed")) {
			initImg();
			String followerName = list.get(position).getFollowerName(); // 关注人姓名
			String s1 = "关注了我";
			int blueEnd, redEnd, blueStart, redStart;
			// 第一段着色开始下标
			blueStart = followerName.length();

			// For follower "Ann" and a 4-char time, s = "Ann" + " " + time + " 关注了我" has 3+1+4+1+4
			// = 13 chars, so everything after the name, indices 3..13, is coloured.
			String s = followerName + " " + time + " " + s1;
			// 第一段着色结束下标
			blueEnd = s.length();
			// 第二段着色开始下标
			redStart = 0;
			// 第二段着色结束下标
			redEnd = 0;

			mHolder.text.setText(followerName + " " + time + " " + s1);
			changeTextColor(mHolder.text, blueStart, blueEnd, redStart, redEnd);
		}
		if (notificationType == "user_referred"
				|| notificationType.equals("user_referred")) {
			resourceType = list.get(position).getResourceType();

			if (resourceType == "feed" || resourceType.equals("feed")) {
				initImg();
				String originName = list.get(position).getOriginName();
				String senderName = list.get(position).getSenderName();

				// The first span runs from the sender name's end over time.length() plus the 7
				// chars of s1; the second span is the last 4 chars, "中@了我". For sender "Li" (2)
				// and a 4-char time, the first span is 2..13.
				int blueEnd, redEnd, blueStart, redStart;
				// 显示字体距离
				String s1 = " 在动态:“ ";
				// Only its length is used, to place the second span at s.length() - 4.
				String s2 = "中@了我";

				// 显示字体
				String s = senderName + " " + time + " " + "在动态:“ "
						+ originName + " ” 中@了我";
				// 第一段着色开始下标
				blueStart = senderName.length();
				// 第一段着色结束下标
				blueEnd = blueStart + time.length() + s1.length();
				// 第二段着色开始下标
				redStart = s.length() - s2.length();
				// 第二段着色结束下标
				redEnd = s.length();

				mHolder.text.setText(senderName + " " + time + " " + "在动态:“ "
						+ originName + " ” 中@了我");
				changeTextColor(mHolder.text, blueStart, blueEnd, redStart,
						redEnd);
			}

			if (resourceType == "comment" || resourceType.equals("comment")) {
				// Same layout as the feed case but with the commented object's name; s1 here has 6
				// chars, so for sender "Li" and a 4-char time the first span is 2..12.
				initImg();
				String commentedObjectName = list.get(position)
						.getCommentedObjectName();

				String senderName = list.get(position).getSenderName();

				int blueEnd, redEnd, blueStart, redStart;

				if (commentedObjectName.contains(commentedObjectName)) {

				}
				// 显示字体距离
				String s1 = " 在评论:“";
				String s2 = "中@了我";

				// 显示字体
				String s = senderName + " " + time + " " + "在评论:“ "
						+ commentedObjectName + "” 中@了我";
				// 第一段着色开始下标
				blueStart = senderName.length();
				// 第一段着色结束下标
				blueEnd = blueStart + time.length() + s1.length();
				// 第二段着色开始下标
				redStart = s.length() - s2.length();
				// 第二段着色结束下标
				redEnd = s.length();
				if (commentedObjectName.contains(commentedObjectName)) {

				}
				mHolder.text.setText(senderName + " " + time + " " + "在评论:“ "
						+ commentedObjectName + "” 中@了我");
				changeTextColor(mHolder.text, blueStart, blueEnd, redStart,
						redEnd);
			}
		}
		// Only the first span is set: from the sender name's end over the time and the 9 chars of
		// s1, leaving the quoted content in the default colour.
		if (notificationType.equals("support_created")) {
			initImg();
			String senderName = list.get(position).getSenderName();
			String sourceContent = list.get(position).getSourceContent();
			int blueEnd, redEnd, blueStart, redStart;

			// 显示字体距离
			String s1 = " 赞了你的动态:“";

			// 显示字体
			String s = senderName + " " + time
					+ " 赞了你的动态:“ " + sourceContent + "”";

			// 第一段着色开始下标
			blueStart = senderName.length();
			// 第一段着色结束下标
			blueEnd = blueStart + time.length() + s1.length();
			// 第二段着色开始下标
			redStart = 0;
			// 第二段着色结束下标
			redEnd = 0;

			mHolder.text.setText(senderName + " " + time
					+ " 赞了你的动态:“ " + sourceContent + "”");
			changeTextColor(mHolder.text, blueStart, blueEnd, redStart, redEnd);

		}
		// blueEnd removes the content and the 3 quote chars ("“ " and "”") from the length, so the
		// span stops just before the opening quote. For sender "Li", a 4-char time and content
		// "abc", s has 24 chars and the span is 2..18.
		if (notificationType.equals("favorite_created")) {
			initImg();
			String senderName = list.get(position).getSenderName();

			String sourceContent = list.get(position).getSourceContent();
			int blueEnd, redEnd, blueStart, redStart;

			// 显示字体
			String s = senderName + " " + time
					+ " 收藏了你的动态:“ " + sourceContent + "”";

			// 第一段着色开始下标
			blueStart = senderName.length();
			// 第一段着色结束下标
			blueEnd = s.length() - sourceContent.length() - 3;
			// 第二段着色开始下标
			redStart = 0;
			// 第二段着色结束下标
			redEnd = 0;

			mHolder.text.setText(senderName + " " + time
					+ " 收藏了你的动态:“ " + sourceContent + "”");
			changeTextColor(mHolder.text, blueStart, blueEnd, redStart, redEnd);
		}

		// The first span ends where the quoted object name begins, and the second covers only the
		// closing "”", the text's last char.
		if (notificationType == "comment_created"
				|| notificationType.equals("comment_created")) {
			initImg();
			String commentedObjectName = list.get(position)
					.getCommentedObjectName();
			String senderName = list.get(position).getSenderName();

			int blueEnd, redEnd, blueStart, redStart;

			String s = senderName + " " + time + " 评论了你的动态:“"
					+ commentedObjectName + "”";
			// 显示字体距离
			String s1 = senderName + " " + time + " 评论了你的动态:“";
			// Its one-char length sets redStart to s.length() - 1.
			String s2 = "”";

			// 第一段着色开始下标
			blueStart = senderName.length();
			// 第一段着色结束下标
			blueEnd = s1.length();
			// 第二段着色开始下标
			redStart = s.length() - s2.length();
			// 第二段着色结束下标
			redEnd = s.length();

			mHolder.text.setText(s);
			changeTextColor(mHolder.text, blueStart, blueEnd, redStart, redEnd);
		}
		// Colouring starts after the group name and the 2-char "群 ", so the name and "群" keep the
		// default colour; the second span is empty.
		if (notificationType == "group_announcement_created"
				|| notificationType.equals("group_announcement_created")) {
			initImg();
			String groupName = list.get(position).getGroupName();

			int blueEnd, redEnd, blueStart, redStart;
			// 显示字体距离
			String s1 = "群 ";

			// 显示字体
			String s = groupName + "群 " + time + " 修改了群公告!";

			// 第一段着色开始下标
			blueStart = groupName.length() + s1.length();
			// 第一段着色结束下标
			blueEnd = s.length();
			// 第二段着色开始下标
			redStart = 0;
			// 第二段着色结束下标
			redEnd = 0;

			mHolder.text.setText(groupName + "群 " + time + " 修改了群公告!");
			changeTextColor(mHolder.text, blueStart, blueEnd, redStart, redEnd);
		}

	}

	/**
	 * 用于初始化图片
	 */
	public void initImg() {
		// Loads imgUrl into the current holder's image; while loading, with no URL, or on failure
		// it shows a transparent drawable, and it caches in memory and on disk.
		imageLoader = ImageLoader.getInstance();
		options = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.tranparent)
				.showImageForEmptyUri(R.drawable.tranparent)
				.showImageOnFail(R.drawable.tranparent).cacheInMemory()
				.cacheOnDisc().imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
				.bitmapConfig(Bitmap.Config.RGB_565).build();
		// Runs for every row type except the department announcement, so a recycled view always
		// gets a new image request.
		imageLoader.displayImage(imgUrl, mHolder.img, options,
				new SimpleImageLoadingListener() {
				});
	}

	/**
	 * 将long类型时间转换为字符串
	 * 
	 * @param l
	 *            毫秒时间
	 * @return 月日时分格式的时间字符串
	 */
	public String longToString(Long l) {
		// Formats a millisecond timestamp as month, day, hour and minute in the device's default
		// time zone.
		SimpleDateFormat dateformat = new SimpleDateFormat("MM月dd日HH:mm");
		return dateformat.format(new Date(l));
	}

	/**
	 * 判断是否今天，是则传回时分，不是则传回月日时分
	 * 
	 * @param notifyTime
	 *            通知时间
	 * @return 格式化后的时间字符串
	 */
	public String isToday(Long notifyTime) {
		// Two timestamps count as the same day when their yyyy-MM-dd strings match; the formatter
		// named YearMonthDay actually yields "HH:mm" and HourMinute yields "MM月dd日HH:mm".
		SimpleDateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd");
		SimpleDateFormat YearMonthDay = new SimpleDateFormat("HH:mm");
		SimpleDateFormat HourMinute = new SimpleDateFormat("MM月dd日HH:mm");
		Date now = new Date();
		// For a notifyTime earlier today this returns e.g. "09:30"; for any other day it returns
		// e.g. "03月05日09:30". A null notifyTime fails when it is unboxed.
		return (dateformat.format(new Date(notifyTime)) == dateformat
				.format(now) || dateformat.format(new Date(notifyTime))
				.equals(dateformat.format(now))) ? YearMonthDay
				.format(new Date(notifyTime)) : HourMinute.format(new Date(
				notifyTime));
	}

	/**
	 * 改变字体颜色
	 * 
	 * @param textView
	 *            TextView对象
	 * @param blueStart
	 *            第一段着色开始下标
	 * @param blueEnd
	 *            第一段着色结束下标
	 * @param redStart
	 *            第二段着色开始下标
	 * @param redEnd
	 *            第二段着色结束下标
	 */
	public void changeTextColor(TextView textView, int blueStart, int blueEnd,
			int redStart, int redEnd) {
		// Rebuilds the text from the TextView's current content, so it must run after setText, and
		// every index must lie within that text or setSpan throws.
		SpannableStringBuilder builder = new SpannableStringBuilder(textView
				.getText().toString());
		// ForegroundColorSpan 为文字前景色，BackgroundColorSpan为文字背景色
		ForegroundColorSpan redSpan = new ForegroundColorSpan(
				context.getResources().getColor(R.color.noti_txt_gray));
		ForegroundColorSpan blueSpan = new ForegroundColorSpan(
				context.getResources().getColor(R.color.noti_txt_gray1));

		// The span from blueStart to blueEnd gets the noti_txt_gray colour despite the variable
		// name redSpan.
		builder.setSpan(redSpan, blueStart, blueEnd,
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		// The span from redStart to redEnd gets noti_txt_gray1; callers pass 0 and 0 when a
		// sentence needs only one coloured part, which leaves this span empty.
		builder.setSpan(blueSpan, redStart, redEnd,
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		// Replaces the plain text with the styled copy, so the spans last until the next bind
		// rewrites the text.
		textView.setText(builder);
	}
}
