// Stand-in for the support library's menu item helper (shrunk to the name g), which no registry
// serves: the refresh item's action view (a progress bar given by the menu) is expanded while a
// refresh runs and collapsed when it ends.
package android.support.v4.view;

import android.view.MenuItem;

public final class g {
    public static boolean b(MenuItem item) {
        return item.expandActionView();
    }

    public static boolean a(MenuItem item) {
        return item.collapseActionView();
    }
}
