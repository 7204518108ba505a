/*
 * Converts dp to pixels with the display density of the context's resources.
 */
package util;

import android.content.Context;
import android.util.DisplayMetrics;

public final class DisplayUtils {

    private DisplayUtils() {
    }

    public static float dpToPx(Context context, float dp) {
        // Example: 8 dp at density 2.0 gives 16.0 px.
        return dp * getMetrics(context).density;
    }

    public static DisplayMetrics getMetrics(Context context) {
        return context.getResources().getDisplayMetrics();
    }
}
