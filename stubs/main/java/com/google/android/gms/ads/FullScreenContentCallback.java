// Stand-in for Google Mobile Ads' FullScreenContentCallback (play-services-ads): ads are not
// rebuilt on this host, so no full-screen ad is ever shown and none of these is called.
package com.google.android.gms.ads;

public abstract class FullScreenContentCallback {
    public void onAdClicked() {
    }

    public void onAdDismissedFullScreenContent() {
    }

    public void onAdFailedToShowFullScreenContent(AdError adError) {
    }

    public void onAdImpression() {
    }

    public void onAdShowedFullScreenContent() {
    }
}
