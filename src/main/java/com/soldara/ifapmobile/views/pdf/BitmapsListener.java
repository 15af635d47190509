/*
 * Receives the bitmaps produced by one render request, in page order.
 */
package com.soldara.ifapmobile.views.pdf;

import android.graphics.Bitmap;

public interface BitmapsListener {
	
	void onBitmapsRendered(Bitmap... renderedBitmaps);
}
