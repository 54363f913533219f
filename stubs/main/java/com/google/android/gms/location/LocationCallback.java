// Stand-in for fused location's LocationCallback (play-services-location): the served client fails
// every call without Google Play services, which this host lacks.
package com.google.android.gms.location;

public class LocationCallback {
    public void onLocationResult(LocationResult result) {
    }
}
