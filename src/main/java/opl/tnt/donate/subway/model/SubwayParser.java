/*
 * Scrapes a station's schedule page from the TTC site and builds a SubwayStation with one
 * SubwayLineSchedule per schedule table. parseSubwayStation downloads and cleans the HTML, then
 * pairs the i-th schedule table with the i-th schedule-info block to get that table's line
 * heading. parseSchedule turns each table row into one row of Saturday, Sunday and weekday values.
 * URL and I/O failures are rethrown as SubwayParserException.
 */
package opl.tnt.donate.subway.model;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.htmlcleaner.CleanerProperties;
import org.htmlcleaner.HtmlCleaner;
import org.htmlcleaner.TagNode;

public class SubwayParser {

    private static final String TTC_BASE_SITE = "https://www.ttc.ca/Subway/Stations/";

    private static final String STATION_HEAD_NAME = "h3";

    private static final String TABLE_ROW = "tr";
    private static final String TABLE_BODY = "tbody";
    private static final String TABLE_HEADER = "th";
    private static final String TABLE_COL = "td";

    private static final String TTC_SCHED_INFO = "schedule-info";
    private static final String TTC_SCHED_TABLE_CLASS = "ttc-schedule-table";
    private static final String CLASS = "class";

    public SubwayStation parseSubwayStation(String stationName) {

        HtmlCleaner htmlCleaner = new HtmlCleaner();

        CleanerProperties props = htmlCleaner.getProperties();
        props.setOmitComments(true);
        props.setOmitDoctypeDeclaration(true);
        props.setTranslateSpecialEntities(true);
        props.setTransResCharsToNCR(true);

        TagNode rootNode;
        // Spaces become underscores in the path, so "St George" gives
        // .../Stations/St_George/station.jsp.
        String urlToParse = TTC_BASE_SITE + stationName.replaceAll(" ", "_")
                + "/station.jsp";
        try {
            // The page is fetched and parsed inside this call, so the method blocks for the whole
            // network round trip.
            rootNode = htmlCleaner.clean(new URL(urlToParse));
        } catch (MalformedURLException e) {
            throw new SubwayParserException(e);
        } catch (IOException e) {
            throw new SubwayParserException(e);
        }
        // Both searches cover the whole tree and ignore the case of the class value. The two
        // arrays are read by the same index below, so the page must list its schedule-info blocks
        // in the same order as its tables, and at least as many of them.
        TagNode[] scheduleInfo = rootNode.getElementsByAttValue(CLASS,
                TTC_SCHED_INFO, true, false);
        TagNode[] schedTables = rootNode.getElementsByAttValue(CLASS,
                TTC_SCHED_TABLE_CLASS, true, false);
        List<SubwayLineSchedule> allSchedules = new ArrayList<SubwayLineSchedule>();
        for (int i = 0; i < schedTables.length; i++) {
            List<SubwayLineScheduleTableRowData> lineScheduleDataRows = new ArrayList<SubwayLineScheduleTableRowData>();
            // Each slot is replaced by the table's tbody, searching direct children only, so rows
            // are read from the table body alone.
            schedTables[i] = schedTables[i].findElementByName(TABLE_BODY,
                    false);
            TagNode[] trData = schedTables[i].getElementsByName(TABLE_ROW,
                    false);
            for (TagNode trRow : trData) {
                parseSchedule(lineScheduleDataRows, trRow);
            }
            scheduleInfo[i] = scheduleInfo[i].findElementByName(STATION_HEAD_NAME, false);
            String scheduleName = scheduleInfo[i].getText().toString();
            // The label is chosen by finding a known line name inside the heading text. A heading
            // that names no known line throws IllegalArgumentException and aborts the whole
            // station.
            SubwayLineLabel lineLabel = SubwayLineLabel.getEnum(scheduleName);
            int lineNumber = lineLabel.getLineNumber();
            allSchedules.add(new SubwayLineSchedule(scheduleName, lineNumber, lineScheduleDataRows, lineLabel.getColor()));
        }

        return new SubwayStation(stationName, allSchedules);
    }

    /**
     * Each row must hold a th with the direction and at least three td cells, in Saturday, Sunday,
     * weekday order. Each cell's value joins the string form of its second child with the text of
     * its third child.
     */
    private void parseSchedule(
            List<SubwayLineScheduleTableRowData> lineScheduleDataRows, TagNode trRow) {
        String direction = trRow.findElementByName(TABLE_HEADER, false)
                .getText().toString();
        TagNode[] tdData = trRow.getElementsByName(TABLE_COL, false);
        String sat = tdData[0].getChildren().get(1).toString()
                + tdData[0].getChildren().get(2).getText()
                .toString();
        String sun = tdData[1].getChildren().get(1).toString()
                + tdData[1].getChildren().get(2).getText()
                .toString();
        String weekday = tdData[2].getChildren().get(1).toString()
                + tdData[2].getChildren().get(2).getText()
                .toString();
        lineScheduleDataRows.add(new SubwayLineScheduleTableRowData(direction,
                sat, sun, weekday));
    }
}
