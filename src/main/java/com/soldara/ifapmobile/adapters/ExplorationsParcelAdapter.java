/*
 * Shows a RecyclerView list of investment polygons as parcel rows with number, operation name and
 * area, and opens a map screen for the tapped polygon. Each row's text comes from string resources
 * filled with polygon fields and rendered as HTML. Each bind installs a click listener that passes
 * the bound polygon to ExplorationsMapActivity as an intent extra.
 */
package com.soldara.ifapmobile.adapters;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.text.HtmlCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.ifap.mobile.R;
import com.soldara.ifapmobile.activities.ExplorationsMapActivity;
import com.soldara.ifapmobile.models.InvestmentPolygon;

import kotlin.jvm.internal.Intrinsics;

import java.util.List;

public final class ExplorationsParcelAdapter extends RecyclerView.Adapter<ExplorationsParcelAdapter.ParcelHolder> {

    private List<InvestmentPolygon> polygons;

    public ExplorationsParcelAdapter(List<InvestmentPolygon> polygonsList) {
        // Kotlin Intrinsics checks throw at once when given null, so a null list fails here rather
        // than on the first bind.
        Intrinsics.checkNotNullParameter(polygonsList, "polygonsList");
        this.polygons = polygonsList;
    }

    public final class ParcelHolder extends RecyclerView.ViewHolder {
        private TextView numberText;
        private TextView nameText;
        private TextView areaText;
        private ImageView arrowImage;
        private RecyclerView subparcelRecycler;

        public ParcelHolder(View view) {
            super(view);
            Intrinsics.checkNotNullParameter(view, "itemView");
            this.numberText = view.findViewById(R.id.explorations_parcel_number_text_view);
            this.nameText = view.findViewById(R.id.explorations_parcel_name_text_view);
            this.areaText = view.findViewById(R.id.explorations_area_text_view);
            this.arrowImage = view.findViewById(R.id.arrow_image);
            // The arrow is hidden when each holder is created, so no row shows it.
            this.arrowImage.setVisibility(View.GONE);
            this.subparcelRecycler = view.findViewById(R.id.explorations_subparcel_recycler_view);
        }

        public final TextView getAreaText() {
            return this.areaText;
        }

        public final TextView getNumberText() {
            return this.numberText;
        }

        public final TextView getNameText() {
            return this.nameText;
        }
    }

    /**
     * Starts the map activity from the row's own context, with the polygon stored under the
     * polygonInfo key that the receiving screen must use to read it. The clicked view argument is
     * not read.
     */
    private static final void openParcelDetail(ParcelHolder holder, InvestmentPolygon polygonItem, View it) {
        Intrinsics.checkNotNullParameter(holder, "$holder");
        Intrinsics.checkNotNullParameter(polygonItem, "$polygonItem");
        Intent intent = new Intent(holder.itemView.getContext(), ExplorationsMapActivity.class);
        intent.putExtra("polygonInfo", polygonItem);
        holder.itemView.getContext().startActivity(intent);
    }

    @Override
    public ExplorationsParcelAdapter.ParcelHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Intrinsics.checkNotNullParameter(parent, "parent");
        View inflate = LayoutInflater.from(parent.getContext()).inflate(R.layout.explorations_parcel_item, parent, false);
        Intrinsics.checkNotNullExpressionValue(inflate, "from(parent.context)\n   \u2026rcel_item, parent, false)");
        return new ParcelHolder(inflate);
    }

    @Override
    public int getItemCount() {
        return this.polygons.size();
    }

    @Override
    public void onBindViewHolder(ParcelHolder holder, int position) {
        Intrinsics.checkNotNullParameter(holder, "holder");
        InvestmentPolygon polygonItem = this.polygons.get(position);
        holder.getNumberText().setText(polygonItem.getNumber());
        String name = polygonItem.getName();
        CharSequence charSequence = "";
        // A null or empty name becomes an empty string, so the format argument is never null.
        if (name != null && name.length() != 0) {
            charSequence = polygonItem.getName();
        }
        TextView nameText = holder.getNameText();
        // Flag 0 is legacy HTML mode, so any markup in the string resource is rendered around the
        // inserted value.
        nameText.setText(HtmlCompat.fromHtml(holder.itemView.getContext().getString(R.string.explorations_operation_investment, charSequence), 0));
        // The area is converted with String.valueOf, so it appears in Java's default number form
        // without localized formatting.
        holder.getAreaText().setText(HtmlCompat.fromHtml(holder.itemView.getContext().getString(R.string.explorations_area_parcel, String.valueOf(polygonItem.getArea())), 0));

        // Set on every bind, so a recycled row opens the polygon currently bound to it rather than
        // the one it showed before.
        holder.itemView.setOnClickListener((view) -> openParcelDetail(holder, polygonItem, view));
    }
}
