/*
 * Builds the More tab's list from the subway station names in resources, followed by the fixed
 * entries, and routes each tap by its position in that list. onCreate stores the station array
 * that onListItemClick later uses to tell station rows from fixed rows, so both depend on the same
 * array and order. When the remote gate is off, the last fixed entry is left out, and no position
 * can reach the default branch.
 */
package opl.tnt.donate;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import opl.textc.R;
import opl.tnt.donate.announce.RebuildAnnouncementActivity;
import opl.tnt.donate.announce.RebuildAnnouncementGate;
import opl.tnt.donate.subway.SubwayStationActivity;
import opl.tnt.donate.util.RemoteAppConfig;
import opl.tnt.donate.util.Util;

/**
 * The More tab: the subway stations, each opening its station screen, then the subway map, the
 * service alerts, adding a stop and, while it is enabled remotely, the rebuild announcement.
 */
public class MoreActivity extends ListActivity {

    /**
     * Their order sets the switch cases in onListItemClick: offset 0 is the map, 1 the alerts, 2
     * adding a stop, and any later offset the announcement. The announcement entry must stay last,
     * because onCreate drops the final row when the gate is off.
     */
    private static final String[] OTHER_ITEMS = {"Subway Map", "Service Alerts", "Add a Stop", "What's Coming"};

    private String[] stations;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept in a field because onListItemClick measures positions against its length.
        stations = getResources().getStringArray(R.array.subway_stations);
        // Copied into an ArrayList because the list from Arrays.asList is fixed-size and would
        // reject the addAll and remove below.
        List<String> items = new ArrayList<String>(Arrays.asList(stations));
        items.addAll(Arrays.asList(OTHER_ITEMS));
        if (!RebuildAnnouncementGate.isEnabledRemotely()) {
            items.remove(items.size() - 1);
        }
        setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, items));
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // Station rows come first, so any position below the array length indexes straight into
        // it.
        if (position < stations.length) {
            Intent intent = new Intent(this, SubwayStationActivity.class);
            intent.putExtra(SubwayStationActivity.KEY_SUBWAY_NAME, stations[position]);
            startActivity(intent);
            return;
        }
        // The offset past the stations; for example, with 70 stations, position 71 gives 1 and
        // starts the alerts fetch.
        switch (position - stations.length) {
            case 0:
                startActivity(new Intent(this, SubwayMap.class));
                break;
            case 1:
                // The alerts are fetched by a background task here rather than by starting a
                // screen directly.
                Util.executeAsyncTask(Util.UTIL_INSTANCE.new GetAlerts(false, this, new RemoteAppConfig()));
                break;
            case 2:
                startActivity(new Intent(this, NewStop.class));
                break;
            default:
                RebuildAnnouncementActivity.track(RebuildAnnouncementActivity.EVENT_MORE_TAB);
                RebuildAnnouncementGate.launchOnDemand(this);
        }
    }
}
