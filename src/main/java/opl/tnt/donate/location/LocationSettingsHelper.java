/*
 * Checks and requests what device location needs: the settings the shared LocationRequest
 * requires, fine and coarse permissions, enabled location providers and Play services
 * availability. checkLocationSettings starts a flow. A successful check goes straight to
 * verifyAndRequestLocationPermissions. A resolvable failure opens the system settings dialog under
 * REQUEST_CHECK_SETTINGS, and the activity's result must be passed to handleActivityResults, which
 * asks for permissions on OK and otherwise shows a toast. LocationActivityUtil uses the static
 * checks to guard its requests, and several of them log their run time in milliseconds. Location
 * and LatLng conversions sit alongside.
 */
package opl.tnt.donate.location;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;

import android.app.Activity;
import android.content.Context;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import opl.tnt.donate.util.GeneralAlertDialogUtil;

public class LocationSettingsHelper {
    /**
     * Provider name set on Location objects that fromLatLng builds from a map coordinate.
     */
    public static final String LOCATION_PROVIDER_CUSTOM = "CUSTOM";
    /**
     * Public so the activity's onActivityResult can match it before calling handleActivityResults.
     */
    public static final int REQUEST_CHECK_SETTINGS = 1447;
    private static final int REQUEST_GOOGLE_PLAY_SERVICES = 1972;
    private static final int REQUEST_LOCATION_PERMISSION = 1448;
    private static final String TAG = "LocationSettingsHelper";
    private final Activity activity;

    public LocationSettingsHelper(Activity activity) {
        this.activity = activity;
    }

    /**
     * Check if the device's location settings are adequate for the app's needs using the
     * {@link com.google.android.gms.location.SettingsClient#checkLocationSettings(LocationSettingsRequest)} method.
     * When the validation is complete, the success or failure listener is called.
     */
    public void checkLocationSettings() {
        // Settings are judged against the same request LocationActivityUtil sends: high accuracy
        // with a 10 s interval.
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                .addLocationRequest(LocationActivityUtil.createLocationRequest());

        Task<LocationSettingsResponse> locationSettingsResponseTask = LocationServices.getSettingsClient(activity)
                .checkLocationSettings(builder.build());

        // Listeners registered with the activity are removed when that activity stops, so a late
        // result does not reach a stopped screen.
        locationSettingsResponseTask.addOnSuccessListener(activity, new OnSuccessListener<LocationSettingsResponse>() {
            @Override
            public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
                Log.d(TAG, "User has appropriate location settings.");
                verifyAndRequestLocationPermissions();
            }
        });

        locationSettingsResponseTask.addOnFailureListener(activity, new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                // Only resolvable failures lead to a dialog; any other exception is dropped
                // without a message.
                if (e instanceof ResolvableApiException) {
                    try {
                        // Location settings are not satisfied. But could be fixed by showing the user a dialog.
                        ResolvableApiException resolvable = (ResolvableApiException) e;
                        // Show the dialog by calling startResolutionForResult on the activity,
                        // and then check the result in the onActivityResult()
                        resolvable.startResolutionForResult(activity, REQUEST_CHECK_SETTINGS);
                    } catch (IntentSender.SendIntentException sendEx) {
                        // Ignore the error.
                    }
                }
            }
        });
    }


    public static boolean isLocationPermissionsGranted(Context context) {
        long startTime = System.currentTimeMillis();
        // Both permissions must be granted, so a grant of coarse location alone gives false.
        boolean returnValue = (ActivityCompat.checkSelfPermission(context, ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                && (ActivityCompat.checkSelfPermission(context, ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED);
        long stopTime = System.currentTimeMillis();
        Log.d("time takennn", "isLocationPermissionsGranted: "+(stopTime-startTime));

        return returnValue;
    }

    /**
     * Only fine location is checked; the platform returns true after an earlier denial that was
     * not marked "don't ask again".
     */
    public static boolean shouldShowRequestPermissionRationale(Activity activity) {
        long startTime = System.currentTimeMillis();
        boolean returnValue = activity.shouldShowRequestPermissionRationale(ACCESS_FINE_LOCATION);
        long stopTime = System.currentTimeMillis();
        Log.d("time takennn", "showRationale: "+(stopTime-startTime));
        return returnValue;
    }

    private static void showPermissionsHint(Activity activity) {
        // On a first request, when no rationale is due, no hint dialog appears.
        if (shouldShowRequestPermissionRationale(activity)) {
            GeneralAlertDialogUtil.createAlertDialog("Permission Required", "Please grant location permissions for nearby stops to work, then refresh to try again.", activity);
        }
    }

    /**
     * Used before Android 9. Both the GPS and network providers must be enabled, and a provider
     * lookup that throws counts as disabled.
     */
    private static boolean isLocationEnabledOld(Context context){
        long startTime = System.currentTimeMillis();
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean gps_enabled = false;
        boolean network_enabled = false;

        try {
            gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ex) {
        }

        try {
            network_enabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ex) {
        }

        // With GPS on but network off, for example, this gives false and requestLocation stops
        // early.
        boolean success = gps_enabled && network_enabled;

        long stopTime = System.currentTimeMillis();
        Log.d("time takennn", "isLocationEnabledOld: "+(stopTime-startTime));

        return success;
    }

    public static boolean isLocationEnabled(Context context) {
        boolean success = false;
        long startTime = System.currentTimeMillis();
        try {
            // LocationManager.isLocationEnabled exists from API 28, so older versions fall back to
            // the per-provider checks.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                success = locationManager.isLocationEnabled();
            } else {
                success = isLocationEnabledOld(context);
            }
        }finally{
            long stopTime = System.currentTimeMillis();
            Log.d("time takennn", "isLocationEnabled: "+(stopTime-startTime));
        }
        return success;

    }


    public void verifyAndRequestLocationPermissions() {
        if(isLocationPermissionsGranted(activity)){
            return;
        }
        // An embedded activity sends the request through its parent, so the permission result is
        // delivered to the parent.
        Activity a = activity.getParent() == null ? activity : activity.getParent();
        // The hint is shown on the original activity, not the parent, and only when a rationale is
        // due.
        showPermissionsHint(activity);
        // The result arrives in the requesting activity's onRequestPermissionsResult under
        // REQUEST_LOCATION_PERMISSION.
        ActivityCompat.requestPermissions(a,
                new String[]{ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION},
                REQUEST_LOCATION_PERMISSION);
    }

    /**
     * Keeps only latitude and longitude; accuracy, time and altitude are dropped.
     */
    public static LatLng fromLocation(Location location) {
        if (location == null) {
            return null;
        }
        return new LatLng(location.getLatitude(), location.getLongitude());
    }

    /**
     * Only the coordinates are set, so accuracy and time stay at the Location defaults.
     */
    public static Location fromLatLng(LatLng latlng) {
        if (latlng == null) {
            return null;
        }
        Location location = new Location(LOCATION_PROVIDER_CUSTOM);
        location.setLatitude(latlng.latitude);
        location.setLongitude(latlng.longitude);
        return location;
    }

    static void checkGooglePlayServicesInstallation(Activity activity) {
        long startTime = System.currentTimeMillis();
        // google maps services - check if google play services are installed
        GoogleApiAvailability api = GoogleApiAvailability.getInstance();
        if (api == null) {
            return;
        }
        int isAvailable = api.isGooglePlayServicesAvailable(activity);
        // Resolvable errors get the Play services dialog; unresolvable ones get a long toast with
        // the error text.
        if (isAvailable != ConnectionResult.SUCCESS) {
            if (api.isUserResolvableError(isAvailable)) {
                // showErrorDialogFragment returns false when it could not show a dialog, and then
                // the toast is shown instead.
                if (!api.showErrorDialogFragment(activity,
                        isAvailable,
                        REQUEST_GOOGLE_PLAY_SERVICES)) {
                    Toast.makeText(activity,
                            api.getErrorString(isAvailable),
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(activity,
                        api.getErrorString(isAvailable),
                        Toast.LENGTH_LONG).show();
            }
        }
        long stopTime = System.currentTimeMillis();
        Log.d("time takennn", "checkGooglePlayServicesInstallation: "+(stopTime-startTime));
    }

    /**
     * Any request code other than REQUEST_CHECK_SETTINGS is ignored. The activity argument is used
     * only for the toast; the permission request uses the helper's own activity.
     */
    public void handleActivityResults(final int requestCode, int resultCode, Activity activity) {
        // check for location setting results
        if (requestCode == REQUEST_CHECK_SETTINGS) {
            // RESULT_OK means the user accepted the change in the settings dialog; any other
            // result, cancel included, shows the toast.
            if (resultCode == Activity.RESULT_OK) {
                verifyAndRequestLocationPermissions();
            } else {
                Toast.makeText(activity, "You can still pin a custom location on the map. You can disable this popup in Settings -> Popup & Actions -> GPS Alert.", Toast.LENGTH_LONG).show();
            }
        }
    }
}
