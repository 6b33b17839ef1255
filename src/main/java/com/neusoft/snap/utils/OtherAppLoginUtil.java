/*
 * Runs a two-step sign-in handshake for another app, chosen by package name, before launching it.
 * The constructor loads the saved user name and password from private shared preferences.
 * getRedirectUrl1 sends a GET to one of two base URLs, picked by matching the package name against
 * the task or pan field; a reply code of "-2" stores the result's redirectUrl and calls
 * getRedirectUrl2. That method POSTs the credentials, and a reply code of "0" yields a second
 * redirectUrl, which goes with the credentials into a map handed to PackageUtil to start the
 * target app. Callbacks write the shared code and URL fields, so overlapping calls on one instance
 * would share them.
 */
package com.neusoft.snap.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Toast;

import com.neusoft.nmaf.network.http.JsonHttpResponseHandler;
import com.neusoft.nmaf.network.http.RequestParams;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class OtherAppLoginUtil {
	
	public String snap = "com.neusoft.snap";
	public String pan = "com.neusoft.snappan";
	public String task = "com.neusoft.snaptask";
	
	private SharedPreferences sp;
	private final Context context;
	private String userName;
	private String password;
	private String packageName;
	private String redirectUrl1 = null;
	private String redirectUrl2 = null;
	/**
	 * Overwritten by every reply; it holds "-1" only until the first response arrives.
	 */
	private String code = "-1";
	
	/**
	 * When false, getRedirectUrl2 attaches username and password; otherwise the POST carries no
	 * parameters.
	 */
	private boolean loginFlag = false;
	
	public OtherAppLoginUtil (Context context,String packageName){
		this.context = context;
		sp = context.getSharedPreferences("neusoft-login", Context.MODE_PRIVATE);			
		// An empty string when nothing is stored, so the requests still send the keys with empty
		// values.
		userName = sp.getString("usernamenow", "");
		password = sp.getString("passwordnow", "");			
		this.packageName = packageName;
		
	}
	/**
	 * 获取接口1地址
	 * 
	 */
	public void getRedirectUrl1 () {
		// Any other package name, including the snap field, sends no request at all.
		if(task.equals(packageName)){
			SnapHttpClient.getIntent(SnapHttpClient.BASE_URL3, new JsonHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, JSONObject response) {
					super.onSuccess(statusCode, response);
					try {
						code = response.getString("code");
						if ("-2".equals(code)) {//code为-2时需登录验证
							redirectUrl1 = response.getJSONObject("result").getString("redirectUrl");
							// The POST in getRedirectUrl2 targets the redirectUrl1 field that was
							// just assigned.
							getRedirectUrl2(context, redirectUrl1, userName, password);
						} 
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				
				@Override
				public void onFailure(Throwable error, String content) {
					// A network failure only shows a toast and does not retry.
					Toast.makeText(context, "授权失败", Toast.LENGTH_LONG).show();
				}

				@Override
				public void onFinish() {	
				}
			});
		}else if(pan.equals(packageName)){
			SnapHttpClient.getIntent(SnapHttpClient.BASE_URL4, new JsonHttpResponseHandler() {
				
				@Override
				public void onSuccess(int statusCode, JSONObject response) {
					super.onSuccess(statusCode, response);
					try {
						code = response.getString("code");
						if ("-2".equals(code)) {//code为-2时需登录验证
							redirectUrl1 = response.getJSONObject("result").getString("redirectUrl");
							getRedirectUrl2(context, redirectUrl1, userName, password);
						} 
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				
				@Override
				public void onFailure(Throwable error, String content) {
					Toast.makeText(context, "授权失败", Toast.LENGTH_LONG).show();
				}

				@Override
				public void onFinish() {
					
				}
			});
		}
		
	}

	private void getRedirectUrl2(final Context context,final String url,final String myUserName, final String myPassword) {
		// Filled only on a "0" reply, then handed to PackageUtil as launch data for the target
		// app.
		final Map<String,String> map = new HashMap<String, String>();
		RequestParams params = null;
		if(!loginFlag){
			params = new RequestParams();
			params.put("username", myUserName);
			params.put("password", myPassword);			
		}
			
		SnapHttpClient.postIntent(context,redirectUrl1, params, new JsonHttpResponseHandler(){
			
			@Override
			public void onSuccess(int statusCode, JSONObject response) {
				super.onSuccess(statusCode, response);
				try {
					code = response.getString("code");
					// "0" means authorized; its redirectUrl is the one forwarded to the launched
					// app.
					if ("0".equals(code)) {
						redirectUrl2 = response.getJSONObject("result").getString("redirectUrl");
						map.put("redirectUrl", redirectUrl2);
						map.put("username", userName);
						map.put("password", password);
						PackageUtil.startAppByPackageName(context, packageName,map);
					} else if (loginFlag) {//code不为0时重新登录并请求接口1
						// Resetting the flag first makes the retry attach credentials, and a
						// second non-zero code then reaches the toast instead of looping.
						loginFlag = false;
						getRedirectUrl2(context, redirectUrl1, userName, password);
					} else {
						Toast.makeText(context, "授权失败", Toast.LENGTH_LONG).show();
					}
				} catch (JSONException e) {
					// A malformed reply is only logged, so the user gets no toast.
					e.printStackTrace();
				}
			}
			@Override
			public void onFailure(Throwable error, String content) {
				Toast.makeText(context, "授权失败", Toast.LENGTH_LONG).show();
			}
			@Override
			public void onFinish() {
				
			}
						
			});
	}

}
