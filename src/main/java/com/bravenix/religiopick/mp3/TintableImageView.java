/*
 * Extends ImageView with a tint color list read from the layout and applied as a color filter,
 * choosing the color again whenever the drawable state changes. init reads the attribute once,
 * resolving a color resource through AppCompatResources or otherwise a literal color.
 * drawableStateChanged reapplies the filter only when the list varies by state.
 */
package com.bravenix.religiopick.mp3;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView {

    private ColorStateList tintList;
    /**
     * SRC_IN keeps the tint color only where the drawable has pixels, so the image's alpha shape
     * is drawn in one color.
     */
    private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

    public TintableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public TintableImageView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {

        // With a null context no attributes are read, so the view draws without a tint.
        if (context == null)
            return;

        // A NotFoundException from resolving the color is swallowed, which leaves tintList null
        // and the image untinted.
        try {
            TintTypedArray a = TintTypedArray.obtainStyledAttributes(context, attrs,
                    R.styleable.TintableImageView, defStyle, 0);

            // A resource id of 0 means the attribute holds a literal color or is absent;
            // getColorStateList then reads the literal, or returns null when the attribute is
            // absent, which also leaves the view untinted.
            int colorResId = a.getResourceId(R.styleable.TintableImageView_tint, 0);
            this.tintList = colorResId != 0
                    ? android.support.v7.content.res.AppCompatResources.getColorStateList(context, colorResId)
                    : a.getColorStateList(R.styleable.TintableImageView_tint);

            a.recycle();

            // Applied at once so the initial drawable state is tinted before any state change
            // happens.
            applyTint();

        } catch (Resources.NotFoundException e) { }
    }

    /**
     * Updates the color filter for the current tint and tint mode.
     */
    private void applyTint()
    {
        // getColorForState falls back to 0, which is transparent, when no entry in the list
        // matches the current state.
        if (tintList != null)
            setColorFilter(tintList.getColorForState(getDrawableState(), 0), tintMode);
    }

    /**
     * Called by the drawable state if there is a change
     */
    @Override
    protected void drawableStateChanged()
    {
        super.drawableStateChanged();

        // A list that is not stateful always yields the same color, so applying it again would
        // change nothing.
        if (tintList != null && tintList.isStateful())
            applyTint();
    }

}
