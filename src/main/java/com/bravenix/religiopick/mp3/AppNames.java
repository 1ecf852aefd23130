package com.bravenix.religiopick.mp3;

import android.content.Context;

/**
 * The app's name, as a string resource id and as text.
 */
public class AppNames {

    public static int resolveId(Context context) {
        // This is 0 when the manifest's label is not a string resource.
        return context.getApplicationInfo().labelRes;
    }

    public static String get(Context context, int nameResId) {
        return context.getString(nameResId);
    }
}
