// Stand-in for fused location's SettingsClient (play-services-location): the served client fails
// every call without Google Play services, which this host lacks. The check passes when the host's
// LocationManager has an enabled provider, and otherwise fails resolvably, the resolution opening
// the system's location settings.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class SettingsClient {
    private final Context context;

    SettingsClient(Context context) {
        this.context = context;
    }

    public Task<LocationSettingsResponse> checkLocationSettings(LocationSettingsRequest request) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (!FusedLocationProviderClient.enabledProviders(locationManager).isEmpty()) {
            return Tasks.forResult(new LocationSettingsResponse());
        }
        PendingIntent openSettings = PendingIntent.getActivity(context, 0,
                new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), PendingIntent.FLAG_IMMUTABLE);
        Status status = new Status(CommonStatusCodes.RESOLUTION_REQUIRED, "RESOLUTION_REQUIRED", openSettings);
        return Tasks.forException(new ResolvableApiException(status));
    }
}
