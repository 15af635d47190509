/*
 * Lists stored geometry records in a RecyclerView, one card per record, showing name, short date,
 * type and comment. Holders are inflated from geometry_list_item and cache their text views.
 * Binding fills the views from the geometry at that position and hides the title view.
 */
package com.soldara.ifapmobile.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ifap.mobile.R;
import com.soldara.ifapmobile.database.Geometry;

import kotlin.jvm.internal.Intrinsics;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import java.util.List;

public final class GeometryAdapter extends RecyclerView.Adapter<GeometryAdapter.GeometryHolder> {
    public static final class GeometryHolder extends RecyclerView.ViewHolder {
        private TextView statusText;
        private TextView dateText;
        private TextView titleText;
        private TextView typeText;
        private TextView commentaryText;

        public GeometryHolder(View view) {
            super(view);
            Intrinsics.checkNotNullParameter(view, "ItemView");
            this.statusText = view.findViewById(R.id.geometry_status);
            this.dateText = view.findViewById(R.id.geometry_date);
            this.titleText = view.findViewById(R.id.geometry_title);
            this.typeText = view.findViewById(R.id.geometry_type);
            this.commentaryText = view.findViewById(R.id.geometry_commentary);
        }

        public final TextView getCommentaryText() {
            return this.commentaryText;
        }

        public final TextView getDateText() {
            return this.dateText;
        }

        public final TextView getStatusText() {
            return this.statusText;
        }

        public final TextView getTitleText() {
            return this.titleText;
        }

        public final TextView getTypeText() {
            return this.typeText;
        }
    }

    /**
     * Kept by reference, so changes to the list reach the screen only after the owner notifies the
     * adapter.
     */
    private final List<Geometry> geometries;

    public GeometryAdapter(List<Geometry> geometryList) {
        Intrinsics.checkNotNullParameter(geometryList, "geometryList");
        this.geometries = geometryList;
    }

    @Override
    public GeometryHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Intrinsics.checkNotNullParameter(parent, "parent");
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.geometry_list_item, parent, false);
        Intrinsics.checkNotNullExpressionValue(view, "view");
        return new GeometryHolder(view);
    }

    @Override
    public int getItemCount() {
        return this.geometries.size();
    }

    @Override
    public void onBindViewHolder(GeometryHolder holder, int position) {
        Intrinsics.checkNotNullParameter(holder, "holder");
        Geometry geometry = this.geometries.get(position);

        // Every row gets the same left status icon whatever the geometry, with its name shown as
        // the status text.
        holder.getStatusText().setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_photo_card_state_por_enviar, 0, 0, 0);
        holder.getStatusText().setText(geometry.getName());

        // The timestamp must be in ISO local date-time form, with a T between date and time;
        // otherwise parse throws DateTimeParseException and binding fails. It is shown as an
        // abbreviated month and a two-digit day in the default locale.
        LocalDateTime localDateTime = LocalDateTime.parse(geometry.getTimestamp());
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("MMM dd");
        Intrinsics.checkNotNullExpressionValue(formatter, "ofPattern(\"MMM dd\")");
        String dateString = formatter.format(localDateTime);
        Intrinsics.checkNotNullExpressionValue(dateString, "formatter.format(localDateTime)");
        holder.getDateText().setText(dateString);

        // Hidden on every bind, so the layout's title slot never shows for geometries.
        holder.getTitleText().setVisibility(View.GONE);
        holder.getTypeText().setText(geometry.getType());
        holder.getCommentaryText().setText(geometry.getComment());
    }
}
