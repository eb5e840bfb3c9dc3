// Stand-in for Play services' LocationListener: receives the fixes that the LocationClient stand-in relays.
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
	void onLocationChanged(Location location);
}
