/*
 * Animates panning of the transformer's image by shifting the image matrix on each frame, so that
 * its translation equals the animated position once the transformer has adjusted it.
 */
package com.valratro.fivexdesigns.animation;

import android.animation.ValueAnimator;
import android.graphics.Matrix;
import android.widget.ImageView;

import com.valratro.fivexdesigns.transform.ImageTransformer;

public class TranslateUpdateListener extends BaseImageAnimator {

    public TranslateUpdateListener(ImageTransformer helper) {
        super(helper);
    }

    @Override
    public void onAnimationUpdate(ValueAnimator valueAnimator) {
        // Move the image so its translation matches the animated values.
        ImageTransformer helper = getHelper();
        ImageView imageView = helper.getImageView();
        Matrix matrix = imageView.getImageMatrix();
        float[] values = getMatrixValues();
        matrix.getValues(values);
        // The animator must carry float values named translateX and translateY. These are absolute
        // targets, not steps.
        float newX = (Float) valueAnimator.getAnimatedValue("translateX");
        float newY = (Float) valueAnimator.getAnimatedValue("translateY");
        // Example: a current translation of 10 and an adjusted target of 40 give dx 30, so
        // postTranslate lands on 40.
        float dx = helper.adjust(Matrix.MTRANS_X, newX) - values[Matrix.MTRANS_X];
        float dy = helper.adjust(Matrix.MTRANS_Y, newY) - values[Matrix.MTRANS_Y];
        matrix.postTranslate(dx, dy);
        imageView.invalidate();
    }
}
