package com.bravenix.religiopick.mp3;

import android.widget.Toast;

final class Audio610603$19 implements Runnable {
    final /* synthetic */ Audio610603 this$0;

    Audio610603$19(Audio610603 audioplayerused) {
        this$0 = audioplayerused;
    }

    @Override
    public final void run() {
		// Dialog 3 is removed and a toast is shown. No track info fields are changed.
		this$0.removeDialog(3);
		
        Toast.makeText(this$0, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
