/*
 * Reads a duration attribute from the layout, loads a fade animation with that length, and
 * attaches a listener that sets the panel to GONE once the animation ends. A nested SavedState
 * carries one int through a Parcel after the base view state.
 */
package com.bravenix.religiopick.mp3;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {

    /**
     * Animation length in milliseconds, passed to setDuration, so 300 means 0.3 s unless the
     * layout sets the duration attribute.
     */
    private int duration = 300;
    private boolean hidden = false;
    private Animation fadeAnimation = null;

    Animation.AnimationListener animationListener = new Animation.AnimationListener() {

        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // Runs only after the animation finishes, so the panel leaves the layout once the fade
            // has played rather than vanishing at its start.
            setVisibility(View.GONE);
        }
    };

    public SlidingPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs,R.styleable.SlidingPanel, 0, 0);
        // When the attribute is absent the 300 default is kept.
        duration = a.getInt(R.styleable.SlidingPanel_duration, 300);
        // The TypedArray has to be recycled after reading; the duration has already been copied
        // into the field.
        a.recycle();
        // Each panel loads its own animation instance, and setDuration then overrides whatever
        // length the resource declares.
        fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
        fadeAnimation.setDuration(duration);
        fadeAnimation.setAnimationListener(animationListener);
    }

    static class SavedState extends BaseSavedState {
        int value;

        private SavedState(Parcel in) {
            super(in);
            // Reads the int after the base state, in the same order writeToParcel writes it;
            // changing the order on only one side would misread the parcel.
            value = in.readInt();
        }

        SavedState(Parcel in, byte b) {
            this(in);
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(value);
        }

        /**
         * Parcel finds the restore path through this public static field named CREATOR.
         */
        public static final Parcelable.Creator<SavedState> CREATOR
                = new Parcelable.Creator<SavedState>() {

            @Override
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in, (byte) 0);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }
}
