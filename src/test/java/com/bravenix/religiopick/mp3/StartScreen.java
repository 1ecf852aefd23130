/*
 * Launches the main screen under Robolectric and waits until its list has an adapter. It then lays
 * the window out at a fixed 480 by 800 size and prints the title, each laid-out row, the player
 * status, the time and the visible control buttons. Last, it draws the window into a PNG. Both
 * services are registered with host as bindable before the activity is built, so they are in place
 * when the screen starts.
 */
package com.bravenix.religiopick.mp3;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start under Robolectric, its host here: launches Audio610603 with Host doing the
 * system's part, prints what the screen shows and writes a PNG of the window to target/screen.png.
 * Run it with the README's start command; it is not one of the tests.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScreen {

    @Test
    public void start() throws Exception {
        Host host = new Host();
        Host.decoder(60000);
        host.bindable(new Intent("com.bravenix.religiopick.mp3.audio.action.START", null, host.app, AudioService.class));
        host.bindable(new Intent(host.app, AudioCacheService.class));
        Audio610603 screen = Robolectric.buildActivity(Audio610603.class).setup().get();
        // Rows can only be printed once the RecyclerView has an adapter; the further advance of
        // host lets queued work run before the window is read.
        host.await(() -> ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter() != null);
        host.advance(1500);

        View window = screen.getWindow().getDecorView();
        // EXACTLY specs give the decor view a fixed 480 by 800 size, the same as the bitmap below;
        // without measure and layout its children would have no size to draw into.
        window.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        window.layout(0, 0, 480, 800);

        System.out.println("Title: " + screen.getTitle());
        RecyclerView rows = (RecyclerView) screen.findViewById(R.id.recycler);
        // Only attached children are listed, that is the rows laid out within the 800-pixel
        // height, not every item in the adapter.
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            System.out.println("Row " + i + ": " + text(row, R.id.title) + " - " + text(row, R.id.description)
                    + (row.findViewById(R.id.state_icon).isSelected() ? "  [current]" : ""));
        }
        System.out.println("Status: " + text(window, R.id.track_title));
        System.out.println("Time: " + text(window, R.id.time_current) + " / " + text(window, R.id.time_total));
        StringBuilder buttons = new StringBuilder("Buttons:");
        for (int id : new int[]{R.id.indicator_shuffle, R.id.prev, R.id.play, R.id.pause, R.id.next, R.id.indicator_repeat}) {
            View button = window.findViewById(id);
            // Hidden buttons are skipped, so when play or pause is hidden only the other one is
            // printed.
            if (button.getVisibility() == View.VISIBLE) buttons.append(' ').append(button.getContentDescription());
        }
        System.out.println(buttons);

        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        // The path is relative to the working directory; the target directory must already exist
        // or FileOutputStream throws.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to target/screen.png");
    }

    /**
     * Throws ClassCastException if the view with this id is not a TextView, and
     * NullPointerException if no view has the id.
     */
    private static CharSequence text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText();
    }
}
