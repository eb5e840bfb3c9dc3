// Stand-in for Play services' LocationRequest: the LocationClient stand-in asks every enabled provider for each fix,
// so the request carries no settings.
package com.google.android.gms.location;

public class LocationRequest {
}
