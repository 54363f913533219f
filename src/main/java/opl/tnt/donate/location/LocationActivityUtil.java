/*
 * Gets one high-accuracy device fix through the fused location client and stores it.
 * requestLocation runs a chain of guards before registering locationCallback on the main looper:
 * permissions granted, location services on, no request already running, and a stale cached fix.
 * On its first result the callback removes the updates. It then saves each location to preferences
 * and to the shared LocationApplicationManager, and passes the last one to the notifier. The
 * requestingLocation flag is shared by the request, its completion listener and
 * stopLocationUpdates, and onStop removes any request still pending.
 */
package opl.tnt.donate.location;

import android.app.Activity;
import android.location.Location;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import opl.tnt.donate.util.CrashReporter;
import opl.tnt.donate.util.PreferenceAccess;
import opl.tnt.donate.util.SharedResources;

public class LocationActivityUtil {
    public static final String TAG = "LocationActivityUtil";

    private final Activity activity;
    private final FusedLocationProviderClient fusedLocationClient;
    private final LocationCallback locationCallback;
    private final LocationNotifier notifier;
    private final PreferenceAccess preferenceAccess;
    /**
     * Set when updates are requested and cleared by stopLocationUpdates or by a failed request
     * task; while it is true, requestLocation ignores further calls.
     */
    private boolean requestingLocation = false;

    /**
     * Stays null when the application object does not implement SharedResources; every use checks
     * for null, so the stale check and the shared cache are then skipped.
     */
    private LocationApplicationManager locationApplicationManager;

    public LocationActivityUtil(Activity activity) {
        this.activity = activity;
        if (activity.getApplication() instanceof SharedResources) {
            SharedResources resources = (SharedResources) activity.getApplication();
            this.locationApplicationManager = resources.getLocationApplicationManager();
        }
        this.preferenceAccess = new PreferenceAccess(activity.getApplicationContext());
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(activity);
        // Created once so that requestLocationUpdates and removeLocationUpdates get the same
        // instance, since removal matches by callback.
        locationCallback = createLocationCallback();
        notifier = new LocationNotifier();
    }

    // This is called when the request for the location is successful.
    // This method will only be called once, as we stop the location updates
    // once a result is successful.
    private LocationCallback createLocationCallback() {
        return new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                Log.d(TAG, "on location result callback called.");
                // Updates are removed before the result is handled, so the request ends with its
                // first delivered result.
                stopLocationUpdates();

                if (locationResult == null) {
                    return;
                }
                Location last = null;
                // A result can hold several locations, oldest first; each is saved in turn, so the
                // stored value ends as the newest one.
                for (Location location : locationResult.getLocations()) {
                    last = location;
                    Log.d(TAG, "Found location: " + location.getProvider() + " " + location.getLatitude() + " " + location.getLongitude() + ". Saving...");
                    preferenceAccess.updateLastLocation(location);
                    if (locationApplicationManager != null) {
                        locationApplicationManager.updateLocation(location);
                    }
                }
                // An empty location list leaves last null, and then no listener is notified.
                if (last != null) {
                    notifier.notifyFetched(last);
                }
            }
        };
    }


    /**
     * LocationSettingsHelper checks device settings against this same request: high accuracy, a 10
     * s interval and a fastest interval of 9 s. Updates stop after the first result anyway.
     */
    static LocationRequest createLocationRequest() {
        LocationRequest locationRequest = LocationRequest.create();
        locationRequest.setInterval(10 * 1000);
        locationRequest.setFastestInterval(9 * 1000);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        return locationRequest;
    }

    public LocationNotifier getNotifier() {
        return notifier;
    }

    /**
     * Returns null instead of a task when permissions are missing, so callers must check for null
     * before adding listeners.
     */
    public Task<Location> getLastKnownLocation() {
        if (!LocationSettingsHelper.isLocationPermissionsGranted(activity)) {
            Log.w(TAG, "Location permissions not granted, unable to make request.");
            return null;
        }
        return fusedLocationClient.getLastLocation();
    }

    public void requestLocation() {
        Log.d(TAG, "Requesting location...");
        if (!LocationSettingsHelper.isLocationPermissionsGranted(activity)) {
            Log.w(TAG, "Location permissions not granted, unable to make request.");
            return;
        }

        if (!LocationSettingsHelper.isLocationEnabled(activity)) {
            Log.w(TAG, "Location services are disabled, unable to make request.");
            return;
        }

        if (requestingLocation) {
            Log.i(TAG, "Already requesting accurate location, ignoring request.");
            return;
        }

        // With a manager present, a fix younger than two minutes suppresses the request; without a
        // manager, every call that passes the earlier guards goes through.
        if (locationApplicationManager != null) {
            boolean stale = locationApplicationManager.isLocationStale();
            if (!stale) {
                Log.i(TAG, "Location is not stale, ignoring request.");
                return;
            }
        }

        // May show a dialog or a toast when Play services are unavailable, but the request
        // continues either way.
        LocationSettingsHelper.checkGooglePlayServicesInstallation(activity);
        // Set before the call so that a second requestLocation made before completion is ignored.
        requestingLocation = true;
        try {
            Task<Void> doThisWhenFinished = fusedLocationClient.requestLocationUpdates(LocationActivityUtil.createLocationRequest(),
                    locationCallback,
                    Looper.getMainLooper());
            Log.d(TAG, "Requested location...");
            doThisWhenFinished.addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(@NonNull Task<Void> task) {
                    try {
                        Log.d(TAG, "Location request's success state is " + task.isSuccessful());
                        // A failed registration clears the flag so that a later call can try
                        // again.
                        requestingLocation = task.isSuccessful();
                    } catch (SecurityException e) {
                        CrashReporter.report(e);
                    }
                }
            });
        } catch (SecurityException e) {
            // requestLocationUpdates throws SecurityException when location permission is missing
            // at call time; it is reported and the method returns.
            CrashReporter.report(e);
        }
    }


    public void onStop(){
        stopLocationUpdates();
    }

    private void stopLocationUpdates() {
        Log.d(TAG, "Stop location updates.");
        fusedLocationClient.removeLocationUpdates(locationCallback);
        // Clearing the flag lets the next requestLocation proceed past its in-progress guard.
        requestingLocation = false;
    }
}
