/*
 * Shows a web page inside the app with its own title bar and back, forward and close buttons.
 * Before loading, it replaces the WebView's cookies with a single name=value cookie read from the
 * app preferences. It then loads the URL from the "opened_url" extra and keeps every followed link
 * inside the same WebView. After each page finishes, the title, the address and the opacity of the
 * navigation buttons are refreshed. On resume it hands itself to NeiooController, and on pause it
 * stops it.
 */
package com.sollavan.android.cobo.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;

import com.sollavan.android.cobo.R;
import com.sollavan.android.cobo.application.CoboApp;
import com.sollavan.android.cobo.neioo.NeiooController;

public class InAppBrowserActivity extends BaseActivity {
	
	private Context context;
	
	private ImageButton backwardButton, forwardButton;
	private TextView titleView, urlView;
	private WebView webView;
	
	private String url;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.in_app_browser);
		
		context = this;
		
		titleView = (TextView)findViewById(R.id.tv_in_app_browser_title);
		urlView = (TextView)findViewById(R.id.tv_in_app_browser_url);
		webView = (WebView)findViewById(R.id.wv_in_app_browser);
		
		// Set cookie for authentication
		SharedPreferences mPrefs = CoboApp.getInstance().getCoboPrefs();
		// CookieSyncManager is created before the cookie store is changed. removeAllCookie drops
		// every existing cookie, so only the stored one remains, and sync flushes it before the
		// page loads.
		CookieSyncManager.createInstance(webView.getContext());
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        cookieManager.removeAllCookie();
        String cookie_domain = mPrefs.getString("cookie_domain", "");
        String cookie_name = mPrefs.getString("cookie_name", "");
        String cookie_value = mPrefs.getString("cookie_value", "");
        cookieManager.setCookie(cookie_domain, cookie_name + "=" + cookie_value);
        CookieSyncManager.getInstance().sync();
		
		url = getIntent().getStringExtra("opened_url");
		
		// The page finishes loading later on the UI thread, after onCreate has assigned the
		// buttons that onPageFinished reads.
		loadUrl();
		
		// The title stays blank until onPageFinished supplies the page title.
		titleView.setText("");
		urlView.setText(url);
		
		backwardButton = (ImageButton)findViewById(R.id.ib_in_app_browser_backward);
		backwardButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				webView.goBack();
			}
		});
		
		forwardButton = (ImageButton)findViewById(R.id.ib_in_app_browser_forward);
		forwardButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				webView.goForward();
			}
		});
		
		ImageButton closeButton = (ImageButton)findViewById(R.id.ib_in_app_browser_close);
		closeButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}
	
	@Override
	public void onBackPressed() {
	    super.onBackPressed();
        // Fades out instead of the default exit animation. The close button reaches this same
        // path.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	private void loadUrl()
	{
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		// With LOAD_NO_CACHE, every page is fetched from the network rather than from the WebView
		// cache.
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);	
		
		webView.setWebViewClient(new CustomWebViewClient());
		
		webView.loadUrl(url);
	}
	
	private class CustomWebViewClient extends WebViewClient
	{
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			view.loadUrl(url);
			return true;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			titleView.setText(view.getTitle());
			urlView.setText(url);
			
			// Alpha 1 means history is available in that direction and 0.5 means it is not. The
			// buttons stay clickable either way.
			if (webView.canGoBack()) {
				backwardButton.setAlpha(1);
			}
			else {
				backwardButton.setAlpha((float) 0.5);
			}
			
			if (webView.canGoForward()) {
				forwardButton.setAlpha(1);
			}
			else {
				forwardButton.setAlpha((float) 0.5);
			}
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Neioo controller
		NeiooController neiooController = NeiooController.getInstance();
		// The controller is pointed at this activity while it is in the foreground.
		neiooController.setActivity(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		// Neioo controller
		NeiooController neiooController = NeiooController.getInstance();
		neiooController.setActivity(this);
		// Stopped on every pause, so it runs only while this screen is resumed.
		neiooController.stopNeioo();
	}
}
