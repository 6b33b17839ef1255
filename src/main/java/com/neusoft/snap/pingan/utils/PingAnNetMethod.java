/*
 * Performs a two-step app login and also provides small date helpers. The main server's app/login
 * is called with the app id to obtain a token, which is then posted to the second server's
 * app/login. When that succeeds, the login flag and login time are recorded on the application
 * object. pinganLogin and appLogin run the work on a new thread and return rnt or back as they
 * stand at that moment, so callers see only results of earlier runs. doAppLogin does only the
 * second step, starting from a main-server reply already in hand.
 */
package com.neusoft.snap.pingan.utils;

import android.util.Log;

import com.neusoft.nmaf.im.constant.UrlConstant;
import com.neusoft.nmaf.network.http.AsyncHttpClient;
import com.neusoft.nmaf.network.http.RequestParams;
import com.neusoft.nmaf.utils.NMafStringUtils;
import com.neusoft.snap.SnapApplication;
import com.neusoft.snap.utils.MyJsonUtils;
import com.neusoft.snap.utils.SnapHttpClient;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONObject;

public class PingAnNetMethod {
	public static String PingAnLoginUrl = "app/login?appId=YOUR_APP_ID"; // 登录接口地址
	public static String appid = "YOUR_APP_ID";
	/**
	 * Shared between the calling thread and worker threads; volatile so a finished login is
	 * visible to later calls.
	 */
	volatile boolean rnt = false;
	String back = "";

	// 登录方法
	public Boolean pinganLogin() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				synchronized (PingAnNetMethod.this) {
					// Once rnt is true, later calls skip the network, and the lock keeps two
					// worker threads from logging in at the same time.
					if (!rnt) {
						rnt = doAppAuthSync(appid, PingAnUtils.Url_PingAn);
					}
				}
			}
		}).start();
		return rnt;
	}

	public String appLogin(final String json) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				doAppLogin(json);
			}
		}).start();
		return back;

	}

	public void doAppLogin(String inJson) {
		AsyncHttpClient client = SnapHttpClient.getClient();
		try {
			JSONObject rtnJson = new JSONObject(inJson);
			if (NMafStringUtils.equals(
					MyJsonUtils.getString(rtnJson, "code"), "0")) {
				JSONObject dataJson = rtnJson.getJSONObject("data");
				String token = MyJsonUtils.getString(dataJson, "token");
				RequestParams params = new RequestParams();
				params.put("token", token);
				Log.e("请求的数据", "Url:"
						+ PingAnUtils.Url_PingAn + "app/login");
				String s = client.postSync(PingAnUtils.Url_PingAn
						+ "app/login", params);
				// The second server's reply is only logged here, and its code is not checked as it
				// is in doAppAuthSync.
				Log.e("snap_app返回的数据", s);
				SnapApplication.getApplication().setPingAnLogin(1);
				SnapApplication.getApplication().setPingAnLoginTime(
						PingAnUtils.getTimeStamp()); // 设置登录时间
			}
		} catch (Exception ex) {
			// Any failure, including bad JSON or a network error, is printed and swallowed.
			ex.printStackTrace();
		}
	}

	/**
	 * 先进入main调用app登陆验证接口进行登陆验证
	 */
	// App同步登陆认证
	public static boolean doAppAuthSync(String appid, String appurl) {
		boolean rtn = false;
		try {
			AsyncHttpClient client = SnapHttpClient.getClient();
			RequestParams params = new RequestParams();
			params.put("appId", appid);
			Log.e("请求snap_main: ", UrlConstant.getMainUrls()
					+ "app/login");
			// getSync returns the body directly, so the call waits for the reply; pinganLogin runs
			// it on a worker thread.
			String s = client.getSync(UrlConstant.getMainUrls() + "app/login", params);
			Log.e("返回的snap_main数据: ", s);
			JSONObject rtnJson = new JSONObject(s);
			if (NMafStringUtils.equals(
					MyJsonUtils.getString(rtnJson, "code"), "0")) {
				JSONObject dataJson = rtnJson.getJSONObject("data");
				String token = MyJsonUtils.getString(dataJson, "token");
				RequestParams params1 = new RequestParams();
				params1.put("token", token);
				Log.e("请求的数据", "Url:" + appurl
						+ "app/login");
				String s1 = client.postSync(appurl + "app/login", params1);
				Log.e("snap_app返回的数据", s1);
				// If the second server's code is not a success, false is returned and the login
				// flag is left unset.
				if (!PingAnUtils.isNetSuccess(MyJsonUtils.getString(new JSONObject(s1), "code"))) {
					return rtn;
				}
				rtn = true;
				SnapApplication.getApplication().setPingAnLogin(1);
				SnapApplication.getApplication().setPingAnLoginTime(
						PingAnUtils.getTimeStamp()); // 设置登录时间
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		// Stays false on any exception, including a reply that is not JSON.
		return rtn;
	}

	/*
	 * 时间转换
	 */
	public static String ChangeDate(int year, int month, int day) {
		String date = "";
		String sYear = "";
		String sMonth = "";
		String sDay = "";
		sYear = String.valueOf(year);
		// Month and day are padded to two digits while the year is not, so (12, 3, 7) gives
		// "12-03-07". The month is used as given, so a zero-based month must be increased by one
		// first.
		if (month < 10) {
			sMonth = "0" + String.valueOf(month);
		} else {
			sMonth = String.valueOf(month);
		}
		if (day < 10) {
			sDay = "0" + String.valueOf(day);
		} else {
			sDay = String.valueOf(day);
		}
		date = sYear + "-" + sMonth + "-" + sDay; // 日期转换完成
		return date;
	}

	/**
	 * 当前时间
	 */
	public static String getDate() {
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
		// The zone is fixed to Asia/Shanghai so the date does not depend on the device's zone
		// setting.
		formatter.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
		// 获取当前时间
		String date = formatter.format(new Date());
		return date;
	}

}
