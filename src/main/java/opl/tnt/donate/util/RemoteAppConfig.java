/*
 * Wraps the shared Firebase Remote Config instance and exposes typed reads of named flags, numbers
 * and strings. The constructor applies a 30-minute minimum fetch interval and the XML defaults,
 * then copies two retry limits into static fields once the defaults are in place. Callers later
 * run fetchAndActivateConfig, which fetches, activates, clears the cached TTC V2 config and then
 * notifies a listener held only weakly. Each getter reads the currently active values, so results
 * change only after an activate, while the TTC V2 JSON is parsed once and cached until that
 * invalidation.
 */
package opl.tnt.donate.util;

import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import java.lang.ref.WeakReference;
import java.util.Locale;

import opl.textc.R;

import org.json.JSONObject;

public class RemoteAppConfig {

    private static final String TAG = "RemoteAppConfig";

    /**
     * Seconds. It is used both as the minimum fetch interval in init and as the cache age passed
     * to fetch, so a fetch within 1800 s of the last successful one is served from the cache
     * without a network request.
     */
    private static long CACHE_EXPIRATION = 1800; //30 mins

    private static final String NIGHTLY_DATA_SYNC_ENABLED = "NIGHTLY_DATA_SYNC_ENABLED";
    private static final String FIREBASE_ALERTS_ENABLED = "FIREBASE_ALERTS_ENABLED";
    private static final String UPGRADE_DB_ENFORCED = "UPGRADE_DB_ENFORCED";
    private static final String LATEST_TTC_DB_DATE = "LATEST_TTC_DB_DATE";
    private static final String MIN_NUM_ROUTES_REQUIRED = "MIN_NUM_ROUTES_REQUIRED";
    private static final String NEXTBUS_DARK = "NEXTBUS_DARK";
    private static final String DATA_SYNC_SERVICE_ALLOWED = "DATA_SYNC_SERVICE_ALLOWED";
    private static final String COPY_PREMADE_ON_UPGRADE_ASYNC = "COPY_PREMADE_ON_UPGRADE_ASYNC";
    private static final String MAX_MISSING_DELTA_DAYS = "MAX_MISSING_DELTA_DAYS";
    private static final String ALWAYS_PERSIST_INERT_DELTAS = "ALWAYS_PERSIST_INERT_DELTAS";
    private static final String HEAVY_DATA_SYNC_ENABLED = "HEAVY_DATA_SYNC_ENABLED";
    private static final String SPECIFIC_ROUTE_CHECKER_ENABLED = "SPECIFIC_ROUTE_CHECKER_ENABLED";
    private static final String ADAPTIVE_ADS = "ADAPTIVE_ADS";
    private static final String ANNOUNCEMENT_URL = "ANNOUNCEMENT_URL";
    private static final String DATA_SYNC_TYPE = "DATA_SYNC_TYPE";

    /**
     * Accepted values of the TTC_CROWD_SOURCE key; isTTCCrowdDataEnabled compares against them
     * ignoring case.
     */
    public static final String CROWD_SOURCE_RM = "b";
    public static final String CROWD_SOURCE_TN = "tn";
    public static final String CROWD_SOURCE_TN_LOYAL_B = "tn-loyal-b";

    /**
     * These are static, so every new RemoteAppConfig overwrites them once its defaults are set.
     * The initial 1 holds until then. They are not refreshed by a later activate.
     */
    public static long MAX_RETRIES_VEHICLES = 1;
    public static long MAX_RETRIES_PREDICTIONS = 1;

    /**
     * Process-wide instance from getInstance, so every RemoteAppConfig reads and activates the
     * same values.
     */
    private final FirebaseRemoteConfig firebaseRemoteConfig;

    // Cached TTC V2 config to avoid repeated JSON parsing
    private volatile TTCV2Config cachedV2Config = null;
    /**
     * Separates "not parsed yet" from "parsed to null": an empty, disabled or bad config is cached
     * as null with this flag true, so it is not reparsed on every call until invalidateV2Cache
     * clears it.
     */
    private volatile boolean v2ConfigParsed = false;

    public boolean isUpgradeDbEnforced() {
        return getBoolean(UPGRADE_DB_ENFORCED);
    }

    public int getMinNumRoutesRequired() {
        // The cast to int keeps only the low 32 bits of the long value.
        return (int) getLong(MIN_NUM_ROUTES_REQUIRED);
    }


    public int getMaxMissingDeltaDays() {
        return (int) firebaseRemoteConfig.getLong(MAX_MISSING_DELTA_DAYS);
    }

    public int getMaxTTCPredictionsMultiRequest() {
        return (int) firebaseRemoteConfig.getLong("MAX_TTC_PREDICTIONS_MULTIREQUEST");
    }

    public boolean isAlwaysPersistInertDeltasEnabled() {
        return firebaseRemoteConfig.getBoolean(ALWAYS_PERSIST_INERT_DELTAS);
    }

    public boolean isAdaptiveAdsEnabled() {
        return firebaseRemoteConfig.getBoolean(ADAPTIVE_ADS);
    }

    public String getAnnouncementUrl() {
        return firebaseRemoteConfig.getString(ANNOUNCEMENT_URL);
    }

    public boolean isAllInterstitialAdsAllowed() {
        return firebaseRemoteConfig.getBoolean("INTERSTITIAL_ADS_ENABLED");
    }

    public boolean isAllInterstitialAdsAllowedOnPredictionRefresh() {
        return firebaseRemoteConfig.getBoolean("INTERSTITIAL_ADS_ENABLED_ON_PREDICTION_REFRESH");
    }

    public String getTTCCrowdSource() {
        return firebaseRemoteConfig.getString("TTC_CROWD_SOURCE");
    }

    /**
     * True when the crowd-source group is one of the three codes in any case: "TN" or "tn-loyal-b"
     * give true, while "tn-loyal" or an empty string give false.
     */
    public boolean isTTCCrowdDataEnabled() {
        String crowdSourcePrefGroup = getTTCCrowdSource();
        return CROWD_SOURCE_RM.equalsIgnoreCase(crowdSourcePrefGroup) || CROWD_SOURCE_TN.equalsIgnoreCase(crowdSourcePrefGroup) ||
                CROWD_SOURCE_TN_LOYAL_B.equalsIgnoreCase(crowdSourcePrefGroup);
    }

    public boolean isTTCCrowdDataStreetcarEnabled() {
        return firebaseRemoteConfig.getBoolean("TTC_CROWD_STREETCAR_ENABLED");
    }

    public boolean isTTCBlendingEnabled() {
        return firebaseRemoteConfig.getBoolean("TTC_BLENDING_ENABLED");
    }

    /**
     * Each new instance reapplies the settings and defaults to the shared Firebase instance and
     * rewrites the static retry limits.
     */
    public RemoteAppConfig() {

        firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        init();

    }

    private void init() {

        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(CACHE_EXPIRATION)
                .build();

        // Both setters are asynchronous; init does not wait for them.
        firebaseRemoteConfig.setConfigSettingsAsync(configSettings);
        // The listener runs on completion whether or not setting the defaults succeeded; a key
        // with neither a default nor a fetched value reads as 0 from Firebase.
        firebaseRemoteConfig.setDefaultsAsync(R.xml.remote_config_defaults)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        // Read once the defaults are set, so a first start does not read 0.
                        RemoteAppConfig.MAX_RETRIES_VEHICLES = firebaseRemoteConfig.getLong("MAX_RETRIES_VEHICLES");
                        RemoteAppConfig.MAX_RETRIES_PREDICTIONS = firebaseRemoteConfig.getLong("MAX_RETRIES_PREDICTIONS");
                    }
                });

    }

    /**
     * Results are reported only through logging and the listener: a failed fetch or activate logs
     * an error and never calls the listener.
     */
    public void fetchAndActivateConfig(final RemoteAppConfigListener remoteAppConfigListener) {

        // Weak reference so the listener can be released before the tasks complete.
        final WeakReference<RemoteAppConfigListener> remoteAppConfigListenerWeakReference = new WeakReference<>(remoteAppConfigListener);

        firebaseRemoteConfig.fetch(CACHE_EXPIRATION)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        if (task.isSuccessful()) {
                            // After the fetch has succeeded, activate the fetched config.
                            firebaseRemoteConfig.activate()
                                    .addOnCompleteListener(new OnCompleteListener<Boolean>() {
                                        @Override
                                        public void onComplete(Task<Boolean> task) {
                                            // getResult is true when this activate replaced the
                                            // active values and false when the fetched set was
                                            // already active; the cache is cleared and the
                                            // listener called in both cases.
                                            if (task.isSuccessful()) {
                                                // Fetch and activate succeeded
                                                Log.i(TAG, "activateFetched:  " + task.getResult().booleanValue());

                                                // Invalidate cached V2 config after Firebase updates
                                                invalidateV2Cache();

                                                // The V2 cache was cleared just before this, so a
                                                // listener that calls getParsedTTCV2Config sees the
                                                // newly activated JSON. A null here means the
                                                // listener was already collected; the activation
                                                // still took effect and only the callback is
                                                // skipped.
                                                RemoteAppConfigListener remoteAppConfigListener = remoteAppConfigListenerWeakReference.get();

                                                if (remoteAppConfigListener != null) {
                                                    // Exceptions from the listener are caught and logged
                                                    // so they do not propagate into the Firebase
                                                    // callback.
                                                    try {
                                                        remoteAppConfigListener.onActivatedFetched();
                                                    } catch (Exception ex) {
                                                        Log.e(TAG, ex.getMessage() != null ? ex.getMessage() : "Unknown error occurred");
                                                    }
                                                }
                                            } else {
                                                Log.e(TAG, "There was a problem activating remote config.");
                                            }
                                        }
                                    });
                        } else {
                            // Fetch failed
                            Log.e(TAG, "There was a problem fetching remote config.");
                        }
                    }
                });
    }

    /**
     * Raw passthroughs for keys that have no dedicated getter, such as the RemoteProperty keys.
     */
    public String getString(String key) {
        return firebaseRemoteConfig.getString(key);
    }

    public long getLong(String key) {
        return firebaseRemoteConfig.getLong(key);
    }

    boolean getBoolean(String key) {
        return firebaseRemoteConfig.getBoolean(key);
    }

    public boolean isNightlyDataSyncEnabled() {
        return firebaseRemoteConfig.getBoolean(NIGHTLY_DATA_SYNC_ENABLED);
    }

    public boolean isDataSyncServiceAllowed() {
        return firebaseRemoteConfig.getBoolean(DATA_SYNC_SERVICE_ALLOWED);
    }

    public long getLatestDBDate() {
        return firebaseRemoteConfig.getLong(LATEST_TTC_DB_DATE);
    }

    public boolean isHeavySyncEnabled() {
        return firebaseRemoteConfig.getBoolean(HEAVY_DATA_SYNC_ENABLED);
    }

    long getBannerPadding() {
        return firebaseRemoteConfig.getLong("BANNER_BOTTOM_PADDING");
    }

    boolean isFirebaseAlertsEnabled() {
        return firebaseRemoteConfig.getBoolean(FIREBASE_ALERTS_ENABLED);
    }

    public boolean isCopyPremadeOnUpgradeAsync() {
        return firebaseRemoteConfig.getBoolean(COPY_PREMADE_ON_UPGRADE_ASYNC);
    }

    public boolean isNextbusDark() {
        return firebaseRemoteConfig.getBoolean(NEXTBUS_DARK);
    }

    public boolean isNextbusMetadataAvailable() {
        return firebaseRemoteConfig.getBoolean("NEXTBUS_STOP_METADATA_AVAILABLE");
    }

    /**
     * Reads the ALERT_ENABLED key named in RemoteProperty.
     */
    boolean isServiceAlertEnabled() {
        return firebaseRemoteConfig.getBoolean(RemoteProperty.ALERT_ENABLED);
    }

    public boolean isSpecificRouteCheckerEnabled() {
        return firebaseRemoteConfig.getBoolean(SPECIFIC_ROUTE_CHECKER_ENABLED);
    }

    public SyncType getDataSyncType() {
        try {
            // Upper-cases with Locale.ROOT so "delta_only" maps to DELTA_ONLY whatever the device
            // language; an empty or unknown value makes valueOf throw, and the catch returns
            // NORMAL.
            return SyncType.valueOf(firebaseRemoteConfig.getString(DATA_SYNC_TYPE).toUpperCase(Locale.ROOT));
        } catch (Exception ex) {
            return SyncType.NORMAL;
        }
    }

    /**
     * Returns true if the remote TTC V2 API feature is enabled.
     */
    public boolean isTTCV2Enabled() {
        TTCV2Config config = getParsedTTCV2Config();
        // The parser builds a config only when enabled is true, so this is true exactly when
        // parsing produced a non-null config.
        return config != null && config.enabled;
    }

    /**
     * Invalidates the cached V2 config. Called when Firebase Remote Config is activated.
     */
    public synchronized void invalidateV2Cache() {
        // Only clears the flag and value; the next getParsedTTCV2Config call reparses. Being
        // synchronized with the parser, it waits for a parse in progress, so that parse cannot
        // store its result after the clear.
        v2ConfigParsed = false;
        cachedV2Config = null;
        Log.i(TAG, "TTC V2 config cache invalidated");
    }

    /**
     * Returns parsed TTC V2 configuration, or null if disabled or invalid.
     * Results are cached to avoid repeated JSON parsing.
     */
    public synchronized TTCV2Config getParsedTTCV2Config() {
        // Return cached result if already parsed
        if (v2ConfigParsed) {
            // May also return a cached null, for a config that was empty, disabled or invalid.
            return cachedV2Config;
        }

        try {
            String jsonStr = firebaseRemoteConfig.getString("TTC_V2_API_CONFIG");
            if (jsonStr == null || jsonStr.isEmpty()) {
                v2ConfigParsed = true;
                cachedV2Config = null;
                return null;
            }

            JSONObject json = new JSONObject(jsonStr);
            // Expected shape: an object with "enabled", plus "primary" and "secondary" objects
            // each holding "url", "apiKey" and "healthCheckUrl". A missing "enabled" counts as
            // false.
            boolean enabled = json.optBoolean("enabled", false);

            if (!enabled) {
                v2ConfigParsed = true;
                cachedV2Config = null;
                return null;
            }

            JSONObject primaryJson = json.optJSONObject("primary");
            JSONObject secondaryJson = json.optJSONObject("secondary");

            // Both endpoints are required; enabled JSON with only a primary is cached as null, the
            // same as a disabled config.
            if (primaryJson == null || secondaryJson == null) {
                Log.e(TAG, "Invalid V2 config JSON - missing primary or secondary");
                v2ConfigParsed = true;
                cachedV2Config = null;
                return null;
            }

            // Missing endpoint fields become empty strings rather than null, so callers get
            // non-null Strings but must check for emptiness.
            TTCV2Config.Endpoint primary = new TTCV2Config.Endpoint(
                    primaryJson.optString("url", ""),
                    primaryJson.optString("apiKey", ""),
                    primaryJson.optString("healthCheckUrl", "")
            );

            TTCV2Config.Endpoint secondary = new TTCV2Config.Endpoint(
                    secondaryJson.optString("url", ""),
                    secondaryJson.optString("apiKey", ""),
                    secondaryJson.optString("healthCheckUrl", "")
            );

            cachedV2Config = new TTCV2Config(enabled, primary, secondary);
            v2ConfigParsed = true;
            Log.i(TAG, "TTC V2 config parsed and cached: primary=" + primary.url);
            return cachedV2Config;

        } catch (Exception e) {
            // Malformed JSON or any other failure is also cached as null, so it is logged once per
            // activation rather than on every call.
            Log.e(TAG, "Error parsing TTC V2 config", e);
            v2ConfigParsed = true;
            cachedV2Config = null;
            return null;
        }
    }

    /**
     * Parsed TTC V2 API configuration
     */
    public static class TTCV2Config {
        /**
         * Immutable holder; enabled is true in every instance the parser builds.
         */
        public final boolean enabled;
        public final Endpoint primary;
        public final Endpoint secondary;

        public TTCV2Config(boolean enabled, Endpoint primary, Endpoint secondary) {
            this.enabled = enabled;
            this.primary = primary;
            this.secondary = secondary;
        }

        /**
         * One API endpoint; when built by the parser its fields may be empty strings but are never
         * null.
         */
        public static class Endpoint {
            public final String url;
            public final String apiKey;
            public final String healthCheckUrl;

            public Endpoint(String url, String apiKey, String healthCheckUrl) {
                this.url = url;
                this.apiKey = apiKey;
                this.healthCheckUrl = healthCheckUrl;
            }
        }
    }

    /**
     * Constant names must match the upper-cased DATA_SYNC_TYPE value; NORMAL is also the fallback
     * for unknown values.
     */
    public enum SyncType {
        NORMAL,
        DELTA_ONLY,
        LIGHT_ONLY,
        HEAVY_ONLY
    }

    /**
     * Called from the activate completion listener, on the main thread, after a successful fetch
     * and activate.
     */
    public interface RemoteAppConfigListener {

        void onActivatedFetched();

    }

    /**
     * Key names for update and alert settings, read through getString, getLong or getBoolean; only
     * ALERT_ENABLED is read inside this class.
     */
    public interface RemoteProperty {

        String FORCED_APP_UPDATE_REQUIRED = "FORCED_APP_UPDATE_REQUIRED";
        String FORCED_APP_UPDATE_MIN_VERSION = "FORCED_APP_UPDATE_MIN_VERSION";

        String ALERT_REVISION = "ALERT_REVISION";
        String ALERT_IS_URGENT = "ALERT_IS_URGENT";
        String ALERT_MSG = "ALERT_MSG";
        String ALERT_ENABLED = "ALERT_ENABLED";
    }
}
