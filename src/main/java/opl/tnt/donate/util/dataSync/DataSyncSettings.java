/*
 * Holds the timing rules and stored timestamps that gate data sync. Two values are kept in
 * separate preference stores: the last delta sync date as a yyyyMMdd integer in the non-backed-up
 * preferences, and the last heavy validation time as epoch milliseconds in the default shared
 * preferences. DataSyncProcessor reads them to decide whether a run may start and whether a heavy
 * validation is due. It also reads the number of missing delta days to tolerate, which comes from
 * the remote config.
 */
package opl.tnt.donate.util.dataSync;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import opl.tnt.donate.util.DebuggerTools;
import opl.tnt.donate.util.PreferenceAccess;
import opl.tnt.donate.util.RemoteAppConfig;
import opl.tnt.donate.util.Util;

public class DataSyncSettings {
    private static final String TAG = "DataSyncSettings";

    /**
     * Locale.US keeps the output in ASCII digits so that Integer.parseInt in
     * DataSyncProcessor.convertDateToInteger can read it; the device's default time zone applies.
     */
    static SimpleDateFormat DATA_SYNC_DATE_FORMAT = new SimpleDateFormat("yyyyMMdd", Locale.US);
    /**
     * Fallback returned by getDateLastSynced when no delta sync has been recorded, and the value
     * written by resetDateLastSyncedDeltas.
     */
    public static final int ORIGINAL_DATABASE_SYNC_DATE = 20260726;
    /**
     * 20 hours is 72,000,000 ms, which fits in int arithmetic, unlike the 27-day interval below.
     */
    private static final long MILLIS_20_HOURS = 20 * 60 * 60 * 1000;
    /**
     * 27 days is 2,332,800,000 ms. The L keeps the product in long
     * arithmetic; as an int it would overflow past 2,147,483,647.
     */
    private static final long HEAVY_VALIDATION_INTERVAL_MILLIS = 27L * 24 * 60 * 60 * 1000;
    private static final String PROPERTY_DATE_LAST_SYNCED_HEAVY = "PROPERTY_DATE_LAST_SYNCED_HEAVY";
    private static final String PROPERTY_DATE_LAST_SYNCED_DELTAS = "PROPERTY_DATE_LAST_SYNCED_DELTAS";

    private final Context context;

    public DataSyncSettings(Context context) {
        this.context = context;
    }

    public void updateDateLastSyncedDeltas() {
        SharedPreferences.Editor editor = PreferenceAccess.getNonBackedUpPreferences(context).edit();
        int today = getToday();
        editor.putInt(PROPERTY_DATE_LAST_SYNCED_DELTAS, today);
        // apply updates the in-memory preferences at once but writes to disk asynchronously.
        editor.apply();

        String message = "Updating last synced value to " + today;

        DebuggerTools.showGenericNotification(message, message, context);
    }
	
	public void resetDateLastSyncedDeltas() {
        SharedPreferences.Editor editor = PreferenceAccess.getNonBackedUpPreferences(context).edit();
        editor.putInt(PROPERTY_DATE_LAST_SYNCED_DELTAS, ORIGINAL_DATABASE_SYNC_DATE);
        editor.apply();

        String message = "Updating last synced value to " + ORIGINAL_DATABASE_SYNC_DATE;

        DebuggerTools.showGenericNotification(message, message, context);
    }

    public int getDateLastSynced() {
        return PreferenceAccess.getNonBackedUpPreferences(context)
                .getInt(PROPERTY_DATE_LAST_SYNCED_DELTAS, ORIGINAL_DATABASE_SYNC_DATE);
    }

    /**
     * Counts whole days since the last delta sync. TimeUnit.convert truncates, so 3 days and 23
     * hours counts as 3 and still passes a limit of 3. A stored date that can't be parsed returns
     * false.
     */
    boolean canIgnoreMissingDeltas() {
        final int dateLastSynced = getDateLastSynced();
        final Date date = DataSyncProcessor.parseIntegerDate(dateLastSynced);

        if (date == null) {
            return false;
        }

        long millis = new Date().getTime() - date.getTime();
        long timePassed = TimeUnit.DAYS.convert(millis, TimeUnit.MILLISECONDS);

        return timePassed <= getMaxMissingDeltaDays();
    }

    int getMaxMissingDeltaDays() {
        return new RemoteAppConfig().getMaxMissingDeltaDays();
    }

    public void updateDateLastSyncedHeavy() {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putLong(PROPERTY_DATE_LAST_SYNCED_HEAVY, System.currentTimeMillis());
        editor.apply();
    }

    public void resetDateLastSyncedHeavy() {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        // A stored zero makes both isHeavyValidationDue and isSaneTimeToPerform true, because the
        // elapsed time becomes the full epoch offset; getLastOccurrenceOfHeavyValidationDate shows
        // it as "Never".
        editor.putLong(PROPERTY_DATE_LAST_SYNCED_HEAVY, 0);
        editor.apply();
    }

    boolean isOnlineAndEnoughTimePassed() {
        // The && short-circuits, so the online check runs only after 20 hours have passed.
        boolean perform = isSaneTimeToPerform() && Util.isOnlineAsyncStrict(context);

        Log.i(TAG, perform ? "Enough time has passed and internet enabled" : "Not enough time passed or internet disabled.");

        return perform;
    }

    boolean isHeavyValidationDue() {
        long lastOccurrenceOfHeavyValidation = getLastOccurrenceOfHeavyValidation();

        return System.currentTimeMillis() - lastOccurrenceOfHeavyValidation > HEAVY_VALIDATION_INTERVAL_MILLIS;
    }

    public String getLastOccurrenceOfHeavyValidationDate() {
        long lastOccurrenceOfHeavyValidation = getLastOccurrenceOfHeavyValidation();

        if (lastOccurrenceOfHeavyValidation == 0) {
            return "Never";
        }

        Date lastSynced = new Date(lastOccurrenceOfHeavyValidation);
        SimpleDateFormat sdx = new SimpleDateFormat("yyyyMMdd", Locale.US);

        return sdx.format(lastSynced);
    }

    public long getLastOccurrenceOfHeavyValidation() {
        return getSharedPreferences().getLong(PROPERTY_DATE_LAST_SYNCED_HEAVY, 0);
    }

    private SharedPreferences getSharedPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(this.context);
    }

    /**
     * Measured from the last heavy validation, not from the last delta sync.
     */
    private boolean isSaneTimeToPerform() {
        long timeSinceLastSynced = System.currentTimeMillis() - getLastOccurrenceOfHeavyValidation();

        return  timeSinceLastSynced > MILLIS_20_HOURS;
    }

    /**
     * Uses the device's default time zone, so the value changes at local midnight.
     */
    public static int getToday() {
        return DataSyncProcessor.convertDateToInteger(new Date());
    }
}
