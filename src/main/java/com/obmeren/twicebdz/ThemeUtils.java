package com.obmeren.twicebdz;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Reads colours and resources from the current theme.
 */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    public static int getAttrColor(Context context, int attr) {
        TypedArray array = context.obtainStyledAttributes(new int[]{attr});
        int color = array.getColor(0, 0);
        array.recycle();
        return color;
    }

    /** The resource an attribute of the theme points at, 0 when none. */
    public static int getAttrResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    public static Context themedContext(Context context, int theme) {
        return new ContextThemeWrapper(context, theme);
    }

    public static int primaryTextColor(Context context) {
        return getAttrColor(context, android.R.attr.textColorPrimary);
    }

    /** The theme's secondary text colour, or fallback when the theme has none. */
    public static int secondaryTextColor(Context context, int fallback) {
        TypedArray array = context.obtainStyledAttributes(new int[]{android.R.attr.textColorSecondary});
        int color = array.getColor(0, fallback);
        array.recycle();
        return color;
    }
}
