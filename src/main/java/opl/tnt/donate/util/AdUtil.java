package opl.tnt.donate.util;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.interstitial.InterstitialAd;

/**
 * Banner spacing and the interstitial shown while predictions refresh.
 */
public class AdUtil {
    private static final String TAG = "AdUtil";

    /**
     * Pads the bottom of the banner by BANNER_BOTTOM_PADDING dp from remote config; 0 leaves it
     * as it is.
     */
    public static void addBottomPadding(AdView adView, RemoteAppConfig remoteAppConfig, Activity activity) {
        long paddingDp = remoteAppConfig.getBannerPadding();
        if (paddingDp > 0) {
            adView.setPadding(adView.getPaddingLeft(), adView.getPaddingTop(), adView.getPaddingRight(),
                    (int) MetricConversion.dpToPx(activity, paddingDp));
        }
    }

    /**
     * Shows the preloaded interstitial through Util.MaybeShowAdmobAd, which applies the remote
     * config, once-per-process and three-day rules. The loading message is shown first when asked.
     */
    public static void showInterstitial(Activity activity, boolean showLoadingMessage, String loadingMessage) {
        InterstitialAd fullscreenAd = ((SharedResources) activity.getApplicationContext()).getFullScrenAd();
        if (fullscreenAd == null || Constants.SHOWN_ADD) {
            Log.i(TAG, "No interstitial ready to show.");
            return;
        }
        if (showLoadingMessage) {
            Toast.makeText(activity, loadingMessage, Toast.LENGTH_SHORT).show();
        }
        Util.MaybeShowAdmobAd(activity);
    }
}
