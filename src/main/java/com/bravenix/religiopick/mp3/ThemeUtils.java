package com.bravenix.religiopick.mp3;

import android.content.Context;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colors and resource ids from the current theme.
 */
public class ThemeUtils {

    /**
     * Null when the theme lacks the attribute. The true argument follows references, so an
     * attribute that points at a resource yields that resource's id.
     */
    private static TypedValue resolve(Context context, int attrResId) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attrResId, value, true) ? value : null;
    }

    /** The color the attribute gives, or 0 when the theme has none. */
    public static int getAttrColor(Context context, int attrResId) {
        TypedValue value = resolve(context, attrResId);
        if (value == null) {
            return 0;
        }
        // A nonzero resourceId means the attribute names a color resource, which getColor resolves
        // against the theme. Otherwise data holds the literal color.
        return value.resourceId != 0 ? context.getResources().getColor(value.resourceId, context.getTheme()) : value.data;
    }

    /** The resource id the attribute points at, or 0. */
    public static int getAttrResId(Context context, int attrResId) {
        TypedValue value = resolve(context, attrResId);
        return value == null ? 0 : value.resourceId;
    }

    public static Context getThemeWrapper(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /** The theme's primary text color. */
    public static int getPrimaryColor(Context context) {
        return getAttrColor(context, android.R.attr.textColorPrimary);
    }

    /** The theme's secondary text color, or the fallback when the theme has none. */
    public static int getSecondaryColor(Context context, int fallbackColor) {
        // Checked first because getAttrColor also returns 0 for a missing attribute, and 0 is a
        // valid color.
        return resolve(context, android.R.attr.textColorSecondary) == null ? fallbackColor : getAttrColor(context, android.R.attr.textColorSecondary);
    }
}
