// Stand-in for the support library's obfuscated MenuItemCompat (android.support.v4.view.g):
// b shows a menu item's action view (the refresh progress), a collapses it again; hands on to
// the platform MenuItem. The menu item declares its action view (actionLayout) itself.
package android.support.v4.view;

import android.view.MenuItem;

public class g {
    public static boolean a(MenuItem item) {
        return item.collapseActionView();
    }

    public static boolean b(MenuItem item) {
        return item.expandActionView();
    }
}
