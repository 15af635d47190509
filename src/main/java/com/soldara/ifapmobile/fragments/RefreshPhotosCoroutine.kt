package com.soldara.ifapmobile.fragments

import com.soldara.ifapmobile.database.ImageRecord

// Hands the refreshed image to the gallery's view model
internal fun GalleryFragment.refreshPhotosCoroutine(image: ImageRecord) {
    // viewModel must be set; the non-null assertion throws otherwise.
    viewModel!!.updateImage(image)
}
