/*
 * Wraps a payload of type T with an int status, an optional message, an optional Integer errorType
 * and an untyped miscInfo. Each constructor sets status plus its own subset of fields and leaves
 * the rest null. The nested Companion, reached through the static companion field, builds loading,
 * success and error instances with status 91, 90 or 92. equals and hashCode both use status,
 * message, data and errorType and ignore miscInfo.
 */
package com.soldara.ifapmobile.models;

import kotlin.jvm.internal.Intrinsics;

/**
 * A generic class that describes a data with a status
 */
public final class GenericResponse<T> {

    //region Variables

    private int status;
    private String message;
    private T data;

    private Object miscInfo;

    /**
     * Boxed so that null can stand for no error type; equals compares it with Intrinsics.areEqual,
     * which treats two nulls as equal.
     */
    private Integer errorType;

    //endregion

    //region Constructors

    public GenericResponse(int status, Integer errorType) {
        this.status = status;
        this.errorType = errorType;
    }

    /**
     * The only constructor that sets miscInfo; message, data and errorType stay null.
     */
    public GenericResponse(int status, Object miscInfo) {
        this.status = status;
        this.miscInfo = miscInfo;
    }

    public GenericResponse(int status, String message, Integer errorType) {
        this.status = status;
        this.message = message;
        this.errorType = errorType;
    }

    public GenericResponse(int status, String message, T data) {
        this.status = status;
        this.message = message;
        this.data = data;
    }

    //endregion

    //region Getters & Setters

    public final int getStatus() {
        return status;
    }

    public final void setStatus(int status) {
        this.status = status;
    }

    public final String getMessage() {
        return message;
    }

    public final void setMessage(String message) {
        this.message = message;
    }

    public final T getData() {
        return data;
    }

    public final void setData(T data) {
        this.data = data;
    }

    public final Integer getErrorType() {
        return errorType;
    }

    public final void setErrorType(Integer errorType) {
        this.errorType = errorType;
    }

    public final Object getMiscInfo() {
        return miscInfo;
    }

    public final void setMiscInfo(Object miscInfo) {
        this.miscInfo = miscInfo;
    }

    //endregion

    @Override
    public boolean equals(Object o) {

        /*
        And if the objects don't have all the same attributes values, it will classify the data as different one
         */

        boolean result = true;

        if (this == o) return true;

        // The class is final, so requiring the exact GenericResponse class matches any other
        // instance and rejects null or other types.
        if (o == null || !Intrinsics.areEqual(GenericResponse.class, o.getClass())) return false;

        GenericResponse<?> resource = (GenericResponse<?>) o;

        if (this.status != resource.status) return false;
        if (!Intrinsics.areEqual(this.errorType, resource.errorType)) return false;
        // result becomes true when the messages differ: "a" against "b" gives true and returns
        // false, while null against null gives false and moves on to data.
        result = (this.message != null) ? !Intrinsics.areEqual(this.message, resource.message) : resource.message != null;

        if (result) return false;
        // Here result means the opposite of the message check, true when the data values match,
        // with two nulls counted as equal.
        result = (this.data != null) ? Intrinsics.areEqual(this.data, resource.data) : resource.data == null;

        return result;
    }

    @Override
    public int hashCode() {
        // Hashes the same four fields equals compares, so equal objects get equal hashes and a
        // change to miscInfo alters neither.
        return java.util.Objects.hash(status, message, data, errorType);
    }

    @Override
    public String toString() {
        // errorType and miscInfo are left out of the text, and the label reads Resource rather
        // than the class name.
        return "Resource{" +
                "status=" + status +
                ", message='" + message + '\'' +
                ", data=" + data +
                '}';
    }

    /**
     * Holds the static-style factories, reached as GenericResponse.companion.success(x). Each one
     * fixes status to one of the constants below.
     */
    @SuppressWarnings("unused")//T is used in the static constructors
    public static final class Companion {

        public final <T> GenericResponse<T> loading(T data) {
            return new GenericResponse<>(LOADING, null, data);
        }

        public final <T> GenericResponse<T> success(T data) {
            // For example, success("ok") yields status 90, message null and data "ok", and two
            // such results are equal.
            return new GenericResponse<>(SUCCESS, null, data);
        }

        public final <T> GenericResponse<T> error(Integer errorType) {
            // errorType is an Integer, so the (int, Integer) constructor is picked over the (int,
            // Object) one, which leaves message, data and miscInfo null.
            return new GenericResponse<>(ERROR, errorType);
        }

        public final <T> GenericResponse<T> error(String msg, Integer errorType) {
            // Sets status 92 with the given message and errorType, leaving data null.
            return new GenericResponse<>(ERROR, msg, errorType);
        }

        /**
         * Private constructor, so the companion field is the only instance.
         */
        private Companion() {
        }
    }

    public static final Companion companion = new Companion();
    public static final int LOADING = 91;
    public static final int SUCCESS = 90;
    public static final int ERROR = 92;
}
