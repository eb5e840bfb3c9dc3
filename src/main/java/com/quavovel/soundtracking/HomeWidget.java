/*
 * Builds the home-screen widget's RemoteViews and pushes them to every instance of this provider.
 * onUpdate and updateWidget both call buildWidget. It wires the logo and info area to open Main,
 * then branches on login state. Logged out, it shows the login text and hides the buttons and
 * track labels. Logged in, it shows three buttons that open the search, listen and scanner
 * activities, and shows the stored artist and track when both are non-empty and recent.
 */
package com.quavovel.soundtracking;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;

import com.quavovel.soundtracking.activities.AccountsActivity;
import com.quavovel.soundtracking.activities.ListenActivity;
import com.quavovel.soundtracking.activities.Main;
import com.quavovel.soundtracking.activities.MusicScannerActivity;
import com.quavovel.soundtracking.activities.SongSearchActivity;
import com.quavovel.soundtracking.io.Persist;
import com.quavovel.soundtracking.util.Logger;

public class HomeWidget extends AppWidgetProvider{
	
	private static final String TAG = "AppWidgetProvider";
	private static long mLastUpdateTime = 0;
	
	@Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
            int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);

		ComponentName thisWidget = new ComponentName(context, HomeWidget.class);
		RemoteViews view = buildWidget(context, appWidgetIds);
		// Updating by ComponentName rather than by appWidgetIds gives every placed instance of
		// this widget the same views.
		appWidgetManager.updateAppWidget(thisWidget, view);
    }
	

	public static RemoteViews buildWidget(Context context, int[] appWidgetIds) {
		RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.app_widget);
		    
		    Intent launchIntent = new Intent();
		    launchIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		    launchIntent.setClass(context, Main.class);
		    // All four PendingIntents in this class use request code 0 and flags 0, but each
		    // targets a different activity class, so the system keeps them as separate intents.
		    PendingIntent launchPendingIntent = PendingIntent.getActivity(context, 0, launchIntent, 0);
		    
		    updateViews.setOnClickPendingIntent(R.id.img_logo, launchPendingIntent);
		    updateViews.setOnClickPendingIntent(R.id.layout_infos, launchPendingIntent);
		    
		    // If user isn't logged in, then show log in text
		    if (!AccountsActivity.isLoggedIn(context)) {
		    	// Hiding the track labels brings back the title image, so a logged-out widget
		    	// shows the logo, the login text and no buttons.
		    	changeTrackVisibility(updateViews, false,context);
		 		updateViews.setViewVisibility(R.id.txt_login, View.VISIBLE);
		 		updateViews.setViewVisibility(R.id.layout_buttons, View.GONE);
		    	updateViews.setOnClickPendingIntent(R.id.txt_login, launchPendingIntent);
		    } else {
		    	updateViews.setViewVisibility(R.id.txt_login, View.GONE);
		 		updateViews.setViewVisibility(R.id.layout_buttons, View.VISIBLE);
		    	setupCreatePostButton(updateViews, context);
		    	setupMusicIdButton(updateViews, context);
		    	setupNowPlayingButton(updateViews, context);

		    	// if user is logged in and there is a stored last track (song title), show it instead of "Soundtracking" logo
		    	Persist.LastTrack lastTrack = Persist.retrieveLastTrack(context);
				final long currentMilliseconds = System.currentTimeMillis() ; // get current time

		    	// artist and track are dereferenced without a null check, so retrieveLastTrack
		    	// must supply non-null strings. The age limit is 300000 ms. Stored at 10:00:00,
		    	// the track still shows at 10:04:59, and at exactly 10:05:00, since the test is
		    	// strictly greater. At 10:05:01 the difference is 301000, so the logo returns.
		    	if(lastTrack.artist.length() == 0
		    									|| lastTrack.track.length() == 0
		    									|| (currentMilliseconds - lastTrack.lastUpdateTime > 1000 * 60 * 5)) {
		    		changeTrackVisibility(updateViews, false,context);
		    	} else {
		    		changeTrackVisibility(updateViews, true,context);
					updateViews.setTextViewText(R.id.txt_artist, lastTrack.artist);
					updateViews.setTextViewText(R.id.txt_track, lastTrack.track);
		    	}
		    }
		    
		return updateViews;
	}
	
	// for each track there are two labels representing the artist and track name - this helper
	// function simply sets their visibility
	private static void changeTrackVisibility(RemoteViews updateViews, boolean showTrack, Context context) {
		// The artist, track and speaker views share one visibility, and the title image always
		// takes the opposite one, so exactly one of the two states is on screen.
		updateViews.setViewVisibility(R.id.txt_artist, showTrack ? View.VISIBLE : View.GONE);
    	updateViews.setViewVisibility(R.id.txt_track, showTrack ? View.VISIBLE : View.GONE);
    	updateViews.setViewVisibility(R.id.img_speaker, showTrack ? View.VISIBLE : View.GONE);
		updateViews.setViewVisibility(R.id.img_title_soundtracking, showTrack ? View.GONE : View.VISIBLE);

	}

	private static void setupMusicIdButton(RemoteViews updateViews, Context context) {
	    Intent launchIntent = new Intent();
	    launchIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    launchIntent.setClass(context, ListenActivity.class);
	    PendingIntent launchPendingIntent = PendingIntent.getActivity(context, 0, launchIntent, 0);
	    updateViews.setOnClickPendingIntent(R.id.btn_widget_music_id, launchPendingIntent);
	}
	
	private static void setupNowPlayingButton(RemoteViews updateViews, Context context) {
	    Intent launchIntent = new Intent();
	    launchIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    launchIntent.setClass(context, MusicScannerActivity.class);
	    PendingIntent launchPendingIntent = PendingIntent.getActivity(context, 0, launchIntent, 0);
	    updateViews.setOnClickPendingIntent(R.id.btn_widget_now_playing, launchPendingIntent);
	}
	
	private static void setupCreatePostButton(RemoteViews updateViews, Context context) {
	    Intent launchIntent = new Intent();
	    launchIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    launchIntent.setClass(context, SongSearchActivity.class);
	    PendingIntent launchPendingIntent = PendingIntent.getActivity(context, 0, launchIntent, 0);
	    updateViews.setOnClickPendingIntent(R.id.btn_widget_music_search, launchPendingIntent);
	}
	
	/**
	 * Only writes the title and artist to the log at error level; the widget views are not touched
	 * here.
	 */
	public static void updatePlayingNow(String title, String artist, boolean isPlaying) {
		Logger.e(TAG, "title: " + title + " artist: " + artist);
	}
	
	public static void updateWidget(Context context) {
		AppWidgetManager manager = AppWidgetManager.getInstance(context);
		ComponentName thisWidget = new ComponentName(context, HomeWidget.class);
		// Can be called from anywhere in the app to rebuild the widget after login or track
		// changes; buildWidget does not read the ids, and the views reach every instance through
		// the ComponentName.
		manager.updateAppWidget(thisWidget, buildWidget(context, manager.getAppWidgetIds(thisWidget)));
	}
}
