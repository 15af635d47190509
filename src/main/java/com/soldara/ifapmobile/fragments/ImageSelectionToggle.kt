/*
 * Used as a per-image click callback that adds the image to the shared selected list or removes
 * it, then updates the action button. The button is enabled, and given the activated colour, only
 * while the selection holds at least one record whose state is not "Accepted".
 */
package com.soldara.ifapmobile.fragments

import android.widget.Button
import com.ifap.mobile.R
import com.soldara.ifapmobile.database.ImageRecord

class ImageSelectionToggle(
    private val selected: MutableList<ImageRecord>,
    private val button: Button,
    private val fragment: GalleryTabFragment,
) : (ImageRecord?) -> Unit {

    override fun invoke(record: ImageRecord?) {
        toggleSelection(record)
    }

    fun toggleSelection(image: ImageRecord?) {
        // A null record throws here.
        if (selected.contains(image!!)) {
            selected.remove(image)
        } else {
            selected.add(image)
        }

        // Example: if only "Accepted" records are selected, this list is empty and the button
        // stays disabled.
        val selectedList = selected.filter { v -> v.state != "Accepted" }

        var color = R.color.colorControlActivatedSwitch
        if (selectedList.isEmpty()) {
            button.isClickable = false
            button.isEnabled = false
            color = R.color.select_button_unselected
        } else {
            button.isClickable = true
            button.isEnabled = true
        }
        button.setBackgroundColor(fragment.resources.getColor(color))
    }
}
