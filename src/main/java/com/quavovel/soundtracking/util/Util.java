/*
 * Collects static helpers used across the app: relative (long or short) and fixed-format display
 * of server timestamps, image file path and media-scan helpers, a status notification, URLs with
 * the stored Persist token appended, listen-with dialogs and the HTTP User-Agent. The three
 * timestamp helpers parse input the same way, and the two relative ones share the second-based
 * duration constants. buildPartnerChooser gathers labels and matching Intents and hands them to
 * buildChoiceDialog, which pairs them by index. writeByteImgToFile returns a file-scheme string
 * that getRealPathFromURI turns back into a plain path.
 */
package com.quavovel.soundtracking.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.text.format.Time;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import com.quavovel.soundtracking.R;
import com.quavovel.soundtracking.io.Persist;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class Util {
	public static final String TAG = "SchematicUtil";
	
	/**
	 * Durations in seconds; MONTH is a flat 30 days and YEAR 365 days, so twelve MONTHs make 360
	 * days.
	 */
	public static int SECOND = 1;
	public static int MINUTE = 60 * SECOND;
	public static int HOUR = 60 * MINUTE;
	public static int DAY = 24 * HOUR;
	public static int MONTH = 30 * DAY;
	public static int YEAR = 365 * DAY;

	public static String fuzzyDateStr(String inTime, boolean ago) {
	    Time time = new Time();
	    // Removing dashes and colons turns input shaped like YYYY-MM-DDTHH:MM:SS into
	    // YYYYMMDDTHHMMSS, the compact form Time.parse reads.
	    inTime = inTime.replaceAll("-", "");
	    inTime = inTime.replaceAll(":", "");
	    time.parse(inTime);
	    long timeStamp = time.toMillis(true);
	    
	    Time nowTime = new Time();
	    nowTime.setToNow();
	    long now = nowTime.toMillis(true);
	    
	    // Elapsed whole seconds; a timestamp in the future gives a negative delta, which is
	    // clamped to zero and shown as just now.
	    long delta = (now - timeStamp)/1000;

	    String desc = "";
	    if (delta < 0) {
	    	delta = 0;
	    }
	    
	    if (delta < 1 * MINUTE) {
	        desc = "just now";
	    } else if (delta < 90 * SECOND) {
	        desc = "about a minute";
	    } else if (delta < 45 * MINUTE) {
	        // delta / MINUTE is integer division, so the count is truncated before rounding: 2699
	        // seconds gives 44 minutes.
	        desc = Math.round(delta / MINUTE) + " minutes";
	    } else if (delta < 90 * MINUTE) {
	        desc = "about an hour";
	    } else if (delta < 18 * HOUR) {
	        desc = Math.round(delta / HOUR) + " hours";
	    } else if (delta < 36 * HOUR) {
	        desc = "about a day";
	    } else if (delta < 28 * DAY) {
	        desc = Math.round(delta / DAY) + "  days";
	    } else if (delta < 45 * DAY) {
	        desc = "about a month";
	    } else if (delta < 11 * MONTH) {
	    	// Truncated as well: 59 days is 5097600 / 2592000 = 1, so one month covers 45 through
	    	// 59 days and 60 days gives 2 months.
	    	int month = Math.round(delta / MONTH);
	    	if (month <= 1) {
	    		desc = "one month";
	    	} else {
	    		desc = month + " months";
	    	}
	    } else {
	    	// Anything from 330 up to 729 days truncates to 0 or 1 year and reads about a year;
	    	// 730 days gives 2 years.
	    	int years = Math.round(delta / YEAR);
        	if (years <= 1) {
        		desc = "about a year";
        	} else {
        		desc = years + " years";
        	}

	    }
	    
	    // "just now" never gets the " ago" suffix
	    if (ago && delta >= 1 * MINUTE) {
	        desc += " ago";
	    }
	    
	    return desc;
	}

	
	/**
	 * Parses like fuzzyDateStr, then formats as an unpadded month, two-digit day and year, and a
	 * 12-hour time with an AM/PM marker; Locale.US fixes the marker text and SimpleDateFormat uses
	 * the device's default time zone.
	 */
	public static String strToTime(String inTime) {
		Time time = new Time();
		inTime = inTime.replaceAll("-", "");
		inTime = inTime.replaceAll(":", "");	   
		time.parse(inTime);
		
		long timeStamp = time.toMillis(true);		
		String fmt = "M/dd/yy h:mma";
		
	    SimpleDateFormat sdf = new SimpleDateFormat(fmt, Locale.US);

        return sdf.format(new Date(timeStamp));
	}
	
	
	/**
	 * Same parsing and clamping as fuzzyDateStr but with compact units, a weekly band from 7 to 27
	 * days, and months with no year band, so 400 days gives 13mo.
	 */
	public static String fuzzyDateShort(String inTime, boolean ago) {
	    Time time = new Time();
	    inTime = inTime.replaceAll("-", "");
	    inTime = inTime.replaceAll(":", "");
	    time.parse(inTime);
	    long timeStamp = time.toMillis(true);
	    
	    Time nowTime = new Time();
	    nowTime.setToNow();
	    long now = nowTime.toMillis(true);
	    
	    long delta = (now - timeStamp)/1000;

	    String desc = "";
	    if (delta < 0) {
	    	delta = 0;
	    }

	    if (delta < 1 * MINUTE) {
	        desc = "just now";
	    } else if (delta < 90 * SECOND) {
	        desc = "1m";
	    } else if (delta < 45 * MINUTE) {
	        desc = Math.round(delta / MINUTE) + "m";
	    } else if (delta < 90 * MINUTE) {
	        desc = "1h";
	    } else if (delta < 18 * HOUR) {
	        desc = Math.round(delta / HOUR) + "h";
	    } else if (delta < 36 * HOUR) {
	        desc = "1d";
	    } else if (delta < 7 * DAY) {
	        // From 36 hours up to 7 days; 36 hours truncates to 1, so 1d also appears here.
	        desc = Math.round(delta / DAY) + "d";
	    } else if (delta < 8 * DAY) {
	    	desc = "1w";
	    } else if (delta < 28 * DAY) {
	        // Days, then weeks, are truncated: 13 days gives 1, which is shown as 1w, and 27 days
	        // gives 3w.
	        int week = Math.round(delta / DAY / 7);
	        
	        if (week <= 1) {
	        	desc = "1w";
	        } else {
	            desc = week + "w";
	        }
	    } else {
	        int month = Math.round(delta / MONTH);
	        if (month <= 1) {
	        	desc = "1mo";
	        } else {
	        	desc = month + "mo";
	        }
	    }
	    
	    // "just now" never gets the " ago" suffix
	    if (ago && delta >= 1 * MINUTE) {
	        desc += " ago";
	    }
	    
	    return desc;		
	}
	
	/**
	 * A URI with the file scheme only loses its scheme prefix; any other URI is queried for
	 * MediaStore's DATA column and the first row's value is returned.
	 */
	public static String getRealPathFromURI(Activity act, Uri contentUri) {
		String res;
		
		if (!contentUri.toString().startsWith("file://")) {
	        String[] proj = { MediaStore.Images.Media.DATA };
	        // managedQuery hands the cursor to the activity to manage, so it is not closed here.
	        Cursor cursor = act.managedQuery(contentUri, proj, null, null, null);
	        int column_index = 
	        		cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
	        cursor.moveToFirst();
	        res = cursor.getString(column_index);			
		} else {
			res = contentUri.toString().substring("file://".length());
		}
        
        return res;
	}

	/** Asks the media scanner to scan a single file
	 */
	public static class MediaScannerWrapper implements
	        MediaScannerConnection.MediaScannerConnectionClient {
		private String mPath;
		private String mMimeType;
		private MediaScannerConnection mConnection;

		/**
		 * Constructs a new wrapper.
		 * 
		 * @param ctx
		 *            current context
		 * @param filePath
		 *            path to the file to scan
		 * @param mime
		 *            MIME type of the file (e.g. audio/mpeg)
		 */
		public MediaScannerWrapper(Context ctx, String filePath,
		        String mime) {
			mPath = filePath;
			mMimeType = mime;
			mConnection = new MediaScannerConnection(ctx,
			        this);
		}

		/** Begins the scanning process */
		public void scan() {
			Log.d("MediaScannerWrapper", "connect called "
			        + mPath);
			// connect() returns at once; the scan starts in onMediaScannerConnected and the
			// connection is closed in onScanCompleted, so each wrapper handles the one path it was
			// built with.
			mConnection.connect();
		}

		// Called when a connection to the MediaScanner has been established.
		@Override
		public void onMediaScannerConnected() {
			Log.d("MediaScannerWrapper",
			        "media file scan start: " + mPath);
			// once connected, scan the file!
			mConnection.scanFile(mPath, mMimeType);
			Log.d("MediaScannerWrapper", "media file scanned: "
			        + mPath);
		}

		// Called when the MediaScanner has finished scanning a file
		@Override
		public void onScanCompleted(String path, Uri uri) {

			Log.d("MediaScannerWrapper", "scan COMPLETE "
			        + path);
			mConnection.disconnect();
		}
	}

	/**
	 * The MIME type is fixed as image/jpeg, matching the JPEG that writeByteImgToFile saves.
	 */
	public static void scanMediaFile(Activity act, String path) {
		// Let the Gallery pickup this file
		MediaScannerWrapper mediaScannerWrapper = new MediaScannerWrapper(
		        act,
		        path,
		        "image/jpeg");
		mediaScannerWrapper.scan();
	}

	public static void notifyStatus(Context ctx, String title, String text) {
		String ns = Context.NOTIFICATION_SERVICE;
		NotificationManager mNotificationManager = (NotificationManager) ctx
		        .getSystemService(ns);

		int icon = android.R.drawable.ic_menu_mylocation;
		CharSequence tickerText = title;
		long when = System.currentTimeMillis();

		Notification notification = new Notification(icon,
		        tickerText, when);

		CharSequence contentTitle = title;
		CharSequence contentText = text;
		Intent notificationIntent = new Intent();
		PendingIntent contentIntent = PendingIntent
		        .getActivity(ctx, 0, notificationIntent, 0);

		notification.setLatestEventInfo(ctx, contentTitle,
		        contentText, contentIntent);

		// A fixed id means each call replaces the previously posted notification instead of adding
		// another.
		int notificationId = 1;

		mNotificationManager.notify(notificationId, notification);
	}
	
	/** moves the pbar to the rightness */
	public static void movePbarRight(Activity act) {
		// Hides the title text and divider, then gives the progress bar a 9-pixel right margin;
		// the layout must contain all three ids and title_pbar must sit in a RelativeLayout, or
		// the lookup or cast fails.
		act.findViewById(R.id.title_soundtrack).setVisibility(View.GONE);
		act.findViewById(R.id.title_divider).setVisibility(View.GONE);
		
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) act.findViewById(R.id.title_pbar).getLayoutParams();
		layoutParams.setMargins(0, 0, 9, 0);
		act.findViewById(R.id.title_pbar).setLayoutParams(layoutParams);		

	}
	
	
	// wraps a URL with the stored token as auth_token
	public static String authURL(Activity ctx, String url) {
		Log.d(TAG,"authURL " + url);
	    String authToken = Persist.getAccessToken(ctx);
	    // The token is appended with & when the URL already has a query and with ? otherwise, so
	    // /feed?page=2 becomes /feed?page=2&auth_token=T; with no stored token the URL comes back
	    // unchanged.
	    if (authToken != null) {
	    	Log.d(TAG,"authToken found");
	      if (url.contains("?")) {
	        url += "&auth_token=" + authToken;
	      } else {
	          url += "?auth_token=" + authToken;
	        }
	    } else {
	    	Log.d(TAG,"No authToken found! ");
	    }
	    return url;
	}

	// wraps a URL with the stored token as access_token
	public static String accessURL(Activity ctx, String url) {
		Log.d(TAG,"accessURL " + url);
	    // Same appending rule as authURL, with the same stored token under the name access_token.
	    String authToken = Persist.getAccessToken(ctx);
	    if (authToken != null) {
	    	Log.d(TAG,"accessToken found");
	      if (url.contains("?")) {
	        url += "&access_token=" + authToken;
	      } else {
	          url += "?access_token=" + authToken;
	        }
	    } else {
	    	Log.d(TAG,"No authToken found! ");
	    }
	    return url;
	}	
	
	public static void createDir(final String fName) {
		// The work runs on an AsyncTask, so createDir returns before the directory is made and
		// callers cannot assume it exists yet.
		new AsyncTask<String, String, String>() {
			@Override
			protected String doInBackground(String... arg0) {
				// Takes the part before the last slash, so a path ending in /SoundTracking/tmp.jpg
				// creates its SoundTracking folder; mkdir makes only that last level, not missing
				// parents.
				String dir = fName.substring(0, fName.lastIndexOf("/"));
				File fDir = new File(dir);
				
				if (!fDir.exists()){
					Log.d("Util", "made dir: " + dir);
					fDir.mkdir();
				} else {
					Log.d("Util", " dir exists: " + dir);
				}
				
				return null;
			}
		}.execute();
	}

	/** build a popup menu of options to browse with
	 */
	public static Dialog buildChoiceDialog(final Context ctx,
			String title,
			ArrayList<String> items,
			final ArrayList<Intent> intents) {

		// items and intents are parallel lists: the label clicked at position n starts
		// intents.get(n), so both must have the same order and length.
		String[] arr_items = items.toArray(new String[0]);

		final AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setTitle(title);
		builder.setItems(arr_items, new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int item) {
		       ctx.startActivity(intents.get(item));
		    }
		});
		AlertDialog alert = builder.create();
		
		return alert;
	}
	
	/** build a menu to choose from music vendors
	 */
	public static Dialog buildPartnerChooser(final Context ctx,
			String rdioUrl, String iTunesUrl, String artist, String track) {
		ArrayList<String> items = new ArrayList<String>();
		final ArrayList<Intent> intents = new ArrayList<Intent>();
		
		// create rdio URI
		if (rdioUrl != null) {
			// An http embed link is rewritten to the rdio scheme, keeping everything after the
			// prefix and changing the path segment e to x.
			if (rdioUrl != null
					&& rdioUrl.contains("http://rd.io/e")) {
				String pre = "http://rd.io/e";
				rdioUrl = "rdio://rd.io/x" + rdioUrl.substring(pre.length());
			}
			
			items.add("Listen in Rdio");
			
			Intent rdioIntent = Intent.createChooser(new Intent(Intent.ACTION_VIEW, Uri
					.parse(rdioUrl)), "Choose");
			
			intents.add(rdioIntent);
		} else {
			// Without an rdio URL the first option is iTunes, so at most one of the two is
			// offered.
			items.add("Go to iTunes");
			Intent iTunesIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(iTunesUrl));
			intents.add(iTunesIntent);
		}
	
		// create spotify URI
		if (artist != null || track != null) {
			items.add("Listen in Spotify");
			
			String sUrl;
			// The Spotify search query uses whichever of track and artist is present, each
			// URL-encoded, joined as track:T+artist:A when both are given.
			if (artist == null) {
				sUrl = "http://open.spotify.com/search/track:"
					+ URLEncoder.encode(track);
			} else if (track == null) {
				sUrl = "http://open.spotify.com/search/artist:"
					+ URLEncoder.encode(artist);
			} else {
				sUrl = "http://open.spotify.com/search/track:"
					+ URLEncoder.encode(track) + "+artist:"
					+ URLEncoder.encode(artist);
			}
			
			Intent spotifyIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(sUrl));
			intents.add(spotifyIntent);
		}

		return buildChoiceDialog(ctx, "Listen to this Track", items, intents);
	}
	
    public static String genUserAgent(Context ctx) {
    	String versionName = "";
    	String versionNumber = "";
    	try {
    		versionName = ctx.getPackageManager().getPackageInfo(
    				ctx.getPackageName(), 0).versionName;
    		versionNumber = "" + ctx.getPackageManager().getPackageInfo(
    				ctx.getPackageName(), 0).versionCode;
    	} catch (PackageManager.NameNotFoundException e) {
    		Log.e(TAG, e.getMessage(), e);
    	}

    	// Builds SoundTracking-Android/<versionName> Build/<versionCode> followed by a space; if
    	// the package lookup fails both parts stay empty.
    	String ret = "SoundTracking-Android/" + versionName + " Build/"
    	+ versionNumber + " ";

    	String sysAgent = System.getProperty("http.agent");

    	// Keeps the system agent from its first opening parenthesis onward, dropping the leading
    	// product token and keeping the device details.
    	sysAgent = sysAgent.substring(sysAgent.indexOf("("));
    	
    	ret += sysAgent;
    	
    	return ret;
    }
    

    /** returns a copy of the array passed in, grown by growBy elements
     *  of the same component type, or null if it is not an array
     */ 
    public static Object arrayGrow(Object array, int growBy)
    {
      // The copy keeps element order and the new slots hold the component type's default, so
      // int[]{1,2} grown by 3 is {1,2,0,0,0}; growBy must not be negative, since a shorter array
      // cannot receive length elements and the copy throws.
      Class arrayClass = array.getClass();
      if (!arrayClass.isArray()) return null;
      Class componentType = array.getClass().getComponentType();
      int length = java.lang.reflect.Array.getLength(array);
      int newLength = length + growBy;
      Object newArray = java.lang.reflect.Array.newInstance(componentType, newLength);
      System.arraycopy(array, 0, newArray, 0, length);
      return newArray;
    }
    
    public static String writeByteImgToFile(byte[] img) {
    	Bitmap myBitmap = BitmapFactory.decodeByteArray(img , 0, img.length);
    	
    	// Every call overwrites the same file, and its folder must already exist (createDir can
    	// make it).
    	String path = "/sdcard/SoundTracking/tmp.jpg";
    	File file = new File (path, "");
    	try {
    		
	    	OutputStream fOut =  new FileOutputStream(file);
	    	myBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
	    	fOut.flush();
	    	fOut.close();
    	} catch (IOException e) {
    		// An IOException is only logged and the file-scheme string is returned either way, so
    		// the result does not tell whether the write succeeded.
    		Log.e(TAG, e.getMessage(), e);
    	}
   	
    	
    	return "file://" + path;
    }
    
    
}
