package com.mivavan.app478937;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of the app's screens: sets the screen's content view, shows its title in the action
 * bar with an up button when a parent screen is reachable, and hands on the ad and menu hooks.
 */
public abstract class AndromoActivity extends Activity {

    /** Sets the screen's layout; called from onCreate. */
    protected abstract void setContentView();

    /**
     * When false, onCreate hides the action bar. When true, the bar stays visible and shows an up
     * button if isParentReachable is true.
     */
    protected abstract boolean isToolbarEnabled();

    /**
     * Decides both whether the up button shows and whether the home item navigates to the parent
     * screen.
     */
    protected abstract boolean isParentReachable();

    protected abstract boolean isDetailActivity();

    /** The class names of the screens that up navigation may lead to, in order. */
    public abstract String[] getParentClassNamesArray();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    /** True when the screen colours the status bar itself; else the base uses colorPrimary. */
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /** Called with the colours taken from the toolbar's image; the plain action bar has none. */
    protected void onToolbarSwatchReady(int swatchColor, int vibrantSwatchColor) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is set right after super.onCreate and before the action bar and window colour
        // are read.
        setContentView();

        ActionBar actionBar = getActionBar();
        // getActionBar returns null for themes without an action bar. In that case neither the up
        // button nor the hiding is applied.
        if (actionBar != null) {
            if (isToolbarEnabled())
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            else
                actionBar.hide();
        }
        if (!getHandleCustomWindowColor())
            getWindow().setStatusBarColor(ThemeUtils.themeColor(this, R.attr.colorPrimary));

        // Ads load 1000 ms after creation. If the screen is finishing by then, nothing loads.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing())
                    onDelayedAdLoad();
            }
        }, 1000);
    }

    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }

    /** Loads the ads that wait until the screen is shown; the screens add their own. */
    public void onDelayedAdLoad() {
    }

    /** The screens inflate their own menu; the base adds no items, whatever inflateMenu says. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean inflateMenu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home only navigates up when a parent is reachable. Otherwise the click goes on to the
        // default handling.
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            Class<?> parent = ActivityHelper.parentOf(this);
            // CLEAR_TOP brings back a parent already on the back stack and drops the screens above
            // it. This screen then finishes.
            startActivity(new Intent(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Nothing is kept across a configuration change by default. */
    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // The platform hook forwards to the custom one, so screens override only
        // onRetainCustomNonConfigurationInstance.
        return onRetainCustomNonConfigurationInstance();
    }

    /** Finds the parent screen in R.array.activity_000_classes. */
    public static class ActivityHelper {

        /** True when the activity, shown in the given navigation theme, has a parent to go up to. */
        public boolean checkTheme(AndromoActivity activity, String theme) {
            // Only whether the theme is null matters here; its value is not read.
            return theme != null && parentOf(activity) != null;
        }

        /** The first listed class before this one that is built, or null for the first screen. */
        static Class<?> parentOf(AndromoActivity activity) {
            String[] names = activity.getParentClassNamesArray();
            // A null array gives no parent.
            for (int i = 0; names != null && i < names.length; i++) {
                // Example: with names {A, B, C} on screen C, this returns A if A loads, else B. On
                // screen A it returns null.
                if (names[i].equals(activity.getClass().getName()))
                    break;
                try {
                    return Class.forName(names[i]);
                } catch (ClassNotFoundException e) {
                    // not in this build: try the next
                }
            }
            return null;
        }
    }
}
