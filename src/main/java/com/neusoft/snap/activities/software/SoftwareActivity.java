/*
 * Shows a web page from the app's server inside a WebView, opened for the current user. The URL is
 * the server root plus a fixed page path, with the user's id and a token added as query
 * parameters. The WebView keeps all link navigation in place, hides the loading overlay when a
 * page finishes, and refuses pages with certificate errors.
 */
package com.neusoft.snap.activities.software;

import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.neusoft.nmaf.im.constant.UrlConstant;
import com.neusoft.nmaf.base.NmafFragmentActivity;
import com.neusoft.nmaf.im.UserProfileManager;
import com.neusoft.snap.R;

public class SoftwareActivity extends NmafFragmentActivity {

    private WebView mWebView;
    private WebSettings mWebSettings;
    private RelativeLayout progressBar;

    /**
     * Completed by appending the user id and then url2, which adds the token parameter.
     */
    String url1 = UrlConstant.getServerRoot() + "mobile/spd_mobile/webapp/html/index/index.html?userid=";
    String url2 = "&token=YOUR_TOKEN";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.community);
        initView();
        goToSoftware();
    }

    private void initView() {
        mWebView = (WebView) findViewById(R.id.webview);
        progressBar = (RelativeLayout) findViewById(R.id.progress_bar);
        mWebSettings = mWebView.getSettings();
        mWebSettings.setJavaScriptEnabled(true);
        mWebSettings.setAppCacheEnabled(true);
        mWebSettings.setSupportZoom(true);
        // setDisplayZoomControls is only called on versions above HONEYCOMB.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
            mWebSettings.setDisplayZoomControls(true);
        }
        mWebSettings.setDomStorageEnabled(true);
        mWebView.setWebChromeClient(new WebChromeClient() {
            // WebView reports progress from 0 to 100, while Activity.setProgress takes 0 to 10000,
            // hence the factor of 100: 50 becomes 5000.
            public void onProgressChanged(WebView view, int newProgress) {
                //设置进度值
                getActivity().setProgress(newProgress * 100);
            }
        });
        mWebView.setWebViewClient(new WebViewClient() {

            // Only hides the overlay and never shows it again, so later page loads show no
            // overlay.
            public void onPageFinished(WebView view, String url) {
                if (progressBar != null) {
                    progressBar.setVisibility(View.INVISIBLE);
                }

            }

            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Cancelling stops the load of any page whose certificate check fails, instead of
                // going on.
                handler.cancel();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Loading the URL here and returning true keeps every link inside this WebView
                // rather than opening another app.
                view.loadUrl(url);
                return true;
            }
        });
    }

    private void goToSoftware() {
        // Needs a logged-in user; the id goes into the URL as it is, without encoding.
        String userId = UserProfileManager.getInstance().getCurrentUserInfo().getUserId().toString();
        String url = url1 + userId + url2;

        mWebView.loadUrl(url);
    }


}
