/*
 * Holds opaque ARGB color ints, parsed once from hex strings when the class loads.
 * SubwayLineColorEnum uses them as the background and text colors of each subway line.
 */
package opl.tnt.donate.subway.model;

import android.graphics.Color;

/**
 * Subway lines colors
 */
public class Colors {

    /**
     * Color.parseColor reads a #RRGGBB string as full alpha, so every value here is fully opaque.
     */
    public static final int YELLOW = Color.parseColor("#FFCB0C");

    public static final int GREEN = Color.parseColor("#14A751");

    public static final int PURPLE = Color.parseColor("#8B1962");

    public static final int ORANGE = Color.parseColor("#D95E28");

    public static final int GREY = Color.parseColor("#8A999A");

    public static final int BLUE = Color.parseColor("#0A6797");

    public static final int BLACK = Color.parseColor("#000000");

    public static final int WHITE = Color.parseColor("#FFFFFF");
}
