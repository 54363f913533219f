package opl.tnt.donate;

import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.os.Looper;

import androidx.core.app.JobIntentService;

import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.internal.ConfigCacheClient;
import com.google.firebase.remoteconfig.internal.ConfigContainer;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.TreeSet;

import opl.tnt.donate.util.DataHelper;

import org.json.JSONException;

/** What the route data and sync tests share: the network probe switch, remote config values, the routes table. */
public final class SyncHelper {

    private SyncHelper() {
    }

    /** Points the app's network probe at an address where nothing listens (offline), or back at the stand-in server. */
    public static void offline(boolean offline) {
        System.setProperty("opl.probe.host", offline ? "127.0.0.2" : "127.0.0.1");
    }

    /**
     * Remote config as a fetch and activate would leave it (its server cannot be had here): the
     * values become the active config, over remote_config_defaults.
     */
    public static void remoteConfig(Map<String, String> values) {
        try {
            Field active = FirebaseRemoteConfig.class.getDeclaredField("activatedConfigsCache");
            active.setAccessible(true);
            await(((ConfigCacheClient) active.get(FirebaseRemoteConfig.getInstance())).put(
                    ConfigContainer.newBuilder().replaceConfigsWith(values).build()));
        } catch (ReflectiveOperationException | JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void await(Task<?> task) {
        while (!task.isComplete()) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** JobIntentService keeps each service's JobScheduler in a static map: drop those of earlier tests' applications. */
    public static void clearJobQueues() {
        try {
            Field queues = JobIntentService.class.getDeclaredField("sClassWorkEnqueuer");
            queues.setAccessible(true);
            ((Map<?, ?>) queues.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Route tags in the app's database. */
    public static TreeSet<String> routes() {
        TreeSet<String> tags = new TreeSet<>();
        try (Cursor c = DataHelper.db.rawQuery("SELECT tag FROM routes", null)) {
            while (c.moveToNext()) {
                tags.add(c.getString(0));
            }
        }
        return tags;
    }
}
