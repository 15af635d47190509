package com.soldara.ifapmobile.views.pdfviewer.util

import android.graphics.Bitmap
import android.util.LruCache

/**
 * Rendered pages by key, within an eighth of the heap; the least recently used go first.
 */
class BitmapCache {
    private val cache = object : LruCache<String, Bitmap>((Runtime.getRuntime().maxMemory() / 8).toInt()) {
        override fun sizeOf(key: String, value: Bitmap) = value.byteCount
    }

    fun get(key: String): Bitmap? = cache.get(key)

    fun put(key: String, bitmap: Bitmap) {
        cache.put(key, bitmap)
    }
}
