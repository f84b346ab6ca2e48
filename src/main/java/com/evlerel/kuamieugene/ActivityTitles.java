/*
 * Finds a screen's visible title: the index picks a class name from a string array, the package
 * name is put in front to name the component, and the package manager returns that activity's
 * manifest label, with "" as the fallback.
 */
package com.evlerel.kuamieugene;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Titles of the app's screens, by their index in R.array.activity_000_classes.
 */
final class ActivityTitles {
    private ActivityTitles() {
    }

    /**
     * The manifest label of the screen at that index; "" for an index outside the list.
     */
    static String get(Context context, int classIndex) {
        String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);
        if (classIndex < 0 || classIndex >= classNames.length) {
            return "";
        }
        try {
            PackageManager packageManager = context.getPackageManager();
            // Array entries are relative to the package, so the full class name is the package
            // name, a dot, then the entry.
            ComponentName component = new ComponentName(context, context.getPackageName() + "." + classNames[classIndex]);
            return packageManager.getActivityInfo(component, 0).loadLabel(packageManager).toString();
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
