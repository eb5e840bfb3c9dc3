/*
 * Lets the user pick either a nearby venue or their current neighborhood, and returns the choice
 * as JSON in the result intent. The location client connects in onResume. Once onConnected has a
 * location fix, it runs kindleCheckAndSearch, which stores the coordinates in UserSingleton and
 * looks up cached PlaceList rows for the search text in the ORMLite database. A fresh row's JSON
 * is reused; otherwise the server is searched. A neighborhood lookup then runs alongside.
 * populatePlacesAndStoreInCache parses venue JSON, stores new results, trims the cache to seven
 * rows and fills the list. Tapping a row or the neighborhood row goes through handleLocationClick,
 * which sets the result and finishes. The places, neighborhood, cache_count and reusingCachedEntry
 * fields are shared by these steps.
 */
package com.quavovel.soundtracking.activities;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.quavovel.soundtracking.R;
import com.quavovel.soundtracking.adapters.VenuesAdapter;
import com.quavovel.soundtracking.auth.UserSingleton;
import com.quavovel.soundtracking.io.ORMHelper;
import com.quavovel.soundtracking.io.Persist;
import com.quavovel.soundtracking.io.STRequest;
import com.quavovel.soundtracking.io.STResponse;
import com.quavovel.soundtracking.io.VenueSearchRequest;
import com.quavovel.soundtracking.models.v1.Place;
import com.quavovel.soundtracking.models.v1.PlaceList;
import com.quavovel.soundtracking.models.v1.PlaceWrapper;
import com.quavovel.soundtracking.util.Logger;
import com.quavovel.soundtracking.util.viewutils.ViewUtils;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 *         Displays a list of locations.
 */
public class PlacesActivity extends STActivity implements GooglePlayServicesClient.ConnectionCallbacks, GooglePlayServicesClient.OnConnectionFailedListener {
    static final String TAG = "PlacesActivity";

    /**
     * Cached rows whose query column matches the current search text; the last element is treated
     * as the most recent entry.
     */
    private List<PlaceList> placeList;

    /**
     * Venues currently shown in the list; handleLocationClick indexes into it by list position, so
     * it must match the adapter's data.
     */
    private ArrayList<Place> places;

    private ListView mListView;

    private LinearLayout neighborhoodRow;

    private Button btnSearch;

    private EditText search;

    private ProgressBar placeProg;

    private TextView regionName;

    private TextView regionAddress;

    private ImageView autoLocIcon;

    /**
     * Number of cached PlaceList rows, re-read after each insert and after pruning; a value above
     * 7 triggers pruning.
     */
    private long cache_count;

    /**
     * True only while tryCachedQueryOrSearch replays cached JSON, so populatePlacesAndStoreInCache
     * does not write that JSON back as a new row.
     */
    private boolean reusingCachedEntry;

    public static final int RESULT_VENUE = 1;

    public static final int RESULT_REGION = 2;

    /**
     * Position passed by the neighborhood row to handleLocationClick; -1 can never be a real list
     * position, so it marks the region case.
     */
    private static final int IM_A_REGION = -1;

    /**
     * Created in onCreate, connected in onResume and disconnected in onStop.
     */
    private LocationClient mLocationClient;

    /**
     * Obtained lazily by getHelper and released once in onDestroy.
     */
    private ORMHelper ORM;

    private Dao<PlaceList, Integer> placeListDao = null;

    private Dao<Place, Integer> placeDao = null;

    /**
     * Neighborhood parsed from the server lookup; handleLocationClick falls back to
     * UserSingleton's neighborhood when this is still null.
     */
    private Place neighborhood;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initUI must run before initViewUtils, because initViewUtils uses mListView, which initUI
        // assigns.
        initUI();

        initViewUtils();

        mLocationClient = new LocationClient(this, this, this);

        this.ORM = getHelper();

        try {
            placeListDao = ORM.getPlaceListDao();
            placeDao = ORM.getPlaceDao();
            // If counting fails, cache_count stays 0 and nothing is pruned until a later count
            // succeeds.
            this.cache_count = placeListDao.countOf();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        Logger.i(TAG, "Cached **** " + cache_count + " **** queries");
        // Restores the last persisted query into the search box. This runs before onResume
        // connects, so the search started from onConnected reads the restored text.
        if (getIntent().hasExtra("com.quavovel.soundtracking.USE_LAST_CACHED_QUERY")) {
            String lastQuery = Persist.getString(PlacesActivity.this, "com.quavovel.soundtracking.STRING_LAST_PLACE_QUERY");
            search.setText(lastQuery);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The search starts from onConnected, not here, so every resume reconnects and runs the
        // lookup again.
        mLocationClient.connect();
        getSupportActionBar().setTitle(getString(R.string.pick_a_place));
    }

    @Override
    public void onStop() {
        super.onStop();
        // Pairs with the connect call in onResume.
        mLocationClient.disconnect();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (this.ORM != null) {
            // Releases the helper obtained through OpenHelperManager; clearing the field keeps a
            // second onDestroy from releasing it twice.
            OpenHelperManager.releaseHelper();
            this.ORM = null;
        }
    }

    public ORMHelper getHelper() {
        if (this.ORM == null) {
            // OpenHelperManager hands out a shared helper, which is why onDestroy must release it
            // rather than close it.
            this.ORM = OpenHelperManager.getHelper(this, ORMHelper.class);
        }
        return this.ORM;
    }

    public void kindleCheckAndSearch() {
        // Uses whatever text the search box holds at the moment the location becomes available.
        tryCachedQueryOrSearch(this.search.getText().toString());
    }

    public void tryCachedQueryOrSearch(String query) {


        // Refreshes the shared coordinates that the expiry check and both server requests read;
        // without a fix, the previously stored coordinates are used.
        if (mLocationClient != null && mLocationClient.getLastLocation() != null) {
            UserSingleton.setLat(mLocationClient.getLastLocation().getLatitude());
            UserSingleton.setLon(mLocationClient.getLastLocation().getLongitude());
        }


        // The previous query and timestamp are read only for logging, because the next two calls
        // overwrite them.
        long lastQueryMillis = Persist.getLong(PlacesActivity.this, "com.quavovel.soundtracking.INT_LAST_PLACE_QUERY_TIMESTAMP");
        String lastQuery = Persist.getString(PlacesActivity.this, "com.quavovel.soundtracking.STRING_LAST_PLACE_QUERY");
        Logger.d(TAG, "last Query = " + lastQuery + " at time: " + String.valueOf(lastQueryMillis));

        // Saved so a later launch with USE_LAST_CACHED_QUERY can put this text back into the
        // search box.
        Persist.setString(PlacesActivity.this, "com.quavovel.soundtracking.STRING_LAST_PLACE_QUERY", query);
        Persist.setLong(PlacesActivity.this, "com.quavovel.soundtracking.INT_LAST_PLACE_QUERY_TIMESTAMP", System.currentTimeMillis());
        Logger.d(TAG, "New query = " + query + "  at time: " + System.currentTimeMillis());

        try {
            // Fetches every cached row whose query column exactly equals the query text.
            placeList = placeListDao.query(placeListDao.queryBuilder().where().eq("query", query).prepare());
            Logger.d(TAG, "Got " + placeList.size() + " entries from DB");

            // lastEntry is -1 for an empty result; both uses below are guarded by a size check
            // first.
            int lastEntry = placeList.size() - 1;

            if (placeList.size() > 0) {
                Logger.d(TAG, "Query in DB has timestamp:  " + placeList.get(lastEntry).getQuery_time_ms() + " timestamp is " + String.valueOf(System.currentTimeMillis() - placeList.get(lastEntry).getQuery_time_ms()) + " ms away from current time");
            }
            // The entry's own isExpired decides freshness from the current coordinates; a stale or
            // missing entry falls through to a server search.
            if (placeList.size() > 0 && !placeList.get(lastEntry).isExpired(UserSingleton.getLat(), UserSingleton.getLon())) {
                Logger.i(TAG, "Using entries from DB");
                // The flag is set only for this call and cleared right after it, so later server
                // results are still stored.
                reusingCachedEntry = true;
                populatePlacesAndStoreInCache(placeList.get(lastEntry).getPlacesJSON());
                reusingCachedEntry = false;
            } else {
                Logger.e(TAG, "Venues cache expired; re-querying server");
                // Asynchronous: the results reach populatePlacesAndStoreInCache from the request's
                // callback.
                doVenueSearch(query);
            }
            // Runs on both paths, so the neighborhood row refreshes whether or not the venues came
            // from the cache.
            this.getNeighborhoodFromLatLon();
        } catch (SQLException e) {
            // If the cache query throws, neither the venue search nor the neighborhood lookup
            // starts.
            e.printStackTrace();
        }
        search.setVisibility(View.VISIBLE);

    }

    public void populatePlacesAndStoreInCache(String placesJSON) {

        try {
            // Cleared first, so a parse exception leaves places null, which skips caching and the
            // list update below.
            places = null;

            PlaceList pl = Persist.getObjectMapper().readValue(placesJSON, PlaceList.class);
            places = pl.getPlaces();
            if (places == null) {
                // A parsed list with no places shows the failure toast and returns before any
                // caching or pruning.
                Toast.makeText(this, getString(R.string.places_fail), Toast.LENGTH_LONG).show();
                return;
            } else {
                Logger.d(TAG, "Places size = " + places.size());
            }

        } catch (JsonParseException e1) {
            e1.printStackTrace();
        } catch (JsonMappingException e1) {
            e1.printStackTrace();
        } catch (IOException e1) {
            e1.printStackTrace();
        }

        // Only freshly fetched results are stored; replayed cache entries are skipped.
        if (places != null && !reusingCachedEntry) {

            // The row is keyed by the search box text when the response arrives, not by the query
            // that was sent.
            PlaceList persistQuery = new PlaceList(placesJSON, search.getText().toString(), System.currentTimeMillis(), UserSingleton.getLat(), UserSingleton.getLon());

            persistQuery.setQuery_time_ms(System.currentTimeMillis());
            // The query column is overwritten only when the box holds text.
            if (search.getText().toString() != null && search.getText().toString().length() > 0) {
                persistQuery.setQuery(search.getText().toString());
            }

            try {
                // cache_count is re-read after the write, so the pruning check below sees the new
                // row.
                placeListDao.createOrUpdate(persistQuery);
                this.cache_count = placeListDao.countOf();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        //see if we should remove any entries from the db
        if (this.cache_count > 7) {
            // Keeps at most 7 cached queries. For example, with cache_count 10 the loop runs 3
            // times, and each pass re-reads all rows and deletes the first one returned.
            QueryBuilder<PlaceList, Integer> queryBuilder = placeListDao.queryBuilder();

            DeleteBuilder<PlaceList, Integer> deleteBuilder = placeListDao.deleteBuilder();

            for (int j = 0; j < this.cache_count - 7; j++) {
                try {
                    List<PlaceList> allRows = placeListDao.query(queryBuilder.prepare());
                    deleteBuilder.where().eq("id", allRows.get(0).getId());

                    placeListDao.delete(deleteBuilder.prepare());
                    Logger.i(TAG, "Found " + allRows.size() + " Trying to delete row " + allRows.get(0).getId() + " (query was: " + allRows.get(0).getQuery() + ")");
                } catch (SQLException e) {
                    e.printStackTrace();
                    // A database error stops pruning early; the count is re-read below either way.
                    break;
                }
            }
            try {
                this.cache_count = placeListDao.countOf();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }

        if (places != null && places.size() > 0) {
            // The list position maps straight into places because the adapter is built from the
            // same list.
            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapter, View v, int pos, long id) {
                    handleLocationClick(pos);
                }
            });

            VenuesAdapter venuesAdapter = new VenuesAdapter(PlacesActivity.this, 0, places);
            mListView.setAdapter(venuesAdapter);
            venuesAdapter.notifyDataSetChanged();
            mListView.destroyDrawingCache();

            // Workaround to force a redraw.
            mListView.setVisibility(View.GONE);
            mListView.setVisibility(View.VISIBLE);

        } else {
            // When there are no results, the existing adapter and click listener are left as they
            // were.
            Logger.e(TAG, "Songs size = 0");
        }
    }

    public void initUI() {

        // The layout must be set before any findViewById call below.
        setContentView(R.layout.places);
        neighborhoodRow = (LinearLayout) findViewById(R.id.neighborhood_row);
        placeProg = (ProgressBar) findViewById(R.id.pb_place);
        regionName = (TextView) findViewById(R.id.regionName);
        regionAddress = (TextView) findViewById(R.id.regionAddress);
        autoLocIcon = (ImageView) findViewById(R.id.auto_loc_icon);

        // Shows the stored neighborhood until getNeighborhoodFromLatLon replaces the text;
        // UserSingleton.getNeighborhood() must be non-null here.
        regionName.setText(UserSingleton.getNeighborhood().getName());
        regionAddress.setText(UserSingleton.getNeighborhood().getFormatted_address());

        neighborhoodRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                handleLocationClick(IM_A_REGION);
            }
        });
        search = (EditText) findViewById(R.id.places_search);
        search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {
                // Only the keyboard's search action triggers a search. Returning false lets the
                // editor's default handling go on. This path goes straight to the server and skips
                // the cache check.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    doVenueSearch(v.getText().toString());
                }
                return false;
            }
        });

        btnSearch = (Button) findViewById(R.id.places_btn_search);
        btnSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button also searches the server directly, without the cache check.
                doVenueSearch(search.getText().toString());

            }
        });

        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any edit re-enables the button.
                btnSearch.setEnabled(true);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        search.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The button is shown only while the search box has focus.
                if (hasFocus) {
                    btnSearch.setVisibility(View.VISIBLE);
                } else {
                    btnSearch.setVisibility(View.GONE);
                }
            }
        });

        // Assigned last; initViewUtils depends on it being set after initUI.
        mListView = (ListView) findViewById(R.id.places_layout_venues);

    }

    public boolean wifiIsConnected() {
        ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // True when Wi-Fi is connected or still connecting.
        if (info.isConnectedOrConnecting()) {
            return true;
        }
        return false;
    }

    public void failAndFinish() {
        Toast.makeText(this, getResources().getString(R.string.places_fail), Toast.LENGTH_LONG).show();
        // The caller gets RESULT_CANCELED and no result data.
        setResult(RESULT_CANCELED);
        finish();
    }

    public void doVenueSearch(String query) {
        // The progress indicator stays on until the request's callback calls stopProgress.
        initProgress();

        // The coordinates are sent as strings taken from UserSingleton, which
        // tryCachedQueryOrSearch refreshes.
        VenueSearchRequest.getNearbyVenues(PlacesActivity.this, String.valueOf(UserSingleton.getLat()), String.valueOf(UserSingleton.getLon()), query, new STRequest.OnFinishListener() {
            @Override
            public void onFinish(STResponse resp) {
                Logger.i(TAG, "RESP:" + resp);
                stopProgress();
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                // Hides the keyboard once results arrive, whatever the response.
                imm.hideSoftInputFromWindow(search.getWindowToken(), 0);
                // On a null response only the progress and the keyboard are handled; the list
                // stays unchanged and no toast appears.
                if (resp != null) {
                    Persist.setString(PlacesActivity.this, "com.quavovel.soundtracking.STRING_LAST_PLACE_QUERY", search.getText().toString());

                    populatePlacesAndStoreInCache(resp.body);

                }
            }
        }).execute();
    }

    public void getNeighborhoodFromLatLon() {
        // The spinner replaces the auto-location icon until the callback swaps them back.
        this.placeProg.setVisibility(View.VISIBLE);
        this.autoLocIcon.setVisibility(View.GONE);
        VenueSearchRequest.getNeighborhood(PlacesActivity.this, String.valueOf(UserSingleton.getLat()), String.valueOf(UserSingleton.getLon()), true, placeDao, new STRequest.OnFinishListener() {
            @Override
            public void onFinish(STResponse resp) {
                Logger.i(TAG, "RESP:" + resp);
                placeProg.setVisibility(View.GONE);
                autoLocIcon.setVisibility(View.VISIBLE);
                if (resp != null) {
                    // The body's shape picks the parser. For example, a body starting with
                    // {"region":{" or {"venue":{" is read as a PlaceWrapper and unwrapped;
                    // anything else is read as a bare Place.
                    if (resp.body.contains("{\"region\":{\"") || resp.body.contains("{\"venue\":{\"")) {

                        try {
                            Logger.d(TAG, "Response: " + resp);
                            PlaceWrapper pw = Persist.getObjectMapper().readValue(resp.body, PlaceWrapper.class);

                            neighborhood = pw.getPlace();
                        } catch (JsonParseException e) {
                            e.printStackTrace();
                        } catch (JsonMappingException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    } else {
                        try {
                            Logger.d(TAG, "Response: " + resp);
                            neighborhood = Persist.getObjectMapper().readValue(resp.body, Place.class);
                        } catch (JsonParseException e) {
                            e.printStackTrace();
                        } catch (JsonMappingException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    // A parse failure leaves neighborhood at its earlier value, so an earlier
                    // lookup's place can still be shown here.
                    if (neighborhood != null) {
                        // Stamps the place with the current coordinates and marks it as a
                        // neighborhood before display.
                        neighborhood.setLat(UserSingleton.getLat());
                        neighborhood.setLon(UserSingleton.getLon());
                        neighborhood.setIsNeighborhood(true);

                        regionName.setText(neighborhood.getName());
                        regionAddress.setText(neighborhood.getFormatted_address());

                    } else {
                        Toast.makeText(PlacesActivity.this, getResources().getString(R.string.places_fail), Toast.LENGTH_LONG).show();
                    }

                } else {
                    Toast.makeText(PlacesActivity.this, getResources().getString(R.string.places_fail), Toast.LENGTH_LONG).show();
                }
            }
        }).execute();
    }

    public void handleLocationClick(int pos) {
        // The result code is always RESULT_OK on the paths that reach setResult.
        int RESULT_CODE = RESULT_OK;
        Intent i = new Intent();
        Place returnedPlace = null;
        try {
            // For the region row, the looked-up neighborhood is used, or else UserSingleton's. If
            // both are null, the method returns and the activity stays open.
            if (pos == IM_A_REGION) {
                if (neighborhood == null) {
                    neighborhood = UserSingleton.getNeighborhood();
                    returnedPlace = neighborhood;
                } else {
                    returnedPlace = neighborhood;
                }
                if (returnedPlace == null) return;
                returnedPlace.setIsNeighborhood(true);
                Logger.v(TAG, "Setting neighborhood");
            } else {
                Logger.v(TAG, "Setting venue");
                // Venue path: this takes the tapped item and adds the IS_VENUE extra, which the
                // region path never sets.
                returnedPlace = places.get(pos);
                i.putExtra("com.quavovel.soundtracking.actions.IS_VENUE", true);
                returnedPlace.setIsNeighborhood(false);
            }

            // A place with an empty name returns early, leaving the activity open and no result
            // set.
            if (TextUtils.isEmpty(returnedPlace.getName())) {
                return;
            }
            // The place travels as JSON written by the shared object mapper.
            i.putExtra("com.quavovel.soundtracking.actions.PLACE", Persist.getObjectMapper().writeValueAsString(returnedPlace));
        } catch (Exception e) {
            // After an exception the result is still set and the activity finishes, possibly
            // without the PLACE extra.
            Logger.e("ERROR in handleLocationClick()", e.getStackTrace().toString());
        }
        setResult(RESULT_CODE, i);

        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        // Clears any items the superclass added, so this screen shows no menu items.
        menu.clear();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            case android.R.id.home:
                // Up navigation finishes without setResult, so the caller gets the default
                // RESULT_CANCELED.
                finish();
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    public void onResult(Intent data, int requestCode, int resultCode) {
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        // With no last known fix, this asks for updates with a default LocationRequest. The
        // listener removes itself on the first fix, so the search runs only once.
        if (mLocationClient.getLastLocation() == null) {
            mLocationClient.requestLocationUpdates(new LocationRequest(), new LocationListener() {
                @Override
                public void onLocationChanged(Location arg0) {
                    // Guards against a location update arriving after the client field has been
                    // cleared.
                    if (mLocationClient != null) {
                        mLocationClient.removeLocationUpdates(this);
                        kindleCheckAndSearch();
                    }
                }
            });

            // The failure toast appears at once while the first fix is awaited; the search still
            // runs when it arrives.
            Toast.makeText(this, getResources().getString(R.string.places_fail), Toast.LENGTH_LONG).show();

        } else {
            kindleCheckAndSearch();
        }
    }

    @Override
    public void onDisconnected() {
    }

    @Override
    public void initViewUtils() {
        // Moves the layout below the action bar and fits the list above the soft button bar, so
        // mListView must already be set.
        ViewUtils viewUtils = new ViewUtils(this);
        viewUtils.fitLayoutBelowActionBar();
        viewUtils.fitLayoutBelowSoftButtonBar(mListView);
    }
}
