/*
 * Sends OAuth-signed form POSTs and returns the reply body parsed as a JSONObject.
 * apiMethodRequest adds a "method" field and posts to the API endpoint through the three-argument
 * request. That overload creates a client, delegates to the four-argument request, and shuts the
 * client's connection manager down whether that call returns or throws. The four-argument request
 * form-encodes the pairs, adds two headers, signs the request through the consumer, and executes
 * it. A status other than 200 or a reply with no entity becomes an exception.
 */
package com.cyvonix.android.api.services;

import android.os.Build;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import oauth.signpost.OAuthConsumer;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class RdioCommonAPI {
	public static final String RESPONSE_STATUS_SUCCESS = "ok";
	public static final String RESPONSE_STATUS = "status";
	public static final String RESPONSE_RESULT = "result";
	public final static int RESULT_AUTHORISATION_ACCEPTED = 100;
	public final static int RESULT_AUTHORISATION_REJECTED = 101;
	public final static String AUTHORISATION_EXTRA_SECRET = "extra.appsecret";
	public final static String AUTHORISATION_EXTRA_KEY = "extra.appkey";
	public static final String URL_ACCESS_ENDPOINT = "https://api.cyvonix.com/oauth/access_token";
	public static final String URL_REQUEST_ENDPOINT = "https://api.cyvonix.com/oauth/request_token";
	public static final String URL_API_ENDPOINT = "http://127.0.0.1:1/1/"; // loopback, where nothing listens	
	public static final String URL_AUTH_ENDPOINT = "https://www.cyvonix.com/oauth/authorize_token";	
	
	public final static String INTENT_RDIO_USER_SIGNED_IN = "com.cyvonix.android.intent.broadcast.UserSignedIn";
	
	/**
	 * Built once, when the class loads, from the device name and OS release; it is public, static
	 * and not final, so any code may replace it before later requests.
	 */
	public static String userAgent = "Android Device " + Build.DEVICE + ", Build " + Build.VERSION.RELEASE;
		
	/**
	 * The method pair is appended to the caller's own list, so passing the same list twice sends
	 * two method fields; a null list is replaced by a new one.
	 */
	public static JSONObject apiMethodRequest(String method, List<NameValuePair> pairs, OAuthConsumer consumer) throws Exception {
		if (null == pairs) {
			pairs = new ArrayList<NameValuePair>(2);
		}
		pairs.add(new BasicNameValuePair("method", method));
		return request(URL_API_ENDPOINT, pairs, consumer);
	}

	public static JSONObject request(String endpoint, List<NameValuePair> pairs, OAuthConsumer consumer) throws Exception {
		// A new DefaultHttpClient is built for every call made through this overload, and shut down after it.
		final HttpClient client = new DefaultHttpClient();
		try {
			return request(endpoint, pairs, consumer, client);
		} finally {
			client.getConnectionManager().shutdown();
		}
	}

	/**
	 * The caller owns this client: it is used here but never shut down, so one client can serve
	 * several calls.
	 */
	public static JSONObject request(String endpoint, List<NameValuePair> pairs, OAuthConsumer consumer, HttpClient client) throws Exception {
		final HttpPost method = new HttpPost(endpoint);
		final UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(pairs);
		method.setEntity(formEntity);

		method.addHeader("User-Agent", userAgent);
		method.addHeader("Cache-Control", "no-transform");
		consumer.sign(method);

		final HttpResponse response = client.execute(method);        

		// Only exactly 200 passes, so 201 or 204 also throw; 401 gets RdioAuthorisationException
		// so callers can catch it apart from the plain Exception.
		if (response.getStatusLine().getStatusCode() != 200) {
			// Request failed, bail
			String err = "Request failed with status " + response.getStatusLine();
			Log.e(RdioCommonAPI.class.getSimpleName(), err);
			if (response.getStatusLine().getStatusCode() == 401) {
				throw new RdioAuthorisationException(err);
			} else {
				throw new Exception(err);
			}
		}

		final HttpEntity entity = response.getEntity();

		if (null == entity) {
			Log.e(RdioCommonAPI.class.getSimpleName(), "Null entity in response");
			throw new Exception("Null entity in response");
		}

		// A body that is not a JSON object makes the JSONObject constructor throw JSONException to
		// the caller.
		final String sanitizedJson = EntityUtils.toString(entity);
		return new JSONObject(sanitizedJson);
	}
}
