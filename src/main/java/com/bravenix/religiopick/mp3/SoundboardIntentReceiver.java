/*
 * Declares a broadcast receiver whose onReceive does nothing, so every intent delivered to it is
 * ignored.
 */
package com.bravenix.religiopick.mp3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SoundboardIntentReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
