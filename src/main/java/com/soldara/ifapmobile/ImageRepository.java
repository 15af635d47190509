/*
 * Connects callers to the image table. Each read forwards to an ImageDao query that returns
 * LiveData, so observers are refreshed by the DAO rather than by this class. Writes go to the same
 * DAO, which is taken once from the AppDatabase singleton in the constructor. Each of the two task
 * classes holds that DAO and acts only on params[0] of the array built by the calling method.
 */
package com.soldara.ifapmobile;

import android.app.Application;
import android.os.AsyncTask;

import androidx.lifecycle.LiveData;

import com.soldara.ifapmobile.database.AppDatabase;
import com.soldara.ifapmobile.database.ImageDao;
import com.soldara.ifapmobile.database.ImageRecord;
import com.soldara.ifapmobile.models.ImageState;

import kotlin.jvm.internal.Intrinsics;

import java.util.List;

/**
 * Wraps ImageDao. The delete and async insert run on AsyncTask background threads. updateImage
 * runs on the caller's thread.
 */
public final class ImageRepository {
    private final ImageDao imageDao;

    public final LiveData<List<ImageRecord>> getAllImages() {
        return this.imageDao.findAll();
    }

    /**
     * A fresh task is built on each call because an AsyncTask can be executed only once, and the
     * method returns before the row is gone.
     */
    public final void deleteImage( int id) {
        ImageRepository.DeleteImageTask task = new ImageRepository.DeleteImageTask(this.imageDao);
        Integer[] ids = new Integer[]{id};
        task.execute(ids);
    }

    public final LiveData<ImageRecord> getImageById( int id) {
        return this.imageDao.get(id);
    }

    /**
     * The DAO receives the constant's name() as text, for example "Pending" for
     * ImageState.Pending, rather than the enum itself.
     */
    public final LiveData<List<ImageRecord>> getImagesByState(ImageState state) {
        Intrinsics.checkNotNullParameter(state, "state");
        return this.imageDao.findByState(state.name());
    }

    public final LiveData<List<ImageRecord>> getImagesNotPending() {
        return this.imageDao.findAllNotPending();
    }

    public final LiveData<List<String>> getImageStates() {
        return this.imageDao.findAllStates();
    }

    public final void insertImageAsync(ImageRecord image) {
        Intrinsics.checkNotNullParameter(image, "image");
        ImageRepository.InsertImageTask task = new ImageRepository.InsertImageTask(this.imageDao);
        ImageRecord[] images = new ImageRecord[]{image};
        task.execute(images);
    }

    public final void updateImage(ImageRecord image) {
        Intrinsics.checkNotNullParameter(image, "image");
        this.imageDao.update(image);
    }

    public ImageRepository(Application application) {
        Intrinsics.checkNotNullParameter(application, "application");
        // A null database makes checkNotNull throw here, so imageDao is set once and is never
        // null.
        AppDatabase db = AppDatabase.companion.getDatabase(application);
        Intrinsics.checkNotNull(db);
        this.imageDao = db.imageDao();
    }

    private static final class InsertImageTask extends AsyncTask<ImageRecord, Void, Void> {
        private final ImageDao imageDao;

        @Override
        protected Void doInBackground( ImageRecord... params) {
            Intrinsics.checkNotNullParameter(params, "params");
            // Only the first element is inserted, and insertImageAsync always passes a one-element
            // array.
            this.imageDao.insert(params[0]);
            return null;
        }

        public InsertImageTask(ImageDao mAsyncTaskDao) {
            Intrinsics.checkNotNullParameter(mAsyncTaskDao, "mAsyncTaskDao");
            this.imageDao = mAsyncTaskDao;
        }
    }

    private static final class DeleteImageTask extends AsyncTask<Integer, Void, Void> {
        private final ImageDao imageDao;

        @Override
        protected Void doInBackground( Integer... params) {
            Intrinsics.checkNotNullParameter(params, "params");
            ImageDao dao = this.imageDao;
            Integer id = params[0];
            // Unboxes the id, and checkNotNull throws if the boxed element is null. deleteImage
            // never passes null because it boxes a primitive int.
            Intrinsics.checkNotNull(id);
            dao.deleteById(id);
            return null;
        }

        public DeleteImageTask(ImageDao mAsyncTaskDao) {
            Intrinsics.checkNotNullParameter(mAsyncTaskDao, "mAsyncTaskDao");
            this.imageDao = mAsyncTaskDao;
        }
    }
}
