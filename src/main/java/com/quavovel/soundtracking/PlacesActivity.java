/*
 * Lets the user pick a nearby venue or region and hands the choice back to the caller through
 * setResult with RESULT_VENUE or RESULT_REGION. Both onCreate and the Refresh menu run initUpdate,
 * which checks for an enabled coarse location provider. It then calls onLocationUpdate, which
 * reads the last known fix and starts two background tasks in parallel: a SimpleGeo context lookup
 * that fills the regions list, and a Foursquare venue search that fills the venues list. Each task
 * sets its own flag in isFoursquareFinished and isSGFinished under the activity's lock, so the
 * progress indicator stops only when the second one finishes. Typed searches reuse doSearch
 * against a separate list and need hasFix to be set first.
 */
package com.quavovel.soundtracking;

import android.content.Context;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.quavovel.soundtracking.adapters.VenuesAdapter;
import com.quavovel.soundtracking.models.v1.Place;
import com.quavovel.soundtracking.util.Util;
import com.simplegeo.client.SimpleGeoContextClient;

import fi.foyt.foursquare.api.FoursquareApiException;
import fi.foyt.foursquare.api.Result;
import fi.foyt.foursquare.api.entities.CompactVenue;
import fi.foyt.foursquare.api.entities.VenuesSearchResult;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlacesActivity extends BaseSoundTrackingActivity {

	static final String TAG = "PlacesActivity";
	/**
	 * Shared SimpleGeo client; its token is set in onCreate before any getContext call made by
	 * onLocationUpdate.
	 */
	SimpleGeoContextClient client;

	/**
	 * Item id added in onPrepareOptionsMenu and matched in onMenuItemSelected.
	 */
	public static int MENU_REFRESH = 80;

	/**
	 * RESULT_VENUE carries venue_id, venue_name, lat and lng extras; RESULT_REGION carries the
	 * region extras built in didLoadContext.
	 */
	public static final int RESULT_VENUE = RESULT_FIRST_USER + 0;
	public static final int RESULT_REGION = RESULT_FIRST_USER + 1;

	LayoutInflater inflater;
	ViewGroup mainLayout;
	TextView fourSqText;

	ListView listVenues;
	ListView listRegions;

	EditText search;
	Button btnSearch;
	ListView listSearch;

	/**
	 * Each background task sets its own flag and stops the progress only if the other flag is
	 * already set; both are reset together in onLocationUpdate and read or written only while
	 * holding the activity's lock.
	 */
	boolean isFoursquareFinished = false;
	boolean isSGFinished = false;
	double lat;
	double lon;
	/**
	 * Set once a location has been read; doSearch refuses to run until it is true.
	 */
	boolean hasFix = false;

	/**
	 * A Region feature becomes selectable only if the category of its first classifier is in this
	 * list.
	 */
	static ArrayList<String> categoriesOfInterest = new ArrayList<String>();
	static {
		categoriesOfInterest.add("Administrative");
		categoriesOfInterest.add("Neighborhood");
		categoriesOfInterest.add("Municipal");
		categoriesOfInterest.add("Urban Area");
		categoriesOfInterest.add("Provincial");
		categoriesOfInterest.add("Subnational");
		categoriesOfInterest.add("National");
		
	}
	/**
	 * Only these categories receive the address state, so a "Provincial", "Subnational" or
	 * "National" region gets no state extra.
	 */
	static ArrayList<String> categoriesToAddState = new ArrayList<String>();
	static {
		categoriesToAddState.add("Administrative");
		categoriesToAddState.add("Neighborhood");
		categoriesToAddState.add("Municipal");
		categoriesToAddState.add("Urban Area");
		
	}

	ImageButton btnCancel;
	LocationManager locationManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must be requested before initUI calls setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		initUI();
		client = SimpleGeoContextClient.getInstance();
		client.getHttpClient().setToken(getC("SIMPLE_GEO_OAUTH_KEY"),
				getC("SIMPLE_GEO_SECRET"));
		// Acquire a reference to the system Location Manager

		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		myApp.loginIfNot();

		initUpdate();
	}

	public void initUpdate() {

		Criteria locationCritera = new Criteria();
		// With enabledOnly true, getBestProvider returns null when no enabled provider fits these
		// criteria, which takes the settings branch.
		locationCritera.setAccuracy(Criteria.ACCURACY_COARSE);

		locationCritera.setAltitudeRequired(false);
		locationCritera.setBearingRequired(false);
		locationCritera.setPowerRequirement(Criteria.NO_REQUIREMENT);

		String providerName = locationManager.getBestProvider(locationCritera,
				true);

		if (providerName != null
				&& locationManager.isProviderEnabled(providerName)) {
			// The search field is shown only when a provider is usable; otherwise it is hidden and
			// the location settings screen is opened, and the Refresh item runs this check again.
			initProgress();
			onLocationUpdate();
			search.setVisibility(View.VISIBLE);
			
		} else {
			search.setVisibility(View.GONE);
			Toast.makeText(this, "Please enable location updates",
					Toast.LENGTH_LONG).show();
			Intent myIntent = new Intent(
					android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
			startActivity(myIntent);
		}

	}

	public void initUI() {

		setContentView(R.layout.places);
		Util.movePbarRight(this);

		mainLayout = (ViewGroup) findViewById(R.id.places_layout_main);
		
		search = (EditText) findViewById(R.id.places_search);
		search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {

				// Only the Done action starts a search; returning false leaves the event
				// unconsumed so default handling still runs.
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					// Typed searches go to listSearch, which leaves the nearby venues in
					// listVenues untouched.
					doSearch(search.getEditableText().toString(), listSearch);
				}
				return false;
			}
		});

		listSearch = (ListView) findViewById(R.id.places_search_venues);

		btnSearch = (Button) findViewById(R.id.places_btn_search);
		btnSearch.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				doSearch(search.getEditableText().toString(), listSearch);
			}
		});

		search.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

				// Any edit enables the button, and nothing in this class disables it again.
				btnSearch.setEnabled(true);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		search.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View arg0, boolean isFocused) {
				// The search button is visible only while the field has focus.
				if (isFocused) {
					btnSearch.setVisibility(View.VISIBLE);
				} else {
					btnSearch.setVisibility(View.GONE);
				}
			}
		});
		listVenues = (ListView) findViewById(R.id.places_layout_venues);

		listRegions = (ListView) findViewById(R.id.places_layout_regions);
		fourSqText = ((TextView) findViewById(R.id.places_txt_region));

	}

	// Define a listener that responds to location updates
	final LocationListener locationListener = new LocationListener() {
		// The passed location is ignored; onLocationUpdate reads the cached fix again, and the
		// listener is then removed, so it acts once per registration.
		public void onLocationChanged(Location location) {
			// Called when a new location is found by the location provider.
			Log.d(TAG, "location has changed/updated");
			onLocationUpdate();
			// only the first update is needed
			locationManager.removeUpdates(this);
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		public void onProviderEnabled(String provider) {
		}

		public void onProviderDisabled(String provider) {
		}
	};

	/**
	 * Walks the enabled providers in the order returned and uses the first one that is the network
	 * or GPS provider; any other provider is skipped. If that provider has no cached fix,
	 * locationListener is registered with 0 ms and 0 m limits and null is returned, so the caller
	 * waits for the callback. If neither provider is enabled, the result is null.
	 */
	public Location getLastKnownLocation() {
		Log.d(TAG, " getLastKnownLocation()");

		List<String> providers = locationManager.getProviders(true);
		for (String prov : providers) {
			if (prov.equals(LocationManager.NETWORK_PROVIDER)) {
				Location ret = locationManager
						.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
				if (ret == null) {
					locationManager
							.requestLocationUpdates(
									LocationManager.NETWORK_PROVIDER, 0, 0,
									locationListener);
				}
				return ret;
			}
			if (prov.equals(LocationManager.GPS_PROVIDER)) {
				Location ret = locationManager
						.getLastKnownLocation(LocationManager.GPS_PROVIDER);
				if (ret == null) {
					locationManager.requestLocationUpdates(
							LocationManager.GPS_PROVIDER, 0, 0,
							locationListener);
				}
				return ret;
			}
		}
		return null;
	}

	/**
	 * Without a cached fix this returns before starting any lookup; the listener registered by
	 * getLastKnownLocation calls back here once a fix arrives.
	 */
	public void onLocationUpdate() {

		Location lkl = getLastKnownLocation();
		if (lkl == null) {
			Log.d(TAG, "lkl == null");
			return;
		}
		lat = lkl.getLatitude();
		lon = lkl.getLongitude();
		hasFix = true;

		// Both flags are reset before either task starts, so a completion left over from an
		// earlier round cannot stop the progress early.
		synchronized (PlacesActivity.this) {
			isFoursquareFinished = false;
			isSGFinished = false;
		}

		Log.d(TAG, "lat" + lat);
		Log.d(TAG, "lon" + lon);

		new AsyncTask<String, String, HashMap<String, Object>>() {

			@Override
			protected HashMap<String, Object> doInBackground(String... params) {

				HashMap<String, Object> ret = null;
				try {
					// Runs off the UI thread; on IOException the result is null, so didLoadContext
					// returns at once, but the flag is still set so the progress can stop.
					ret = client.getContext(lat, lon);

				} catch (IOException e) {
					Log.d(TAG, e.getMessage(), e);
				}

				return ret;
			}

			@Override
			protected void onPostExecute(HashMap<String, Object> result) {
				super.onPostExecute(result);

				// Whichever of the two tasks finishes second calls stopProgress.
				synchronized (PlacesActivity.this) {
					isSGFinished = true;
					if (isFoursquareFinished)
						stopProgress();
				}

				try {
					didLoadContext(result);
				} catch (JSONException e) {
					Log.d(TAG, e.getMessage(), e);
				}
			}

		}.execute();

		// A null query asks for venues near lat,lon; hasFix is already true at this point, so the
		// guard in doSearch passes.
		doSearch(null, listVenues);

	}

	/**
	 * Expects "features" as a JSONArray and "address" as a JSONObject. It keeps only Region
	 * features in the categories of interest and lists them by name; picking one returns its
	 * intent. A missing key such as city makes getString throw, and the exception is logged by the
	 * caller, leaving the regions list unchanged.
	 */
	public void didLoadContext(HashMap<String, Object> result)
			throws JSONException {
		if (result == null)
			return;

		JSONArray features = (JSONArray) result.get("features");
		JSONObject address = (JSONObject) result.get("address");
		if (features == null || address == null)
			return;

		JSONObject properties = null;
		if (address != null)
			properties = address.getJSONObject("properties");

		String city = properties.getString("city");
		String state = null;

		final Bundle regions = new Bundle();
		if (properties.has("state"))
			state = properties.getString("state");

		
		int len = features.length();
		for (int i = 0; i < len; i++) {

			JSONObject feature = features.getJSONObject(i);
			JSONArray classifiers = feature.getJSONArray("classifiers");
			// Only the first classifier of each feature is examined; a feature with no classifiers
			// is skipped.
			if (classifiers.length() <= 0)
				continue;

			JSONObject classifier = classifiers.getJSONObject(0);
			String category = classifier.getString("category");
			String type = classifier.getString("type");

			if (!type.equalsIgnoreCase("Region")) {
				continue;
			}

			
			if (!categoriesOfInterest.contains(category)) {
				
				continue;
			}

			Bundle region = new Bundle();
			region.putString("region_name", feature.getString("name"));
			region.putString("simplegeo_href", feature.getString("href"));
			region.putString("simplegeo_handle", feature.getString("handle"));
			region.putString("bounds", feature.getString("bounds"));
			region.putString("category", category);
			region.putString("subcategory", classifier.getString("subcategory"));

			// Example: a "Neighborhood" region gets both city and state; a "Municipal" region gets
			// only state; a "National" region gets neither.
			if (city != null && category.equals("Neighborhood"))
				region.putString("city", city);
			if (state != null && categoriesToAddState.contains(category))
				region.putString("state", state);

			// Regions are keyed by name, so a later feature with the same name replaces the
			// earlier one.
			regions.putBundle(feature.getString("name"), region);

		}

		// A JSON summary of every region is built first because it is attached as the
		// simplegeo_regions string to every region intent, so the caller receives the full set
		// whichever row is picked.
		final JSONArray rArr = new JSONArray();
		for (String key : regions.keySet()) {
			Bundle region = regions.getBundle(key);
			JSONObject hold = new JSONObject();
			hold.put("region_name", region.getString("region_name"));
			hold.put("simplegeo_href", region.getString("simplegeo_href"));
			hold.put("category", region.getString("category"));
			hold.put("simplegeo_handle", region.getString("simplegeo_handle"));
			rArr.put(hold);
		}

		final ArrayList<String> regArr = new ArrayList<String>();
		final ArrayList<Intent> regIntents = new ArrayList<Intent>();

		// Both lists are filled in one pass over the unchanged bundle, so index pos in the adapter
		// matches the intent at pos in regIntents.
		for (String key : regions.keySet()) {
			Bundle region = regions.getBundle(key);
			regArr.add(region.getString("region_name"));

			Intent regIntent = new Intent();
			regIntent.putExtra("region_name", region.getString("region_name"));
			regIntent.putExtra("simplegeo_handle",
					region.getString("simplegeo_handle"));
			regIntent.putExtra("simplegeo_href",
					region.getString("simplegeo_href"));
			regIntent.putExtra("lat", lat);
			regIntent.putExtra("lng", lon);

			regIntent.putExtra("simplegeo_regions", rArr.toString());

			regIntents.add(regIntent);

		}
		listRegions.setAdapter(new ArrayAdapter<String>(this,
				R.layout.place_text, regArr));
		listRegions
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int pos, long id) {
						// The pre-built intent for the tapped row becomes the result, and finish
						// returns it to the caller.
						Intent i = regIntents.get(pos);
						setResult(RESULT_REGION, i);
						finish();
					}
				});

	}

	/**
	 * Each call starts a new background venue search near lat,lon; searchStr may be null for an
	 * unfiltered nearby search. Results replace the adapter of lv.
	 */
	public void doSearch(final String searchStr, final ListView lv) {

		if (!hasFix) {
			Toast.makeText(this, "Waiting for your location",
					Toast.LENGTH_SHORT).show();
			return;
		}

		initProgress();

		new AsyncTask<String, String, CompactVenue[]>() {

			@Override
			protected CompactVenue[] doInBackground(String... params) {

				CompactVenue[] ret = null;

				try {

					// The first argument is the "lat,lon" string; searchStr is the query; every
					// other option is null.
					Result<VenuesSearchResult> venuesSearch = myApp.m4Sq
							.venuesSearch(lat + "," + lon, null, null, null,
									searchStr, null, null, null, null, null,
									null);
					// On a null response or a FoursquareApiException ret stays null; onPostExecute
					// still sets its flag, then returns without changing lv, so the old results
					// stay on screen.
					if (venuesSearch != null && venuesSearch.getResult() != null) {

						Log.d(TAG, "venues received from 4sq");
						ret = venuesSearch.getResult().getVenues();
					} else {
						Log.d(TAG, "venues null from 4sq");
					}

				} catch (FoursquareApiException e) {
					Log.d(TAG, e.getMessage(), e);
				}

				return ret;
			}

			@Override
			protected void onPostExecute(CompactVenue[] venues) {

				synchronized (PlacesActivity.this) {
					isFoursquareFinished = true;
					if (isSGFinished)
						stopProgress();
				}

				Log.d(TAG, "search complete venues == null:" + (venues == null));
				if (venues == null) {
					return;
				}
				final ArrayList<String> venArr = new ArrayList<String>();
				final ArrayList<String> venIds = new ArrayList<String>();
				ArrayList<Place> venAddr = new ArrayList<Place>();
				for (CompactVenue v : venues) {

					Log.d(TAG, v.getName());

					venArr.add(v.getName());
					venIds.add(v.getId());
					// The address text is joined from whichever parts are present. Example:
					// address "1 Main St", city "Springfield" and a null state give "1 Main St ,
					// Springfield"; a null address with city "Springfield" gives " , Springfield".
					String addr = "";
					if (v.getLocation().getAddress() != null)
						addr = v.getLocation().getAddress();
					if (v.getLocation().getCity() != null)
						addr = addr + " , " + v.getLocation().getCity();
					if (v.getLocation().getState() != null)
						addr = addr + " , " + v.getLocation().getState();

					Place place = new Place();
					place.setName(v.getName());
					place.setFormatted_address(addr);
					venAddr.add(place);

				}
				
				// venArr and venIds are filled in the same order as venAddr, so a row position
				// indexes all three.
				VenuesAdapter venuesAdapter = new VenuesAdapter(
						PlacesActivity.this, 0, venAddr);
				lv.setAdapter(venuesAdapter);
				
				venuesAdapter.notifyDataSetChanged();
				lv.destroyDrawingCache();
				
				lv.setVisibility(View.GONE);
				lv.setVisibility(View.VISIBLE);
				
				lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int pos, long id) {
						String vid = venIds.get(pos);
						String text = venArr.get(pos);
						Intent i = new Intent();
						i.putExtra("venue_id", vid);
						i.putExtra("venue_name", text);
						// The venue result carries the device position of this search, not the
						// venue's own coordinates.
						i.putExtra("lat", lat);
						i.putExtra("lng", lon);
						setResult(RESULT_VENUE, i);
						finish();
					}
				});

			}

		}.execute();

	}

	@Override
	protected void onDestroy() {
		// Removes any listener still waiting for a first fix, so no callback reaches this activity
		// after it is destroyed.
		if (locationManager != null)
			locationManager.removeUpdates(locationListener);
		super.onDestroy();
	}

	@Override
	public void onResult(Intent i, int requestCode, int resultCode) {
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		// Cleared each time because this method runs before every display of the menu; without it,
		// another Refresh item would be added each time.
		menu.clear();

		menu.add(0, MENU_REFRESH, 0, "Refresh").setIcon(
				R.drawable.ic_menu_refresh);

		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {

		int sel = item.getItemId();

		// Returns true for every item, so any selection counts as handled; only Refresh does
		// anything.
		if (sel == MENU_REFRESH) {
			initUpdate();
		}

		return true;
	}

}
