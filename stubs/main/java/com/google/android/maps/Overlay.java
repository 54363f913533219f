// Stand-in for the old Google Maps add-on (com.google.android.maps), which is not served.
// Something drawn over a MapView that may take its touches; by default it draws nothing and takes none.
package com.google.android.maps;

import android.graphics.Canvas;
import android.view.MotionEvent;

public abstract class Overlay {
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
    }

    public boolean onTouchEvent(MotionEvent event, MapView mapView) {
        return false;
    }
}
