package com.mivavan.app478937;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * The app's stations are its screens, in the order of R.array.activity_000_classes; a station's
 * name is its screen's label.
 */
public final class StationNames {

    private StationNames() {
    }

    /** The index of the given screen in the list, or -1 when it is not listed. */
    public static int currentIndex(Context context) {
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        // Compares the context's own class, so only a listed activity gets an index; any other
        // context gets -1.
        return java.util.Arrays.asList(classes).indexOf(context.getClass().getName());
    }

    /** The label of the station at the index; the app's name for an index that is not listed. */
    public static String nameFor(Context context, int index) {
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        PackageManager pm = context.getPackageManager();
        // -1 and any index past the end skip the look-up and fall through to the app's name.
        if (index >= 0 && index < classes.length) {
            try {
                return pm.getActivityInfo(new ComponentName(context, classes[index]), 0).loadLabel(pm).toString();
            } catch (PackageManager.NameNotFoundException e) {
                // not declared: fall back to the app's name
            }
        }
        return context.getApplicationInfo().loadLabel(pm).toString();
    }
}
