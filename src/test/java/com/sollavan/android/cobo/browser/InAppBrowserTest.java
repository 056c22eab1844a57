/*
 * Follows the signed-in user from the home drawer into the in-app browser. It checks that the
 * story site's login cookie is set for the loaded page, that the address and title bars track page
 * loads, and that back, forward and close act on the web view. Robolectric's ShadowWebView loads
 * nothing itself, so the test fires page-load callbacks and pushes history entries by hand.
 */
package com.sollavan.android.cobo.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.sollavan.android.cobo.AppTest;
import com.sollavan.android.cobo.R;
import com.sollavan.android.cobo.activity.HomeTabbedActivity;
import com.sollavan.android.cobo.activity.InAppBrowserActivity;
import com.sollavan.android.cobo.application.CoboApp;
import com.sollavan.android.cobo.util.CookieUtil;

import org.junit.Test;
import org.robolectric.shadows.ShadowWebView;

public class InAppBrowserTest extends AppTest {

    @Test
    public void theSalonOpensSignedInToTheStorySite() throws Exception {
        signIn("ann@example.com", "Ann");
        HomeTabbedActivity home = launch(HomeTabbedActivity.class, null);
        // A one-element array lets the callback lambda set a flag the test can poll; a plain local
        // could not be assigned from inside it.
        boolean[] cookie = {false};
        // what signing in leaves: the story site's cookie
        CookieUtil.getWordpressCookie("ann@example.com", "secret1", home, () -> cookie[0] = true);
        await(() -> cookie[0]);
        ((ListView) home.findViewById(R.id.left_drawer_upper_list_view)).performItemClick(null, 2, 2);
        InAppBrowserActivity browser = follow(home, InAppBrowserActivity.class);
        WebView web = (WebView) browser.findViewById(R.id.wv_in_app_browser);
        ShadowWebView page = shadowOf(web);
        // The last URL the shadow recorded is taken as the salon address and reused for the
        // cookie, address-bar and history checks.
        String salon = page.getLastLoadedUrl();
        assertTrue(CookieManager.getInstance().getCookie(salon).startsWith("wordpress_logged_in="));
        assertEquals(salon, ((TextView) browser.findViewById(R.id.tv_in_app_browser_url)).getText().toString());
        // a link tapped on the page: the page loads and finishes
        page.performSuccessfulPageLoadClientCallbacks();
        String link = CoboApp.WORDPRESS_SERVER_URL + "/about/";
        // Calling the client's shouldOverrideUrlLoading directly acts as a tapped link. The test
        // then waits until the address bar shows that link.
        page.getWebViewClient().shouldOverrideUrlLoading(web, link);
        await(() -> ((TextView) browser.findViewById(R.id.tv_in_app_browser_url)).getText().toString().equals(link));
        assertEquals(web.getTitle(), ((TextView) browser.findViewById(R.id.tv_in_app_browser_title)).getText().toString());
        // the two pages in the web view's history (Robolectric's WebView keeps none itself)
        page.pushEntryToHistory(salon);
        page.pushEntryToHistory(link);
        // Back and forward are checked against web.getUrl, which follows the two entries pushed
        // just above.
        browser.findViewById(R.id.ib_in_app_browser_backward).performClick();
        assertEquals(salon, web.getUrl());
        browser.findViewById(R.id.ib_in_app_browser_forward).performClick();
        assertEquals(link, web.getUrl());
        browser.findViewById(R.id.ib_in_app_browser_close).performClick();
        assertTrue(browser.isFinishing());
    }
}
