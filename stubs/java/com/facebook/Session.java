// Stand-in for the Facebook SDK's Session: signs in through the WebDialog stand-in, which issues a token of its own
// making; token and permissions are cached on the device (SharedPreferences); state changes reach the callbacks.
package com.facebook;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.facebook.widget.WebDialog;

public class Session {
	private static Session activeSession;

	private final SharedPreferences cache;
	private final List<StatusCallback> callbacks = new ArrayList<StatusCallback>();
	private final List<String> permissions = new ArrayList<String>();
	private SessionState state;
	private String accessToken;

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static class Builder {
		private final Context context;

		public Builder(Context context) {
			this.context = context;
		}

		/**
		 * The application id is dropped in this stub, whereas the SDK's Builder keeps it for the
		 * session it builds.
		 */
		public Builder setApplicationId(String applicationId) {
			return this;
		}

		public Session build() {
			return new Session(context);
		}
	}

	public static class OpenRequest {
		private final Activity activity;
		private List<String> permissions = new ArrayList<String>();

		public OpenRequest(Activity activity) {
			this.activity = activity;
		}

		public OpenRequest setPermissions(List<String> permissions) {
			this.permissions = permissions;
			return this;
		}
	}

	public static class NewPermissionsRequest {
		private final Activity activity;
		private final List<String> permissions;

		public NewPermissionsRequest(Activity activity, List<String> permissions) {
			this.activity = activity;
			this.permissions = permissions;
		}
	}

	private Session(Context context) {
		cache = context.getApplicationContext().getSharedPreferences("com.facebook.Session", Context.MODE_PRIVATE);
	}

	public static Session getActiveSession() {
		return activeSession;
	}

	public static void setActiveSession(Session session) {
		activeSession = session;
	}

	public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
		Session session = new Session(activity);
		session.addCallback(callback);
		setActiveSession(session);
		if (!session.openFromCache() && allowLoginUI) {
			session.openForRead(new OpenRequest(activity));
		}
		return session;
	}

	public static Session openActiveSessionFromCache(Context context) {
		Session session = new Session(context);
		if (!session.openFromCache()) {
			return null;
		}
		setActiveSession(session);
		return session;
	}

	/**
	 * Unlike the SDK, which refuses to open a session that is already open, the stub starts a new
	 * dialog sign-in each time. On OK it replaces the token and adds the requested permissions to
	 * those already held.
	 */
	public void openForRead(OpenRequest request) {
		signIn(request.activity, request.permissions);
	}

	public void openForPublish(OpenRequest request) {
		signIn(request.activity, request.permissions);
	}

	/**
	 * The SDK refuses a permissions request on a session that is not open. The stub instead runs
	 * the same dialog sign-in whatever the state.
	 */
	public void requestNewReadPermissions(NewPermissionsRequest request) {
		signIn(request.activity, request.permissions);
	}

	public void requestNewPublishPermissions(NewPermissionsRequest request) {
		signIn(request.activity, request.permissions);
	}

	public void addCallback(StatusCallback callback) {
		callbacks.add(callback);
	}

	public void removeCallback(StatusCallback callback) {
		callbacks.remove(callback);
	}

	public boolean isOpened() {
		return state == SessionState.OPENED || state == SessionState.OPENED_TOKEN_UPDATED;
	}

	public boolean isClosed() {
		return state == SessionState.CLOSED || state == SessionState.CLOSED_LOGIN_FAILED;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public List<String> getPermissions() {
		return permissions;
	}

	// Sign-in happens in a dialog, never in another activity, so no result belongs to the stand-in.
	public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		return false;
	}

	public void closeAndClearTokenInformation() {
		cache.edit().clear().commit();
		accessToken = null;
		permissions.clear();
		changeState(SessionState.CLOSED, null);
	}

	private boolean openFromCache() {
		accessToken = cache.getString("token", null);
		if (accessToken == null) {
			return false;
		}
		permissions.addAll(Arrays.asList(TextUtils.split(cache.getString("permissions", ""), ",")));
		changeState(SessionState.OPENED, null);
		return true;
	}

	private void signIn(Activity activity, final List<String> requested) {
		Bundle params = new Bundle();
		params.putString("message", TextUtils.join(", ", requested));
		new WebDialog(activity, "oauth", params, new WebDialog.OnCompleteListener() {
			public void onComplete(Bundle values, FacebookException error) {
				if (error != null) {
					changeState(isOpened() ? state : SessionState.CLOSED_LOGIN_FAILED, error);
					return;
				}
				SessionState next = isOpened() ? SessionState.OPENED_TOKEN_UPDATED : SessionState.OPENED;
				accessToken = values.getString("access_token");
				for (String permission : requested) {
					if (!permissions.contains(permission)) {
						permissions.add(permission);
					}
				}
				cache.edit().putString("token", accessToken)
						.putString("permissions", TextUtils.join(",", permissions)).commit();
				changeState(next, null);
			}
		}).show();
	}

	private void changeState(final SessionState newState, final Exception exception) {
		state = newState;
		final List<StatusCallback> listeners = new ArrayList<StatusCallback>(callbacks);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				for (StatusCallback callback : listeners) {
					callback.call(Session.this, newState, exception);
				}
			}
		});
	}
}
