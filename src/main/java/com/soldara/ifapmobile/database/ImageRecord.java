/*
 * Holds one image entry as a mutable object that can be copied with clone and written by Java
 * serialization. timestamp, imageSrc and checksum are fixed by the constructor, since only getters
 * exist for them, while the other fields also have setters. recordId stays null until setRecordId
 * is called.
 */
package com.soldara.ifapmobile.database;

import java.io.Serializable;

public final class ImageRecord implements Cloneable, Serializable {
   /**
    * An Integer rather than an int, so the id can be absent; it is null until setRecordId.
    */
   private Integer recordId;
   private String timestamp;
   private String imageSrc;
   private String state;
   private int scope;
   private String comment;
   private String timestampNote;
   private String relationItemNumber;
   private String checksum;
   private int serverId;

   public final String getChecksum() {
      return this.checksum;
   }

   @Override
   public Object clone() {
      // super.clone cannot fail here because the class implements Cloneable; the catch only
      // satisfies the checked CloneNotSupportedException.
      try {
         return super.clone();
      } catch (Throwable thrown) {
         throw sneakyThrow(thrown);
      }
   }

   public final Integer getRecordId() {
      return this.recordId;
   }

   public final String getComment() {
      return this.comment;
   }

   public final String getRelationItemNumber() {
      return this.relationItemNumber;
   }

   public final int getScope() {
      return this.scope;
   }

   public final void setScope(int scope) {
      this.scope = scope;
   }

   /**
    * Fields start as "" and are then overwritten by the arguments. Only comment and timestampNote keep ""
    * until set, null arguments stay null, and recordId starts null.
    */
   public ImageRecord(String timestamp, String imageSrc, String state, int scope, String relationItemNumber, String checksum, int serverId) {
      this.timestamp = "";
      this.imageSrc = "";
      this.state = "";
      this.comment = "";
      this.timestampNote = "";
      this.relationItemNumber = "";
      this.checksum = "";
      this.timestamp = timestamp;
      this.imageSrc = imageSrc;
      this.state = state;
      this.scope = scope;
      this.relationItemNumber = relationItemNumber;
      this.checksum = checksum;
      this.serverId = serverId;
   }

   public final int getServerId() {
      return this.serverId;
   }

   public final String getState() {
      return this.state;
   }

   public final String getTimestamp() {
      return this.timestamp;
   }

   public final String getImageSrc() {
      return this.imageSrc;
   }

   public final String getTimestampNote() {
      return this.timestampNote;
   }

   public final void setRecordId(Integer recordId) {
      this.recordId = recordId;
   }

   public final void setComment(String comment) {
      this.comment = comment;
   }

   public final void setRelationItemNumber(String relationItemNumber) {
      this.relationItemNumber = relationItemNumber;
   }

   public final void setServerId(int serverId) {
      this.serverId = serverId;
   }

   public final void setState(String state) {
      this.state = state;
   }

   public final void setTimestampNote(String timestampNote) {
      this.timestampNote = timestampNote;
   }

   // Rethrows a checked exception without declaring it.
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      // The cast to T is erased at run time, so it never fails and the original throwable is
      // thrown; the RuntimeException return type lets callers write throw sneakyThrow(x).
      throw (T) thrown;
   }
}
