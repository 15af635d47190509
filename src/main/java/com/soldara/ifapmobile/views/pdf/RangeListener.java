/*
 * Receives the new lowest and highest visible view ids.
 */
package com.soldara.ifapmobile.views.pdf;

public interface RangeListener {
	void onRangeChanged(int minVisibleChangedViewId, int maxVisibleChangedViewId);
}
