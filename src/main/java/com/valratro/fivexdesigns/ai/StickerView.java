/*
 * Draws one bitmap through a matrix and lets the user move, scale, turn, remove or raise it by
 * touch. prepare places a new bitmap once the view has a size and refreshes the four mapped
 * corners, which drawing and hit testing both read. A touch that goes down picks a mode through
 * hitTest. Moves of the same finger then change the matrix for a drag or the scale control, and
 * the remove and front controls act only on lift. The owner learns of selection, removal and
 * raising through OperationListener.
 */
package com.valratro.fivexdesigns.ai;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

/**
 * One sticker on the editor canvas. The view fills its container, so the bitmap's place is kept in
 * a matrix, and touches that miss the bitmap are refused so they reach the views below.
 */
public class StickerView extends View {

    public interface OperationListener {

        /**
         * Called when the remove control is tapped; the view itself does not leave its parent.
         */
        void onRemove();

        void onSelect(StickerView sticker);

        void onBringToFront(StickerView sticker);
    }

    // What the touch that went down is doing. The controls sit on bitmap corners 0, 1 and 2.
    private static final int NONE = 0;
    /**
     * REMOVE, FRONT and SCALE must stay consecutive, because control - REMOVE picks corner 0, 1 or
     * 2: the bitmap's top left, top right and bottom right.
     */
    private static final int DRAG = 1;
    private static final int REMOVE = 2;
    private static final int FRONT = 3;
    private static final int SCALE = 4;

    /**
     * Maps bitmap pixels to view coordinates; drags, scales and turns are all post-applied to it.
     */
    private final Matrix matrix = new Matrix();
    /**
     * The bitmap's corners in view coordinates as x,y pairs in the order top left, top right,
     * bottom right, bottom left; prepare refreshes them.
     */
    private final float[] corners = new float[8];
    private final Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Control radius in pixels; hitTest and the shrink limit both use it.
     */
    private final float radius;

    private Bitmap bitmap;
    /**
     * False until prepare has centred the current bitmap; setBitmap clears it so a new bitmap is
     * placed again.
     */
    private boolean placed;
    private boolean inEdit;
    private OperationListener listener;
    private int mode = NONE;
    /**
     * Only the finger that went down drives the gesture; others are ignored.
     */
    private int pointerId;
    private float lastX;
    private float lastY;

    public StickerView(Context context) {
        super(context);
        float density = getResources().getDisplayMetrics().density;
        radius = 12 * density;
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(2 * density);
        linePaint.setColor(Color.WHITE);
        fillPaint.setColor(Color.DKGRAY);
    }

    /**
     * The bitmap is centred the next time the view has a size.
     */
    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        placed = false;
        invalidate();
    }

    public void setInEdit(boolean inEdit) {
        this.inEdit = inEdit;
        invalidate();
    }

    public void setOperationListener(OperationListener listener) {
        this.listener = listener;
    }

    /**
     * Centres a new bitmap, scaled down if it is larger than the view, and maps its corners.
     * Returns false while there is no bitmap or no size yet.
     */
    private boolean prepare() {
        if (bitmap == null || getWidth() == 0 || getHeight() == 0) {
            return false;
        }
        float width = bitmap.getWidth();
        float height = bitmap.getHeight();
        if (!placed) {
            // The scale is capped at 1, so a small bitmap is not enlarged. Example: a 2160x1000
            // bitmap in a 1080x1920 view gets scale 0.5, a size of 1080x500 and a vertical offset
            // of 710.
            float scale = Math.min(1f, Math.min(getWidth() / width, getHeight() / height));
            matrix.setScale(scale, scale);
            matrix.postTranslate((getWidth() - width * scale) / 2, (getHeight() - height * scale) / 2);
            placed = true;
        }
        float[] points = {0, 0, width, 0, width, height, 0, height};
        // Recomputed on every call, because the matrix may have changed since the last one.
        matrix.mapPoints(corners, points);
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!prepare()) {
            return;
        }
        canvas.drawBitmap(bitmap, matrix, bitmapPaint);
        if (inEdit) {
            for (int i = 0; i < 8; i += 2) {
                // The modulo joins corner 3 back to corner 0, which closes the outline.
                canvas.drawLine(corners[i], corners[i + 1], corners[(i + 2) % 8], corners[(i + 3) % 8], linePaint);
            }
            drawControl(canvas, REMOVE);
            drawControl(canvas, FRONT);
            drawControl(canvas, SCALE);
        }
    }

    /**
     * A dark circle on the control's corner: an x to remove, a square to bring to front and a
     * diagonal arrow to scale and rotate.
     */
    private void drawControl(Canvas canvas, int control) {
        // The control's offset from REMOVE selects its corner pair in the corners array.
        float x = corners[(control - REMOVE) * 2];
        float y = corners[(control - REMOVE) * 2 + 1];
        float r = radius / 2;
        canvas.drawCircle(x, y, radius, fillPaint);
        canvas.drawCircle(x, y, radius, linePaint);
        if (control == FRONT) {
            canvas.drawRect(x - r, y - r, x + r, y + r, linePaint);
            return;
        }
        canvas.drawLine(x - r, y - r, x + r, y + r, linePaint);
        if (control == REMOVE) {
            canvas.drawLine(x - r, y + r, x + r, y - r, linePaint);
        } else {
            // Two short lines form an arrowhead at the lower right end of the diagonal.
            canvas.drawLine(x + r, y + r, x, y + r, linePaint);
            canvas.drawLine(x + r, y + r, x + r, y, linePaint);
        }
    }

    /**
     * Controls are only live in edit mode. They are tested before the bitmap, since they overlap it.
     */
    private int hitTest(float x, float y) {
        if (inEdit) {
            for (int control = REMOVE; control <= SCALE; control++) {
                int i = (control - REMOVE) * 2;
                // The hit area reaches 1.5 times the drawn radius, which makes the small controls
                // easier to hit.
                if (Math.hypot(x - corners[i], y - corners[i + 1]) <= radius * 1.5f) {
                    return control;
                }
            }
        }
        // The touch is mapped back into bitmap pixels, so a turned or scaled sticker is tested by
        // its real shape, not by its bounding box.
        Matrix inverse = new Matrix();
        float[] point = {x, y};
        // A matrix that cannot be inverted is treated as a miss.
        if (!matrix.invert(inverse)) {
            return NONE;
        }
        inverse.mapPoints(point);
        boolean inside = point[0] >= 0 && point[1] >= 0 && point[0] <= bitmap.getWidth() && point[1] <= bitmap.getHeight();
        return inside ? DRAG : NONE;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With no bitmap or size yet, every touch is refused and passes to the views below.
        if (!prepare()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mode = hitTest(event.getX(), event.getY());
                if (mode == NONE) {
                    // Refusing the down event sends this gesture to the views below, as the class
                    // requires.
                    return false;
                }
                pointerId = event.getPointerId(0);
                lastX = event.getX();
                lastY = event.getY();
                // Selection is reported only for a drag that starts while the sticker is not in
                // edit mode.
                if (mode == DRAG && !inEdit && listener != null) {
                    listener.onSelect(this);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                // The index is -1 once the tracked finger has gone, and then the move is skipped.
                int index = event.findPointerIndex(pointerId);
                if (index >= 0 && (mode == DRAG || mode == SCALE)) {
                    float x = event.getX(index);
                    float y = event.getY(index);
                    if (mode == DRAG) {
                        matrix.postTranslate(x - lastX, y - lastY);
                    } else {
                        scaleAndRotate(x, y);
                    }
                    lastX = x;
                    lastY = y;
                    invalidate();
                }
                return true;
            case MotionEvent.ACTION_POINTER_UP:
                // Following another finger would make the sticker jump, so the gesture ends here.
                if (event.getPointerId(event.getActionIndex()) == pointerId) {
                    mode = NONE;
                }
                return true;
            case MotionEvent.ACTION_UP:
                // A control acts only if the finger is lifted on it.
                if (mode == hitTest(event.getX(), event.getY())) {
                    if (mode == REMOVE && listener != null) {
                        listener.onRemove();
                    } else if (mode == FRONT) {
                        // bringToFront moves this view to the end of its parent's children, so it
                        // draws above the other stickers.
                        bringToFront();
                        if (listener != null) {
                            listener.onBringToFront(this);
                        }
                    }
                }
                mode = NONE;
                return true;
            case MotionEvent.ACTION_CANCEL:
                mode = NONE;
                return true;
            default:
                return true;
        }
    }

    /**
     * Scales and turns the bitmap about its centre by how the handle moved around that centre. It
     * stops shrinking when its half diagonal reaches the control radius, so it cannot vanish.
     */
    private void scaleAndRotate(float x, float y) {
        // The centre is the midpoint of the diagonal from corner 0 to corner 2, which holds under
        // any turn.
        float centerX = (corners[0] + corners[4]) / 2;
        float centerY = (corners[1] + corners[5]) / 2;
        double before = Math.hypot(lastX - centerX, lastY - centerY);
        double after = Math.hypot(x - centerX, y - centerY);
        double halfDiagonal = Math.hypot(corners[4] - centerX, corners[5] - centerY);
        // Example: with a half diagonal of 100, a radius of 24 and the handle moving from 100 to
        // 20 from the centre, the new half diagonal would be 20, below 24, so the scale step is
        // skipped.
        if (before > 0 && halfDiagonal * after / before >= radius) {
            float scale = (float) (after / before);
            matrix.postScale(scale, scale, centerX, centerY);
        }
        double angle = Math.atan2(y - centerY, x - centerX) - Math.atan2(lastY - centerY, lastX - centerX);
        // Rotation is applied even when the scale was skipped, so turning still works at the
        // smallest size.
        matrix.postRotate((float) Math.toDegrees(angle), centerX, centerY);
    }
}
