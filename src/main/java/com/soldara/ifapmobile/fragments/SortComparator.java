/*
 * Comparator for ImageItem that hands each comparison to GalleryFragment.compareByDate together
 * with a shared sort-key box.
 */
package com.soldara.ifapmobile.fragments;

import com.soldara.ifapmobile.ImageItem;

import kotlin.jvm.internal.Ref;

import java.util.Comparator;

public final class SortComparator implements Comparator {
   /**
    * Read on every compare call, so changing the box's value changes the order that later sorts
    * produce.
    */
   public final Ref.ObjectRef sortKey;

   public SortComparator(Ref.ObjectRef sortKey) {
      this.sortKey = sortKey;
   }

   @Override
   public final int compare(Object first, Object second) {
      // As a raw Comparator it accepts any objects, but an argument that is not an ImageItem
      // throws ClassCastException.
      return GalleryFragment.compareByDate(this.sortKey, (ImageItem)first, (ImageItem)second);
   }
}
