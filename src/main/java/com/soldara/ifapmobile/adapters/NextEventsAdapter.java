/*
 * Shows upcoming events in a RecyclerView as rows with the event name and its date text, both
 * taken unchanged from the model. Holders inflate next_events_rv_item_layout and keep references
 * to the two text views for binding.
 */
package com.soldara.ifapmobile.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ifap.mobile.R;
import com.soldara.ifapmobile.models.NextEvents;

import kotlin.jvm.internal.Intrinsics;

import java.util.ArrayList;

public final class NextEventsAdapter extends RecyclerView.Adapter<NextEventsAdapter.NextEventHolder> {
    public static final class NextEventHolder extends RecyclerView.ViewHolder {
        private final TextView dateText;
        private final TextView titleText;

        public NextEventHolder(View view) {
            super(view);
            Intrinsics.checkNotNullParameter(view, "ItemView");

            this.titleText = view.findViewById(R.id.eventTitle);
            this.dateText = view.findViewById(R.id.eventDate);
        }

        public final TextView getDateText() {
            return this.dateText;
        }

        public final TextView getTitleText() {
            return this.titleText;
        }
    }

    /**
     * Held by reference, so the caller adds or removes items in this list and must notify the
     * adapter for rows to update.
     */
    private final ArrayList<NextEvents> nextEvents;

    public NextEventsAdapter(ArrayList<NextEvents> nextEventsList) {
        Intrinsics.checkNotNullParameter(nextEventsList, "nextEventsList");
        this.nextEvents = nextEventsList;
    }

    @Override
    public NextEventsAdapter.NextEventHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Intrinsics.checkNotNullParameter(parent, "parent");
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.next_events_rv_item_layout, parent, false);
        Intrinsics.checkNotNullExpressionValue(view, "view");
        return new NextEventHolder(view);
    }

    @Override
    public int getItemCount() {
        return this.nextEvents.size();
    }

    @Override
    public void onBindViewHolder(NextEventsAdapter.NextEventHolder holder, int position) {
        Intrinsics.checkNotNullParameter(holder, "holder");
        NextEvents nextEvent = this.nextEvents.get(position);
        Intrinsics.checkNotNullExpressionValue(nextEvent, "nextEventsList[position]");
        NextEvents event = nextEvent;
        holder.getTitleText().setText(event.getEventName());
        // The date string is displayed as given, with no parsing or formatting.
        holder.getDateText().setText(event.getEventDate());
    }
}
