// Stand-in for the old Google Maps add-on (com.google.android.maps), which is not served.
// A plain view that keeps its centre, zoom and overlays, draws its overlays and hands touches to
// them, topmost first.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class MapView extends View {
    static final int MAX_ZOOM = 21;

    private final List<Overlay> overlays = new ArrayList<>();
    private final MapController controller = new MapController(this);
    GeoPoint center = new GeoPoint(0, 0);
    int zoom = 1;

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Zoom is set through the controller; the plain view shows no buttons. */
    public void setBuiltInZoomControls(boolean on) {
    }

    public List<Overlay> getOverlays() {
        return overlays;
    }

    public MapController getController() {
        return controller;
    }

    public Projection getProjection() {
        return new Projection(this);
    }

    public GeoPoint getMapCenter() {
        return center;
    }

    public int getZoomLevel() {
        return zoom;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (Overlay overlay : new ArrayList<>(overlays)) {
            overlay.draw(canvas, this, false);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        List<Overlay> current = new ArrayList<>(overlays);
        for (int i = current.size() - 1; i >= 0; i--) {
            if (current.get(i).onTouchEvent(event, this)) {
                return true;
            }
        }
        return super.onTouchEvent(event);
    }
}
