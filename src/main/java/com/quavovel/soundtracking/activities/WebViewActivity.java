package com.quavovel.soundtracking.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.quavovel.soundtracking.R;

/**
 * Shows the page named by WEBVIEW_URL, with WINDOW_TITLE as the action-bar title when given.
 * Links open inside the same view, and back steps back through the visited pages first.
 */
public class WebViewActivity extends STActivity {
	public static final String TAG = "WebViewActivity";

	public static final String WEBVIEW_URL = "com.quavovel.soundtracking.WEBVIEW_URL";
	public static final String WINDOW_TITLE = "com.quavovel.soundtracking.WINDOW_TITLE";

	private WebView mWebView;
	private View mLoadingView;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		stopProgress();
		setContentView(R.layout.dialog_webview);

		mWebView = (WebView) findViewById(R.id.webview);
		mLoadingView = findViewById(R.id.loading_view);

		if (getIntent().hasExtra(WINDOW_TITLE)) {
			getSupportActionBar().setTitle(getIntent().getStringExtra(WINDOW_TITLE));
		}

		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				mLoadingView.setVisibility(View.GONE);
				super.onPageFinished(view, url);
			}
		});
		mWebView.loadUrl(getIntent().getStringExtra(WEBVIEW_URL));

		initViewUtils();
	}

	/**
	 * A page opened from the what's-new notification has no screen of the app below it, so leaving
	 * it opens the tabs.
	 */
	@Override
	public void onBackPressed() {
		if (mWebView.canGoBack()) {
			mWebView.goBack();
		} else {
			if (getIntent().hasExtra("com.quavovel.soundtracking.CAME_FROM_NOTIFICATION")) {
				startActivity(new Intent(this, TabsActivity.class));
			}
			super.onBackPressed();
		}
	}
}
