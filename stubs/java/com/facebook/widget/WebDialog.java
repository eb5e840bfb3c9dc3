// Stand-in for the Facebook SDK's WebDialog: a small on-device dialog in place of Facebook's web page. OK completes
// with values of its own making (an access token for "oauth", a request id otherwise); Cancel or Back reports a
// FacebookOperationCanceledException.
package com.facebook.widget;

import java.util.UUID;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;

public class WebDialog extends AlertDialog {
	private OnCompleteListener listener;

	public interface OnCompleteListener {
		void onComplete(Bundle values, FacebookException error);
	}

	public WebDialog(Context context, final String action, Bundle params, OnCompleteListener listener) {
		super(context);
		this.listener = listener;
		setTitle("Facebook");
		setMessage(action + (params.containsKey("message") ? ": " + params.getString("message") : ""));
		setButton(BUTTON_POSITIVE, context.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Bundle values = new Bundle();
				values.putString("oauth".equals(action) ? "access_token" : "request", UUID.randomUUID().toString());
				complete(values, null);
			}
		});
		setButton(BUTTON_NEGATIVE, context.getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				cancel();
			}
		});
		setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				complete(null, new FacebookOperationCanceledException("User canceled the dialog"));
			}
		});
	}

	public void setOnCompleteListener(OnCompleteListener listener) {
		this.listener = listener;
	}

	private void complete(Bundle values, FacebookException error) {
		if (listener != null) {
			listener.onComplete(values, error);
		}
	}

	public static class Builder {
		private final Context context;
		private final String action;
		private final Bundle params;
		private OnCompleteListener listener;

		/**
		 * The session argument is ignored here. The SDK's Builder takes the app id and access
		 * token from it, while the stub's dialog makes up its own values.
		 */
		public Builder(Context context, Session session, String action, Bundle params) {
			this.context = context;
			this.action = action;
			this.params = params;
		}

		public Builder setOnCompleteListener(OnCompleteListener listener) {
			this.listener = listener;
			return this;
		}

		public WebDialog build() {
			return new WebDialog(context, action, params, listener);
		}
	}

	public static class RequestsDialogBuilder extends Builder {
		public RequestsDialogBuilder(Context context, Session session, Bundle params) {
			super(context, session, "apprequests", params);
		}
	}
}
