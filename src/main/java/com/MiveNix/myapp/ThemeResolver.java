package com.MiveNix.myapp;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.TypedValue;

public final class ThemeResolver {

    private ThemeResolver() {
    }

    /**
     * @return the theme that the manifest gives the activity of that class name, else the app's.
     */
    public static Resources.Theme getThemeForActivity(Context context, String className) {
        int themeId = context.getApplicationInfo().theme;
        try {
            themeId = context.getPackageManager().getActivityInfo(new ComponentName(context, className), 0).getThemeResource();
        } catch (PackageManager.NameNotFoundException e) {
            // not in the manifest: the app's theme
        }
        Resources.Theme theme = context.getResources().newTheme();
        theme.applyStyle(themeId, true);
        return theme;
    }

    /**
     * @return the resource that the theme gives the attribute, 0 if none.
     */
    public static int getResourceId(Resources.Theme theme, int attr) {
        TypedValue value = new TypedValue();
        return theme.resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    public static boolean isLandscape(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * @return the screen's width in pixels when held upright.
     */
    public static int getVerticalScreenPixels(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }
}
