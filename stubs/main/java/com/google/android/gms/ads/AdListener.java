// Stand-in for Google Mobile Ads' AdListener (play-services-ads): ads are not rebuilt on this host;
// a banner's load always ends in onAdFailedToLoad with "no fill".
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(LoadAdError error) {
    }
}
