/*
 * Shows a dialog listing route titles from the database, with a search box that filters the list
 * as the user types, and records the tapped route in the public static fields selectedRoute and
 * posChosenRoute. makeChooseRoutesDialog wires the dialog: it attaches the shared filterText
 * watcher, builds the static adapter from getArrayRoutes and sets the click listener. The route
 * list and titles are cached in static fields after the first successful read, while a new adapter
 * is built for each dialog.
 */
package opl.tnt.donate.util;

import android.app.Dialog;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import opl.textc.R;
import opl.tnt.donate.model.Route;
import opl.tnt.donate.model.Stop;

public class CustomSpinnerUtil {

    private static EditText filterText;

    private CustomSpinnerUtil() {
    }

    public static final CustomSpinnerUtil CUSTOM_SPINNER_UTIL_INSTANCE = new CustomSpinnerUtil();

    public static final CustomSpinnerUtil getInstance() {
        return CUSTOM_SPINNER_UTIL_INSTANCE;
    }
    public static String selectedRoute = "";
    public static int posChosenRoute = 0;
    private static PreferencesUtil prefUtil;
    private static String[] routeTitles = null;
    private static List<Route> listOfRoutes;

    private static String[] arrayOfStops;
    private static ArrayList<Stop> listOfStops = new ArrayList<Stop>();
    static ArrayAdapter<String> adapter;

    public static void makeChooseRoutesDialog(final Context __context) {
        final Dialog dialog = new Dialog(__context);

        dialog.setContentView(R.layout.selection_route);
        dialog.setTitle("Choose a route");
        dialog.setCancelable(true);

        prefUtil = PreferencesUtil.instance(__context);
        prefUtil.setupPrefs(__context);

        filterText = (EditText) dialog.findViewById(R.id.search_box);
        filterText.addTextChangedListener(filterTextWatcher);

        ListView listOfProperties = (ListView) dialog.findViewById(R.id.list_selections);
        String[] routes = getArrayRoutes(__context);
        // With no routes the no-entry message has been shown, and the dialog is not.
        if (routes == null) {
            return;
        }
        adapter = new ArrayAdapter<String>(__context,
                android.R.layout.simple_list_item_1, routes);
        listOfProperties.setAdapter(adapter);

        listOfProperties.setOnItemClickListener(new AdapterView.OnItemClickListener(){

            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                // position indexes the list as it is currently filtered, so after typing in the
                // search box it can differ from the route's index in the cached route list; the
                // title is taken from the adapter for the same reason.
                posChosenRoute = position;
                selectedRoute = adapter.getItem(position);
            }

        });
        dialog.show();
    }

    private static TextWatcher filterTextWatcher = new TextWatcher() {

        public void afterTextChanged(Editable s) {
        }

        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
            // The watcher is one shared instance, so it filters whichever adapter was built last.
            adapter.getFilter().filter(s);
        }

    };
    private static String[] getArrayRoutes(Context __context) {
        // Routes are read only while the cache is empty; after a NoEntriesDBException the cache
        // stays null, so the next call retries and this call returns null.
        if (listOfRoutes == null) {
            try {
                listOfRoutes = Util.dh.selectAllRoutes();
                routeTitles = new String[listOfRoutes.size()];
                for(int i = 0; i < listOfRoutes.size(); i++ ) {
                    Route curRoute = listOfRoutes.get(i);
                    // Titles of 24 or more characters are cut to their first 23: a 30-character
                    // title keeps characters 0 to 22, while a 23-character title is kept whole.
                    if (curRoute.toString().length() < 24) {
                        routeTitles[i] = curRoute.toString();
                    } else {
                        routeTitles[i] = curRoute.toString().substring(0, 23);
                    }
                }
            } catch(NoEntriesDBException nEde) {
                Util.showNoEntryMsg(nEde.toString(), __context);
            }
        }

        return routeTitles;

    }

}
