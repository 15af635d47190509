package com.soldara.ifapmobile.models;

import i.i0;

public interface ResponseResult {
    /**
     * Implementers return the i0 linked to this result.
     */
    i0 getResponse();
}
