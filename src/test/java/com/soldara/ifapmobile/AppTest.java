package com.soldara.ifapmobile;

import com.datatheorem.android.trustkit.TrustKit;
import com.datatheorem.android.trustkit.pinning.TrustManagerBuilder;
import androidx.lifecycle.ViewModelProvider;

import com.soldara.ifapmobile.database.AppDatabase;
import com.soldara.ifapmobile.database.ImageRecord;
import com.soldara.ifapmobile.viewmodel.ImageViewModel;

import app.state.SearchFilter;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import device.AndroidKeyStore;
import device.BackCamera;
import device.FingerprintReader;

/**
 * Base of the app's Robolectric tests: the device has 4 GB of storage, half of it free, mounted shared
 * storage, a compass (magnetic-field sensor and accelerometer), a back camera, and an empty
 * key store (the stand-in in stubs/device); its fingerprint reader is stubs/device's shadow. Each test
 * starts a new IFAPApplication in the same class
 * loader and a new data directory, while TrustKit may be initialised once per process (as on a
 * device) and the database, the view-model factory and the calendar filter live once per process, so they are
 * cleared after every test.
 */
public abstract class AppTest {
    @Before
    public void device() {
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1_000_000, 500_000, 500_000);
        // shared storage is mounted, with its public folders (Download, ...) in it, as on a phone
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setExternalStorageDirectory(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getParentFile().toPath());
        // a compass: the magnetic-field sensor and the accelerometer the camera needs
        ShadowSensorManager sensors = shadowOf(RuntimeEnvironment.getApplication().getSystemService(SensorManager.class));
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        BackCamera.install(RuntimeEnvironment.getApplication());
        AndroidKeyStore.install();
        FingerprintReader.reset();
        closeDatabase(); // background work of the test before may have opened it again
    }

    @After
    public void clearProcessState() throws Exception {
        clear(TrustKit.class, "trustKitInstance");
        clear(TrustManagerBuilder.class, "baselineTrustManager");
        clear(ViewModelProvider.AndroidViewModelFactory.class, "sInstance"); // holds the first Application
        SearchFilter.setInstance(null);
        closeDatabase();
    }

    private static void closeDatabase() {
        AppDatabase database = AppDatabase.companion.getInstance();
        if (database != null) {
            database.close();
            AppDatabase.companion.setInstance(null);
        }
    }

    private static void clear(Class<?> owner, String name) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The photos in Room as the app's view model lists them, kept current for the rest of the test. */
    protected static AtomicReference<List<ImageRecord>> storedPhotos() {
        AtomicReference<List<ImageRecord>> records = new AtomicReference<>(Collections.emptyList());
        new ImageViewModel(RuntimeEnvironment.getApplication()).getImages().observeForever(records::set);
        return records;
    }

    /** A plain JPEG in the app's Pictures folder, taken daysAgo days ago at that hour (HHmmss), stored in Room. */
    protected static void photo(int daysAgo, String hour, String state, int scope, int serverId) throws IOException {
        String day = LocalDate.now().minusDays(daysAgo).format(DateTimeFormatter.BASIC_ISO_DATE);
        File file = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(Environment.DIRECTORY_PICTURES), "JPEG_" + day + hour + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        new ImageViewModel(RuntimeEnvironment.getApplication())
                .insertImage(new ImageRecord(day + "_" + hour, file.getPath(), state, scope, "", "", serverId));
    }

    /** The person allows these permissions; allowing the precise location gives the approximate one too, as the phone does. */
    protected static void allow(String... permissions) {
        ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
        application.grantPermissions(permissions);
        if (Arrays.asList(permissions).contains(Manifest.permission.ACCESS_FINE_LOCATION)) {
            application.grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        }
    }

    /** The phone's GPS, switched on, reports this fix. */
    protected static void fix(double latitude, double longitude, float accuracy) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        LocationManager manager = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(manager).simulateLocation(location);
    }

    /**
     * The compass reports this accuracy (SensorManager.SENSOR_STATUS_...), then readings of the phone
     * held upright with its camera towards the north, as many as the app's smoothing needs to settle.
     */
    protected static void compass(int accuracy) {
        SensorManager manager = RuntimeEnvironment.getApplication().getSystemService(SensorManager.class);
        Sensor magnetometer = manager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        Sensor accelerometer = manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        for (SensorEventListener listener : shadowOf(manager).getListeners()) {
            listener.onAccuracyChanged(magnetometer, accuracy);
        }
        for (int i = 0; i < 200; i++) {
            shadowOf(manager).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer,
                    new float[] {0f, 9.81f, 0f}).setAccuracy(accuracy).build(), accelerometer);
            shadowOf(manager).sendSensorEventToListeners(SensorEventBuilder.newBuilder(magnetometer,
                    new float[] {0f, -40f, -20f}).setAccuracy(accuracy).build(), magnetometer);
        }
    }

    /** Runs the main looper until the condition holds, while background work (network, database) finishes. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
        }
    }
}
