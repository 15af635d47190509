/*
 * LiveData observer holding eleven values captured in GalleryTabFragment. On each emission it
 * casts the value to GenericResponse and passes it, with those values, to
 * GalleryTabFragment.onPhotosLoaded.
 */
package com.soldara.ifapmobile.fragments;

import android.app.Dialog;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.lifecycle.Observer;

import com.soldara.ifapmobile.database.ImageRecord;
import com.soldara.ifapmobile.models.GenericResponse;
import com.soldara.ifapmobile.viewmodel.ImageViewModel;


import kotlin.jvm.internal.Ref;

import java.util.List;

public final class ResponseObserver implements Observer {
   /**
    * IntRef is a shared mutable int box, so a change made during one emission is seen by later
    * emissions and by every other holder of the same box.
    */
   public final Ref.IntRef photoRef;
   public final ProgressBar progressBar;
   /**
    * Unlike photoRef, count is copied at construction and stays fixed for the observer's whole
    * life.
    */
   public final int count;
   public final TextView titleView;
   public final List items;
   public final Dialog dialog;
   public final ImageRecord record;
   public final Ref.ObjectRef firstRef;
   public final Ref.ObjectRef secondRef;
   public final GalleryTabFragment host;
   public final ImageViewModel viewModel;

   public ResponseObserver(Ref.IntRef photoRef, ProgressBar progressBar, int count, TextView titleView, List items, Dialog dialog, ImageRecord record, Ref.ObjectRef firstRef, Ref.ObjectRef secondRef, GalleryTabFragment host, ImageViewModel viewModel) {
      this.photoRef = photoRef;
      this.progressBar = progressBar;
      this.count = count;
      this.titleView = titleView;
      this.items = items;
      this.dialog = dialog;
      this.record = record;
      this.firstRef = firstRef;
      this.secondRef = secondRef;
      this.host = host;
      this.viewModel = viewModel;
   }

   @Override
   public final void onChanged(Object response) {
      // A value of any other type throws ClassCastException here, while a null value passes the
      // cast unchanged.
      GalleryTabFragment.onPhotosLoaded(this.photoRef, this.progressBar, this.count, this.titleView, this.items, this.dialog, this.record, this.firstRef, this.secondRef, this.host, this.viewModel, (GenericResponse)response);
   }
}
