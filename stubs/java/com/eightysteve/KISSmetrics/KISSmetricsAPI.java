// Stand-in for the analytics library's KISSmetricsAPI: keeps the identity and logs events on the device; sends nothing.
package com.eightysteve.KISSmetrics;

import java.util.HashMap;

import android.content.Context;
import android.util.Log;

public class KISSmetricsAPI {
	private static KISSmetricsAPI shared;
	public String _identity;

	public static synchronized KISSmetricsAPI sharedAPI(String apiKey, Context context) {
		if (shared == null) {
			shared = new KISSmetricsAPI();
		}
		return shared;
	}

	public void recordEvent(String name, HashMap<String, String> properties) {
		Log.d("KISSmetricsAPI", "event: " + name + " " + properties + " identity: " + _identity);
	}

	public void identify(String identity) {
		_identity = identity;
	}

	public void clearIdentity() {
		_identity = null;
	}
}
