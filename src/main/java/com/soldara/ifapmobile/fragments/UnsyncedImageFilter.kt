package com.soldara.ifapmobile.fragments

import com.soldara.ifapmobile.database.ImageRecord

object UnsyncedImageFilter : (ImageRecord) -> Boolean {
    override fun invoke(image: ImageRecord): Boolean {
        // A record counts as unsynced exactly when its index is 0.
        return image.scope == 0
    }

}
