/*
 * Holds the name, comment, type and geometry of a shape as four strings fixed at construction and
 * exposed only through getters. The geometry stays an opaque string, since nothing here parses it.
 */
package com.soldara.ifapmobile.models;

import java.io.Serializable;

public final class RequestGeometry implements Serializable {
    private final String name;
    private final String comment;
    private final String type;
    private final String geometry;

    public RequestGeometry(String name, String comment, String type, String geometry) {
        this.name = name;
        this.comment = comment;
        this.type = type;
        this.geometry = geometry;
    }



    public final String getComment() {
        return comment;
    }

    public final String getGeometry() {
        return geometry;
    }

    public final String getName() {
        return name;
    }

    public final String getType() {
        return type;
    }
}
