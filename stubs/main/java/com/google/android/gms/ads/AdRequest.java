// Stand-in for Google Mobile Ads' AdRequest (play-services-ads): ads are not rebuilt on this host;
// every load ends in "no fill".
package com.google.android.gms.ads;

public class AdRequest {
    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
