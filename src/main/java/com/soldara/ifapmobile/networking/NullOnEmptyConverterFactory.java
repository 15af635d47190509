/*
 * Wraps whichever response converter follows it so that a body whose declared length is exactly
 * zero becomes null instead of being parsed.
 */
package com.soldara.ifapmobile.networking;

import okhttp3.ResponseBody;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.Objects;

import retrofit2.Converter;
import retrofit2.Retrofit;

// Converter to map empty response body into null
public final class NullOnEmptyConverterFactory extends Converter.Factory {

    @Override
    public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
        Objects.requireNonNull(retrofit);
        Objects.requireNonNull(type);
        Objects.requireNonNull(annotations);
        // nextResponseBodyConverter skips this factory, so the delegate is the next registered
        // factory that handles the type.
        Converter<ResponseBody, Object> delegate = retrofit.nextResponseBodyConverter(this, type, annotations);
        // contentLength() returns -1 when the length is unknown, so such a body still goes to the
        // delegate.
        return body -> body.contentLength() == 0L ? null : delegate.convert(body);
    }
}
