/*
 * Renders each day cell of a Caldroid month grid, layering backgrounds in a fixed order. A base
 * text colour comes first, then the disabled or default background, then an event-day background
 * with a coloured marker, and today is painted blue at each stage. Event colours live in a static
 * map keyed by a formatted date string and replaced through setEventColors, so every instance of
 * the adapter reads the same map. Padding is captured before the backgrounds change and restored
 * afterwards, and the library's setCustomResources runs last.
 */
package com.soldara.ifapmobile.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.PaintDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ifap.mobile.R;
import com.roomorama.caldroid.CaldroidFragment;
import com.roomorama.caldroid.CaldroidGridAdapter;
import com.soldara.ifapmobile.dialogs.AppLogger;
import com.soldara.ifapmobile.util.AppUtils;

import hirondelle.date4j.DateTime;

import java.text.DateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * A class, that can be used as an adapter for CaldroidFragment.
 */
public class CalendarCellAdapter extends CaldroidGridAdapter {

    /**
     * Static, so a map set through any adapter instance applies to every calendar grid. Keys must
     * be dates in the AppUtils date format, and values must be strings that Color.parseColor
     * accepts, such as a hex colour.
     */
    private static Map<String, String> eventColors = new HashMap<>();

	public CalendarCellAdapter(Context context, int month, int year, Map<String, Object> caldroidData, Map<String, Object> extraData) {
		super(context, month, year, caldroidData, extraData);
	}

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Reuses the recycled cell when the grid supplies one; otherwise custom_cell is inflated
        // without a parent.
        View cellView = convertView;

        // For reuse
        if (convertView == null) {
            cellView = inflater.inflate(R.layout.custom_cell, null);
        }

        // Setting a background drawable can replace a view's padding with the drawable's own, so
        // the original values are saved here and put back after all background changes.
        int topPadding = cellView.getPaddingTop();
        int leftPadding = cellView.getPaddingLeft();
        int bottomPadding = cellView.getPaddingBottom();
        int rightPadding = cellView.getPaddingRight();

        LinearLayout cellLayout = (LinearLayout) cellView.findViewById(R.id.custom_cell);
        TextView textDayNumber = (TextView) cellView.findViewById(R.id.tv1);
        View colorView = cellView.findViewById(R.id.view_event);

        // Reset first, because a recycled cell may still carry the grey or disabled colour from
        // its previous date.
        textDayNumber.setTextColor(Color.BLACK);

        // Get dateTime of this cell
        DateTime dateTime = this.datetimeList.get(position);
        Resources resources = context.getResources();

        // Set color of the dates in previous / next month
        if (dateTime.getMonth() != this.month) {
            textDayNumber.setTextColor(resources
                    .getColor(R.color.caldroid_darker_gray));
        }

        boolean shouldResetDiabledView = false;
        boolean shouldResetSelectedView = false;

        // Check if this day should be disabled
        if (minDateTime != null && dateTime.lt(minDateTime)) {
            shouldResetDiabledView = true;
        } else if (maxDateTime != null && dateTime.gt(maxDateTime)) {
            shouldResetDiabledView = true;
        } else if (disableDates != null
                && disableDates.indexOf(dateTime) != -1) {
            shouldResetDiabledView = true;
        }

        // Set color of the dates that are disabled
        if (shouldResetDiabledView) {
            textDayNumber
                    .setTextColor(CaldroidFragment.disabledTextColor);
            int color = CaldroidFragment.disabledBackgroundDrawable;

            // A value of -1 means no disabled background was configured, so the bundled
            // disable_cell drawable is used.
            if (color == -1) {
                cellView.setBackgroundResource(R.drawable.disable_cell);
            } else {
                cellView.setBackgroundResource(color);
            }

            // Today stays blue even when disabled, overriding the disabled background just set.
            if (dateTime.equals(getToday())) {
                cellView.setBackgroundColor(context.getResources().getColor(
						R.color.blue));
            }

        } else {
            shouldResetSelectedView = true;
        }

        // Reset the background of dates that are neither disabled nor selected
        if (shouldResetSelectedView && (selectedDates == null || selectedDates.indexOf(dateTime) == -1)) {
            if (dateTime.equals(getToday())) {
                cellView.setBackgroundColor(context.getResources().getColor(
						R.color.blue));
            } else {
                cellView.setBackgroundResource(R.drawable.cell_bg);
            }
        }

        textDayNumber.setText("" + dateTime.getDay());

        // This step runs after the disabled and default backgrounds: days with an event get
        // cell_bg_event_day (today blue again), other days cell_bg unless disabled or today.
        try {
            // Set customized color
            DateFormat dateFormat = AppUtils.Helper.getDateFormat();
            // The cell's date is parsed and formatted with the app date format so the key matches
            // how eventColors keys are written. A parse failure, or a colour string
            // Color.parseColor rejects, lands in the catch below.
            Date date = dateFormat.parse(dateTime.toString());
            String formatedDate = dateFormat.format(date);
            if (eventColors.containsKey(formatedDate)) {
                PaintDrawable paintDrawable = new PaintDrawable();
                paintDrawable.getPaint().setColor(Color.parseColor(eventColors.get(formatedDate)));
                // The marker is drawn as a rounded shape with a corner radius of 35 pixels, filled
                // with the event's colour.
                paintDrawable.setCornerRadius(35);
                colorView.setBackgroundDrawable(paintDrawable);
                colorView.setVisibility(View.VISIBLE);
                cellView.setBackgroundResource(R.drawable.cell_bg_event_day);
                if (dateTime.equals(getToday())) {
                    cellView.setBackgroundColor(context.getResources().getColor(
                            R.color.blue));
                }
            } else {
                colorView.setVisibility(View.INVISIBLE);
                // Disabled days and today keep the backgrounds set above.
                if (!shouldResetDiabledView && !dateTime.equals(getToday())) {
                    cellView.setBackgroundResource(R.drawable.cell_bg);
                }
            }
        } catch (Exception e) {
            // Errors are only logged, so the cell still gets its padding restored and its custom
            // resources applied.
            AppLogger.INSTANCE.logError(CalendarCellAdapter.class.getName(), e);
        }

        // Restore the original padding
        cellView.setPadding(leftPadding, topPadding, rightPadding,
                bottomPadding);

        // Called after every background change in this method, so anything it sets takes
        // precedence over them.
        setCustomResources(dateTime, cellView, textDayNumber);

        return cellView;
    }

    /**
     * Replaces the shared static map rather than copying it. Cells pick up the new colours the
     * next time getView runs for them.
     */
    public void setEventColors(Map<String, String> colors) {
        eventColors = colors;
    }
}
