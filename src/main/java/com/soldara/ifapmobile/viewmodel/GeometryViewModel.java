/*
 * Hands geometry records between the UI and a GeometryRepository built from the application. Every
 * method forwards straight to that repository. Reads return LiveData lists, which observers
 * receive as the stored rows change. Writes return nothing to the caller. updateGeometry goes
 * through the repository's insertGeometry, while insertGeometry uses insertGeometryAsync.
 */
package com.soldara.ifapmobile.viewmodel;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;

import com.soldara.ifapmobile.GeometryRepository;
import com.soldara.ifapmobile.database.Geometry;

import kotlin.jvm.internal.Intrinsics;

import java.util.List;

public final class GeometryViewModel extends AndroidViewModel {
    private final GeometryRepository repository;

    public GeometryViewModel(Application application) {
        super(application);
        Intrinsics.checkNotNullParameter(application, "application");
        // Only the Application is given to the repository, so it is not bound to a single screen's
        // context.
        this.repository = new GeometryRepository(application);
    }

    public final void deleteGeometry(int id) {
        this.repository.deleteGeometry(id);
    }

    public final LiveData<List<Geometry>> getGeometries() {
        return this.repository.getAllGeometries();
    }

    public final LiveData<List<Geometry>> getGeometriesByState(String state) {
        Intrinsics.checkNotNullParameter(state, "state");
        return this.repository.getGeometriesByState(state);
    }

    /**
     * Uses the repository's asynchronous insert, so the row may not be stored when this returns.
     */
    public final void insertGeometry(Geometry geometry) {
        Intrinsics.checkNotNullParameter(geometry, "geometry");
        this.repository.insertGeometryAsync(geometry);
    }

    /**
     * Routed through the repository's synchronous insertGeometry rather than a dedicated update
     * call.
     */
    public final void updateGeometry(Geometry geometry) {
        Intrinsics.checkNotNullParameter(geometry, "geometry");
        this.repository.insertGeometry(geometry);
    }
}
