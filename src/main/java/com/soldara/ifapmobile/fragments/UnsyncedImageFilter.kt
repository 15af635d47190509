package com.soldara.ifapmobile.fragments

import com.soldara.ifapmobile.database.ImageRecord
import com.soldara.ifapmobile.models.ImageScope

object UnsyncedImageFilter : (ImageRecord) -> Boolean {
    override fun invoke(image: ImageRecord): Boolean {
        // A record counts as unsynced exactly when its scope is NOSCOPE.
        return image.scope == ImageScope.NOSCOPE.enumID
    }

}
