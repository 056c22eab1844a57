package com.sollavan.android.cobo.util;

import android.content.Context;
import android.webkit.WebView;

/**
 * The story's web view, whose HTML5 videos VideoEnabledWebChromeClient shows full screen.
 */
public class VideoEnabledWebView extends WebView {

    public VideoEnabledWebView(Context context) {
        super(context);
    }
}
