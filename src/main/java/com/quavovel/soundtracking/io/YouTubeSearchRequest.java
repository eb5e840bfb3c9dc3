/*
 * Searches the YouTube video feed for a track and reports a playable video to a listener.
 * getVideoId builds the query URL, and doInBackground fetches the body on a worker thread,
 * returning NET_ERR on IOException. The anonymous onFinish then parses the feed's entry array and
 * removes entries whose access control denies syndication or embedding. It picks the id of the
 * first remaining entry and passes both to the OnFinishListener. A parse failure or an empty
 * filtered list shows a toast and calls the listener with two nulls.
 */
package com.quavovel.soundtracking.io;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import com.github.droidfu.http.BetterHttp;
import com.github.droidfu.http.BetterHttpRequest;
import com.github.droidfu.http.BetterHttpResponse;
import com.quavovel.soundtracking.Constants;
import com.quavovel.soundtracking.R;
import com.quavovel.soundtracking.util.Logger;

import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class YouTubeSearchRequest extends AsyncTask<String,String,String> {
    public static final String NET_ERR = "NET_ERR";
    Activity ctx;
    String method;
    Bundle params;
    String url;
    static String TAG = "YouTubeSearchRequest";
    public static final String TYPE_VENUES = "venues";
    public static final String TYPE_REGIONS = "regions";
    
    /**
     * Limits each entry to its id, title, player and access control, which are the keys the
     * helpers below read.
     */
    public static String fieldsConcise = "fields=entry(id,title,media:group(media:player),yt:accessControl)";

    YouTubeSearchRequest(Activity ctx, Bundle params, String url) {
        this.ctx		= ctx;
        this.params	= params;
        this.url		= url;
        this.method	= "GET";
    }

    YouTubeSearchRequest(Activity ctx, Bundle params, String url, String method) {
        this.ctx		= ctx;
        this.params	= params;
        this.url		= url;
        this.method	= method;
    }

    @Override
    protected String doInBackground(String... arg0) {
        String outStr = "";
        try {
            BetterHttp.setupHttpClient(ctx);
            BetterHttpRequest get = BetterHttp.get(url);
            BetterHttpResponse bhr = get.send();
            if(bhr != null) {
            	outStr = bhr.getResponseBodyAsString();
            }
            Logger.v(TAG, "Youtube API response: "+outStr);
        } catch (java.io.IOException e) {
            // The Activity is held strongly here; the Toast is posted to the UI thread because
            // this method runs on a worker thread.
            ctx.runOnUiThread(new Thread() {
                public void run() {
                    Toast.makeText(ctx, ctx.getString(R.string.network_error), Toast.LENGTH_LONG).show();
                }});
        	Logger.d(TAG, "IOException: "+e.toString());
        	// NET_ERR is not JSON, so getVideoId's onFinish fails to parse it and reports nulls to
        	// the listener.
        	return NET_ERR;
        }
        Logger.v(TAG, "request completed");
        return outStr;
    }


    public abstract void onFinish(String response);
    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        onFinish(result);
    }
    
    
public abstract static class OnFinishListener {
        public abstract void onFinish(JSONArray videos, String firstVid);
    }
/**
 * Splits the entry's id text on colons and returns the last segment, for example "a:b:c" gives
 * "c"; text without a colon is returned whole.
 */
public static String getVideoIdFromJson(JSONObject vid) throws JSONException {
		String idUri = vid.getJSONObject("id").getString("$t");
		String[] uri				= idUri.split(":");
		return uri[uri.length - 1];
}
/**
 * A position of -1 is treated as 0. It returns the id at that position, or null when any lookup
 * throws JSONException, including an empty array or a position past the end.
 */
public static String getNextVideoId(Context ctx, JSONArray vA, int currentPos) {
	if (currentPos == -1) {
		currentPos = 0;
	}
	String videoId = null;
	JSONObject vid = null;
	try {
		// Logs every title from the position to the end; a missing title throws and also leads to
		// the null return.
		for (int i = currentPos; i < vA.length(); i++) {
			Logger.d(TAG, "Array contains: "+vA.getJSONObject(i).getJSONObject("title").getString("$t"));
		}
		Logger.d(TAG, "Returning pos "+currentPos+": "+vA.getJSONObject(currentPos).getJSONObject("title").getString("$t"));

		vid = vA.getJSONObject(currentPos);
		videoId = getVideoIdFromJson(vid);
		return videoId;
	} catch (JSONException e) {
		e.printStackTrace();
	}
	return null;
}
public static YouTubeSearchRequest getVideoId(final Activity ctx, final String artistName, final String trackName, final int maxresults, final OnFinishListener ofl) {
    // fields filter keeps the response small
    String url = "https://gdata.youtube.com/feeds/api/videos?alt=json&v=2&max-results="+maxresults+"&category=Music&"+fieldsConcise+
            "&q="+URLEncoder.encode(artistName+" "+trackName)+"&key="+Constants.getC(ctx,"YOUTUBE_API_KEY");
    // log the request without the API key
    Logger.d(TAG, "API request: "+ url.substring(0, url.indexOf("&key=")));
    return new YouTubeSearchRequest(ctx, null, url, "GET") {

        @Override
        public void onFinish(String resp) {
        	try {
                JSONObject vjo		= new JSONObject(resp);
                JSONArray vA			= vjo.getJSONObject("feed").getJSONArray("entry");
                // Filtering happens before selection, so the returned array and the chosen id
                // refer to the same playable list.
                JSONArray newVa		= stripNonPlayableVideos(vA);
                
                String videoId			= getNextVideoId(ctx, newVa, -1);
                
        		// should only be null if all videos unplayable
        		if (videoId == null) {
        			Toast.makeText(ctx, ctx.getString(R.string.video_not_available), Toast.LENGTH_LONG).show();
					ofl.onFinish(null, null);
        		} else {
					ofl.onFinish(newVa, videoId);
					}
						
				} catch (JSONException e) {
				e.printStackTrace();
				
        		Toast.makeText(ctx, ctx.getString(R.string.video_not_available), Toast.LENGTH_LONG).show();
				ofl.onFinish(null, null);
				}
        }
    };
}
private static JSONArray stripNonPlayableVideos(JSONArray vA) {
	JSONArray newVa = new JSONArray();
	try {
	
		// Do not add a video with an action="syndicate" and permission="denied"
		
		for (int i = 0; i < vA.length(); i++) {
			// Starts as included; any access-control entry that denies syndicate or embed excludes
			// the whole video.
			Boolean ADD = true;
			JSONObject vid = vA.getJSONObject(i);
			if (vid.has("yt$accessControl")) {
				JSONArray acl = vid.getJSONArray("yt$accessControl");
				for (int j = 0; j < acl.length(); j++) {
					JSONObject aclEntry = (JSONObject) acl.getJSONObject(j);
					// A matching action with no permission key throws, which ends the whole loop;
					// entries added before that are still returned.
					if (aclEntry.has("action") && aclEntry.getString("action").equals("syndicate") && aclEntry.getString("permission").equals("denied")) {
						String name =  vA.getJSONObject(i).getJSONObject("title").getString("$t");
						Logger.e(TAG, "Not adding: "+name +" from array at index: "+i);
						ADD = false;
					} 
				
					// Do not add an entry with an action="embed" and permission="denied"
					if (aclEntry.has("action") && aclEntry.getString("action").equals("embed") && aclEntry.getString("permission").equals("denied")) {
						String name =  vA.getJSONObject(i).getJSONObject("title").getString("$t");
						Logger.e(TAG, "Not adding "+ name +" from array at index: "+i);
						ADD = false;
					}
				}
			}
			
			if (ADD) {
				newVa.put(vA.getJSONObject(i));
			}
		}
	} catch (JSONException e) {
		e.printStackTrace();
	}
	return newVa;	
}

}
