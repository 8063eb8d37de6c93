/*
 * Converts density-independent pixels to screen pixels for the map and route screens.
 */
package app.util;

import android.content.Context;

public final class DisplayUtil {

    public static float dpToPx(float dp, Context context) {
        return dp * context.getResources().getDisplayMetrics().density;
    }
}
