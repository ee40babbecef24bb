package com.mivavan.app478937;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;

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

    /** The colour that the context theme's attribute names, or 0 when the theme has none. */
    public static int themeColor(Context context, int attr) {
        // Because 0 is also a valid colour (transparent black), a theme that sets it cannot be
        // told from one that lacks the attribute.
        return colorOf(context.getTheme(), attr, 0);
    }

    /** The resource (such as a style) that the context theme's attribute names, or 0. */
    public static int resourceOf(Context context, int attr) {
        TypedValue value = new TypedValue();
        // resolveRefs is true, so resourceId names the resource reached after following
        // references, not the attribute's first step.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** The style as a theme of its own, to read its colours from. */
    public static Resources.Theme styleOf(Context context, int styleResId) {
        // A fresh theme, so only the style's own values, and nothing from the context's theme,
        // answer the look-ups.
        Resources.Theme theme = context.getResources().newTheme();
        theme.applyStyle(styleResId, true);
        return theme;
    }

    /** The style's colorPrimary, or 0. */
    public static int primaryColorOf(Resources.Theme style) {
        return colorOf(style, R.attr.colorPrimary, 0);
    }

    /** The style's colorAccent, or the given colour when it has none. */
    public static int accentColorOf(Resources.Theme style, int defaultColor) {
        return colorOf(style, R.attr.colorAccent, defaultColor);
    }

    private static int colorOf(Resources.Theme theme, int attr, int defaultColor) {
        TypedValue value = new TypedValue();
        // With references followed, data holds the resolved value; defaultColor is returned only
        // when the attribute is absent.
        return theme.resolveAttribute(attr, value, true) ? value.data : defaultColor;
    }
}
