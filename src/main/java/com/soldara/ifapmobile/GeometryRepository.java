/*
 * Gives callers access to geometry rows in the app database through a GeometryDao taken from the
 * AppDatabase singleton in the constructor. Reads come back as LiveData straight from the DAO.
 * deleteGeometry and insertGeometryAsync wrap their single argument in a one-element array and
 * hand it to a fresh AsyncTask, whose doInBackground passes element zero to the DAO.
 * insertGeometry instead calls the DAO directly on the calling thread.
 */
package com.soldara.ifapmobile;

import android.app.Application;
import android.os.AsyncTask;

import androidx.lifecycle.LiveData;

import com.soldara.ifapmobile.database.AppDatabase;
import com.soldara.ifapmobile.database.Geometry;
import com.soldara.ifapmobile.database.GeometryDao;

import kotlin.jvm.internal.Intrinsics;

import java.util.List;

public final class GeometryRepository {
    private final GeometryDao geometryDao;

    public final LiveData<List<Geometry>> getAllGeometries() {
        return this.geometryDao.observeAll();
    }

    /**
     * Returns at once, and the row is removed later on an AsyncTask worker, so a read made right
     * after may still show it. A new task is built on each call because an AsyncTask instance can
     * be executed only once.
     */
    public final void deleteGeometry( int id) {
        GeometryRepository.DeleteGeometryTask task = new GeometryRepository.DeleteGeometryTask(this.geometryDao);
        Integer[] ids = new Integer[]{id};
        task.execute(ids);
    }

    public final LiveData<List<Geometry>> getGeometriesByState( String state) {
        Intrinsics.checkNotNullParameter(state, "state");
        return this.geometryDao.observeByState(state);
    }

    public final void insertGeometryAsync( Geometry geometry) {
        Intrinsics.checkNotNullParameter(geometry, "geometry");
        GeometryRepository.InsertGeometryTask task = new GeometryRepository.InsertGeometryTask(this.geometryDao);
        Geometry[] geometries = new Geometry[]{geometry};
        task.execute(geometries);
    }

    /**
     * Unlike insertGeometryAsync, this blocks the caller until the DAO returns.
     */
    public final void insertGeometry( Geometry geometry) {
        Intrinsics.checkNotNullParameter(geometry, "geometry");
        this.geometryDao.insert(geometry);
    }

    public GeometryRepository( Application application) {
        Intrinsics.checkNotNullParameter(application, "application");
        // getDatabase is called with the Application, and checkNotNull throws a
        // NullPointerException if it returns null, so the DAO field is never null.
        AppDatabase db = AppDatabase.companion.getDatabase(application);
        Intrinsics.checkNotNull(db);
        this.geometryDao = db.geometryDao();
    }

    private static final class InsertGeometryTask extends AsyncTask<Geometry, Void, Void> {
        private final GeometryDao dao;

        @Override
        protected Void doInBackground( Geometry... params) {
            Intrinsics.checkNotNullParameter(params, "params");
            this.dao.insert(params[0]);
            return null;
        }

        public InsertGeometryTask( GeometryDao mAsyncTaskDao) {
            Intrinsics.checkNotNullParameter(mAsyncTaskDao, "mAsyncTaskDao");
            this.dao = mAsyncTaskDao;
        }
    }

    private static final class DeleteGeometryTask extends AsyncTask<Integer, Void, Void> {
        private final GeometryDao dao;

        @Override
        protected Void doInBackground( Integer... params) {
            Intrinsics.checkNotNullParameter(params, "params");
            GeometryDao dao = this.dao;
            Integer id = params[0];
            Intrinsics.checkNotNull(id);
            dao.deleteById(id);
            return null;
        }

        public DeleteGeometryTask( GeometryDao mAsyncTaskDao) {
            Intrinsics.checkNotNullParameter(mAsyncTaskDao, "mAsyncTaskDao");
            this.dao = mAsyncTaskDao;
        }
    }
}
