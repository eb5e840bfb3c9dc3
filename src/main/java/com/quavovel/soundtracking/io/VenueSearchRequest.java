/*
 * Runs one GET request on a worker thread and hands an STResponse to the abstract onFinish on the
 * UI thread, through onPostExecute. Two factories build the URL and supply onFinish as anonymous
 * subclasses: getNeighborhood for the regions search and getNearbyVenues for the venue search. For
 * the regions search with caching on and an open Dao, doInBackground first looks up a stored
 * neighborhood Place at UserSingleton's coordinates and returns it as JSON without a network call.
 * On a miss it fetches over HTTP, and onFinish parses the body and stores it with is_neighborhood
 * set, so a later request at the same coordinates can be served from the database.
 */
package com.quavovel.soundtracking.io;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.github.droidfu.http.BetterHttp;
import com.github.droidfu.http.BetterHttpRequest;
import com.github.droidfu.http.BetterHttpResponse;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.quavovel.soundtracking.Constants;
import com.quavovel.soundtracking.R;
import com.quavovel.soundtracking.activities.STActivity;
import com.quavovel.soundtracking.auth.UserSingleton;
import com.quavovel.soundtracking.models.v1.Place;
import com.quavovel.soundtracking.models.v1.PlaceWrapper;
import com.quavovel.soundtracking.util.Logger;
import com.quavovel.soundtracking.util.STUtils;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.sql.SQLException;
import java.util.List;

public abstract class VenueSearchRequest extends AsyncTask<String,String,STResponse> {
    /**
     * Placed in the body when the request throws IOException, so callers can tell a network
     * failure from an empty or error body.
     */
    public static final String NET_ERR = "NET_ERR";
    /**
     * Held weakly so a running task does not keep the Activity reachable; get() returns null once
     * the Activity has been collected.
     */
    protected WeakReference<Activity> mContext;
    private String url;
    /**
     * Set only by the seven-argument constructor; when it is null the cache branch in
     * doInBackground is skipped.
     */
    private Class<?> whichClass;
    static String TAG = "VenueSearchRequest";
    public static final String TYPE_VENUES = "venues";
    public static final String TYPE_REGIONS = "regions";
    private Dao<?, ?> dao;

    /**
     * Only the seven-argument constructor can turn this on; the other constructors leave the task
     * network-only.
     */
    private Boolean checkCache = false;

    /**
     * Held per instance. findLastNeighborhoodString sets it on the worker thread, and
     * getNeighborhood's onFinish reads it later to decide whether to store the result.
     * When the cache is not checked, it stays false.
     */
    private Boolean resultIsInCache = false;

    VenueSearchRequest(Activity ctx, Bundle params, String url) {
        this.mContext = new WeakReference<Activity>(ctx);
        this.url = url;
    }

    VenueSearchRequest(Activity ctx, Bundle params, String url, String method) {
        this.mContext = new WeakReference<Activity>(ctx);
        this.url = url;
    }

    VenueSearchRequest(Activity ctx, Bundle params, String url, String method, Boolean checkCache, Class<?> whichClass, Dao<?,?> dao)
    {
        this.mContext = new WeakReference<Activity>(ctx);
        this.url = url;
        this.checkCache = checkCache;
        this.whichClass = whichClass;
        this.dao = dao;
    }

    @Override
    protected STResponse doInBackground(String... arg0)
    {
    	STResponse resp;

        // The cache lookup applies only to Place requests; every other request goes straight to
        // the network.
        if(checkCache && whichClass == Place.class)
        {
            Logger.d(TAG, "Found class of type Place");


            // Requires a regions URL and an open connection source; if any check fails, the
            // request falls through to the HTTP fetch below.
            if(url.contains("regions") && dao != null && dao.getConnectionSource() != null && dao.getConnectionSource().isOpen())
            {
                // The cast is unchecked; this branch is reached only when whichClass is
                // Place.class, which getNeighborhood pairs with a Place Dao.
                String neighborhood = findLastNeighborhoodString((Dao<Place, Integer>) dao);
                if(neighborhood != null)
                {
                    Logger.i(TAG, "Returning non-null neighborhood from cached copy in local database with name: " + neighborhood);
                    // On a hit the body is the cached Place serialized as JSON, and returning here
                    // skips the network entirely.
                    resp = new STResponse(neighborhood);
                    return resp;
                }
            }
        }

    	// Stays empty if send() returns null, so the response then has an empty body and keeps the
    	// default code of STResponse.
    	String outStr = "";
    	resp = new STResponse();
        try {
            BetterHttp.setupHttpClient(mContext.get());
            // STAGING and SANDBOX each set basic credentials for their host before the request;
            // any other value sends none.
            if(Persist.getString(mContext.get(), "ENVIRONMENT").equals("STAGING"))
            {
                Logger.d(TAG, "sending staging pass");
                BetterHttp.setupCredentials("api.staging.example", "STAGING_USER", "STAGING_PASSWORD");
            }
            else if (Persist.getString(mContext.get(), "ENVIRONMENT").equals("SANDBOX"))
            {
                Logger.d(TAG, "sending sandbox pass");
                BetterHttp.setupCredentials("api.sandbox.example", "STAGING_USER", "STAGING_PASSWORD");
            }
            else
            {
                Logger.d(TAG, "NOT sending pass");
            }

            BetterHttpRequest get = BetterHttp.get(url);
            BetterHttpResponse bhr = get.send();
            if(bhr != null) {
            	resp.code	= bhr.getStatusCode();
            	outStr = bhr.getResponseBodyAsString();
            }
            Logger.v(TAG, "API response: "+outStr);
        } catch (java.io.IOException e) {
            // doInBackground runs off the UI thread, so the Toast is posted with runOnUiThread;
            // the local keeps the null check and the use on the same object.
            final Activity activity = mContext.get();
            if (activity != null) {
                activity.runOnUiThread(new Thread() {
                    public void run() {
                        Toast.makeText(activity, activity.getString(R.string.network_error), Toast.LENGTH_LONG).show();
                    }});
            }
        	Logger.d(TAG, "IOException: "+e.toString());
        	resp.body = NET_ERR;
        	return resp;
        }
        Logger.v(TAG, "request completed");
        resp.body = outStr;
        return resp;
    }

    /**
     * Matches on exact equality with UserSingleton's current lat and lon. A cached row only hits
     * if it was stored with those same values. Returns the first match as JSON, or null when
     * nothing matches or a step fails. On SQLException the flag stays false.
     */
    private String findLastNeighborhoodString(Dao<Place, Integer> dao)
    {
        String returnString = null;
        try
        {
            // Combines three equality conditions with AND: lat, lon and is_neighborhood = true.
            PreparedQuery<Place> preparedQuery = dao.queryBuilder().where()
                    .eq("lat", UserSingleton.getLat()).and()
                    .eq("lon", UserSingleton.getLon()).and()
                    .eq("is_neighborhood", true).prepare();

            List<Place> placeList = dao.query(preparedQuery);
            Logger.d(TAG, "Got " + placeList.size() + " entries from DB");
            if(placeList.size() > 0)
            {
                try {
                    // If serialization fails, returnString stays null while resultIsInCache is
                    // still set to true, so doInBackground fetches over the network and
                    // getNeighborhood's onFinish skips storing that result.
                    returnString = Persist.getObjectMapper().writeValueAsString(placeList.get(0));
                } catch (JsonProcessingException e) {
                    e.printStackTrace();
                }
                resultIsInCache = true;
            }
            else
            {
                resultIsInCache = false;
                returnString = null;
            }
        }
        catch (SQLException e2)
        {
            e2.printStackTrace();
        }

        return returnString;
    }

    /**
     * Called on the UI thread with the result of doInBackground, which may be a cached row, a
     * network body or NET_ERR.
     */
    public abstract void onFinish(STResponse response);

    @Override
    protected void onPostExecute(STResponse result) {
        super.onPostExecute(result);
        onFinish(result);
    }

    public static VenueSearchRequest getNeighborhood(Activity ctx, final String lat, final String lon, final Boolean useCache, final Dao<Place,Integer> thisDao, final STRequest.OnFinishListener ofl) {

        // lat and lon are appended as given, without URL encoding.
        String url = STUtils.authURL(ctx, Constants.getC(ctx, "STURL_BASE") + "/v2/regions/search?lat="+lat+"&lng="+lon);

        Logger.d(TAG, "API request: "+ url);
        return new VenueSearchRequest(ctx, null, url, "GET", useCache, Place.class, thisDao) {

            @Override
            public void onFinish(STResponse response) {
                // The cast lets the anonymous subclass read the enclosing class's private flag. A
                // cache hit was already stored, so only a fresh network result is written back.
                if (!((VenueSearchRequest) this).resultIsInCache)
                {
                    // only add if result is not in cache, and result is NOT null
                    if (response != null)
                    {
                        if(useCache)
                        {
                            try {
                                // A NET_ERR or non-JSON body fails to parse and lands in the
                                // catches below, so nothing is stored.
                                Place neighborhood = Persist.getObjectMapper().readValue(response.body, PlaceWrapper.class).getPlace();
                                Logger.d(TAG, "Neighborhood: " + response);

                                // The row is stamped with the request's own coordinates, parsed
                                // with Double.valueOf; the lookup matches on UserSingleton's
                                // values, so a later hit needs both to be equal.
                                neighborhood.setLat(Double.valueOf(lat));
                                neighborhood.setLon(Double.valueOf(lon));
                                neighborhood.setIsNeighborhood(true);

                                try
                                {
                                    Logger.d(TAG, "Adding neighborhood with name: " + neighborhood.getName() + " lat: " + neighborhood.getLat() +" lon: "+ neighborhood.getLon());
                                    if (thisDao != null && thisDao.getConnectionSource().isOpen())
                                    {
                                        Logger.d(TAG, "updateing db with neighborhood lat: " + neighborhood.getLat() +" long: " + neighborhood.getLon() + " and is_neighborhood set to: " + neighborhood.isNeighborhood());
                                        // createOrUpdate inserts the row, or updates it when its
                                        // id already exists, so repeated requests do not add
                                        // duplicate rows for the same place.
                                        thisDao.createOrUpdate(neighborhood);
                                    }
                                }
                                catch (SQLException e)
                                {
                                    e.printStackTrace();
                                }
                                catch (Exception j)
                                {
                                    j.printStackTrace();
                                }

                            } catch (JsonParseException e) {
                                e.printStackTrace();
                            } catch (JsonMappingException e) {
                                e.printStackTrace();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            catch(Exception k)
                            {
                                k.printStackTrace();
                            }
                        }
                    }
                }

                // The store above has already happened; this check only suppresses the listener
                // when the Activity is an STActivity flagged unBound.
                if (mContext.get() != null && mContext.get() instanceof STActivity && ((STActivity) mContext.get()).unBound) {
                    Logger.w(TAG, "Activity unBound. Callback cancelled");
                    return;
                }
                if (ofl != null) ofl.onFinish(response);
            }
        };
    }

    /**
     * Uses the four-argument constructor, which leaves caching off, so every call goes to the
     * network.
     */
    public static VenueSearchRequest getNearbyVenues(Activity ctx, final String lat, final String lon, final String query, final STRequest.OnFinishListener ofl) {
        String url;
        // The q parameter is added only for a non-empty query, and only the query is URL-encoded;
        // lat and lon are appended as given.
        if (query != null && query.length() > 0) {
            url = STUtils.authURL(ctx, Constants.getC(ctx, "STURL_BASE") + "/v2/venues/search?lat="+lat+"&lng="+lon+"&q="+URLEncoder.encode(query));
        } else {
            url = STUtils.authURL(ctx, Constants.getC(ctx, "STURL_BASE") + "/v2/venues/search?lat="+lat+"&lng="+lon);
        }
        Logger.d(TAG, "API request: "+ url);
        return new VenueSearchRequest(ctx, null, url, "GET") {

            @Override
            public void onFinish(STResponse response) {
            	if(mContext.get() != null && mContext.get() instanceof STActivity && ((STActivity)mContext.get()).unBound) {
            		Logger.w(TAG, "Activity unBound. Callback cancelled");
            		return;
            	}
            	if(ofl != null) ofl.onFinish(response);
            }
        };
    }

}
