/*
 * Application subclass that holds process-wide objects shared between screens: direction
 * drawables, cached prediction state, a lazily built ad request and random generator, a location
 * manager and a static stop slot. attachBaseContext installs MultiDex first, and onCreate then
 * initializes ads (only when not the pro build), analytics, the car drawables, the tab tracker and
 * the location manager. Fields are public and mutable, so readers see whatever another screen last
 * wrote.
 */
package opl.tnt.donate.util;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.interstitial.InterstitialAd;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.Vector;

import opl.textc.R;
import opl.tnt.donate.location.LocationApplicationManager;
import opl.tnt.donate.model.Stop;
import opl.tnt.donate.model.Weather;
import opl.tnt.donate.pred.PredictionsP;

/**
 * Used to share instances across classes and activities.
 */
public class SharedResources extends MultiDexApplication {

    private static final String TEST_DEVICE_SAMSUNG_S20 = "2E4642118C1475B08FB645E261AAE05F";

    /**
     * Devices in this list receive test ads; the list is applied only when ads are initialized.
     */
    private static final List<String> TEST_DEVICE_IDS = Arrays.asList(
            TEST_DEVICE_SAMSUNG_S20);

    public List<Stop> listStops;
    public Stop firstStop;
    /**
     * StopAdapter uses bus_e as its fallback icon; onCreate assigns none of the bus drawables,
     * only the four car ones.
     */
    public Drawable bus_n = null;
    public Drawable bus_e;
    public Drawable bus_s = null;
    public Drawable bus_w = null;
    public Drawable car_n = null;
    public Drawable car_s = null;
    public Drawable car_w = null;
    public Drawable car_e = null;
    public Weather weather = null;
    public ArrayList<Integer> tabTracker;
    public Vector<PredictionsP> savedPredictionsSimilarStops = null;
    public String cachedStopID = "?";
    public String cachedTime = "?";
    public Stop destStop = null;
    public String vID = null;

    private AdRequest adRequest = null;
    private InterstitialAd fullScrenAd;
    private LocationApplicationManager locationApplicationManager = null;

    /**
     * Static, so it is one slot for the whole process rather than per instance.
     */
    private static Stop stopToDisplayVehicles;
    public Random generator = null;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs here, before onCreate, so classes in secondary dex files can load.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        EdgeToEdgeInsets.install(this);

        // Failures in ad or analytics setup are reported and swallowed, so the drawables and
        // managers below are still created.
        try {

            if (!Constants.IS_PRO) {

                MobileAds.initialize(getApplicationContext());

                MobileAds.setRequestConfiguration(
                        new RequestConfiguration.Builder().setTestDeviceIds(TEST_DEVICE_IDS).build());
            }

            GoogleAnalyticsHelper.initialize(getApplicationContext());

        } catch (Exception ex) {
            CrashReporter.report(ex);
        }

        car_n = getResources().getDrawable(R.drawable.car_n);
        car_s = getResources().getDrawable(R.drawable.car_s);
        car_w = getResources().getDrawable(R.drawable.car_w);
        car_e = getResources().getDrawable(R.drawable.car_e);

        tabTracker = new ArrayList<>();

        locationApplicationManager = new LocationApplicationManager();
    }

    public LocationApplicationManager getLocationApplicationManager() {
        return locationApplicationManager;
    }

    public int getRandomNum(int max) {
        if (generator == null) {
            generator = new Random();
        }

        // Returns 0 to max-1, for example max 3 gives 0, 1 or 2; a max of 0 or less throws
        // IllegalArgumentException.
        return generator.nextInt(max);
    }

    public AdRequest getAdRequest() {

        // Built once and reused for every later caller in the process.
        if (adRequest == null) {
            adRequest = new AdRequest.Builder().build();
        }

        return adRequest;
    }

    public void setFullScrenAd(InterstitialAd fullScrenAd) {
        this.fullScrenAd = fullScrenAd;
    }

    public InterstitialAd getFullScrenAd() {
        return fullScrenAd;
    }


    public static Stop getStopToDisplayVehicles() {
        return stopToDisplayVehicles;
    }

    public static void setStopToDisplayVehicles(Stop stopToDisplayVehicles) {

        SharedResources.stopToDisplayVehicles = stopToDisplayVehicles;
    }
}
