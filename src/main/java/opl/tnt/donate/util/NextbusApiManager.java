/*
 * Decides where Nextbus requests go and how their connections are opened.
 * Util.getCurrentApiProvider picks the path: anything other than "v2", or missing V2 config, uses
 * the legacy URL and plain connections. On the V2 path the primary or secondary endpoint is chosen
 * from a value in SharedPreferences. The selected endpoint's API key and the announcement URL are
 * added as request headers. That stored value is written only by HealthCheckTask after
 * runHealthCheckAsync probes the endpoints, so choices made before the probe ends use whatever was
 * stored last, defaulting to primary.
 */
package opl.tnt.donate.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Singleton manager for Nextbus API URLs with support for:
 * - Legacy V1 API (hardcoded URL)
 * - TTC V2 API (primary/secondary endpoints from RemoteAppConfig)
 * 
 * Automatically selects preferred endpoint via health check (2-second timeout).
 */
public class NextbusApiManager {

    private static final String TAG = "NextbusApiManager";
    private static final String LEGACY_BASE_URL = "https://retro.umoiq.com/service/publicXMLFeed?";
    private static final String PREF_NAME = "nextbus_api_prefs";
    private static final String PREF_PREFERRED_ENDPOINT = "preferred_endpoint";
    private static final String ENDPOINT_PRIMARY = "primary";
    private static final String ENDPOINT_SECONDARY = "secondary";
    private static final String API_KEY_HEADER = "x-api-key";
    private static final String ANNOUNCEMENT_URL_HEADER = "announcement-url";
    /**
     * Used for both the connect and the read timeout of each health probe.
     */
    private static final int HEALTH_CHECK_TIMEOUT_MS = 2000;

    /**
     * Single shared instance, created lazily by initialize or getInstance under the class lock.
     */
    private static volatile NextbusApiManager instance;

    /**
     * Volatile because runHealthCheckAsync writes it without taking the lock held by getBaseUrl
     * and openConnection. When it is null, the endpoint preference is not read and primary is
     * used.
     */
    private volatile Context appContext;
    private RemoteAppConfig remoteAppConfig;

    private NextbusApiManager() {
    }

    /**
     * Can be called repeatedly: null arguments leave the stored config or context unchanged. Only
     * the application context is kept, so an Activity passed here is not held.
     */
    public static synchronized void initialize(RemoteAppConfig remoteAppConfig, Context context) {
        if (instance == null) {
            instance = new NextbusApiManager();
        }
        if (remoteAppConfig != null) {
            instance.remoteAppConfig = remoteAppConfig;
        }
        if (context != null) {
            instance.appContext = context.getApplicationContext();
        }
    }

    /**
     * Fills in a default RemoteAppConfig when none has been supplied, so callers always get a
     * non-null config through this path.
     */
    public static synchronized NextbusApiManager getInstance() {
        if (instance == null) {
            instance = new NextbusApiManager();
        }
        if (instance.remoteAppConfig == null) {
            instance.remoteAppConfig = new RemoteAppConfig();
        }
        return instance;
    }

    /**
     * Returns at once; the probe runs on a background thread and only its result updates the
     * stored preference. It does nothing when V2 is disabled or its config cannot be parsed.
     */
    public void runHealthCheckAsync(Context context) {
        appContext = context.getApplicationContext();

        if (remoteAppConfig == null) {
            Log.w(TAG, "RemoteAppConfig not initialized, skipping health check");
            return;
        }

        if (!remoteAppConfig.isTTCV2Enabled()) {
            Log.i(TAG, "TTC V2 API not enabled, skipping health check");
            return;
        }

        RemoteAppConfig.TTCV2Config v2Config = remoteAppConfig.getParsedTTCV2Config();
        if (v2Config == null) {
            Log.w(TAG, "V2 config is null, skipping health check");
            return;
        }

        Log.i(TAG, "Starting health check for TTC V2 endpoints");
        new HealthCheckTask(v2Config).execute();
    }

    /**
     * Falls back to LEGACY_BASE_URL whenever the provider is not "v2" or V2 config is missing.
     * Otherwise it returns the secondary URL only if the stored preference is exactly "secondary",
     * and the primary URL in every other case.
     */
    public synchronized String getBaseUrl() {
        if (appContext == null) {
            DebuggerTools.showGenericNotification("BUG DETECTED", "appContext is NULL in getBaseUrl()! Will default to V1.", appContext);
        }
        String provider = Util.getCurrentApiProvider(appContext);

        if (!"v2".equals(provider)) {
            return LEGACY_BASE_URL;
        }

        if (remoteAppConfig == null) {
            return LEGACY_BASE_URL;
        }

        RemoteAppConfig.TTCV2Config v2Config = remoteAppConfig.getParsedTTCV2Config();
        if (v2Config == null) {
            return LEGACY_BASE_URL;
        }

        if (appContext != null) {
            SharedPreferences prefs = appContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            String preferredEndpoint = prefs.getString(PREF_PREFERRED_ENDPOINT, ENDPOINT_PRIMARY);
            if (ENDPOINT_SECONDARY.equals(preferredEndpoint)) {
                return v2Config.secondary.url;
            }
        }

        return v2Config.primary.url;
    }

    /**
     * Follows the same provider and endpoint choice as getBaseUrl. Legacy and fallback connections
     * get no extra headers, while V2 connections get the endpoint's API key and the announcement
     * URL when those are non-empty.
     */
    public synchronized URLConnection openConnection(String urlString) throws IOException {
        String provider = Util.getCurrentApiProvider(appContext);

        if (!"v2".equals(provider)) {
            return new URL(urlString).openConnection();
        }

        if (remoteAppConfig == null) {
            return new URL(urlString).openConnection();
        }

        RemoteAppConfig.TTCV2Config v2Config = remoteAppConfig.getParsedTTCV2Config();
        if (v2Config == null) {
            return new URL(urlString).openConnection();
        }

        RemoteAppConfig.TTCV2Config.Endpoint selectedEndpoint = v2Config.primary;
        if (appContext != null) {
            SharedPreferences prefs = appContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            String preferredEndpoint = prefs.getString(PREF_PREFERRED_ENDPOINT, ENDPOINT_PRIMARY);
            if (ENDPOINT_SECONDARY.equals(preferredEndpoint)) {
                selectedEndpoint = v2Config.secondary;
            }
        }

        // The connection is only opened here, not connected, so request properties can still be
        // added below.
        URLConnection connection = new URL(urlString).openConnection();
        if (selectedEndpoint.apiKey != null && !selectedEndpoint.apiKey.isEmpty()) {
            if (connection instanceof HttpURLConnection) {
                ((HttpURLConnection) connection).setRequestProperty(API_KEY_HEADER, selectedEndpoint.apiKey);
            } else {
                connection.setRequestProperty(API_KEY_HEADER, selectedEndpoint.apiKey);
            }
        }

        // Read from the same config object and sent on every V2 request, independent of which
        // endpoint was chosen.
        String announcementUrl = remoteAppConfig.getAnnouncementUrl();
        if (announcementUrl != null && !announcementUrl.isEmpty()) {
            if (connection instanceof HttpURLConnection) {
                ((HttpURLConnection) connection).setRequestProperty(ANNOUNCEMENT_URL_HEADER, announcementUrl);
            } else {
                connection.setRequestProperty(ANNOUNCEMENT_URL_HEADER, announcementUrl);
            }
        }

        return connection;
    }

    /**
     * Inner class so onPostExecute can read the manager's current appContext when the probe
     * finishes, not when it started.
     */
    private class HealthCheckTask extends AsyncTask<Void, Void, String> {
        private final RemoteAppConfig.TTCV2Config config;

        HealthCheckTask(RemoteAppConfig.TTCV2Config config) {
            this.config = config;
        }

        @Override
        protected String doInBackground(Void... voids) {
            // Secondary is probed only when primary fails. When both fail the result is still
            // "primary", so a failed probe never leaves secondary selected.
            if (checkEndpointHealth(config.primary)) {
                Log.i(TAG, "Primary endpoint is healthy");
                return ENDPOINT_PRIMARY;
            }

            Log.w(TAG, "Primary endpoint failed health check, trying secondary");

            if (checkEndpointHealth(config.secondary)) {
                Log.i(TAG, "Secondary endpoint is healthy");
                return ENDPOINT_SECONDARY;
            }

            Log.w(TAG, "Both endpoints failed health check, defaulting to primary");
            return ENDPOINT_PRIMARY;
        }

        @Override
        protected void onPostExecute(String result) {
            // Runs on the main thread after the probe; apply writes the preference asynchronously,
            // and the result is discarded if no context is set.
            if (appContext != null) {
                SharedPreferences prefs = appContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
                prefs.edit().putString(PREF_PREFERRED_ENDPOINT, result).apply();
                Log.i(TAG, "Preferred endpoint set to: " + result);
            }
        }

        /**
         * Any status from 200 to 399 counts as healthy, so a 301 redirect passes and a 404 or 503
         * fails. A missing URL, a timeout or any exception also counts as unhealthy.
         */
        private boolean checkEndpointHealth(RemoteAppConfig.TTCV2Config.Endpoint endpoint) {
            HttpURLConnection connection = null;
            try {
                String healthUrl = endpoint.healthCheckUrl;
                if (healthUrl == null || healthUrl.isEmpty()) {
                    Log.w(TAG, "Health check URL not configured for endpoint");
                    return false;
                }

                URL url = new URL(healthUrl);
                connection = (HttpURLConnection) url.openConnection();
                connection.setConnectTimeout(HEALTH_CHECK_TIMEOUT_MS);
                connection.setReadTimeout(HEALTH_CHECK_TIMEOUT_MS);
                connection.setRequestMethod("GET");

                if (endpoint.apiKey != null && !endpoint.apiKey.isEmpty()) {
                    connection.setRequestProperty(API_KEY_HEADER, endpoint.apiKey);
                }

                int responseCode = connection.getResponseCode();
                return responseCode >= 200 && responseCode < 400;

            } catch (Exception e) {
                Log.w(TAG, "Health check failed for endpoint: " + e.getMessage());
                return false;
            } finally {
                // Disconnects in every outcome, including early failures, so the probe's
                // connection is released.
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
    }
}
