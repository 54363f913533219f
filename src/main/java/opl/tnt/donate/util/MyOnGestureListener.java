/*
 * Handles map gestures and acts only on long presses. A long press turns the touched pixel into
 * map coordinates and drops a "New Location" marker on the stops overlay. It then vibrates briefly
 * and asks whether to search for stops there. Choosing Search hands the location to the activity's
 * nearby-stops lookup; every other gesture callback does nothing and returns false.
 */
package opl.tnt.donate.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.os.Vibrator;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

import opl.tnt.donate.MapsActivity;

public class MyOnGestureListener implements GestureDetector.OnGestureListener {
    private MapsActivity mapActivity;
    private MapView mapView;
    private StopsOverlay overlay;

    public MyOnGestureListener(MapsActivity activity, MapView mapView, StopsOverlay overlay) {
        this.mapActivity = activity;
        this.mapView = mapView;
        this.overlay = overlay;
    }

    /**
     * GeoPoint stores microdegrees, so dividing by 1E06 gives degrees: a latitude of 43653226
     * becomes 43.653226. The provider string is only a label on the Location.
     */
    public Location GeoToLocation(GeoPoint gp) {

        Location location = new Location("dummyProvider");
        location.setLatitude(gp.getLatitudeE6() / 1E06);
        location.setLongitude(gp.getLongitudeE6() / 1E06);

        return location;
    }

    public boolean onDown(MotionEvent e) {
        return false;
    }

    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    public void onLongPress(MotionEvent e) {
        // Projection maps screen pixels to a GeoPoint at the current zoom and position; touch
        // coordinates are truncated to whole pixels.
        GeoPoint p = mapView.getProjection().fromPixels((int) e.getX(), (int) e.getY());
        final Location location = GeoToLocation(p);

        StopOverlayItem pp = new StopOverlayItem(p, "New Location",
                "New Location", null, null, null);
        // The marker is added before the dialog and stays on the overlay even if the user taps
        // Cancel.
        overlay.addOverlay(pp);

        Vibrator v = (Vibrator) mapActivity.getSystemService(Context.VIBRATOR_SERVICE);
        // Vibrate for 100 milliseconds
        v.vibrate(100);

        new AlertDialog.Builder(mapActivity)
            .setTitle("New Location for Nearby Stops")
            .setMessage("Would you like to search for stops in this area?")
            .setPositiveButton("Search", new AlertDialog.OnClickListener() {
                    // Uses the location captured at press time, so later map movement does not
                    // change the search point.
                    public void onClick(DialogInterface dialog, int whichButton) {

                        mapActivity.findNearbyStops(location);
                    }
                })
            .setNegativeButton("Cancel", new AlertDialog.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                })
            .show();
    }

    /**
     * Returning false from these callbacks leaves the event unconsumed, so the map still handles
     * scrolling and taps itself.
     */
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    public void onShowPress(MotionEvent e) {
    }

    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }
}
