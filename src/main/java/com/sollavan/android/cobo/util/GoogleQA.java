package com.sollavan.android.cobo.util;

import android.util.Log;

/**
 * Analytics: the analytics service is not joined here, so screens and events go to the log.
 */
public class GoogleQA {
    private static final String TAG = "GoogleQA";
    private static GoogleQA sInstance;

    public static synchronized GoogleQA getInstance() {
        if (sInstance == null) {
            sInstance = new GoogleQA();
        }
        return sInstance;
    }

    public void recordScreen(String screenName) {
        Log.i(TAG, "screen: " + screenName);
    }

    public void recordEvent(String category, String action, String label) {
        Log.i(TAG, "event: " + category + " / " + action + " / " + label);
    }
}
