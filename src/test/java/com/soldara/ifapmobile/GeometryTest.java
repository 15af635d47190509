/*
 * Runs the map tab of the tab screen with location permission already granted, with positions fed
 * through fix. It checks the markers, polygons and polylines on the GoogleMap as points are added,
 * then the stored geometries and the server's copy after saving and submitting.
 * openMapTabWithoutAFix sets tabs, mapTab and map, and view and every helper built on it depend on
 * them, so that call, or openMapTab, must come first in each test. pick, add, drawPolygon and save
 * click the same buttons and dialogs a user would. stored reads Room through the view model, and
 * detail screens are built from the intent a list row starts.
 */
package com.soldara.ifapmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.gridlayout.widget.GridLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.material.tabs.TabLayout;
import com.ifap.mobile.R;
import com.soldara.ifapmobile.activities.GeometryActivity;
import com.soldara.ifapmobile.activities.LoginActivity;
import com.soldara.ifapmobile.activities.TabActivity;
import com.soldara.ifapmobile.database.Geometry;
import com.soldara.ifapmobile.fragments.GeometryMapFragment;
import com.soldara.ifapmobile.viewmodel.GeometryViewModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/** The map tab on a phone whose location permission was granted before, fed GPS fixes. */
@RunWith(RobolectricTestRunner.class)
public class GeometryTest extends BackendTest {
    private TabActivity tabs;
    private GeometryMapFragment mapTab;
    private GoogleMap map;

    private static void fix(double latitude, double longitude) {
        // Accuracy 3 is used for every ordinary reading; the closed-screen test passes 20 directly
        // to get a poor one.
        fix(latitude, longitude, 3f);
        idle();
    }

    private View view(int id) {
        // Looks ids up inside the map fragment's view, so it throws if that fragment has no view.
        return mapTab.requireView().findViewById(id);
    }

    private void openMapTab() throws InterruptedException {
        openMapTabWithoutAFix();
        fix(38.72, -9.14);
    }

    private void openMapTabWithoutAFix() throws InterruptedException {
        // The permission is granted before the tab screen opens, so the screen starts as if the
        // user had allowed location earlier.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        tabs = open(TabActivity.class, loggedIn());
        ((TabLayout) tabs.findViewById(R.id.tab_layout)).getTabAt(2).view.performClick();
        waitFor(() -> tabs.viewPager.getCurrentItem() == 2);
        mapTab = (GeometryMapFragment) tabs.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.view_pager + ":2");
        AtomicReference<GoogleMap> ready = new AtomicReference<>();
        ((SupportMapFragment) mapTab.getChildFragmentManager().findFragmentById(R.id.map)).getMapAsync(ready::set);
        waitFor(() -> ready.get() != null);
        map = ready.get();
    }

    private void pick(String type) {
        view(R.id.start_geometry_button).performClick();
        ViewGroup choices = ShadowDialog.getLatestDialog().findViewById(R.id.radio_group_geometry_picker);
        // Clicks the radio button whose label equals type; if no label matches, nothing is clicked
        // and the picker stays open.
        for (int i = 0; i < choices.getChildCount(); i++) {
            if (((RadioButton) choices.getChildAt(i)).getText().toString().equals(type)) {
                choices.getChildAt(i).performClick();
            }
        }
        idle();
    }

    /** Adds a point at each fix. */
    private void add(double[]... fixes) {
        for (double[] at : fixes) {
            // The reading is sent first, so the add button places the point at that position.
            fix(at[0], at[1]);
            view(R.id.add_geometry_button).performClick();
            idle();
        }
    }

    private void drawPolygon() {
        pick("Polígono");
        // Three corners about 0.0001 degrees apart; closing the shape joins the last back to the
        // first.
        add(new double[]{38.72, -9.14}, new double[]{38.7201, -9.14}, new double[]{38.7201, -9.1401});
        view(R.id.close_polygon_button).performClick();
        idle();
    }

    private void save(String title, String note) {
        // Opens the note form; the title and note are filled before confirming.
        view(R.id.save_geometry_txt_view).performClick();
        ((EditText) view(R.id.geometry_note_title_edit_text)).setText(title);
        ((EditText) view(R.id.geometry_note_edit_text)).setText(note);
        view(R.id.geometry_confirm_note_button).performClick();
    }

    /** The stored geometries in that state, once there are that many (the database is written in the background). */
    private static List<Geometry> stored(String state, int count) throws InterruptedException {
        AtomicReference<List<Geometry>> value = new AtomicReference<>();
        // observeForever needs no lifecycle owner, and the observer stays registered for the rest
        // of the test.
        new GeometryViewModel(RuntimeEnvironment.getApplication()).getGeometriesByState(state).observeForever(value::set);
        // Waits on the count as well as on a first value, because an earlier emission can still
        // hold the old rows.
        waitFor(() -> value.get() != null && value.get().size() == count);
        return value.get();
    }

    @Test
    public void aPolygonIsDrawnClosedAndDeletedALineDrawnUndoneAndDeleted() throws Exception {
        openMapTab();
        drawPolygon();
        assertEquals(1, map.getPolygons().size());
        assertEquals(4, map.getPolygons().get(0).getPoints().size()); // A, B, C and A again
        assertTrue(view(R.id.save_geometry_txt_view).isEnabled());

        map.clickPolygon(map.getPolygons().get(0));
        // Clicking the polygon opens its manage dialog; delete asks for confirmation in an alert
        // whose positive button is pressed next.
        ShadowDialog.getLatestDialog().findViewById(R.id.button_delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(map.getPolygons().isEmpty());
        assertTrue(map.getMarkers().isEmpty());
        // With nothing drawn the save button is disabled again.
        assertFalse(view(R.id.save_geometry_txt_view).isEnabled());

        pick("Linha");
        add(new double[]{38.72, -9.14}, new double[]{38.7202, -9.1402}, new double[]{38.7204, -9.1404});
        // The count matches one polyline per segment: three points give two, and after the last
        // point is taken back, two points give one.
        assertEquals(2, map.getPolylines().size());
        assertTrue(view(R.id.save_geometry_txt_view).isEnabled());

        // the last marker's dialog: "Alterar" takes the last point back after a warning, "Apagar" drops the line
        map.clickMarker(map.getMarkers().get(map.getMarkers().size() - 1));
        Dialog manage = ShadowDialog.getLatestDialog();
        manage.findViewById(R.id.button_change).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(2, map.getMarkers().size());
        assertEquals(1, map.getPolylines().size());
        // Marker 1 is the last of the two remaining; its delete button drops the whole line
        // without a confirmation alert.
        map.clickMarker(map.getMarkers().get(1));
        ShadowDialog.getLatestDialog().findViewById(R.id.button_delete).performClick();
        idle();
        assertTrue(map.getMarkers().isEmpty() && map.getPolylines().isEmpty());
        assertFalse(view(R.id.save_geometry_txt_view).isEnabled());
    }

    @Test
    public void savingStoresThePolygonUnsentAndListsIt() throws Exception {
        openMapTab();
        drawPolygon();
        view(R.id.save_geometry_txt_view).performClick();
        ((EditText) view(R.id.geometry_note_edit_text)).setText("Sem título");
        assertFalse(view(R.id.geometry_confirm_note_button).isEnabled());

        save("Vinha", "Parcela nova");
        waitFor(() -> ((RecyclerView) view(R.id.geometry_list)).getChildCount() == 1);
        // "Por submeter" is the state a freshly saved geometry is stored under.
        Geometry saved = stored("Por submeter", 1).get(0);
        assertEquals("Vinha", saved.getName());
        assertEquals("Polígono", saved.getType());
        // At least three points are stored, not exactly three, since the closed outline may keep
        // the repeated first point.
        assertTrue(saved.getPoints().size() >= 3);
        assertEquals("Vinha", ((TextView) ((RecyclerView) view(R.id.geometry_list)).getChildAt(0).findViewById(R.id.geometry_title)).getText().toString());
    }

    @Test
    public void theListIsFilteredByState() throws Exception {
        openMapTab();
        pick("Ponto");
        add(new double[]{38.72, -9.14});
        save("Poço", "");
        RecyclerView list = (RecyclerView) view(R.id.geometry_list);
        waitFor(() -> list.getChildCount() == 1);

        view(R.id.geometry_list_filter_button).performClick();
        GridLayout states = (GridLayout) view(R.id.geometry_grid_layout);
        ((CheckBox) states.getChildAt(1)).setChecked(true); // Submetida
        view(R.id.geometry_confirm_filter_btn).performClick();
        // The only geometry is unsent, so filtering on "Submetida" hides the list and shows the
        // empty view.
        assertEquals(View.GONE, list.getVisibility());
        assertEquals(View.VISIBLE, view(R.id.geometry_empty_list).getVisibility());

        view(R.id.geometry_list_filter_button).performClick();
        ((CheckBox) states.getChildAt(1)).setChecked(false);
        // Unchecking the box brings the list back even before the filter is confirmed.
        assertEquals(View.VISIBLE, list.getVisibility());
        ((CheckBox) states.getChildAt(0)).setChecked(true); // Por submeter
        view(R.id.geometry_confirm_filter_btn).performClick();
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(1, list.getAdapter().getItemCount());
    }

    @Test
    public void fixesAfterTheScreenClosedNoLongerReachTheMap() throws Exception {
        openMapTab();
        closeScreen();
        // Lets 200 ms of main-looper time pass after the screen closed, so delayed work runs
        // before the late reading.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        fix(38.72, -9.14, 20f); // a poor fix would warn on a screen that is gone
        // No assertion follows: the test passes as long as handling the poor reading after closing
        // throws nothing.
        idle();
    }

    @Test
    public void withoutAFixTheAddButtonAddsNoPoint() throws Exception {
        openMapTabWithoutAFix();
        pick("Ponto");
        // No reading has been sent since the tab opened, so the add click must place no marker.
        view(R.id.add_geometry_button).performClick();
        idle();
        assertTrue(map.getMarkers().isEmpty());
    }

    private GeometryActivity openSaved() throws Exception {
        openMapTab();
        pick("Ponto");
        add(new double[]{38.72, -9.14});
        // Lets 200 ms pass on the main looper so the next reading is taken as a later one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        fix(38.72, -9.14); // a later good fix does not allow a second point
        // A point geometry holds a single point, so after it is placed the add button stops being
        // clickable even with a good reading.
        assertFalse(view(R.id.add_geometry_button).isClickable());
        save("Poço", "Junto ao muro");
        RecyclerView list = (RecyclerView) view(R.id.geometry_list);
        waitFor(() -> list.getChildCount() == 1);
        list.getChildAt(0).performClick();
        // Robolectric records the started intent without launching anything, so the detail screen
        // is built from it by hand.
        Intent detail = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        GeometryActivity activity = Robolectric.buildActivity(GeometryActivity.class, detail).setup().get();
        idle();
        return activity;
    }

    @Test
    public void submittingSendsItToTheServerAndErasingDeletesIt() throws Exception {
        GeometryActivity detail = openSaved();
        assertEquals("Poço", ((TextView) detail.findViewById(R.id.geometry_toolbar_title)).getText().toString());
        detail.findViewById(R.id.submit_geometry_btn).performClick();
        // The detail screen finishes once the server accepts the submission.
        waitFor(detail::isFinishing);
        assertTrue(detail.isFinishing());
        assertEquals(1, backend.geometries().size());
        assertTrue(backend.geometries().get(0).toString().contains("Poço"));
        // The server's record is checked through its string form for the saved name and the
        // latitude.
        assertTrue(backend.geometries().get(0).toString().contains("38.72"));
        assertEquals(1, stored("Submetida", 1).size());

        // A second detail screen is built from the same intent, because the first one has
        // finished.
        GeometryActivity again = Robolectric.buildActivity(GeometryActivity.class, detail.getIntent()).setup().get();
        again.findViewById(R.id.erase_geometry_btn).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(again::isFinishing);
        assertTrue(stored("Submetida", 0).isEmpty());
    }

    @Test
    public void submittingWithAnExpiredSessionLeadsToLogin() throws Exception {
        GeometryActivity detail = openSaved();
        backend.expireSessions();
        // The session expires after the geometry was saved, so only the submit call is refused.
        detail.findViewById(R.id.submit_geometry_btn).performClick();
        waitFor(() -> sessionExpiredDialog() != null);
        Dialog expired = sessionExpiredDialog();
        ((AlertDialog) expired).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(LoginActivity.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
        // The refused geometry stays in the unsent state.
        assertEquals(1, stored("Por submeter", 1).size());
    }
}

