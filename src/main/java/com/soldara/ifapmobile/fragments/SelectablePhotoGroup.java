/*
 * Date-titled group of GalleryTabFragment.PhotoItem entries with a selected flag. Only the flag
 * can change after construction, through setSelected.
 */
package com.soldara.ifapmobile.fragments;

import kotlin.jvm.internal.Intrinsics;

import java.util.List;

public final class SelectablePhotoGroup {
   private String title;
   /**
    * Starts at the constructor value. Nothing in this class links it to the selection state of the
    * photos inside.
    */
   private boolean selected;
   private List<GalleryTabFragment.PhotoItem> photos;

   public SelectablePhotoGroup(String titleDate, boolean selected, List<GalleryTabFragment.PhotoItem> photosList) {
      Intrinsics.checkNotNullParameter(titleDate, "titleDate");
      Intrinsics.checkNotNullParameter(photosList, "photosList");
      this.title = titleDate;
      this.selected = selected;
      this.photos = photosList;
   }

   public final boolean isSelected() {
      return this.selected;
   }

   /**
    * Returns the stored list itself, not a copy.
    */
   public final List<GalleryTabFragment.PhotoItem> getPhotos() {
      return this.photos;
   }

   public final String getTitle() {
      return this.title;
   }

   public final void setSelected(boolean selected) {
      this.selected = selected;
   }
}
