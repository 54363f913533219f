// Stand-in for fused location's LocationSettingsResponse (play-services-location): the served
// client fails every call without Google Play services, which this host lacks. The answer of a
// settings check that passed.
package com.google.android.gms.location;

public final class LocationSettingsResponse {
    LocationSettingsResponse() {
    }
}
