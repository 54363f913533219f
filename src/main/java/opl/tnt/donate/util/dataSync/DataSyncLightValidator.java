package opl.tnt.donate.util.dataSync;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import opl.tnt.donate.model.Route;
import opl.tnt.donate.util.CrashReporter;
import opl.tnt.donate.util.DataHelper;
import opl.tnt.donate.util.Util;

/**
 * This class can be invoked to do a low IO data check, to check that the routes living on the DB and
 * the routes found in the remote copy referenced by the app are outwardly the same.
 * Note* This class only checks route level tags, and not stops.
 */
public class DataSyncLightValidator {
    private static final String TAG = DataSyncLightValidator.class.getSimpleName();
    private Context context;

    DataSyncLightValidator(Context context) {
        this.context = context;
    }

    /**
     * Returns true only when local route tags end up equal to remote, possibly after one repair
     * pass. Network or DB errors and an empty remote or local list give false.
     */
    public boolean validateLightly() {
        boolean result = false;

        ArrayList<String> remoteTags;
        List<Route> localRoutes;

        try {
            // An empty remote list is reported, since it indicates a bad remote copy.
            remoteTags = Util.getRoutesFromNet();

            // Sanity checks before doing anything.
            if (remoteTags == null || remoteTags.isEmpty()) {
                // Report this, since it should not happen.
                CrashReporter.report(new IllegalStateException("During light validation, route list index was null or empty."));
                return false;
            }

            DataHelper.initIfRequired(this.context);
            localRoutes = Util.dh.selectAllRoutes();
        }
        catch (Exception e) {
            // This is mainly to prevent a crash on a SQL exception from throwing,
            // since we don't really care about the client at this point.
            return result;
        }

        // An empty local DB is not repaired here; it just yields false.
        if (localRoutes == null || localRoutes.isEmpty() || remoteTags.isEmpty())
            return result;

        // The first pass returns false whenever it changed routes. Routes are then reloaded and
        // compared again, so success after a repair depends on the second comparison.
        try {
            if (validateRoutes(remoteTags, localRoutes))
                return true;
        }
        catch (Exception e) {
            // A database or download error in the repair pass is reported as not validated.
            CrashReporter.report(e);
            return result;
        }

        // Re-read after the inserts and deletes made by the first pass.
        try {
            DataHelper.initIfRequired(this.context);
            localRoutes = Util.dh.selectAllRoutes();
            result = validateRoutes(remoteTags, localRoutes);
        }
        catch (Exception e) {
            // A failed second validation is reported as not validated.
        }

        return result;
    }

    /**
     * If routes are different from remote and local, then update local.
     * Populates and purges new and old routes by using the difference in both sets.
     * Since this is not considered a deep sync, stops will not be handled in this phase, just new or old routes.
     * @return True only if data was NOT updated. False if data update was required.
     */
    private boolean validateRoutes(ArrayList<String> remoteTags, List<Route> localRoutes) {
        Set<String> setRemote = createSetOfTags(remoteTags);
        Set<String> setLocal = createSetOfTagsFromDB(localRoutes);

        // Start algorithm to determine if routes are the same across remote and local arrays, and if not insert the differences.
        boolean updateDateLastSynced = false;

        // Two empty sets do not match here. They fall through to the odd-state branch, which also
        // sets the flag.
        if (setRemote.equals(setLocal) && !setLocal.isEmpty()) {
            Log.i(TAG, "Route tags for remote and local are the same.");
            updateDateLastSynced = true;
        } else {
            Log.i(TAG, "Route tags for remote and local are NOT the same.");

            // Copies, so removeAll leaves the compared sets intact. Example: remote {A,B,C}, local
            // {B,D} gives inserts {A,C} and deletes {D}.
            Set<String> remotePurgeEntries = new HashSet<>(setRemote);
            Set<String> localPurgeEntries = new HashSet<>(setLocal);

            // Purge each set of common elements (since common elements that are the same should remain) -- leaving the differences
            remotePurgeEntries.removeAll(setLocal);
            localPurgeEntries.removeAll(setRemote);

            if (!remotePurgeEntries.isEmpty() || !localPurgeEntries.isEmpty()) {
                ArrayList<String> newRoutes = new ArrayList<>();

                // Round 1: INSERTIONS --> Insert new remote routes.
                if (!remotePurgeEntries.isEmpty()) {
                    for (String insertTag : remotePurgeEntries) {
                        newRoutes.add(insertTag);
                        Log.i(TAG, "Added new routes: " + insertTag);
                    }
                }

                // Called even when newRoutes is empty. Inserts run before deletions.
                DataSyncProcessor.persistNewOrUpdatedRoutes(newRoutes, context);

                // Round 2: DELETIONS --> Remove stale routes based on tag ID
                if (!localPurgeEntries.isEmpty()) {
                    for (String deleteTag : localPurgeEntries) {
                        // Re-initialised before every purge.
                        DataHelper.initIfRequired(this.context);
                        Util.purgeRoute(deleteTag);
                        Log.i(TAG, "Removed old route: " + deleteTag);
                    }
                }

                // Broadcast once per repair, after both rounds.
                DataSyncProcessor.broadcastDataSyncComplete(context);
            }
            else {
                Log.w(TAG, "In an odd state where no new routes and no old routes but remote was equal to local set.");
                updateDateLastSynced = true;
            }
        }

        // Since routes did not require to be updated, report this to Settings.
        if (updateDateLastSynced)
            (new DataSyncSettings(context)).updateDateLastSyncedDeltas();

        return (updateDateLastSynced);
    }

    /**
     * Given a potential null set of routes from the local DB, creates a set of all tags and return a set.
     */
    private Set<String> createSetOfTagsFromDB(List<Route> routesLocal) {
        Set<String> set = new HashSet<>();

        if (routesLocal != null) {
            for (Route route : routesLocal) {
                set.add(route.getTag());
            }
        }

        return set;
    }

    /**
     * Given a potential null list of route tags from remote, creates a set of all tags and return a set.
     */
    private Set<String> createSetOfTags(List<String> tagsRemote) {
        Set<String>  set = new HashSet<>();

        // Null input gives null, unlike createSetOfTagsFromDB, which returns an empty set.
        // Duplicate tags collapse in both.
        if (tagsRemote == null)
            return null;

        for (String tag : tagsRemote) {
            set.add(tag);
        }

        return set;
    }
}
