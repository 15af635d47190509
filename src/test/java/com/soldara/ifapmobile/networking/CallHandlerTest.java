/*
 * Each test observes the LiveData of one IFAPApi login call and checks its first two states, or
 * checks a request header sent through an OkHttp client. No backend is started in the first test,
 * and the login is expected to report error type 12000. The second starts the backend and expects
 * the answer to these credentials to arrive as error type 401. The third uses a local HttpServer
 * instead of the app's API.
 */
package com.soldara.ifapmobile.networking;

import static org.junit.Assert.assertEquals;
import androidx.lifecycle.LiveData;

import com.soldara.ifapmobile.AppTest;
import com.soldara.ifapmobile.models.GenericResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import backend.IfapBackend;

/** The states a network call's LiveData goes through: 91 loading, then 90 or 92 with the error. */
@RunWith(RobolectricTestRunner.class)
public class CallHandlerTest extends AppTest {
    private static List<GenericResponse<?>> states(LiveData<? extends GenericResponse<?>> call) throws InterruptedException {
        List<GenericResponse<?>> states = new ArrayList<>();
        // Records every state the LiveData emits; the observer stays registered for the rest of
        // the test.
        call.observeForever(states::add);
        // The list is returned once waitFor returns for the condition of at least two states, the
        // loading state and the outcome.
        waitFor(() -> states.size() >= 2);
        return states;
    }

    @Test
    public void aFailureBeforeAnyAnswerIsError12000() throws Exception {
        List<GenericResponse<?>> states = states(IFAPApi.INSTANCE.login("ana", "segredo"));

        assertEquals(91, states.get(0).getStatus());
        assertEquals(92, states.get(1).getStatus());
        assertEquals(Integer.valueOf(12000), states.get(1).getErrorType());
    }

    @Test
    public void anHttpErrorKeepsItsStatusCode() throws Exception {
        IfapBackend backend = IfapBackend.start("stubs/backend-data.json", IfapBackend.PORT);
        try {
            List<GenericResponse<?>> states = states(IFAPApi.INSTANCE.login("ana", "errada"));

            assertEquals(92, states.get(1).getStatus());
            assertEquals(Integer.valueOf(401), states.get(1).getErrorType());
        } finally {
            backend.stop();
        }
    }

    @Test
    public void aRequestRetriedAfterATimeoutKeepsItsCredentials() throws Exception {
        List<String> authorizations = new CopyOnWriteArrayList<>();
        // Port 0 picks a free loopback port, which is read back below to build the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            authorizations.add(exchange.getRequestHeaders().getFirst("Authorization"));
            // Only the first request is held for 1.5 s, past the client's 500 ms read timeout, so
            // the test expects a second request that is answered with 200.
            if (authorizations.size() == 1) {
                try {
                    Thread.sleep(1500);
                } catch (InterruptedException ignored) {
                }
            }
            exchange.sendResponseHeaders(authorizations.size() == 1 ? 500 : 200, -1);
            exchange.close();
        });
        server.start();
        try {
            OkHttpClient client = new OkHttpClient.Builder().readTimeout(500, TimeUnit.MILLISECONDS)
                    .addInterceptor(new AuthenticationInterceptor("Basic YTpi")).build();
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/messages/";
            assertEquals(200, client.newCall(new Request.Builder().url(url).build()).execute().code());
            // Both requests, the one that timed out and the one that followed it, must have
            // carried the same Authorization header.
            assertEquals(List.of("Basic YTpi", "Basic YTpi"), authorizations);
        } finally {
            server.stop(0);
        }
    }
}
