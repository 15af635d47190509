/*
 * Reacts to a gallery tab being selected by resetting the fragment's tab and filter state,
 * rebuilding the photo groups from the image list and putting the screen back into its normal,
 * non-selection layout. Each selection hides the selection toolbar, the selection actions, the
 * empty text and the button. It then picks the content by tab position: position 1 shows only
 * unsynced photos with the floating button hidden, and any other position shows every group. The
 * rebuilt groups replace the sections field, and every selection leaves the adapter with selection
 * disabled.
 */
package com.soldara.ifapmobile.fragments

import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.tabs.TabLayout
import com.soldara.ifapmobile.ViewIds
import com.soldara.ifapmobile.database.ImageRecord
import java.util.ArrayList

class GalleryTabListener(
    private val fragment: GalleryTabFragment,
    private val header: TextView,
    private var sections: List<PhotoGroup>,
    private val images: List<ImageRecord>,
    private val sectionAdapter: GalleryTabFragment.SectionAdapter,
    private val selectionToolbar: Toolbar,
    private val galleryToolbar: Toolbar,
    private val emptyText: TextView,
    private val button: Button,
    private val emptyView: View,
    private val fab: FloatingActionButton,
    private val container: ConstraintLayout
): TabLayout.OnTabSelectedListener {

    override fun onTabReselected(tab: TabLayout.Tab) {
    }

    override fun onTabUnselected(tab: TabLayout.Tab) {
    }

    override fun onTabSelected(tab: TabLayout.Tab) {
        fragment.setCurrentTab(0)
        fragment.setFilterText("0")
        header.text = fragment.getHeaderText()
        header.visibility = View.GONE
        // The groups are rebuilt from a copy of the image list each time a tab is picked, so both
        // tabs start from the same full grouping.
        sections = fragment.buildSections(images.toList())
        // With no groups, the adapter is not updated here; both branches below set it anyway.
        if (!sections.isEmpty()) {
            sectionAdapter.setSections(sections)
        }
        fragment.setSelectedTab(tab)
        selectionToolbar.visibility = View.GONE
        galleryToolbar.visibility = View.VISIBLE
        emptyText.visibility = View.GONE
        button.visibility = View.GONE
        fragment.requireView().findViewById<LinearLayout>(ViewIds.selectionActionsLayout).visibility = View.GONE
        emptyView.visibility = View.GONE
        // The button is shown here first and hidden again below when position 1 is chosen.
        fab.show()
        // When tab.position is 1, only photos passing UnsyncedImageFilter are shown, and groups
        // left with none are dropped. The empty-gallery view is hidden once any group keeps a
        // photo.
        if (tab.position == 1) {
            fab.hide()
            fragment.setUnsyncedMode(false)
            val filtered = ArrayList<PhotoGroup>()
            for (section in sections) {
                val stillUnsynched = section.photos.filter(UnsyncedImageFilter)
                if (stillUnsynched.isNotEmpty()) {
                    container.findViewById<View>(ViewIds.emptyGalleryView).visibility = View.GONE
                    filtered.add(PhotoGroup(section.title, stillUnsynched.toList()))
                }
            }
            // An empty filtered list is still passed on, clearing the adapter; the empty-gallery
            // view then keeps whatever visibility it already had.
            sectionAdapter.setSections(filtered)
        } else {
            fab.show()
            fragment.setAllMode(false)
            // The empty-gallery view is hidden only when groups exist; otherwise its visibility is
            // left unchanged.
            if (!sections.isEmpty()) {
                container.findViewById<View>(ViewIds.emptyGalleryView).visibility = View.GONE
            }
            sectionAdapter.setSections(sections)
        }
        sectionAdapter.setSelectionEnabled(false)
    }
}
