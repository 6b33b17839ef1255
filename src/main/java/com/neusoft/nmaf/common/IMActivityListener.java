/*
 * An Activity hands its lifecycle callbacks to this helper, which adds the activity to the
 * NMafAppManager stack on create and removes it on destroy. When the activity on top of that stack
 * stops while the app has left the foreground, or the screen is off, the helper marks this
 * instance as in the background and closes a live IM connection. When that same activity resumes
 * from this state, it starts an update check unless a download is already running. It also
 * reconnects IM if the user is logged in but neither connected nor connecting. SplashActivity,
 * LoginActivity and activities waiting for a result are excluded, so these transitions are not
 * treated as leaving the foreground.
 */
package com.neusoft.nmaf.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;

import com.neusoft.nmaf.im.ImHelper;
import com.neusoft.nmaf.im.UserProfileManager;
import com.neusoft.nmaf.utils.UpdateManager;
import com.neusoft.snap.activities.SplashActivity;
import com.neusoft.snap.activities.account.LoginActivity;
import com.neusoft.snap.utils.SnapUtils;

/**
 * 对共通Activity的处理类
 * 
 */
public class IMActivityListener {
	/**
	 * 是否为被除外的Activity（等待startActivityForResult的结果时）
	 */
	boolean isExcludeActivity = false;

	public Activity getActivity() {
		return activity;
	}

	/**
	 * 当前应用程序状态
	 */
	private boolean isForeground = true;

	/**
	 * 对象的Activity
	 */
	Activity activity;

	/**
	 * 对共通Activity的处理类对象生成
	 * 
	 * @param activity
	 *            共通Activity
	 */
	public IMActivityListener(Activity activity) {
		this.activity = activity;
	}

	/**
	 * @param intent
	 * @param requestCode
	 * @param options
	 * @see android.app.Activity#startActivityForResult(android.content.Intent,
	 *      int, android.os.Bundle)
	 */
	public void startActivityForResult(Intent intent, int requestCode, Bundle options) {

		// Any requestCode other than -1 means a result is expected, so the activity stays excluded
		// from foreground and background handling until onActivityResult clears the flag.
		if (requestCode != -1) {
			isExcludeActivity = true;
		}
	}

	/**
	 * @param requestCode
	 * @param resultCode
	 * @param data
	 * @see android.app.Activity#onActivityResult(int, int,
	 *      android.content.Intent)
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The flag is cleared whatever the request or result codes are.
		isExcludeActivity = false;
	}

	/**
	 * 是否是被除外的Activity
	 * 
	 * @return true：是被除外的Activity false：不是被除外的Activity
	 */
	private boolean isExcludeActivity() {
		// add list, if new Activity exclude
		boolean result = false;
		if (getActivity().getClass().equals(SplashActivity.class)
				|| getActivity().getClass().equals(LoginActivity.class)
				|| isExcludeActivity) {
			result = true;
			Log.d("snap_im",
					"ExcludeActivity:" + getActivity().getClass());
		}
		return result;
	}

	public void finish() {

	}

	/**
	 * @see android.app.Activity#onDestroy()
	 */

	public void onDestroy() {
		// This must pair with onCreate, or the manager's stack would keep a destroyed activity and
		// currentActivity checks in onResume and onStop would compare against it.
		NMafAppManager.getAppManager().removeActivity(getActivity());
	}

	/**
	 * @param savedInstanceState
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */

	public void onCreate(Bundle savedInstanceState) {
		NMafAppManager.getAppManager().addActivity(getActivity());
	}

	/**
	 * 程序由于应用暂停等又重新启动处理
	 * 
	 * @see android.app.Activity#onResume()
	 */

	public void onResume() {

		// 两个Activity原有堆栈中时、当前的Activty为后台状态下时,Intent打开另外一个Activity 执行onResume

		if (NMafAppManager.getAppManager().currentActivity() == getActivity()) {
			// isForeground belongs to this instance and starts true, so only an activity that this
			// same listener marked as in the background in onStop triggers the update check and
			// reconnect.
			if (isForeground == false && !isExcludeActivity()) {// 表示程序从后台回到前台
				isForeground = true;
				Log.d("snap_im", "onforground:" + getClass().getSimpleName());
				// 云推送apk检查更新
				UserProfileManager m = UserProfileManager.getInstance();
				if (!m.getUpdateLoadingFlag()) { // 如果已经有了apkUpdateManager 在 下载任务，那么这里就不做任何处理了

					UpdateManager updateManager = new UpdateManager(getActivity());
					// 检查软件更新
					updateManager.checkUpdateInfo();
				}
				// IM聊天服务链接检查
				if (!ImHelper.isImConnected(false) && !ImHelper.isImConnecting()
						&& ImHelper.isImLogined()) {
					ImHelper.setDoRetryConn(true);
					ImHelper.connectToIm(true);
				}

			}

		}
	}

	/**
	 * 点home键，软件切换到后台处理
	 * 
	 * @see android.app.Activity#onStop()
	 */

	public void onStop() {

		// 只做对当前的Activity的处理
		if (!(NMafAppManager.getAppManager().currentActivity() == getActivity())) {
			// Only the activity on top of the manager's stack decides the background state, so
			// stops of activities covered by another one are ignored.
			return;
		}
		// 用户把当前窗口的页面隐藏（按Home键、Activity击活另一个新的Activty）或者锁屏时，程序需要确认窗口是否还在前台，如果是则或者后台状态
		PowerManager pm = ((PowerManager) getActivity().getSystemService(
				Context.POWER_SERVICE));

		// A screen that is off counts as background even for excluded activities. Otherwise the
		// app must have left the foreground and the activity must not be excluded.
		if ((!SnapUtils.isAppOnForeground(getActivity()) && !isExcludeActivity())
				|| !pm.isScreenOn()) {// 不在前台
			isForeground = false;

			Log.d("snap_im", "onbackground");
			if (ImHelper.isImConnected(false)) {
				// IM聊天服务链接关闭
				ImHelper.closeImConnection();
			}

		}

	}

}
