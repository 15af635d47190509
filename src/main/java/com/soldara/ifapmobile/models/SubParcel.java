/*
 * Holds one sub-parcel as a sequential string, a className, a float area, a type and a geometry
 * string, all fixed at construction and exposed only through getters. Serializable, so instances
 * can travel whole between components that accept serialized extras.
 */
package com.soldara.ifapmobile.models;

import java.io.Serializable;

public final class SubParcel implements Serializable {
    private final String sequential;
    private final String className;
    /**
     * A float keeps about seven significant decimal digits, so large areas lose precision in their
     * fractional part.
     */
    private final float area;
    private final String type;
    private final String geometry;

    public SubParcel(String sequential, String className, float area, String type, String geometry) {
        this.sequential = sequential;
        this.className = className;
        this.area = area;
        this.type = type;
        this.geometry = geometry;
    }



    public final float getArea() {
        return area;
    }

    public final String getClassName() {
        return className;
    }

    public final String getGeometry() {
        return geometry;
    }

    public final String getSequential() {
        return sequential;
    }

    public final String getType() {
        return type;
    }
}
