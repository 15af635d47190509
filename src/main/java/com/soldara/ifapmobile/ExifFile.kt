package com.soldara.ifapmobile

import androidx.exifinterface.media.ExifInterface

/**
 * The EXIF data of one image file, written back by saveAttributes. mimeType records the file's
 * image type (4 is JPEG).
 */
class ExifFile(path: String) : ExifInterface(path) {
    var mimeType: Int = IMAGE_TYPE_JPEG

    companion object {
        const val IMAGE_TYPE_JPEG = 4
    }
}
