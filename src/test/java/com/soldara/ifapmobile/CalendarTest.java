/*
 * Drives the calendar screen against the test backend after a login. It checks the month grid, the
 * day-grouped event list, the filter dialog, the event detail screen, the back button and an
 * expired session. Most tests open the screen through openCalendar, which waits until the list has
 * events, and then read the state back through small helpers: listed for the list items, cell and
 * marker for a day in the grid, and choices for the filter's check boxes. The counts assume one
 * list row per event day: Abertura covers days 4 to 15, which is 12 rows, plus 1 Pagamento row and
 * 2 Sessão rows, 15 in all.
 */
package com.soldara.ifapmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.ifap.mobile.R;
import com.roomorama.caldroid.CaldroidGridAdapter;
import com.soldara.ifapmobile.activities.CalendarActivity;
import com.soldara.ifapmobile.activities.CalendarEventDetailActivity;
import com.soldara.ifapmobile.activities.LoginActivity;
import com.soldara.ifapmobile.fragments.CalendarFragment;
import com.soldara.ifapmobile.models.EventResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.android.controller.ActivityController;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import app.state.SearchFilter;
import backend.IfapBackend;
import hirondelle.date4j.DateTime;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * The calendar against the backend stand-in, whose events lie 4-15 days (Abertura, type 1), 25 days
 * (Pagamento, type 2), 49-50 days (Sessão, type 1) from today and 41-44 days before it.
 */
@RunWith(RobolectricTestRunner.class)
public class CalendarTest extends BackendTest {
    /**
     * Fixed when the class loads, so every expected date in a test is computed from the same day.
     */
    private static final LocalDate TODAY = LocalDate.now();

    /**
     * Kept so a test can drive the screen's lifecycle after opening it.
     */
    private ActivityController<CalendarActivity> calendarScreen;

    private CalendarActivity openCalendar() throws InterruptedException {
        // Only the login is needed here; its started intent is ignored and the calendar is built
        // directly.
        loggedIn();
        calendarScreen = Robolectric.buildActivity(CalendarActivity.class).setup();
        CalendarActivity calendar = calendarScreen.get();
        // waitFor gives up after 200 rounds of 25 ms without failing, so an empty list shows up in
        // the assertions that follow.
        waitFor(() -> !listed(calendar).isEmpty());
        return calendar;
    }

    private static List<EventResponse> listed(CalendarActivity calendar) {
        StickyListHeadersListView list = calendar.findViewById(R.id.calendarEventList);
        List<EventResponse> events = new ArrayList<>();
        // A list that has no adapter yet yields an empty result rather than failing.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            events.add((EventResponse) list.getAdapter().getItem(i));
        }
        return events;
    }

    private static CalendarFragment caldroid(CalendarActivity calendar) {
        return (CalendarFragment) calendar.getSupportFragmentManager().findFragmentByTag("caldroid");
    }

    private static Date date(LocalDate day) {
        // Midnight of that day in the system time zone, as the Date the calendar listener takes.
        return Date.from(day.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    /** A day's cell, as the month grid draws it. */
    private static View cell(CalendarActivity calendar, LocalDate day) {
        // Every time field is zero; indexOf finds the day only if a month page holds an equal
        // value.
        DateTime dateTime = new DateTime(day.getYear(), day.getMonthValue(), day.getDayOfMonth(), 0, 0, 0, 0);
        for (CaldroidGridAdapter month : caldroid(calendar).getDatePagerAdapters()) {
            int position = month.getDatetimeList().indexOf(dateTime);
            if (position >= 0) {
                // A null convertView makes the adapter build a fresh cell for that position.
                return month.getView(position, null, null);
            }
        }
        // A day outside every loaded month page fails the test here.
        throw new AssertionError("no cell for " + day);
    }

    /** The marker dot of a day's cell. */
    private static int marker(CalendarActivity calendar, LocalDate day) {
        return cell(calendar, day).findViewById(R.id.view_event).getVisibility();
    }

    @Test
    public void theMonthMarksEventDaysAndListsEventsByDay() throws Exception {
        CalendarActivity calendar = openCalendar();

        // Day 4 starts Abertura and day 1 has no event; today's cell is drawn on blue.
        assertEquals(View.VISIBLE, marker(calendar, TODAY.plusDays(4)));
        assertEquals(View.INVISIBLE, marker(calendar, TODAY.plusDays(1)));
        assertEquals(calendar.getColor(R.color.blue), ((ColorDrawable) cell(calendar, TODAY).getBackground()).getColor());
        List<EventResponse> events = listed(calendar);
        assertEquals("Abertura de candidaturas", events.get(0).getSubject());
        assertEquals(TODAY.plusDays(4).toString(), events.get(0).getSectionDate());
        // 12 Abertura days (4 to 15), plus 1 Pagamento, plus 2 Sessão rows; the events before
        // today are not listed.
        assertEquals(12 + 1 + 2, events.size());
        assertEquals(TODAY.plusDays(50).toString(), events.get(events.size() - 1).getSectionDate());
    }

    @Test
    public void daysAndMonthsMoveTheList() throws Exception {
        CalendarActivity calendar = openCalendar();
        CalendarFragment month = caldroid(calendar);

        // Day 10 lies inside Abertura, so the list starts there; day 16 has no event, so the list
        // moves on to the next event day, day 25.
        month.getCaldroidListener().onSelectDate(date(TODAY.plusDays(10)), new View(calendar));
        assertEquals(TODAY.plusDays(10).toString(), listed(calendar).get(0).getSectionDate());
        month.getCaldroidListener().onSelectDate(date(TODAY.plusDays(16)), new View(calendar));
        assertEquals(TODAY.plusDays(25).toString(), listed(calendar).get(0).getSectionDate());

        // The left arrow starts disabled in the current month and becomes enabled once the next
        // month is shown.
        assertFalse(month.getLeftArrowButton().isEnabled());
        month.getRightArrowButton().performClick();
        idle();
        LocalDate nextMonth = TODAY.withDayOfMonth(1).plusMonths(1);
        // ISO dates compare as text in date order, so this checks that the first row falls on or
        // after the 1st of next month.
        assertTrue(listed(calendar).get(0).getSectionDate().compareTo(nextMonth.toString()) >= 0);
        assertTrue(month.getLeftArrowButton().isEnabled());
        month.getLeftArrowButton().performClick();
        idle();
        // Back in the current month, the list starts again at the first upcoming event, day 4.
        assertEquals(TODAY.plusDays(4).toString(), listed(calendar).get(0).getSectionDate());
    }

    @Test
    public void theMenuHidesAndShowsTheMonth() throws Exception {
        CalendarActivity calendar = openCalendar();
        StickyListHeadersListView list = calendar.findViewById(R.id.calendarEventList);
        // The month grid sits in the list as its one header view; the menu item removes it and
        // then restores it.
        assertEquals(1, list.getHeaderViewsCount());

        shadowOf(calendar).clickMenuItem(R.id.action_toggle_calendar_view);
        assertEquals(0, list.getHeaderViewsCount());
        shadowOf(calendar).clickMenuItem(R.id.action_toggle_calendar_view);
        assertEquals(1, list.getHeaderViewsCount());
    }

    private static Dialog openFilter(CalendarActivity calendar) throws InterruptedException {
        shadowOf(calendar).clickMenuItem(R.id.action_search);
        idle();
        // The filter dialog is the second fragment, after the month grid's; its container becomes
        // visible once the server's choices have arrived.
        Dialog dialog = ((DialogFragment) calendar.getSupportFragmentManager().getFragments().get(1)).getDialog();
        waitFor(() -> dialog.findViewById(R.id.container).getVisibility() == View.VISIBLE);
        return dialog;
    }

    private static List<CheckBox> choices(Dialog dialog) {
        List<CheckBox> boxes = new ArrayList<>();
        ViewGroup container = dialog.findViewById(R.id.container);
        for (int i = 0; i < container.getChildCount(); i++) {
            // Only check boxes are kept, in their on-screen order; other children of the container
            // are skipped.
            if (container.getChildAt(i) instanceof CheckBox) {
                boxes.add((CheckBox) container.getChildAt(i));
            }
        }
        return boxes;
    }

    @Test
    public void theFilterListsTheServersChoicesAndNarrowsTheList() throws Exception {
        CalendarActivity calendar = openCalendar();
        Dialog dialog = openFilter(calendar);
        List<String> names = new ArrayList<>();
        for (CheckBox box : choices(dialog)) {
            names.add(box.getText().toString());
        }
        assertEquals(List.of("Candidaturas", "Pagamentos", "Norte", "Centro", "Sul", "Pedido Único", "Investimento"), names);

        // Checking the first choice and filtering drops the Pagamento row, leaving 12 Abertura
        // plus 2 Sessão rows, which is 14.
        choices(dialog).get(0).setChecked(true);
        dialog.findViewById(R.id.button_filter).performClick();
        waitFor(() -> listed(calendar).stream().noneMatch(e -> e.getSubject().startsWith("Pagamento")));
        assertTrue(listed(calendar).stream().noneMatch(e -> e.getSubject().startsWith("Pagamento")));
        assertEquals(12 + 2, listed(calendar).size());

        Dialog again = openFilter(calendar);
        // The reopened dialog shows the earlier choice; clearing then unchecks everything and
        // resets the start date to the 1st of the current month.
        assertTrue(choices(again).get(0).isChecked());
        again.findViewById(R.id.button_clear).performClick();
        assertTrue(choices(again).stream().noneMatch(CheckBox::isChecked));
        assertEquals(TODAY.withDayOfMonth(1).toString(), ((TextView) again.findViewById(R.id.fistDateButton)).getText().toString());

        String end = ((TextView) again.findViewById(R.id.lastDateButton)).getText().toString();
        LocalDate endDay = LocalDate.parse(end);
        again.findViewById(R.id.fistDateButton).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from 0, hence the minus one.
        picker.updateDate(endDay.getYear(), endDay.getMonthValue() - 1, endDay.getDayOfMonth());
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Choosing the end date as the start date is accepted and shown on the start button.
        assertEquals(end, ((TextView) again.findViewById(R.id.fistDateButton)).getText().toString());
    }

    @Test
    public void theFilterKeepsItsChoicesOnceWhenThePersonComesBackToTheApp() throws Exception {
        Dialog dialog = openFilter(openCalendar());
        // Leaving the screen and coming back reloads the choices; 7 boxes means they are not added
        // a second time.
        calendarScreen.pause().stop().start().resume();
        waitFor(() -> dialog.findViewById(R.id.container).getVisibility() == View.VISIBLE);
        assertEquals(7, choices(dialog).size());
    }

    @Test
    public void filteringAfterTheChoicesFailedToLoadIsHarmless() throws Exception {
        CalendarActivity calendar = openCalendar();
        // With the backend down the dialog shows its error view; the backend is then restarted on
        // the same port before filtering.
        backend.stop();
        shadowOf(calendar).clickMenuItem(R.id.action_search);
        idle();
        Dialog dialog = ((DialogFragment) calendar.getSupportFragmentManager().getFragments().get(1)).getDialog();
        waitFor(() -> dialog.findViewById(R.id.error_view).getVisibility() == View.VISIBLE);
        backend = IfapBackend.start("stubs/backend-data.json", IfapBackend.PORT);

        dialog.findViewById(R.id.button_filter).performClick();
        // Filtering with no choices loaded closes the dialog and brings back the full list of 15
        // rows.
        waitFor(() -> listed(calendar).size() == 12 + 1 + 2 && calendar.findViewById(R.id.calendarEventList).isShown());
        assertFalse(dialog.isShowing());
        assertEquals(12 + 1 + 2, listed(calendar).size());
    }

    @Test
    public void aDayTappedWhenNothingIsListedChangesNothing() throws Exception {
        // Set before the screen opens, so the first load already uses these filters, and for them
        // the backend lists no event.
        SearchFilter.getInstance().setFilters(TODAY.toString(), TODAY.plusDays(60).toString(),
                List.of("2"), List.of("N"), List.of());
        loggedIn();
        CalendarActivity calendar = Robolectric.buildActivity(CalendarActivity.class).setup().get();
        TextView message = calendar.findViewById(R.id.textView);
        waitFor(() -> message.length() > 0);
        assertEquals("Sem eventos", message.getText().toString());

        caldroid(calendar).getCaldroidListener().onSelectDate(date(TODAY.plusDays(4)), new View(calendar));
        // With nothing listed, selecting a day that has events leaves the list empty.
        assertTrue(listed(calendar).isEmpty());
    }

    @Test
    public void anEventOpensItsDetailFromTheServer() throws Exception {
        CalendarActivity calendar = openCalendar();
        StickyListHeadersListView list = calendar.findViewById(R.id.calendarEventList);
        // Position 0 of the wrapped list is the month header, so position 1 is the first Abertura
        // row.
        list.getWrappedList().performItemClick(null, 1, 0);
        Intent detail = shadowOf(calendar).getNextStartedActivity();
        assertEquals(CalendarEventDetailActivity.class.getName(), detail.getComponent().getClassName());

        CalendarEventDetailActivity screen = Robolectric.buildActivity(CalendarEventDetailActivity.class, detail).setup().get();
        TextView title = screen.findViewById(R.id.titleTextView);
        ImageView header = screen.findViewById(R.id.headerImageView);
        // The title and the header image load separately, so the wait covers both.
        waitFor(() -> title.length() > 0 && header.getDrawable() != null);
        assertEquals("Abertura de candidaturas", title.getText().toString());
        assertEquals("Candidaturas ao Pedido Único.", ((TextView) screen.findViewById(R.id.descriptionTextView)).getText().toString());
        // The event's first and last days, each followed by Z and joined by até.
        assertEquals(TODAY.plusDays(4) + "Z até " + TODAY.plusDays(15) + "Z",
                ((TextView) screen.findViewById(R.id.dateTextView)).getText().toString());
        assertNotNull(header.getDrawable());
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void backClosesTheCalendar() throws Exception {
        loggedIn();
        ActivityController<CalendarActivity> screen = Robolectric.buildActivity(CalendarActivity.class).setup();
        waitFor(() -> !listed(screen.get()).isEmpty());
        screen.get().onBackPressed();
        assertTrue(screen.get().isFinishing());
        screen.pause().stop().destroy();
        assertTrue(screen.get().isDestroyed());
    }

    @Test
    public void anExpiredSessionLeadsToLogin() throws Exception {
        loggedIn();
        // Sessions expire after the login, so the calendar's first request meets an expired
        // session.
        backend.expireSessions();
        CalendarActivity calendar = Robolectric.buildActivity(CalendarActivity.class).setup().get();
        waitFor(() -> sessionExpiredDialog() != null);
        // Confirming the dialog starts the login screen.
        sessionExpiredDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(LoginActivity.class.getName(), shadowOf(calendar).getNextStartedActivity().getComponent().getClassName());
    }
}
