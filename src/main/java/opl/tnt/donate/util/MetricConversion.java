/*
 * Scales dp by the display density of the context's resources; pxFromDp only widens its int and
 * calls dpToPx.
 */
package opl.tnt.donate.util;

import android.content.Context;
import android.util.TypedValue;

/**
 * Converts density-independent pixels to screen pixels.
 */
public class MetricConversion {

    public static float dpToPx(Context context, float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics());
    }

    public static float pxFromDp(Context context, int dp) {
        return dpToPx(context, dp);
    }
}
