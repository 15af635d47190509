/*
 * Click listener that stores two toolbars, the host fragment, a callback box, a view and a
 * floating action button. On each click it forwards them, with the clicked view, to
 * GalleryTabFragment.onToolbarAction.
 */
package com.soldara.ifapmobile.fragments;

import android.view.View;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import kotlin.jvm.internal.Ref;

public final class ToolbarClickListener implements View.OnClickListener {
   public final Toolbar primaryToolbar;
   public final Toolbar secondaryToolbar;
   public final GalleryTabFragment host;
   /**
    * The listener keeps the box itself, so the callback is read when a click happens, not when the
    * listener is built.
    */
   public final Ref.ObjectRef callback;
   public final View view;
   public final FloatingActionButton fab;

   public ToolbarClickListener(Toolbar primaryToolbar, Toolbar secondaryToolbar, GalleryTabFragment host, Ref.ObjectRef callback, View view, FloatingActionButton fab) {
      this.primaryToolbar = primaryToolbar;
      this.secondaryToolbar = secondaryToolbar;
      this.host = host;
      this.callback = callback;
      this.view = view;
      this.fab = fab;
   }

   @Override
   public final void onClick(View it) {
      GalleryTabFragment.onToolbarAction(this.primaryToolbar, this.secondaryToolbar, this.host, this.callback, this.view, this.fab, it);
   }
}
