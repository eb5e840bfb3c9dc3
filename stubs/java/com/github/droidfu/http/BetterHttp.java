// Replacement of droid-fu's BetterHttp: GET and POST over Apache HttpClient with basic credentials per host; outside hosts go to the EXTERNAL_API_BASE server.
package com.github.droidfu.http;

import android.content.Context;

import com.quavovel.soundtracking.Constants;

import java.net.URI;

import org.apache.http.HttpEntity;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;

public class BetterHttp {

	private static final BasicCredentialsProvider credentials = new BasicCredentialsProvider();
	static CloseableHttpClient httpClient;
	private static String externalBase;

	public static synchronized void setupHttpClient(Context ctx) {
		externalBase = Constants.getC(ctx, "EXTERNAL_API_BASE");
		if (httpClient == null) {
			// Plain http only: android-all's own org.apache.http.conn.ssl classes break HttpClient's TLS set-up.
			httpClient = HttpClients.custom().setDefaultCredentialsProvider(credentials)
					.setConnectionManager(new PoolingHttpClientConnectionManager(RegistryBuilder.<ConnectionSocketFactory>create()
							.register("http", PlainConnectionSocketFactory.getSocketFactory()).build()))
					.build();
		}
	}

	public static void setupCredentials(String host, String user, String password) {
		credentials.setCredentials(new AuthScope(host, AuthScope.ANY_PORT), new UsernamePasswordCredentials(user, password));
	}

	public static BetterHttpRequest get(String url) {
		return new BetterHttpRequest(new HttpGet(local(url)));
	}

	public static BetterHttpRequest post(String url, HttpEntity entity) {
		HttpPost post = new HttpPost(local(url));
		post.setEntity(entity);
		return new BetterHttpRequest(post);
	}

	// A URL on any host but EXTERNAL_API_BASE's own becomes EXTERNAL_API_BASE/<host><path>?<query>.
	private static String local(String url) {
		URI uri = URI.create(url);
		if (uri.getHost().equalsIgnoreCase(URI.create(externalBase).getHost())) {
			return url;
		}
		return externalBase + "/" + uri.getHost() + uri.getRawPath() + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery());
	}
}
