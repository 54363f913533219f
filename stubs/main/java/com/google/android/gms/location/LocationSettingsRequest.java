// Stand-in for fused location's LocationSettingsRequest (play-services-location): the served
// client fails every call without Google Play services, which this host lacks.
package com.google.android.gms.location;

public final class LocationSettingsRequest {
    private LocationSettingsRequest() {
    }

    public static final class Builder {
        /** Any enabled provider of the host satisfies a request, whatever its priority. */
        public Builder addLocationRequest(LocationRequest request) {
            return this;
        }

        public LocationSettingsRequest build() {
            return new LocationSettingsRequest();
        }
    }
}
