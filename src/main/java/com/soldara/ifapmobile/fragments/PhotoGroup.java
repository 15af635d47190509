/*
 * Holder that pairs a date title with the image records grouped under it and has no setters. The
 * constructor rejects a null title or list through Kotlin's parameter checks, and getPhotos
 * returns the stored list itself, so changes made through it show in the group.
 */
package com.soldara.ifapmobile.fragments;

import com.soldara.ifapmobile.database.ImageRecord;

import kotlin.jvm.internal.Intrinsics;

import java.util.List;

public final class PhotoGroup {
   private String title;
   private List<ImageRecord> photos;

   public PhotoGroup(String titleDate, List<ImageRecord> photosList) {
      Intrinsics.checkNotNullParameter(titleDate, "titleDate");
      Intrinsics.checkNotNullParameter(photosList, "photosList");
      this.title = titleDate;
      this.photos = photosList;
   }

   public final List<ImageRecord> getPhotos() {
      return this.photos;
   }

   public final String getTitle() {
      return this.title;
   }
}
