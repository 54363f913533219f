// Stand-in for the fused location provider (play-services-location): the served client fails
// every call without Google Play services, which this host lacks. This one answers from the host's
// android.location.LocationManager, over its enabled providers (GPS, network, fused as present).
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class FusedLocationProviderClient {
    private final LocationManager locationManager;
    private final Map<LocationCallback, List<LocationListener>> registrations = new HashMap<>();

    FusedLocationProviderClient(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /** The enabled providers of the host, the passive one aside. */
    static List<String> enabledProviders(LocationManager locationManager) {
        List<String> providers = new ArrayList<>(locationManager.getProviders(true));
        providers.remove(LocationManager.PASSIVE_PROVIDER);
        return providers;
    }

    private Location newestLastKnownLocation() {
        Location newest = null;
        for (String provider : enabledProviders(locationManager)) {
            Location location = locationManager.getLastKnownLocation(provider);
            if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                newest = location;
            }
        }
        return newest;
    }

    public Task<Location> getLastLocation() {
        try {
            return Tasks.forResult(newestLastKnownLocation());
        } catch (SecurityException e) {
            return Tasks.forException(e);
        }
    }

    /**
     * Registers one listener per enabled provider. The registration is confirmed on the looper, and
     * after it the last known location, if any, is handed over at once as the first result.
     */
    public Task<Void> requestLocationUpdates(LocationRequest request, final LocationCallback callback, Looper looper) {
        removeLocationUpdates(callback);
        final List<LocationListener> listeners = new ArrayList<>();
        for (String provider : enabledProviders(locationManager)) {
            LocationListener listener = new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
                }
            };
            locationManager.requestLocationUpdates(provider, request.interval, 0, listener, looper);
            listeners.add(listener);
        }
        registrations.put(callback, listeners);

        final TaskCompletionSource<Void> registered = new TaskCompletionSource<>();
        final Handler handler = new Handler(looper);
        handler.post(new Runnable() {
            @Override
            public void run() {
                registered.setResult(null);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Location last = newestLastKnownLocation();
                        if (last != null && registrations.get(callback) == listeners) {
                            callback.onLocationResult(LocationResult.create(Collections.singletonList(last)));
                        }
                    }
                });
            }
        });
        return registered.getTask();
    }

    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        List<LocationListener> listeners = registrations.remove(callback);
        if (listeners != null) {
            for (LocationListener listener : listeners) {
                locationManager.removeUpdates(listener);
            }
        }
        return Tasks.forResult(null);
    }
}
