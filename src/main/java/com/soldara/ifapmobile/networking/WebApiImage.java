/*
 * Builds a NetworkService that points at the image base URL. Its construction mirrors the main API
 * builder: TrustKit pinning for that URL's host, basic logging, a 10-second connect timeout and
 * Basic credentials from the application companion. The converter chain holds only scalars and
 * Gson, so an empty response body is passed straight to those converters and is not turned into
 * null. A new client and Retrofit instance are created on every call.
 */
package com.soldara.ifapmobile.networking;

import com.datatheorem.android.trustkit.TrustKit;
import com.soldara.ifapmobile.IFAPApplication;

import okhttp3.Credentials;
import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import retrofit2.Retrofit;
import retrofit2.converter.scalars.ScalarsConverterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import com.jakewharton.retrofit2.adapter.kotlin.coroutines.CoroutineCallAdapterFactory;

public final class WebApiImage {
    public static final WebApiImage INSTANCE = new WebApiImage();

    private WebApiImage() {}

    public final NetworkService createNetworkService() {
        String username = IFAPApplication.companion.getUsernameNetwork();
        String password = IFAPApplication.companion.getPasswordNetwork();
        String host;
        try {
            // The host is taken from the image URL, so pinning applies to that server. A malformed
            // URL leaves an empty host.
            host = new URL(IFAPApiKt.getAPI_IMAGE_URL()).getHost();
        } catch (MalformedURLException e) {
            e.printStackTrace();
            host = "";
        }
        HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor();
        loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BASIC);
        TrustKit trustKit = IFAPApplication.companion.getTrustKit();

        OkHttpClient.Builder httpClient = new OkHttpClient.Builder().connectTimeout(10L, TimeUnit.SECONDS)
                .sslSocketFactory(trustKit.getSSLSocketFactory(host), trustKit.getTrustManager(host))
                .addInterceptor(loggingInterceptor);

        // The credential header is computed once here and stays fixed for the returned service.
        String headerAuthorizationString = Credentials.basic(username, password);

        // Scalars is consulted before Gson, so String responses such as the PDF endpoint are read
        // as raw text.
        Retrofit.Builder builder = new Retrofit.Builder()
                .baseUrl(IFAPApiKt.getAPI_IMAGE_URL())
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(CoroutineCallAdapterFactory.Companion.create());

        AuthenticationInterceptor authenticationInterceptor = new AuthenticationInterceptor(headerAuthorizationString);

        //This block avoids some other authentication interceptors to be added as well
        Retrofit retrofit;
        // The authentication interceptor follows logging, so BASIC logging sees each request
        // before the auth headers are added. The configured client is attached only in this
        // branch.
        if (!httpClient.interceptors().contains(authenticationInterceptor)) {
            httpClient.addInterceptor(authenticationInterceptor);
            builder.client(httpClient.build());
            retrofit = builder.build();
        } else {
            retrofit = builder.build();
        }

        // Every endpoint of the shared interface resolves against the image base URL here.
        return retrofit.create(NetworkService.class);
    }
}
