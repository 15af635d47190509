/*
 * Routes radio-group selection changes to GalleryTabFragment.handleRadioCheckedChanged, which
 * receives eleven captured values plus the group and checked id from the callback.
 */
package com.soldara.ifapmobile.fragments;

import android.view.View;
import android.widget.RadioGroup;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.soldara.ifapmobile.viewmodel.ImageViewModel;

import kotlin.jvm.internal.Ref;

import java.util.List;

/**
 * Holds every view and value that GalleryTabFragment.handleRadioCheckedChanged needs. All are fixed
 * when the listener is created, so later changes to the lists show through, but replaced views do
 * not.
 */
public final class RadioGroupListener implements RadioGroup.OnCheckedChangeListener {
    public final GalleryTabFragment galleryTab;
    public final View view;
    public final List list;
    /**
     * Both this captured radioGroup and the group passed to onCheckedChanged are forwarded, and
     * the handler receives each one separately.
     */
    public final RadioGroup radioGroup;
    public final View galleryView;
    /**
     * Unlike the views, an ObjectRef's element can be reassigned, so the handler always reads its
     * current value.
     */
    public final Ref.ObjectRef firstRef;
    public final Toolbar toolbar;
    public final Toolbar galleryToolbar;
    public final Ref.ObjectRef secondRef;
    public final FloatingActionButton floatingActionButton;
    public final ImageViewModel imageViewModel;

    @Override
    public final void onCheckedChanged(RadioGroup group, int checkedId) {
        // checkedId is the id of the new selection, or -1 when the group has been cleared.
        GalleryTabFragment.handleRadioCheckedChanged(galleryTab, view, list, radioGroup, galleryView, firstRef, toolbar,
                galleryToolbar, secondRef, floatingActionButton, imageViewModel, group, checkedId);
    }

    public RadioGroupListener(GalleryTabFragment galleryTab, View view, List list, RadioGroup radioGroup,
            View galleryView, Ref.ObjectRef firstRef, Toolbar toolbar, Toolbar galleryToolbar, Ref.ObjectRef secondRef,
            FloatingActionButton floatingActionButton, ImageViewModel imageViewModel) {
        super();
        this.galleryTab = galleryTab;
        this.view = view;
        this.list = list;
        this.radioGroup = radioGroup;
        this.galleryView = galleryView;
        this.firstRef = firstRef;
        this.toolbar = toolbar;
        this.galleryToolbar = galleryToolbar;
        this.secondRef = secondRef;
        this.floatingActionButton = floatingActionButton;
        this.imageViewModel = imageViewModel;
    }
}
