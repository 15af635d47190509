/*
 * Exercises Room storage through ImageViewModel and GeometryViewModel. Rows are inserted, read
 * back through LiveData queries observed until a predicate holds, updated from a separate thread,
 * and deleted. The last test writes a version 1 database file by hand with plain SQLite, then
 * checks that opening it through the view models keeps the old photo with an empty comment and an
 * empty geometry table.
 */
package com.soldara.ifapmobile.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import android.app.Application;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import androidx.lifecycle.LiveData;

import com.soldara.ifapmobile.AppTest;
import com.soldara.ifapmobile.models.ImageState;
import com.soldara.ifapmobile.viewmodel.GeometryViewModel;
import com.soldara.ifapmobile.viewmodel.ImageViewModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/** Photos and geometries stored through the view models the screens use, and read back. */
@RunWith(RobolectricTestRunner.class)
public class RoomTest extends AppTest {
    /**
     * Shared by every view model the tests create, and also the source of the database path in the
     * version 1 test.
     */
    private final Application application = RuntimeEnvironment.getApplication();

    /** The LiveData's value once the query has run and it satisfies the check. */
    private static <T> T read(LiveData<T> live, java.util.function.Predicate<T> check) throws InterruptedException {
        // observeForever needs no lifecycle owner and is never removed, so each call adds an
        // observer that keeps receiving updates. The wait passes only on a non-null value the
        // check accepts: List::isEmpty accepts an empty list, while size() == 1 keeps waiting
        // through one.
        AtomicReference<T> value = new AtomicReference<>();
        live.observeForever(value::set);
        waitFor(() -> value.get() != null && check.test(value.get()));
        return value.get();
    }

    /**
     * Runs the work on a new thread and joins it, so the update has returned before the next read
     * starts. An exception in the work goes to that thread's handler, not to the test.
     */
    private static void later(Runnable work) throws InterruptedException {
        Thread thread = new Thread(work);
        thread.start();
        thread.join();
    }

    @Test
    public void aPhotoIsStoredFoundUpdatedAndDeleted() throws Exception {
        ImageViewModel images = new ImageViewModel(application);
        images.insertImage(new ImageRecord("20261216_101500", "/photos/a.jpg", "Stateless", 1, "P-101", "x", 0));

        // The Stateless insert is looked up by its state, so it appears under
        // ImageState.Stateless.
        ImageRecord stored = read(images.getImagesByState(ImageState.Stateless), list -> list.size() == 1).get(0);
        assertEquals("/photos/a.jpg", stored.getImageSrc());

        stored.setComment("Vinha nova");
        stored.setScope(3);
        stored.setState("Pending");
        later(() -> images.updateImage(stored));
        // The updated row is awaited by its new state, because the first value delivered may still
        // be the old row.
        ImageRecord updated = read(images.getImage(stored.getRecordId()), image -> "Pending".equals(image.getState()));
        assertEquals("Vinha nova", updated.getComment());
        assertEquals(3, updated.getScope());

        // Delete is called directly, without later(), and the test then waits for an empty list.
        images.deleteImage(stored.getRecordId());
        assertEquals(0, read(images.getImages(), List::isEmpty).size());
    }

    @Test
    public void aGeometryIsSavedSubmittedAndDeleted() throws Exception {
        GeometryViewModel geometries = new GeometryViewModel(application);
        ArrayList<Coordinates> points = new ArrayList<>();
        points.add(new Coordinates(38.72, -9.14));
        geometries.insertGeometry(new Geometry("2026-12-16T10:00", "Poço", "Por submeter", "Junto ao muro", "Ponto", points));

        Geometry saved = read(geometries.getGeometriesByState("Por submeter"), list -> list.size() == 1).get(0);
        // The longitude coming back within 1e-9 shows the list of Coordinates survives being
        // stored.
        assertEquals(-9.14, saved.getPoints().get(0).getLongitude(), 1e-9);

        saved.setState("Submetida");
        later(() -> geometries.updateGeometry(saved));
        // Queried again by the new state; one row named Poço shows the update was stored.
        assertEquals("Poço", read(geometries.getGeometriesByState("Submetida"), list -> list.size() == 1).get(0).getName());

        geometries.deleteGeometry(saved.getId());
        assertEquals(0, read(geometries.getGeometries(), List::isEmpty).size());
    }

    @Test
    public void aVersionOneDatabaseKeepsItsPhotos() throws Exception {
        // Creates the file Room will open, holding only the image table, before any view model
        // touches it.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(application.getDatabasePath("ifap_database"), null);
        old.execSQL("CREATE TABLE image_table (image_id INTEGER PRIMARY KEY AUTOINCREMENT, image_timestamp TEXT NOT NULL, "
                + "image_src TEXT NOT NULL, image_state TEXT NOT NULL, image_checksum TEXT NOT NULL, image_serverId INTEGER NOT NULL)");
        ContentValues row = new ContentValues();
        row.put("image_timestamp", "20250101_080000");
        row.put("image_src", "/photos/old.jpg");
        row.put("image_state", "Accepted");
        row.put("image_checksum", "c");
        row.put("image_serverId", 77);
        old.insert("image_table", null, row);
        // Version 1 makes Room treat the file as older than its schema, so opening it through the
        // view model runs Room's upgrade path from 1.
        old.setVersion(1);
        old.close();

        // The photo keeps its source and server id 77 and reads back with an empty comment; the
        // geometry table is readable and empty.
        ImageRecord kept = read(new ImageViewModel(application).getImages(), list -> list.size() == 1).get(0);
        assertEquals("/photos/old.jpg", kept.getImageSrc());
        assertEquals(77, kept.getServerId());
        assertEquals("", kept.getComment());
        assertTrue(read(new GeometryViewModel(application).getGeometries(), List::isEmpty).isEmpty());
    }
}
