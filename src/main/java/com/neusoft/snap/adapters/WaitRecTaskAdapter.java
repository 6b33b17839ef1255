/*
 * Lists tasks waiting to be accepted, one row per WaitRecTaskVO, and lets the user accept or
 * reject each one through a popup menu and then a confirmation dialog. Tapping a row opens
 * TaskDetailInfoActivity for a result, passing the task id and the row position. Tapping a row's
 * more button shows SelectPopupWindow below or above the button, whichever fits, and stores that
 * row's task in the shared mWaitRecTaskVO field. Picking accept or reject in the popup calls
 * showDialog, whose buttons post a JSON body holding the task id (plus a reason when rejecting).
 * When the server answers with code "0", the selected task is removed from the list and the view
 * is refreshed.
 */
package com.neusoft.snap.adapters;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.neusoft.nmaf.network.http.JsonHttpResponseHandler;
import com.neusoft.snap.R;
import com.neusoft.snap.activities.task.TaskDetailInfoActivity;
import com.neusoft.snap.utils.SnapHttpClient;
import com.neusoft.snap.views.SelectPopupWindow;
import com.neusoft.snap.vo.WaitRecTaskVO;

import java.nio.charset.UnsupportedCharsetException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 待接收任务Adapter
 */
public class WaitRecTaskAdapter extends BaseAdapter {

	/**
	 * Task whose more button was pressed last. MoreClickListener sets it, and the dialog buttons,
	 * receiveTask and refuseTask read it, so it must be set before showDialog's buttons are used.
	 */
	private WaitRecTaskVO mWaitRecTaskVO;
	/**
	 * The constructor keeps the caller's list reference, so a removal after a successful request
	 * also changes the caller's list.
	 */
	private List<WaitRecTaskVO> mWaitRecTaskVOs;
	/**
	 * Row clicks cast this to Activity to start the detail screen for a result, so it must be an
	 * Activity.
	 */
	private Context mContext;
	// 弹出更多按钮弹出窗
	private SelectPopupWindow mPopWindow = null;
	/**
	 * Request body of the latest accept or reject, rebuilt on every call.
	 */
	private JSONObject jsonObject;
	// 接收任务api
	private String receiveTaskUrl = "/task/accept";
	// 拒绝任务api
	private String refuseTaskUrl = "/task/reject";
	// http请求返回值
	private String code = "-1";
	/**
	 * Loaded again on each showDialog call and started on the dialog's root layout.
	 */
	private Animation shiverAnimation;

	public WaitRecTaskAdapter(Context mContext,
			List<WaitRecTaskVO> mWaitRecTaskVOs) {
		super();
		this.mContext = mContext;
		this.mWaitRecTaskVOs = mWaitRecTaskVOs;
	}

	@Override
	public int getCount() {
		// A null list shows as empty instead of failing.
		return mWaitRecTaskVOs != null ? mWaitRecTaskVOs.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		// Returns the position as a boxed Integer, not the WaitRecTaskVO at that position.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder mViewHolder;
		// Only a new row is inflated and searched with findViewById. A recycled row reuses the
		// ViewHolder stored as its tag.
		if (convertView == null) {
			mViewHolder = new ViewHolder();
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.item_wait_receive, null);
			mViewHolder.tvTaskName = (TextView) convertView
					.findViewById(R.id.tv_task_name);
			mViewHolder.tvTaskDate = (TextView) convertView
					.findViewById(R.id.tv_task_date);
			mViewHolder.tvAssignName = (TextView) convertView
					.findViewById(R.id.tv_assign_name);
			mViewHolder.ibtMore = (ImageButton) convertView
					.findViewById(R.id.ibt_more);
			convertView.setTag(mViewHolder);
		} else {
			mViewHolder = (ViewHolder) convertView.getTag();
		}
		WaitRecTaskVO mWaitRecTaskVO = mWaitRecTaskVOs.get(position);
		mViewHolder.tvTaskName.setText(mWaitRecTaskVO.getTaskName());
		// The time passes through getDateAndTime, so a missing time shows as empty text.
		mViewHolder.tvTaskDate.setText(getDateAndTime(mWaitRecTaskVO
				.getPlanFinishTime()));
		mViewHolder.tvAssignName.setText(mWaitRecTaskVO.getCreatorName());
		// Listeners are set again on every bind because a recycled view may have shown another
		// row. This listener captures this row's task object.
		mViewHolder.ibtMore.setOnClickListener(new MoreClickListener(
				mWaitRecTaskVO));
		// 任务条点击
		convertView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(mContext, TaskDetailInfoActivity.class);
				// The task is looked up from the list at click time with the captured position, so
				// it reflects the list's contents when clicked.
				intent.putExtra("taskId", mWaitRecTaskVOs.get(position)
						.getTaskId());
				intent.putExtra("position", position);
				((Activity) mContext).startActivityForResult(intent, 1);
			}
		});
		return convertView;
	}

	/**
	 * Formats a string of epoch milliseconds as "yyyy/MM/dd HH:mm" in the device time zone. Null
	 * or the literal text "null" gives "". Example: "0" gives 1970/01/01 08:00 at UTC+8.
	 * Non-numeric text makes Long.parseLong throw NumberFormatException.
	 */
	public static String getDateAndTime(String planFinishTime) {
		String ts = "";
		if (planFinishTime != null && !"null".equals(planFinishTime)) {
			SimpleDateFormat dateformat = new SimpleDateFormat("yyyy/MM/dd HH:mm");
			ts = dateformat.format(new Date(Long.parseLong(planFinishTime)));
		}
		return ts;
	}

	/**
	 * 接受任务
	 */
	private void receiveTask(String url, String taskId) {
		// Captures the selection now, because mWaitRecTaskVO may point to another row by the time
		// the asynchronous response arrives. The callback removes this captured object.
		final WaitRecTaskVO task = mWaitRecTaskVO;
		jsonObject = new JSONObject();
		try {
			jsonObject.put("taskId", taskId);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		SnapHttpClient.postIntent(mContext, url, getEtity(jsonObject),
				"application/json", new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, JSONObject response) {
						super.onSuccess(statusCode, response);
						try {
							// Only code "0" counts as success. Any other code leaves the list
							// unchanged and shows no message, and a response without "code" is
							// logged and ignored.
							code = response.getString("code");
							if ("0".equals(code)) {
								// 移除任务
								mWaitRecTaskVOs.remove(task);
								// 刷新UI
								notifyDataSetChanged();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(Throwable error, String content) {
						// Shows the failure content as a short toast. The list is left as it was.
						Toast.makeText(mContext, content, Toast.LENGTH_SHORT)
								.show();
					}

					@Override
					public void onFinish() {
					}
				});
	}

	/**
	 * 拒绝任务
	 */
	private void refuseTask(String url, String taskId, String rejectionReasion) {
		// Same flow as receiveTask, with the user's text added under the key "rejectionReasion".
		// The captured task object is the one removed on success.
		final WaitRecTaskVO task = mWaitRecTaskVO;
		jsonObject = new JSONObject();
		try {
			jsonObject.put("taskId", taskId);
			// An empty text field sends an empty reason; nothing checks it.
			jsonObject.put("rejectionReasion", rejectionReasion);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		SnapHttpClient.postIntent(mContext, url, getEtity(jsonObject),
				"application/json", new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, JSONObject response) {
						super.onSuccess(statusCode, response);
						try {
							code = response.getString("code");
							if ("0".equals(code)) {
								// 移除任务
								mWaitRecTaskVOs.remove(task);
								// 刷新UI
								notifyDataSetChanged();
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void onFailure(Throwable error, String content) {
						Toast.makeText(mContext, content, Toast.LENGTH_SHORT)
								.show();
					}

					@Override
					public void onFinish() {
					}
				});
	}

	/**
	 * Child views of one row, cached in the row view's tag.
	 */
	private final class ViewHolder {
		ImageButton ibtMore;
		TextView tvTaskName;
		TextView tvTaskDate;
		TextView tvAssignName;
	}

	// 为弹出窗口popWindow的选项按钮设置监听器
	private View.OnClickListener itemsOnClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Closes the popup opened by MoreClickListener, then opens the accept dialog for
			// ll_receive or the reject dialog for ll_refuse. Other ids do nothing.
			final int id = v.getId();
			switch (id) {
			case R.id.ll_receive:// 接受任务
				mPopWindow.dismiss();
				showDialog(true);// 显示自定义的Dialog面板
				break;
			case R.id.ll_refuse:// 拒绝任务
				mPopWindow.dismiss();
				showDialog(false);// 显示自定义的Dialog面板
				break;
			}
		}
	};

	/**
	 * Bound to one row's task. A click picks where the popup goes and only then makes that task
	 * the current selection.
	 */
	private final class MoreClickListener implements View.OnClickListener {

		private WaitRecTaskVO optmWaitRecTaskVO;

		public MoreClickListener(WaitRecTaskVO taskVO) {
			optmWaitRecTaskVO = taskVO;
		}

		@Override
		public void onClick(View v) {
			int idVID = v.getId();
			switch (idVID) {
			case R.id.ibt_more:
				// 获得屏幕的高度
				WindowManager windowManager = (WindowManager) mContext
						.getSystemService(Context.WINDOW_SERVICE);
				int screenHeight = windowManager.getDefaultDisplay()
						.getHeight();
				// 获得ImageButton的top坐标
				int[] location = new int[2];
				v.getLocationOnScreen(location);
				// location[1] is the button's top y on screen.
				int topHeight = location[1];
				// 获得ImageButton底部距离底部的距离
				int distanceToBottom = screenHeight - topHeight - v.getHeight();
				// 获得PopupWindow的高度
				mPopWindow = new SelectPopupWindow(mContext, itemsOnClick, true);
				// The popup goes under the button when the space left below is larger than the
				// popup's height, and above it otherwise. Example: screen height 1920, button top
				// 1700, button height 50 leaves 1920-1700-50 = 170, so a popup taller than 170
				// opens above.
				if (distanceToBottom > mPopWindow.getHeight()) {// popWindow弹在按钮下方
					mPopWindow = new SelectPopupWindow(mContext, itemsOnClick,
							true);
					// Both branches shift the popup left by two thirds of its width, dividing
					// first: width 300 gives 300/3*2 = 200.
					mPopWindow.showAtLocation(v, Gravity.NO_GRAVITY,
							location[0]
									- ((mPopWindow.getWidth() / 3) * 2),
							location[1] + v.getHeight());
				} else {// 弹在按钮上方
					// When placed above, the y position is the button top minus the popup height.
					// This branch builds the popup with false instead of true.
					mPopWindow = new SelectPopupWindow(mContext, itemsOnClick,
							false);
					mPopWindow.showAtLocation(v, Gravity.NO_GRAVITY,
							location[0]
									- ((mPopWindow.getWidth() / 3) * 2),
							location[1] - mPopWindow.getHeight());
				}
				// Set after the popup is shown, so the dialog buttons later act on this row's
				// task.
				mWaitRecTaskVO = optmWaitRecTaskVO;
				break;

			default:
				break;
			}
		}
	}

	/**
	 * 自定义Dialog
	 *
	 * @param flag
	 *            接受Dialog版、拒绝Dialog版
	 */
	public void showDialog(boolean flag) {
		// 创建自定义样式dialog
		final Dialog dialog = new Dialog(mContext, R.style.TipDialog);
		// Must run before setContentView; Android rejects window features requested after content
		// is set.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		shiverAnimation = AnimationUtils.loadAnimation(mContext,
				R.anim.anim_shiver);
		// true builds the accept dialog; false builds the reject dialog with a reason field.
		if (flag) {
			dialog.setContentView(R.layout.receive_dialog);
			RelativeLayout receiveLayout = (RelativeLayout) dialog
					.findViewById(R.id.receive_dialog);
			Button btOk = (Button) dialog.findViewById(R.id.bt_ok);
			btOk.setOnClickListener(new View.OnClickListener() {
				// Reads the shared mWaitRecTaskVO at click time, sends the request, then
				// dismisses. The response is handled after the dialog has closed.
				@Override
				public void onClick(View v) {
					// 接收任务
					receiveTask(receiveTaskUrl, mWaitRecTaskVO.getTaskId());
					// 关闭dialog
					dialog.dismiss();
				}
			});
			Button btCancel = (Button) dialog.findViewById(R.id.bt_cancel);
			btCancel.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// 关闭dialog
					dialog.dismiss();
				}
			});
			dialog.show();
			// Shakes the dialog's root layout once the dialog is shown.
			receiveLayout.startAnimation(shiverAnimation);
		} else {
			dialog.setContentView(R.layout.refuse_dialog);
			final RelativeLayout refuseLayout = (RelativeLayout) dialog
					.findViewById(R.id.refuse_dialog);
			Button btSubmit = (Button) dialog.findViewById(R.id.bt_submit);
			final EditText edtContent = (EditText) dialog
					.findViewById(R.id.et_refuse);
			btSubmit.setOnClickListener(new View.OnClickListener() {
				// Takes the field's current text as the reason, then uses the same selection and
				// dismiss order as the accept button.
				@Override
				public void onClick(View v) {
					// 拒绝原因
					String rejectionReasion = edtContent.getText().toString();
					// 拒绝任务
					refuseTask(refuseTaskUrl, mWaitRecTaskVO.getTaskId(),
							rejectionReasion);
					// 关闭dialog
					dialog.dismiss();
				}
			});

			Button btCancel = (Button) dialog.findViewById(R.id.bt_cancel);
			btCancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// 关闭dialog
					dialog.dismiss();
				}
			});
			dialog.show();
			// Same shake as the accept dialog, applied to the reject layout.
			refuseLayout.startAnimation(shiverAnimation);
		}
	}

	/**
	 * Wraps the JSON text as a UTF-8 string body. If UnsupportedCharsetException is thrown, it is
	 * logged and null is returned.
	 */
	private HttpEntity getEtity(JSONObject jsonObject) {
		HttpEntity entityRequest = null;
		try {
			entityRequest = new StringEntity(jsonObject.toString(), "UTF-8");
		} catch (UnsupportedCharsetException e) {
			e.printStackTrace();
		}
		return entityRequest;
	}

}
