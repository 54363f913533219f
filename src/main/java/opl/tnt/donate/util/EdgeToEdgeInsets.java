/*
 * install registers lifecycle callbacks so that apply runs for each activity as it is created, and
 * applyToDialog does the same work for a single dialog on request. Both turn off decor fitting so
 * the window draws under the system bars. They then attach a listener that pads the content view
 * by the combined bar and cutout insets, and they request an insets pass so the padding is set
 * without waiting for the next change. Below API_EDGE_TO_EDGE_ENFORCED, install, apply and
 * applyToDialog return without doing anything.
 */
package opl.tnt.donate.util;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationChannel;
import android.graphics.Insets;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;

/**
 * Lays out activities and dialogs edge-to-edge and pads their content view by the
 * system bar and display cutout insets.
 */
public final class EdgeToEdgeInsets {

    /** SDK level from which the insets are applied. */
    private static final int API_EDGE_TO_EDGE_ENFORCED = Build.VERSION_CODES.VANILLA_ICE_CREAM;

    private EdgeToEdgeInsets() {}

    public static void install(Application app) {
        if (Build.VERSION.SDK_INT < API_EDGE_TO_EDGE_ENFORCED) return;
        app.registerActivityLifecycleCallbacks(new Callbacks());
    }

    static void apply(Activity activity) {
        if (Build.VERSION.SDK_INT < API_EDGE_TO_EDGE_ENFORCED) return;

        // Only top-level activities handle insets; embedded child activities are skipped.
        if (activity.getParent() != null) return;

        Window window = activity.getWindow();
        window.setDecorFitsSystemWindows(false);

        View content = activity.findViewById(android.R.id.content);
        if (content == null) return;

        content.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
            @Override
            public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                Insets bars = insets.getInsets(
                        WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
                // The padding replaces any the content view already had; for example, a 24 px
                // status bar and a 48 px navigation bar give padding 0, 24, 0, 48. Returning
                // CONSUMED leaves child views no insets to pad themselves by again.
                v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
                return WindowInsets.CONSUMED;
            }
        });
        content.requestApplyInsets();
    }

    /**
     * Lays out the dialog's window edge-to-edge and pads its content view by the
     * system bar and display cutout insets.
     */
    public static void applyToDialog(Dialog dialog) {
        if (Build.VERSION.SDK_INT < API_EDGE_TO_EDGE_ENFORCED || dialog == null) return;

        // Same steps as apply, but reached through the dialog's own window, which is null-checked
        // before use.
        Window window = dialog.getWindow();
        if (window == null) return;
        window.setDecorFitsSystemWindows(false);

        View content = window.findViewById(android.R.id.content);
        if (content == null) return;

        content.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
            @Override
            public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                Insets bars = insets.getInsets(
                        WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
                v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
                return WindowInsets.CONSUMED;
            }
        });
        content.requestApplyInsets();
    }

    public static NotificationChannel createNotificationChannel(String channelId, CharSequence channelName, int importance) {
        // Only constructs the channel; registering it with a NotificationManager is left to the
        // caller.
        return new NotificationChannel(channelId, channelName, importance);
    }

    private static final class Callbacks implements Application.ActivityLifecycleCallbacks {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            // Only creation is hooked, so each activity is set up once; the other callbacks are
            // empty.
            apply(activity);
        }

        @Override
        public void onActivityStarted(Activity activity) {}

        @Override
        public void onActivityResumed(Activity activity) {}

        @Override
        public void onActivityPaused(Activity activity) {}

        @Override
        public void onActivityStopped(Activity activity) {}

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

        @Override
        public void onActivityDestroyed(Activity activity) {}
    }
}
