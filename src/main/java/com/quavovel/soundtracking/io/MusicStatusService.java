/*
 * Started service that, on each start, records a start time and runs a PlayPoller background task.
 * The poller reads the last stored track from Persist and checks AudioManager.isMusicActive every
 * two seconds. Once music is active it posts a notification, if the NOTIFY_TRACK preference is set
 * and that track and artist were not the last notified, then stops. While music stays inactive it
 * sends PLAYER_IDLE broadcasts and gives up after MAX_POLLING_TIME ms. The static fields
 * isPolling, lastNotifArtist, lastNotifTrack and timeLastBroadcast are shared by the service, its
 * pollers and static callers.
 */
package com.quavovel.soundtracking.io;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.IBinder;
import android.os.SystemClock;
import android.widget.RemoteViews;

import com.quavovel.soundtracking.R;
import com.quavovel.soundtracking.activities.MusicScannerActivity;
import com.quavovel.soundtracking.util.Logger;

import java.util.Set;

public class MusicStatusService extends Service{

    public class LocalBinder extends Binder {
        public MusicStatusService getService() {
        	return MusicStatusService.this;
        }
    }
    
    public static final String TAG = "MusicStatusService";
    /**
     * Set in onStart and cleared in onDestroy, so it is null whenever no started instance exists.
     */
    public static Service sInstance = null;
	private final IBinder mBinder = new LocalBinder();
	public Intent storedIntent;
	/**
	 * Written from callers such as onNotifReceived and read by the poller's background thread,
	 * hence volatile. A poller's loop exits at its next check once this is false.
	 */
	public static volatile boolean isPolling = true;
	/**
	 * Milliseconds, compared against the SystemClock.elapsedRealtime difference from
	 * timeLastBroadcast.
	 */
	public static final long MAX_POLLING_TIME = 15000;
	
	NotificationManager mNotificationManager;
	public static final int MUSIC_STATE_CHANGED_NOTIF = 1;
	public static final String ACTION_SOUNDTRACK_FROM_NOTIF = "action_soundtrack_from_notif";
	public static long timeLastBroadcast; 
	
	/**
	 * The track and artist last notified; null in either one means the next active track is
	 * notified regardless.
	 */
	public static String lastNotifArtist = null;
	public static String lastNotifTrack = null;
	
	@Override
	public void onStart(Intent intent, int startid)
	{
		super.onStart(intent, startid);
		Logger.v(TAG, "onStart");
		sInstance = MusicStatusService.this;
		
	    if (intent != null) {
	        if (intent.getAction() != null) {
	        	Logger.v(TAG, "intentName:" + intent.getAction());
	        }
	        if (intent.getExtras() != null) {
		        Set<String> keys = intent.getExtras().keySet();
		        for (String string : keys) {
		        	Logger.v(TAG,"key[" + string + "] = " + intent.getExtras().get(string));
		        }
	        }
	    }
	    
	    mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
   	    // The idle limit is measured from here. restartService does not reset it, so a poller
   	    // started there counts from the last onStart.
   	    timeLastBroadcast = SystemClock.elapsedRealtime();
   	    new PlayPoller().execute();			
	}

	@Override
	public void onDestroy() {
		// A stopped service is no instance to restart; the next start sets it again.
		sInstance = null;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent arg) {
		return mBinder;
	}	
	
	public static Service getInstance(){
		return sInstance;
	}

	public void restartService() {
		Logger.d(TAG, "Attempting to restart service");
        
        // Clearing the last-notified pair lets the current track notify again, and setting
        // isPolling false stops any running poller. The new PlayPoller sets the flag back to true
        // when it starts.
        onNotifReceived();

		new PlayPoller().execute();			
	}
    public static void onNotifReceived() {
        lastNotifArtist = null;
        lastNotifTrack = null;
        isPolling= false;
    }
	class PlayPoller extends AsyncTask<String, String, String> 
	{
		
	    public PlayPoller() {}

		protected String doInBackground(String... args)
	      {
	    	// Without this, a poller started right after onNotifReceived would exit at once. The
	    	// flag is shared, so this also keeps any other running poller looping.
	    	isPolling = true;
	    	
		    while(isPolling)
		    {
				AudioManager audManager = (AudioManager) getSystemService(AUDIO_SERVICE);
				
				Persist.LastTrack lt = Persist.retrieveLastTrack(MusicStatusService.this);
				
				// The notification is built on every pass, even when music is inactive and it will
				// not be shown.
				String themessage = lt.track + " by " + lt.artist;
				
				Notification notif = genNotifCustom(MusicStatusService.this, themessage,lt.artist,lt.track,lt.album);
				                

				if (audManager.isMusicActive()) 
				{
					if (!alreadyShown(lt.track, lt.artist) ){
		    			lastNotifArtist = lt.artist;
						lastNotifTrack = lt.track;
						
						Logger.v(TAG, "NOTIF: artist[" + lt.artist + "]");
						Logger.v(TAG, "NOTIF: track[" + lt.track + "]");
		        		
						boolean isNotificationEnabled = Persist.getBoolean(MusicStatusService.this, "NOTIFY_TRACK");
						if (isNotificationEnabled) {
							mNotificationManager.notify(MUSIC_STATE_CHANGED_NOTIF, notif);
						}
		        	}	
		        	
					// The loop ends on the first active check whether or not a notification was
					// posted, so each run yields at most one notification.
					break;
				}
				else
				{
					long timeElapsed = SystemClock.elapsedRealtime() - timeLastBroadcast;
					Logger.v(TAG, "notIsActive elapsed: [ " + timeElapsed + "]");
					Intent playerIdleIntent = new Intent().setAction("com.quavovel.soundtracking.PLAYER_IDLE");
					sendBroadcast(playerIdleIntent);
					// Example: with checks at 0, 2000, and so on up to 14000 ms, each is at most
					// 15000 and sleeps. The check near 16000 ms exceeds the limit and breaks,
					// after about nine PLAYER_IDLE broadcasts.
					if(timeElapsed <= MAX_POLLING_TIME){
						try {
							Thread.sleep(2000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}					
					}
					else{
						// time limit has elapsed
						Logger.d(TAG, "elapsed time up, KILLING POLL after ["+ timeElapsed + "]");
						break;
					}
				}
	      }
	    
	      return null;
	    }
	}
	
	public boolean alreadyShown(String track, String artist) {
		Logger.v(TAG, "already: lastNotifTrack[" + lastNotifTrack + "]"
				+ " + lastNotifArtist[" + lastNotifArtist + "]");
		
		boolean retval = false;
		
		// null case happens after post notif is pressed
		if (lastNotifTrack != null && lastNotifArtist != null)
		{
			if (track.equals(lastNotifTrack) &&
					artist.equals(lastNotifArtist) ) {
					Logger.v(TAG, "inner true: track[" + track + "] "
					+ " artist [" + artist + "]");
				retval = true;
			} 
		}
		return retval;
	}

	
	public Notification genNotifCustom(Context c, String songInfo, String artist, String track, String album) {
		
		int icon = R.drawable.notification_icon;
		CharSequence contentTitle = c.getString(R.string.post_to_soundtracking);
		CharSequence contentText = songInfo;
    	
			Notification notification = new Notification();
			// Auto-cancel removes the notification once the user taps it.
			notification.flags= Notification.FLAG_AUTO_CANCEL;
			
			notification.icon = icon;
			
 			RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.notification_default);     
			contentView.setImageViewResource(R.id.image, R.drawable.launcher_icon);     
			contentView.setTextViewText(R.id.title, contentTitle);    
			contentView.setTextViewText(R.id.text, contentText);    
			notification.contentView = contentView;
			
			Intent notificationIntent = new Intent(c, MusicScannerActivity.class);
			notificationIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);    
			notificationIntent.setAction("ACTION_FINDSONG");
			notificationIntent.putExtra("artist_name", artist);
	   		notificationIntent.putExtra("track_name", track);
			notificationIntent.putExtra("broadcast_source", 2);
			notificationIntent.putExtra("com.quavovel.soundtracking.FROM_MUSIC_PLAYER", true);

			// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
			// extras. Tapping an older notification therefore opens the most recently built track
			// and artist.
			PendingIntent contentIntent = PendingIntent.getActivity(c, 0,
						notificationIntent,PendingIntent.FLAG_UPDATE_CURRENT);

		    notification.contentIntent = contentIntent;
	        
	        return notification;
      }

}
