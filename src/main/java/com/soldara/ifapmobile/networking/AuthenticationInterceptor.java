/*
 * Rewrites each outgoing request with a fixed credential header, a content type read from app
 * resources and a keep-alive header, then sends it and retries once if the first attempt times out
 * on the socket.
 */
package com.soldara.ifapmobile.networking;

import com.soldara.ifapmobile.util.AppUtils;
import com.soldara.ifapmobile.util.PrefKeys;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.Objects;

// Adds the authorization, content type and keep-alive headers to every request
public final class AuthenticationInterceptor implements Interceptor {

    /**
     * This holds the full Authorization header value. It is null-checked only when a request is
     * intercepted, so a null token fails there and not in the constructor.
     */
    private final String authToken;

    public AuthenticationInterceptor(String authToken) {
        this.authToken = authToken;
    }

    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        Request request = chain.request();
        Request.Builder requestBuilder = request.newBuilder();
        // header() replaces any value already set under the same name instead of adding a second
        // header.
        requestBuilder.header("Authorization", Objects.requireNonNull(authToken));
        requestBuilder.header("Content-Type",
                Objects.requireNonNull(AppUtils.Helper.getStringResource(PrefKeys.Companion.getContentType())));
        requestBuilder.header("Connection", "Keep-Alive");
        Request newRequest = requestBuilder.build();
        // Only a SocketTimeoutException from the first attempt is caught; a timeout on the retry,
        // or any other IOException, goes to the caller.
        try {
            return chain.proceed(newRequest);
        } catch (SocketTimeoutException ste) {
            ste.printStackTrace();
            // The retry carries the same headers as the first try.
            return chain.proceed(newRequest);
        }
    }
}
