// A stand-in for the ad service; shows no ads.
package com.mivavan.app478937;

import android.app.Activity;
import android.view.ViewGroup;

public final class AdManager {

    private AdManager() {
    }

    /** Would load a banner into the layout; leaves it empty. */
    public static void loadBanner(Activity activity, ViewGroup adLayout) {
    }

    /** Would reload the ads after the screen comes back; does nothing. */
    public static void refresh() {
    }
}
