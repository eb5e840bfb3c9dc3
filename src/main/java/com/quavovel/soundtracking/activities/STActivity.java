/*
 * Base activity that gives the screens extending it shared setup, navigation and loading
 * indicators. onCreate registers a local receiver that finishes the activity on a logout
 * broadcast, then sets up the action bar, status bar tint, a StrictMode thread policy and NFC push
 * of the user's profile URI; onDestroy unregisters that receiver. Navigation helpers either push a
 * fragment onto a running SubPagesActivity or launch one, passing the fragment class as the
 * "class" extra. One ProgressDialogFragment per activity backs the modal loading dialog, which the
 * auth callbacks also dismiss. Many behaviours depend on instanceof checks against concrete
 * subclasses, so a new screen type may need adding to those lists.
 */
package com.quavovel.soundtracking.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AnticipateOvershootInterpolator;
import android.widget.AdapterView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.facebook.Session;
import com.nineoldandroids.animation.ObjectAnimator;
import com.readystatesoftware.systembartint.SystemBarTintManager;
import com.quavovel.soundtracking.Constants;
import com.quavovel.soundtracking.R;
import com.quavovel.soundtracking.STApplication;
import com.quavovel.soundtracking.auth.AuthProvider;
import com.quavovel.soundtracking.auth.UserSingleton;
import com.quavovel.soundtracking.io.Persist;
import com.quavovel.soundtracking.musicid.ListenInstance;
import com.quavovel.soundtracking.ui.flyout.FlyoutBuilder;
import com.quavovel.soundtracking.util.Instrumentation;
import com.quavovel.soundtracking.util.Logger;
import com.quavovel.soundtracking.util.STUtils;
import com.quavovel.soundtracking.util.viewutils.ViewUtils;
import com.urbanairship.UAirship;

import java.util.Random;
import java.util.Set;

/**
 * Auth flows report back through onAuthSuccess and onAuthError. onAuthSuccess persists a flag only
 * when a subclass has set mAuthProvider.
 */
public abstract class STActivity extends SherlockFragmentActivity implements OnAuthFinishedListener
{
	public static final String TAG = "STActivity";
	
	// => Request Constants
	public static final int REQ_SEARCH = 0;
	/**
	 * clickedMusicID passes REQ_ID when it starts ListenActivity, so that result arrives in
	 * onActivityResult with this request code.
	 */
	public static final int REQ_ID = 1;
	public static final int REQ_NOWPLAYING = 2;
	public static final int IMAGE_NOT_FOUND = R.drawable.trans;
	
	public static final int DEFAULT_AUTHORIZE_ACTIVITY_CODE = 64206;
	
	/**
	 * Set to true by triggerUnbindDrawables after the content views are stripped, and reset to
	 * false in onResume.
	 */
	public boolean unBound = false;
	
	protected STApplication mApp;
	protected AuthProvider mAuthProvider;
	
	private FlyoutBuilder mFlyoutBuilder;
	public static final int MENU_UP = android.R.id.home;
	public static final int MENU_REFRESH = R.id.item_refresh_actionbar;
	public static final int MENU_FIND_FRIENDS = R.id.item_friend_search;
	/**
	 * Shares its resource id with MENU_FIND_FRIENDS, so an item with either name is handled by the
	 * MENU_SEARCH_FRIEND branch of onOptionsItemSelected.
	 */
	public static final int MENU_SEARCH_FRIEND = R.id.item_friend_search;
	public static final int MENU_RETRY = R.id.item_retry;
	public static final int MENU_POST = R.id.btn_soundtrack_it;
	public static final int MENU_FLYOUT_CREATEPOST = R.id.item_flyout_post;
	public static final int MENU_DONE = R.id.item_done;
	public static final int MENU_BLOCK_USER = R.id.item_block_user;
	public static final int MENU_UNBLOCK_USER = R.id.item_unblock_user;
	public static final int MENU_SETTINGS = R.id.item_settings;
	public static final int MENU_PROMOTE_PROFILE = R.id.item_promote_profile;

	/**
	 * Stored by setRefreshMenuItem. Nothing in this class reads it.
	 */
	public MenuItem refreshMenuItem;

	/**
	 * Created with the activity, so every show and hide reuses this one fragment.
	 * showModalProgress checks isAdded so the same instance is not added twice.
	 */
	private ProgressDialogFragment mProgDialog = new ProgressDialogFragment();
	private BroadcastReceiver logoutReciever = null;
	
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(
		Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Initialize the BroadcastReceiver to listen for when the user explicitly logs out.
		logoutReciever = new BroadcastReceiver()
		{
			@Override
			public void onReceive
				(Context context, Intent intent) 
			{
				 finish();
			}
		};
	
		// Set up an intent filter to only receive intents with the logout action
		IntentFilter intentFilter = new IntentFilter();
		// LocalBroadcastManager delivers only broadcasts sent through it in this process. A logout
		// sent with this action through Context.sendBroadcast would not reach the receiver.
		intentFilter.addAction("com.quavovel.soundtracking.ACTION_LOGOUT");
		
		// Register the BroadCastReceiver above with the local intent broadcast service
		LocalBroadcastManager.getInstance(this).registerReceiver(logoutReciever, intentFilter);
		
		// requestWindowFeature must run before any content is set. These calls therefore stay in
		// onCreate, ahead of the setContentView a subclass makes after super.onCreate returns.
		setupActionBarLoader();
		setupActionBarTitle();
		setupActionBarUpButton();
		setupKitKatTransparency();
		
		// mApp must be assigned before setupNfcSharing, which passes it to UserSingleton.initUser
		// when no user name is stored.
		mApp = (STApplication) getApplication();
		// A static flag shared by all activities. It is cleared here and again in onResume, so
		// each newly shown screen starts with it false.
		STApplication.isMenuInflated = false;
		
		// StrictMode exists only on API levels above FROYO. permitAll lets the main thread do disk
		// and network work without StrictMode violations.
		if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.FROYO)
		{
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
					.permitAll().build();
			
			StrictMode.setThreadPolicy(policy);
		}
		
		// Must exist before the options menu is used, because both create-post handlers call it.
		mFlyoutBuilder = new FlyoutBuilder();

		setupNfcSharing();
	}

	private void setupKitKatTransparency()
	{
		// Main is skipped. Every other subclass gets its status bar tinted with the statusbar_bg
		// drawable.
		if (!(this instanceof Main))
		{
			SystemBarTintManager tintManager;
			tintManager = new SystemBarTintManager(this);
			tintManager.setStatusBarTintEnabled(true);
			tintManager.setStatusBarTintResource(R.drawable.statusbar_bg);
		}
	}

	@SuppressLint("NewApi")
	private void setupNfcSharing()
	{
		try
		{
			// setNdefPushMessage exists only from ICE_CREAM_SANDWICH on.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			{
				String user_name = Persist.getString(this, "USERNAME");
				// With no stored name, or an empty one, the user is initialised instead and no NFC
				// message is set during this onCreate.
				if (user_name == null || user_name.length() < 1)
				{
					UserSingleton.initUser(mApp);
				}
				else
				{
					NfcAdapter nfc = NfcAdapter.getDefaultAdapter(this);

					if (nfc != null)
					{
						// Appends the stored name to a fixed profile prefix. For example, the name
						// "sam" yields a URI ending in /users/sam.
						NdefRecord rec = NdefRecord.createUri("https://app.example/users/" + user_name);
						NdefMessage ndef = new NdefMessage(rec);
						// The message is bound to this activity and is offered to a peer device
						// only while this activity is in the foreground.
						nfc.setNdefPushMessage(ndef, this);
					}
				}

			}
		} catch (Exception e)
		{
			e.printStackTrace();
		} catch (NoSuchMethodError e)
		{
			e.printStackTrace();
		}
	}

	private void setupActionBarLoader()
	{
		// Main and LoginActivity never request the indeterminate progress feature that
		// initProgress and stopProgress toggle.
		if (!(this instanceof Main) && !(this instanceof LoginActivity))
		{
			requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		}
	}

	private void setupActionBarTitle()
	{
		if (!(this instanceof Main) && !(this instanceof LoginActivity))
		{
			// setDisplayOptions replaces every display option bit, leaving only home and title
			// shown.
			getSupportActionBar().setDisplayOptions(
					ActionBar.DISPLAY_SHOW_HOME 
					| ActionBar.DISPLAY_SHOW_TITLE);
		}
	}
	
	private void setupActionBarUpButton()
	{
		/*
		 * We need to not have the Up Button in the following scenarios:
		 * 		- It's from the login flow
		 * 		- TabsActivity (this is the top of the stack)
		 */
		
		/* check if the login_flow extra is in the intent */
		boolean isFromLoginFlow = false; /* assume we're not from the login flow to begin with */
		
		if (getIntent() != null)
		{
			// Only the presence of the LOGIN_FLOW extra counts; its value is ignored.
			isFromLoginFlow = getIntent().hasExtra("LOGIN_FLOW");
		}
		
		// Up is shown only for a logged-in user on a screen outside this list who did not arrive
		// through the login flow.
		if (AccountsActivity.isLoggedIn(this)
			&& !(this instanceof TabsActivity)
			&& !(this instanceof PostConfirmationActivity)
			&& !(this instanceof LinkAccountsActivity)
			&& !(this instanceof Main)
			&& !(this instanceof LoginActivity)
			&& !isFromLoginFlow)
		{
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
	}

	@Override
	public void onBackPressed()
	{	
		Logger.d(TAG, "Within onBAckPressed");
		
		// While the static flag is set, Back only sends a global kill broadcast typed for the
		// YouTube player and leaves this activity on screen.
		if (STApplication.isWithinYouTubePlayback == true)
		{
        	Intent REMOVE_YOUTUBE_FRAGMENT = new Intent("com.quavovel.soundtracking.ACTION_KILL").setType("com.quavovel.soundtracking/youtube");
        	Logger.d(TAG, "Sending YT kill broadcast");
        	sendBroadcast(REMOVE_YOUTUBE_FRAGMENT);
		}
		else
		{
			try
			{
				// An IllegalStateException from the fragment back stack, such as one after state
				// is saved, is logged and the press is dropped.
				super.onBackPressed();
			}
			catch(IllegalStateException e)
			{
				e.printStackTrace();
			}
		}
	}
	
	@Override
	protected void onDestroy()
	{
		mApp = null;
		
		// hideModalProgress does nothing once isFinishing() is true, so this call takes effect
		// only when the activity is destroyed without finishing.
		hideModalProgress();
		
		super.onDestroy();
		
		// To prevent memory leaks, unregister reciever we set up earlier
		if (logoutReciever != null)
		{
			LocalBroadcastManager.getInstance(this).unregisterReceiver(logoutReciever);
		}
	}
	
	/**
	 * Clears the memory footprint of the content view.
	 * Only list and player activities unbind their Drawables.
	 */
	public void triggerUnbindDrawables()
	{
		// Takes the first child of the content frame, the root of the layout set with
		// setContentView. With no layout set, the method returns without changes.
		ViewGroup v = (ViewGroup) ((ViewGroup) this.findViewById(android.R.id.content)).getChildAt(0);
		if (v == null)
			return;
		// Only list and player screens strip their views. Other subclasses leave unBound false.
		if (this instanceof STListActivity || this instanceof STPlayerActivity) 
		{
			unBound = true;
			unbindDrawables(v);
		}
	}
	
	@Override
	protected void onNewIntent(Intent intent) 
	{
		Logger.v(getLocalClassName(), "onNewIntent: " + intent.toString());
		
		// Without setIntent, getIntent would keep returning the intent that first launched the
		// activity.
		setIntent(intent);
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
		UAirship.shared().getAnalytics().activityStarted(this);
	}

	@Override
	public void onStop()
	{
		super.onStop();
		UAirship.shared().getAnalytics().activityStopped(this);
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		STApplication.isMenuInflated = false;
		// The views are present again once the activity resumes, so the unbound state is cleared.
		unBound = false;
	}

	public String getC(String name)
	{
		return Constants.getC(this, name);
	}

	public void initProgress()
	{
		// Has a visible effect only where setupActionBarLoader requested
		// FEATURE_INDETERMINATE_PROGRESS.
		setSupportProgressBarIndeterminateVisibility(true);
	}

	public void stopProgress()
	{
		setSupportProgressBarIndeterminateVisibility(false);
	}
	
	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
		Logger.d(TAG, "onLowMemory, clearing cache...");
		STUtils.clearMemory(this);
	}
	
	public static void clickedSearch(Context c)
	{
		Instrumentation.fireSimple("user clicked Music Search");
		
		Intent i = new Intent(c, SongSearchActivity.class);
		
		c.startActivity(i);
	}
	
	public static void clickedMusicID(Context c)
	{
		Instrumentation.fireSimple("user clicked Music ID");
		
		// Recording is locked before the listen screen opens, including on the path that only
		// shows a toast.
		ListenInstance.get(c).lockRecording(true);
		
		// Every model but the one named here opens ListenActivity directly. On that model it opens
		// only with a wired headset in, otherwise a toast reports no microphone. The context c
		// must be an Activity, because it is cast for startActivityForResult.
		if (!"Kindle Fire".equals(Build.MODEL)) 
		{
			Intent i = new Intent(c, ListenActivity.class);
			((Activity) c).startActivityForResult(i, REQ_ID);
		}
		else
		{
			AudioManager aM = (AudioManager) c.getSystemService(Context.AUDIO_SERVICE);
			
			if (aM != null && aM.isWiredHeadsetOn()) 
			{
				Intent i = new Intent(c, ListenActivity.class);
				((Activity) c).startActivityForResult(i, REQ_ID);
			}
			else
			{
				Toast t = Toast.makeText(c, c.getResources().getString(R.string.error_device_no_mic), Toast.LENGTH_LONG);
				// Centres the toast vertically, then shifts it 50 pixels up.
				t.setGravity(Gravity.CENTER_VERTICAL, 0, -50);
				t.show();
			}
		}
	}

	public static void clickedNowPlaying(Context c)
	{
		Instrumentation.fireSimple("user clicked Now Playing");
		
		Intent i = new Intent(c, MusicScannerActivity.class);
		c.startActivity(i);
	}
	
	public static <T> void startActivityOrFragmentFromStaticContext(Context c, Class<T> fragment_class, Bundle bundle)
	{
		// From TabsActivity it launches SubPagesActivity; inside SubPagesActivity it pushes the
		// fragment; from any other context it does nothing.
		if (c instanceof TabsActivity)
		{
			Intent intent = new Intent(c, SubPagesActivity.class);
		
			// Class is Serializable, so the fragment class travels as a serializable extra. The
			// bundle's entries are merged into the same extras.
			intent.putExtra("class", fragment_class);
			if (bundle != null)
			{
				intent.putExtras(bundle);
			}
			
			c.startActivity(intent);
		}
		else if (c instanceof SubPagesActivity)
		{
			((SubPagesActivity)c).addFragment(fragment_class, bundle);
		}
	}
	
	public <T> void startFragment(Class<T> fragment_class, Bundle bundle)
	{
		// Uses request code 0, so its result is handled like any other request coded 0.
		startFragmentForResult(fragment_class, bundle, 0);
	}
	
	public <T> void startFragmentForResult(Class<T> fragment_class, Bundle bundle, int requestCode)
	{
		// Inside SubPagesActivity the fragment joins the existing stack, and requestCode is not
		// used.
		if (this instanceof SubPagesActivity)
		{
			((SubPagesActivity)this).addFragment(fragment_class, bundle);
		}
		else
		{			
			Intent intent = new Intent(this, SubPagesActivity.class);
		
			intent.putExtra("class", fragment_class);
			if (bundle != null)
			{
				intent.putExtras(bundle);
			}
			
			
			startActivityForResult(intent, requestCode);
		}
		
	}

	@Override
	public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu)
	{
		// Clearing first keeps repeated calls from duplicating items when the menu is rebuilt.
		menu.clear();
		getSupportMenuInflater().inflate(R.menu.default_menu_action_bar, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item)
	{
		int sel = item.getItemId();
		
		switch(sel) 
		{		
			case MENU_UP:
			{
				// log anayltics
				instrumentUpButton();
				
				// CLEAR_TOP with NEW_TASK brings TabsActivity forward and removes activities above
				// it. This activity then finishes.
				Intent parentActivityIntent = new Intent(this, TabsActivity.class);
				parentActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(parentActivityIntent);
				finish();
				
				break;
			}
			
			case MENU_FLYOUT_CREATEPOST:
			{
				mFlyoutBuilder.enablePostButton(this);
				break;
			}
			
			case MENU_SEARCH_FRIEND:
			{
				Intent intent_findfriend = new Intent(this, SocialActivity.class);
				startActivity(intent_findfriend);
				break;
			}
			
			case MENU_SETTINGS:
			{
				Intent intent = new Intent(this, SettingsActivity.class);
				startActivity(intent);
				break;
			}
			
			default:
			{
				// Unhandled ids go to the superclass. Handled cases fall through to return true.
				return super.onOptionsItemSelected(item);
			}
		}

		return true;
	}
	
	/*
	 * Easter Egg for the UI designer.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem item = menu.findItem(MENU_FLYOUT_CREATEPOST);
		if (item != null)
		{
			// An item with a custom action view receives its own clicks, so this listener repeats
			// the MENU_FLYOUT_CREATEPOST action.
			final View view = item.getActionView();
			view.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View v)
				{
					mFlyoutBuilder.enablePostButton(STActivity.this);
				}
			});
			
			/*
			 * Start Easter Egg.
			 * 
			 * With a one in six chance, the post button rotates once after a delay.
			 */
			Random rand = new Random();
			// nextInt(6) returns 0 to 5, and only 3 triggers the animation, a one-in-six chance
			// each time the menu is prepared.
			int chance = rand.nextInt(6);
			
			boolean willAnimate = chance == 3 ? true : false;
			
			if (willAnimate)
			{
				// Put it on a 20 Second Delay.
 				Handler h = new Handler();
 				
 				Runnable r = new Runnable()
 				{
					@Override
					public void run()
					{
						// With a single value the animator runs from the view's current rotationX
						// to 360, over 1500 ms with an overshoot.
						ObjectAnimator animator = ObjectAnimator.ofFloat(view, "rotationX", 360);
						animator.setDuration(1500);
						animator.setInterpolator(new AnticipateOvershootInterpolator());
						animator.start();
					}
		            };

		        h.postDelayed(r, 20000);
			}
			/*
			 * End Easter Egg.
			 */
		}
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	/*
	 * Sends analytics that the user has cliecked the up button, and also includes
	 * how much deep within the app the user is (via mFragmentStack.size)
	 */
	private <T> void instrumentUpButton()
	{
		// see if we are a subpages activity - if we are, get the fragment stack
		if (this instanceof SubPagesActivity)
		{
			// grab the stack and get the size
			String stackSize = String.valueOf(((SubPagesActivity) this).mFragmentStack.size());
			
			// fire the event
			Instrumentation.fireKeyValue("clicked up button", "stack_size", stackSize);
		}
		else
		{
			// here we are somewhere outside of the nested SubPagesActivity 
			Instrumentation.fireSimple("clicked up button");
		}
		
	}
	
	///
	//Progress Dialog Controls
	///
	public void showModalProgress()
	{
		try
		{
			// No show while finishing. The two isAdded checks keep the shared fragment from being
			// added twice.
			if (!this.isFinishing())
			{
				if (!mProgDialog.isAdded())
				{
					Logger.d(TAG, "Showing dialog");
					
		            if (mProgDialog != null && !mProgDialog.isAdded()) 
		            {
		            	// The fragment tag is the localised loading string, the same text the
		            	// dialog displays.
		            	mProgDialog.show(getSupportFragmentManager(), getString(R.string.loading_data));
					}
		        }
			}
		}
		catch(IllegalStateException e)
		{
			// show commits a fragment transaction, which throws IllegalStateException after state
			// is saved; that case is logged and the dialog is not shown.
			e.printStackTrace();
		}
	}
	
	//Dialog Fragment to Use
	public static class ProgressDialogFragment extends DialogFragment 
	{
	     @Override
	     public Dialog onCreateDialog(Bundle savedInstanceState) 
	     {
	         // ProgressDialogFragment is a public static nested class so the fragment manager can
	         // recreate it. Its dialog shows the loading message and no progress value.
	         ProgressDialog dialog = new ProgressDialog(getActivity());
	         dialog.setMessage(getActivity().getString(R.string.loading_data));
	         return dialog;
	     }
	}

	public void hideModalProgress()
	{
		if (!this.isFinishing())
		{
			if (mProgDialog != null)
			{
				try
				{
					// commitAllowingStateLoss lets the removal go through even after
					// onSaveInstanceState.
					getSupportFragmentManager().beginTransaction().remove(mProgDialog).commitAllowingStateLoss();
				}
				catch(IllegalStateException e)
				{
					e.printStackTrace();
				}
			}
		}
	}	
	
	///
	//Debug Utility
	///
	protected void logIntentExtras(
		Intent intent)
	{
		if (intent != null) 
		{
			Bundle bundle = intent.getExtras();
			
			if (bundle != null) 
			{
				Set<String> keys = intent.getExtras().keySet();
				
				for (String key : keys) 
				{
					// When LOGIN_FLOW is present every key is read as a boolean, so non-boolean
					// values log false. Otherwise every key is read as a string, so non-string
					// values log null.
					if (intent.hasExtra("LOGIN_FLOW")) 
					{
						Logger.v(getLocalClassName(), "extra: " + key + " => " + intent.getBooleanExtra(key, false));
					}
					else
					{
						Logger.v(getLocalClassName(), "extra: " + key + " => " + intent.getStringExtra(key));
					}
				}
			}
			else
			{
				Logger.v(TAG, "no extras");
			}
		}
		else
		{
			Logger.v(TAG, "null intent");
		}		
	}

	public void setRefreshMenuItem(MenuItem item)
	{
		// Stored for subclasses, which read the public field.
		refreshMenuItem = item;
	}

	protected void unbindDrawables(
		View view)
	{
		if (view.getBackground() != null)
		{
			// Detaching the callback drops the drawable's reference back to this view.
			view.getBackground().setCallback(null);
		}
		
		// AdapterView children are skipped because AdapterView rejects removeAllViews with
		// UnsupportedOperationException. Any other ViewGroup is cleared after each child is
		// unbound.
		if (view instanceof ViewGroup && !(view instanceof AdapterView))
		{
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
			{
				unbindDrawables(((ViewGroup) view).getChildAt(i));
			}
			
			((ViewGroup) view).removeAllViews();
		}
	}
	
	@Override
	public boolean onSearchRequested()
	{
		boolean pressedKey = false;
		// On these screens the search key is ignored by returning false. Elsewhere it opens
		// SongSearchActivity with CLEAR_TASK and returns true.
		if (this instanceof SongSearchActivity
			|| this instanceof CreatePostActivity
			|| this instanceof PostConfirmationActivity
			|| this instanceof NameTaggingActivity
			|| this instanceof LoginActivity
			|| this instanceof AccountsActivity) 
		{
			pressedKey = false;
		}
		else
		{
			Intent intent = new Intent(this, SongSearchActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(intent);
			
			pressedKey = true;
		}
		
		return pressedKey;
	}

	@Override
	protected void onActivityResult(
		int requestCode,
		int resultCode,
		Intent data)
	{
		// propagate activity results to the active Facebook session.
		
		super.onActivityResult(requestCode, resultCode, data);
		
		// super runs first so fragments get the result. The result is also forwarded to any active
		// Facebook session, for example to finish a login started from this activity.
		Session s = Session.getActiveSession();
		
		Logger.d(TAG, "Inside onActivityResult with requestCode = " + requestCode + " resultCode = " + resultCode + " and data = ");
		
        if (s != null) 
        {
        	Logger.i(TAG, "FB session was not null");
        	s.onActivityResult(this, requestCode, resultCode, data);
        }
	}
	
	@Override
	public void onAuthSuccess()
	{
		Logger.i(TAG, "inside onAuthSuccess()");
		hideModalProgress();
		stopProgress();
		
		if (mAuthProvider != null) 
		{
			// Persists true under the provider's shareKey, so later code can see this provider was
			// authorised.
			Persist.setBoolean(this, mAuthProvider.shareKey, true);
		}
	}
	
	@Override
	public void onAuthError(
		String errorMessage)
	{
		// The Thread is never started. runOnUiThread only calls its run(), so the UI updates
		// happen on the main thread whichever thread reports the error.
		runOnUiThread(new Thread()
		{
			@Override
			public void run()
			{
				Logger.e(TAG, "inside onAuthError()");
	            hideModalProgress();
	            stopProgress();
	            // Inserts the provider's name into the base_st_act_unable_to_auth format string
	            // shown in the toast.
	            String s = String.format(getString(R.string.base_st_act_unable_to_auth), mAuthProvider.name);
	            Toast.makeText(STActivity.this, s, Toast.LENGTH_LONG).show();
			}
		});
	}

	public void initViewUtils()
	{
		// Passes the activity's content frame to ViewUtils so the layout is fitted below the
		// action bar and the soft button bar.
		ViewGroup layout = (ViewGroup) findViewById(android.R.id.content);

		ViewUtils viewUtils = new ViewUtils(this);
		viewUtils.fitLayoutBelowActionBar();
		viewUtils.fitLayoutBelowSoftButtonBar(layout);
	}
}
