// Replacement of droid-fu's BetterHttpResponse: the status code and the body (read as UTF-8 unless the server names a charset).
package com.github.droidfu.http;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;

public class BetterHttpResponse {

	private final int statusCode;
	private final String body;

	BetterHttpResponse(HttpResponse response) throws IOException {
		statusCode = response.getStatusLine().getStatusCode();
		body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), "UTF-8");
	}

	public int getStatusCode() {
		return statusCode;
	}

	public String getResponseBodyAsString() {
		return body;
	}
}
