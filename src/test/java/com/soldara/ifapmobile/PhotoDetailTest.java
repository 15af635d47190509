/*
 * Drives the app's photo screens under Robolectric. A photo is stored through the helpers, then
 * opened by switching the tab bar to its second page, tapping the first cell of the gallery grid
 * and building an ImageActivity from the intent that tap started. The tests then change the scope,
 * sub-parcel and note and send the photo, checking the screen, the Room record that photos mirrors
 * and the JSON the backend received. Other tests cover note deletion for a type B user, the
 * enlarged photo fragment, refreshing states from the server, a photo whose file was deleted, and
 * the read-only gallery reached from the login screen.
 */
package com.soldara.ifapmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.gridlayout.widget.GridLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonObject;
import com.ifap.mobile.R;
import com.soldara.ifapmobile.activities.ImageActivity;
import com.soldara.ifapmobile.activities.LoginActivity;
import com.soldara.ifapmobile.activities.NewGalleryActivity;
import com.soldara.ifapmobile.activities.TabActivity;
import com.soldara.ifapmobile.database.ImageRecord;
import com.soldara.ifapmobile.fragments.GalleryTabFragment;
import com.soldara.ifapmobile.fragments.PhotoFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/** A photo of the gallery opened on its detail screen, and the offline gallery of the login screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoDetailTest extends BackendTest {
    /**
     * Null until photo(int) runs. Every test here calls photo(1) first, so the waits on
     * photos.get() and stored() can dereference it.
     */
    private AtomicReference<List<ImageRecord>> photos;

    /** A plain JPEG taken today, stored in Room with that scope; photos follows what Room holds. */
    private void photo(int scope) throws Exception {
        // The first test expects this Stateless record to show as "Por enviar" on the detail
        // screen and to become "Pending" in Room once sent.
        photo(0, "100000", "Stateless", scope, 0);
        // The reference is taken after the insert call, but stored() still does not assume the
        // list is filled: it waits for a non-empty value.
        photos = storedPhotos();
    }

    /** The one photo in Room, once it is there. */
    private ImageRecord stored() throws InterruptedException {
        // get(0) on the empty list that may be held before the query delivers would throw
        // IndexOutOfBoundsException, so the wait comes first.
        waitFor(() -> !photos.get().isEmpty());
        // Only the first element is read, because each test stores a single photo and that is the
        // one under test.
        return photos.get().get(0);
    }

    /** The gallery page in this activity, once its photo is listed; a tap on the photo, and the screen it starts. */
    private ImageActivity tapPhoto(androidx.fragment.app.FragmentActivity host, View page) throws InterruptedException {
        // The gallery is a list of sections, each with its own grid of photos.
        RecyclerView list = page.findViewById(R.id.gallery_sections);
        // One child means the single stored photo has produced exactly one section, so the grid
        // cell tapped next exists.
        waitFor(() -> list.getChildCount() == 1);
        ((GridLayout) list.getChildAt(0).findViewById(R.id.gallery_section_grid)).getChildAt(0).performClick();
        // Robolectric only records the started intent. The screen does not exist until it is built
        // from that intent two lines down, which hands it whatever the tap put in the intent.
        Intent detail = shadowOf(host).getNextStartedActivity();
        assertEquals(ImageActivity.class.getName(), detail.getComponent().getClassName());
        // setup() takes the activity through create, start and resume, and idle() runs before
        // returning so the caller reads views after that pending work.
        ImageActivity screen = Robolectric.buildActivity(ImageActivity.class, detail).setup().get();
        idle();
        return screen;
    }

    /**
     * Opens the tabs with the intent from loggedIn(), moves to position 1 (titled Galeria, as
     * TabScreenTest checks) and taps the photo there.
     */
    private ImageActivity openFromTheGallery() throws Exception {
        TabActivity tabs = open(TabActivity.class, loggedIn());
        ((TabLayout) tabs.findViewById(R.id.tab_layout)).getTabAt(1).view.performClick();
        // The tab click does not move the pager at once, so the fragment lookup waits until the
        // current item is 1.
        waitFor(() -> tabs.viewPager.getCurrentItem() == 1);
        // The tag follows the android:switcher:<pager id>:<position> pattern that
        // FragmentPagerAdapter gives its page fragments, so this finds the fragment at position 1
        // and passes its root view.
        return tapPhoto(tabs, tabs.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.view_pager + ":1").requireView());
    }

    /**
     * Throws ClassCastException if the id names a view that is not a TextView, and
     * NullPointerException if the id is not in this screen's layout.
     */
    private static String text(android.app.Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void aPhotoGetsItsScopeSubParcelAndNoteAndIsSentWithThem() throws Exception {
        // The location permission and the fix are set before the photo is stored and the screen
        // opens, unlike the type B test, which grants neither.
        allow(Manifest.permission.ACCESS_FINE_LOCATION);
        fix(38.7215, -9.138, 5f);
        photo(1);
        ImageActivity screen = openFromTheGallery();
        // Scope 1 reads as Parcelário. The change below moves it to Monitorização, which Room then
        // stores as scope 2.
        assertEquals("Por enviar", text(screen, R.id.photo_status_text));
        assertEquals("Âmbito: Parcelário", text(screen, R.id.photo_scope_text));

        screen.findViewById(R.id.insert_scope).performClick();
        screen.findViewById(R.id.detail_scope_monitorizacao).performClick();
        // The radio choice is followed by the confirm click, and the label is checked with no wait
        // in between.
        screen.findViewById(R.id.change_scope_confirm_btn).performClick();
        assertEquals("Âmbito: Monitorização", text(screen, R.id.photo_scope_text));

        screen.findViewById(R.id.insert_parcel).performClick();
        RecyclerView parcels = screen.findViewById(R.id.subparcel_recycler_view);
        // One parcel row is listed. Tapping it expands a nested list whose first row is sub-parcel
        // 1 of P-101, giving the label "P-101 - 1".
        waitFor(() -> parcels.getChildCount() == 1);
        parcels.getChildAt(0).performClick();
        // idle() lets the expanded nested list lay out before its first child is read.
        idle();
        ((RecyclerView) parcels.getChildAt(0).findViewById(R.id.explorations_subparcel_recycler_view)).getChildAt(0).performClick();
        assertEquals("P-101 - 1", text(screen, R.id.parcel_selected));

        screen.findViewById(R.id.add_note_layout).performClick();
        ((EditText) screen.findViewById(R.id.note_edit_text)).setText("Vinha com míldio");
        screen.findViewById(R.id.confirm_note_button).performClick();
        assertEquals("Vinha com míldio", text(screen, R.id.note));

        screen.findViewById(R.id.photo_send_button).performClick();
        // The label reaches Pendente first; the next assertion checks that the send button is
        // disabled while the photo is pending.
        waitFor(() -> text(screen, R.id.photo_status_text).equals("Pendente"));
        assertFalse(screen.findViewById(R.id.photo_send_button).isEnabled());
        // The Room record reaches Pending separately from the label, so it is awaited too. The
        // isEmpty check guards get(0) while the list is being reloaded.
        waitFor(() -> !photos.get().isEmpty() && photos.get().get(0).getState().equals("Pending"));
        ImageRecord record = stored();
        // Scope 2 is the Monitorização chosen above.
        assertEquals(2, record.getScope());
        assertEquals("P-101 - 1", record.getRelationItemNumber());
        assertEquals("Vinha com míldio", record.getComment());
        JsonObject sent = backend.photo(1000); // the first the stand-in stores
        // The backend receives the scope as the string "2" under context, the sub-parcel under
        // relationItemNumber, and the note Base64-encoded under observations.
        assertEquals("2", sent.get("context").getAsString());
        assertEquals("P-101 - 1", sent.get("relationItemNumber").getAsString());
        // The MIME decoder tolerates line breaks in the Base64 text, and decoding as UTF-8 keeps
        // the í of míldio intact.
        assertEquals("Vinha com míldio", new String(Base64.getMimeDecoder().decode(sent.get("observations").getAsString()), "UTF-8"));
    }

    @Test
    public void theNoteIsDeletedAloneTheControlScopeIsHiddenForTypeBAndThePhotoEnlarges() throws Exception {
        photo(1);
        ImageActivity screen = openFromTheGallery();
        // Type B is stored after the screen is already open, and commit() writes synchronously, so
        // the value is in place before the scope dialog further down reads it and hides Controlo.
        RuntimeEnvironment.getApplication().getSharedPreferences("USERTYPE", 0).edit().putString("userType", "B").commit();
        screen.findViewById(R.id.add_note_layout).performClick();
        ((EditText) screen.findViewById(R.id.note_edit_text)).setText("Nota");
        screen.findViewById(R.id.confirm_note_button).performClick();
        // Deleting the note brings back the add-note entry and clears the comment in Room to an
        // empty string, while the photo file itself must still exist.
        screen.findViewById(R.id.delete_note).performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.add_note_layout).getVisibility());
        waitFor(() -> !photos.get().isEmpty() && photos.get().get(0).getComment().isEmpty());
        assertTrue(new File(stored().getImageSrc()).exists());

        screen.findViewById(R.id.insert_scope).performClick();
        assertEquals(View.GONE, screen.findViewById(R.id.detail_scope_controlo).getVisibility());
        // Back is pressed while the scope dialog is up, and the same screen is still used
        // afterwards.
        screen.onBackPressed();

        screen.findViewById(R.id.enlarge_photo_button).performClick();
        idle();
        // The enlarged view is a PhotoFragment placed in activity_image_layout. Back pops it
        // again, leaving the back stack empty.
        assertTrue(screen.getSupportFragmentManager().findFragmentById(R.id.activity_image_layout) instanceof PhotoFragment);
        screen.onBackPressed();
        idle();
        assertEquals(0, screen.getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void theStatesOfSentPhotosAreRefreshedFromTheServer() throws Exception {
        photo(1);
        TabActivity tabs = open(TabActivity.class, loggedIn());
        ((TabLayout) tabs.findViewById(R.id.tab_layout)).getTabAt(1).view.performClick();
        waitFor(() -> tabs.viewPager.getCurrentItem() == 1);
        // Same position-1 tag lookup as openFromTheGallery, kept inline because the test needs the
        // page view itself and not the detail screen.
        View page = tabs.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.view_pager + ":1").requireView();
        RecyclerView list = page.findViewById(R.id.gallery_sections);
        waitFor(() -> list.getChildCount() == 1);
        // Selection mode is turned on, the single section's check selects it, and the send button
        // sends that selection.
        page.findViewById(R.id.gallery_select_button).performClick();
        page.findViewById(R.id.gallery_section_check).performClick();
        page.findViewById(R.id.send_photos_button).performClick();
        // A non-zero server id is the sign that the send finished, and only then is the backend
        // told to review the photo.
        waitFor(() -> !photos.get().isEmpty() && photos.get().get(0).getServerId() != 0);
        backend.review("S"); // the server accepts it

        SwipeRefreshLayout refresh = page.findViewById(R.id.gallery_refresh);
        // The listener is read by reflection from SwipeRefreshLayout's private mListener field and
        // called directly, in place of a pull gesture. The call depends on that field name inside
        // the library.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(refresh, "mListener").onRefresh(); // pulled down
        // After the refresh, Room must hold Accepted and the spinner must be off again, so a
        // refresh that never ends fails the last assertion.
        waitFor(() -> !photos.get().isEmpty() && photos.get().get(0).getState().equals("Accepted"));
        assertEquals("Accepted", stored().getState());
        assertFalse(refresh.isRefreshing());
    }

    @Test
    public void aPhotoWhoseFileIsGoneOnAPhoneWithoutAFixStillOpens() throws Exception {
        // The permission is granted but no fix is set, which is the no-fix case this test covers.
        allow(Manifest.permission.ACCESS_FINE_LOCATION);
        photo(1);
        // The file is deleted once Room holds the record but before the screen opens. The screen,
        // the enlarged view and the parcel list all then meet a record whose image file is gone.
        new File(stored().getImageSrc()).delete();
        ImageActivity screen = openFromTheGallery();
        screen.findViewById(R.id.enlarge_photo_button).performClick();
        idle();
        // The check searches all fragments rather than a container id, because only the fragment's
        // presence matters here.
        assertTrue(screen.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof PhotoFragment));
        screen.onBackPressed();
        idle();

        screen.findViewById(R.id.insert_parcel).performClick();
        idle();
        // With no parcels to offer, the empty-list view is shown, and the screen has not finished
        // itself.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.empty_parcel_list).getVisibility());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void theOfflineGalleryOfTheLoginScreenOpensPhotosReadOnly() throws Exception {
        photo(1);
        // Built without the logged-in intent, so the gallery is reached from the login screen's
        // floating button.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.fab).performClick();
        Intent gallery = shadowOf(login).getNextStartedActivity();
        assertEquals(NewGalleryActivity.class.getName(), gallery.getComponent().getClassName());
        ActivityController<NewGalleryActivity> controller = Robolectric.buildActivity(NewGalleryActivity.class, gallery).setup();
        idle();
        // recreate() rebuilds the activity as a configuration change would. The count below then
        // requires exactly one GalleryTabFragment, so a second one added beside the restored
        // fragment fails the test.
        controller.recreate();
        idle();
        NewGalleryActivity offline = controller.get();
        assertEquals(1, offline.getSupportFragmentManager().getFragments().stream()
                .filter(fragment -> fragment instanceof GalleryTabFragment).count());
        // getRootView() lets the lookups search the whole window and not only the loaded_gallery
        // subtree.
        View page = offline.findViewById(R.id.loaded_gallery).getRootView();
        // In this offline gallery, sending is hidden and pull-to-refresh is disabled.
        assertEquals(View.GONE, page.findViewById(R.id.send_photos_button).getVisibility());
        assertFalse(page.findViewById(R.id.gallery_refresh).isEnabled());

        // tapPhoto accepts any FragmentActivity and page view, so the same tap path serves this
        // gallery as well as the tabs.
        ImageActivity screen = tapPhoto(offline, page);
        // The detail screen opened from here is read-only: its send button is disabled and the
        // parcel entry is gone.
        assertFalse(screen.findViewById(R.id.photo_send_button).isEnabled());
        assertEquals(View.GONE, screen.findViewById(R.id.insert_parcel).getVisibility());
    }
}
