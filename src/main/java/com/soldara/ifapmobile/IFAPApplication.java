/*
 * Sets up process-wide state when the Android process starts and exposes it through static fields.
 * onCreate must run before the Companion getters are used. It initializes TrustKit from the
 * network security configuration, reads the secret key name and server credentials from resources,
 * builds a memory-and-disk bitmap cache, starts analytics and registers a local receiver for
 * pinning reports. The user password, username, user type and client values are filled only by the
 * setters. The Companion getters for the key name, credentials and TrustKit throw
 * UninitializedPropertyAccessException while their field is null, but getInstance, getClientId and
 * getClientSecret return null instead.
 */
package com.soldara.ifapmobile;

import android.app.Application;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Environment;

import app.state.ImageCache;
import uk.co.senab.bitmapcache.BitmapLruCache;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.datatheorem.android.trustkit.TrustKit;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.ifap.mobile.R;
import com.soldara.ifapmobile.util.AppUtils;
import com.soldara.ifapmobile.util.PrefKeys;
import com.soldara.ifapmobile.networking.PinningFailureReportBroadcastReceiver;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import java.io.File;

public final class IFAPApplication extends Application {
    /**
     * Null until onCreate runs, and null again after onTerminate.
     */
    private static IFAPApplication instance;
    private static String password;
    private static String passwordNetwork;
    /**
     * Set in onCreate from a string resource and read through Companion.getSecretKeyName.
     */
    private static String secretKeyName;
    private static TrustKit trustKit;
    private static String username;
    private static String usernameNetwork;
    private static String userType;
    private static String clientId;
    private static String clientSecret;

    public IFAPApplication() {
    }

    /**
     * Built in onCreate, so getImageCache returns null before that.
     */
    private BitmapLruCache imageCache;

    public final BitmapLruCache getImageCache() {
        return imageCache;
    }

    private GoogleAnalytics analyticsTracker;
    public static final Companion companion = new Companion(null);

    public static final IFAPApplication getInstance() {
        return IFAPApplication.instance;
    }

    public static final String getPassword() {
        return IFAPApplication.password;
    }

    public static final String getPasswordNetwork() {
        return IFAPApplication.passwordNetwork;
    }

    public static final String getSecretKeyName() {
        return IFAPApplication.secretKeyName;
    }

    public static final String getUsername() {
        return IFAPApplication.username;
    }

    public static final String getUsernameNetwork() {
        return IFAPApplication.usernameNetwork;
    }

    public static final TrustKit getTrustKit() {
        return IFAPApplication.trustKit;
    }

    /**
     * The static setters accept null, while the Companion setters reject it with
     * checkNotNullParameter before calling them.
     */
    public static final void setPassword(String value) {
        IFAPApplication.password = value;
    }

    public static final void setPasswordNetwork(String value) {
        IFAPApplication.passwordNetwork = value;
    }

    public static final void setUserType(String value) {
        IFAPApplication.userType = value;
    }

    public static final void setUsername(String value) {
        IFAPApplication.username = value;
    }

    public static final void setUsernameNetwork(String value) {
        IFAPApplication.usernameNetwork = value;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned first, so from here on getInstance returns this object.
        instance = this;
        // Reads pinning rules from the app's network security configuration, and the checkNotNull
        // guard makes onCreate fail if no instance comes back.
        TrustKit kit = TrustKit.initializeWithNetworkSecurityConfiguration(this);
        Intrinsics.checkNotNullExpressionValue(kit, "initializeWithNetworkSecurityConfiguration(this)");
        trustKit = kit;
        String keyName = this.getString(R.string.secretKeyName);
        Intrinsics.checkNotNullExpressionValue(keyName, "getString(R.string.secretKeyName)");
        secretKeyName = keyName;
        // Both server credentials come from string resources named by PrefKeys, and checkNotNull
        // throws if either lookup gives null, so once onCreate completes both network fields start
        // out non-null.
        String networkPassword = AppUtils.Helper.getStringResource(PrefKeys.Companion.getServerPassword());
        Intrinsics.checkNotNull(networkPassword);
        passwordNetwork = networkPassword;
        String networkUsername = AppUtils.Helper.getStringResource(PrefKeys.Companion.getServerUsername());
        Intrinsics.checkNotNull(networkUsername);
        usernameNetwork = networkUsername;
        String storageState = Environment.getExternalStorageState();
        File cacheDirectory = null;
        // With mounted external storage the cache goes under its root, otherwise under the app's
        // files directory. Both paths end in /IFAPCache.
        if (Intrinsics.areEqual(Environment.MEDIA_MOUNTED, storageState)) {
            cacheDirectory = new File(Environment.getExternalStorageDirectory().toString() + "/IFAPCache");
        } else {
            cacheDirectory = new File(this.getFilesDir() + "/IFAPCache");
        }

        // mkdirs returns false when the directory already exists or cannot be made. The result is
        // ignored, so the disk cache gets the path either way.
        cacheDirectory.mkdirs();
        BitmapLruCache.Builder builder = new BitmapLruCache.Builder(this);
        // Both cache tiers are enabled: the memory tier is sized from the heap and the disk tier
        // uses the directory chosen above.
        builder.setMemoryCacheEnabled(true).setMemoryCacheMaxSizeUsingHeapSize();
        builder.setDiskCacheEnabled(true).setDiskCacheLocation(cacheDirectory);
        this.imageCache = builder.build();
        Context baseContext = this.getBaseContext();
        Intrinsics.checkNotNullExpressionValue(baseContext, "baseContext");
        // Passes both the Application and its base context, and nothing returned from the call is
        // kept here.
        ImageCache.Companion.getOrCreate(this, baseContext);
        this.analyticsTracker = GoogleAnalytics.getInstance(this);
        // Because it listens through LocalBroadcastManager, only broadcasts sent inside this
        // process with exactly this action string reach the receiver.
        PinningFailureReportBroadcastReceiver receiver = new PinningFailureReportBroadcastReceiver();
        IntentFilter reportFilter = new IntentFilter("com.datatheorem.android.trustkit.reporting.BackgroundReporter:REPORT_VALIDATION_EVENT");
        LocalBroadcastManager.getInstance(this.getApplicationContext()).registerReceiver(receiver, reportFilter);
    }

    @Override
    public void onTerminate() {
        // Once instance is cleared, getInstance returns null, which ImageItem.bindView rejects
        // through checkNotNull.
        instance = null;
        super.onTerminate();
    }

    /**
     * Reached through IFAPApplication.companion. Every getter here is synchronized on the single
     * Companion object, and the setters are not.
     */
    public static final class Companion {
        public final synchronized IFAPApplication getInstance() {
            return IFAPApplication.getInstance();
        }

        /**
         * Throws UninitializedPropertyAccessException naming mSecretKeyName until onCreate has
         * stored the key name. The other credential getters and getTrustKit follow the same
         * pattern.
         */
        public final synchronized String getSecretKeyName() {
            String value = IFAPApplication.getSecretKeyName();
            if (value == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mSecretKeyName");
            }

            return value;
        }

        public final synchronized String getPassword() {
            // The user password has no value until setPassword has been called, so calling this
            // earlier throws.
            String value = IFAPApplication.getPassword();
            if (value == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mPassword");
            }

            return value;
        }

        public final synchronized String getUsername() {
            String value = IFAPApplication.getUsername();
            if (value == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mUsername");
            }

            return value;
        }

        public final void setPassword(String password) {
            Intrinsics.checkNotNullParameter(password, "password");
            IFAPApplication.setPassword(password);
        }

        public final void setPasswordNetwork(String password) {
            Intrinsics.checkNotNullParameter(password, "password");
            IFAPApplication.setPasswordNetwork(password);
        }

        public final void setUsername(String username) {
            Intrinsics.checkNotNullParameter(username, "username");
            IFAPApplication.setUsername(username);
        }

        public final synchronized String getUsernameNetwork() {
            String value = IFAPApplication.getUsernameNetwork();
            if (value == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mUsernameNetwork");
            }

            return value;
        }

        public final synchronized String getPasswordNetwork() {
            String value = IFAPApplication.getPasswordNetwork();
            if (value == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mPasswordNetwork");
            }

            return value;
        }

        public final void setUserType(String userType) {
            Intrinsics.checkNotNullParameter(userType, "userType");
            IFAPApplication.setUserType(userType);
        }

        /**
         * Returns null when unset, because the client values have no uninitialized check.
         */
        public final synchronized String getClientId() {
            return IFAPApplication.clientId;
        }

        /**
         * Accepts null, unlike the Companion setters that check their argument.
         */
        public final void setClientId(String clientId) {
            IFAPApplication.clientId = clientId;
        }

        public final synchronized String getClientSecret() {
            return IFAPApplication.clientSecret;
        }

        public final void setClientSecret(String clientSecret) {
            IFAPApplication.clientSecret = clientSecret;
        }

        public final void setUsernameNetwork(String username) {
            Intrinsics.checkNotNullParameter(username, "username");
            IFAPApplication.setUsernameNetwork(username);
        }

        public final synchronized TrustKit getTrustKit() {
            TrustKit value = IFAPApplication.getTrustKit();
            if (value == null) {
                Intrinsics.throwUninitializedPropertyAccessException("trustKit");
            }

            return value;
        }

        private Companion() {
        }

        /**
         * The only public constructor. The marker argument is ignored, and the single instance is
         * the static companion field.
         */
        public Companion(DefaultConstructorMarker constructorMarker) {
            this();
        }
    }


}
