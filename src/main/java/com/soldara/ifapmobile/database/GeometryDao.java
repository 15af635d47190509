package com.soldara.ifapmobile.database;

import androidx.lifecycle.LiveData;

import java.util.List;

/**
 * Dao class to execute queries on the geometry table
 */
public interface GeometryDao {

    /**
     * Inserts a geometry object in the geometry table
     *
     * @param geometry The geometry to insert on the database
     */
    void insert(Geometry geometry);

    /**
     * Deletes a geometry from the database by specific id
     *
     * @param id The id of the geometry to delete
     */
    void deleteById(int id);

    /**
     * Updates a geometry in the database
     *
     * @param geometry The geometry to update on the database
     */
    void update(Geometry geometry);

    /**
     * Return all geometries in database asynchronously
     *
     * @return LiveData List<Geometry>
     */
    LiveData<List<Geometry>> observeAll();

    /**
     * Return all geometries whose state matches the specified state
     *
     * @param state The state to match
     * @return LiveData List<Geometry>
     */
    LiveData<List<Geometry>> observeByState(String state);
}
