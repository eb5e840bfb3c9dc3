/*
 * Drives an ImageButton as a per-provider share toggle with four visual states, each pairing a
 * background resource with a click listener. The constructor builds the listeners, then picks the
 * starting state from install status or saved access plus the saved share flag. Clicks in the on
 * and off states flip the state and persist the new share flag. A click in the no-link state opens
 * SettingsActivity for a result with request code REQ_LOGIN.
 */
package com.quavovel.soundtracking.ui;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageButton;

import com.quavovel.soundtracking.activities.SettingsActivity;
import com.quavovel.soundtracking.io.Persist;
import com.quavovel.soundtracking.util.InstagramUtils;
import com.quavovel.soundtracking.util.Logger;

public class PreviewStateButton
{
	public static String TAG = "PreviewStateButton";
	public static String FROM_PREVIEW = "FROM_PREVIEW";
	public static final int REQ_LOGIN = 0;
	private String strProvider;
	private int colorAsset;
	private int greyAsset;
	private int darkGreyAsset;
	private Activity act;
	private ImageButton btnButton;
	private Boolean isFromPreview = false;

	public PreviewStateButton(Activity activity,
							  String strProvider,
							  ImageButton btnButton,
							  int colorAsset,
							  int greyAsset,
							  int darkGreyAsset,
							  Boolean isFromPreview)
	{
		act = activity;
		this.btnButton = btnButton;
		this.strProvider = strProvider;
		this.colorAsset = colorAsset;
		this.greyAsset = greyAsset;
		this.darkGreyAsset = darkGreyAsset;
		this.isFromPreview = isFromPreview;

		// Must run before any setState call, since those install oclOff, oclOn and oclNoLink;
		// otherwise the button would get null listeners.
		initListeners();

		// Instagram skips the access check and depends on the app being installed instead; other
		// providers without saved access get the no-link state.
		if (strProvider.equals("instagram")){
			if (!InstagramUtils.isInstagramInstalled(activity)){
				setStateUninstalled();
			} else {
				if (Persist.hasShare(activity, strProvider)){
					setStateOn();
				} else {
					setStateOff();
				}
			}

		} else {
			if (Persist.hasAccess(activity, strProvider)){
				Logger.v(TAG, strProvider+"has access");
				if (Persist.hasShare(activity,strProvider)){
					Logger.v(TAG, strProvider+"has share");
					setStateOn();
				} else {
					Logger.v(TAG,strProvider+"not has share");
					setStateOff();
				}
			} else {
				Logger.v(TAG,strProvider+" no access");
				setStateNoLink();
			}
		}
		Logger.v(TAG,"--------------------");
	}

	/**
	 * Uninstalled and no-link share the dark grey asset and differ only in what a click does.
	 */
	public void setStateUninstalled(){
		btnButton.setOnClickListener(InstagramUtils.oclInstagramInstallDialog);
		btnButton.setBackgroundResource(darkGreyAsset);
	}

	public void setStateOff(){
		btnButton.setOnClickListener(oclOff);
		btnButton.setBackgroundResource(greyAsset);
	}

	public void setStateOn(){
		btnButton.setOnClickListener(oclOn);
		btnButton.setBackgroundResource(colorAsset);
	}

	public void setStateNoLink(){
		btnButton.setOnClickListener(oclNoLink);
		btnButton.setBackgroundResource(darkGreyAsset);
	}

	private View.OnClickListener oclOff;
	private View.OnClickListener oclOn;
	private View.OnClickListener oclNoLink;
	public void initListeners(){
		
		// Each listener swaps the button to the opposite state first, then writes the share flag,
		// so the look changes even before the flag is saved.
		oclOff = new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				Logger.v(TAG, strProvider+" offClick");
				setStateOn();
                Persist.setShare(act, strProvider, true);
			}
		};
		
		oclOn = new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				Logger.v(TAG, strProvider+" onClick");
				setStateOff();
                Persist.setShare(act, strProvider, false);
			}
		};
		
		oclNoLink = new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				Logger.v(TAG, strProvider+" no link Click");
				Intent settings = new Intent(act, SettingsActivity.class);
				settings.setAction("ACTION_FINISH_ONLOGIN");
				// When the button was built from the preview, two boolean extras are added to the
				// settings intent.
				if (isFromPreview == true){
					settings.putExtra("HIDE_EXTRA_SETTINGS", true);
					settings.putExtra("DONT_HIDE_TITLEBAR", true);
				}
				act.startActivityForResult(settings, REQ_LOGIN);
			}
		};
	}
}
