/*
 * Receives each touch event after MultiTouchListener has moved the view.
 */
package com.android.multitouch;

import android.view.MotionEvent;
import android.view.View;

/**
 * Told of every touch event that a MultiTouchListener handles.
 */
public interface TouchCallback {

    void onTouch(View view, MotionEvent event);
}
