package com.mivavan.app478937;

import android.content.Context;

/**
 * Look-ups of the app's theme settings.
 */
public class ThemeUtils {

    /**
     * Whether grids pick their column count from their width (see ColumnGridLayoutManager).
     */
    public static boolean useAdaptiveColumns(Context context) {
        return context.getResources().getBoolean(R.bool.grid_adaptive_columns);
    }

    /**
     * The grid width, in pixels, that a grid's declared column count is meant for.
     */
    public static int getGridReferenceWidth(Context context) {
        return context.getResources().getDimensionPixelSize(R.dimen.grid_reference_width);
    }
}
