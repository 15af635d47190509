/*
 * Turns a completed double tap into one TapListener.onTap call carrying the tap's x and y.
 * Confirmed single taps and the events inside a double tap are also consumed, but nothing else
 * happens for them.
 */
package com.soldara.ifapmobile.views.gesture;

import android.view.GestureDetector;
import android.view.MotionEvent;

import kotlin.jvm.internal.Intrinsics;

public final class DoubleTapHandler implements GestureDetector.OnDoubleTapListener {
    private final TapListener tapListener;

    public DoubleTapHandler(TapListener mOnTapListener) {
        // Rejects a null listener up front, so onDoubleTap never has to check it.
        Intrinsics.checkNotNullParameter(mOnTapListener, "mOnTapListener");
        tapListener = mOnTapListener;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent motionEvent) {
        Intrinsics.checkNotNullParameter(motionEvent, "motionEvent");
        return true;
    }

    @Override
    public boolean onDoubleTap(MotionEvent motionEvent) {
        Intrinsics.checkNotNullParameter(motionEvent, "motionEvent");
        // The coordinates come from the event that onDoubleTap receives.
        tapListener.onTap(motionEvent.getX(), motionEvent.getY());
        return true;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent motionEvent) {
        Intrinsics.checkNotNullParameter(motionEvent, "motionEvent");
        return true;
    }
}
