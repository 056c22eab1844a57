package com.sollavan.android.cobo.util;

import android.content.Context;
import android.provider.Settings;

/**
 * The device's id, sent with sign-in and sign-up.
 */
public class DeviceID {
    public static Context context;

    public static String getID() {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
