package opl.tnt.donate.util.refresher;

/**
 * Something a Refresher refreshes on each tick.
 */
public interface Refreshable {
    void onRefresh();
}
