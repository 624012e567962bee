package com.valratro.fivexdesigns.transform;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

/**
 * Keeps the image matrix of one ImageView within bounds: the scale between the fitted scale and
 * MAX_ZOOM times it, the translation so the image stays inside the view.
 */
public class ImageTransformer {

    private static final float MAX_ZOOM = 4f;

    private ImageView imageView;

    private float[] values = new float[9];

    // The drawable and view size the fitted scale was computed for.
    private Drawable drawable;
    private int width;
    private int height;

    private float minScale = 1f;

    public ImageTransformer(ImageView imageView) {
        this.imageView = imageView;
    }

    public ImageView getImageView() {
        return imageView;
    }

    /**
     * Fits the image centred in the view when the drawable or the view size changed since the
     * last call. Returns false while there is no image or no size yet.
     */
    public boolean setUp() {
        Drawable current = imageView.getDrawable();
        int viewWidth = imageView.getWidth();
        int viewHeight = imageView.getHeight();
        if (current == null || current.getIntrinsicWidth() <= 0 || current.getIntrinsicHeight() <= 0
                || viewWidth == 0 || viewHeight == 0) {
            return false;
        }
        Matrix matrix = new Matrix(imageView.getImageMatrix());
        if (current != drawable || viewWidth != width || viewHeight != height) {
            drawable = current;
            width = viewWidth;
            height = viewHeight;
            matrix.setRectToRect(new RectF(0, 0, current.getIntrinsicWidth(), current.getIntrinsicHeight()),
                    new RectF(0, 0, viewWidth, viewHeight), Matrix.ScaleToFit.CENTER);
            matrix.getValues(values);
            minScale = values[Matrix.MSCALE_X];
            imageView.setScaleType(ImageView.ScaleType.MATRIX);
        }
        // The view drops an identity matrix and getImageMatrix then returns copies, which the
        // animators would change in vain. Setting a shifted matrix first and copying into the
        // view's own instance keeps that instance live even when the fit is identity.
        Matrix shift = new Matrix();
        shift.setTranslate(1, 0);
        imageView.setImageMatrix(shift);
        imageView.getImageMatrix().set(matrix);
        return true;
    }

    /**
     * Returns value clamped for the matrix entry: MSCALE_X to the zoom range, MTRANS_X and
     * MTRANS_Y so the image covers the view, or is centred on an axis where it is smaller.
     */
    public float adjust(int matrixIndex, float value) {
        if (matrixIndex == Matrix.MSCALE_X) {
            return Math.max(minScale, Math.min(value, minScale * MAX_ZOOM));
        }
        Drawable current = imageView.getDrawable();
        if (current == null) {
            return value;
        }
        imageView.getImageMatrix().getValues(values);
        boolean horizontal = matrixIndex == Matrix.MTRANS_X;
        float viewSize = horizontal ? imageView.getWidth() : imageView.getHeight();
        float imageSize = horizontal ? current.getIntrinsicWidth() * values[Matrix.MSCALE_X]
                : current.getIntrinsicHeight() * values[Matrix.MSCALE_Y];
        if (imageSize <= viewSize) {
            return (viewSize - imageSize) / 2;
        }
        return Math.max(viewSize - imageSize, Math.min(value, 0));
    }

    /**
     * Moves the image back inside the view after a scale step and applies the matrix.
     */
    public void refresh() {
        Matrix matrix = imageView.getImageMatrix();
        matrix.getValues(values);
        float x = values[Matrix.MTRANS_X];
        float y = values[Matrix.MTRANS_Y];
        matrix.postTranslate(adjust(Matrix.MTRANS_X, x) - x, adjust(Matrix.MTRANS_Y, y) - y);
        imageView.setImageMatrix(matrix);
    }
}
