/*
 * Shows a screen after a fatal crash with an HTML body whose links can be tapped, a button that
 * drafts a support email and a button that opens this app's system settings page. onCreate records
 * a view event, then wires the buttons to the public static helpers, which take the context they
 * need as arguments.
 */
package opl.tnt.donate;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import opl.textc.BuildConfig;
import opl.textc.R;
import opl.tnt.donate.util.CrashReporter;
import opl.tnt.donate.util.GoogleAnalyticsHelper;

public class FatalCrashActivity extends Activity {

    public static final String SUPPORT_AGENCY_TAG = "ttc lite";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fatal_crash);
        GoogleAnalyticsHelper.trackEventSafe("view_fatal_crash_activity", this);

        TextView bodyTextView = (TextView) findViewById(R.id.fatal_crash_body);
        linkify(bodyTextView, getString(R.string.fatal_crash_body));
        ((Button) findViewById(R.id.contact_support)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendEmailSupport(SUPPORT_AGENCY_TAG, FatalCrashActivity.this);
            }
        });
        ((Button) findViewById(R.id.clear_app_data)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = createIntentToOpenAppSettings(FatalCrashActivity.this);
                startActivity(intent);
            }
        });
    }

    public static void linkify(TextView view, String html) {
        try {
            // The movement method is set first so that links in the parsed HTML respond to taps;
            // if anything throws, the error is logged and reported, and if parsing failed the view
            // keeps its previous text.
            view.setMovementMethod(LinkMovementMethod.getInstance());
            view.setText(Html.fromHtml(html));
        } catch (Exception e) {
            Log.e("ERROR", "There was an issue linkifying the textview.");
            CrashReporter.report(e);
        }
    }

    public static Intent createIntentToOpenAppSettings(Context context) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The package URI opens the details page of this app itself, and NEW_TASK lets the intent
        // be started from a context that is not an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri uri = Uri.fromParts("package", context.getPackageName(), null);
        intent.setData(uri);
        return intent;
    }

    public static void sendEmailSupport(final String agencyTag, Activity activity) {
        try {
            String osVersion = android.os.Build.VERSION.RELEASE;
            String appVersion = BuildConfig.VERSION_NAME;
            String make = android.os.Build.MANUFACTURER;
            String model = android.os.Build.MODEL;
            String make_model = make + " " + model;
            // The subject is filled from a string resource with, in order, the app version, the OS
            // release, maker and model joined by a space, and the agency tag.
            String subj = activity.getString(R.string.email_feedback_subject, appVersion, osVersion, make_model, agencyTag);
            String[] recipient = new String[]{"support@mobility-help.example"};
            Intent email = new Intent(Intent.ACTION_SENDTO);
            // SENDTO with a bare mailto: URI offers only email apps, and the address goes in
            // EXTRA_EMAIL.
            email.setData(Uri.parse("mailto:"));
            email.putExtra(Intent.EXTRA_EMAIL, recipient);
            email.putExtra(Intent.EXTRA_SUBJECT, subj);
            // Any failure, such as no app handling the intent, is caught and dropped, so the tap
            // then does nothing visible.
            activity.startActivity(email);
        } catch (Exception | Error e) {}
    }
}
