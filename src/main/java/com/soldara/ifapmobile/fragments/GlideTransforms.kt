package com.soldara.ifapmobile.fragments

import android.app.Dialog
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.RadioGroup
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.gridlayout.widget.GridLayout
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.tabs.TabLayout
import com.ifap.mobile.R
import com.soldara.ifapmobile.database.ImageRecord
import com.soldara.ifapmobile.models.GenericResponse
import com.soldara.ifapmobile.viewmodel.ImageViewModel
import kotlin.jvm.internal.Ref
import java.security.MessageDigest

/**
 * The gallery: tab 1 of the tab screen and the offline gallery of NewGalleryActivity.
 */
class GlideTransforms : BiometricFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_gallery_tab, container, false)
    }

    fun setCurrentTab(tab: Int) {
    }

    fun setFilterText(text: String) {
    }

    fun getHeaderText(): String = ""

    fun buildSections(images: List<ImageRecord>): List<PhotoGroup> = emptyList()

    fun setSelectedTab(tab: TabLayout.Tab) {
    }

    fun setUnsyncedMode(enabled: Boolean) {
    }

    fun setAllMode(enabled: Boolean) {
    }

    /** The day groups of the gallery list. */
    class SectionAdapter {
        fun setSections(sections: List<PhotoGroup>) {
        }

        fun setSelectionEnabled(enabled: Boolean) {
        }
    }

    /** A photo of a day group. */
    class PhotoItem(val record: ImageRecord, var selected: Boolean)

    /**
     * Draws the bitmap with its corners rounded by radius pixels.
     */
    class RoundedCornersTransform(context: Context, private val radius: Float) : BitmapTransformation() {
        override fun transform(pool: BitmapPool, toTransform: Bitmap, outWidth: Int, outHeight: Int): Bitmap {
            val result = pool.get(toTransform.width, toTransform.height, Bitmap.Config.ARGB_8888)
            val paint = Paint(Paint.ANTI_ALIAS_FLAG)
            paint.shader = BitmapShader(toTransform, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
            val rect = RectF(0f, 0f, toTransform.width.toFloat(), toTransform.height.toFloat())
            Canvas(result).drawRoundRect(rect, radius, radius, paint)
            return result
        }

        override fun updateDiskCacheKey(messageDigest: MessageDigest) {
            messageDigest.update("RoundedCornersTransform$radius".toByteArray())
        }

        override fun equals(other: Any?) = other is RoundedCornersTransform && other.radius == radius

        override fun hashCode() = radius.hashCode()
    }

    companion object {
        @JvmStatic
        fun compareRecords(first: ImageRecord, second: ImageRecord): Int = second.timestamp.compareTo(first.timestamp)

        @JvmStatic
        fun onToolbarAction(primaryToolbar: Toolbar, secondaryToolbar: Toolbar, host: GlideTransforms, callback: Ref.ObjectRef<*>,
                            view: View, fab: FloatingActionButton, clicked: View) {
        }

        @JvmStatic
        fun handleGridClick(host: GlideTransforms, itemList: List<*>, secondList: List<*>, gridLayout: GridLayout, gridLayout2: GridLayout,
                            firstRef: Ref.ObjectRef<*>, view: View, secondRef: Ref.ObjectRef<*>, thirdRef: Ref.ObjectRef<*>,
                            fourthRef: Ref.ObjectRef<*>, clicked: View) {
        }

        @JvmStatic
        fun onFilterAction(property: Ref.ObjectRef<*>, fab: FloatingActionButton, host: GlideTransforms, view: View,
                           preferences: SharedPreferences, radioGroup: RadioGroup, primaryToolbar: Toolbar, secondaryToolbar: Toolbar,
                           reference: Ref.ObjectRef<*>, secondView: View, items: List<*>, viewModel: ImageViewModel, clicked: View) {
        }

        @JvmStatic
        fun handleRadioCheckedChanged(host: GlideTransforms, view: View, list: List<*>, radioGroup: RadioGroup, view2: View,
                                      firstRef: Ref.ObjectRef<*>, toolbar: Toolbar, toolbar2: Toolbar, secondRef: Ref.ObjectRef<*>,
                                      fab: FloatingActionButton, viewModel: ImageViewModel, group: RadioGroup, checkedId: Int) {
        }

        @JvmStatic
        fun onPhotosLoaded(photoRef: Ref.IntRef, progressBar: ProgressBar, count: Int, titleView: TextView, items: List<*>,
                           dialog: Dialog, record: ImageRecord, firstRef: Ref.ObjectRef<*>, secondRef: Ref.ObjectRef<*>,
                           host: GlideTransforms, viewModel: ImageViewModel, response: GenericResponse<*>?) {
        }
    }
}
