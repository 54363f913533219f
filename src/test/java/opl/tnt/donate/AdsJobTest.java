/*
 * Launches the app under Robolectric, where both ad requests end in "No fill". It then checks that
 * the banner stays first in the main layout at zero height and that no interstitial is kept. A
 * later request to show the interstitial must show no toast and record nothing.
 */
package opl.tnt.donate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.LinearLayout;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import opl.textc.R;
import opl.tnt.donate.util.AdUtil;
import opl.tnt.donate.util.SharedResources;

@RunWith(RobolectricTestRunner.class)
public class AdsJobTest {

    @Test
    public void bannerAndInterstitialEndInNoFillWithoutGettingInTheWay() {
        TextTCApp app = AppHost.launch().get();
        LinearLayout main = app.findViewById(R.id.mainLayout);
        assertTrue(main.getChildAt(0) instanceof AdView);
        // A zero height means the unfilled banner takes no room from the layout below it.
        assertEquals(0, main.getChildAt(0).getHeight());
        assertTrue(ShadowLog.getLogsForTag("AdView").get(0).msg.contains("No fill"));
        assertTrue(ShadowLog.getLogsForTag("InterstitialAd").get(0).msg.contains("No fill"));
        assertNull(((SharedResources) app.getApplication()).getFullScrenAd());

        // A prediction refresh asking for the interstitial gets none: no message, nothing recorded.
        int toasts = ShadowToast.shownToastCount();
        AdUtil.showInterstitial(app, true, "Loading...");
        assertEquals(toasts, ShadowToast.shownToastCount());
        // The date key must stay absent from these preferences, since no interstitial was shown.
        assertFalse(app.getSharedPreferences("revmob", 0).contains("dateAdShown"));
    }
}
