/*
 * Renders the pages of a local PDF file into bitmaps and stacks them as full-width images in a
 * vertical list inside a scroll view. Touches on the scroll view feed a pinch detector and a
 * double-tap detector, whose handlers get this fragment as their listener. Both gestures change
 * one zoom factor, clamped to 1..4, which is applied as a scale of the page list around the touch
 * point. The renderer is created once the view exists and released when the view is destroyed.
 */
package com.soldara.ifapmobile.views.pdf

import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.view.GestureDetector
import android.view.LayoutInflater
import android.view.ScaleGestureDetector
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import androidx.fragment.app.Fragment
import com.soldara.ifapmobile.views.PdfViewer.view.FitMode
import com.soldara.ifapmobile.views.gesture.DoubleTapHandler
import com.soldara.ifapmobile.views.gesture.ScaleGestureHandler
import com.soldara.ifapmobile.views.gesture.ScaleListener
import com.soldara.ifapmobile.views.gesture.TapListener
import java.io.File

/**
 * Shows the pages of the PDF file at the Uri it is created with, one under the other, fitted to
 * the width. A pinch zooms; a double tap switches between the fitted width and the pages' own
 * size (they are rendered at twice their size), around the point tapped.
 */
class PdfViewerFragment : Fragment(), BitmapsListener, ScaleListener, TapListener {
    private lateinit var pages: LinearLayout
    private var renderer: PdfPageRenderer? = null
    private var zoom = 1f
    /**
     * Only the exact value 1 counts as fitted width; any larger zoom, whether from a pinch or a
     * double tap, counts as original size.
     */
    private val fitMode get() = if (zoom == 1f) FitMode.FIT_WIDTH else FitMode.ORIGINAL

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        pages = LinearLayout(inflater.context)
        pages.orientation = LinearLayout.VERTICAL
        val scroll = ScrollView(inflater.context)
        scroll.addView(pages)
        val scaleDetector = ScaleGestureDetector(inflater.context, ScaleGestureHandler(this))
        val tapDetector = GestureDetector(inflater.context, GestureDetector.SimpleOnGestureListener())
        tapDetector.setOnDoubleTapListener(DoubleTapHandler(this))
        // Returning false after feeding both detectors leaves the event to the scroll view itself,
        // so scrolling keeps working alongside the gestures.
        scroll.setOnTouchListener { _, event ->
            scaleDetector.onTouchEvent(event)
            tapDetector.onTouchEvent(event)
            false
        }
        return scroll
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Takes the file system path of the Uri given to newInstance; a missing argument or a Uri
        // without a path throws here.
        val uri: Uri = requireArguments().getParcelable(ARG_URI)!!
        val renderer = PdfPageRenderer(File(uri.path!!))
        this.renderer = renderer
        // Asks for every page, from 0 up to the page count; the bitmaps come back later through
        // onBitmapsRendered.
        renderer.renderAsync(0, renderer.pageCount, this)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        renderer?.release()
    }

    override fun onBitmapsRendered(vararg renderedBitmaps: Bitmap?) {
        // Rendering finishes asynchronously, so this may run after onDestroyView; without a view
        // the bitmaps are dropped.
        if (view == null) {
            return
        }
        for (bitmap in renderedBitmaps) {
            if (bitmap != null) {
                val page = ImageView(requireContext())
                // With the width matching the parent and the height wrapping the content, this
                // keeps each page's aspect ratio as it is widened.
                page.adjustViewBounds = true
                page.setImageBitmap(bitmap)
                pages.addView(page, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            }
        }
    }

    override fun onScale(detectorFactor: Float, detectorFocusX: Float, detectorFocusY: Float) {
        // For example, at zoom 3 a factor of 1.5 gives 4.5, clamped to 4; at zoom 1.5 a factor of
        // 0.5 gives 0.75, clamped back to 1.
        zoom = (zoom * detectorFactor).coerceIn(1f, MAX_ZOOM)
        zoomAround(detectorFocusX, detectorFocusY)
    }

    override fun onTap(x: Float, y: Float) {
        // From fitted width (zoom 1) this jumps to 2; from any other zoom, such as 3 after a
        // pinch, it returns to 1.
        zoom = if (fitMode == FitMode.FIT_WIDTH) ORIGINAL_ZOOM else 1f
        zoomAround(x, y)
    }

    private fun zoomAround(x: Float, y: Float) {
        pages.pivotX = x
        pages.pivotY = y
        // Scale is a drawing transform, so the list's measured size and the scroll range stay
        // those of the unzoomed pages.
        pages.scaleX = zoom
        pages.scaleY = zoom
    }

    companion object {
        private const val ARG_URI = "uri"
        private const val ORIGINAL_ZOOM = 2f
        private const val MAX_ZOOM = 4f

        @JvmStatic
        fun newInstance(uri: Uri): PdfViewerFragment {
            val fragment = PdfViewerFragment()
            fragment.arguments = Bundle().apply { putParcelable(ARG_URI, uri) }
            return fragment
        }
    }
}
