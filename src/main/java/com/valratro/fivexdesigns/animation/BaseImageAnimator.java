/*
 * Base for animator update listeners that move an image through an ImageTransformer. It holds that
 * transformer and a nine-float buffer, the size of a 3x3 Matrix, which subclasses reuse on every
 * frame instead of allocating a new one.
 */
package com.valratro.fivexdesigns.animation;

import android.animation.ValueAnimator;

import com.valratro.fivexdesigns.transform.ImageTransformer;

public abstract class BaseImageAnimator implements ValueAnimator.AnimatorUpdateListener {

    private ImageTransformer helper;

    // Reusable buffer for reading the image matrix values.
    private float[] matrixValues;

    public BaseImageAnimator(ImageTransformer helper) {
        this.helper = helper;
        matrixValues = new float[9];
    }

    public ImageTransformer getHelper() {
        return helper;
    }

    protected float[] getMatrixValues() {
        return matrixValues;
    }
}
