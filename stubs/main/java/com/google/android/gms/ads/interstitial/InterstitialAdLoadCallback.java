// Stand-in for Google Mobile Ads' InterstitialAdLoadCallback (play-services-ads): ads are not
// rebuilt on this host, so a load always ends in onAdFailedToLoad with "no fill".
package com.google.android.gms.ads.interstitial;

import com.google.android.gms.ads.LoadAdError;

public abstract class InterstitialAdLoadCallback {
    public void onAdLoaded(InterstitialAd interstitialAd) {
    }

    public void onAdFailedToLoad(LoadAdError error) {
    }
}
