package com.aviary.android.feather.sdk.internal.utils;

import android.text.TextUtils;

import java.util.Collection;

/**
 * Stand-in for the Aviary SDK's StringUtils: join as TextUtils.join.
 */
public class StringUtils {

    public static String join(Collection<String> items, String separator) {
        return TextUtils.join(separator, items);
    }
}
