/*
 * Application subclass that runs process-wide setup once in onCreate and holds state that screens
 * share. Setup goes in a fixed order: it stores a default environment, initialises the user,
 * records the screen size, starts metrics and reads the release flags. It then configures the
 * image loader and starts push. inProduction reads the environment that initEnvironment stores, so
 * push setup must follow it. runCronJobs refreshes invite text and the time zone at most every 168
 * hours and sends locale info once. Each records its timestamp or flag only after a reply passes
 * its check, so a failed request is retried on the next call.
 */
package com.quavovel.soundtracking;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.TabHost;

import com.github.droidfu.http.BetterHttp;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.quavovel.soundtracking.activities.AccountsActivity;
import com.quavovel.soundtracking.auth.UserSingleton;
import com.quavovel.soundtracking.io.Persist;
import com.quavovel.soundtracking.io.STRequest;
import com.quavovel.soundtracking.io.STResponse;
import com.quavovel.soundtracking.util.Instrumentation;
import com.quavovel.soundtracking.util.Logger;
import com.urbanairship.AirshipConfigOptions;
import com.urbanairship.IntentReceiver;
import com.urbanairship.STNotificationBuilder;
import com.urbanairship.UAirship;
import com.urbanairship.push.PushManager;
import com.urbanairship.push.PushPreferences;

import fi.foyt.foursquare.api.FoursquareApi;

import java.util.ArrayList;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.conf.ConfigurationBuilder;

public class STApplication extends Application{
	public static final String TAG = "STApplication";
		
	public TabHost tabHost;
	public View tabLayout;
	public FoursquareApi m4Sq;
	public Twitter mTwi;
	
	public static boolean didDisplaySplashScreen 	= false;
	public static boolean isWithinYouTubePlayback 	= false;
	public static boolean isMenuInflated			= false;
	public static boolean isHighDensityScreen		= true;
	
	public static boolean FEED_IS_RUNNING 			= false;
	/**
	 * These two start false and are only ever set to true in onCreate, never reset during the
	 * process.
	 */
	public static boolean IS_RELEASE				= false;
	public static boolean IS_BUILD					= false;
	
	/**
	 * Location state that screens read and write through the getters and setters below; the
	 * defaults stand until a setter is called.
	 */
	private ArrayList<String> region_ids			= new ArrayList<String>();
	private String currentNeighborhood 				= "Unknown";
	private String currentAddress					= "Unknown";
	private String regionID							= "0";
	private double lat 								= 0.0;
	private double lon 								= 0.0;
	
	public Boolean UPDATE_FEEDS 					= false;
	public Boolean UPDATE_TRENDS 					= false;
	public Boolean UPDATE_NOTIFICATIONS 			= false;
	public Boolean UPDATE_PROFILE 					= false;
	public Boolean UPDATE_REQUESTS 					= false;
	public Boolean UPDATE_SEARCH_RESULTS 			= false;
	public boolean LAUNCH_SLIDESHOW					= false;
	
	@Override
    public void onCreate() {
        // initEnvironment runs first because registerUAPushAndSendDeviceToken calls inProduction,
        // which reads the ENVIRONMENT value it seeds.
        super.onCreate();
		// Initialize the stored build environment
		initEnvironment();
		
		// Initialize current user
		UserSingleton.initUser(this);
		
		// Initialize globals for screen dimensions
		setDeviceDimensions();
		
		// Initialize kiss metrics
		if (!Instrumentation.IS_INITIALIZED) {
			Instrumentation.initKISSMetrics(this);
		}
		
		// The resource strings are compared without case, so "true" or "True" also set the flag;
		// any other text leaves it false.
		if(getResources().getString(R.string.is_release).equalsIgnoreCase("TRUE")) IS_RELEASE = true;
		if(getResources().getString(R.string.is_build).equalsIgnoreCase("TRUE")) IS_BUILD = true;

		initCache();

		registerUAPushAndSendDeviceToken();
		
		// cache any data that needs to be reused over the application lifecycle
		UserSingleton.init();
	}
    
	private void initCache() {
		
		// use a 2 MB memory cache when the max heap is larger than 32 MB, otherwise 1 MB
		long max = Runtime.getRuntime().maxMemory();
		int cacheMemSize = 1024 * 1024;
		// The threshold is decimal while the sizes are binary: a 32 MiB heap (33,554,432 bytes)
		// exceeds 32,000,000 and gets 2 MiB, while a 24 MiB heap (25,165,824) gets 1 MiB.
		if (max > (1000 * 1000 * 32)) cacheMemSize = 1024 * 1024 * 2;
		
		// RGB_565 stores 2 bytes per pixel instead of 4 and drops alpha, which halves decoded
		// bitmap memory; EXACTLY scales images to the target view size.
		DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder().cacheOnDisc().cacheInMemory().resetViewBeforeLoading().imageScaleType(ImageScaleType.EXACTLY).bitmapConfig(Bitmap.Config.RGB_565).build();

	    ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
				.defaultDisplayImageOptions(defaultOptions)
	            .threadPoolSize(5)
	            .memoryCacheSize(cacheMemSize)
	            .build();
	    
	    // This configures the library's shared singleton, so later ImageLoader.getInstance() calls
	    // anywhere in the app use these settings.
	    ImageLoader.getInstance().init(config);
	}
	
	private void registerUAPushAndSendDeviceToken() {
		// Set up the Airship Application context.
		AirshipConfigOptions options = AirshipConfigOptions.loadDefaultOptions(this);
		// A missing or empty ENVIRONMENT counts as production, so push runs in production mode
		// unless another environment is stored.
		if (inProduction()) {
			options.inProduction = true;
		} else {
			options.inProduction = false;
		}
		String pId = options.getAppKey();
		Logger.d(TAG, "UAirship.takeOff: inProduction: " + options.inProduction + ", gcmSender: " + options.gcmSender + ", " +
		pId);
		// takeOff runs before any PushManager.shared() call below, since the push manager is set
		// up by it.
		UAirship.takeOff(this, options);

		
		STNotificationBuilder notificationBuilder = new STNotificationBuilder(this);
		notificationBuilder.statusBarIconDrawableId = R.drawable.notification_icon;
		notificationBuilder.layout = R.layout.notification_default;
		notificationBuilder.layoutIconDrawableId = R.drawable.launcher_icon;
		notificationBuilder.layoutIconId = R.id.image;
		notificationBuilder.layoutSubjectId = R.id.title;
		notificationBuilder.layoutMessageId = R.id.text;
		
		notificationBuilder.constantNotificationId = 0;

	    // A sound is set only for a non-empty stored ringtone URI; otherwise the builder keeps its
	    // default sound.
	    String ringtoneUri = Persist.getString(this, "RINGTONE_URI");
	    if (ringtoneUri != null && ringtoneUri.length() > 0) {
	    	notificationBuilder.soundUri = Uri.parse(ringtoneUri);
	    }
		PushManager.shared().setNotificationBuilder(notificationBuilder);
		if (!inProduction()) {
		    com.urbanairship.Logger.logLevel = 2; // verbose Urban Airship logging outside production
		}
		PushManager.shared().setIntentReceiver(IntentReceiver.class);
		// A logged-out user always gets push enabled; a logged-in user gets it only if
		// PUSH_ENABLED is stored as true.
		if (AccountsActivity.isLoggedIn(this)) {
			if (Persist.getBoolean(this, "PUSH_ENABLED")) {
				Logger.v(TAG, "logged in user preference for push ENABLED");
				enablePush();
			} else {
				Logger.v(TAG, "logged in user preference for push DISABLED");
			}
		} else {
			Logger.v(TAG, "logged out => enablePush");
			enablePush();
		}
		
	}

	/**
	 * The alias is set only when a non-empty user id is stored, and before push is enabled. The
	 * APID is forwarded only when the preferences already hold a non-empty one.
	 */
	public void enablePush() {
		String uid = Persist.getString(this, "id");
		if (uid != null && !uid.equals("")) {
			Logger.v(TAG, "enablePush: setAlias: " + uid);
			PushManager.shared().setAlias(uid);
		}
		PushManager.enablePush();
		PushPreferences prefs = PushManager.shared().getPreferences();
		Logger.v(TAG, "enablePush: APID: " + prefs.getPushId());
		String myAPID = prefs.getPushId(); // get APID from urban airship
		if (myAPID != null && myAPID.length() > 0) {
			sendAPIDToken(getApplicationContext(), myAPID);
		}
	}

	/**
	 * Sends at most once per stored flag: SENT_TOKEN is set only when the reply body lacks the
	 * word "error", so a failed send is retried on a later enablePush.
	 */
	private void sendAPIDToken(Context context, String myAPID) {
		// check if user logged in and HAS NOT already sent device token
		if (AccountsActivity.isLoggedIn(context)
				&& !Persist.getBoolean(context, "SENT_TOKEN")) {
			Logger.d(TAG, "Sending APID = " + myAPID);
			STRequest.setUrbanAirshipDeviceToken(context, myAPID, new STRequest.OnFinishListener() {
				@Override
				public void onFinish(STResponse resp) {
					Logger.d("CRON", "UA token response = " + resp);
					// success means {"success":"update on device token"} or "{"success":"device was saved"}" so
					// let's search for the word error to see if there is an error
					if (resp.body.contains("error")) {
						Logger.e(TAG, "Error: " + resp);
					} else {
						Persist.setBoolean(context, "SENT_TOKEN", true);
					}
				}
			}).execute();
		}
	}
	
	public String getC(String key) {
		return Constants.getC(this, key);
	}

	/**
	 * Each call returns a new loader instance rather than a shared one.
	 */
	public com.lazylist.ImageLoader getImgLoader() {
		return new com.lazylist.ImageLoader(this);
	}

	/**
	 * Builds the Foursquare and Twitter clients with the stored tokens the first time. Both reach
	 * the local stand-in: Twitter through its API base, Foursquare through BetterHttp.
	 */
	public void loginIfNot() {
		// The clients are built only while their fields are null, so tokens saved to Persist after
		// the first build are not used until a field is reset to null.
		BetterHttp.setupHttpClient(this);
		if (m4Sq == null) {
			m4Sq = new FoursquareApi(getC("FOURSQUARE_APP_KEY"), getC("FOURSQUARE_SECRET"), getC("FOURSQUARE_REDIRECT"));
			m4Sq.setoAuthToken(Persist.get4SqAccess(this));
		}
		if (mTwi == null) {
			// The Twitter REST base is the configured EXTERNAL_API_BASE followed by
			// "/api.twitter.com/1.1/", so every Twitter call goes through that base.
			mTwi = new TwitterFactory(new ConfigurationBuilder().setOAuthConsumerKey(getC("TWITTER_CONSUMER_KEY"))
					.setOAuthConsumerSecret(getC("TWITTER_CONSUMER_SECRET")).setOAuthAccessToken(Persist.getTwitterAccess(this))
					.setOAuthAccessTokenSecret(Persist.getTwitterAccessSecret(this))
					.setRestBaseURL(getC("EXTERNAL_API_BASE") + "/api.twitter.com/1.1/").build()).getInstance();
		}
	}

	public boolean inProduction() {
		String env = Persist.getString(this, "ENVIRONMENT");
		if (env == null || env.length() == 0) {
			return true;
		}
		// The match is case-sensitive: "PRODUCTION" returns true, while "production" or "STAGING"
		// return false.
		return TextUtils.equals(env, "PRODUCTION");
	}

	private void setDeviceDimensions() {
		// Runs only while all three values are still zero, so the first call in a process fills
		// them. POST_IMAGE_SIZE is the width minus two margins: width 720 px with a 16 px
		// base_margin gives 688.
		if(Constants.DEVICE_WIDTH == 0 && Constants.DEVICE_HEIGHT == 0 && Constants.DEVICE_DENSITY == 0) {
			WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			
			Constants.DEVICE_WIDTH = display.getWidth();
			Constants.DEVICE_HEIGHT = display.getHeight();
			Constants.DEVICE_DENSITY = getResources().getDisplayMetrics().density;			
	        Constants.POST_IMAGE_SIZE = Math.round(display.getWidth() - 2 * getResources().getDimension(R.dimen.base_margin));

			
			Logger.v(TAG, "Setting device width to " + Constants.DEVICE_WIDTH + ", device height to " + Constants.DEVICE_HEIGHT + " & device density to: " + Constants.DEVICE_DENSITY + " ");
		}
	}
	
	// setters and getters
	public ArrayList<String> getRegion_ids() {
		return region_ids;
	}
	/**
	 * The given list is stored as is, so later changes the caller makes to it show up here.
	 */
	public void setRegion_ids(ArrayList<String> region_ids) {
		Logger.v(TAG, "setting region_ids to: " + region_ids);
		this.region_ids = region_ids;
	}
	public String getCurrentNeighborhood() {
		return currentNeighborhood;
	}
	public void setCurrentNeighborhood(String currentNeighborhood) {
		Logger.v(TAG, "setting current neighbrohood to: " + currentNeighborhood);
		this.currentNeighborhood = currentNeighborhood;
	}
	public double getLon() {
		return lon;
	}
	public void setLon(double lon) {
		this.lon = lon;
	}
	public double getLat() {
		return lat;
	}
	public void setLat(double lat) {
		this.lat = lat;
	}
	public String getRegionID() {
		return regionID;
	}
	public void setRegionID(String region_id) {
		this.regionID = region_id;
	}
	
	public String getCurrentAddress() {
		return currentAddress;
	}

	public void setCurrentAddress(String currentAddress) {
		this.currentAddress = currentAddress;
	}
	
	private void initEnvironment() {
		String env = Persist.getString(this, "ENVIRONMENT");
		// Writes only when nothing is stored, so the build_env resource only seeds a fresh install
		// and a saved environment is kept.
		if (env == null || env.length() == 0) {
			Persist.setString(this, "ENVIRONMENT", getString(R.string.build_env));
		}
	}
	
	
	/**
	 * A stored time of 0 gives a huge elapsed time, so each refresh runs on the first call.
	 */
	public void runCronJobs() {
		// refresh invite text every 7 days
		long lastInviteTime = Persist.getLong(getApplicationContext(), "INVITE_TEXT_TIMEOUT");
		long lastTimeZoneTime = Persist.getLong(getApplicationContext(), "TIMEZONE_CHECK_TIMEOUT");
		final long currentTime = System.currentTimeMillis() ; // get current time
		final long diffTimeHoursDebug = (currentTime - lastTimeZoneTime) / 3600000L;
		Logger.i("CRON", "Checking cron, lastTimeZoneTime = " + lastTimeZoneTime + " diffTimeHoursDebug = "
					+ diffTimeHoursDebug + "(last invite time = " + lastInviteTime + ")");
		// 168 hours is 7 days, and integer division truncates: 604,799,999 ms elapsed gives 167
		// and waits, while 604,800,000 gives 168 and refreshes.
		if((currentTime - lastInviteTime)/3600000L >= 168L) {
			Logger.i("CRON", "Getting new INVITE COPY");
			STRequest.getInviteCopy(this, new STRequest.OnFinishListener() {
				@Override
				public void onFinish(STResponse resp) {
					try {
						// A reply without default_invite_messages makes getJSONObject throw before
						// the timestamp is saved, so the catch logs it and the next call tries
						// again.
						JSONObject obj = new JSONObject(resp.body);
						JSONObject text = obj.getJSONObject("default_invite_messages");
						
						
						Persist.setLong(getApplicationContext(), "INVITE_TEXT_TIMEOUT", currentTime);
						Persist.setString(getApplicationContext(), "INVITE_TEXT_EMAIL", text.getString("email"));
						Persist.setString(getApplicationContext(), "INVITE_TEXT_SMS", text.getString("sms"));
						Persist.setString(getApplicationContext(), "INVITE_TEXT_TWITTER", text.getString("twitter"));
						
					} catch(Exception e) {
						Logger.e("initInviteText", e.getMessage());
					}
				}
			}).execute();
		}
		// refresh timezone check every 7 days
		if((currentTime - lastTimeZoneTime)/3600000L >= 168L) {
			final TimeZone tz = TimeZone.getDefault();
			if (tz != null) {
				Logger.i("CRON", "Previous time zone value = " + Persist.getString(getApplicationContext(), "TIMEZONE_LAST_VALUE") 
					+ " current timezone value = " + tz.getID());
				// the timezone has changed => send new value to server
				if (!Persist.getString(getApplicationContext(), "TIMEZONE_LAST_VALUE").equals(tz.getID())) {
					Logger.i("CRON", "Setting TIME_ZONE");
			        STRequest.setTimezone(STApplication.this, new STRequest.OnFinishListener() {
			            @Override
			            public void onFinish(STResponse resp) {
				           Logger.d("CRON", "timezone response = " + resp);
				            // The zone and time are saved only when the reply lacks "error", so a
				            // failed update is retried on the next call.
				            if(!resp.body.contains("error")) {
				            	Persist.setLong(getApplicationContext(), "TIMEZONE_CHECK_TIMEOUT", currentTime);
								Persist.setString(getApplicationContext(), "TIMEZONE_LAST_VALUE", tz.getID());
				            }
				        }
			        }).execute();
				}
			}
		}
		// Locale info is sent on each call until one reply succeeds and sets SENT_LOCALE_INFO.
		if (!Persist.getBoolean(getApplicationContext(), "SENT_LOCALE_INFO")) {
			sendLocaleInfo();
		}
	}
	
	private void sendLocaleInfo() {
	    // The default locale is read when the request is built, so it reflects the device setting
	    // at the time runCronJobs runs.
	    STRequest.setLocaleInfo(getApplicationContext(), Locale.getDefault(), new STRequest.OnFinishListener() {
	        @Override
	        public void onFinish(STResponse resp) {
	           Logger.d("CRON", "locale response = " + resp.body);
	            // let's search for the word error to see if there is an error
	            if (resp.body.contains("error")) {
					Logger.e(TAG, "error sending locale info");
				} else {
					Persist.setBoolean(getApplicationContext(), "SENT_LOCALE_INFO", true);
				}
	        }
	    }).execute();
	}
	
}
