// Stand-in for Google Mobile Ads' InterstitialAd (play-services-ads): ads are not rebuilt on this
// host. A load always ends in "no fill", posted on the main thread, so no InterstitialAd is ever
// handed out.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;

public abstract class InterstitialAd {
    private static final String TAG = "InterstitialAd";

    public static void load(Context context, String adUnitId, AdRequest request, final InterstitialAdLoadCallback callback) {
        final LoadAdError error = new LoadAdError(LoadAdError.ERROR_CODE_NO_FILL, "No fill", "com.google.android.gms.ads");
        Log.i(TAG, "Interstitial for " + adUnitId + " failed to load: " + error);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onAdFailedToLoad(error);
            }
        });
    }

    public abstract void setFullScreenContentCallback(FullScreenContentCallback callback);

    public abstract void show(Activity activity);
}
