/*
 * Receives music-player broadcasts and turns each into a track map through
 * STUtils.parseMusicBroadcast; the intent is dropped when parsing returns null or throws a
 * RuntimeException. When both track and artist are present and contain a visible character, it
 * stores the track through Persist, starts MusicStatusService, sends a LAST_SONG_PLAYED broadcast
 * and refreshes the home widget, in that order.
 */
package com.quavovel.soundtracking.io;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.quavovel.soundtracking.HomeWidget;
import com.quavovel.soundtracking.util.Logger;
import com.quavovel.soundtracking.util.STUtils;

import java.util.HashMap;

public class MusicBroadcastReceiver extends BroadcastReceiver {

    private String TAG = "MusicBroadcastReceiver";
    MusicStatusService mBoundStatusService;
    SharedPreferences mSharedPreferences;
    Context ctx;

    @Override
    public void onReceive(Context ctx, Intent intent) {
        this.ctx = ctx;
        
        HashMap<String,String> trackInfo;
        try {
            trackInfo = STUtils.parseMusicBroadcast(intent);
            if(trackInfo == null) {
                return;
            }
        } catch (RuntimeException e) {
            return;
        }

        mSharedPreferences = ctx.getSharedPreferences("SoundTracking.prefs", Context.MODE_PRIVATE);

        // first guard against null track or artist
        if(trackInfo.get("track") != null && trackInfo.get("artist") != null
                && TextUtils.isGraphic(trackInfo.get("track")) && TextUtils.isGraphic(trackInfo.get("artist"))) {
            // The track is stored before the service starts because the service's poller reads it
            // back through Persist.retrieveLastTrack to build its notification. Album is passed as
            // given and may be null.
            Persist.persistLastTrack(ctx, trackInfo.get("track"), trackInfo.get("artist"), trackInfo.get("album"));

        	ctx.startService(new Intent(ctx, MusicStatusService.class));
        	
        	//send a broadcast to alert that the last played song changed
        	Logger.d("MusicBroadcastReceiver", "Attempting to send brodcast");
        	Intent intentBroadCast= new Intent();
        	intentBroadCast.setAction("com.quavovel.soundtracking.LAST_SONG_PLAYED");
        	ctx.sendBroadcast(intentBroadCast);
	        HomeWidget.updateWidget(ctx);
        }
    }

}
