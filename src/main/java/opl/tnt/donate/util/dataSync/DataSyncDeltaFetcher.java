/*
 * Fetches delta records from a remote JSON database, covering the day after the last sync through
 * today. validateState runs first and throws BadClientStateException when the device is offline or
 * already synced today. The controller treats that exception as a reason to stop. Otherwise one
 * GET request is made, and each object value in the response becomes a NextbusDelta in a list that
 * also carries the queried date range. Any failure of the request or the outer parsing is reported
 * and yields null rather than an exception.
 */
package opl.tnt.donate.util.dataSync;

import android.content.Context;
import android.util.Log;

import com.goebl.david.Webb;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import opl.tnt.donate.util.CrashReporter;
import opl.tnt.donate.util.Util;
import opl.tnt.donate.util.dataSync.models.NextbusDelta;
import opl.tnt.donate.util.dataSync.models.NextbusDeltaList;

import org.json.JSONException;
import org.json.JSONObject;

public class DataSyncDeltaFetcher {
    private static final String RESOURCE = "nextbus-deltas/";
    private static final String API_VERSION = "v1/";
    private static final String TAG = "DataSyncDatabase";
    private final String firebaseUrl;
    private final DataSyncSettings dataSyncSettings;
    private final Context context;

    DataSyncDeltaFetcher(Context context, DataSyncSettings dataSyncSettings) {
        this.context = context;
        this.dataSyncSettings = dataSyncSettings;
        this.firebaseUrl = "https://deltas-db.example";
    }

    public NextbusDeltaList fetchDeltas() throws BadClientStateException {
        NextbusDeltaList list;

        Log.i(TAG, "Fetching deltas sync.");

        // This method will call to the section of the DB where deltas reside from the dateLastSynced date given.
        validateState();

        // Query on dates
        int dateLastSyncedPlusOne = DataSyncProcessor.addToDate(dataSyncSettings.getDateLastSynced(), 1);
        int dateToday = DataSyncSettings.getToday();

        // The orderBy, startAt and endAt parameters filter records on their date child, starting
        // the day after the last sync, so the already synced day is not requested again.
        String url = String.format(this.firebaseUrl + "/" + API_VERSION + RESOURCE + "ttc.json?orderBy=\"%s\"&startAt=%s&endAt=%s",
                "date", dateLastSyncedPlusOne, dateToday);

        Log.i(TAG, url);

        // Execute query & parse results
        try {
            Webb webb = Webb.create();
            // A non-success status, or a body that is not a JSON object, throws here, and the
            // outer catch turns that into a null return.
            JSONObject jsonObject = webb.get(url).
                    ensureSuccess().
                    asJsonObject().getBody();

            Iterator<?> keys = jsonObject.keys();
            List<NextbusDelta> deltaList = new ArrayList<>();

            while (keys.hasNext()) {
                String key = (String) keys.next();

                try {
                    Object obj = jsonObject.get(key);
                    // Values that are not JSON objects are skipped silently.
                    if (obj instanceof JSONObject) {
                        JSONObject delta = (JSONObject) obj;

                        NextbusDelta nextbusDelta = new NextbusDelta();
                        // date and op are required. If either is missing or of the wrong type, the
                        // getter throws, the inner catch logs it, and only this record is dropped.
                        nextbusDelta.date = delta.getInt("date");
                        nextbusDelta.op = delta.getString("op");

                        // Both counters are optional and keep the NextbusDelta default when
                        // absent.
                        if (delta.has("delta_directions")) {
                            nextbusDelta.deltaDirections = delta.getInt("delta_directions");
                        }

                        if (delta.has("delta_stops")) {
                            nextbusDelta.deltaStops = delta.getInt("delta_stops");
                        }

                        // A missing tag becomes null instead of dropping the record.
                        try { nextbusDelta.tag = delta.getString("tag"); }
                        catch (JSONException jsonEx) { nextbusDelta.tag = null; }

                        deltaList.add(nextbusDelta);
                    }
                } catch (JSONException e) {
                    // No such key, continue. This error should never be reached, unless there is a logic error.
                    CrashReporter.log(e);
                }
            }

            // Even with zero records a non-null list is returned, and the controller's empty check
            // handles that case.
            list = new NextbusDeltaList(deltaList, dateLastSyncedPlusOne, dateToday);
        } catch (Exception e) {
            CrashReporter.report(e);
            return null;
        }

        return list;
    }

    /**
     * Only a last sync date equal to today aborts. A date after today still goes on to the query.
     */
    private void validateState() throws BadClientStateException {
        if (!Util.isOnlineAsyncStrict(context)) {
            String msg = "Internet is not available. Aborting...";
            Log.w(TAG, msg);
            throw new BadClientStateException(msg);
        }

        int dateLastSynced = dataSyncSettings.getDateLastSynced();
        int dateToday = DataSyncSettings.getToday();

        // Check if today is already up to date, if so, don't proceed.
        if (dateLastSynced == dateToday) {
            String msg = String.format("Today (%s) is equal to date last synced. Aborting...", dateToday);
            Log.w(TAG, msg);
            throw new BadClientStateException(msg);
        }
    }

    /**
     * This is a checked exception, so callers must handle the bad-state case apart from the null
     * return.
     */
    static class BadClientStateException extends Exception {
        BadClientStateException(String detailMsg) {
            super(detailMsg);
        }
    }
}
