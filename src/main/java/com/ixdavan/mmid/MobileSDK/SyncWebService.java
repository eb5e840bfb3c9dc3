package com.ixdavan.mmid.MobileSDK;

import java.net.UnknownHostException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

/**
 * Blocking HTTP GET helpers. Each call builds its own client, so no connections are reused between
 * requests.
 */
class SyncWebService {
	/**
	 * Returns the body decoded as UTF-8. Returns null on any exception, on any status other than
	 * 200, or when there is no entity.
	 */
	String getStringFromHttpGetURL(String url) {
		String result = null;
		DefaultHttpClient httpClient = null;
		try {
			HttpGet httpget = new HttpGet(url);

			HttpParams httpParameters = new BasicHttpParams();
			// Set the timeout in milliseconds until a connection is established.
			final int timeoutConnection = 40000;
			// In the worst case a call takes up to 40 s to connect, plus up to 60 s for each
			// stalled read.
			HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
			// Set the default socket timeout (SO_TIMEOUT) in milliseconds which is the timeout for waiting for data.
			final int timeoutSocket = 60000;
			HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

			httpClient = new DefaultHttpClient(httpParameters);
		    HttpResponse response = httpClient.execute(httpget);

		    int status  = response.getStatusLine().getStatusCode();
			// Other 2xx codes are treated as failures too.
			if (status == HttpStatus.SC_OK) {
				HttpEntity entity = response.getEntity();
				if (entity != null) {
					String str = EntityUtils.toString(entity, "UTF8");
					result = str;
				}
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		finally {
			if (httpClient != null) {
				httpClient.getConnectionManager().shutdown();
			}
		}
		
		return result;
	}

	/**
	 * Same as the string variant, but it returns raw bytes and swallows exceptions without logging
	 * them.
	 */
	byte[] getDataFromHttpGetURL(String url) {
		byte[] response = null;
		DefaultHttpClient httpClient = null;
		try {
			HttpGet httpget = new HttpGet(url);

			HttpParams httpParameters = new BasicHttpParams();
			// Set the timeout in milliseconds until a connection is established.
			final int timeoutConnection = 40000;
			HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
			// Set the default socket timeout (SO_TIMEOUT) in milliseconds which is the timeout for waiting for data.
			final int timeoutSocket = 60000;
			HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
			httpClient = new DefaultHttpClient(httpParameters);
			HttpResponse httpresponse = httpClient.execute(httpget);

			int status = httpresponse.getStatusLine().getStatusCode();
			if (status == HttpStatus.SC_OK) {
				HttpEntity entity = httpresponse.getEntity();
				if (entity != null) {
					response = EntityUtils.toByteArray(entity);
				}
			}
		}
		catch(UnknownHostException e) {
			// failures yield null
		}
		catch(Exception e) {
			// failures yield null
		}
		finally {
			if (httpClient != null) {
				httpClient.getConnectionManager().shutdown();
			}
		}
		return response;
	}
}
