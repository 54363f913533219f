// Stand-in for Google Mobile Ads' LoadAdError (play-services-ads): ads are not rebuilt on this
// host, so every load fails with NO_FILL.
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
    public static final int ERROR_CODE_NO_FILL = 3;

    public LoadAdError(int code, String message, String domain) {
        super(code, message, domain);
    }
}
