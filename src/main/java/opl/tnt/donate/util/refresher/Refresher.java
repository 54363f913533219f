/*
 * Runs a RepeatedRunnable through an Android Handler bound to the creating thread's Looper, first
 * after a fixed delay in milliseconds. setRunnable must be called before either resume method,
 * because both pass the stored runnable straight to run() or postDelayed. pauseRefresher cancels
 * every pending post on this handler.
 */
package opl.tnt.donate.util.refresher;

import android.os.Handler;
import android.util.Log;

public class Refresher {
    private static final String TAG = Refresher.class.getSimpleName();
    private final String refresherName;
    private final Handler handler = new Handler();
    private RepeatedRunnable runnable;
    private long refreshRateInMs;


    public Refresher(String refresherName, long refreshRateInMs) {
        this.refresherName = refresherName;
        this.refreshRateInMs = refreshRateInMs;
    }

    public void setRunnable(RepeatedRunnable runnable) {
        this.runnable = runnable;
    }

    public void pauseRefresher() {
        Log.d(refresherName, "Pause refresher");
        // A null token removes every callback and message queued on this handler, not just the
        // stored runnable.
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Runs the runnable immediately, then schedules it again after the refresh rate.
     */
    public void resumeAndRunRefresher() {
        Log.i(TAG, "calling runnable for refresher");
        runnable.run(); //run right away before scheduling
        resumeRefresher();
    }

    public void resumeRefresher() {
        // Cancelling first keeps repeated resumes from stacking duplicate delayed posts of the
        // same runnable.
        pauseRefresher();
        Log.d(refresherName, "Resume refresh");
        handler.postDelayed(runnable, refreshRateInMs);
    }

    Handler getHandler() {
        return handler;
    }

    long getRefreshRateInMs() {
        return refreshRateInMs;
    }

    public void setRefreshRateInMs(long refreshRateInMs) {
        this.refreshRateInMs = refreshRateInMs;
    }
}
