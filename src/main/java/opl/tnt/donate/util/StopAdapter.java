/*
 * ArrayAdapter that renders a mixed list of route section headers and stops. getView picks the row
 * type from isRouteTitle; for a stop it fills name, route and direction icon and, when the adapter
 * was built online, starts an asynchronous prediction fetch that writes into the row's prediction,
 * minutes and progress views. Mode flags fixed at construction choose favourites naming and
 * whether the icon and prediction act as shortcuts to the map and to similar stops.
 */
package opl.tnt.donate.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;

import opl.textc.R;
import opl.tnt.donate.TextTCApp;
import opl.tnt.donate.model.Stop;
import opl.tnt.donate.stoplist.Item;
import opl.tnt.donate.stoplist.SectionItem;

public class StopAdapter extends ArrayAdapter<Item> {

    private ArrayList<Item> items;
    private SharedResources sharedResources;
    private LayoutInflater vi;

    /**
     * Fixed at construction, so connectivity changes are not picked up by this adapter.
     */
    private boolean isOnline;
    private PreferencesUtil prefUtil;
    private TextTCApp ttcApp;

    private boolean leftShortcutEnabled;
    private boolean rightShortcutEnabled;

    /**
     * Favourites mode shows the stop's custom name and, in the full interface, a detailed
     * direction label with the prediction.
     */
    private boolean isFavouritesMode;

    public StopAdapter(Context context, ArrayList<Item> items, SharedResources sharedState,
                       final boolean isOnline, PreferencesUtil prefUtil,
                       boolean leftShortcutEnabled, boolean rightShortcutEnabled, boolean isFavouritesMode, TextTCApp ttcApp) {
        super(context, 0, items);

        this.items = items;
        this.sharedResources = sharedState;

        this.isOnline = isOnline;
        this.prefUtil = prefUtil;

        this.leftShortcutEnabled = leftShortcutEnabled;
        this.rightShortcutEnabled = rightShortcutEnabled;

        this.isFavouritesMode = isFavouritesMode;
        this.ttcApp = ttcApp;

        vi = (LayoutInflater) getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Inflates a new row on every call rather than reusing convertView; convertView is returned
     * unchanged only when the item at position is null.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View v = convertView;

        Item item = items.get(position);

        if (item != null) {

            if (item.isRouteTitle()) {

                SectionItem si = (SectionItem) item;

                v = vi.inflate(R.layout.list_item_section, null);

                // Headers clear their listeners and long-click, so tapping or long-pressing a
                // header does nothing.
                v.setOnClickListener(null);
                v.setOnLongClickListener(null);
                v.setLongClickable(false);

                final TextView sectionView = (TextView) v.findViewById(R.id.list_item_section_text);

                sectionView.setText(si.getTitle());

            } else {
                v = vi.inflate(R.layout.stop_list_item, null);

                final Stop stop = (Stop) item;
                final TextView predictionView = (TextView) v.findViewById(R.id.txtPrediction_StopListItem);

                final TextView stopNameView = (TextView) v.findViewById(R.id.txtStopName_StopListItem);
                final TextView routeView = (TextView) v.findViewById(R.id.txtRoute_StopListItem);
                final TextView minView = (TextView) v.findViewById(R.id.txtPrediction_min);

                if (predictionView != null) {

                    // Stays null unless favourites mode is on and the simple interface is off; it
                    // is passed to the prediction task.
                    String directionName = null;

                    if (!PreferencesUtil.isSimpleInterface()) {
                        if (isFavouritesMode) {

                            directionName = stop.getDirectionDetailedNet(false);
                        }
                    }

                    final ProgressBar progressBar = (ProgressBar) v.findViewById(R.id.progressBar_StopListItem);

                    if (isOnline) {

                        // A fresh task runs each time the row is bound, so scrolling a stop back
                        // into view fetches its prediction again.
                        final Util.GetPredictionNoDialog getPrediction = Util.UTIL_INSTANCE.new GetPredictionNoDialog(getContext(),
                                stop, progressBar, predictionView, false, false,
                                false, directionName, minView, null, false);

                        Util.executeAsyncTask(getPrediction, new Void[0]);

                    } else {

                        // Offline rows show an empty prediction and hide the minutes and progress
                        // views.
                        minView.setVisibility(View.GONE);

                        predictionView.setText("");
                        predictionView.setVisibility(View.VISIBLE);

                        if (progressBar != null) {
                            progressBar.setVisibility(View.GONE);
                        }
                    }
                }

                if (stopNameView != null) {
                    stopNameView.setText((isFavouritesMode) ? stop.getCustomName() : stop.getName());
                }

                if (routeView != null) {
                    routeView.setText(stop.getRouteDetailed(PreferencesUtil.isSimpleInterface()));
                }

                final ImageView iconView = (ImageView) v.findViewById(R.id.stopIcon);

                try {
                    // The chosen icon is stored on the Stop, so later binds skip the direction
                    // match; a direction other than N, S, E or W leaves it null and the view shows
                    // no image.
                    if (stop.getDirIcon() == null) {
                        if (stop.getDirectionShort().equals("N")) {
                            stop.setDirIcon(sharedResources.car_n);
                        } else if (stop.getDirectionShort().equals("S")) {
                            stop.setDirIcon(sharedResources.car_s);
                        } else if (stop.getDirectionShort().equals("E")) {
                            stop.setDirIcon(sharedResources.car_e);
                        } else if (stop.getDirectionShort().equals("W")) {
                            stop.setDirIcon(sharedResources.car_w);
                        }
                    }
                    iconView.setImageDrawable(stop.getDirIcon());
                } catch (Exception e) {
                    // Any exception in the block above, such as from a null direction, shows the
                    // bus_e drawable instead.
                    iconView.setImageDrawable(sharedResources.bus_e);
                }

                if (leftShortcutEnabled) {
                    iconView.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) { // GO TO STOP ON MAP

                            Util.plotMapWithChoice(getContext(), stop, prefUtil, ttcApp);
                        }
                    });
                }

                if (rightShortcutEnabled) {
                    // Tapping the prediction opens similar stops' predictions rather than
                    // refreshing this one.
                    predictionView.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) { // SHOW SIMILAR STOPS' PREDICTIONS

                            if (stop != null) {
                                Util.startSimilarStopActivity(getContext(), stop);
                            }
                        }
                    });
                }
            }
        }

        return v;
    }
}
