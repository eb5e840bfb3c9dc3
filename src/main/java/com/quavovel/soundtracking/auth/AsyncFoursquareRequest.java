/*
 * Runs one Foursquare API call on a background thread and hands the raw response string to the
 * subclass's onCompletion once the task finishes. Subclasses supply only onCompletion; the path,
 * client and parameters are fixed at construction.
 */
package com.quavovel.soundtracking.auth;

import android.os.AsyncTask;
import android.os.Bundle;

import com.jiramot.foursquare.android.Foursquare;
import com.quavovel.soundtracking.util.Logger;

import java.io.IOException;
import java.net.MalformedURLException;

abstract public class AsyncFoursquareRequest extends AsyncTask<String, String, String> {    
    
    public Foursquare foursquare;
    String graphPath;
    Bundle params;
    String TAG = "AsyncFoursquareRequest";

    public AsyncFoursquareRequest (String _graphPath, Foursquare _foursquare, Bundle _params){
        graphPath = _graphPath;
        foursquare = _foursquare;
        params = _params;
    }

    protected String doInBackground(String... args) {
        String response = "";
        
        // A null bundle is replaced with an empty one so the request always receives parameters.
        if(params == null) params = new Bundle();

        try {
            Logger.v(TAG, "LOADING "+graphPath);
            response = foursquare.request(graphPath, params);
        } catch (MalformedURLException e) {
            Logger.d(TAG, e.getMessage(), e);
        } catch (IOException e) {
            Logger.d(TAG, e.getMessage(), e);
        }

        return response;
    }
    
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        onCompletion(result);
    }
    
    abstract public void onCompletion(String response);

}
