// Stand-in for Google Mobile Ads' MobileAds (play-services-ads): ads are not rebuilt on this host;
// there is no ad service to start, and every load ends in "no fill".
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class MobileAds {
    private static final String TAG = "MobileAds";

    private MobileAds() {
    }

    public static void initialize(Context context) {
        Log.i(TAG, "Ads stand-in: no ads are served.");
    }

    public static void setRequestConfiguration(RequestConfiguration configuration) {
    }
}
