/*
 * Declares the storage operations for ImageRecord: writes that insert, update or delete by id, and
 * LiveData reads by id, by state, and as lists.
 */
package com.soldara.ifapmobile.database;

import androidx.lifecycle.LiveData;

import java.util.List;

public interface ImageDao {
   void deleteById(int id);

   void insert(ImageRecord imageRecord);

   LiveData<ImageRecord> get(int id);

   LiveData<List<ImageRecord>> findByState(String state);

   LiveData<List<String>> findAllStates();

   LiveData<List<ImageRecord>> findAll();

   LiveData<List<ImageRecord>> findAllNotPending();

   void update(ImageRecord imageRecord);
}
