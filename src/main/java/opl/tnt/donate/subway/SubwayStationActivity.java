/*
 * Shows one subway station screen: it reads the station name from the launching Intent, inverts
 * and shows that station's platform map images, and, unless the name is the map legend, loads
 * station data, fetches the static schedule once and starts a 20-second prediction refresh loop.
 * Predictions come back from a background task and are rebuilt into views grouped by line and then
 * by direction. The schedule task adds one layout per line schedule. The refresh Handler and
 * Runnable are shared state: created in startPredictionRefresh, removed in onPause, reposted in
 * onResume and cleared in onDestroy.
 */
package opl.tnt.donate.subway;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import opl.textc.R;
import opl.tnt.donate.subway.model.SubwayLineColorEnum;
import opl.tnt.donate.subway.model.SubwayLineSchedule;
import opl.tnt.donate.subway.model.SubwayLineScheduleTableRowData;
import opl.tnt.donate.subway.model.SubwayPrediction;
import opl.tnt.donate.subway.model.SubwayStation;
import opl.tnt.donate.subway.model.SubwayStationData;
import opl.tnt.donate.subway.model.SubwayStationStop;
import opl.tnt.donate.util.AdUtil;
import opl.tnt.donate.util.Constants;
import opl.tnt.donate.util.RemoteAppConfig;
import opl.tnt.donate.util.SharedResources;
import opl.tnt.donate.util.Util;
import opl.tnt.donate.util.ttcapi.TTCApi;

public class SubwayStationActivity extends Activity {
    private static final String TAG = "SubwayStationActivity";
    private static final String LEGEND = "Map Legend";
    private static final String DRAWABLE = "drawable";

    /**
     * Delay between refresh runs: 20000 ms is 20 seconds.
     */
    private static final long REFRESH_INTERVAL_MS = 20000;

    /**
     * Intent extra key whose string value selects both the platform images and the station data;
     * the value "Map Legend", matched case-insensitively, turns off the schedule and predictions.
     */
    public static final String KEY_SUBWAY_NAME = "KEY_SUBWAY_NAME";

    /**
     * Set in onCreate before loadView runs, because getIdentifier needs it to look up drawables by
     * name.
     */
    private String packageName;
    /**
     * Stays null for the legend or when no data is found; a null value means no refresh loop
     * starts, no schedule fetch runs, and the schedule site opens its default page.
     */
    private SubwayStationData stationData;

    private LinearLayout predictionsLayout;
    private LinearLayout predictionsContainer;
    private ProgressBar predictionsProgressBar;

    /**
     * Both refresh fields stay null until startPredictionRefresh runs, and onDestroy sets them
     * back to null; the lifecycle methods check them before use.
     */
    private Handler refreshHandler;
    private Runnable refreshRunnable;

    // One color per the TTC subway lines
    private static final java.util.Map<String, int[]> LINE_COLORS;
    static {
        java.util.Map<String, int[]> m = new java.util.HashMap<>();
        m.put("1", new int[]{0xFFFFCB0C, Color.BLACK}); // #FFCB0C yellow-gold
        m.put("2", new int[]{0xFF14A751, Color.WHITE}); // #14A751 green
        m.put("4", new int[]{0xFF8B1962, Color.WHITE}); // #8B1962 purple
        m.put("5", new int[]{0xFFD64000, Color.WHITE}); // #D64000 orange
        m.put("6", new int[]{0xFF6D2077, Color.WHITE}); // #6D2077 dark purple
        LINE_COLORS = Collections.unmodifiableMap(m);
    }

    private static final java.util.Map<String, String> LINE_NAMES;
    static {
        java.util.Map<String, String> m = new java.util.HashMap<>();
        m.put("1", "Line 1 Yonge-University");
        m.put("2", "Line 2 Bloor-Danforth");
        m.put("4", "Line 4 Sheppard");
        m.put("5", "Line 5 Eglinton");
        m.put("6", "Line 6 Finch West");
        LINE_NAMES = Collections.unmodifiableMap(m);
    }

    /**
     * Each color channel c becomes 255 - c and alpha is unchanged, so a white pixel (255) turns
     * black (0) and black turns white.
     */
    float[] colorMatrix_Negative = {
            -1.0f, 0, 0, 0, 255, //red
            0, -1.0f, 0, 0, 255, //green
            0, 0, -1.0f, 0, 255, //blue
            0, 0, 0, 1.0f, 0 //alpha
    };

    /**
     * Built once per activity instance and applied to every platform image drawable.
     */
    ColorFilter colorFilter_Negative = new ColorMatrixColorFilter(
            colorMatrix_Negative);

    /**
     * Fallback for stations whose generated drawable name does not resolve; keys must equal the
     * station name exactly, because this is a case-sensitive HashMap lookup.
     */
    private static final Map<String, List<String>> subywayNameToPlatformFilename;
    static {
        Map<String, List<String>> map = new HashMap<String, List<String>>();
        map.put("Bloor-Yonge", Arrays.asList("platform_yonge", "platform_bloor"));
        map.put("Kennedy", Collections.singletonList("platform_kennedy_subway"));
        map.put("Sheppard-Yonge", Arrays.asList("platform_sheppardyonge_sheppardline", "platform_sheppardyonge_yongeline"));
        map.put("Spadina", Arrays.asList("platform_spadina_bloorline", "platform_spadina_spadinaline"));
        map.put("St George", Arrays.asList("platform_stgeorge_bloorline", "platform_stgeorge_spadinaline"));

        subywayNameToPlatformFilename = Collections.unmodifiableMap(map);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before loadView calls findViewById.
        setContentView(R.layout.subway_station_activity);
        // Must be set before loadView, because findPlatformDrawableIds uses it.
        packageName = this.getPackageName();
        loadView();
        // Runs after loadView, so the banner is inserted at index 0 of the already filled maps
        // layout, above the images.
        loadAd();
    }

    private void loadView() {
        String subwayName = loadSubwayNameParamFromMoreActivity();
        List<Integer> drawableIds = findPlatformDrawableIds(subwayName);
        generatePlatformImageViews(drawableIds);

        predictionsLayout = (LinearLayout) findViewById(R.id.predictionsLayout);
        predictionsContainer = (LinearLayout) findViewById(R.id.predictionsContainer);
        predictionsProgressBar = (ProgressBar) findViewById(R.id.predictionsProgressBar);

        // For the legend, only its image is shown and the schedule button is hidden; no data is
        // loaded.
        if (!subwayName.equalsIgnoreCase(LEGEND)) {
            stationData = SubwayPredictionsApi.loadStationData(this, subwayName);
            // generateSchedules checks for null stationData and connectivity itself, so it is
            // called without a guard here.
            generateSchedules();
            if (stationData != null) {
                startPredictionRefresh();
            }
        } else {
            findViewById(R.id.subwayScheduleBtn).setVisibility(View.GONE);
        }
    }

    // ---------- Predictions (TTC Predictions API) ----------

    private void fetchPredictions() {
        // Each call builds a fresh TTCApi and SubwayPredictionsApi on a background thread;
        // onPostExecute runs on the UI thread and replaces every prediction view.
        Util.executeAsyncTask(new AsyncTask<Void, Void, List<SubwayPrediction>>() {

            @Override
            protected void onPreExecute() {
                // Only show the progress bar on first load when there's nothing displayed yet
                if (predictionsContainer.getChildCount() == 0) {
                    predictionsProgressBar.setVisibility(View.VISIBLE);
                }
            }

            @Override
            protected List<SubwayPrediction> doInBackground(Void... params) {
                TTCApi ttcApi = new TTCApi();
                SubwayPredictionsApi predictionsApi = new SubwayPredictionsApi(ttcApi);
                return predictionsApi.getPredictions(stationData);
            }

            @Override
            protected void onPostExecute(List<SubwayPrediction> predictions) {
                // A null or empty result still reaches buildPredictionViews, which shows a message
                // for it.
                predictionsProgressBar.setVisibility(View.GONE);
                predictionsLayout.setVisibility(View.VISIBLE);
                buildPredictionViews(predictions);
            }
        });
    }

    private void buildPredictionViews(List<SubwayPrediction> predictions) {
        // Clearing first makes each refresh replace the previous views instead of appending to
        // them.
        predictionsContainer.removeAllViews();
        if (predictions == null || predictions.isEmpty()) {
            TextView noData = new TextView(this);
            noData.setText("No predictions available");
            noData.setTextColor(Color.parseColor("#999999"));
            noData.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            predictionsContainer.addView(noData);
            return;
        }

        // Group predictions by line → direction
        // LinkedHashMap preserves insertion order so lines appear in the order they appear in the list (not just alphabetically like if we used TreeMap)
        java.util.Map<String, java.util.Map<String, List<SubwayPrediction>>> grouped =
                new java.util.LinkedHashMap<>();
        // For example, predictions (1,South,3), (2,East,5), (1,North,4) and (1,South,9) give line
        // "1" with South [3,9] and then North [4], followed by line "2" with East [5].
        for (SubwayPrediction p : predictions) {
            String lineKey = p.getSubwayLine();
            java.util.Map<String, List<SubwayPrediction>> byDirection = grouped.get(lineKey);
            if (byDirection == null) {
                byDirection = new java.util.LinkedHashMap<>();
                grouped.put(lineKey, byDirection);
            }
            String direction = p.getTrainDirection();
            List<SubwayPrediction> list = byDirection.get(direction);
            if (list == null) {
                list = new ArrayList<>();
                byDirection.put(direction, list);
            }
            list.add(p);
        }

        // Used so the 12 dp spacer goes between line blocks and never above the first one.
        boolean isFirstLine = true;
        for (java.util.Map.Entry<String, java.util.Map<String, List<SubwayPrediction>>> lineEntry : grouped.entrySet()) {
            String lineNum = lineEntry.getKey();
            java.util.Map<String, List<SubwayPrediction>> byDirection = lineEntry.getValue();

            // Each entry is {background, text}. A line number with no entry gets Color.GRAY
            // with white text, and its name falls back to "Line " plus the number.
            int[] colors = LINE_COLORS.get(lineNum);
            int lineColor = colors != null ? colors[0] : Color.GRAY;
            int textColor = colors != null ? colors[1] : Color.WHITE;

            String lineName = LINE_NAMES.containsKey(lineNum)
                    ? LINE_NAMES.get(lineNum) : "Line " + lineNum;

            // Spacer between lines (not before the first one)
            if (!isFirstLine) {
                android.view.View spacer = new android.view.View(this);
                spacer.setLayoutParams(new LinearLayout.LayoutParams(
                        android.view.ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(12)));
                predictionsContainer.addView(spacer);
            }
            isFirstLine = false;

            // Line header (e.g., "Line 1 Yonge-University")
            TextView lineHeader = new TextView(this);
            lineHeader.setText(lineName);
            lineHeader.setTextColor(textColor);
            lineHeader.setBackgroundColor(lineColor);
            lineHeader.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            lineHeader.setTypeface(null, Typeface.BOLD);
            lineHeader.setPadding(dpToPx(10), dpToPx(6), dpToPx(10), dpToPx(6));
            predictionsContainer.addView(lineHeader);

            for (java.util.Map.Entry<String, List<SubwayPrediction>> dirEntry : byDirection.entrySet()) {
                String direction = dirEntry.getKey();
                List<SubwayPrediction> directionPredictions = dirEntry.getValue();

                // Container for one direction
                LinearLayout directionContainer = new LinearLayout(this);
                directionContainer.setOrientation(LinearLayout.VERTICAL);
                directionContainer.setBackgroundColor(Color.parseColor("#1A1A1A"));
                directionContainer.setPadding(dpToPx(10), dpToPx(8), dpToPx(10), dpToPx(8));

                // Header row: colored dot + direction name; the minutes row goes below it
                LinearLayout headerRow = new LinearLayout(this);
                headerRow.setOrientation(LinearLayout.HORIZONTAL);
                headerRow.setGravity(android.view.Gravity.CENTER_VERTICAL);

                android.view.View dot = new android.view.View(this);
                int dotSize = dpToPx(8);
                LinearLayout.LayoutParams dotParams = new LinearLayout.LayoutParams(dotSize, dotSize);
                dotParams.rightMargin = dpToPx(6);
                dot.setLayoutParams(dotParams);
                GradientDrawable dotShape = new GradientDrawable();
                dotShape.setShape(GradientDrawable.OVAL);
                dotShape.setColor(lineColor);
                dot.setBackground(dotShape);
                headerRow.addView(dot);

                TextView dirLabel = new TextView(this);
                dirLabel.setText(direction);
                dirLabel.setTextColor(Color.parseColor("#BBBBBB"));
                dirLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                dirLabel.setTypeface(null, Typeface.BOLD);
                headerRow.addView(dirLabel);

                directionContainer.addView(headerRow);

                // Minutes row: boxes placed side-by-side for the direction
                LinearLayout minutesRow = new LinearLayout(this);
                minutesRow.setOrientation(LinearLayout.HORIZONTAL);
                minutesRow.setGravity(android.view.Gravity.CENTER_VERTICAL);
                LinearLayout.LayoutParams minutesRowParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                minutesRowParams.topMargin = dpToPx(6);
                minutesRow.setLayoutParams(minutesRowParams);

                // Boxes appear in input order and are not sorted here; the first box in each
                // direction is larger and drawn in the line color to stand out.
                for (int i = 0; i < directionPredictions.size(); i++) {
                    SubwayPrediction p = directionPredictions.get(i);

                    LinearLayout predRow = new LinearLayout(this);
                    predRow.setOrientation(LinearLayout.HORIZONTAL);
                    predRow.setGravity(android.view.Gravity.CENTER_VERTICAL);

                    GradientDrawable bg = new GradientDrawable();
                    bg.setCornerRadius(dpToPx(4));
                    bg.setColor(Color.parseColor("#2D2D2D"));
                    predRow.setBackground(bg);
                    predRow.setPadding(dpToPx(8), dpToPx(4), dpToPx(8), dpToPx(4));

                    // Horizontal layout params for side-by-side display; add left margin for spacing
                    LinearLayout.LayoutParams predParams = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT);
                    // The margin goes only between boxes, so the row starts flush with its
                    // padding.
                    if (i > 0) {
                        predParams.leftMargin = dpToPx(6);
                    }
                    predRow.setLayoutParams(predParams);

                    TextView minuteText = new TextView(this);
                    if (i == 0) {
                        minuteText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                        minuteText.setTextColor(lineColor);
                    } else {
                        minuteText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
                        minuteText.setTextColor(Color.WHITE);
                    }
                    minuteText.setTypeface(null, Typeface.BOLD);
                    // The minute value is shown exactly as the prediction holds it, followed by a
                    // separate " min" label.
                    minuteText.setText(String.valueOf(p.getMinute()));
                    predRow.addView(minuteText);

                    TextView minLabel = new TextView(this);
                    minLabel.setText(" min");
                    minLabel.setTextColor(Color.parseColor("#888888"));
                    minLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                    predRow.addView(minLabel);

                    // The scheduled time is appended after two spaces only when the prediction
                    // carries one.
                    if (p.getScheduledTime() != null) {
                        TextView schedTime = new TextView(this);
                        schedTime.setText("  " + p.getScheduledTime());
                        schedTime.setTextColor(Color.parseColor("#666666"));
                        schedTime.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
                        predRow.addView(schedTime);
                    }

                    minutesRow.addView(predRow);
                }

                directionContainer.addView(minutesRow);
                predictionsContainer.addView(directionContainer);

                // Separator between directions
                android.view.View sep = new android.view.View(this);
                // Height 1 is raw pixels, not dp; a separator follows every direction, including
                // the last one.
                sep.setLayoutParams(new LinearLayout.LayoutParams(
                        android.view.ViewGroup.LayoutParams.MATCH_PARENT, 1));
                sep.setBackgroundColor(Color.parseColor("#333333"));
                predictionsContainer.addView(sep);
            }
        }
    }

    /**
     * Scales by display density and truncates: at density 2.75, 6 dp gives 16.5, which becomes 16
     * px.
     */
    private int dpToPx(int dp) {
        return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    // ---------- Auto-refresh lifecycle ----------

    private void startPredictionRefresh() {
        // The Handler is created on the UI thread, so the runnable runs there; it reposts itself,
        // so the loop continues until removeCallbacks is called.
        refreshHandler = new Handler();
        refreshRunnable = new Runnable() {
            @Override
            public void run() {
                fetchPredictions();
                // The next run is scheduled when the fetch task is started, not when it finishes,
                // so runs stay 20 s apart regardless of fetch time.
                refreshHandler.postDelayed(this, REFRESH_INTERVAL_MS);
            }
        };
        // Posting without a delay makes the first fetch happen right away.
        refreshHandler.post(refreshRunnable);
    }

    private void stopPredictionRefresh() {
        // The refresh fields are null when the loop never started (legend or missing data) and
        // after onDestroy.
        if (refreshHandler != null && refreshRunnable != null) {
            refreshHandler.removeCallbacks(refreshRunnable);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        stopPredictionRefresh();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume also runs just after onCreate, which has already posted the runnable; removing
        // and reposting leaves exactly one pending run.
        if (stationData != null && refreshHandler != null) {
            // Avoid running two refresh loops at once
            refreshHandler.removeCallbacks(refreshRunnable);
            refreshHandler.post(refreshRunnable);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopPredictionRefresh();
        refreshHandler = null;
        refreshRunnable = null;
    }

    // ---------- Static schedule ----------

    private void generateSchedules() {
        // Fetched only once and only when online; when offline the schedule section stays as the
        // layout defines it.
        if (stationData != null && Util.isOnline(this)) {
            Util.executeAsyncTask(new ParseSubwayStation());
        }
    }

    /**
     * Uses the first stop only; with a stop of line L and code C, the URL becomes the base URL
     * followed by L/0/C, and otherwise the base routes page opens.
     */
    public void goToSubwayScheduleSite(View view) {
        String url = "https://www.ttc.ca/routes-and-schedules#/";
        if (stationData != null && !stationData.getSubwayStationStops().isEmpty()) {
            SubwayStationStop firstStop = stationData.getSubwayStationStops().get(0);
            url = new StringBuilder("https://www.ttc.ca/routes-and-schedules#/")
                    .append(firstStop.getLine()).append("/")
                    .append("0").append("/")
                    .append(firstStop.getCode()).toString();
        }
        Intent subwaySiteIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(subwaySiteIntent);
    }

    /**
     * onPreExecute finds and shows the progress bar; doInBackground catches any exception and
     * returns null; onPostExecute adds schedules and relabels the button only on success, and
     * hides the bar in every case.
     */
    private class ParseSubwayStation extends AsyncTask<Void, Void, SubwayStation> {

        private ProgressBar scheduleLoadProgressBar;

        @Override
        protected SubwayStation doInBackground(Void... params) {

            SubwayStation station = null;
            String tag = "ParsingSubway";
            try {
                TTCApi ttcApi = new TTCApi();
                SubwayPredictionsApi predictionsApi = new SubwayPredictionsApi(ttcApi);
                station = predictionsApi.getSchedule(stationData);
            } catch (Exception e) {
                Log.e(tag, "There was an error fetching the subway schedule", e);
            }
            return station;
        }

        @Override
        protected void onPostExecute(SubwayStation station) {
            if (station != null) {
                loadSubwayStation(station);
                Button subwayScheduleSourceBtn = (Button) findViewById(R.id.subwayScheduleBtn);
                subwayScheduleSourceBtn.setText("Schedule Source");
            }
            // The bar was found in onPreExecute, which runs before onPostExecute, so it is set
            // here.
            scheduleLoadProgressBar.setVisibility(View.GONE);
        }

        /**
         * Adds one SubwayLineScheduleLayout per schedule, in list order, after any children
         * already in the container.
         */
        private void loadSubwayStation(SubwayStation station) {
            LinearLayout schedulesContainer = (LinearLayout) findViewById(R.id.scheduleLayout);
            for (SubwayLineSchedule schedule : station.getSubwaySchedules()) {
                SubwayLineScheduleLayout layout = new SubwayLineScheduleLayout(SubwayStationActivity.this, schedule);
                schedulesContainer.addView(layout);
            }
        }

        @Override
        protected void onPreExecute() {
            scheduleLoadProgressBar = (ProgressBar) findViewById(R.id.subwayScheduleProgressBar);
            scheduleLoadProgressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds a fixed station with four line schedules that all share one list holding the same row
     * object twice.
     */
    private SubwayStation makeFakeSubwayStation() {

        SubwayLineScheduleTableRowData row = new SubwayLineScheduleTableRowData("First Train eastbound", "3:00am", "3:00am", "3:00am");
        List<SubwayLineScheduleTableRowData> rows = new ArrayList<SubwayLineScheduleTableRowData>();
        rows.add(row);
        rows.add(row);

        SubwayLineSchedule line1 = new SubwayLineSchedule("EGLINTON", 1, rows, SubwayLineColorEnum.EGLINTON);
        SubwayLineSchedule line2 = new SubwayLineSchedule("Bloor Danforth", 1, rows, SubwayLineColorEnum.BLOOR_DANFORTH);
        SubwayLineSchedule line3 = new SubwayLineSchedule("Yonge Spadina", 1, rows, SubwayLineColorEnum.YONGE_UNIVERSITY_SPADINA);
        SubwayLineSchedule line4 = new SubwayLineSchedule("Shepphard", 1, rows, SubwayLineColorEnum.SHEPPHARD);

        List<SubwayLineSchedule> schedules = new ArrayList<SubwayLineSchedule>();
        schedules.add(line1);
        schedules.add(line2);
        schedules.add(line3);
        schedules.add(line4);

        return new SubwayStation("Some station", schedules);
    }

    /**
     * Trims the ends and turns inner spaces into underscores, e.g. " St George " becomes
     * "St_George".
     */
    private String makeSubwayNameUrlFriendly(String stationName) {
        return stationName.trim().replace(" ", "_");
    }

    private void generatePlatformImageViews(List<Integer> drawableIds) {
        // One LayoutParams instance is shared by every image view.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.platformMapsLayout);
        for (Integer drawableId : drawableIds) {
            ImageView imageView = new ImageView(this);
            imageView.setLayoutParams(params);
            imageView.setImageResource(drawableId);
            // The filter is applied to the drawable, so the map colors are inverted through
            // colorMatrix_Negative.
            imageView.getDrawable().setColorFilter(colorFilter_Negative);
            linearLayout.addView(imageView);
        }
    }

    /**
     * Tries the generated name first; getIdentifier returns 0 when no drawable matches, and then
     * the fallback map supplies the names. A station found in neither place gives an empty list
     * and no images.
     */
    private List<Integer> findPlatformDrawableIds(String subwayName) {
        List<Integer> drawableIds = new ArrayList<Integer>();
        String drawableName = generatePlatformName(subwayName);
        int drawableId = getResources().getIdentifier(drawableName, DRAWABLE, packageName);
        if (drawableId < 1) {
            List<String> drawableNames = subywayNameToPlatformFilename.get(subwayName);
            if (drawableNames != null) {
                for (String name : drawableNames) {
                    drawableIds.add(getResources().getIdentifier(name, DRAWABLE, packageName));
                }
            }
        } else {
            drawableIds.add(drawableId);
        }

        return drawableIds;
    }

    private void loadAd() {
        // Ads show only in non-pro builds and only when the OS flag is set.
        if (!Constants.IS_PRO && Constants.OS_GT_FROYO) {
            LinearLayout layout = (LinearLayout) findViewById(R.id.platformMapsLayout);

            SharedResources sharedResources = (SharedResources) getApplicationContext();
            AdView adView = new AdView(this);
            adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
            adView.setAdSize(AdSize.SMART_BANNER);
            // Index 0 places the banner above the platform images.
            layout.addView(adView, 0);
            adView.loadAd(sharedResources.getAdRequest());
            AdUtil.addBottomPadding(adView, new RemoteAppConfig(), this);
        }
    }

    /**
     * Lists every station in R.array.subway_stations for which neither the generated name nor the
     * fallback map yields any drawable id.
     */
    private List<String> findMissingSubwayPlatforms() {
        List<String> missingSubwayPlatforms = new ArrayList<String>();

        String[] subwayStations = getResources().getStringArray(R.array.subway_stations);
        for (String subway : subwayStations) {
            List<Integer> drawableIds = findPlatformDrawableIds(subway);
            if (drawableIds == null || drawableIds.isEmpty()) {
                missingSubwayPlatforms.add(subway);
            }
        }

        missingSubwayPlatforms.size();

        return missingSubwayPlatforms;
    }

    /**
     * Lowercases the name and removes all whitespace, e.g. "St George" becomes
     * "platform_stgeorge".
     */
    private String generatePlatformName(String subwayName) {
        return "platform_" + subwayName.toLowerCase().replaceAll("\\s", "");
    }

    /**
     * The station name is the KEY_SUBWAY_NAME string extra of the launching Intent.
     */
    private String loadSubwayNameParamFromMoreActivity() {
        Bundle extrasBundle = getIntent().getExtras();
        return extrasBundle.getString(KEY_SUBWAY_NAME);
    }
}
