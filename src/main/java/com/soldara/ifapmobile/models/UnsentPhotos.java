/*
 * Holds two ints, photoImage and statusImage, and a statusText string, all fixed at construction
 * and exposed only through getters, so an instance never changes.
 */
package com.soldara.ifapmobile.models;

public final class UnsentPhotos {

    private final int photoImage;
    private final int statusImage;
    private final String statusText;

    public UnsentPhotos(int photoImage, int statusImage, String statusText) {
        this.photoImage = photoImage;
        this.statusImage = statusImage;
        this.statusText = statusText;
    }

    public final int getPhotoImage() {
        return photoImage;
    }

    public final int getStatusImage() {
        return statusImage;
    }

    public final String getStatusText() {
        return statusText;
    }
}
