/*
 * Holds one image record and its view model; run() passes that record to
 * ImageViewModel.updateImage.
 */
package com.soldara.ifapmobile.fragments

import com.soldara.ifapmobile.database.ImageRecord
import com.soldara.ifapmobile.viewmodel.ImageViewModel

class GalleryImageUpdateAction(
    private val viewModel: ImageViewModel,
    private val image: ImageRecord
) {

    fun run() {
        viewModel.updateImage(image)
    }
}
