/*
 * Hands photo records between the UI and an ImageRepository built from the application. Every
 * method forwards to that repository. Queries by id, by state and by not-Pending come back as
 * LiveData that observers watch. Inserts go through the repository's asynchronous path. Updates go
 * through its direct updateImage call.
 */
package com.soldara.ifapmobile.viewmodel;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;

import com.soldara.ifapmobile.ImageRepository;
import com.soldara.ifapmobile.database.ImageRecord;
import com.soldara.ifapmobile.models.ImageState;

import kotlin.jvm.internal.Intrinsics;

import java.util.List;

public final class ImageViewModel extends AndroidViewModel {
    private final ImageRepository repository;

    public ImageViewModel(Application application) {
        super(application);
        Intrinsics.checkNotNullParameter(application, "application");
        this.repository = new ImageRepository(application);
    }

    public final void deleteImage(int id) {
        this.repository.deleteImage(id);
    }

    public final LiveData<List<ImageRecord>> getImages() {
        return this.repository.getAllImages();
    }

    /**
     * Wraps a single record rather than a list, for a screen that shows one photo.
     */
    public final LiveData<ImageRecord> getImage(int id) {
        return this.repository.getImageById(id);
    }

    /**
     * The ImageState is passed on unchanged, and the repository does the matching.
     */
    public final LiveData<List<ImageRecord>> getImagesByState(ImageState state) {
        Intrinsics.checkNotNullParameter(state, "state");
        return this.repository.getImagesByState(state);
    }

    /**
     * Returns the states as plain strings, not ImageState values.
     */
    public final LiveData<List<String>> getImageStates() {
        return this.repository.getImageStates();
    }

    /**
     * Every photo whose state is not Pending, in timestamp order.
     */
    public final LiveData<List<ImageRecord>> getImagesNotPending() {
        return this.repository.getImagesNotPending();
    }

    /**
     * Returns before the row is stored, so a caller must not expect it to appear straight away.
     */
    public final void insertImage(ImageRecord image) {
        Intrinsics.checkNotNullParameter(image, "image");
        this.repository.insertImageAsync(image);
    }

    /**
     * Runs on the calling thread, unlike insertImage, which inserts on a background thread.
     */
    public final void updateImage(ImageRecord image) {
        Intrinsics.checkNotNullParameter(image, "image");
        this.repository.updateImage(image);
    }
}
