/*
 * Stands in for FirebaseAnalytics.logEvent in tests that register this shadow, collecting each
 * event into a static list for tests to read.
 */
package opl.tnt.donate;

import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Records the events the app hands to Firebase Analytics, as "name" or "name:value". */
@Implements(FirebaseAnalytics.class)
public class ShadowFirebaseAnalytics {
    /**
     * Nothing in this class clears the list, so entries accumulate across tests in one JVM unless
     * a test clears it.
     */
    public static final List<String> EVENTS = new ArrayList<>();

    @Implementation
    public void logEvent(String name, Bundle params) {
        // A null bundle, or one without Param.VALUE, records the bare name; for example,
        // logEvent("share", a bundle with VALUE "sms") records "share:sms".
        String value = params == null ? null : params.getString(FirebaseAnalytics.Param.VALUE);
        EVENTS.add(value == null ? name : name + ":" + value);
    }
}
