/*
 * Hands the activity's current image to the view model's updateImage.
 */
package com.soldara.ifapmobile.activities

import com.soldara.ifapmobile.viewmodel.ImageViewModel

internal fun ImageActivity.updateImageFromLocationA(viewModel: ImageViewModel) {
    viewModel.updateImage(image)
}
