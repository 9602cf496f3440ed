package com.obmeren.twicebdz;

import android.content.Context;

/**
 * The app's own name.
 */
public final class AppInfo {
    private AppInfo() {
    }

    /** The string resource of the app's label. */
    public static int getNameResId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /** The string of resId, or the app's label when resId is 0 or -1. */
    public static String getName(Context context, int resId) {
        return resId != 0 && resId != -1 ? context.getString(resId)
                : String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
    }
}
