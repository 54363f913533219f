/*
 * Displays the announcement sheet and records the user's answer through IosAnnouncementGate, which
 * decides when the sheet appears again. The revision passed in the launch intent is kept for the
 * activity's life. It is used to acknowledge that exact revision and is attached to each analytics
 * event. Closing, Later and Back all count as a snooze, and Never turns the sheet off. Visiting
 * the website or sharing acknowledges the revision without closing the sheet.
 */
package opl.tnt.donate.announce;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import opl.textc.R;
import opl.tnt.donate.util.CrashReporter;
import opl.tnt.donate.util.GoogleAnalyticsHelper;

/**
 * Shows the iPhone announcement sheet.
 */
public class IosAnnouncementActivity extends AppCompatActivity {

    public static final String EXTRA_REVISION = "extra_revision";
    public static final String EXTRA_ON_DEMAND = "extra_on_demand";

    private static final String ANALYTICS_CATEGORY = "ios_announce";
    private static final String EVENT_IMPRESSION = "ios_announce_impression";
    private static final String EVENT_DOWNLOAD = "ios_announce_download";
    private static final String EVENT_SHARE = "ios_announce_share";

    private long revision;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ios_announcement);

        // Falls back to revision 1 when the launching intent carries none.
        revision = getIntent().getLongExtra(EXTRA_REVISION, 1L);

        applyCopy();

        boolean onDemand = getIntent().getBooleanExtra(EXTRA_ON_DEMAND, false);
        // On-demand launches skip setting the seen flag and seen time, so hasBeenSeen and
        // lastShownAtMs are not changed by sheets opened on request.
        if (!onDemand) {
            IosAnnouncementGate.markSeen(this);
        }
        track(EVENT_IMPRESSION);

        findViewById(R.id.ios_announce_close).setOnClickListener(view -> onLater());
        findViewById(R.id.ios_announce_website).setOnClickListener(view -> onVisitWebsite());
        findViewById(R.id.ios_announce_share).setOnClickListener(view -> onShare());
        findViewById(R.id.ios_announce_later).setOnClickListener(view -> onLater());
        findViewById(R.id.ios_announce_never).setOnClickListener(view -> onNever());
    }

    /**
     * Fills in the sheet's hero graphic, subtitle and value bullets.
     */
    private void applyCopy() {
        ImageView heroView = (ImageView) findViewById(R.id.ios_announce_hero);
        heroView.setImageResource(R.drawable.ios_announce_hero_general);
        heroView.setContentDescription(getString(R.string.ios_announce_hero_desc_general));
        ((TextView) findViewById(R.id.ios_announce_subtitle)).setText(R.string.ios_announce_subtitle_general);
        ((TextView) findViewById(R.id.ios_announce_bullets)).setText(R.string.ios_announce_bullets_general);
    }

    private void onVisitWebsite() {
        track(EVENT_DOWNLOAD);
        // Storing this revision makes isEligible return false until Remote Config publishes a
        // higher revision.
        IosAnnouncementGate.markAcknowledged(this, revision);
        openUrl(getString(R.string.ios_announce_website_url));
    }

    private void onShare() {
        track(EVENT_SHARE);
        IosAnnouncementGate.markAcknowledged(this, revision);
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.ios_announce_share_subject));
        sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.ios_announce_share_general));
        try {
            // startActivity can throw, for example when no app can handle the intent; the error is
            // reported and the sheet stays open.
            startActivity(Intent.createChooser(sendIntent,
                    getString(R.string.ios_announce_share_chooser)));
        } catch (Exception e) {
            CrashReporter.report(e);
        }
    }

    /**
     * Each call counts as one more Later: it sets a three-day snooze, and the third call turns the
     * sheet off as Never does.
     */
    private void onLater() {
        IosAnnouncementGate.markLater(this);
        finish();
    }

    private void onNever() {
        IosAnnouncementGate.markNever(this);
        finish();
    }

    /**
     * Back is treated as Later, so dismissing by back still counts toward the snooze limit.
     */
    @Override
    public void onBackPressed() {
        onLater();
    }

    private void openUrl(String url) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception e) {
            CrashReporter.report(e);
        }
    }

    private void track(String action) {
        GoogleAnalyticsHelper.trackEvent(ANALYTICS_CATEGORY, "general", action, String.valueOf(revision));
    }
}
