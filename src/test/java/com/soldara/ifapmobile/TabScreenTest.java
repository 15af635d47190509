/*
 * Checks the screens a logged-in user reaches: the five-tab activity and its pages, the dashboard,
 * the menu's buttons and logout, and the settings and main activities. The dashboard is fed from
 * one photo and one geometry stored through the view models. Settings and main are opened by
 * retargeting the login intent to their class. Started activities are read back from the
 * application's Robolectric shadow and are not run, and pager pages are found by their fragment
 * tags.
 */
package com.soldara.ifapmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.ifap.mobile.R;
import com.soldara.ifapmobile.activities.CalendarActivity;
import com.soldara.ifapmobile.activities.LoginActivity;
import com.soldara.ifapmobile.activities.MainActivity;
import com.soldara.ifapmobile.activities.MessagesActivity;
import com.soldara.ifapmobile.activities.PaymentsActivity;
import com.soldara.ifapmobile.activities.SettingsActivity;
import com.soldara.ifapmobile.activities.TabActivity;
import com.soldara.ifapmobile.database.Coordinates;
import com.soldara.ifapmobile.database.Geometry;
import com.soldara.ifapmobile.database.ImageRecord;
import com.soldara.ifapmobile.fragments.DashboardFragment;
import com.soldara.ifapmobile.fragments.MenuFragment;
import com.soldara.ifapmobile.viewmodel.GeometryViewModel;
import com.soldara.ifapmobile.viewmodel.ImageViewModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** After login: the tabs, the dashboard, the menu, and the two screens nothing in the app starts. */
@RunWith(RobolectricTestRunner.class)
public class TabScreenTest extends BackendTest {
    /**
     * Reads from the application's shadow, so starts made from any activity or fragment in the
     * test are seen. Each call removes one intent, in the order they were started, and returns
     * null when none is left.
     */
    private static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void fiveTabsWithTitlesEachShowingItsPage() throws Exception {
        TabActivity tabs = open(TabActivity.class, loggedIn());
        TabLayout tabLayout = tabs.findViewById(R.id.tab_layout);
        // The titles are read in tab order, so the list also fixes each page's position: 1 is the
        // gallery used by the photo tests and 4 is the menu.
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            titles.add(tabLayout.getTabAt(i).getText().toString());
        }
        assertEquals(List.of("Início", "Galeria", "Mapa", "Explorações", "Menu"), titles);
        // Right after opening, page 0 is the dashboard.
        assertTrue(visibleFragment(tabs) instanceof DashboardFragment);

        tabLayout.getTabAt(4).view.performClick();
        // The tab click does not change the page at once, so the test waits before asserting
        // position 4.
        waitFor(() -> visibleFragment(tabs) instanceof MenuFragment);
        assertEquals(4, tabs.viewPager.getCurrentItem());
        assertTrue(visibleFragment(tabs) instanceof MenuFragment);
    }

    /**
     * Returns the fragment at the current pager position only if it is resumed and marked
     * user-visible, and null otherwise. At item 4 it looks up android:switcher:<view_pager id>:4.
     * Because instanceof on null is false, the waits keep polling until the page is really shown.
     */
    private static Fragment visibleFragment(TabActivity tabs) {
        int page = tabs.viewPager.getCurrentItem();
        Fragment fragment = tabs.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.view_pager + ":" + page);
        return fragment != null && fragment.isResumed() && fragment.getUserVisibleHint() ? fragment : null;
    }

    @Test
    public void dashboardGreetsTheUserAndListsNextEventsAndWhatIsUnsent() throws Exception {
        // One unsent photo (Stateless, scope 1, parcel P-101) and one geometry in state Por
        // submeter are stored before the tabs open, so the dashboard has exactly one of each to
        // list.
        new ImageViewModel(RuntimeEnvironment.getApplication())
                .insertImage(new ImageRecord("20261216_101500", "/photos/a.jpg", "Stateless", 1, "P-101", "x", 0));
        ArrayList<Coordinates> points = new ArrayList<>(Collections.singletonList(new Coordinates(38.72, -9.14)));
        new GeometryViewModel(RuntimeEnvironment.getApplication())
                .insertGeometry(new Geometry("2026-12-16T10:00", "Poço", "Por submeter", "", "Ponto", points));
        TabActivity tabs = open(TabActivity.class, loggedIn());

        RecyclerView events = tabs.findViewById(R.id.next_events_list);
        RecyclerView geometries = tabs.findViewById(R.id.unsent_geo_rview);
        // Both lists are awaited together. The three events and the name Ana Silva come from the
        // backend and login helpers, not from anything this test stores.
        waitFor(() -> events.getChildCount() == 3 && geometries.getChildCount() == 1);
        assertEquals("Ana Silva", ((TextView) tabs.findViewById(R.id.user_name_text)).getText().toString());
        assertEquals("Sessão De Esclarecimento", texts(events.getChildAt(0)).get(0));
        // The second text of the first event must end in a period, a space and the day of the
        // month 50 days from today: if that date falls on the 9th, the suffix is ". 9".
        assertTrue(texts(events.getChildAt(0)).get(1).endsWith(". " + LocalDate.now().plusDays(50).getDayOfMonth()));
        assertEquals(View.VISIBLE, tabs.findViewById(R.id.unsent_geometries_layout).getVisibility());
        assertTrue(texts(geometries.getChildAt(0)).contains("Poço"));
        // The photo block is awaited on its own. With one photo, the single-photo layout shows and
        // the two-photo layout stays gone.
        waitFor(() -> tabs.findViewById(R.id.unsent_photos_layout).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, tabs.findViewById(R.id.one_photo_layout).getVisibility());
        assertEquals(View.GONE, tabs.findViewById(R.id.two_photos_layout).getVisibility());
        // Parcel P-101 is reported as Com Parcelas and scope 1 as Parcelário.
        assertEquals("Com Parcelas", ((TextView) tabs.findViewById(R.id.one_photo_parcels)).getText().toString());
        assertEquals("Âmbito: Parcelário", ((TextView) tabs.findViewById(R.id.one_photo_scope)).getText().toString());
    }

    /**
     * Collects texts depth-first in child order, so index 0 is the first TextView in layout order.
     * Buttons and EditTexts count as TextViews, and views that are neither a TextView nor a
     * ViewGroup add nothing.
     */
    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((android.view.ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    @Test
    public void menuOpensCalendarMessagesPaymentsAndLogsOut() throws Exception {
        TabActivity tabs = open(TabActivity.class, loggedIn());
        ((TabLayout) tabs.findViewById(R.id.tab_layout)).getTabAt(4).view.performClick();
        waitFor(() -> visibleFragment(tabs) instanceof MenuFragment);
        View menu = visibleFragment(tabs).requireView();

        // Each start is read right after its click, so each intent is matched to the button that
        // produced it.
        menu.findViewById(R.id.calendar_button).performClick();
        assertEquals(CalendarActivity.class.getName(), nextStarted().getComponent().getClassName());
        menu.findViewById(R.id.mensagens_button).performClick();
        assertEquals(MessagesActivity.class.getName(), nextStarted().getComponent().getClassName());
        menu.findViewById(R.id.pagamentos_button).performClick();
        assertEquals(PaymentsActivity.class.getName(), nextStarted().getComponent().getClassName());

        menu.findViewById(R.id.logout_txt_view).performClick();
        Intent login = nextStarted();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // assertEquals on getFlags means no flag other than NEW_TASK and CLEAR_TASK may be set on
        // the login intent.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, login.getFlags());
        // Logout also finishes the tabs, resets the network username to ifap-mobile and sets the
        // fingerprint-dialog flag in ConfigsSharedPrefs.
        assertTrue(tabs.isFinishing());
        assertEquals("ifap-mobile", IFAPApplication.companion.getUsernameNetwork());
        assertTrue(tabs.getSharedPreferences("ConfigsSharedPrefs", Context.MODE_PRIVATE)
                .getBoolean("is_show_fingerprint_dialog", false));
    }

    @Test
    public void settingsListsFingerprintAndLogoutAndLogsOut() throws Exception {
        // setClass changes only the component of the intent from loggedIn(), so its extras reach
        // SettingsActivity unchanged.
        SettingsActivity settings = open(SettingsActivity.class, loggedIn().setClass(RuntimeEnvironment.getApplication(), SettingsActivity.class));
        RecyclerView rows = settings.findViewById(R.id.recyclerViewSettings);
        // Three adapter items are expected. The middle row yields "" because it either has no
        // TextView or its first text is empty.
        assertEquals(3, rows.getAdapter().getItemCount());
        assertEquals(List.of("Impressão digital", "", "Terminar sessão"), List.of(
                firstText(rows.getChildAt(0)), firstText(rows.getChildAt(1)), firstText(rows.getChildAt(2))));

        // Clicking the logout row starts login and finishes the settings screen.
        rows.getChildAt(2).performClick();
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(settings.isFinishing());
    }

    /**
     * Returns "" when the row has no TextView, so a row without text still compares equal to an
     * empty string.
     */
    private static String firstText(View row) {
        List<String> texts = texts(row);
        return texts.isEmpty() ? "" : texts.get(0);
    }

    @Test
    public void mainActivityHostsTheDashboard() throws Exception {
        // MainActivity shows the dashboard in fragment_content instead of a pager, with the same
        // user name.
        MainActivity main = open(MainActivity.class, loggedIn().setClass(RuntimeEnvironment.getApplication(), MainActivity.class));
        Fragment shown = main.getSupportFragmentManager().findFragmentById(R.id.fragment_content);
        assertTrue(shown instanceof DashboardFragment);
        assertEquals("Ana Silva", ((TextView) main.findViewById(R.id.user_name_text)).getText().toString());
        assertFalse(main.isFinishing());
    }
}
