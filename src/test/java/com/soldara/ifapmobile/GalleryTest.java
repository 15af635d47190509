/*
 * Runs the gallery tab of the logged-in tab screen under Robolectric against the backend test
 * server. Photos are seeded first, then the tests read back what the list shows. gallery opens the
 * tab and returns the page fragment's view. sections flattens that view into one string such as
 * "Hoje 2;Ontem 1;", so each check is a single string comparison. Loading, sending and deleting
 * happen off the main thread, so each step waits for the view or the stored rows to reach the
 * expected state before asserting.
 */
package com.soldara.ifapmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import androidx.gridlayout.widget.GridLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.ifap.mobile.R;
import com.soldara.ifapmobile.activities.TabActivity;
import com.soldara.ifapmobile.database.ImageRecord;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/** The gallery tab of the tab screen, over the photos in Room. */
@RunWith(RobolectricTestRunner.class)
public class GalleryTest extends BackendTest {
    private View gallery() throws InterruptedException {
        // Selects the gallery by clicking tab index 1 and then waits until the pager's current
        // item is 1, because the switch is not done when the click returns.
        TabActivity tabs = open(TabActivity.class, loggedIn());
        ((TabLayout) tabs.findViewById(R.id.tab_layout)).getTabAt(1).view.performClick();
        waitFor(() -> tabs.viewPager.getCurrentItem() == 1);
        // The page fragment is looked up by the tag FragmentPagerAdapter gives its pages,
        // "android:switcher:" plus the pager id and the position; requireView throws if the
        // fragment has no view yet.
        return tabs.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.view_pager + ":1").requireView();
    }

    /** The day titles and the number of photos under each. */
    private static String sections(View page) {
        RecyclerView list = page.findViewById(R.id.gallery_sections);
        StringBuilder text = new StringBuilder();
        // Only the child views the RecyclerView has laid out are counted, so a section scrolled
        // out of the layout would not appear in the string.
        for (int i = 0; i < list.getChildCount(); i++) {
            View section = list.getChildAt(i);
            // Each section adds its title, a space, the number of cells in its grid and a
            // semicolon: two photos today and one yesterday give "Hoje 2;Ontem 1;".
            text.append(((TextView) section.findViewById(R.id.gallery_section_title)).getText())
                    .append(" ").append(((GridLayout) section.findViewById(R.id.gallery_section_grid)).getChildCount()).append(";");
        }
        return text.toString();
    }

    @Test
    public void photosAreListedByDayWithAnUnsyncedTabAndAStateFilter() throws Exception {
        // The expected sections show the first argument is a day offset: both photos given 0 land
        // under "Hoje" and the one given 1 under "Ontem".
        photo(0, "100000", "Stateless", 1, 0);
        photo(0, "090000", "Pending", 0, 7);
        photo(1, "180000", "Accepted", 2, 8);
        View page = gallery();
        // The list fills in after a background load, so the expected text is waited for before it
        // is asserted.
        waitFor(() -> sections(page).equals("Hoje 2;Ontem 1;"));
        assertEquals("Hoje 2;Ontem 1;", sections(page));
        assertEquals(View.GONE, page.findViewById(R.id.empty_gallery_view).getVisibility());

        ((TabLayout) page.findViewById(R.id.gallery_tab_layout)).getTabAt(1).select();
        // Lets queued main-thread work run so the list is read after the tab switch has been
        // applied.
        idle();
        assertEquals("Hoje 1;", sections(page)); // the photo without a scope

        ((TabLayout) page.findViewById(R.id.gallery_tab_layout)).getTabAt(0).select();
        idle();
        page.findViewById(R.id.gallery_filter_button).performClick();
        assertEquals(View.VISIBLE, page.findViewById(R.id.filter_view).getVisibility());
        // The filter panel disables a state that no stored photo has.
        assertFalse(page.findViewById(R.id.filter_rejected).isEnabled()); // no photo in that state
        page.findViewById(R.id.filter_pending).performClick();
        TextView header = page.findViewById(R.id.filter_header_text);
        // The header counts the photos in the chosen state, so the single pending photo gives
        // "Pendente (1)".
        waitFor(() -> header.getText().toString().equals("Pendente (1)"));
        assertEquals("Pendente (1)", header.getText().toString());
        assertEquals("Hoje 1;", sections(page));
        assertEquals(View.GONE, page.findViewById(R.id.filter_view).getVisibility());

        page.findViewById(R.id.clear_filter_button).performClick();
        idle();
        assertEquals("Hoje 2;Ontem 1;", sections(page));
        assertEquals(View.GONE, page.findViewById(R.id.filter_header_text).getVisibility());

        // The header text is still "Pendente (1)" from the first pick, so the wait below checks
        // visibility instead; waiting on the text would pass at once.
        page.findViewById(R.id.gallery_filter_button).performClick(); // the same state once more
        page.findViewById(R.id.filter_pending).performClick();
        waitFor(() -> header.getVisibility() == View.VISIBLE);
        assertEquals("Pendente (1)", header.getText().toString());
    }

    @Test
    public void aSelectedDayIsSentAndASelectedPhotoDeleted() throws Exception {
        photo(0, "100000", "Stateless", 1, 0);
        photo(0, "110000", "Stateless", 1, 0);
        // The reference is polled in the waits below, so its list is expected to change as Room is
        // written.
        AtomicReference<List<ImageRecord>> photos = storedPhotos();
        View page = gallery();
        waitFor(() -> sections(page).equals("Hoje 2;"));

        page.findViewById(R.id.gallery_select_button).performClick();
        // Checking the day's box selects every photo in that section, which enables the send
        // button.
        page.findViewById(R.id.gallery_section_check).performClick();
        assertTrue(page.findViewById(R.id.send_photos_button).isEnabled());
        page.findViewById(R.id.send_photos_button).performClick();
        // Both rows must carry a server id and the state "Pending" before the test goes on, since
        // sending and the Room update finish in the background.
        waitFor(() -> photos.get().size() == 2
                && photos.get().stream().allMatch(record -> record.getServerId() != 0 && record.getState().equals("Pending")));
        List<ImageRecord> sent = photos.get();
        assertEquals(2, sent.size());
        for (ImageRecord record : sent) {
            assertEquals("Pending", record.getState());
            assertNotNull(backend.photo(record.getServerId()));
        }
        // The latest dialog is the upload progress one; it keeps its final count text after being
        // dismissed.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertEquals("Enviadas 2 de 2", ((TextView) progress.findViewById(R.id.progress_count)).getText().toString());
        assertFalse(progress.isShowing());

        page.findViewById(R.id.gallery_select_button).performClick();
        RecyclerView list = page.findViewById(R.id.gallery_sections);
        ((GridLayout) list.getChildAt(0).findViewById(R.id.gallery_section_grid)).getChildAt(0).performClick();
        page.findViewById(R.id.delete_photos_button).performClick();
        waitFor(() -> sections(page).equals("Hoje 1;") && photos.get().size() == 1);
        ImageRecord kept = photos.get().get(0);
        // Which of the two photos was removed is not fixed in advance, so it is the sent record
        // whose id differs from the one still stored.
        ImageRecord deleted = sent.get(0).getRecordId().equals(kept.getRecordId()) ? sent.get(1) : sent.get(0);
        waitFor(() -> backend.photo(deleted.getServerId()) == null); // the server's delete answers after Room's
        assertNull(backend.photo(deleted.getServerId()));
        assertNotNull(backend.photo(kept.getServerId()));
        // Deleting also removes the photo's file from local storage.
        assertFalse(new File(deleted.getImageSrc()).exists());
    }

    @Test
    public void littleFreeStorageShowsTheLowMemoryDialogWhenTheTabIsChosen() throws Exception {
        // 20,000 of 1,000,000 blocks free and available, that is 2%, registered for the data
        // directory before the screen opens.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1_000_000, 20_000, 20_000);
        gallery();
        // No wait is needed: the dialog is already showing once the gallery tab has been chosen.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.btn_ok).performClick();
        assertFalse(dialog.isShowing());
    }
}
