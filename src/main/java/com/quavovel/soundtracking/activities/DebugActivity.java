/*
 * Developer screen with several tools. It shows memory use, clears the image loader's memory and
 * disc caches, logs the Urban Airship push ID, opens ListenActivity with a send intent, and
 * switches the backend environment. The environment spinner is tied to the persisted ENVIRONMENT
 * string. Its starting position is read from that string. Picking a different entry signs the user
 * out through the inherited logoutAll and then writes the new value. mSpinnerPosition holds the
 * last applied choice, so selecting the same entry again does nothing.
 */
package com.quavovel.soundtracking.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Debug;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.quavovel.soundtracking.R;
import com.quavovel.soundtracking.io.Persist;
import com.quavovel.soundtracking.ui.STTextView;
import com.quavovel.soundtracking.util.Logger;
import com.quavovel.soundtracking.util.viewutils.ViewUtils;
import com.urbanairship.push.PushManager;
import com.urbanairship.push.PushPreferences;

public class DebugActivity extends AccountsActivity implements View.OnClickListener {

	static final String TAG = "DebugActivity";

	private ProgressBar mProgressBar;
	private STTextView mTxtDeviceMemory;
	private STTextView mTxtMemoryPercent;
	private Spinner mSpinnerEnv;
	/**
	 * Index into envs of the applied environment. It stays 0 when no stored value matches.
	 */
	private int mSpinnerPosition = 0;


	/**
	 * The order must match both switch blocks: index 0, 1 and 2 map to PRODUCTION, STAGING and
	 * SANDBOX.
	 */
	String[] envs = { "Production", "Staging", "Sandbox" };

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// stop spinner since we dont have data to load
		stopProgress();

		setContentView(R.layout.activity_debug);

		// initUI must run first, because the other calls use the views it looks up.
		initUI();
		initViewUtils();
		initEnvSpinner();
		
		displayMemory();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Unlike the parent, this does not call super, so nothing is added and the menu stays
		// empty.
		menu.clear();

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		int sel = item.getItemId();
		boolean handled = false;

		switch (sel) {
		case android.R.id.home:
			finish();
			handled = true;
			break;


		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}
		return handled;
	}

	private void initUI(){

		findViewById(R.id.btn_clear_memory_cache).setOnClickListener(this);
		findViewById(R.id.btn_clear_disc_cache).setOnClickListener(this);
		findViewById(R.id.btn_log_urbanairship).setOnClickListener(this);
		findViewById(R.id.btn_test).setOnClickListener(this);

		mTxtDeviceMemory = (STTextView) findViewById(R.id.txt_device_memory);
		mTxtMemoryPercent = (STTextView) findViewById(R.id.txt_memory_percent);

		mProgressBar = (ProgressBar)findViewById(R.id.pb_memory);

		mSpinnerEnv = (Spinner) findViewById(R.id.environment_spinner);
	}

	private void initEnvSpinner(){
		// Serves data to the spinner that lists the available environments
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, envs);
		mSpinnerEnv.setAdapter(adapter);

		mSpinnerEnv.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			public void onItemSelected(AdapterView<?> parent, View arg1, int position, long arg3) {
				// Switching environment logs the user out first
				if (position != mSpinnerPosition) {
					mSpinnerPosition = position;

					// Logout runs before the new value is stored. logoutAll deletes every Persist
					// entry except NONE, so writing first would lose the choice.
					logoutAll();
					switch (position) {
					case 0:
						Persist.setString(DebugActivity.this, "ENVIRONMENT", "PRODUCTION");
						break;
					case 1:
						Persist.setString(DebugActivity.this, "ENVIRONMENT", "STAGING");
						break;
					case 2:
						Persist.setString(DebugActivity.this, "ENVIRONMENT", "SANDBOX");
						break;
					default:
						break;
					}

					Toast.makeText(DebugActivity.this, "Environment has been updated", Toast.LENGTH_SHORT).show();

				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
				// Do nothing
			}
		});

		// This sets mSpinnerPosition before setSelection, so the callback for the stored
		// environment sees no change and does not sign the user out.
		initInitialSpinnerPosition();
	}

	private void initInitialSpinnerPosition() {
		// An unrecognised value leaves mSpinnerPosition unchanged, which is 0 on a fresh screen.
		String environment = Persist.getString(this, "ENVIRONMENT");

		if (environment.equals("PRODUCTION"))
			mSpinnerPosition = 0;
		else if (environment.equals("STAGING"))
			mSpinnerPosition = 1;
		else if (environment.equals("SANDBOX"))
			mSpinnerPosition = 2;

		mSpinnerEnv.setSelection(mSpinnerPosition);
	}

	private void displayMemory(){
		Debug.MemoryInfo memoryInfo = new Debug.MemoryInfo();
		Debug.getMemoryInfo(memoryInfo);

		// MemoryInfo totals are in kB, so dividing by 1024 gives MB. maxMemory is in bytes, so it
		// is divided twice.
		double total_pps = memoryInfo.getTotalPss() / 1024.0;
		double total_private_dirty = memoryInfo.getTotalPrivateDirty() / 1024.0;
		double total_shared_dirty = memoryInfo.getTotalSharedDirty() / 1024.0;
		double total_max = (double) Runtime.getRuntime().maxMemory() / 1024.0 / 1024.00;
		// Worked example: a Pss of 32768 kB is 32 MB; with a 64 MB max this gives 50. Pss covers
		// the whole process while maxMemory is the Java heap limit, so the ratio is rough and can
		// pass 100.
		int percentage_used = (int) (100 * total_pps / total_max);

		String memMessage = String.format("Memory use: \nPss=%.2f MB \nPrivate=%.2f MB \nShared=%.2f MB\nMax=%.2f MB",
				total_pps, total_private_dirty, total_shared_dirty, total_max);
		mProgressBar.setProgress(percentage_used);
		mTxtMemoryPercent.setText(percentage_used + "%");

		mTxtDeviceMemory.setText(memMessage);
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.btn_clear_memory_cache:
			// Only clearing the memory cache changes the readout, so only this case refreshes it.
			ImageLoader.getInstance().clearMemoryCache();
			Toast.makeText(this, "Memory cache cleared.", Toast.LENGTH_SHORT).show();
			// update memory info
			displayMemory();
			break;
		case R.id.btn_clear_disc_cache:
			ImageLoader.getInstance().clearDiscCache();
			Toast.makeText(this, "Disc cache cleared.", Toast.LENGTH_SHORT).show();
			break;
		case R.id.btn_log_urbanairship:
			PushPreferences prefs = PushManager.shared().getPreferences();
			Logger.e(TAG, "###DEBUG###\nUrbanAirship Token: " + prefs.getPushId() + "\n###DEBUG###");
			Toast.makeText(this, "UrbanAirship Token printed in the logcat", Toast.LENGTH_SHORT).show();
			break;
		case R.id.btn_test:
			Intent share = new Intent(Intent.ACTION_SEND);
			// The component is named explicitly in this package, and the send intent carries no
			// data or type.
			share.setClassName("com.quavovel.soundtracking", "com.quavovel.soundtracking.activities.ListenActivity");
			startActivity(share);
			break;
		default:
			break;
		}
	}

	@Override
	public void initViewUtils() {
		// The root content view is passed so the layout can be fitted below the soft button bar.
		ViewGroup layout = (ViewGroup) findViewById(android.R.id.content);
		ViewUtils viewUtils = new ViewUtils(this);
		viewUtils.fitLayoutBelowActionBar();
		viewUtils.fitLayoutBelowSoftButtonBar(layout);
		
	}

}
