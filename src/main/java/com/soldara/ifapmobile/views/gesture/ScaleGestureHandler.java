/*
 * Passes each step of a pinch gesture on to a ScaleListener. Each step carries the scale factor
 * and the focus point taken from the detector. onScaleBegin accepts every gesture, so the detector
 * goes on calling onScale until the pinch ends.
 */
package com.soldara.ifapmobile.views.gesture;

import android.view.ScaleGestureDetector;

import kotlin.jvm.internal.Intrinsics;

public final class ScaleGestureHandler extends ScaleGestureDetector.SimpleOnScaleGestureListener {
    private final ScaleListener scaleListener;

    public ScaleGestureHandler(ScaleListener mOnScaleListener) {
        Intrinsics.checkNotNullParameter(mOnScaleListener, "mOnScaleListener");
        scaleListener = mOnScaleListener;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        Intrinsics.checkNotNullParameter(detector, "detector");
        // Returning true here is what lets the detector keep the gesture and deliver onScale
        // calls.
        return true;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        Intrinsics.checkNotNullParameter(detector, "detector");
        // The factor is relative to the previous onScale event, not to the start of the gesture.
        float detectorFactor = detector.getScaleFactor();
        float detectorFocusX = detector.getFocusX();
        float detectorFocusY = detector.getFocusY();
        scaleListener.onScale(detectorFactor, detectorFocusX, detectorFocusY);
        return true;
    }
}
