/*
 * Hands work over to the Instagram app. It can check whether the app is installed through STUtils,
 * and it can share an image file through an explicit send intent. It also provides a shared click
 * listener whose dialog offers to open the app's store listing. A login callback interface is
 * declared for callers to implement.
 */
package com.quavovel.soundtracking.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import com.quavovel.soundtracking.R;

import java.io.File;

/**
 * A class for Instagram helpers and utilities. Useful for generating Intents to open the Instagram
 * App.
 */
public class InstagramUtils {

	/**
	 * The same package name is used for the install check, the explicit target component and the
	 * store link.
	 */
	public static final String PKG_INSTAGRAM = "com.instagram.android";

	public static boolean isInstagramInstalled(Context ctx) {
		return STUtils.isAppInstalled(ctx, PKG_INSTAGRAM);
	}

	/**
	 * Starts Instagram via an Intent, sharing the image at the given path.
	 */
	public static void startInstagram(Context ctx, String imageUri) {
		// imageUri is treated as a file path and wrapped in a file Uri. Because setClassName
		// targets one activity directly, no app chooser is shown.
		Toast.makeText(ctx, ctx.getString(R.string.opening_instagram), Toast.LENGTH_SHORT).show();

		Intent share = new Intent(Intent.ACTION_SEND);
		share.setType("image/jpeg");
		share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(imageUri)));
		share.setClassName(PKG_INSTAGRAM, "com.instagram.android.activity.MainTabActivity");
		ctx.startActivity(share);
	}

	/** Click Listener that opens a dialog offering to install Instagram */
	public static View.OnClickListener oclInstagramInstallDialog = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The context is final so that the nested button listeners can use it for the toast
			// and the store intent.
			final Context ctx = v.getContext();
			AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
			builder.setTitle(ctx.getString(R.string.install_instagram));
			builder.setMessage(ctx.getString(R.string.you_need_the_instagram_app));
			builder.setPositiveButton(ctx.getString(android.R.string.yes), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Toast.makeText(ctx, R.string.launching_play_store, Toast.LENGTH_SHORT).show();
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.setData(Uri.parse("market://details?id=" + PKG_INSTAGRAM));
					ctx.startActivity(intent);
					dialog.dismiss();
				}
			});
			builder.setNegativeButton(ctx.getString(android.R.string.no), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			builder.show();
		}
	};

	/**
	 * Only declared here; implementers receive a token on success or a bare failure call.
	 */
	public static interface InstagramLoginListener {
		public void onInstagramLoginSuccess(String token);
		public void onInstagramLoginFail();
	}

}
