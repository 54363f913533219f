package opl.tnt.donate.util.refresher;

/**
 * Refreshes its Refreshable, then posts itself again on the refresher's handler after the
 * refresher's rate, until the refresher is paused.
 */
public class RepeatedRunnable implements Runnable {
    private final Refresher refresher;
    private final Refreshable refreshable;

    public RepeatedRunnable(Refresher refresher, Refreshable refreshable) {
        this.refresher = refresher;
        this.refreshable = refreshable;
    }

    @Override
    public void run() {
        refreshable.onRefresh();
        refresher.getHandler().postDelayed(this, refresher.getRefreshRateInMs());
    }
}
