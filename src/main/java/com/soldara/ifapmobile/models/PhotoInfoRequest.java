/*
 * Mutable holder for a single photoid string, set by the constructor or setter.
 */
package com.soldara.ifapmobile.models;

public final class PhotoInfoRequest {
    private String photoid;

    public PhotoInfoRequest(String photoid) {
        this.photoid = photoid;
    }

    public final String getPhotoid() {
        return this.photoid;
    }

    public final void setPhotoid(String photoid) {
        this.photoid = photoid;
    }
}
