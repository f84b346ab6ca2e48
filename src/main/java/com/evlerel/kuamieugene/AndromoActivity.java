/*
 * Base activity that builds each screen in a fixed order: the subclass lays out the screen, then
 * its Toolbar, when enabled and found, becomes the action bar. The up arrow shows only when
 * isParentReachable is true, and pressing it finishes the screen rather than starting the parent.
 * Subclasses supply the layout, parent class names and analytics labels; NavigationHelper works
 * out reachability from those parent names.
 */
package com.evlerel.kuamieugene;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toolbar;

/**
 * Base of the app's screens: sets the screen's layout, makes its Toolbar the action bar and
 * offers up navigation when a parent screen can be reached.
 */
public abstract class AndromoActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before findViewById, or the toolbar lookup finds nothing and no
        // action bar is set.
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setActionBar(toolbar);
                if (getActionBar() != null) {
                    getActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
                }
            }
        }
    }

    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }

    /**
     * Ends in the framework's onCreateOptionsMenu once the screen has filled the menu.
     */
    protected boolean onCreateOptionsMenu(MenuInflater menuInflater, Menu menu, boolean isDetail) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            // Going up finishes this screen, so whatever is below it on the back stack shows
            // again; without a reachable parent the home item falls through to the framework.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Colours taken from the toolbar's image; -1 for a colour it has not got.
     */
    protected void onToolbarSwatchReady(int vibrant, int lightVibrant) {
    }

    public void onDelayedAdLoad() {
    }

    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // The framework's retention hook forwards to the custom one, so subclasses override
        // onRetainCustomNonConfigurationInstance to keep an object across configuration changes;
        // the base keeps nothing.
        return onRetainCustomNonConfigurationInstance();
    }

    protected abstract void setContentView();

    public abstract String[] getParentClassNamesArray();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    static class NavigationHelper {
        /**
         * True when the screen's parent class list names another screen to go up to.
         */
        boolean isParentReachable(Activity activity, String style) {
            if (!(activity instanceof AndromoActivity)) {
                return false;
            }
            String prefix = activity.getPackageName() + ".";
            // Returns true as soon as one listed name, with the package prefix, differs from this
            // activity's own class; an empty list, or one naming only this class, gives false. The
            // style argument is not read.
            for (String className : ((AndromoActivity) activity).getParentClassNamesArray()) {
                if (!activity.getClass().getName().equals(prefix + className)) {
                    return true;
                }
            }
            return false;
        }
    }
}
