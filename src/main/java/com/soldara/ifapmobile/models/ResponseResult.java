package com.soldara.ifapmobile.models;

import okhttp3.Response;

public interface ResponseResult {
    /**
     * Implementers return the Response linked to this result.
     */
    Response getResponse();
}
