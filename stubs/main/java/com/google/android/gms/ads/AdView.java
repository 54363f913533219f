// Stand-in for Google Mobile Ads' AdView (play-services-ads): ads are not rebuilt on this host. The
// banner stays blank (no height of its own) and every load ends in "no fill".
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;
import android.view.View;

public class AdView extends View {
    private static final String TAG = "AdView";
    private String adUnitId;
    private AdSize adSize;

    public AdView(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // No ad is ever shown, so the banner takes no room from the screen it sits on.
        setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), 0);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void loadAd(AdRequest request) {
        LoadAdError error = new LoadAdError(LoadAdError.ERROR_CODE_NO_FILL, "No fill", "com.google.android.gms.ads");
        Log.i(TAG, "Ad for " + adUnitId + " failed to load: " + error);
    }

    public void resume() {
    }

    public void pause() {
    }

    public void destroy() {
    }
}
