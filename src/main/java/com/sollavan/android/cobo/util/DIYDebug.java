package com.sollavan.android.cobo.util;

import android.util.Log;

/**
 * Debug log lines under one tag.
 */
public class DIYDebug {

    private static final String TAG = "DIYDebug";

    public static void log(String message) {
        Log.d(TAG, message);
    }
}
