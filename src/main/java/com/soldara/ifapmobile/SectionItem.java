/*
 * A FastAdapter header row with a title and a checkbox that can be shown, hidden and checked.
 * Callers set checked, checkBoxVisible and the listener on the item, and bindView copies them onto
 * a SectionViewHolder that getViewHolder builds over the section_item layout. The state lives in
 * the item, not the holder, so a change made with a setter appears on screen only after the row is
 * bound again.
 */
package com.soldara.ifapmobile;

import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.ifap.mobile.R;
import com.mikepenz.fastadapter.items.AbstractItem;

import java.util.List;

/**
 * A day header of the gallery list, with a checkbox that selects the whole day.
 */
public final class SectionItem extends AbstractItem<SectionItem, SectionItem.SectionViewHolder> {
    private final String title;
    /**
     * This field is read only in bindView. A tap on the box does not write it back here; only the
     * caller's listener can update it.
     */
    private boolean checked;
    private boolean checkBoxVisible;
    private CompoundButton.OnCheckedChangeListener checkedChangeListener;

    public SectionItem(String title) {
        this.title = title;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public boolean isCheckBoxVisible() {
        return checkBoxVisible;
    }

    public void setCheckBoxVisible(boolean checkBoxVisible) {
        this.checkBoxVisible = checkBoxVisible;
    }

    public void setCheckedChangeListener(CompoundButton.OnCheckedChangeListener checkedChangeListener) {
        this.checkedChangeListener = checkedChangeListener;
    }

    @Override
    public SectionViewHolder getViewHolder(View v) {
        return new SectionViewHolder(v);
    }

    @Override
    public int getType() {
        // FastAdapter uses this id as the view type, so only rows with this id share recycled
        // holders.
        return R.id.SECTION_ID;
    }

    @Override
    public int getLayoutRes() {
        return R.layout.section_item;
    }

    /**
     * The listener is detached while the box is set, so a recycled holder never reports the
     * previous item's state.
     */
    @Override
    public void bindView(SectionViewHolder holder, List<Object> payloads) {
        super.bindView(holder, payloads);
        holder.title.setText(title);
        holder.checkBox.setOnCheckedChangeListener(null);
        holder.checkBox.setChecked(checked);
        // GONE rather than INVISIBLE, so a hidden box takes no room in the row.
        holder.checkBox.setVisibility(checkBoxVisible ? View.VISIBLE : View.GONE);
        holder.checkBox.setOnCheckedChangeListener(checkedChangeListener);
    }

    public static final class SectionViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final CheckBox checkBox;

        /**
         * Both children are looked up once, when the holder is created, so each bind only sets
         * values on them.
         */
        public SectionViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.section_title);
            checkBox = view.findViewById(R.id.section_check_box);
        }
    }
}
