/*
 * Opens the system chooser with the given text as a plain-text send intent, so the user picks the
 * receiving app.
 */
package com.sollavan.android.cobo.util;

import android.app.Activity;
import android.content.Intent;

/**
 * Sharing through the apps that take plain text.
 */
public class ShareUtil {

    public static void shareTo(Activity activity, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        // A null title leaves the chooser's default heading.
        activity.startActivity(Intent.createChooser(intent, null));
    }
}
