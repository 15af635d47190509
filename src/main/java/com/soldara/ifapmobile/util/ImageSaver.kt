/*
 * Runs on a background thread to turn one captured JPEG into a stored, geotagged record. run()
 * drains the Image's first plane into file, always closes the Image and the stream, then hands
 * over to saveRecord. With a location and a non-negative direction, saveRecord rotates the picture
 * to match the device orientation and rewrites file. It then copies file into a new timestamped
 * file, writes GPS and compass EXIF into the copy, hashes it and inserts an ImageRecord through
 * ImageViewModel. Otherwise file is deleted and an error message is shown; either way the dialog
 * is dismissed on the UI thread.
 */
package com.soldara.ifapmobile.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.location.Location
import android.media.Image
import android.os.Build
import android.os.Environment
import android.util.Log
import androidx.appcompat.app.AlertDialog
import com.ifap.mobile.R
import com.microsoft.appcenter.analytics.Analytics
import com.soldara.ifapmobile.ExifFile
import com.soldara.ifapmobile.database.ImageRecord
import com.soldara.ifapmobile.fragments.BiometricFragment
import com.soldara.ifapmobile.fragments.CameraFragment
import com.soldara.ifapmobile.viewmodel.ImageViewModel
import com.microsoft.appcenter.utils.HandlerUtils
import org.apache.commons.lang3.math.Fraction
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.GregorianCalendar
import java.util.Locale

/**
 * Saves a JPEG [Image] into the specified [File], and re-encode picture with EXIF metadata and creates record in database.
 */

class ImageSaver(
    /**
     * The JPEG image
     */
    private val image: Image,
    /**
     * The file we save the image into.
     */
    private val file: File,

    private val imageViewModel: ImageViewModel,
    private val compassCalibration: Int,
    private val imageDirection: Double,
    private val location: Location?,
    val listener: BiometricFragment.FragmentListener,
    private val context: Context,
    private val dialog: AlertDialog,
    private val orientation: Int,
    private val scopeId: Int,
    private val relationItemNumber: String

) : Runnable {

    /**
     * File.createTempFile puts random characters between prefix and suffix, so two saves in the
     * same second still get different names; a null storageDir makes it fall back to the system
     * temp directory.
     */
    private fun createImageFile(context: Context): File {
        // Create an image file name
        val timeStamp: String = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
        val imageFileName = "JPEG_${timeStamp}_"
        val storageDir: File? =
            context.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        return File.createTempFile(
            imageFileName, /* prefix */
            ".jpg", /* suffix */
            storageDir      /* directory */
        )
    }

    /**
     * Dismissal touches UI, so both helpers are only invoked from lambdas posted with
     * HandlerUtils.runOnUiThread.
     */
    private fun dismissDialog(imageSaver: ImageSaver) {
        imageSaver.dialog.dismiss()
    }

    private fun dismissErrorDialog(imageSaver: ImageSaver) {
        imageSaver.dialog.dismiss()
    }

    override fun run() {
        // remaining() sizes the array to exactly the unread bytes, and get() copies them all.
        val buffer = image.planes[0].buffer
        val bytes = ByteArray(buffer.remaining())
        buffer.get(bytes)
        var output: FileOutputStream? = null
        try {
            output = FileOutputStream(file).apply {
                write(bytes)
            }
        } catch (e: IOException) {
            Analytics.trackEvent("ImageSaver (write) -> IOException: $e")
            throw e
        } finally {
            // Closing in finally releases the Image's buffer even when the write throws.
            image.close()

            // try to close opened output stream
            try {
                output?.close()
            } catch (e: IOException) {
                Analytics.trackEvent("ImageSaver (close) -> IOException: $e")
                Log.e(TAG, e.toString())
            }

            Log.d(CameraFragment.TAG, "$file")
            saveRecord(bytes)
        }
    }

    private fun saveRecord(bytes: ByteArray) {
        // GPS EXIF needs a location, and a negative imageDirection is treated as having no valid
        // heading.
        if (location != null && imageDirection >= 0.0) {
            val md5 = MessageDigest.getInstance("MD5")
            val exif = ExifFile(file.absolutePath)
            exif.mimeType = ExifFile.IMAGE_TYPE_JPEG
            //rotates photo depending on phone orientation
            var angle = 0F
            // Upper bounds are exclusive, so 270 gives -90, 180 gives 180 and 90 gives 90, while
            // 0–45, 315 and above, and the exact values 135 and 225 keep 0.
            if (orientation in 226 until 315) angle = -90F
            if (orientation in 136 until 225) angle = 180F
            if (orientation in 46 until 135) angle = 90F

            // For example, orientation 270 on such a device ends at -180.
            if (Build.MANUFACTURER == "Xiaomi") {
                angle -= 90
            }
            val matrix = Matrix()
            // The !! throws if the file cannot be decoded as a bitmap.
            var bitMap = FileInputStream(file).use { BitmapFactory.decodeStream(it, null, null) }!!
            // Rotating about the centre keeps the image in frame; createBitmap then sizes the
            // output to the rotated bounds.
            matrix.setRotate(angle, bitMap.width.div(2).toFloat(), bitMap.height.div(2).toFloat())
            bitMap = Bitmap.createBitmap(
                bitMap,
                0,
                0,
                bitMap.width,
                bitMap.height,
                matrix,
                true
            )
            // Overwrites file with the rotated pixels at maximum JPEG quality.
            FileOutputStream(file).use {
                bitMap.compress(
                    Bitmap.CompressFormat.JPEG,
                    100,
                    it
                )
            }

            exif.saveAttributes()

            /* Create a new file and copy the image into it. */
            val imageFile = createImageFile(context)
            // The second argument lets copyTo overwrite the just-created empty temp file.
            file.copyTo(imageFile, true)
            val copyExif = ExifFile(imageFile.absolutePath)

            println("Path to the photo: " + imageFile.absolutePath)
            //Saves gps data to a photo.
            copyExif.mimeType = ExifFile.IMAGE_TYPE_JPEG
            copyExif.setGpsInfo(location)
            // EXIF rational tags expect "numerator/denominator"; an accuracy of 12.5 becomes
            // "25/2".
            copyExif.setAttribute(
                "GPSHPositioningError",
                Fraction.getFraction(location.accuracy.toDouble()).toString()
            )
            copyExif.setAttribute(
                "GPSImgDirection",
                Fraction.getFraction(imageDirection).toString()
            )
            // "M" marks the direction as measured against magnetic north.
            copyExif.setAttribute(
                "GPSImgDirectionRef",
                "M"
            )
            copyExif.setAttribute(
                "GPSCompassCalibrationValue",
                "$compassCalibration"
            )
            // The pixels are already rotated, so viewers are told to show them as stored.
            copyExif.setAttribute("Orientation", "1")
            copyExif.saveAttributes()
            val date = GregorianCalendar.getInstance()
            val sdf = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US)
            val filename = sdf.format(date.time)
            val absolutePath = imageFile.absolutePath
            // The MD5 covers the final copy with its EXIF; each byte becomes two lowercase hex
            // digits.
            val checksum = md5.digest(imageFile.readBytes()).joinToString("") { "%02x".format(it) }
            imageViewModel.insertImage(
                ImageRecord(
                    filename,
                    absolutePath,
                    "Stateless",
                    scopeId,
                    relationItemNumber,
                    checksum,
                    0
                )
            )

            HandlerUtils.runOnUiThread {
                dismissDialog(this)
            }
            // onSessionReset runs on the main thread, immediately if already there.
            GlobalScope.launch(Dispatchers.Main.immediate) {
                listener.onSessionReset() }

        } else {
            // Called directly from the saving thread, unlike the dialog dismissal.
            listener.showMessage(context.getString(R.string.label_error_save_photo))
            file.delete()
            HandlerUtils.runOnUiThread {
                dismissErrorDialog(this)
            }
        }
    }

    companion object {
        /**
         * Tag for the {@link Log}.
         */
        private val TAG = ImageSaver::class.java.simpleName
    }
}
