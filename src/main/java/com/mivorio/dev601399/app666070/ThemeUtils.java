package com.mivorio.dev601399.app666070;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Reads colours and resources from a context's theme.
 */
final class ThemeUtils {

    private ThemeUtils() {
    }

    /**
     * The resource id a theme attribute points at, or 0 when the theme does not set it.
     */
    static int getAttrResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /**
     * The context with the given theme laid over its own.
     */
    static Context getThemedContext(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    /**
     * The colour the theme gives primary text, used for the player's controls.
     */
    static int getControlColor(Context context) {
        return getAttrColor(context, android.R.attr.textColorPrimary);
    }

    /**
     * The colour the theme gives secondary text, used for inactive indicators; the primary colour
     * when the theme sets none.
     */
    static int getSecondaryControlColor(Context context, int primaryColor) {
        TypedArray array = context.obtainStyledAttributes(new int[]{android.R.attr.textColorSecondary});
        try {
            return array.getColor(0, primaryColor);
        } finally {
            array.recycle();
        }
    }

    /**
     * The colour of a theme attribute (a colour or a colour state list's default), or 0 when unset.
     */
    static int getAttrColor(Context context, int attr) {
        TypedArray array = context.obtainStyledAttributes(new int[]{attr});
        try {
            return array.getColor(0, 0);
        } finally {
            array.recycle();
        }
    }
}
