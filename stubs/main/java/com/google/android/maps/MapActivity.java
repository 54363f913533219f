// Stand-in for the old Google Maps add-on (com.google.android.maps), which is not served.
// An Activity that hosts a MapView.
package com.google.android.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity {
    protected abstract boolean isRouteDisplayed();
}
