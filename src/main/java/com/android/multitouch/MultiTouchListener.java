/*
 * Turns raw touch events into moves, scales and turns of the touched view by changing its
 * translation, scale and rotation. onTouch maps up to two finger positions into one frame and
 * compares them with the positions kept from the previous event. It applies the difference only on
 * a move with an unchanged finger count. Positions and count are saved after every event, and the
 * optional callback sees each event after the view has changed.
 */
package com.android.multitouch;

import android.view.MotionEvent;
import android.view.View;

/**
 * One finger moves the view and two fingers scale and rotate it about themselves. Finger positions
 * are kept in the parent's frame, because the view's own coordinates change as it moves.
 */
public class MultiTouchListener implements View.OnTouchListener {

    private final TouchCallback callback;
    /**
     * x and y of up to two fingers from the previous event, in the mapped frame; only the first
     * lastCount pairs are meaningful.
     */
    private final float[] last = new float[4];
    private int lastCount;

    public MultiTouchListener(TouchCallback callback) {
        this.callback = callback;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // A third or later finger is ignored, so a three-finger gesture acts like two.
        int count = Math.min(event.getPointerCount(), 2);
        float[] points = new float[count * 2];
        for (int i = 0; i < count; i++) {
            points[i * 2] = event.getX(i);
            points[i * 2 + 1] = event.getY(i);
        }
        // The parent's frame less the view's left and top, which do not change here.
        view.getMatrix().mapPoints(points);

        int action = event.getActionMasked();
        // A change in the number of fingers only sets a new starting point, so the view never jumps.
        if (action == MotionEvent.ACTION_MOVE && count == lastCount) {
            if (count == 1) {
                view.setTranslationX(view.getTranslationX() + points[0] - last[0]);
                view.setTranslationY(view.getTranslationY() + points[1] - last[1]);
            } else {
                scaleAndRotate(view, points);
            }
        }
        // The copy also runs on down and up events, so each new gesture starts from the current
        // positions.
        System.arraycopy(points, 0, last, 0, points.length);
        boolean lifted = action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP
                || action == MotionEvent.ACTION_CANCEL;
        // A pointer-up event still counts the lifting finger, so the count is forced to 0. For
        // example, when one of two fingers lifts, the next move has count 1 against 0 and only
        // sets a baseline; the move after that translates.
        lastCount = lifted ? 0 : count;

        if (callback != null) {
            callback.onTouch(view, event);
        }
        // Returning true keeps the rest of the gesture coming to this listener.
        return true;
    }

    /**
     * Turns and scales the view about the old midpoint of the fingers, then moves that midpoint to
     * the new one. The view itself turns about its pivot, so the pivot's place is moved to match.
     */
    private void scaleAndRotate(View view, float[] p) {
        double oldSpan = Math.hypot(last[2] - last[0], last[3] - last[1]);
        double span = Math.hypot(p[2] - p[0], p[3] - p[1]);
        // A zero span would divide by zero and leave the angle undefined, so that event changes
        // nothing.
        if (oldSpan == 0 || span == 0) {
            return;
        }
        float scale = (float) (span / oldSpan);
        double angle = Math.atan2(p[3] - p[1], p[2] - p[0]) - Math.atan2(last[3] - last[1], last[2] - last[0]);
        // cos and sin already include the scale, so together they rotate and scale an offset in
        // one step.
        float cos = (float) Math.cos(angle) * scale;
        float sin = (float) Math.sin(angle) * scale;

        float oldMidX = (last[0] + last[2]) / 2;
        float oldMidY = (last[1] + last[3]) / 2;
        // The pivot stays fixed under the view's own rotation and scale, so its place in this
        // frame is the pivot plus the translation.
        float pivotX = view.getPivotX() + view.getTranslationX();
        float pivotY = view.getPivotY() + view.getTranslationY();
        float dx = pivotX - oldMidX;
        float dy = pivotY - oldMidY;
        // The pivot's offset from the old midpoint is turned and scaled, then added to the new
        // midpoint. Example: scale 2, angle 0, pivot 10 to the right of the old midpoint, new
        // midpoint 5 further right: the new pivot x is 5 + 20 = 25 from the old midpoint, so the
        // translation grows by 15.
        float newPivotX = (p[0] + p[2]) / 2 + cos * dx - sin * dy;
        float newPivotY = (p[1] + p[3]) / 2 + sin * dx + cos * dy;

        view.setScaleX(view.getScaleX() * scale);
        view.setScaleY(view.getScaleY() * scale);
        view.setRotation(view.getRotation() + (float) Math.toDegrees(angle));
        view.setTranslationX(view.getTranslationX() + newPivotX - pivotX);
        view.setTranslationY(view.getTranslationY() + newPivotY - pivotY);
    }
}
