/*
 * Saves a geometry through its view model and then confirms the save with a long toast. The toast
 * is posted to the UI thread, so run() can be called from a background thread.
 */
package com.soldara.ifapmobile.fragments

import android.view.Gravity
import android.widget.Toast
import com.soldara.ifapmobile.database.Geometry
import com.soldara.ifapmobile.viewmodel.GeometryViewModel

class SaveGeometryAction(
    private val viewModel: GeometryViewModel,
    private val geometry: Geometry,
    private val fragment: GeometryMapFragment
) {

    private fun showSavedToast(mapsFragment: GeometryMapFragment) {
        val toast = Toast.makeText(
            mapsFragment.context,
            "A geometria foi gravada e adicionada à lista.",
            Toast.LENGTH_LONG
        )
        // Placed at the bottom, shifted up by 100 pixels.
        toast.setGravity(Gravity.BOTTOM, 0, 100)
        toast.show()
    }

    fun run() {
        viewModel.insertGeometry(geometry)
        // The toast is posted only after insertGeometry returns.
        fragment.requireActivity().runOnUiThread { showSavedToast(fragment) }
    }
}
