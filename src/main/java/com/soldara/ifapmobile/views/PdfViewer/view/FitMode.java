/*
 * Lists three fit choices: original size, fit to width, or fit to width and height.
 */
package com.soldara.ifapmobile.views.PdfViewer.view;

public enum FitMode {
    ORIGINAL,
    FIT_WIDTH,
    FIT_WIDTH_AND_HEIGHT
}
