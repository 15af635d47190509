/*
 * Receives a pinch step: its scale factor and focus coordinates.
 */
package com.soldara.ifapmobile.views.gesture;

public interface ScaleListener {
    void onScale(float detectorFactor, float detectorFocusX, float detectorFocusY);
}
