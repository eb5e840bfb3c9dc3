// Stand-in for Play services' LocationClient: connects at once and answers from Android's LocationManager (the newest
// last known fix of the enabled providers, and the updates of the enabled providers other than "passive").
package com.google.android.gms.location;

import java.util.HashMap;
import java.util.Map;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.GooglePlayServicesClient;

public class LocationClient implements GooglePlayServicesClient {
	private final LocationManager manager;
	private final ConnectionCallbacks callbacks;
	private final Map<LocationListener, android.location.LocationListener> updates =
			new HashMap<LocationListener, android.location.LocationListener>();
	private Runnable pending;

	/**
	 * failedListener is ignored: Play services reports a failed connection through it, but this
	 * stub never fails to connect.
	 */
	public LocationClient(Context context, ConnectionCallbacks callbacks, OnConnectionFailedListener failedListener) {
		manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		this.callbacks = callbacks;
	}

	public void connect() {
		final Runnable connecting = new Runnable() {
			public void run() {
				if (pending == this) {
					pending = null;
					callbacks.onConnected(null);
				}
			}
		};
		pending = connecting; // a connect still pending is replaced: one callback for both
		new Handler(Looper.getMainLooper()).post(connecting);
	}

	public void disconnect() {
		pending = null;
		for (android.location.LocationListener relay : updates.values()) {
			manager.removeUpdates(relay);
		}
		updates.clear();
	}

	public Location getLastLocation() {
		Location newest = null;
		for (String provider : manager.getProviders(true)) {
			Location fix = manager.getLastKnownLocation(provider);
			if (fix != null && (newest == null || fix.getTime() > newest.getTime())) {
				newest = fix;
			}
		}
		return newest;
	}

	/**
	 * The request is ignored: Play services paces updates by the LocationRequest's interval and
	 * priority, while this stub asks for every fix, with a minimum time of 0 ms and a minimum
	 * distance of 0 m.
	 */
	public void requestLocationUpdates(LocationRequest request, final LocationListener listener) {
		android.location.LocationListener relay = new android.location.LocationListener() {
			public void onLocationChanged(Location location) {
				if (updates.get(listener) == this) {
					listener.onLocationChanged(location);
				}
			}
		};
		updates.put(listener, relay);
		for (String provider : manager.getProviders(true)) {
			if (!LocationManager.PASSIVE_PROVIDER.equals(provider)) {
				manager.requestLocationUpdates(provider, 0, 0, relay, Looper.getMainLooper());
			}
		}
	}

	public void removeLocationUpdates(LocationListener listener) {
		android.location.LocationListener relay = updates.remove(listener);
		if (relay != null) {
			manager.removeUpdates(relay);
		}
	}
}
