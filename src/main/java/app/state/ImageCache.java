/*
 * Loads a map from cache keys to timestamp strings out of the user-data shared preferences and
 * answers lookups against it, alongside the application's bitmap cache. The map is stored as JSON
 * under "keyTimestampMap" and is read once, when the single instance is built. That instance lives
 * in a static field and is normally obtained through Companion.getOrCreate, which builds it on
 * first use.
 */
package app.state;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ifap.mobile.R;
import com.soldara.ifapmobile.IFAPApplication;
import uk.co.senab.bitmapcache.BitmapLruCache;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;

public final class ImageCache {
    /**
     * Null until getOrCreate or either setInstance stores an instance.
     */
    private static volatile ImageCache instance;

    private final Context context;
    private final BitmapLruCache cacheStore;
    private ArrayList<String> keyList;
    /**
     * Filled from preferences at construction; set to an empty map when nothing was stored.
     */
    private HashMap<String, String> timestampMap;

    private ImageCache(@NotNull IFAPApplication application, @NotNull Context context) {
        this.context = context;
        this.cacheStore = application.getImageCache();
        // Gson returns null when the preference is absent, so the null checks below must run after
        // this call; without them, containsKey and getTimestamp would throw on first use.
        this.loadTimestamps();
        ArrayList<String> keyList = this.keyList;
        if (keyList == null) {
            keyList = new ArrayList<>();
            this.keyList = keyList;
        }

        HashMap<String, String> timestampMap = this.timestampMap;

        if (timestampMap == null) {
            timestampMap = new HashMap<>();
            this.timestampMap = timestampMap;
        } else {
            Log.d("IMAGECACHE", "Timestamp in array " + timestampMap.size());
        }
    }

    private final void loadTimestamps() {
        // Mode 0 is Context.MODE_PRIVATE.
        SharedPreferences prefs = this.context.getSharedPreferences(
                this.context.getString(R.string.USER_DATA_SHARED_PREFS), 0
        );
        Gson gson = new Gson();
        // The TypeToken subclass keeps the generic HashMap<String, String> type, so Gson builds
        // the map with String keys and values.
        Type type = (new ImageCache.TimestampMapType()).getType();
        this.timestampMap = (HashMap) gson.fromJson(prefs
                .getString("keyTimestampMap", null), type);
    }

    public final boolean containsKey(@NotNull String key) {
        // A key mapped to a null value counts as absent here.
        return this.timestampMap.get(key) != null;
    }

    @NotNull
    public final String getTimestamp(@NotNull String key) {
        Object value = this.timestampMap.get(key);

        return (String) value;
    }

    public static final class TimestampMapType extends TypeToken<HashMap<String, String>> {
        TimestampMapType() {
        }
    }

    public static final class Companion {
        private Companion() {
        }

        @Nullable
        public final ImageCache getInstance() {
            return instance;
        }

        @NotNull
        public final ImageCache getOrCreate(@NotNull IFAPApplication application, @NotNull Context context) {

            // Only the first call's arguments are used; later calls return the existing instance
            // unchanged.
            if (ImageCache.getInstance() == null) {
                // Using the application context keeps the long-lived instance from holding the
                // caller's context.
                Context appContext = context.getApplicationContext();
                ImageCache.setInstance(new ImageCache(application, appContext));
            }

            return ImageCache.getInstance();
        }

        public final void setInstance(@Nullable ImageCache imageCache) {
            instance = imageCache;
        }
    }

    public static final ImageCache.Companion Companion = new ImageCache.Companion();

    public static final ImageCache getInstance() {
        return instance;
    }

    public static final void setInstance(ImageCache imageCache) {
        instance = imageCache;
    }
}
