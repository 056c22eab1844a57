/*
 * Shows the terms and conditions in the shared web-content screen: it sets the title, records the
 * screen view and points the page at the server's terms path.
 */
package com.sollavan.android.cobo.fragment;

import android.os.Bundle;
import android.view.View;

import com.sollavan.android.cobo.R;
import com.sollavan.android.cobo.application.CoboApp;
import com.sollavan.android.cobo.util.GoogleQA;

/**
 * Terms page
 *
 */
public class TermsFragment extends BaseWebContentFragment {

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        webView_title.setText(getString(R.string.terms_and_conditions));
        GoogleQA.getInstance().recordScreen("Terms and Conditions");
    }

    @Override
    protected String getApiEndpoint() {
        // Uses the stored language, or "en" if none is stored; for example "fr" gives SERVER_URL +
        // "/misc/terms?lang=fr".
        String lang = CoboApp.getInstance().getCoboPrefs().getString("language", "en");
        return CoboApp.SERVER_URL + "/misc/terms" + "?lang=" + lang;
    }
}
