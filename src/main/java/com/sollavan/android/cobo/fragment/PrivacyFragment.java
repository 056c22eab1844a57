/*
 * Shows the privacy policy page in the shared web-content screen, setting its title and recording
 * a screen view.
 */
package com.sollavan.android.cobo.fragment;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import com.sollavan.android.cobo.R;
import com.sollavan.android.cobo.application.CoboApp;
import com.sollavan.android.cobo.util.GoogleQA;

public class PrivacyFragment extends BaseWebContentFragment {
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        webView_title.setText(getString(R.string.privacy_policy));
        GoogleQA.getInstance().recordScreen("Privacy Policy");
    }

    @Override
    protected String getApiEndpoint() {
        SharedPreferences preferences = CoboApp.getInstance().getCoboPrefs();
        String lang = preferences.getString("language", "en");
        // The language comes from the "language" preference and defaults to "en", so a saved "fr"
        // gives SERVER_URL + "/misc/privacy?lang=fr".
        return CoboApp.SERVER_URL + "/misc/privacy?lang=" + lang;
    }
}
