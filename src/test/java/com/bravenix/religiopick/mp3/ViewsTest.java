/*
 * Inflates the app's layouts in a plain Activity using the app theme and checks two custom views.
 * For SlidingPanel it compares the animation duration set in XML with the one used when no
 * attributes are given, and checks that the panel hides when its animation ends. For
 * TintableImageView it checks that the color filter changes with the selected state.
 */
package com.bravenix.religiopick.mp3;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.PorterDuffColorFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The app's own layouts inflate SlidingPanel and TintableImageView from their attributes. */
@RunWith(RobolectricTestRunner.class)
public class ViewsTest {

    private static int duration(SlidingPanel panel) throws Exception {
        // The field is read by name through reflection, so renaming it in SlidingPanel breaks this
        // helper.
        Field field = SlidingPanel.class.getDeclaredField("duration");
        field.setAccessible(true);
        return field.getInt(panel);
    }

    private static int tint(TintableImageView icon) {
        // Assumes the icon's filter is a PorterDuffColorFilter; any other filter throws
        // ClassCastException.
        return ((PorterDuffColorFilter) icon.getColorFilter()).getColor();
    }

    @Test
    public void slidingPanelReadsDurationAndHidesAtAnimationEnd() throws Exception {
        Activity activity = Robolectric.setupActivity(Activity.class);
        // The theme is set before inflating so theme attributes used by the layouts resolve.
        activity.setTheme(R.style.AppTheme);
        SlidingPanel panel = (SlidingPanel) LayoutInflater.from(activity).inflate(R.layout.music_controls, null);
        // 250 comes from the music_controls layout's attribute; a panel built with null attributes
        // falls back to 300.
        assertEquals(250, duration(panel));
        assertEquals(300, duration(new SlidingPanel(activity, null)));

        // Calling the listener directly with a null animation tests the end handler alone, without
        // running an animation.
        panel.animationListener.onAnimationEnd(null);
        assertEquals(View.GONE, panel.getVisibility());
    }

    @Test
    public void rowIconTintFollowsSelectedState() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        activity.setTheme(R.style.AppTheme);
        // A parent is given so layout params are created, but attachToRoot is false so the row is
        // not added to it.
        ViewGroup row = (ViewGroup) LayoutInflater.from(activity).inflate(R.layout.audio_list_row_audio610603, new LinearLayout(activity), false);
        TintableImageView icon = (TintableImageView) row.findViewById(R.id.state_icon);
        // Unselected, the tint is row_icon; once selected it must switch to accent.
        assertEquals(activity.getResources().getColor(R.color.row_icon), tint(icon));
        icon.setSelected(true);
        assertEquals(activity.getResources().getColor(R.color.accent), tint(icon));
    }
}
