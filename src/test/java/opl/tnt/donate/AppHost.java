package opl.tnt.donate;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;

import com.google.firebase.FirebaseApp;
import com.google.firebase.provider.FirebaseInitProvider;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import opl.tnt.donate.stubs.StandInServer;
import opl.tnt.donate.util.ttcapi.TTCApi;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivityGroup;

/**
 * Starts the app under Robolectric as a device would: the local stand-in server, what the device
 * creates at process start (the application, Firebase's init provider), then the launcher intent.
 */
public final class AppHost {

    private AppHost() {
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * The process start: stand-in server and the manifest's Firebase init provider. A new process
     * has an empty TTC response cache; left from the test before, an answer up to 15 s old would
     * still list a bus that has left the stop since.
     */
    public static void processStart() {
        try {
            StandInServer.start();
            Field ttcCache = TTCApi.class.getDeclaredField("responseCache");
            ttcCache.setAccessible(true);
            ((Map<?, ?>) ttcCache.get(null)).clear();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        if (FirebaseApp.getApps(context()).isEmpty()) {
            Robolectric.setupContentProvider(FirebaseInitProvider.class, "opl.textc.firebaseinitprovider");
        }
    }

    /**
     * The launcher's tap: TextTCApp started with the MAIN/LAUNCHER intent, its start-up work finished.
     * As on a device, an activity that finishes in onCreate is not started or resumed.
     */
    public static ActivityController<TextTCApp> launch() {
        processStart();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(context(), TextTCApp.class);
        ActivityController<TextTCApp> app = Robolectric.buildActivity(TextTCApp.class, intent).create();
        if (!app.get().isFinishing()) {
            app.start().postCreate(null).resume().visible();
        }
        settle();
        return app;
    }

    /** Starts a tab's activity as the tab host would: the tab host is its parent and it is the current tab's activity. */
    public static <T extends Activity> ActivityController<T> startTab(TextTCApp parent, Class<T> tab) {
        ActivityController<T> c = Robolectric.buildActivity(tab, new Intent(parent, tab));
        shadowOf(c.get()).setParent(parent);
        ((ShadowActivityGroup) Shadow.extract(parent)).setCurrentActivity(c.get());
        c.setup();
        settle();
        return c;
    }

    /**
     * Lets background work finish (async tasks on the serial executor and on AsyncTask's thread pool,
     * where Util.executeAsyncTask runs them, and the network threads they wait on) and the main thread
     * run what they post.
     */
    public static void settle() {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        do {
            for (int round = 0; round < 4; round++) {
                CountDownLatch drained = new CountDownLatch(1);
                AsyncTask.SERIAL_EXECUTOR.execute(drained::countDown);
                try {
                    while (!drained.await(20, TimeUnit.MILLISECONDS)) {
                        shadowOf(Looper.getMainLooper()).idle();
                    }
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                shadowOf(Looper.getMainLooper()).idle();
            }
        } while (pool.getActiveCount() > 0 || !pool.getQueue().isEmpty());
    }
}
