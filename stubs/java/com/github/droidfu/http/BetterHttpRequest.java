// Replacement of droid-fu's BetterHttpRequest: one prepared GET or POST, sent by BetterHttp's client.
package com.github.droidfu.http;

import java.io.IOException;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpUriRequest;

public class BetterHttpRequest {

	private final HttpUriRequest request;

	BetterHttpRequest(HttpUriRequest request) {
		this.request = request;
	}

	public BetterHttpResponse send() throws IOException {
		try (CloseableHttpResponse response = BetterHttp.httpClient.execute(request)) {
			return new BetterHttpResponse(response);
		}
	}
}
