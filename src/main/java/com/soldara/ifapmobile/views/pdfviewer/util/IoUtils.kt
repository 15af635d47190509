package com.soldara.ifapmobile.views.pdfviewer.util

import java.io.File

object IoUtils {
    /** Copies source over target. */
    fun copy(source: File, target: File) {
        source.copyTo(target, overwrite = true)
    }

    /** Closes the resource, if any, and ignores what closing throws. */
    @JvmStatic
    fun closeQuietly(closeable: AutoCloseable?) {
        try {
            closeable?.close()
        } catch (ignored: Exception) {
        }
    }
}
