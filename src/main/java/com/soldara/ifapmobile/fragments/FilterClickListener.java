/*
 * Click listener that holds twelve values captured while GalleryTabFragment sets up its gallery,
 * and on each click passes all of them, with the clicked view, to the static
 * GalleryTabFragment.onFilterAction.
 */
package com.soldara.ifapmobile.fragments;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.RadioGroup;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.soldara.ifapmobile.viewmodel.ImageViewModel;

import kotlin.jvm.internal.Ref;

import java.util.List;

public final class FilterClickListener implements View.OnClickListener {
   /**
    * Ref.ObjectRef is a mutable box, and the listener keeps the box rather than its content, so a
    * value replaced in the box after construction is what onFilterAction receives at click time.
    */
   public final Ref.ObjectRef property;
   public final FloatingActionButton fab;
   public final GalleryTabFragment host;
   public final View view;
   public final SharedPreferences preferences;
   public final RadioGroup radioGroup;
   public final Toolbar primaryToolbar;
   public final Toolbar secondaryToolbar;
   /**
    * Same kind of shared box as property, read at click time, not when the listener is built.
    */
   public final Ref.ObjectRef reference;
   public final View secondView;
   public final List items;
   public final ImageViewModel viewModel;

   public FilterClickListener(Ref.ObjectRef property, FloatingActionButton fab, GalleryTabFragment host, View view, SharedPreferences preferences, RadioGroup radioGroup, Toolbar primaryToolbar, Toolbar secondaryToolbar, Ref.ObjectRef reference,
         View secondView, List items, ImageViewModel viewModel) {
      this.property = property;
      this.fab = fab;
      this.host = host;
      this.view = view;
      this.preferences = preferences;
      this.radioGroup = radioGroup;
      this.primaryToolbar = primaryToolbar;
      this.secondaryToolbar = secondaryToolbar;
      this.reference = reference;
      this.secondView = secondView;
      this.items = items;
      this.viewModel = viewModel;
   }

   @Override
   public final void onClick(View it) {
      // The argument order must match the parameter list of onFilterAction, with the clicked view
      // passed last.
      GalleryTabFragment.onFilterAction(this.property, this.fab, this.host, this.view, this.preferences, this.radioGroup, this.primaryToolbar, this.secondaryToolbar, this.reference, this.secondView, this.items, this.viewModel, it);
   }
}
