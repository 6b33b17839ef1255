/*
 * Hosts a WebView that either loads the URL given in the "url" argument or, when that argument is
 * "feedback", first requests a signed token from the feedback service and then loads its page with
 * that token. Before any load, initView sets up the WebView (JavaScript, app cache, DOM storage,
 * zoom) and copies into its CookieManager the stored cookies whose path equals the main cookie
 * path and whose domain matches the target host. A loading indicator shown at creation is hidden
 * when a page finishes or the token request fails.
 */
package com.neusoft.snap.fragments;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.neusoft.nmaf.base.NmafBaseFragment;
import com.neusoft.nmaf.im.UserProfileManager;
import com.neusoft.nmaf.im.constant.UrlConstant;
import com.neusoft.nmaf.network.http.JsonHttpResponseHandler;
import com.neusoft.nmaf.network.http.RequestParams;
import com.neusoft.snap.R;
import com.neusoft.snap.SnapApplication;
import com.neusoft.snap.utils.CommonUtils;
import com.neusoft.snap.utils.SnapCookieStore;
import com.neusoft.snap.utils.SnapHttpClient;
import com.neusoft.snap.utils.SnapToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.cookie.Cookie;
import org.json.JSONException;
import org.json.JSONObject;

public class H5AppFragment extends NmafBaseFragment {

	private String mUrl;

	private View view;
	private WebView mWebView;
	private WebSettings mWebSettings;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Requires an arguments bundle; a missing "url" leaves mUrl null.
		mUrl = getArguments().getString("url");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		view = inflater.inflate(R.layout.h5_app, null);
		showLoading();
		initView();
		// initView runs first, so the WebView exists and cookies are set before either load
		// starts.
		if(TextUtils.equals(mUrl, "feedback")){
			loadFeedBack();
		}else{
			mWebView.loadUrl(mUrl);
		}
		return view;
	}

	private String groupId = "YOUR_FEEDBACK_GROUP_ID";

	/**
	 * Builds privateKey by joining groupId and a fixed key with "&" inside braces, then signs with
	 * the MD5 of userId + groupId + privateKey. It posts the user's id, name, groupId and sign to
	 * the token endpoint. Only a response with code "0" leads to requestFeedBack.
	 */
	private void loadFeedBack() {
		String userId = UserProfileManager.getInstance().getCurrentUserId();
		String userName = UserProfileManager.getInstance().getCurrentUserInfo()
				.getUserName();

		String privateKey = "{" + groupId + "&" + "YOUR_FEEDBACK_KEY" + "}";
		String sign = CommonUtils.string2MD5(userId + groupId + privateKey);
		RequestParams params = new RequestParams();
		params.put("userId", userId);
		params.put("userName", userName);
		params.put("groupId", groupId);
		params.put("sign", sign);
		// The email is derived from the user id, not read from the profile.
		params.put("email", userId + "@corp.example");
		SnapHttpClient.postDirect(UrlConstant.getOhwYaaUrl() + "rest/user/app/token", params,
				new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(JSONObject response) {
						try {
							String code = (String) response.get("code");
							// Only code "0" yields a token and loads the page. Other codes hide
							// the loading indicator and show an error.
							if (TextUtils.equals("0",
									code)) {
								String token = (String) response
										.get("token");
								requestFeedBack(token);
							} else {
								hideLoading();
								SnapToast.showToast(getActivity(), getString(R.string.network_is_error));
							}

						} catch (JSONException e) {
							e.printStackTrace();
							hideLoading();
							SnapToast.showToast(getActivity(), getString(R.string.network_is_error));
						}
					}

					@Override
					public void onFailure(Throwable error, String content) {
						hideLoading();
						SnapToast.showToast(getActivity(), getString(R.string.network_is_error));
					};

				});

	}

	/**
	 * The page path is built from groupId, and the token travels in the urlToken query parameter.
	 */
	private void requestFeedBack(String token) {
		mWebView.loadUrl(UrlConstant.getOhwYaaUrl()
				+ groupId + "/home/index?" + "urlToken=" + token);

	}

	public void onDestroy() {
		super.onDestroy();
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void initView() {

		View btnHome = view.findViewById(R.id.btnHome);
		btnHome.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				getActivity().finish();
			}
		});

		mWebView = (WebView) view.findViewById(R.id.webview);
		mWebSettings = mWebView.getSettings();

		// If you want Javascript
		mWebSettings.setJavaScriptEnabled(true);

		// If you want HTML5 cache
		mWebSettings.setAppCacheEnabled(true);

		mWebSettings.setSupportZoom(true);
		
		// setDisplayZoomControls is available only from API 11 (HONEYCOMB) on.
		if(Build.VERSION.SDK_INT >Build.VERSION_CODES.HONEYCOMB  ){
			mWebSettings.setDisplayZoomControls(true);
		}
		
		// for Local storage
		mWebSettings.setDomStorageEnabled(true);

		mWebView.setWebChromeClient(new WebChromeClient() {

			@Override
			public void onProgressChanged(WebView view, int newProgress) {
			}
		});

		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				hideLoading();
			}

			@Override
			public void onReceivedSslError(WebView view,
					SslErrorHandler handler, SslError error) {
				// Any certificate error cancels the load instead of continuing it.
				handler.cancel();
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Every link is loaded inside this WebView instead of being handed to another app.
				view.loadUrl(url);
				return true;
			}
		});
		
		// Downloads are passed to an ACTION_VIEW intent, so another app handles the file.
		mWebView.setDownloadListener(new MyWebViewDownLoadListener());
		
		SnapCookieStore cookieStore = new SnapCookieStore(SnapApplication.getApplication());

		List<Cookie> allCookies = cookieStore
				.getCookies();

		// only the cookies on the main cookie path are passed to the WebView
		List<Cookie> rtn = new ArrayList<Cookie>();
		String mainCookiePath = UrlConstant.getMainCookiePath();

		Log.d("snap_im", "imCookiePath:" + mainCookiePath);
		for (Cookie c : allCookies) {
			if (mainCookiePath.equals(c.getPath())) {
				rtn.add(c);
				Log.d("snap_im", "websocket_cookie:" + c.getName());
			}
		}

		// createInstance must precede the getInstance().sync() call below.
		CookieSyncManager.createInstance(getActivity());
		CookieManager cookieManager = CookieManager.getInstance();
		for (Cookie cookie : rtn) {
			// Skips cookies whose domain does not cover the target host. In the feedback case mUrl
			// is "feedback", which has no host, so no cookie is copied.
			if (!hostMatchesDomain(mUrl, cookie.getDomain())) {
				continue;
			}
			String cookieString = cookie.getName() + "="
					+ cookie.getValue() + "; domain=" + cookie.getDomain();
			cookieManager.setCookie(mUrl, cookieString);
			Log.d("snap_im", "websocket_cookie_set:" + cookie.getName());
		}
		CookieSyncManager.getInstance().sync();

	}

	private static boolean hostMatchesDomain(String url, String domain) {
		if (url == null || TextUtils.isEmpty(domain)) {
			return false;
		}
		String host = Uri.parse(url).getHost();
		if (TextUtils.isEmpty(host)) {
			return false;
		}
		host = host.toLowerCase(Locale.US);
		String d = domain.toLowerCase(Locale.US);
		if (d.startsWith(".")) {
			d = d.substring(1);
		}
		return d.length() > 0 && (host.equals(d) || host.endsWith("." + d));
	}

	private class MyWebViewDownLoadListener implements DownloadListener {
		@Override
		public void onDownloadStart(String url, String userAgent,
				String contentDisposition, String mimetype, long contentLength) {
	        Uri uri = Uri.parse(url);  
	        Intent intent = new Intent(Intent.ACTION_VIEW, uri);  
	        startActivity(intent); 
		}
	}
}
