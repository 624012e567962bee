package com.valratro.fivexdesigns.touch;

import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.Matrix;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

import com.valratro.fivexdesigns.animation.ScaleUpdateListener;
import com.valratro.fivexdesigns.animation.TranslateUpdateListener;
import com.valratro.fivexdesigns.transform.ImageTransformer;

/**
 * Pinch to zoom, drag to pan and double tap to zoom an ImageView through its image matrix. The
 * image is set up on the first touch after it has loaded.
 */
public class ImageTouchListener implements View.OnTouchListener {

    // Double tap zoom, relative to the fitted scale.
    private static final float DOUBLE_TAP_ZOOM = 2f;

    private ScaleGestureDetector scaleDetector;

    private GestureDetector gestureDetector;

    private ImageTransformer helper;

    private ValueAnimator animator;

    private float[] values = new float[9];

    private boolean ready;

    private float lastX;

    private float lastY;

    public ImageTouchListener(Activity activity) {
        scaleDetector = new ScaleGestureDetector(activity, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                ImageView imageView = helper.getImageView();
                Matrix matrix = imageView.getImageMatrix();
                matrix.getValues(values);
                float scale = values[Matrix.MSCALE_X];
                float factor = helper.adjust(Matrix.MSCALE_X, scale * detector.getScaleFactor()) / scale;
                matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                imageView.invalidate();
                return true;
            }
        });
        // Double tap is handled below; a double tap and drag must not also scale.
        scaleDetector.setQuickScaleEnabled(false);
        gestureDetector = new GestureDetector(activity, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                helper.getImageView().getImageMatrix().getValues(values);
                float scale = values[Matrix.MSCALE_X];
                // Zero is clamped up to the fitted scale.
                float fitted = helper.adjust(Matrix.MSCALE_X, 0f);
                float target = scale - fitted > fitted / 100 ? fitted : fitted * DOUBLE_TAP_ZOOM;
                start(ValueAnimator.ofFloat(scale, target), new ScaleUpdateListener(helper, e.getX(), e.getY()));
                return true;
            }
        });
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            if (animator != null) {
                animator.cancel();
            }
            if (helper == null || helper.getImageView() != view) {
                helper = new ImageTransformer((ImageView) view);
            }
            ready = helper.setUp();
        }
        if (!ready) {
            return false;
        }
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        // Pan by the centre of the fingers still down, so adding or lifting one does not jump.
        int skip = action == MotionEvent.ACTION_POINTER_UP ? event.getActionIndex() : -1;
        int count = event.getPointerCount();
        float x = 0;
        float y = 0;
        for (int i = 0; i < count; i++) {
            if (i != skip) {
                x += event.getX(i);
                y += event.getY(i);
            }
        }
        int fingers = skip < 0 ? count : count - 1;
        x /= fingers;
        y /= fingers;
        if (action == MotionEvent.ACTION_MOVE) {
            helper.getImageView().getImageMatrix().postTranslate(x - lastX, y - lastY);
            view.invalidate();
        } else if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
                && (animator == null || !animator.isStarted())) {
            settle();
        }
        lastX = x;
        lastY = y;
        return true;
    }

    /**
     * Animates the image back inside the view after a drag. A running double tap zoom already
     * keeps it inside, so the caller skips this then.
     */
    private void settle() {
        helper.getImageView().getImageMatrix().getValues(values);
        float x = values[Matrix.MTRANS_X];
        float y = values[Matrix.MTRANS_Y];
        float toX = helper.adjust(Matrix.MTRANS_X, x);
        float toY = helper.adjust(Matrix.MTRANS_Y, y);
        if (toX != x || toY != y) {
            start(ValueAnimator.ofPropertyValuesHolder(PropertyValuesHolder.ofFloat("translateX", x, toX),
                    PropertyValuesHolder.ofFloat("translateY", y, toY)), new TranslateUpdateListener(helper));
        }
    }

    private void start(ValueAnimator next, ValueAnimator.AnimatorUpdateListener listener) {
        animator = next;
        next.addUpdateListener(listener);
        next.start();
    }
}
