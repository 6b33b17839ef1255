/*
 * Shows a web page in an embedded WebView inside a fragment, taking the page address and the title
 * bar text from the fragment's arguments. onCreateView inflates the layout, shows a loading
 * indicator, and configures the view and its clients in initView before loading the address. A
 * page finishing hides the indicator. Before loading, cookies from the app's cookie store whose
 * path equals the IM cookie path are copied into the WebView's cookie manager for the target
 * address. The title bar's left control broadcasts an event and closes the host activity.
 */
package com.neusoft.snap.fragments;

import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.neusoft.libuicustom.SnapTitleBar;
import com.neusoft.nmaf.base.NmafBaseFragment;
import com.neusoft.nmaf.im.constant.UrlConstant;
import com.neusoft.nmaf.im.ui.event.UIEvent;
import com.neusoft.nmaf.im.ui.event.UIEventManager;
import com.neusoft.nmaf.im.ui.event.UIEventType;
import com.neusoft.snap.R;
import com.neusoft.snap.SnapApplication;
import com.neusoft.snap.utils.SnapCookieStore;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.cookie.Cookie;

/**
 * 添加到应用的H5应用。
 *
 */
public class AddH5AppFragment extends NmafBaseFragment {
    private View view;
    private WebView mWebView;
    private WebSettings mWebSettings;

    /**
     * Reads the "url" argument on each call, so the fragment must have an arguments bundle before
     * onCreateView runs.
     */
    String getUrl(){
        String url = getArguments().getString("url");
        return url;
    }
    String getTitle(){
        String title = getArguments().getString("title");
        return title;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The view field is set here because initView looks up the title bar and WebView through
        // it.
        view = inflater.inflate(R.layout.add_h5_app, null);
        showLoading();
        initView();
        // initView runs first so the client and cookies are in place before the first request.
        mWebView.loadUrl(getUrl());
        return view;
    }

    private void initView() {
        SnapTitleBar snapTitleBar = (SnapTitleBar) view.findViewById(R.id.title_bar);
        snapTitleBar.setLeftLayoutClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Broadcast before finish so listeners learn of the return from this page.
                UIEvent event = new UIEvent(UIEventType.ReturnFromH5Center);
                UIEventManager.getInstance().broadcast(event);
                getActivity().finish();
            }
        });
        snapTitleBar.setTitle(getTitle());

        mWebView =  (WebView) view.findViewById(R.id.webview);
        mWebSettings = mWebView.getSettings();
        mWebSettings.setJavaScriptEnabled(true);
        mWebSettings.setAppCacheEnabled(true);
        mWebSettings.setSupportZoom(true);
        // setDisplayZoomControls exists only from API 11, and the strict comparison applies it
        // from API 12 onward.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
            mWebSettings.setDisplayZoomControls(true);
        }
        mWebSettings.setDomStorageEnabled(true);

        mWebView.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int progress) {
            }
        });

        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                hideLoading();
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Any SSL error cancels the load instead of proceeding.
                handler.cancel();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every link is loaded in this same WebView rather than handed to another app, and
                // returning true marks it handled.
                view.loadUrl(url);
                return true;
            }

        });


        //通过cookieStore设置cookies
        SnapCookieStore cookieStore = new SnapCookieStore(SnapApplication.getApplication());
        List<Cookie> rtn = new ArrayList<Cookie>();
        List<Cookie> allCookies = cookieStore.getCookies();
        String imCookiePath = UrlConstant.getImCookiePath();
        Log.d("snap_im", "imCookiePath:" + imCookiePath);
        for (Cookie c: allCookies) {
            // Only exact path matches are kept: a cookie whose path equals imCookiePath is copied,
            // but one with a longer sub-path is not.
            if (imCookiePath.equals(c.getPath())) {
                rtn.add(c);
                Log.d("snap_im", "websocket_cookie:" + c.getName());
            }
        }
        String toUrl = getUrl();
        CookieSyncManager.createInstance(getActivity());
        CookieManager cookieManager = CookieManager.getInstance();
        for (Cookie cookie : rtn) {
            // Only name, value and domain are passed, so path, expiry and the secure flag are not
            // carried over.
            String cookieString = cookie.getName() + "=" + cookie.getValue() + "; domain=" + cookie.getDomain();
            cookieManager.setCookie(toUrl, cookieString);
            Log.d("snap_im", "websocket_cookie_set:" + cookie.getName() + "; domain=" + cookie.getDomain());
        }
        // Flushes the set cookies through the legacy sync manager, which relies on the
        // createInstance call above having run first.
        CookieSyncManager.getInstance().sync();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
