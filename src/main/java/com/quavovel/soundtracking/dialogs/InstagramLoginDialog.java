/*
 * Runs Instagram's browser-based OAuth token flow in a WebView inside a dialog. onCreateDialog
 * clears cookies, configures the WebView and loads the authorize page. InstagramWebViewClient
 * inspects each page as it starts loading. When the redirect address is reached, it takes the
 * token that follows the access-token prefix, saves it with Persist, hands it to the caller's
 * listener and dismisses the dialog. A redirect without a token reports failure instead, and
 * showContent swaps the loading view and the WebView while pages load.
 */
package com.quavovel.soundtracking.dialogs;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.quavovel.soundtracking.R;
import com.quavovel.soundtracking.io.Persist;
import com.quavovel.soundtracking.util.InstagramUtils;
import com.quavovel.soundtracking.util.Logger;

public class InstagramLoginDialog extends DialogFragment {
	private WebView								mWebView;
	private View								mLoadingView;
	private Context								mContext;
	/**
	 * response_type=token makes the service return the token in the fragment of the redirect URL,
	 * which onPageStarted reads.
	 */
	private String								LOGIN_URL							= "https://instagram.com/oauth/authorize/?"
																							+ "client_id=YOUR_INSTAGRAM_CLIENT_ID&"
																							+ "redirect_uri=http://www.redirect.example&"
																							+ "response_type=token";
	static final String							TAG									= "InstagramLoginDialog";
	private InstagramUtils.InstagramLoginListener	mActivityInstagramListener;
	/**
	 * Must equal the redirect_uri in LOGIN_URL, because redirects are recognised by this prefix.
	 */
	public static final String					REDIRECT_URL				= "http://www.redirect.example";

	/**
	 * The context and the listener are held only in fields, not in arguments.
	 */
	public InstagramLoginDialog(Context context, InstagramUtils.InstagramLoginListener ill) {
		this.mContext = context;
		this.mActivityInstagramListener = ill;
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		CookieSyncManager.createInstance(mContext);
		CookieManager cookieManager = CookieManager.getInstance();
		// Removing every cookie discards any stored session, so the login form is shown each time.
		cookieManager.removeAllCookie();
		Dialog dialog = new Dialog(mContext);
		LayoutInflater inflater = (LayoutInflater) this.mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		dialog.setTitle(mContext.getResources().getString(R.string.login_instagram));
		View layout = inflater.inflate(R.layout.dialog_webview, null, false);
		mWebView = (WebView) layout.findViewById(R.id.webview);
		mLoadingView = layout.findViewById(R.id.loading_view);

		final InstagramWebViewClient wvc = new InstagramWebViewClient();

		// Saves the token under "INSTAGRAM_OAUTH_TOKEN" before notifying the caller; both outcomes
		// close the dialog.
		InstagramUtils.InstagramLoginListener ill = new InstagramUtils.InstagramLoginListener() {

			@Override
			public void onInstagramLoginSuccess(String oAuthToken) {
				Persist.setString(mContext, "INSTAGRAM_OAUTH_TOKEN", oAuthToken);
				mActivityInstagramListener.onInstagramLoginSuccess(oAuthToken);
				dismiss();
			}

			@Override
			public void onInstagramLoginFail() {
				mActivityInstagramListener.onInstagramLoginFail();
				dismiss();
			}
		};
		wvc.setInstagramLoginListener(ill);
		mWebView.getSettings().setLoadWithOverviewMode(true);
		mWebView.getSettings().setUseWideViewPort(true);
		mWebView.getSettings().setUseWideViewPort(true);
		mWebView.getSettings().setSupportZoom(false);
		// The login page needs JavaScript. Caching and password saving are turned off for it.
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		mWebView.getSettings().setAppCacheEnabled(false);
		mWebView.getSettings().setSavePassword(false);
		mWebView.setInitialScale(1);
		mWebView.setWebViewClient(wvc);
		mWebView.setScrollContainer(false);
		mWebView.loadUrl(LOGIN_URL);
		dialog.setContentView(layout);
		return dialog;
	}

	private void showContent(boolean show) {

		// INVISIBLE rather than GONE keeps the WebView laid out while the loading view covers it.
		mLoadingView.setVisibility(show ? View.GONE : View.VISIBLE);
		mWebView.setVisibility(show ? View.VISIBLE : View.INVISIBLE);

	}

	private class InstagramWebViewClient extends WebViewClient {
		private InstagramUtils.InstagramLoginListener	mInstagramLoginListener;

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// For redirect URLs only the prefix is logged, so the token never reaches the log.
			Logger.i(TAG, "Instagram URL=" + (url.startsWith(REDIRECT_URL) ? REDIRECT_URL : url));
			if (url.startsWith(REDIRECT_URL)) {
				/*
				 * Here we will get the URL after the redirect call. Since we
				 * need only the token, we strip the redirect prefix from the
				 * URL to get the token.
				 */
				String tokenPrefix = REDIRECT_URL + "/#access_token=";
				// A URL of the prefix followed by "abc" yields the token "abc". A URL equal to the
				// prefix, or any other redirect, reports failure.
				if (url.startsWith(tokenPrefix) && url.length() > tokenPrefix.length()) {
					String oAuthToken = url.substring(tokenPrefix.length());
					mInstagramLoginListener.onInstagramLoginSuccess(oAuthToken);
				} else {
					mInstagramLoginListener.onInstagramLoginFail();
				}

			} else if (url.contains("/oauth/authorize/")) {
				// The authorization page is loading; show the progress view
				showContent(false);
			}
			super.onPageStarted(view, url, favicon);
		}

		public void setInstagramLoginListener(InstagramUtils.InstagramLoginListener ill) {
			this.mInstagramLoginListener = ill;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			// Every finished page shows the content, including the redirect page itself.
			showContent(true);
		}

	}
}
