package com.soldara.ifapmobile.activities

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.provider.Settings
import android.util.Log
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.view.ContextThemeWrapper
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.ifap.mobile.R
import com.soldara.ifapmobile.ViewIds
import com.soldara.ifapmobile.util.AppUtils
import com.soldara.ifapmobile.util.FileCrypto
import com.soldara.ifapmobile.views.CustomFontTextView
import com.soldara.ifapmobile.views.pdf.PdfViewerFragment
import java.io.File

class PDFViewerActivity : AbstractActivity() {
    companion object Companion
    
    private var initialized = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pdf_viewer)
        setupToolbar()
        setTitleText()
    }

    override fun onResume() {
        super.onResume()
        // The PDF is decrypted and shown only until a fragment has been committed; later resumes
        // keep the fragment already there.
        if (!initialized) {
            loadPdf()
        }
    }

    /**
     * Decrypts the stored PDF and shows it, or reports an error and returns to the Payments Activity
     */
    private fun loadPdf() {
        val file = copyPdfToTemp()
        if (file != null && file.exists()) {
            showPdfFragment(file)
        } else {
            val errorMessage = baseContext!!.getString(R.string.pdfViewer_error)
            showMessage(errorMessage)
            returnToPayments()
        }
    }

    /**
     * Shows the fragment that displays the PDF with which the file is provided
     *
     * @file PDF file that is to be displayed (optional)
     */
    private fun showPdfFragment(file: File?) {
        val fragmentManager = supportFragmentManager!!
        // When no file is given, the fragment already in the frame is reused, so a call with null
        // only re-commits what is shown.
        var pdfFragment = fragmentManager.findFragmentById(R.id.pdf_viewer_frame_layout) as PdfViewerFragment?
        if (file != null) {
            val uri = Uri.fromFile(file)
            pdfFragment = PdfViewerFragment.newInstance(uri)
        }
        if (pdfFragment != null) {
            // replace rather than add, so repeated calls never stack viewers in the frame.
            // initialized is set only after a commit, so if nothing could be shown the next
            // onResume retries.
            fragmentManager.beginTransaction().replace(R.id.pdf_viewer_frame_layout, pdfFragment).commit()
            initialized = true
        }
    }

    override fun onPause() {
        super.onPause()
        // Only the decrypted temporary copy is removed on pause; the encrypted stored file stays,
        // so downloading still works after the app returns to the foreground.
        deleteTempPdfs(true)
    }

    override fun onDestroy() {
        super.onDestroy()
        initialized = false
        // When the screen is closed the encrypted stored file is removed as well, so the statement
        // does not outlive this screen; a screen recreated after a configuration change reads it again.
        deleteTempPdfs(!isFinishing)
    }

    /**
     * Deletes the pdf file from the temporary directory
     *
     * @param completeDelete If false also deletes the stored pdf file
     */
    private fun deleteTempPdfs(completeDelete: Boolean) {
        if (!completeDelete) {
            val pdfFile = File(applicationContext.filesDir, "extrato.pdf")
            if (pdfFile.exists()) {
                pdfFile.delete()
            }
        }
        // This path must match the temporary directory used in copyPdfToTemp, or the decrypted
        // copy would be left behind.
        val temporaryDirectory = File(applicationContext.filesDir.absolutePath + File.separator + "Temporary")
        val temporaryFile = File(temporaryDirectory.path + File.separator + "extrato.pdf")
        if (temporaryFile.exists()) {
            temporaryFile.delete()
        }
    }

    /**
     * Copies the decrypted PDF file to the temporary directory
     */
    private fun copyPdfToTemp(): File? {
        val pdfFile = File(applicationContext.filesDir, "extrato.pdf")
        if (pdfFile.exists()) {
            val pdfFileDecrypted =
                FileCrypto.decryptFile(AppUtils.getAppKeyPrefix(), pdfFile)
            val tempDir = applicationContext.filesDir.absolutePath + File.separator + "Temporary"
            // savePdf may return null, which loadPdf treats as a failure and answers by returning
            // to Payments.
            return AppUtils.savePdf(pdfFileDecrypted, tempDir, "extrato.pdf")
        }
        return null
    }

    public override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater = menuInflater
        inflater.inflate(R.menu.pdfviewer, menu)
        return true
    }

    public override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> returnToPayments()
            R.id.action_download ->
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    savePdfToDownloads()
                } else {
                    requestStoragePermission()
                }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Opens an activity that lets you choose a program to open the PDF file
     *
     * @selectedFile File that is to be opened in another app
     */
    private fun openPdfChooser(selectedFile: File) {
        val uri = FileProvider.getUriForFile(
            this@PDFViewerActivity, "com.ifap.mobile.provider",
            selectedFile
        )
        val intent = Intent(Intent.ACTION_VIEW)
        intent.setDataAndType(uri, "application/pdf")
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
        intent.putExtra("title", "ocs")
        startActivity(Intent.createChooser(intent, "PDF"))
    }

    override fun onBackPressed() {
        super.onBackPressed()
        returnToPayments()
    }

    /**
     * Returns to the Payments Activity
     */
    private fun returnToPayments() {
        val paymentsIntent = Intent(this@PDFViewerActivity, PaymentsActivity::class.java)
        // The activity is finished before Payments is started, so it is not left on the back
        // stack; the fade then applies to this transition.
        this@PDFViewerActivity.finish()
        startActivity(paymentsIntent)
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
    }

    /**
     * Requests the permission to write to external storage
     */
    private fun requestStoragePermission() {
        val shouldShowRequestPermissionRationale =
            ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        //developer explanation of permission should be shown here
        val permission = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        if (shouldShowRequestPermissionRationale) {
            ActivityCompat.requestPermissions(this, permission, 1)
        } else {
            ActivityCompat.requestPermissions(this, permission, 1)
        }
    }

    /**
     * Saves the decrypted pdf in the Downloads directory and offers to open it
     */
    private fun savePdfToDownloads() {
        val pdfFile = File(applicationContext.filesDir, "extrato.pdf")
        val pdfBytes: ByteArray = FileCrypto.decryptFile(AppUtils.getAppKeyPrefix(), pdfFile)
        val path =
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                .toString()
        // Any earlier copy under the same name is removed first, so the new file takes its place.
        AppUtils.deleteFile(path, "extrato.pdf")
        // If savePdf returns null the error message is shown instead of the chooser.
        val savedFile = AppUtils.savePdf(pdfBytes, path, "extrato.pdf")
            ?: return showMessage(getString(R.string.pdfViewer_error))
        try {
            openPdfChooser(savedFile)
        } catch (noAppException: ActivityNotFoundException) {
            // Only logged; the saved file stays in Downloads.
            Log.e("PDFViewerActivity", "There is no application to display PDF's")
        }
    }

    public override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // The permission dialog pauses and resumes the activity, and this callback runs before
        // onResume, so setting the flag here stops that resume from decrypting and reloading the
        // PDF again.
        initialized = true
        when (requestCode) {
            // grantResults is empty when the request is interrupted, so it is checked before index
            // 0 is read.
            1 -> if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                savePdfToDownloads()
            } else if (!shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDeniedDialog()
            }
        }
    }

    /**
     * This method is used to set the toolbar of this activity
     */
    private fun setupToolbar() {
        val upArrow = ContextCompat.getDrawable(this, R.drawable.ic_back_toolbar)
        val toolbar = findViewById<Toolbar>(R.id.pdf_Viewer_toolbar)!!
        toolbar.setNavigationIcon(upArrow)
        // The toolbar title stays empty because the title is shown in the custom title view.
        toolbar.title = ""
        toolbar.setTitleTextColor(Color.WHITE)
        setSupportActionBar(toolbar)
    }

    /**
     * Sets custom title on the top of this activity (without having to worry about the toolbar)
     */
    private fun setTitleText() {
        val titleView = findViewById<View>(R.id.titleBar).findViewById<View>(R.id.activityTitleView) as TextView
        titleView.text = getString(R.string.pdf_viewer_activity_title)
    }

    /**
     * Displays a toast (similar to an Alert message but that disappears fast) with a custom message
     *
     * @param message The message that will be shown to the user
     */
    override fun showMessage(message: String) {
        val inflater = layoutInflater
        val layout = inflater.inflate(R.layout.toast, findViewById<View>(ViewIds.toastLayoutRoot) as LinearLayout?)!!
        val textView = layout.findViewById<CustomFontTextView>(ViewIds.toastText)
        textView.text = message
        // Toasts must be shown on the main thread, and showMessage may be called from another
        // thread.
        runOnUiThread { showCenteredToast(this, layout) }
    }

    /**
     * Creates and display a centered toast on screen
     *
     * @param context    The current activity context
     * @param toastLayout The base layout used to show the message
     */
    private fun showCenteredToast(context: AppCompatActivity, toastLayout: View) {
        val centeredToast = Toast(context.baseContext)
        centeredToast.setGravity(Gravity.CENTER_VERTICAL, 0, 0)
        centeredToast.duration = Toast.LENGTH_LONG
        centeredToast.view = toastLayout
        centeredToast.show()
    }

    /**
     * Creates an alert dialog that guides the user to the app's permissions settings
     */
    private fun showPermissionDeniedDialog() {
        // Declared before the builder so both button handlers can dismiss it; it is assigned by
        // show() before any button can be pressed.
        var permissionDeniedAlertDialog: AlertDialog? = null
        val builder = AlertDialog.Builder(ContextThemeWrapper(this@PDFViewerActivity, R.style.AlertDialog))
        builder
            .setTitle(this@PDFViewerActivity.baseContext.getString(R.string.permission_not_show_rationale_title))
            .setMessage(this@PDFViewerActivity.baseContext.getString(R.string.permission_not_show_rationale_message))
            .setPositiveButton(this@PDFViewerActivity.baseContext.getString(R.string.permission_not_show_rationale_positive_button)) { dialog, which ->
                val intent = Intent()
                intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                val uri = Uri.fromParts("package", AppUtils.getPackageName(), null)
                intent.data = uri
                this@PDFViewerActivity.startActivity(intent)
                permissionDeniedAlertDialog!!.dismiss()
            }
            .setNegativeButton(this@PDFViewerActivity.baseContext.getString(R.string.permission_not_show_rationale_negative_button)) { dialog, which -> permissionDeniedAlertDialog!!.dismiss() }
        permissionDeniedAlertDialog = builder.show()
    }
}
