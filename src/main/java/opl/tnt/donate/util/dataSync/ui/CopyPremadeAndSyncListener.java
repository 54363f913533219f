package opl.tnt.donate.util.dataSync.ui;

/**
 * Told how a CopyPremadeAndSyncAsyncTask ended.
 */
public interface CopyPremadeAndSyncListener {

    /**
     * A sync-only run ended; success tells whether the sync worked.
     */
    void onFinishSyncOnly(Boolean success);

    /**
     * The premade database was copied in.
     */
    void onSuccess();

    void onFailCopyPremadeInAsyncTask();
}
