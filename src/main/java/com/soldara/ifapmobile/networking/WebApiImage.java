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
import l.z.b.k_2;

/**
 * Same setup as WebApi, but against API_IMAGE_URL. NullOnEmptyConverterFactory is not registered,
 * so empty bodies go straight to the other converters.
 */
public final class WebApiImage {
    public static final WebApiImage INSTANCE = new WebApiImage();

    private WebApiImage() {}

    /**
     * A new client and Retrofit instance are built on every call.
     */
    public final NetworkService createNetworkService() {
        String username = IFAPApplication.Companion.getUsernameNetwork();
        String password = IFAPApplication.Companion.getPasswordNetwork();
        String host;
        try {
            // Pinning is looked up for the image host, which may differ from the API host.
            host = new URL(IFAPApiKt.getAPI_IMAGE_URL()).getHost();
        } catch (MalformedURLException e) {
            e.printStackTrace();
            host = "";
        }
        HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor();
        loggingInterceptor.b(HttpLoggingInterceptor.Level.BASIC);
        TrustKit trustKit = IFAPApplication.Companion.getTrustKit();

        OkHttpClient.Builder httpClient = new OkHttpClient.Builder().d(10L, TimeUnit.SECONDS)
                .sslSocketFactory(trustKit.getSSLSocketFactory(host), trustKit.getTrustManager(host))
                .a(loggingInterceptor);

        // Uses the same Basic credentials as WebApi.
        String headerAuthorizationString = Credentials.basic(username, password);

        Retrofit.Builder builder = new Retrofit.Builder()
                .baseUrl(IFAPApiKt.getAPI_IMAGE_URL())
                .addConverterFactory(k_2.a())
                .addConverterFactory(l.z.a.a.a())
                .addCallAdapterFactory(d.e.b.a.a.a.a.a_4.a());

        AuthenticationInterceptor authenticationInterceptor = new AuthenticationInterceptor(headerAuthorizationString);

        //This block avoids some other authentication interceptors to be added as well
        Retrofit retrofit;
        if (!httpClient.G().contains(authenticationInterceptor)) {
            httpClient.a(authenticationInterceptor);
            builder.g(httpClient.build());
            retrofit = builder.build();
        } else {
            retrofit = builder.build();
        }

        return retrofit.create(NetworkService.class);
    }
}
