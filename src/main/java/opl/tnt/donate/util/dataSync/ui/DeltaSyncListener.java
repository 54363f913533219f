package opl.tnt.donate.util.dataSync.ui;

/**
 * Told when a DeltaSyncAsyncTask ends, and whether the sync worked.
 */
public interface DeltaSyncListener {
    void onFinishSync(Boolean success);
}
