/*
 * Mutable holder pairing a timestamp string with an id string, both set by the constructor and
 * replaceable through setters.
 */
package com.soldara.ifapmobile.models;

public final class ImageRequest {
    private String timestamp;
    private String id;

    public ImageRequest(String timestamp, String id) {
        this.timestamp = timestamp;
        this.id = id;
    }

    public final String getId() {
        return this.id;
    }

    public final void setId(String id) {
        this.id = id;
    }

    public final String getTimestamp() {
        return this.timestamp;
    }

    public final void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }
}
