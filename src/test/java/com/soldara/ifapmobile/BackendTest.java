package com.soldara.ifapmobile;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.After;
import org.junit.Before;

import java.util.function.BooleanSupplier;

import backend.IfapBackend;

/**
 * Base of the tests that talk to the backend stand-in: it runs on the port base_url names for the
 * length of each test.
 */
public abstract class BackendTest extends AppTest {
    protected IfapBackend backend;

    @Before
    public void startBackend() throws Exception {
        backend = IfapBackend.start("stubs/backend-data.json", IfapBackend.PORT);
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    /** Runs the main looper until the condition holds, while the network calls finish. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
