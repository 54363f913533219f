package opl.tnt.donate.util.cwac;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

/**
 * An IntentService whose work runs under a partial wake lock: sendWakefulWork takes the lock
 * before it starts the service, and the lock is let go once doWakefulWork returns, so the device
 * does not sleep between the two.
 */
public abstract class WakefulIntentService extends IntentService {
    private static final String LOCK_NAME = "opl.tnt.donate:WakefulIntentService";
    private static PowerManager.WakeLock lockStatic = null;

    public WakefulIntentService(String name) {
        super(name);
    }

    protected abstract void doWakefulWork(Intent intent);

    private static synchronized PowerManager.WakeLock getLock(Context context) {
        if (lockStatic == null) {
            PowerManager mgr = (PowerManager) context.getApplicationContext().getSystemService(Context.POWER_SERVICE);
            lockStatic = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, LOCK_NAME);
            // One acquire per intent sent, one release per intent handled.
            lockStatic.setReferenceCounted(true);
        }
        return lockStatic;
    }

    /**
     * Takes the wake lock and starts the service with intent. If the service cannot be found, the
     * lock is let go at once.
     */
    public static void sendWakefulWork(Context context, Intent intent) {
        PowerManager.WakeLock lock = getLock(context);
        lock.acquire();
        if (context.startService(intent) == null) {
            lock.release();
        }
    }

    @Override
    protected final void onHandleIntent(Intent intent) {
        try {
            doWakefulWork(intent);
        } finally {
            PowerManager.WakeLock lock = getLock(this);
            // A service started other than through sendWakefulWork holds no lock.
            if (lock.isHeld()) {
                lock.release();
            }
        }
    }
}
