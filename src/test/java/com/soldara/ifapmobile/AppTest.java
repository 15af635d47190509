package com.soldara.ifapmobile;

import com.datatheorem.android.trustkit.TrustKit;
import com.datatheorem.android.trustkit.pinning.TrustManagerBuilder;

import org.junit.After;

import java.lang.reflect.Field;

/**
 * Base of the app's Robolectric tests. Each test starts a new IFAPApplication in the same class
 * loader, and TrustKit may be initialised once per process (as on a device), so its state is
 * cleared after every test.
 */
public abstract class AppTest {
    @After
    public void clearTrustKit() throws Exception {
        clear(TrustKit.class, "trustKitInstance");
        clear(TrustManagerBuilder.class, "baselineTrustManager");
    }

    private static void clear(Class<?> owner, String name) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }
}
