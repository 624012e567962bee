// Stand-in for the colour picker library's style enum: the shape of the swatches.
package com.valratro.fivexdesigns.colorwheel.style;

import android.graphics.drawable.GradientDrawable;

public enum ColorPickerStyle {

    /** Round swatches. */
    FLOWER(GradientDrawable.OVAL);

    private final int shape;

    ColorPickerStyle(int shape) {
        this.shape = shape;
    }

    /** A GradientDrawable shape constant. */
    public int getShape() {
        return shape;
    }
}
