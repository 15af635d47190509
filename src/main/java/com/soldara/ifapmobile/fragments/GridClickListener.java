package com.soldara.ifapmobile.fragments;

import android.view.View;

import androidx.gridlayout.widget.GridLayout;

import h.z.d.r;

import java.util.List;

/**
 * Captures the lists, grids and refs that GlideTransforms.handleGridClick needs, fixed when the
 * listener is created.
 */
public final class GridClickListener implements View.OnClickListener {
    public final GlideTransforms glideTransforms;
    public final List itemList;
    public final List secondList;
    public final GridLayout gridLayout;
    public final GridLayout gridLayout2;
    public final r firstRef;
    public final View view;
    public final r secondRef;
    public final r thirdRef;
    public final r fourthRef;

    @Override
    public final void onClick(View clicked) {
        // The clicked view is passed last, so the handler receives the view that was tapped.
        GlideTransforms.handleGridClick(glideTransforms, itemList, secondList, gridLayout, gridLayout2, firstRef,
                view, secondRef, thirdRef, fourthRef, clicked);
    }

    public GridClickListener(GlideTransforms glideTransforms, List itemList, List secondList, GridLayout gridLayout,
            GridLayout gridLayout2, r firstRef, View view, r secondRef, r thirdRef, r fourthRef) {
        super();
        this.glideTransforms = glideTransforms;
        this.itemList = itemList;
        this.secondList = secondList;
        this.gridLayout = gridLayout;
        this.gridLayout2 = gridLayout2;
        this.firstRef = firstRef;
        this.view = view;
        this.secondRef = secondRef;
        this.thirdRef = thirdRef;
        this.fourthRef = fourthRef;
    }
}
