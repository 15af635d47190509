/*
 * Bridges a grid click to GalleryTabFragment.handleGridClick, passing the captured fragment, two
 * lists, two grids, four refs and a view, with the clicked view last.
 */
package com.soldara.ifapmobile.fragments;

import android.view.View;

import androidx.gridlayout.widget.GridLayout;

import kotlin.jvm.internal.Ref;

import java.util.List;

/**
 * Captures the lists, grids and refs that GalleryTabFragment.handleGridClick needs, fixed when the
 * listener is created.
 */
public final class GridClickListener implements View.OnClickListener {
    public final GalleryTabFragment galleryTab;
    public final List itemList;
    public final List secondList;
    public final GridLayout gridLayout;
    public final GridLayout gridLayout2;
    /**
     * Each ObjectRef is a mutable holder, so values reassigned through it after construction reach
     * the handler; the lists are shared by reference too.
     */
    public final Ref.ObjectRef firstRef;
    public final View view;
    public final Ref.ObjectRef secondRef;
    public final Ref.ObjectRef thirdRef;
    public final Ref.ObjectRef fourthRef;

    @Override
    public final void onClick(View clicked) {
        // The argument order places view between the first and second refs, and it must match
        // handleGridClick exactly.
        GalleryTabFragment.handleGridClick(galleryTab, itemList, secondList, gridLayout, gridLayout2, firstRef,
                view, secondRef, thirdRef, fourthRef, clicked);
    }

    public GridClickListener(GalleryTabFragment galleryTab, List itemList, List secondList, GridLayout gridLayout,
            GridLayout gridLayout2, Ref.ObjectRef firstRef, View view, Ref.ObjectRef secondRef, Ref.ObjectRef thirdRef, Ref.ObjectRef fourthRef) {
        super();
        this.galleryTab = galleryTab;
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
