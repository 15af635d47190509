/*
 * Asks the implementer to redraw or reload its content.
 */
package com.soldara.ifapmobile.views.pdf;

public interface RefreshListener {
	void refresh();
}
