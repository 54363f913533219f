package opl.tnt.donate.location;

import android.location.Location;

import java.util.ArrayList;
import java.util.List;

/**
 * Hands each fetched location to the listeners registered at that moment.
 */
public class LocationNotifier {

    public interface LocationListener {
        void onNewLocationFound(Location location);
    }

    private final List<LocationListener> listeners = new ArrayList<LocationListener>();

    /**
     * A listener registered twice is told once.
     */
    public void register(LocationListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void unregister(LocationListener listener) {
        listeners.remove(listener);
    }

    /**
     * Works on a copy of the listeners, so a listener may unregister while it is told.
     */
    public void notifyFetched(Location location) {
        for (LocationListener listener : new ArrayList<LocationListener>(listeners)) {
            listener.onNewLocationFound(location);
        }
    }
}
