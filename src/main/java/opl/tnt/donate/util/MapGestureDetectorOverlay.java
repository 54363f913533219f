package opl.tnt.donate.util;

import android.view.GestureDetector;
import android.view.MotionEvent;

import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

/**
 * Hands the map's touches to a GestureDetector, so the given listener sees its gestures, such as
 * a long press. A touch is taken only when the detector consumes it.
 */
public class MapGestureDetectorOverlay extends Overlay {
    private final GestureDetector gestureDetector;

    public MapGestureDetectorOverlay(GestureDetector.OnGestureListener listener) {
        gestureDetector = new GestureDetector(listener);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event, MapView mapView) {
        return gestureDetector.onTouchEvent(event);
    }
}
