package com.soldara.ifapmobile

/**
 * The gallery cards of one day, under that day's title.
 */
class ImageSection(val title: String, val images: MutableList<ImageItem>)
