/*
 * Static helpers over theme attributes. Each styled-attribute read recycles its TypedArray in a
 * finally block, so the array is returned even when the read throws.
 */
package com.evlerel.kuamieugene;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and resource ids from a context's theme.
 */
final class ThemeUtils {
    private ThemeUtils() {
    }

    /**
     * The colour the attribute holds, or 0 when the theme does not set it. A colour state list
     * gives its default colour.
     */
    static int resolveColor(Context context, int attr) {
        // The array holds one attribute, so index 0 is the requested one.
        TypedArray array = context.obtainStyledAttributes(new int[]{attr});
        try {
            return array.getColor(0, 0);
        } finally {
            array.recycle();
        }
    }

    /**
     * The resource id the attribute points at, or 0 when it is unset.
     */
    static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs set to false, a reference is not followed, so data holds the referenced
        // resource id. An attribute holding a literal colour or dimension is not a reference and
        // yields 0.
        if (context.getTheme().resolveAttribute(attr, value, false) && value.type == TypedValue.TYPE_REFERENCE) {
            return value.data;
        }
        return 0;
    }

    static Context themedContext(Context context, int themeResId) {
        // The wrapper carries the given theme; the wrapped context's own theme is not changed.
        return new ContextThemeWrapper(context, themeResId);
    }

    /**
     * The theme's primary text colour, the one drawn on its background.
     */
    static int getPrimaryColor(Context context) {
        return resolveColor(context, android.R.attr.textColorPrimary);
    }

    /**
     * The theme's secondary text colour, or the fallback when the theme sets none.
     */
    static int getSecondaryColor(Context context, int fallback) {
        // This works like resolveColor but lets the caller choose the default instead of 0.
        TypedArray array = context.obtainStyledAttributes(new int[]{android.R.attr.textColorSecondary});
        try {
            return array.getColor(0, fallback);
        } finally {
            array.recycle();
        }
    }
}
