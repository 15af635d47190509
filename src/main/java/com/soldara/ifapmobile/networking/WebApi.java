/*
 * Builds a NetworkService for the main API base URL. Each call creates a fresh OkHttpClient that
 * pins TLS for the URL's host through TrustKit, logs request and response lines, and adds Basic
 * credentials taken from the application companion. It also builds a Retrofit instance with a
 * null-on-empty, scalars and Gson converter chain and a coroutine call adapter. Nothing is cached,
 * so credentials are read again on each call.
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

public final class WebApi {
    public static final WebApi INSTANCE = new WebApi();

    private WebApi() {}

    public final NetworkService createNetworkService() {
        String username = IFAPApplication.companion.getUsernameNetwork();
        String password = IFAPApplication.companion.getPasswordNetwork();
        String host;
        try {
            // TrustKit looks up its pinning policy by hostname, so only the host part of the base
            // URL is passed. If the URL cannot be parsed, the host falls back to an empty string.
            host = new URL(IFAPApiKt.getAPI_BASE_URL()).getHost();
        } catch (MalformedURLException e) {
            e.printStackTrace();
            host = "";
        }
        HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor();
        loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BASIC);
        TrustKit trustKit = IFAPApplication.companion.getTrustKit();
        // Only the connect timeout is set here; read and write timeouts keep OkHttp's defaults.
        OkHttpClient.Builder httpClient = new OkHttpClient.Builder().connectTimeout(10L, TimeUnit.SECONDS)
                .sslSocketFactory(trustKit.getSSLSocketFactory(host), trustKit.getTrustManager(host))
                .addInterceptor(loggingInterceptor);

        // This produces "Basic " followed by base64 of username:password, fixed for the life of
        // this client.
        String headerAuthorizationString = Credentials.basic(username, password);

        // Retrofit asks factories in the order they were added. The null-on-empty wrapper comes
        // first, String and primitive types are handled by scalars, and everything else goes to
        // Gson.
        Retrofit.Builder builder = new Retrofit.Builder()
                .baseUrl(IFAPApiKt.getAPI_BASE_URL())
                .addConverterFactory(new NullOnEmptyConverterFactory())
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(CoroutineCallAdapterFactory.Companion.create());

        AuthenticationInterceptor authenticationInterceptor = new AuthenticationInterceptor(headerAuthorizationString);

        //This block avoids some other authentication interceptors to be added as well
        Retrofit retrofit;
        // Application interceptors run in the order they are added, so the logging interceptor
        // sees each request before the authentication headers are set. Only this branch attaches
        // the configured client to the builder.
        if (!httpClient.interceptors().contains(authenticationInterceptor)) {
            httpClient.addInterceptor(authenticationInterceptor);
            builder.client(httpClient.build());
            retrofit = builder.build();
        } else {
            retrofit = builder.build();
        }

        // This returns a dynamic proxy whose calls are built against this Retrofit's base URL and
        // client.
        return retrofit.create(NetworkService.class);
    }
}
