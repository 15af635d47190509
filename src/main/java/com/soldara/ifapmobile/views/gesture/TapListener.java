/*
 * Receives the x and y of a recognised tap.
 */
package com.soldara.ifapmobile.views.gesture;

public interface TapListener {
    void onTap(float x, float y);
}
