/*
 * Drives the camera screen under Robolectric with native graphics. openCamera starts
 * CameraActivity for sub-parcel P-101-1. Each test then feeds it permission answers, compass
 * accuracy and location fixes through the inherited helpers. answerPermissions replays the last
 * permission request the activity made, pausing and resuming the activity around the result, so
 * openCamera must run first because both helpers share the camera controller. The tests check the
 * BackCamera preview state, the stored picture's EXIF tags and its ImageRecord, the calibration
 * dialog and the permission-denied layout.
 */
package com.soldara.ifapmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.SensorManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.exifinterface.media.ExifInterface;

import com.ifap.mobile.R;
import com.soldara.ifapmobile.activities.CameraActivity;
import com.soldara.ifapmobile.activities.TabActivity;
import com.soldara.ifapmobile.database.ImageRecord;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import device.BackCamera;

/** The camera screen for sub-parcel P-101-1, as the explorations map opens it (ExplorationsTest). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraTest extends BackendTest {
    /**
     * Set by openCamera and read by answerPermissions, which needs the controller to pause and
     * resume the activity around a permission answer.
     */
    private ActivityController<CameraActivity> camera;

    /**
     * setup() takes the activity through create, start and resume; the numberIdPhoto extra carries
     * the sub-parcel number that the first test later finds as the record's relation item number.
     */
    private CameraActivity openCamera() {
        camera = Robolectric.buildActivity(CameraActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), CameraActivity.class).putExtra("numberIdPhoto", "P-101-1")).setup();
        idle();
        return camera.get();
    }

    /** The system's permission dialog comes over the screen; the person allows these and refuses the rest. */
    private void answerPermissions(String... allowed) {
        // Read before pausing; the request code and permission list are echoed back unchanged, so
        // the activity receives the same requestCode it asked with.
        ShadowActivity.PermissionsRequest request = shadowOf(camera.get()).getLastRequestedPermission();
        // Pausing mirrors the system dialog covering the activity, and the resume afterwards gives
        // it the onResume it gets when that dialog closes.
        camera.pause();
        // The allowed permissions are granted before the result is delivered, so a permission
        // check made while handling the result already sees them.
        allow(allowed);
        // Each result lines up with the requested permission at the same index; for a request of
        // [location, camera] with only CAMERA allowed this gives [DENIED, GRANTED], and with no
        // arguments every entry is DENIED.
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            results[i] = Arrays.asList(allowed).contains(request.requestedPermissions[i])
                    ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        camera.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        camera.resume();
        idle();
    }

    /**
     * Waits in real time so background threads can progress, then moves the main looper's clock
     * forward by the same span so delayed main-thread work due in it runs too.
     */
    private static void sleep(int millis) throws InterruptedException {
        Thread.sleep(millis);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * The full path: both permissions, a high-accuracy compass and a 10 m fix let the preview
     * start, and a picture taken with the Parcelário scope closes the screen.
     */
    @Test
    public void aPhotoForTheParcelIsStoredWithItsPlaceAndShownAmongTheUnsentPhotos() throws Exception {
        TabActivity tabs = open(TabActivity.class, loggedIn());
        CameraActivity screen = openCamera();
        answerPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA);
        compass(SensorManager.SENSOR_STATUS_ACCURACY_HIGH);
        fix(38.7215, -9.138, 10f);
        idle();
        // The shutter is pressed only once the preview runs, and the scope is picked before it so
        // the gallery row checked at the end shows Parcelário.
        waitFor(BackCamera::isPreviewing);
        screen.findViewById(R.id.edit_scope).performClick();
        screen.findViewById(R.id.radio_scope_parcelario).performClick();
        screen.findViewById(R.id.picture).performClick();
        waitFor(screen::isFinishing);
        assertTrue(screen.isFinishing());

        // Exactly one file is expected; its EXIF must carry the fix within 1e-4 degrees and a
        // magnetic ('M') image direction with a non-negative bearing.
        File[] pictures = RuntimeEnvironment.getApplication().getExternalFilesDir(Environment.DIRECTORY_PICTURES).listFiles();
        assertEquals(1, pictures.length);
        ExifInterface exif = new ExifInterface(pictures[0].getPath());
        assertEquals(38.7215, exif.getLatLong()[0], 1e-4);
        assertEquals(-9.138, exif.getLatLong()[1], 1e-4);
        assertEquals("M", exif.getAttribute(ExifInterface.TAG_GPS_IMG_DIRECTION_REF));
        assertTrue(exif.getAttributeDouble(ExifInterface.TAG_GPS_IMG_DIRECTION, -1) >= 0);

        // storedPhotos gives a reference that each wait re-reads, so the list is polled until a
        // record has been written.
        AtomicReference<List<ImageRecord>> records = storedPhotos();
        waitFor(() -> !records.get().isEmpty());
        ImageRecord record = records.get().get(0);
        assertEquals(pictures[0].getPath(), record.getImageSrc());
        assertEquals("Stateless", record.getState());
        assertEquals("P-101-1", record.getRelationItemNumber());
        // The checksum is the file's MD5 as 32 lower-case hex digits; %032x keeps leading zeros,
        // so a digest starting 0x0a prints as '0a…' and not 'a…'.
        String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(Files.readAllBytes(pictures[0].toPath()))));
        assertEquals(md5, record.getChecksum());

        assertEquals(1, tabs.viewPager.getCurrentItem()); // the app turns to the gallery tab
        // The gallery row appears asynchronously; once visible, its labels must read the
        // Portuguese texts for the Parcelário scope with parcels.
        waitFor(() -> tabs.findViewById(R.id.one_photo_layout).getVisibility() == View.VISIBLE);
        assertEquals("Âmbito: Parcelário", ((TextView) tabs.findViewById(R.id.one_photo_scope)).getText().toString());
        assertEquals("Com Parcelas", ((TextView) tabs.findViewById(R.id.one_photo_parcels)).getText().toString());
    }

    /**
     * A 200 m fix must not start the preview, and an unreliable compass opens a calibration dialog
     * whose accuracy label follows each later change.
     */
    @Test
    public void aFixOf200MetresKeepsTheCameraWaitingAndAnUnreliableCompassAsksForCalibration() throws Exception {
        allow(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA);
        openCamera();
        fix(38.7215, -9.138, 200f);
        compass(SensorManager.SENSOR_STATUS_UNRELIABLE);
        // Half a second of real and looper time gives the activity a chance to start the preview,
        // so isPreviewing being false shows the 200 m fix was rejected.
        sleep(500);
        assertFalse(BackCamera.isPreviewing());
        Dialog calibration = ShadowDialog.getLatestDialog();
        assertTrue(calibration.isShowing());
        TextView accuracy = calibration.findViewById(R.id.accuracy_text);
        assertEquals("Não Viavel", accuracy.getText().toString());

        // Checked without idling or waiting: the new accuracy text must be on the dialog as soon
        // as compass() returns.
        compass(SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM);
        assertEquals("Média", accuracy.getText().toString());
        calibration.findViewById(R.id.compass_dialog_button).performClick();
        assertFalse(calibration.isShowing());
        // After the dialog is dismissed, a 50 m fix is enough for the preview to start.
        fix(38.7215, -9.138, 50f);
        waitFor(BackCamera::isPreviewing);
        assertTrue(BackCamera.isPreviewing());
    }

    /**
     * Refusing everything keeps the screen open with no preview and makes it ask again; allowing
     * only the camera shows the permission-denied view in place of the preview.
     */
    @Test
    public void refusedPermissionsLeaveTheCameraClosedAndAreAskedAgain() throws Exception {
        CameraActivity screen = openCamera();
        ShadowActivity.PermissionsRequest first = shadowOf(screen).getLastRequestedPermission();
        // With no arguments every requested permission is answered PERMISSION_DENIED.
        answerPermissions();
        assertFalse(BackCamera.isPreviewing());
        assertFalse(screen.isFinishing());
        // A different request object shows a fresh request was made after the refusal, rather than
        // the first one still being recorded.
        assertNotSame(first, shadowOf(screen).getLastRequestedPermission());

        // the camera allowed but not the location: the screen says what is missing
        answerPermissions(Manifest.permission.CAMERA);
        assertFalse(BackCamera.isPreviewing());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.camera_permission_denied).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.camera_preview).getVisibility());
    }
}
