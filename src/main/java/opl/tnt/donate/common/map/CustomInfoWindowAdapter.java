/*
 * Fills a single inflated layout with the tapped marker's title and snippet and gives it to the
 * map as the whole info window, so the map draws no default frame of its own.
 */
package opl.tnt.donate.common.map;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import opl.textc.R;

public class CustomInfoWindowAdapter implements GoogleMap.InfoWindowAdapter{
    /**
     * Inflated once and reused for every marker, so each getInfoWindow call overwrites the text
     * left by the previous marker.
     */
    private final View contentView;

    public CustomInfoWindowAdapter(Activity context) {
        LayoutInflater inflater = context.getLayoutInflater();
        contentView = inflater.inflate(R.layout.info_window_content_station, null);
    }

    @Override
    public View getInfoWindow(Marker marker) {
        TextView title = (TextView) contentView.findViewById(R.id.title);
        title.setText(marker.getTitle());

        TextView snippet = (TextView) contentView.findViewById(R.id.snippet);
        snippet.setText(marker.getSnippet());

        return contentView;
    }

    @Override
    public View getInfoContents(Marker marker) {
        // The map asks for contents only when getInfoWindow returns null, which never happens
        // here.
        return null;
    }
}
