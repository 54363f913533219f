package opl.tnt.donate.announce;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import opl.textc.R;
import opl.tnt.donate.BackupFavouritesManager;
import opl.tnt.donate.FatalCrashActivity;
import opl.tnt.donate.util.CrashReporter;
import opl.tnt.donate.util.GoogleAnalyticsHelper;
import opl.tnt.donate.util.MetricConversion;
import opl.tnt.donate.util.NewAppSuggester;
import opl.tnt.donate.util.Util;

/**
 * The "ttc swift is on the way" announcement screen: a swipeable carousel of feature cards
 * (most showing a device screenshot), an action row, and an explicit "No, thanks" dismissal.
 *
 * No actual data choices here, just a single info screen. So no callback to pass data through either, like with the Consent activity for GDPR.
 */
public class RebuildAnnouncementActivity extends AppCompatActivity {

    private static final String ANALYTICS_CATEGORY = "rebuild_announce";
    private static final String ANALYTICS_ACTION = "general";
    private static final String EVENT_BETA = "rebuild_announce_beta";
    private static final String EVENT_V2 = "rebuild_announce_v2";
    private static final String EVENT_SUPPORT = "rebuild_announce_support";
    private static final String EVENT_BACKUP = "rebuild_announce_backup_favs";
    private static final String EVENT_LATER = "rebuild_announce_later";
    private static final String EVENT_NEVER = "rebuild_announce_never";
    public static final String EVENT_MORE_TAB = "rebuild_announce_more_tab";
    private static final String EVENT_IMPRESSION = "rebuild_announce_impression";

    /** A headline feature card: eyebrow, title, body copy, and (optionally) a device screenshot (0 = no shot). */
    private static final class Card {
        /**
         * All five are resource ids. shot is NO_SHOT for a text-only card, and shotDesc is then
         * never read, so 0 there does no harm.
         */
        final int eyebrow; final int title; final int body; final int shot; final int shotDesc;
        Card(int eyebrow, int title, int body, int shot, int shotDesc) {
            this.eyebrow = eyebrow; this.title = title; this.body = body; this.shot = shot; this.shotDesc = shotDesc;
        }
    }

    /**
     * Android resource ids are never 0, so 0 can mark "no screenshot".
     */
    private static final int NO_SHOT = 0;

    /**
     * Swipeable cards.
     */
    private static final Card[] CARDS = new Card[]{
            new Card(R.string.rebuild_card_1_eyebrow, R.string.rebuild_card_1_title, R.string.rebuild_card_1_body,
                    R.drawable.rebuild_shot_1_nearby, R.string.rebuild_shot_1_desc),
            new Card(R.string.rebuild_card_2_eyebrow, R.string.rebuild_card_2_title, R.string.rebuild_card_2_body,
                    R.drawable.rebuild_shot_2_stop, R.string.rebuild_shot_2_desc),
            new Card(R.string.rebuild_card_3_eyebrow, R.string.rebuild_card_3_title, R.string.rebuild_card_3_body,
                    R.drawable.rebuild_shot_4_alerts, R.string.rebuild_shot_4_desc),
            new Card(R.string.rebuild_card_4_eyebrow, R.string.rebuild_card_4_title, R.string.rebuild_card_4_body,
                    R.drawable.rebuild_shot_3_find, R.string.rebuild_shot_3_desc),
            new Card(R.string.rebuild_card_5_eyebrow, R.string.rebuild_card_5_title, R.string.rebuild_card_5_body,
                    NO_SHOT, 0)
    };

    private BackupFavouritesManager backupFavouritesManager;

    private LinearLayout dots;
    /**
     * -1 means no dot is active yet, so the first highlightDot call has nothing to deactivate.
     */
    private int selectedDot = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rebuild_announcement);
        backupFavouritesManager = new BackupFavouritesManager(this);

        setUpCarousel();

        track(EVENT_IMPRESSION);
        findViewById(R.id.rebuild_announce_close).setOnClickListener(v -> onLater());
        findViewById(R.id.rebuild_announce_beta).setOnClickListener(v -> onJoinBeta());
        findViewById(R.id.rebuild_announce_v2).setOnClickListener(v -> onGetV2());
        findViewById(R.id.rebuild_announce_support).setOnClickListener(v -> onEmailSupport());
        findViewById(R.id.rebuild_announce_backup).setOnClickListener(v -> onBackUpFavourites());
        findViewById(R.id.rebuild_announce_later).setOnClickListener(v -> onLater());
        findViewById(R.id.rebuild_announce_never).setOnClickListener(v -> onNever());
    }

    /**
     * Set up a swipeable viewpager, with one indicator dot per card on the bottom
     */
    private void setUpCarousel() {
        final ViewPager pager = findViewById(R.id.rebuild_announce_pager);
        dots = findViewById(R.id.rebuild_announce_dots);
        final CardPagerAdapter pagerAdapter = new CardPagerAdapter();
        pager.setAdapter(pagerAdapter);

        // Each card is a different height, especially with and without shots.
        // So size the viewpager to the tallest card, to avoid jumping height between pages
        pager.post(() -> sizePagerToTallestCard(pager, pagerAdapter));

        // One small indicator dot per card.
        final int dotGap = (int) MetricConversion.dpToPx(this, 5f);
        // One dot per card, so every page position passed to highlightDot has a matching child
        // view.
        for (int i = 0; i < CARDS.length; i++) {
            final ImageView dot = new ImageView(this);
            final LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.setMargins(dotGap, 0, dotGap, 0);
            dot.setLayoutParams(lp);
            dot.setImageResource(R.drawable.announce_dot_inactive);
            dots.addView(dot);
        }
        // Called after the loop because it reads the dot views by index. Page 0 is the pager's
        // starting page.
        highlightDot(0);

        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                highlightDot(position);
            }
        });

    }

    /**
     * Figure out the height of the tallest card (following inflation with proper screen text, since some lines may need to be longer),
     * check that the viewpager is that tall, and if needed, set the viewpager to be this height.
     * Cards that need to be shorter will leave empty space, but that's OK
     */
    private void sizePagerToTallestCard(final ViewPager pager, final CardPagerAdapter pagerAdapter) {
        try {
            // This runs from pager.post, after the first layout, so the width is real. Measured
            // earlier, the width would be 0 and every card's height would be wrong.
            final int pagerWidth = pager.getWidth();
            final int widthSpec = View.MeasureSpec.makeMeasureSpec(pagerWidth, View.MeasureSpec.EXACTLY);
            // UNSPECIFIED lets each card report its full natural height instead of being clipped
            // to the pager's current height.
            final int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            int tallest = 0;
            for (int i = 0; i < CARDS.length; i++) {
                // This is the same cached view the adapter later displays, so measuring here also
                // inflates any pages not created yet.
                final View page = pagerAdapter.page(pager, i);
                // Each card is measured as it is shown, with its screenshot if it has one.
                page.measure(widthSpec, heightSpec);
                tallest = Math.max(tallest, page.getMeasuredHeight());
            }
            // Add bottom padding
            tallest += (int) MetricConversion.dpToPx(this, 20f);
            // This only grows the pager and never shrinks it. For example, a tallest card of 400
            // px plus 20 dp (60 px at 3x density) gives 460 px, and a pager already 500 px tall is
            // left alone.
            if (tallest > pager.getHeight()) {
                pager.getLayoutParams().height = tallest;
                pager.requestLayout();
            }
        } catch (final Exception e) {
            // On failure the pager keeps its layout height and the screen still works.
            CrashReporter.report(e);
        }
    }

    // Show correct dot as selected and deselected as the user swipes across the viewpager for features to read
    private void highlightDot(final int position) {
        // A repeat selection of the current page does nothing.
        if (position == selectedDot) return;
        if (selectedDot >= 0) {
            ((ImageView) dots.getChildAt(selectedDot)).setImageResource(R.drawable.announce_dot_inactive);
        }
        ((ImageView) dots.getChildAt(position)).setImageResource(R.drawable.announce_dot_active);
        selectedDot = position;
    }

    private void onJoinBeta() {
        track(EVENT_BETA);
        // Marked seen only when the link opened, so a failed launch leaves the announcement
        // eligible to show again.
        if (openUrl(RebuildAnnouncementGate.betaUrl(this))) {
            RebuildAnnouncementGate.markSeen(this);
        }
    }

    private void onGetV2() {
        track(EVENT_V2);
        // Marked seen before the store is opened, so this counts as acknowledged even if opening
        // the store throws.
        RebuildAnnouncementGate.markSeen(this);
        try {
            NewAppSuggester.goToNewAppPlayStore(this);
        } catch (final Exception e) {
            CrashReporter.report(e);
        }
    }

    private void onBackUpFavourites() {
        // This neither marks seen nor finishes, so the screen stays open and later automatic
        // showings are unaffected. Both the action row button and the last card's button land
        // here.
        track(EVENT_BACKUP);
        try {
            Util.saveFavourites(this);
        } catch (final Exception e) {
            CrashReporter.report(e);
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result of the favourites backup file request
        if (requestCode == BackupFavouritesManager.WRITE_FAVOURITES_REQUEST_CODE) {
            // Any other request code is only passed on to super.
            backupFavouritesManager.handleWriteFavouritesRequest(resultCode, data);
        }
    }

    private void onEmailSupport() {
        track(EVENT_SUPPORT);
        // Marked seen before the support email is started.
        RebuildAnnouncementGate.markSeen(this);
        FatalCrashActivity.sendEmailSupport("ttc lite", this);
    }

    private void onLater() {
        // This writes no preference, so the next automatic showing depends only on the gate's
        // spacing and showing count. The close button, the later button and back all come here.
        track(EVENT_LATER);
        finish();
    }

    private void onNever() {
        track(EVENT_NEVER);
        // This stops automatic showings, but launchOnDemand still opens the screen.
        RebuildAnnouncementGate.markNever(this);
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back is treated as "later", so it is tracked and no preference is written.
        onLater();
    }

    // True when the link actually opened in an app (or browser), so a link that fails to open doesn't mark the announcement as seen.
    private boolean openUrl(final String url) {
        try {
            // A failure to resolve or start the intent lands in the catch and returns false.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            return true;
        } catch (final Exception e) {
            CrashReporter.report(e);
            return false;
        }
    }

    // Track all events in the "rebuild_announce" category, with the event name as the label.
    public static void track(final String event) {
        // Static so it can be called without an instance of this screen.
        GoogleAnalyticsHelper.trackEvent(ANALYTICS_CATEGORY, ANALYTICS_ACTION, event);
    }

    // Pager adapter creating each feature card, with its screenshot bitmap
    private class CardPagerAdapter extends PagerAdapter {

        // Inflated once per card. (So the same one is returned for measurement and display)
        private final View[] pages = new View[CARDS.length];

        @Override
        public int getCount() {
            // Must equal the number of dots, since onPageSelected positions index the dot row.
            return CARDS.length;
        }

        @Override
        public Object instantiateItem(final ViewGroup container, final int position) {
            final View page = page(container, position);
            // destroyItem removes the view from the container, so the cached view has no parent
            // when it is added again here.
            container.addView(page);
            return page;
        }

        // Inflate a card if it hasn't been already (inflated before this), and return it
        View page(final ViewGroup parent, final int position) {
            View page = pages[position];
            if (page == null) {
                // Cached so the height measured in sizePagerToTallestCard belongs to the view
                // actually displayed.
                page = createPage(parent, CARDS[position]);
                pages[position] = page;
            }
            return page;
        }

        // Fill in a feature card. A card without a screenshot shows the backup favourites button instead
        private View createPage(final ViewGroup parent, final Card card) {
            // Inflated without attaching, because instantiateItem adds it to the container.
            final View page = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_rebuild_feature, parent, false);
            ((TextView) page.findViewById(R.id.rebuild_card_eyebrow)).setText(card.eyebrow);
            ((TextView) page.findViewById(R.id.rebuild_card_title)).setText(card.title);
            ((TextView) page.findViewById(R.id.rebuild_card_body)).setText(card.body);
            final View shotBox = page.findViewById(R.id.rebuild_card_shot_box);
            // The card without a screenshot shows the backup favourites button in place of the
            // shot box.
            if (card.shot == NO_SHOT) {
                shotBox.setVisibility(View.GONE);
                final View cta = page.findViewById(R.id.rebuild_card_cta);
                cta.setVisibility(View.VISIBLE);
                cta.setOnClickListener(v -> onBackUpFavourites());
            } else {
                final ImageView shotView = page.findViewById(R.id.rebuild_card_shot);
                shotView.setContentDescription(getString(card.shotDesc));
                setShot(shotView, card.shot);
            }
            return page;
        }

        // Set a screenshot (decoded as RGB_565 to save memory). If that fails, just collapse the spot it would go.
        private void setShot(final ImageView imageView, final int drawableId) {
            try {
                final BitmapFactory.Options options = new BitmapFactory.Options();
                // RGB_565 uses 2 bytes per pixel instead of 4 and drops alpha. For example, a 1080
                // x 2340 screenshot takes about 5 MB instead of about 10 MB.
                options.inPreferredConfig = Bitmap.Config.RGB_565;
                final Bitmap shot = BitmapFactory.decodeResource(getResources(), drawableId, options);
                if (shot != null) {
                    imageView.setImageBitmap(shot);
                    return;
                }
            } catch (final Exception e) {
                CrashReporter.report(e);
            } catch (final OutOfMemoryError e) {
                CrashReporter.report(e);
            }
            // Reached on a null decode or either failure. Only the image view collapses, not the
            // surrounding shot box.
            imageView.setVisibility(View.GONE);
        }

        @Override
        public void destroyItem(final ViewGroup container, final int position, final Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(final View view, final Object object) {
            // Each page view is its own key object, as returned by instantiateItem.
            return view == object;
        }

    }

}
