package com.soldara.ifapmobile.fragments

import com.soldara.ifapmobile.database.ImageRecord

// Hands every image of the gallery's list to its view model
internal fun GalleryFragment.sendPhotosCoroutine(uploadedImages: ArrayList<ImageRecord>) {
    // Updates each image one by one; an empty list does nothing.
    for (image in uploadedImages) {
        viewModel!!.updateImage(image)
    }
}
