/*
 * Shows a web page in a WebView with JavaScript and DOM storage turned on, loading the address
 * from UrlConstant.getOhwYaaUrl. Every link the page follows is loaded into the same view.
 */
package com.neusoft.snap.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.neusoft.nmaf.im.constant.UrlConstant;
import com.neusoft.snap.R;

/**
 * The community page of the work tab, shown in a web view; links open inside it.
 */
public class CommunityFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_community, container, false);
        WebView webView = (WebView) view.findViewById(R.id.community_webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // Returning true after loadUrl keeps navigation inside this view instead of handing the
        // link to another app.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });
        webView.loadUrl(UrlConstant.getOhwYaaUrl());
        return view;
    }
}
