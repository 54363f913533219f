/*
 * Static helpers that each wrap one Android platform member: creating request, tracing-config or
 * job-trigger objects, setting a window layout field, or starting a foreground service. Seven
 * methods pass their arguments straight to the member they wrap and return its result, if any, and
 * two have empty bodies. No state is kept between calls.
 */
package androidx.tracing;

import android.adservices.measurement.DeletionRequest;
import android.adservices.measurement.WebSourceParams;
import android.adservices.topics.GetTopicsRequest;
import android.app.Notification;
import android.app.job.JobInfo;
import android.net.Uri;
import android.view.WindowManager;
import android.webkit.TracingConfig;

import androidx.work.impl.foreground.SystemForegroundService;

public final /* synthetic */ class Trace$$ExternalSyntheticApiModelOutline0 {
    /**
     * The int goes unchanged to the trigger URI as its flags argument.
     */
    public static /* synthetic */ JobInfo.TriggerContentUri m(Uri uri, int i) {
        return new JobInfo.TriggerContentUri(uri, i);
    }

    public static /* synthetic */ GetTopicsRequest.Builder m_2() {
        return new GetTopicsRequest.Builder();
    }

    public static /* synthetic */ DeletionRequest.Builder m() {
        return new DeletionRequest.Builder();
    }

    public static /* synthetic */ void m(WindowManager.LayoutParams layoutParams, int i) {
        layoutParams.layoutInDisplayCutoutMode = i;
    }

    public static /* synthetic */ TracingConfig.Builder m_3() {
        return new TracingConfig.Builder();
    }

    public static /* synthetic */ WebSourceParams.Builder m(Uri uri) {
        return new WebSourceParams.Builder(uri);
    }

    public static /* synthetic */ void m_4() {
    }

    /**
     * The last int is given to startForeground as the foreground service type, after the
     * notification id and the notification.
     */
    public static /* synthetic */ void m(SystemForegroundService systemForegroundService, int i, Notification notification, int i2) {
        systemForegroundService.startForeground(i, notification, i2);
    }

    public static /* synthetic */ void m$1() {
    }
}
