/*
 * Unlike the activity extensions, this function takes the record to update as an argument and
 * passes it to updateImage.
 */
package com.soldara.ifapmobile.activities

import com.soldara.ifapmobile.database.ImageRecord
import com.soldara.ifapmobile.viewmodel.ImageViewModel

internal fun updateImageOnSend(viewModel: ImageViewModel, imageEntity: ImageRecord) {
    viewModel.updateImage(imageEntity)
}
