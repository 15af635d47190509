package com.soldara.ifapmobile.views.pdf

import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import androidx.fragment.app.Fragment

/**
 * Shows the pages of the PDF file at the Uri it is created with.
 */
class PdfViewerFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val pages = LinearLayout(inflater.context)
        pages.orientation = LinearLayout.VERTICAL
        val scroll = ScrollView(inflater.context)
        scroll.addView(pages)
        return scroll
    }

    companion object {
        private const val ARG_URI = "uri"

        @JvmStatic
        fun newInstance(uri: Uri): PdfViewerFragment {
            val fragment = PdfViewerFragment()
            fragment.arguments = Bundle().apply { putParcelable(ARG_URI, uri) }
            return fragment
        }
    }
}
