package opl.tnt.donate.util;

import android.os.Build;

/**
 * App-wide constants and the one flag the ad code shares between screens.
 */
public class Constants {

    /**
     * The runtime package of this app: the database path and the store links are built from it.
     */
    public static final String APP_PACKAGE_CURRENT = "opl.textc";

    /**
     * This is the lite build (flavour "lite"): ads are shown and the pro entries are offered.
     */
    public static final boolean IS_PRO = false;

    public static final boolean OS_GT_FROYO = Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO;

    /**
     * Set once an interstitial was shown (or must not be shown) in this process.
     */
    public static boolean SHOWN_ADD = false;

    /**
     * How many of the nearest stops of one direction of a route the nearby list keeps.
     */
    public static final Integer MAX_STOPS_PER_DIR_ROUTE = 3;
}
