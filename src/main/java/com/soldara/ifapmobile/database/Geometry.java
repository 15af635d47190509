/*
 * Holds one stored geometry: timestamp, name, comment, type and state strings plus a list of
 * coordinate points. Its id stays null until setId assigns it. Only the id and the state can
 * change after construction.
 */
package com.soldara.ifapmobile.database;

import java.io.Serializable;
import java.util.ArrayList;

import kotlin.jvm.internal.Intrinsics;

/**
 * Geometry database entity
 */
public final class Geometry implements Serializable {
    private String comment;
    /**
     * Integer rather than int so that null can mean no id has been assigned yet.
     */
    private Integer geometryId;
    private String name;
    private ArrayList<Coordinates> points;
    private String state;
    private String timestamp;
    private String type;

    /**
     * Each argument is checked, and a null one throws before any field is set. The list is stored
     * as given rather than copied, so later changes by the caller show up here.
     */
    public Geometry(String timestamp, String name, String state, String comment, String type, ArrayList<Coordinates> geometryPoints) {
        Intrinsics.checkNotNullParameter(timestamp, "timestamp");
        Intrinsics.checkNotNullParameter(name, "name");
        Intrinsics.checkNotNullParameter(state, "state");
        Intrinsics.checkNotNullParameter(comment, "comment");
        Intrinsics.checkNotNullParameter(type, "type");
        Intrinsics.checkNotNullParameter(geometryPoints, "geometryPoints");
        this.timestamp = "";
        this.name = "";
        this.comment = "";
        this.type = "";
        this.state = "";
        this.points = new ArrayList<>();
        this.timestamp = timestamp;
        this.name = name;
        this.comment = comment;
        this.type = type;
        this.state = state;
        this.points = geometryPoints;
    }

    public final Integer getId() {
        return this.geometryId;
    }

    public final void setId(Integer id) {
        this.geometryId = id;
    }

    public final String getTimestamp() {
        return this.timestamp;
    }

    public final String getName() {
        return this.name;
    }

    public final String getState() {
        return this.state;
    }

    public final void setState(String state) {
        Intrinsics.checkNotNullParameter(state, "<set-?>");
        this.state = state;
    }

    public final String getComment() {
        return this.comment;
    }

    public final String getType() {
        return this.type;
    }

    /**
     * Returns the stored list itself, so callers that modify it also modify this geometry.
     */
    public final ArrayList<Coordinates> getPoints() {
        return this.points;
    }
}
