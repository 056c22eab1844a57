package com.sollavan.android.cobo.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.sollavan.android.cobo.R;

import roboguice.inject.InjectView;

/**
 * Shows one server page in a web view under a title. Subclasses give the page's full URL and set
 * the title once this class's onViewCreated has run.
 */
public abstract class BaseWebContentFragment extends BaseFragment {

    @InjectView(R.id.webView_title)
    protected TextView webView_title;

    @InjectView(R.id.webView)
    protected WebView webView;

    protected abstract String getApiEndpoint();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_web_content, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The views are injected by the super call.
        super.onViewCreated(view, savedInstanceState);
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getApiEndpoint());
    }

    @Override
    public String getTagText() {
        return getClass().getName();
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }
}
