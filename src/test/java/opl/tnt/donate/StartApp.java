/*
 * Launches the app the way a phone would, optionally switches to the tab named by the tab system
 * property, and then starts that tab's activity on its own. After letting queued main-thread work
 * run, it prints the tab's header and the text of visible text views, walking the view tree depth
 * first. It then draws the decor view into a bitmap and saves it as a PNG under target.
 */
package opl.tnt.donate;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: `mvn test -Dtest=StartApp [-Dtab=mystops|find|nearby|map|more]`. Launches TextTCApp as a
 * phone would, lets its start-up finish, prints the current tab's title and the text of every visible
 * view of that tab's activity, and writes a screenshot to target/start-TAB.png. Not part of `mvn test`.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    /**
     * TABS, TAB_CLASSES and the tab host share one index order, so a tab index picks both the
     * printed name and the activity class to start.
     */
    private static final List<String> TABS = Arrays.asList("mystops", "find", "nearby", "map", "more");
    private static final Class<?>[] TAB_CLASSES = {MyStops.class, Find.class, NearbyStops.class,
            opl.tnt.donate.nearbymap.NearbyMapActivity.class, MoreActivity.class};

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        ActivityController<TextTCApp> controller = AppHost.launch();
        TextTCApp app = controller.get();
        // The default is an empty string, and so is any name not in TABS; in either case no switch
        // happens and the tab chosen at start-up stays.
        String tab = System.getProperty("tab", "");
        if (TABS.contains(tab)) {
            app.switchTab(TABS.indexOf(tab));
        }
        int current = app.getTabHost().getCurrentTab();
        // The tab host only reports an index, so the matching activity is started by hand to get a
        // live instance whose views can be read.
        Activity screen = AppHost.startTab(app, (Class<Activity>) TAB_CLASSES[current]).get();
        // Runs main-looper work posted up to half a second ahead, so delayed start-up steps have
        // finished before anything is printed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        AppHost.settle();

        System.out.println("=== " + app.getTabHost().getCurrentTabTag() + " (tab " + current + ", " + TABS.get(current) + ") ===");
        View root = screen.getWindow().getDecorView();
        print(root);
        // createBitmap throws on a zero width or height, so an unmeasured decor view still gets a
        // 1x1 bitmap instead of failing the run.
        Bitmap shot = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        File png = new File("target/start-" + TABS.get(current) + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }

    /**
     * A view that is not VISIBLE returns before its children, so everything under a hidden or gone
     * parent is skipped. Text views with empty text print nothing.
     */
    private static void print(View v) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println(((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                print(((ViewGroup) v).getChildAt(i));
            }
        }
    }
}
