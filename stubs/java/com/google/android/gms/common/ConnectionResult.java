// Stand-in for Play services' ConnectionResult: named by the connection-failed listener; the LocationClient stand-in
// always connects, so none is ever made.
package com.google.android.gms.common;

public class ConnectionResult {
}
