/*
 * Models a geometry reply as three mutable strings: geometryId, code and message. It extends
 * BaseApiResponse typed on itself and implements DataRetriever and Cloneable but not Serializable.
 * It has no no-arg constructor, so every instance is built from all three values.
 */
package com.soldara.ifapmobile.models;

import com.soldara.ifapmobile.networking.BaseApiResponse;
import com.soldara.ifapmobile.util.DataRetriever;

public final class ResponseGeometry extends BaseApiResponse<ResponseGeometry> implements Cloneable,
        DataRetriever<ResponseGeometry> {

    private String geometryId;
    private String code;
    private String message;

    @Override
    public ResponseGeometry retrieveData() {
        // Builds a new instance from the three current strings, so setter calls on the copy leave
        // this object unchanged; BaseApiResponse state is not passed along.
        return new ResponseGeometry(geometryId, code, message);
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Declared to return Object, so callers cast the result back to ResponseGeometry.
        return super.clone();
    }

    public ResponseGeometry(String geometryId, String code, String message) {
        super();

        this.geometryId = geometryId;
        this.code = code;
        this.message = message;
    }

    public final String getGeometryId() {
        return this.geometryId;
    }

    public final void setGeometryId(String geometryId) {
        this.geometryId = geometryId;
    }

    public final String getCode() {
        return this.code;
    }

    public final void setCode(String code) {
        this.code = code;
    }

    public final String getMessage() {
        return this.message;
    }

    public final void setMessage(String message) {
        this.message = message;
    }
}
