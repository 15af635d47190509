/*
 * Tests GalleryActivity's list of stored photos. The inherited photo helper puts records in place,
 * then gallery opens the screen and returns the GalleryFragment's view. listed flattens the
 * visible rows into one string so each wait compares the whole list at once, while select clicks
 * an options-menu item. onTheServer uploads a small file through IFAPApi to get a server id that
 * later records point at. The tests cover filtering by state, sending with the progress dialog, a
 * send after session expiry, deletion, refresh by pull-down, and the camera button with its
 * permission request.
 */
package com.soldara.ifapmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.ifap.mobile.R;
import com.soldara.ifapmobile.activities.GalleryActivity;
import com.soldara.ifapmobile.database.ImageRecord;
import com.soldara.ifapmobile.fragments.CameraFragment;
import com.soldara.ifapmobile.fragments.GalleryFragment;
import com.soldara.ifapmobile.models.GenericResponse;
import com.soldara.ifapmobile.models.UploadPhotoResponse;
import com.soldara.ifapmobile.networking.IFAPApi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/** The list gallery screen, started directly (nothing in the app starts it), for a signed-in user. */
@RunWith(RobolectricTestRunner.class)
public class GalleryScreenTest extends BackendTest {
    /**
     * Set by gallery and used by select and the camera test, which need the activity rather than
     * the fragment's view.
     */
    private GalleryActivity screen;

    private View gallery() throws InterruptedException {
        // The fragment is found by its class name used as tag; requireView fails if it has no view
        // yet.
        screen = open(GalleryActivity.class, new Intent());
        return screen.getSupportFragmentManager().findFragmentByTag(GalleryFragment.class.getName()).requireView();
    }

    /** The day titles and the state of each photo under them, as listed. */
    private static String listed(View page) {
        // Title rows add 'Title:' and photo rows add a space and their status, with no separator
        // between days; one pending photo today and one accepted yesterday give 'Hoje:
        // PendenteOntem: Aceite'.
        RecyclerView list = page.findViewById(R.id.recycler);
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView title = row.findViewById(R.id.section_title);
            text.append(title != null ? title.getText() + ":" : " " + ((TextView) row.findViewById(R.id.status_text)).getText());
        }
        return text.toString();
    }

    /** A photo the server already holds (sent earlier); its id on the server. */
    private static int onTheServer() throws Exception {
        // The upload answer comes through LiveData; observeForever stores each emission, and the
        // wait stops at the one with status 90, whose data holds the photo id.
        AtomicReference<GenericResponse<?>> answer = new AtomicReference<>();
        File sent = File.createTempFile("sent", ".jpg");
        Files.write(sent.toPath(), new byte[]{(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9});
        IFAPApi.INSTANCE.uploadImage(sent).observeForever(answer::set);
        waitFor(() -> answer.get() != null && answer.get().getStatus() == 90);
        return ((UploadPhotoResponse) answer.get().getData()).getPhotoid();
    }

    private void select(int item) {
        // clickMenuItem runs the options-menu handler for that id as a tap would, and idling lets
        // the work it starts run.
        shadowOf(screen).clickMenuItem(item);
        idle();
    }

    @Test
    public void photosAreListedByDayAndFilteredOneStateAtATime() throws Exception {
        photo(0, "100000", "Stateless", 1, 0);
        photo(0, "110000", "Pending", 1, 7);
        photo(1, "180000", "Accepted", 1, 8);
        View page = gallery();
        waitFor(() -> listed(page).equals("Hoje: Pendente Por enviarOntem: Aceite"));
        // The count covers all three photos across both days.
        assertEquals("(3 imagens)", ((TextView) page.findViewById(R.id.image_count)).getText().toString());

        select(R.id.action_filter_images);
        Dialog sheet = ShadowDialog.getLatestDialog();
        // The filter sheet disables states no photo has; choosing Pendente narrows the list,
        // closes the sheet, shows the filter subtitle and hides the camera button.
        assertFalse(sheet.findViewById(R.id.REJECTED_ID).isEnabled()); // no photo in that state
        assertTrue(sheet.findViewById(R.id.PENDING_ID).isEnabled());
        sheet.findViewById(R.id.PENDING_ID).performClick();
        waitFor(() -> listed(page).equals("Hoje: Pendente"));
        assertFalse(sheet.isShowing());
        assertEquals("Pendente", ((TextView) page.findViewById(R.id.filter_subtitle)).getText().toString());
        assertEquals(View.GONE, page.findViewById(R.id.camera_button).getVisibility());

        page.findViewById(R.id.filter_images).performClick(); // clear the filter
        waitFor(() -> listed(page).equals("Hoje: Pendente Por enviarOntem: Aceite"));
        assertEquals(View.GONE, page.findViewById(R.id.filter_layout).getVisibility());
        assertEquals(View.VISIBLE, page.findViewById(R.id.camera_button).getVisibility());

        // the cleared filter's list no longer rebuilds the grid: deleting one photo keeps the selection mode
        select(R.id.action_select);
        ((RecyclerView) page.findViewById(R.id.recycler)).getChildAt(1).performClick(); // the pending photo
        idle();
        // Child 1 is the first photo row because child 0 is the day title; after deleting it the
        // upload button stays visible, showing the selection mode held.
        select(R.id.delete_selected_old);
        waitFor(() -> listed(page).equals("Hoje: Por enviarOntem: Aceite"));
        assertEquals(View.VISIBLE, page.findViewById(R.id.upload_images).getVisibility());
    }

    @Test
    public void selectedPhotosAreSentWithTheProgressDialogAndTakeTheServersState() throws Exception {
        loggedIn();
        photo(0, "100000", "Stateless", 1, 0);
        photo(0, "110000", "Stateless", 1, 0);
        AtomicReference<List<ImageRecord>> photos = storedPhotos();
        View page = gallery();
        waitFor(() -> listed(page).equals("Hoje: Por enviar Por enviar"));

        select(R.id.action_select);
        ((RecyclerView) page.findViewById(R.id.recycler)).getChildAt(0).findViewById(R.id.section_check_box).performClick();
        idle();
        // Checking the day title's box selects every photo under it, which enables the upload
        // button; both photos are then sent.
        assertTrue(page.findViewById(R.id.upload_images).isEnabled());
        page.findViewById(R.id.upload_images).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        // Each record turns Pending locally while the backend holds it with status P; the progress
        // dialog counts both and closes, and the list leaves selection mode.
        waitFor(() -> photos.get().size() == 2 && photos.get().stream().allMatch(record -> record.getState().equals("Pending")));
        for (ImageRecord record : photos.get()) {
            assertEquals("P", backend.photo(record.getServerId()).get("photoStatus").getAsString());
        }
        assertEquals("Enviada 2 fotos de 2", ((TextView) progress.findViewById(R.id.progress_count)).getText().toString());
        assertFalse(progress.isShowing());
        waitFor(() -> listed(page).equals("Hoje: Pendente Pendente"));
        assertEquals(View.GONE, page.findViewById(R.id.upload_images).getVisibility()); // out of selection
    }

    @Test
    public void aSendAfterTheSessionExpiredEndsInTheSessionExpiredDialogAndKeepsThePhotoUnsent() throws Exception {
        loggedIn();
        photo(0, "100000", "Stateless", 1, 0);
        AtomicReference<List<ImageRecord>> photos = storedPhotos();
        View page = gallery();
        waitFor(() -> listed(page).equals("Hoje: Por enviar"));
        // Sessions expire after the list has loaded, so only the send meets the expired session.
        backend.expireSessions();

        select(R.id.action_select);
        ((RecyclerView) page.findViewById(R.id.recycler)).getChildAt(1).performClick();
        idle();
        // Child 1 is the only photo row, under the day title.
        page.findViewById(R.id.upload_images).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        // The progress dialog closes, the session-expired dialog shows and a custom-view toast
        // reports the failed send, while the record stays Stateless with server id 0.
        waitFor(() -> sessionExpiredDialog() != null && !progress.isShowing());
        assertNotNull(sessionExpiredDialog());
        assertFalse(progress.isShowing());
        assertEquals("Ocorreu um erro no envio", ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString());
        assertEquals("Stateless", photos.get().get(0).getState());
        assertEquals(0, photos.get().get(0).getServerId());
    }

    @Test
    public void aSelectedPhotoIsDeletedFromRoomItsFileAndTheServer() throws Exception {
        loggedIn();
        // The server copy is made first so the Pending record can carry its id; deleting that
        // record must remove its file and the server copy, leaving the Stateless photo.
        int sent = onTheServer();
        photo(0, "100000", "Stateless", 1, 0);
        photo(0, "110000", "Pending", 1, sent);
        AtomicReference<List<ImageRecord>> photos = storedPhotos();
        View page = gallery();
        waitFor(() -> listed(page).equals("Hoje: Pendente Por enviar"));
        // The file path is taken before deletion so its removal can be checked afterwards.
        File file = new File(photos.get().stream().filter(record -> record.getServerId() == sent).findFirst().get().getImageSrc());

        select(R.id.action_select);
        ((RecyclerView) page.findViewById(R.id.recycler)).getChildAt(1).performClick(); // the pending photo
        idle();
        select(R.id.delete_selected_old);
        // The wait covers both ends: one record left locally and the backend no longer knowing the
        // id.
        waitFor(() -> photos.get().size() == 1 && backend.photo(sent) == null);
        assertEquals("Stateless", photos.get().get(0).getState());
        assertFalse(file.exists());
        assertNull(backend.photo(sent));
        assertEquals("1 fotografia eliminada", ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString());
        waitFor(() -> listed(page).equals("Hoje: Por enviar"));
    }

    @Test
    public void pullingDownTakesTheStatesTheServerDecidedOn() throws Exception {
        loggedIn();
        photo(0, "100000", "Pending", 1, onTheServer());
        photo(0, "110000", "Stateless", 1, 0); // never sent: not asked about
        View page = gallery();
        waitFor(() -> listed(page).equals("Hoje: Por enviar Pendente"));

        backend.review("S");
        // The layout must be enabled for a pull to reach it; the gesture is replaced by calling
        // the listener it keeps in its private mListener field.
        SwipeRefreshLayout refresh = page.findViewById(R.id.swipe_refresh_layout);
        assertTrue(refresh.isEnabled());
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(refresh, "mListener").onRefresh(); // pulled down
        // After the refresh the sent photo shows Aceite, while the never-sent one keeps Por
        // enviar.
        waitFor(() -> listed(page).equals("Hoje: Por enviar Aceite"));
        assertEquals("Hoje: Por enviar Aceite", listed(page));
    }

    @Test
    public void theCameraButtonAsksForItsPermissionsThenOpensTheCameraAndBackLeaves() throws Exception {
        View page = gallery();
        // The first tap only asks for permissions: request code 1 for four permissions, answered
        // all 0 (PERMISSION_GRANTED), and the camera fragment is still absent.
        page.findViewById(R.id.camera_button).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(1, request.requestCode);
        assertEquals(4, request.requestedPermissions.length);
        allow(request.requestedPermissions);
        screen.onRequestPermissionsResult(1, request.requestedPermissions, new int[]{0, 0, 0, 0});
        idle();
        assertNull(screen.getSupportFragmentManager().findFragmentByTag(CameraFragment.class.getName()));

        // With the permissions held, a second tap shows the camera fragment.
        page.findViewById(R.id.camera_button).performClick();
        idle();
        assertTrue(screen.getSupportFragmentManager().findFragmentByTag(CameraFragment.class.getName()).isVisible());
        assertEquals(PackageManager.PERMISSION_GRANTED, screen.checkSelfPermission(Manifest.permission.CAMERA));

        screen.onBackPressed(); // back to the list
        idle();
        assertTrue(screen.getSupportFragmentManager().findFragmentByTag(GalleryFragment.class.getName()).isVisible());
        screen.onBackPressed(); // the signed-in gallery goes back by leaving the screen
        idle();
        assertTrue(screen.isFinishing());
    }
}
