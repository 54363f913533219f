/*
 * Builds a vertical block in code from a SubwayLineSchedule: a bold header with the line name,
 * then a TableLayout. The table's first row holds the day-type headings, and each later row holds
 * one SubwayLineScheduleTableRowData. All cells come from makeRow, which uses the padding set in
 * the constructor, so padding must be assigned before any row is made. Columns stretch to share
 * the width, and the blank first heading sits above the row labels.
 */
package opl.tnt.donate.subway;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import opl.tnt.donate.subway.model.Colors;
import opl.tnt.donate.subway.model.SubwayLineColorEnum;
import opl.tnt.donate.subway.model.SubwayLineSchedule;
import opl.tnt.donate.subway.model.SubwayLineScheduleTableRowData;
import opl.tnt.donate.util.MetricConversion;

/**
 * One line's first and last trains at a station: the line name in the line's colours, then a
 * table with a row per label and a column per day type. A line without a colour is grey with
 * white text.
 */
public class SubwayLineScheduleLayout extends LinearLayout {
    /**
     * 6dp in pixels, reused for the block's top and bottom, the header and every cell.
     */
    private final int padding;

    public SubwayLineScheduleLayout(Context context, SubwayLineSchedule schedule) {
        super(context);
        setOrientation(VERTICAL);
        // Assigned before makeRow runs, because each cell reads it.
        padding = (int) MetricConversion.dpToPx(context, 6);
        setPadding(0, padding, 0, padding);

        SubwayLineColorEnum color = schedule.getColor();
        TextView header = new TextView(context);
        header.setText(schedule.getName());
        header.setTypeface(null, Typeface.BOLD);
        header.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        header.setTextColor(color != null ? color.getTextColor() : Colors.WHITE);
        header.setBackgroundColor(color != null ? color.getBackGroundColor() : Colors.GREY);
        header.setPadding(padding, padding, padding, padding);
        addView(header);

        TableLayout table = new TableLayout(context);
        // A dark backdrop behind the light grey cell text.
        table.setBackgroundColor(Color.parseColor("#1A1A1A"));
        table.setStretchAllColumns(true);
        // Four cells, matching each data row's label and three times; the blank first cell sits
        // over the label column.
        table.addView(makeRow(context, true, "", "Weekday", "Saturday", "Sunday"));
        // Rows keep the schedule's list order; an empty list leaves only the heading row.
        for (SubwayLineScheduleTableRowData row : schedule.getRows()) {
            table.addView(makeRow(context, false, row.getLabel(), row.getWeekday(), row.getSaturday(), row.getSunday()));
        }
        addView(table);
    }

    /**
     * Takes varargs so heading and data rows share one builder; the number of cells sets the
     * number of columns, four in both calls.
     */
    private TableRow makeRow(Context context, boolean isHeader, String... cells) {
        TableRow row = new TableRow(context);
        for (String cell : cells) {
            TextView text = new TextView(context);
            text.setText(cell);
            text.setTextColor(Color.parseColor("#BBBBBB"));
            text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            if (isHeader) {
                // A null typeface with BOLD keeps the default font family and only bolds it.
                text.setTypeface(null, Typeface.BOLD);
            }
            text.setPadding(padding, padding, padding, padding);
            row.addView(text);
        }
        return row;
    }
}
