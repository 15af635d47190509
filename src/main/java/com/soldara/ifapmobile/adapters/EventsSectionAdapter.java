/*
 * Feeds a sticky-header list of events grouped by date, where each run of consecutive events with
 * the same section date string forms one section. The section start positions and titles are
 * computed from the events list in the constructor and again in setEvents. Titles are computed
 * after starts because they read them. Header ids come from the date digits, header views
 * highlight today's date, and the SectionIndexer methods map between sections and row positions
 * using the start array.
 */
package com.soldara.ifapmobile.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.ifap.mobile.R;
import com.soldara.ifapmobile.dialogs.AppLogger;
import com.soldara.ifapmobile.models.EventResponse;
import com.soldara.ifapmobile.views.CustomFontTextView;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class EventsSectionAdapter extends BaseAdapter implements StickyListHeadersAdapter, SectionIndexer {

    private final Context context;
    /**
     * Index of the first event of each section, in ascending order; sectionTitles holds the
     * matching date strings at the same indices.
     */
    private int[] sectionStarts;
    private String[] sectionTitles;
    private LayoutInflater inflater;
    private ArrayList<EventResponse> events;

    public EventsSectionAdapter(Context context, ArrayList<EventResponse> events) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.events = events;
        this.sectionStarts = computeSectionStarts();
        this.sectionTitles = computeSectionTitles();
    }

    /**
     * Only adjacent rows are compared, so the list must arrive ordered by date. Dates A, A, B, A
     * give starts 0, 2, 3, so A appears as two separate sections.
     */
    private int[] computeSectionStarts() {
        List<Integer> sectionStartsList = new ArrayList<>();

        String currentDate = "";
        int eventsSize = events.size();

        if (eventsSize > 0) {
            currentDate = events.get(0).getSectionDate();
            sectionStartsList.add(0);

            for (int i = 1; i < events.size(); i++) {
                if (!events.get(i).getSectionDate().equals(currentDate)) {
                    currentDate = events.get(i).getSectionDate();
                    sectionStartsList.add(i);
                }
            }
        }

        int[] sectionStartsArray = new int[sectionStartsList.size()];
        for (int i = 0; i < sectionStartsList.size(); i++) {
            sectionStartsArray[i] = sectionStartsList.get(i);
        }

        return sectionStartsArray;
    }

    /**
     * Must run after sectionStarts is assigned, since it reads that array. Each title is the date
     * of its section's first event.
     */
    private String[] computeSectionTitles() {
        String[] sectionTitles = new String[sectionStarts.length];
        for (int i = 0; i < sectionStarts.length; i++) {

            sectionTitles[i] = events.get(sectionStarts[i]).getSectionDate();
        }
        return sectionTitles;
    }

    @Override
    public long getHeaderId(int i) {
        // Dashes are removed so a yyyy-MM-dd date becomes an eight-digit number, giving rows of
        // the same day the same header id. A date that does not parse is logged and leaves -1, so
        // all such rows share one header.
        String dateComponent = events.get(i).getSectionDate();
        dateComponent = dateComponent.replace("-", "");
        long result = -1;
        try {
            result = Long.parseLong(dateComponent);
        } catch (NumberFormatException e) {
            AppLogger.INSTANCE.logError(EventsSectionAdapter.class.getName(), e);
        }
        return result;
    }

    /**
     * Recomputes starts before titles, then notifies the list so the headers and the index match
     * the new data.
     */
    public void setEvents(ArrayList<EventResponse> eventsList) {
        this.events = eventsList;
        this.sectionStarts = computeSectionStarts();
        this.sectionTitles = computeSectionTitles();
        this.notifyDataSetChanged();
    }

    @Override
    public View getHeaderView(int i, View view, ViewGroup viewGroup) {
        HeaderHolder holder;

        if (view == null) {
            holder = new HeaderHolder();
            view = inflater.inflate(R.layout.header, viewGroup, false);
            holder.headerView = (RelativeLayout) view.findViewById(R.id.header_view);
            holder.titleText = (CustomFontTextView) view.findViewById(R.id.text1);
            view.setTag(holder);
        } else {
            holder = (HeaderHolder) view.getTag();
        }

        String title = events.get(i).getSectionDate();
        holder.titleText.setText(title);

        // Today's date is formatted with the same yyyy-MM-dd pattern so it can match the header
        // title string exactly. A header in another format never gets the today colours.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        Date date = new Date();
        String currentDate = sdf.format(date);
        if (currentDate.equals(title)) {
            holder.headerView.setBackgroundColor(context.getResources().getColor(R.color.section_list_background_today));
            holder.titleText.setTextColor(context.getResources().getColor(R.color.white));
        } else {
            holder.headerView.setBackgroundColor(context.getResources().getColor(R.color.section_list_background));
            holder.titleText.setTextColor(context.getResources().getColor(R.color.list_dark_gray_title_text));
        }

        return view;
    }

    @Override
    public int getCount() {
        return events.size();
    }

    @Override
    public Object getItem(int i) {
        return events.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public int getPositionForSection(int section) {
        // Out-of-range section numbers are clamped to the first or last section. For example, with
        // starts 0, 2, 3, a request for section 7 returns position 3.
        if (section >= sectionStarts.length) {
            section = sectionStarts.length - 1;
        } else if (section < 0) {
            section = 0;
        }
        return sectionStarts[section];
    }

    @Override
    public int getSectionForPosition(int position) {
        // Scans for the first start beyond the position and returns the section before it. With
        // starts 0, 2, 3, position 1 gives section 0, and position 5 falls through to section 2.
        int i = 0;
        for (; i < sectionStarts.length; i++) {
            if (position < sectionStarts[i]) {
                return i - 1;
            }
        }
        return sectionStarts.length - 1;
    }

    @Override
    public Object[] getSections() {
        return sectionTitles;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        EventHolder holder;

        if (view == null) {
            holder = new EventHolder();
            view = inflater.inflate(R.layout.test_list_item_layout, viewGroup, false);
            holder.eventText = (TextView) view.findViewById(R.id.text_event);
            holder.colorView = view.findViewById(R.id.view_color);
            view.setTag(holder);
        } else {
            holder = (EventHolder) view.getTag();
        }

        holder.eventText.setText(events.get(i).getSubject());
        // The event colour string goes through Color.parseColor, which throws
        // IllegalArgumentException for formats it does not recognise.
        holder.colorView.setBackgroundColor(Color.parseColor(events.get(i).getColor()));

        return view;
    }

    /**
     * View holders are cached in each row's tag so recycled views skip findViewById.
     */
    class HeaderHolder {
        RelativeLayout headerView;
        TextView titleText;
    }

    class EventHolder {
        TextView eventText;
        View colorView;
    }
}
