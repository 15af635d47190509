/*
 * Lists payments between two chosen dates and can download a PDF report for the same range. The
 * range starts one month before today and ends today. Each date picker's listener checks the new
 * date against the other end of the range, updates its button label and calls loadPayments again.
 * loadPayments and downloadReport both observe an IFAPApi call with LOADING, SUCCESS and ERROR
 * states. On a 401 they log in again with stored credentials and repeat the request, or show
 * SessionExpiredDialog when no username is stored. startDate and endDate are the shared range that
 * the listeners, the retry button and the report download all read.
 */
package com.soldara.ifapmobile.activities

import android.app.DatePickerDialog
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.util.Base64
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.DatePicker
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import com.ifap.mobile.R
import com.soldara.ifapmobile.IFAPApplication
import com.soldara.ifapmobile.adapters.PaymentsAdapter
import com.soldara.ifapmobile.dialogs.SessionExpiredDialog
import com.soldara.ifapmobile.models.GenericResponse
import com.soldara.ifapmobile.models.PaymentResponse
import com.soldara.ifapmobile.networking.IFAPApi
import com.soldara.ifapmobile.util.AppUtils
import com.soldara.ifapmobile.util.FileCrypto
import com.soldara.ifapmobile.views.CustomFontTextView
import java.io.File
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

class PaymentsActivity : AbstractActivity() {
    /**
     * Assigned only when a load succeeds with non-null data, and then handed straight to the list
     * adapter.
     */
    private lateinit var payments: ArrayList<PaymentResponse>
    /**
     * The two ends of the current range. The listeners replace these objects instead of changing
     * them, and only do so when the chosen day differs from the current one.
     */
    private lateinit var startDate: Calendar
    private lateinit var endDate: Calendar

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_payments)
        // Setup payment calendar values
        startDate = Calendar.getInstance()
        endDate = Calendar.getInstance()
        // Calendar clamps the day when subtracting a month. If today is the 31st and the previous
        // month has 30 days, startDate becomes that month's 30th.
        startDate.add(Calendar.MONTH, -1)
        setupToolbar()
        val fistDateButton = findViewById<View>(R.id.fistDateButton) as Button
        val lastDateButton = findViewById<View>(R.id.lastDateButton) as Button
        fistDateButton.setOnClickListener(startDateClickListener)
        lastDateButton.setOnClickListener(endDateClickListener)

        // Button labels use the pattern from resources. This is separate from the fixed yyyy-MM-dd
        // format that the API requests use.
        val sdf = SimpleDateFormat(getString(R.string.date_format))
        fistDateButton.text = sdf.format(startDate.time)
        lastDateButton.text = sdf.format(endDate.time)
        loadPayments(startDate, endDate)
        // Runs after the labels and the first request are set up, so those used the locale that
        // was in effect before this call.
        applyLocale()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater = menuInflater
        inflater.inflate(R.menu.payments, menu)
        return true
    }

    /**
     * A start date later than endDate is rejected: the picker is moved back to endDate and neither
     * the range nor the list changes. Picking the same day also does nothing, so no request is
     * repeated.
     */
    private val startDateListener: DatePickerDialog.OnDateSetListener =
            DatePickerDialog.OnDateSetListener { view, year, monthOfYear, dayOfMonth ->
                val selectedFirstDate = Calendar.getInstance()
                selectedFirstDate.set(year, monthOfYear, dayOfMonth)
                if (selectedFirstDate.after(endDate)) {
                    view.updateDate(endDate.get(Calendar.YEAR), endDate.get(Calendar.MONTH), endDate.get(Calendar.DAY_OF_MONTH))
                } else {
                    if (!isSameDay(selectedFirstDate, startDate)) {
                        startDate = selectedFirstDate
                        val sdf = SimpleDateFormat(this@PaymentsActivity.getString(R.string.date_format))
                        val fistDateButton = findViewById<View>(R.id.fistDateButton) as Button
                        fistDateButton.text = sdf.format(selectedFirstDate.time)
                        loadPayments(startDate, endDate)
                    }
                }
            }

    /**
     * On Honeycomb and later, the styled dialog gets its bounds from the platform DatePicker. On
     * older versions, LimitedDatePickerDialog enforces the minimum by snapping back instead.
     */
    private val startDateClickListener: View.OnClickListener = View.OnClickListener {
        val datePickerDialog: DatePickerDialog
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            datePickerDialog = DatePickerDialog(this@PaymentsActivity, R.style.DatePickerDialog, startDateListener,
                    startDate.get(Calendar.YEAR),
                    startDate.get(Calendar.MONTH),
                    startDate.get(Calendar.DAY_OF_MONTH))
            val sdf = AppUtils.getDateFormat()
            try {
                // If the minimum date cannot be parsed, the catch below leaves the picker with no
                // minimum or maximum at all.
                val minDateObj = sdf.parse(AppUtils.getMinDate())
                datePickerDialog.datePicker.minDate = minDateObj.time
                // The maximum is the current moment, so future days cannot be picked as a start.
                datePickerDialog.datePicker.maxDate = Date().time
            } catch (e: ParseException) {
            }
        } else {
            datePickerDialog = LimitedDatePickerDialog(this@PaymentsActivity, startDateListener,
                    startDate.get(Calendar.YEAR),
                    startDate.get(Calendar.MONTH),
                    startDate.get(Calendar.DAY_OF_MONTH))
        }
        datePickerDialog.show()
    }

    /**
     * Mirrors startDateListener: an end earlier than startDate moves the picker back to startDate,
     * and an unchanged day skips the reload.
     */
    private val endDateListener: DatePickerDialog.OnDateSetListener = DatePickerDialog.OnDateSetListener { view, year, monthOfYear, dayOfMonth ->
        val selectedLastDate = Calendar.getInstance()
        selectedLastDate.set(year, monthOfYear, dayOfMonth)
        if (selectedLastDate.before(startDate)) {
            view.updateDate(startDate.get(Calendar.YEAR), startDate.get(Calendar.MONTH), startDate.get(Calendar.DAY_OF_MONTH))
        } else {
            if (!isSameDay(selectedLastDate, endDate)) {
                endDate = selectedLastDate
                val sdf = SimpleDateFormat(this@PaymentsActivity.getString(R.string.date_format))
                val lastDateButton = findViewById<View>(R.id.lastDateButton) as Button
                lastDateButton.text = sdf.format(selectedLastDate.time)
                loadPayments(startDate, endDate)
            }
        }
    }

    /**
     * Holds the minimum date parsed from AppUtils.getMinDate and checks every date change against
     * it.
     */
    inner class LimitedDatePickerDialog(context: Context, callBack: DatePickerDialog.OnDateSetListener,
                                        year: Int, monthOfYear: Int, dayOfMonth: Int) : DatePickerDialog(context, callBack, year, monthOfYear, dayOfMonth) {
        private var minDate: Date? = null

        init {
            initMinDate(year, monthOfYear, dayOfMonth)
        }

        private fun initMinDate(year: Int, monthOfYear: Int, dayOfMonth: Int) {
            val calendar = Calendar.getInstance()
            val sdf = AppUtils.getDateFormat()
            try {
                // Any parse failure is swallowed and minDate stays null.
                minDate = sdf.parse(AppUtils.getMinDate())
            } catch (e: Exception) {
            }
            calendar.set(year, monthOfYear, dayOfMonth)

        }

        /**
         * Requires minDate to have been parsed in init, because it is dereferenced with !! on
         * every change.
         */
        override fun onDateChanged(view: DatePicker, year: Int, month: Int, dayOfMonth: Int) {
            // The new date carries the current time of day, which decides the comparison whenever
            // it falls on the same day as minDate.
            val newDate = Calendar.getInstance()
            newDate.set(year, month, dayOfMonth)
            // Snap back to the minimum date when the selection is not after it
            if (!minDate!!.before(newDate.time)) {
                newDate.time = minDate
                view.updateDate(newDate.get(Calendar.YEAR), newDate.get(Calendar.MONTH), newDate.get(Calendar.DAY_OF_MONTH))
            }
        }
    }


    /**
     * Always builds the styled dialog, whatever the platform version. The min and max bounds are
     * added only on Honeycomb and later, and a parse failure again leaves both unset.
     */
    private val endDateClickListener: View.OnClickListener = View.OnClickListener {
            val mDatePicker = DatePickerDialog(this@PaymentsActivity, R.style.DatePickerDialog, endDateListener,
                    endDate.get(Calendar.YEAR),
                    endDate.get(Calendar.MONTH),
                    endDate.get(Calendar.DAY_OF_MONTH))
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                val sdf = AppUtils.getDateFormat()
                try {
                    val minDateObj = sdf.parse(AppUtils.getMinDate())
                    mDatePicker.datePicker.minDate = minDateObj.time
                    mDatePicker.datePicker.maxDate = Date().time
                } catch (e: ParseException) {
                }

            }

            mDatePicker.show()
        }

    /**
     * Compares era, year and day of year and ignores the time. For example, 09:00 and 23:00 on the
     * same day match, and a null on either side gives false.
     */
    fun isSameDay(day1: Calendar?, day2: Calendar?): Boolean {
        return day1 != null && day2 != null &&
                day1.get(Calendar.ERA) == day2.get(Calendar.ERA) &&
                day1.get(Calendar.YEAR) == day2.get(Calendar.YEAR) &&
                day1.get(Calendar.DAY_OF_YEAR) == day2.get(Calendar.DAY_OF_YEAR)
    }


    /**
     * Only the reports action is handled here; every other item goes to the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId
        if (id == R.id.action_reports) {
            downloadReport()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Inflates the custom toast layout and sets the message text. The toast is shown through
     * runOnUiThread, so network callbacks can call this as well.
     */
    public override fun showMessage(message: String) {
        val inflater = layoutInflater
        val layout = inflater.inflate(R.layout.toast,
                findViewById<View>(R.id.toast_layout_root) as LinearLayout?)

        // The view is cast to CustomFontTextView, so the layout's text view must be of that type.
        val textMsg = layout!!.findViewById<View>(R.id.text) as CustomFontTextView
        textMsg.text = message

        runOnUiThread { showToast(this@PaymentsActivity, layout) }
    }

    /**
     * Hides the error view and repeats the load for whatever range is current when the button is
     * tapped.
     */
    private val retryClickListener: View.OnClickListener = View.OnClickListener { _ ->
        findViewById<View>(R.id.error_view).visibility = View.GONE
        loadPayments(startDate, endDate)
    }

    /**
     * Installs payments_toolbar as the support action bar, after setting its back icon, title and
     * title colour.
     */
    private fun setupToolbar() {
        val icon = ContextCompat.getDrawable(this, R.drawable.ic_back_toolbar)
        val pToolbar = findViewById<View>(R.id.payments_toolbar) as Toolbar
        pToolbar.navigationIcon = icon

        pToolbar.title = getString(R.string.payments_activity_title)
        pToolbar.setTitleTextColor(-0x1)

        setSupportActionBar(pToolbar)
    }

    /**
     * Changes the process default locale and the base context's resource configuration to the
     * companion's language.
     */
    private fun applyLocale() {
        val locale = Locale(language)
        Locale.setDefault(locale)
        val config = Configuration()
        config.locale = locale
        baseContext.resources.updateConfiguration(config,
                baseContext.resources.displayMetrics)
    }

    /**
     * Hides any earlier error, shows the loader and requests payments for the range. The observer
     * then switches between the list, a "no payments" message and an error view with optional
     * retry.
     */
    private fun loadPayments(fromDate: Calendar, toDate: Calendar) {
        //Hide error view
        findViewById<View>(R.id.error_view).visibility = View.GONE

        val fromDateMillis = Date(fromDate.timeInMillis)
        val toDateMillis = Date(toDate.timeInMillis)
        val imageLoader = findViewById<View>(R.id.loaderImg) as ImageView

        AppUtils.Helper.showImageLoading(imageLoader, applicationContext)
        // The API always gets yyyy-MM-dd strings, whatever date format the button labels use.
        val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd")
        val call = IFAPApi.INSTANCE.getAllPayments(simpleDateFormat.format(fromDateMillis), simpleDateFormat.format(toDateMillis))
        call.observe(this) { response: GenericResponse<*>? ->
            when (response?.status) {
                // loading
                GenericResponse.LOADING -> {
                    AppUtils.Helper.showImageLoading(imageLoader, applicationContext)
                }
                // success
                GenericResponse.SUCCESS -> {
                    AppUtils.Helper.hideImageLoading(imageLoader)
                    val paymentsListView = findViewById<View>(R.id.paymentsListView) as ListView
                    // Null data is treated as an empty range: the "no payments" text is shown and
                    // retry is hidden, since repeating the request would not help.
                    if(response.data!= null) {
                        // An unchecked cast; the data is assumed to be a list of PaymentResponse.
                        payments = response.data as ArrayList<PaymentResponse>
                        paymentsListView.adapter  = PaymentsAdapter(baseContext, payments)
                    }else{
                        val paymentsWithoutDataError = findViewById<View>(R.id.textView) as TextView
                        paymentsWithoutDataError.text = getString(R.string.calendar_without_payments)
                        findViewById<View>(R.id.error_view).visibility = View.VISIBLE
                        findViewById<View>(R.id.button_try_again).visibility = View.GONE
                    }
                }
                // error
                GenericResponse.ERROR -> {
                    // The generic error text and a visible retry button are set first, and the
                    // errorType branches below may replace them. Any code not listed keeps this
                    // generic state.
                    AppUtils.Helper.hideImageLoading(imageLoader)
                    val retryButton = findViewById<View>(R.id.button_try_again) as Button
                    retryButton.visibility = View.VISIBLE
                    retryButton.setOnClickListener(retryClickListener)
                    val errorMessage = findViewById<View>(R.id.textView) as TextView
                    errorMessage.text = getString(R.string.label_error_service)
                    findViewById<View>(R.id.error_view).visibility = View.VISIBLE

                    when (response.errorType) {
                            // 204 is shown like an empty result: the "no payments" text, with
                            // retry hidden.
                            204 -> {
                                val paymentsWithoutDataError = findViewById<View>(R.id.textView) as TextView
                                paymentsWithoutDataError.text = getString(R.string.calendar_without_payments)
                                findViewById<View>(R.id.error_view).visibility = View.VISIBLE
                                findViewById<View>(R.id.button_try_again).visibility = View.GONE
                            }
                            // 503 changes only the text, so the retry button set above stays
                            // visible. The return ends this callback.
                            503 ->{
                                val errorMsg = findViewById<TextView>(R.id.textView)
                                errorMsg.text = getString(R.string.label_error_service_unavailable)
                                findViewById<View>(R.id.error_view).visibility = View.VISIBLE
                                return@observe
                            }
                        // On 401 the stored username decides the path. If one exists, the app logs
                        // in again and, on success, reloads. The reload uses the range current at
                        // that moment, which may differ from the one that failed.
                        401 -> {
                            val sharedPref = getSharedPreferences(getString(R.string.USER_DATA_SHARED_PREFS), Context.MODE_PRIVATE)
                            val user = sharedPref.getString(getString(R.string.USERNAME_PREF_ID), null)

                            if (user != null) {
                                findViewById<View>(R.id.error_view).visibility = View.INVISIBLE
                                AppUtils.Helper.showImageLoading(imageLoader, applicationContext)
                                // The !! below requires a password to be stored whenever a
                                // username is.
                                val password = sharedPref.getString(getString(R.string.PASSWORD_PREF_ID), null)
                                IFAPApi.INSTANCE.login(user, password!!).observe(this) { loginResponse: GenericResponse<*>? ->
                                    when (loginResponse?.status) {
                                        GenericResponse.SUCCESS -> loadPayments(startDate, endDate)
                                        GenericResponse.ERROR -> {
                                            AppUtils.Helper.hideImageLoading(imageLoader)
                                            // A failed re-login shows the error view with the
                                            // generic text and retry button set earlier.
                                            findViewById<View>(R.id.error_view).visibility = View.VISIBLE
                                        }
                                    }
                                }

                            } else {
                                // Notify user about expired session
                                val dialog = SessionExpiredDialog(this)
                                dialog.show()
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Both date buttons stay disabled while the report is fetched, so the range cannot change
     * mid-request. Every SUCCESS and ERROR path below enables them again.
     */
    private fun downloadReport() {
        val fistDateButton = findViewById<View>(R.id.fistDateButton) as Button
        val lastDateButton = findViewById<View>(R.id.lastDateButton) as Button
        fistDateButton.isEnabled = false
        lastDateButton.isEnabled = false

        val fromDate = Date(startDate.timeInMillis)
        val toDate = Date(endDate.timeInMillis)
        val imageLoader = findViewById<View>(R.id.loaderImg) as ImageView
        val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd")
        val call = IFAPApi.INSTANCE.getPaymentPdf(
                simpleDateFormat.format(fromDate),
                simpleDateFormat.format(toDate))
        call.observe(this) { response: GenericResponse<*>? ->
            when (response?.status) {
                // loading
                GenericResponse.LOADING -> {
                    AppUtils.Helper.showImageLoading(imageLoader, applicationContext)
                }
                // success
                GenericResponse.SUCCESS -> {
                    AppUtils.Helper.hideImageLoading(imageLoader)
                    val eB = response.data as String
                    // An empty payload skips the file handling entirely and only enables the
                    // buttons again.
                    if (eB.isNotEmpty()) {
                        // Any earlier report is deleted first, so a failed write cannot leave an
                        // old file that the exists check below would accept.
                        val tempPDFFile = File(applicationContext.filesDir, "extrato.pdf")
                        if (tempPDFFile.exists())
                            tempPDFFile.delete()
                        try {
                            // Invalid Base64 throws, and the catch below turns that into the same
                            // error toast as a failed PDF check.
                            val decodedBytes = Base64.decode(eB, Base64.DEFAULT)
                            if (AppUtils.Helper.validatePdf(decodedBytes)) {
                                val keyPrefix = AppUtils.Helper.getAppKeyPrefix()
                                var output: ByteArray
                                // The decoded bytes are encrypted with FileCrypto using the app
                                // key prefix before being written, so the file on disk is not the
                                // plain PDF.
                                output = FileCrypto.encryptData(keyPrefix, decodedBytes)
                                FileCrypto.writeFile(output, tempPDFFile)
                                if (tempPDFFile.exists()) {
                                    val i = Intent(baseContext, PDFViewerActivity::class.java)
                                    startActivity(i)
                                    overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
                                    // This activity closes once the viewer has been started.
                                    finish()
                                }
                            } else {
                                showMessage(baseContext.getString(R.string.pdfViewer_error))
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                            showMessage(baseContext.getString(R.string.pdfViewer_error))
                        }
                    }
                    fistDateButton.isEnabled = true
                    lastDateButton.isEnabled = true
                }
                // error
                GenericResponse.ERROR -> {
                    AppUtils.Helper.hideImageLoading(imageLoader)
                    fistDateButton.isEnabled = true
                    lastDateButton.isEnabled = true
                    // The date buttons were enabled again above, before the branch on error type.
                    when (response.errorType) {
                            401 -> {

                                // This path reads credentials from the "ConfigsSharedPrefs" file
                                // and defaults the password to an empty string.
                                val sharedPref =  IFAPApplication.getInstance()!!.getSharedPreferences(
                                        "ConfigsSharedPrefs", Context.MODE_PRIVATE)
                                val user = sharedPref.getString(applicationContext.getString(R.string.USERNAME_PREF_ID), null)

                                if (user != null) {
                                    findViewById<View>(R.id.error_view).visibility = View.INVISIBLE
                                    val password = sharedPref.getString(applicationContext!!.getString(R.string.PASSWORD_PREF_ID), "")
                                    IFAPApi.INSTANCE.login(user, password!!).observe(this) { loginResponse: GenericResponse<*>? ->
                                        when (loginResponse?.status) {
                                            GenericResponse.LOADING -> {
                                                AppUtils.Helper.showImageLoading(imageLoader, baseContext)
                                            }
                                            GenericResponse.SUCCESS -> {
                                                AppUtils.Helper.hideImageLoading(imageLoader)
                                                // A successful re-login calls downloadReport again,
                                                // which disables the buttons again and repeats the
                                                // request with the current range.
                                                downloadReport()
                                            }
                                            GenericResponse.ERROR -> {
                                                AppUtils.Helper.hideImageLoading(imageLoader)
                                            }
                                        }
                                    }
                                } else {
                                    // Notify user about expired session
                                    val dialog = SessionExpiredDialog(this)
                                    dialog.show()
                                }
                            }
                            else -> showMessage(getString(R.string.label_error_service))
                    }
                }
            }
        }
    }

    companion object {
        /**
         * Drives applyLocale. It is never reassigned in this class, so the locale applied is
         * always "pt".
         */
        private var language = "pt"

        /**
         * Shows the inflated toast layout as a long custom toast, centred vertically.
         */
        private fun showToast(activity: PaymentsActivity, layout: View) {
            val toast = Toast(activity.baseContext)
            toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0)
            toast.duration = Toast.LENGTH_LONG
            toast.view = layout
            toast.show()
        }
    }
}
