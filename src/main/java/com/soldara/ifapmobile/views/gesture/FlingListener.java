/*
 * Declares the start, stop, velocity, position and min/max bound calls that a fling target
 * provides.
 */
package com.soldara.ifapmobile.views.gesture;

public interface FlingListener {

	void setFlingStart(float velocityX, float velocityY);
	
	void stopFling();
	
	void fling(float startX, float startY, float velocityX, float velocityY);
	
	int getFlingStartX();
	
	int getFlingStartY();
	
	int getFlingMaxX();
	
	int getFlingMaxY();
	
	int getFlingMinX();
	
	int getFlingMinY();
}
