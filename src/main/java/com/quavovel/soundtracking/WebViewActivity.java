package com.quavovel.soundtracking;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * The older generation's page screen: shows the page named by WEBVIEW_URL inside its tab group,
 * without a title bar, like the other screens of the older tabs.
 */
public class WebViewActivity extends BaseSoundTrackingActivity {
	public static final String WEBVIEW_URL = "com.quavovel.soundtracking.WEBVIEW_URL";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_webview);

		final View loading = findViewById(R.id.loading_view);
		WebView web = (WebView) findViewById(R.id.webview);
		web.getSettings().setJavaScriptEnabled(true);
		web.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				loading.setVisibility(View.GONE);
			}
		});
		web.loadUrl(getIntent().getStringExtra(WEBVIEW_URL));
	}

	@Override
	public void onResult(Intent i, int requestCode, int resultCode) {
	}
}
