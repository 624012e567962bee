/*
 * Animates the zoom of the transformer's image. On each frame it takes the animated value as the
 * target horizontal scale and lets the transformer adjust it. It then scales the image matrix to
 * that target and refreshes the transformer before the view redraws.
 */
package com.valratro.fivexdesigns.animation;

import android.animation.ValueAnimator;
import android.graphics.Matrix;
import android.widget.ImageView;

import com.valratro.fivexdesigns.transform.ImageTransformer;

public class ScaleUpdateListener extends BaseImageAnimator {

    private static final String TAG = "ScaleUpdateListener";

    private float pivotX;

    private float pivotY;

    private boolean keepPivot;

    public ScaleUpdateListener(ImageTransformer helper, float pivotX, float pivotY) {
        super(helper);
        this.pivotX = pivotX;
        this.pivotY = pivotY;
        keepPivot = true;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator valueAnimator) {
        ImageTransformer helper = getHelper();
        ImageView imageView = helper.getImageView();
        // Without a drawable there is nothing to scale, so the frame does nothing.
        if (imageView.getDrawable() == null) {
            return;
        }
        Matrix matrix = imageView.getImageMatrix();
        float[] values = getMatrixValues();
        matrix.getValues(values);
        float newScale = (Float) valueAnimator.getAnimatedValue();
        newScale = helper.adjust(Matrix.MSCALE_X, newScale);
        // Scale relative to the current scale so the matrix reaches the animated scale.
        float scale = newScale / values[Matrix.MSCALE_X];
        // Example: a current scale of 2 and a target of 3 give a factor of 1.5, and 2 times 1.5 is
        // 3. The constructor sets keepPivot, so the image scales about (pivotX, pivotY).
        if (keepPivot) {
            matrix.postScale(scale, scale, pivotX, pivotY);
        } else {
            matrix.postScale(scale, scale);
        }
        helper.refresh();
        imageView.invalidate();
    }
}
