/*
 * Exercises the explorations tab of TabActivity against the backend held by BackendTest: a
 * location fix is given, then the parcel and investment lists, the empty state, the error toast
 * and the session-expiry path are read. explorationsAt sets a fix and hands over to explorations,
 * which grants fine location, opens the tab screen, clicks the fourth tab and finds the page
 * fragment by its pager tag. openMap builds on that, tapping a sub-parcel or an investment and
 * starting ExplorationsMapActivity from the recorded intent. map then waits until that screen's
 * GoogleMap has drawn a polygon.
 */
package com.soldara.ifapmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.tabs.TabLayout;
import com.ifap.mobile.R;
import com.soldara.ifapmobile.activities.CameraActivity;
import com.soldara.ifapmobile.activities.ExplorationsMapActivity;
import com.soldara.ifapmobile.activities.LoginActivity;
import com.soldara.ifapmobile.activities.TabActivity;
import com.soldara.ifapmobile.fragments.ExplorationsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.atomic.AtomicReference;

import backend.IfapBackend;

/** Parcels (P-101 with sub-parcel 1) and investments (I-7) of the backend stand-in near 38.72, -9.14. */
@RunWith(RobolectricTestRunner.class)
public class ExplorationsTest extends BackendTest {
    /**
     * Kept as a field so anExpiredSessionLeadsToLogin can check that the screen it opened is
     * finishing.
     */
    private TabActivity tabs;

    /** The explorations tab at that position, on a phone that has given the location permission. */
    private View explorationsAt(double latitude, double longitude) throws InterruptedException {
        // The fix, with 3 m accuracy, is set before the tab screen opens.
        fix(latitude, longitude, 3f);
        return explorations(loggedIn());
    }

    /** The explorations tab of the tab screen that intent opens, with whatever fix the phone has. */
    private View explorations(Intent tabScreen) throws InterruptedException {
        // Granted before open so the tab's permission check passes on first load; these tests
        // never answer a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        tabs = open(TabActivity.class, tabScreen);
        ((TabLayout) tabs.findViewById(R.id.tab_layout)).getTabAt(3).view.performClick();
        // The pager switches asynchronously, so the fragment is looked up only once item 3 is
        // current.
        waitFor(() -> tabs.viewPager.getCurrentItem() == 3);
        // Fragment pagers tag each page 'android:switcher:<pager id>:<position>', so position 3
        // finds the explorations fragment; requireView throws if its view is not created yet.
        return ((ExplorationsFragment) tabs.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.view_pager + ":3")).requireView();
    }

    @Test
    public void nearbyParcelsAndInvestmentsAreListedAndAParcelExpands() throws Exception {
        View page = explorationsAt(38.7215, -9.138);
        RecyclerView parcels = page.findViewById(R.id.explorations_recycler_view);
        RecyclerView investments = page.findViewById(R.id.explorations_investment_recycler_view);
        // The parcel rows and the investment adapter load separately, so both are awaited; near
        // this fix there is one parcel row, P-101, and one investment.
        waitFor(() -> parcels.getChildCount() == 1 && investments.getAdapter() != null);
        assertEquals("P-101", ((TextView) parcels.getChildAt(0).findViewById(R.id.explorations_parcel_number_text_view)).getText().toString());
        assertEquals(1, investments.getAdapter().getItemCount());

        // Clicking the parcel row expands it in place, showing its nested sub-parcel list with a
        // single sub-parcel.
        parcels.getChildAt(0).performClick();
        idle();
        RecyclerView subParcels = parcels.getChildAt(0).findViewById(R.id.explorations_subparcel_recycler_view);
        assertEquals(View.VISIBLE, subParcels.getVisibility());
        assertEquals(1, subParcels.getAdapter().getItemCount());
    }

    /**
     * Selecting the investments tab before the data arrives must still leave the investment list
     * visible once both adapters are set.
     */
    @Test
    public void theInvestmentsTabShowsInvestmentsThatArriveWhileItIsSelected() throws Exception {
        View page = explorationsAt(38.7215, -9.138);
        ((TabLayout) page.findViewById(R.id.explorations_tab_layout)).getTabAt(1).select();
        RecyclerView investments = page.findViewById(R.id.explorations_investment_recycler_view);
        RecyclerView parcels = page.findViewById(R.id.explorations_recycler_view);
        waitFor(() -> investments.getAdapter() != null && parcels.getAdapter() != null);
        assertEquals(View.VISIBLE, investments.getVisibility());
    }

    @Test
    public void withoutAnyFixNothingIsListed() throws Exception {
        // No fix is given, so after idling the parcel list has no adapter at all rather than an
        // empty one.
        View page = explorations(loggedIn());
        idle();
        assertEquals(null, ((RecyclerView) page.findViewById(R.id.explorations_recycler_view)).getAdapter());
    }

    /**
     * The backend is stopped after loggedIn, so the sign-in is done first and the tab's requests
     * then fail; the finally block restarts it from the same data file on the same port, and the
     * backend field is updated to match.
     */
    @Test
    public void aFailedParcelRequestStopsTheLoaderAndIsTold() throws Exception {
        Intent tabScreen = loggedIn();
        fix(38.7215, -9.138, 3f);
        backend.stop();
        try {
            View page = explorations(tabScreen);
            // The failure is reported by a toast carrying the service error string, and the loader
            // image ends INVISIBLE rather than GONE.
            waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
            assertEquals(page.getContext().getString(R.string.label_error_service), ShadowToast.getTextOfLatestToast());
            assertEquals(View.INVISIBLE, page.findViewById(R.id.loaderImg).getVisibility());
        } finally {
            backend = IfapBackend.start("stubs/backend-data.json", IfapBackend.PORT);
        }
    }

    @Test
    public void farFromEveryParcelTheEmptyStateShows() throws Exception {
        // This position lies far from P-101, so the parcel list is GONE and the empty-state view
        // is shown.
        View page = explorationsAt(37.02, -7.93);
        waitFor(() -> page.findViewById(R.id.empty_parcel_list).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, page.findViewById(R.id.empty_parcel_list).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.explorations_recycler_view).getVisibility());
    }

    /** Opens the map screen the way the list does, for the sub-parcel or the investment. */
    private ExplorationsMapActivity openMap(boolean investment) throws Exception {
        View page = explorationsAt(38.7215, -9.138);
        RecyclerView parcels = page.findViewById(R.id.explorations_recycler_view);
        RecyclerView investments = page.findViewById(R.id.explorations_investment_recycler_view);
        waitFor(() -> parcels.getChildCount() == 1 && investments.getAdapter() != null);
        // An investment row exists only after its tab is selected and laid out; a sub-parcel row
        // needs its parcel expanded and idled first.
        if (investment) {
            ((TabLayout) page.findViewById(R.id.explorations_tab_layout)).getTabAt(1).select();
            waitFor(() -> investments.getChildCount() == 1);
            investments.getChildAt(0).performClick();
        } else {
            parcels.getChildAt(0).performClick();
            idle();
            ((RecyclerView) parcels.getChildAt(0).findViewById(R.id.explorations_subparcel_recycler_view)).getChildAt(0).performClick();
        }
        // The click only records the intent in the application's started-activity queue, so the
        // map screen is built by hand from exactly the extras the list sent.
        Intent map = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ExplorationsMapActivity.class.getName(), map.getComponent().getClassName());
        return Robolectric.buildActivity(ExplorationsMapActivity.class, map).setup().get();
    }

    /**
     * getMapAsync delivers the map through a callback, stored in an AtomicReference the wait can
     * read; waiting for a polygon means the shape is drawn, not only that the map is ready.
     */
    private static GoogleMap map(ExplorationsMapActivity screen) throws InterruptedException {
        // The map fragment is a child of the screen's first fragment, found by its layout id.
        AtomicReference<GoogleMap> ready = new AtomicReference<>();
        ((SupportMapFragment) screen.getSupportFragmentManager().getFragments().get(0)
                .getChildFragmentManager().findFragmentById(R.id.explorations_map)).getMapAsync(ready::set);
        waitFor(() -> ready.get() != null && !ready.get().getPolygons().isEmpty());
        return ready.get();
    }

    /**
     * Each centre check is a small box around the drawn shape; for the sub-parcel, for example,
     * the centre must fall between latitudes 38.72 and 38.723.
     */
    @Test
    public void aSubParcelAndAnInvestmentAreDrawnAndCentred() throws Exception {
        GoogleMap parcelMap = map(openMap(false));
        assertEquals(1, parcelMap.getPolygons().size());
        LatLng centre = parcelMap.getCameraPosition().target;
        assertTrue(centre.latitude > 38.72 && centre.latitude < 38.723 && centre.longitude > -9.14 && centre.longitude < -9.136);
        closeScreen();

        ExplorationsMapActivity screen = openMap(true);
        GoogleMap investmentMap = map(screen);
        centre = investmentMap.getCameraPosition().target;
        assertTrue(centre.latitude > 38.721 && centre.latitude < 38.724 && centre.longitude > -9.138 && centre.longitude < -9.134);
        // The compass button turns the camera back to a bearing of exactly 0 degrees, facing
        // north.
        screen.findViewById(R.id.explorations_compass_button).performClick();
        assertEquals(0f, investmentMap.getCameraPosition().bearing, 0f);
    }

    @Test
    public void thePhotoButtonOpensTheCameraForTheParcel() throws Exception {
        // Granted before the map opens, so the photo button is not held up by a permission
        // request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        ExplorationsMapActivity screen = openMap(false);
        screen.findViewById(R.id.take_picture_button).performClick();

        // The intent carries P-101-1 as numberIdPhoto, the extra CameraTest opens the camera with,
        // and the map screen finishes itself.
        Intent camera = shadowOf(screen).getNextStartedActivity();
        assertEquals(CameraActivity.class.getName(), camera.getComponent().getClassName());
        assertEquals("P-101-1", camera.getStringExtra("numberIdPhoto"));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void anExpiredSessionLeadsToLogin() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        fix(38.7215, -9.138, 3f);
        Intent tabScreen = loggedIn();
        // Sessions expire after loggedIn but before the tab screen opens, so the first
        // explorations request meets the expired session.
        backend.expireSessions();
        tabs = open(TabActivity.class, tabScreen);
        ((TabLayout) tabs.findViewById(R.id.tab_layout)).getTabAt(3).view.performClick();
        waitFor(() -> sessionExpiredDialog() != null);
        // Confirming the dialog's positive button must start LoginActivity and finish the tab
        // screen.
        sessionExpiredDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent login = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertTrue(tabs.isFinishing());
    }
}
