/*
 * Carries one photo's display data: an int photoImage, imageSrc, and scope and status as plain
 * strings rather than the ImageScope or ImageState enums, plus a LocalDate.
 */
package com.soldara.ifapmobile.models;

import java.time.LocalDate;

import java.io.Serializable;

/**
 * Immutable after construction. Being Serializable, it also serializes photoDate, a
 * java.time.LocalDate.
 */
public final class PhotosData implements Serializable {

    private final int photoImage;

    private final String imageSrc;

    private final String scope;

    private final LocalDate photoDate;

    private final String status;

    /**
     * The parameter order differs from the field order, with status before photoDate, and both
     * scope and status are Strings, so callers must take care not to swap them.
     */
    public PhotosData(int photoImage, String imageSrc, String scope, String status, LocalDate photoDate) {
        this.photoImage = photoImage;
        this.imageSrc = imageSrc;
        this.scope = scope;
        this.status = status;
        this.photoDate = photoDate;
    }

    public final LocalDate getPhotoDate() {
        return photoDate;
    }

    public final String getStatus() {
        return status;
    }

    public final String getImageSrc() {
        return imageSrc;
    }

    public final int getPhotoImage() {
        return photoImage;
    }

    public final String getScope() {
        return scope;
    }
}
