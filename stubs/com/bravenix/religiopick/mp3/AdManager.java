package com.bravenix.religiopick.mp3;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service: the app's ad network is not part of this build, so no banner is
 * loaded and the container stays empty.
 */
public class AdManager {

    public static void loadBanner(Activity activity, LinearLayout container) {
    }

    public static void reset() {
    }
}
