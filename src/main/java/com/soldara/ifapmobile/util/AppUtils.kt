/*
 * Stateless helpers used across the app, grouped behind one companion object. They cover date
 * building and formatting, price and byte-size formatting, PDF header and trailer checks, word
 * capitalisation, storage checks with a low-memory dialog, file saving and deletion, and keyboard
 * and loading-spinner control. They also look up string resources, shared preferences and the
 * package name. Most helpers stand alone, but showLowMemoryDialog calls getStorageUsagePercent,
 * which uses formatFileSize for its log line. The resource, preference and package lookups read
 * the application through IFAPApplication.getInstance() and throw if it returns null, so the
 * application must be set up first.
 */
package com.soldara.ifapmobile.util

import android.app.Activity
import android.content.Context
import android.os.Environment
import android.os.StatFs
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.animation.AnimationUtils
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import com.ifap.mobile.R
import com.soldara.ifapmobile.IFAPApplication
import java.io.File
import java.io.FileOutputStream
import java.text.DateFormat
import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar
import java.util.Locale

class AppUtils {

    /**
     * The class itself has no members, so callers reach every helper as AppUtils.name.
     */
    companion object Helper {
        /** Bundle key of the gallery's read-only (offline) mode. */
        const val IS_READ_ONLY = "offlineMode"
        /**
         * Resource type passed to getIdentifier when a string is looked up by name.
         */
        private val resourceType = "string"
        private val startDateKey = "startDate"
        private val endDateKey = "endDate"
        /**
         * Four-digit year, then two-digit month and day, joined by hyphens.
         */
        private val dateFormatPattern = "yyyy-MM-dd"
        private val minDate = "2007-01-01"
        /**
         * Key names that callers read only through the getters further down.
         */
        private var loginEnableKey = "login_enable_key"
        private var photoUrlPath = "photo_url_path"

        @JvmStatic
        fun getDateFormat(): DateFormat {
            // Builds a new SimpleDateFormat on each call, using the default locale, so callers
            // never share one instance.
            return SimpleDateFormat(dateFormatPattern)
        }

        fun getFirstDayOfMonth(): Date {
            val calendar: Calendar = Calendar.getInstance()
            // Sets the day to the month's smallest day number and leaves the current time of day,
            // so the result is the first of this month at the present clock time.
            calendar.set(Calendar.DAY_OF_MONTH, Calendar.getInstance().getActualMinimum(Calendar.DAY_OF_MONTH))
            return calendar.time
        }

        fun getDatePlusSixMonths(): Date {
            val date = Date()
            val calendar = Calendar.getInstance()
            calendar.time = date
            // A MONTH value above 11 relies on the lenient calendar carrying into the next year:
            // from August (7), 7 + 6 = 13 becomes February of the following year.
            calendar.set(Calendar.MONTH, calendar.get(Calendar.MONTH) + 6) // Add six months
            return calendar.time
        }

        @JvmStatic
        fun formatPrice(price: Double): String {
            return try {
                // Uses default-locale separators and always prints two decimals. The pattern
                // requires no integer digit, so 1234.5 gives 1,234.50 and 0.5 gives .50.
                DecimalFormat(
                    "###,###,###.00"
                ).format(price)
            } catch (exception: IllegalArgumentException) {
                ""
            }
        }

        /**
         * Returns every day from date1 to date2 inclusive, comparing only year, month and day.
         * Entries after the first keep date1's time of day. date2 must fall on or after date1's
         * day, because the loop only steps forward. For example, the 30th of a 31-day month up to
         * the 1st of the next month gives three entries.
         */
        fun getDateRange(date1: Date, date2: Date): MutableList<Date> {
            val dates = mutableListOf<Date>()
            val calendarStart = GregorianCalendar()
            calendarStart.time = date1
            val calendarEnd = GregorianCalendar()
            calendarEnd.time = date2
            var lastDate = date1
            dates.add(date1)
            while (!((calendarStart.get(Calendar.YEAR) == calendarEnd.get(Calendar.YEAR)) &&
                        (calendarStart.get(Calendar.MONTH) == calendarEnd.get(Calendar.MONTH)) &&
                        (calendarStart.get(Calendar.DAY_OF_MONTH) == calendarEnd.get(Calendar.DAY_OF_MONTH)))
            ) {
                calendarStart.add(Calendar.DATE, 1)
                lastDate = Date(calendarStart.timeInMillis)
                dates.add(lastDate)
            }
            return dates
        }

        /**
         * Divides by 1024 at most twice, truncating each time, and then inserts thousands commas.
         * For example, 500 gives 500, and 5,000,000 becomes 4882 KB and then 4, giving 4MB.
         * 1,500,000,000 becomes 1464843 KB and then 1430, giving 1,430MB.
         */
        fun formatFileSize(size: Long): String {
            var fileSize = size
            var suffix: String? = null
            if (fileSize >= 1024) {
                suffix = "KB"
                fileSize /= 1024
                if (fileSize >= 1024) {
                    suffix = "MB"
                    fileSize /= 1024
                }
            }
            val resultBuffer = StringBuilder(fileSize.toString())
            // Moves left from the end in steps of three; for 1430 the first offset is 1, which
            // gives 1,430.
            var commaOffset = resultBuffer.length - 3
            while (commaOffset > 0) {
                resultBuffer.insert(commaOffset, ',')
                commaOffset -= 3
            }
            // Values under 1024 are bytes and get no unit.
            if (suffix != null) resultBuffer.append(suffix)
            return resultBuffer.toString()
        }

        fun hideImageLoading(imageLoading: ImageView) {
            imageLoading.visibility = View.INVISIBLE
            imageLoading.clearAnimation()
        }

        /**
         * Does nothing when the view is null. Otherwise it shows the view and starts the
         * rotate_indefinitely animation, which hideImageLoading clears.
         */
        fun showImageLoading(imageLoading: ImageView?, context: Context) {
            imageLoading?.let {
                it.visibility = View.VISIBLE
                val anim = AnimationUtils.loadAnimation(context, R.anim.rotate_indefinitely)
                it.startAnimation(anim)
            }
        }

        /**
         * Takes months numbered 1 to 12 and returns Portuguese abbreviations; any other number
         * falls back to Jan.
         */
        fun getMonthAbbreviation(month: Int): String {
            return when(month){
                1 -> "Jan."
                2 -> "Fev."
                3 -> "Mar."
                4 -> "Abr."
                5 -> "Mai."
                6 -> "Jun."
                7 -> "Jul."
                8 -> "Ago."
                9 -> "Set."
                10 -> "Out."
                11 -> "Nov."
                12 -> "Dez."
                else -> "Jan."
            }
        }

        /**
         * Checks that the bytes open with %PDF- and end with the end-of-file marker. The version
         * and whitespace flags are only printed and never change the result. Null input or fewer
         * than five bytes fail at once.
         */
        fun validatePdf(input: ByteArray?): Boolean {
            if (input == null) return false
            if (input.size < 5) return false

            //Recebe input como: %PDF-%%EOF\n\n
            val start = "%PDF-"
            val marker = "%%EOF"

            //Validar inicio
            var veriValue = 0
            // Each of the first five bytes can advance the counter only if it equals the next
            // expected character. The count therefore reaches 5 only when the input starts exactly
            // with %PDF-.
            for (i in 0 until 5) {
                if (veriValue == 0 && input[i] == start[0].code.toByte())
                    veriValue++
                if (veriValue == 1 && input[i] == start[1].code.toByte())
                    veriValue++
                if (veriValue == 2 && input[i] == start[2].code.toByte())
                    veriValue++
                if (veriValue == 3 && input[i] == start[3].code.toByte())
                    veriValue++
                if (veriValue == 4 && input[i] == start[4].code.toByte())
                    veriValue++
            }
            if (veriValue != 5)
                return false
            //Final: scan the last 8 bytes for the end marker
            var forValue = maxOf(input.size - 8, 0)
            veriValue = 0
            var space = false
            var cr = false
            var lf = false
            while (forValue < input.size) {
                if (veriValue == 0 && input[forValue] == marker[0].code.toByte())
                    veriValue++
                if (veriValue == 1 && input[forValue] == marker[1].code.toByte())
                    veriValue++
                if (veriValue == 2 && input[forValue] == marker[2].code.toByte())
                    veriValue++
                if (veriValue == 3 && input[forValue] == marker[3].code.toByte())
                    veriValue++
                if (veriValue == 4 && input[forValue] == marker[4].code.toByte())
                    veriValue++
                if (veriValue == 5 && input[forValue] == ' '.code.toByte())
                    space = true
                if (veriValue == 5 && input[forValue] == '\r'.code.toByte())
                    cr = true
                if (veriValue == 5 && input[forValue] == '\n'.code.toByte())
                    lf = true
                forValue++
            }
            if (veriValue != 5)
                return false
            // Bytes 5 to 7 follow the header and hold the version, so %PDF-1.7 gives 1.7; inputs
            // of 13 bytes or fewer print ?.
            val version: String = if (input.size > 13)
                java.lang.String.format(
                    "%s%s%s",
                    input[5].toChar(),
                    input[6].toChar(),
                    input[7].toChar()
                )
            else {
                "?"
            }

            // Writes to standard output, not to the Android log.
            System.out.printf("Version : %s | Space : %b | CR : %b | LF : %b%n", version, space, cr, lf)
            return true
        }

        /**
         * Lowercases everything in the default locale, then uppercases the first letter of each
         * word. A word starts after whitespace, a period or an apostrophe. Digits and other
         * symbols neither capitalise nor end a word, so (abc becomes (Abc, NOVA ERA becomes Nova
         * Era, and d'agua becomes D'Agua.
         */
        fun capitalizeWords(string: String): String {
            val str = string.lowercase(Locale.getDefault())
            val buf = str.toCharArray()
            var capitalizeNext = false
            for (i in buf.indices) {
                if (!capitalizeNext && Character.isLetter(buf[i])) {
                    buf[i] = Character.toUpperCase(buf[i])
                    capitalizeNext = true
                } else if (Character.isWhitespace(buf[i]) || buf[i] == '.' || buf[i] == '\''){
                    capitalizeNext = false
                }

            }
            return String(buf)
        }

        /**
         * Shows the dialog only when free space on the data partition is 5% of its size or less,
         * and does nothing otherwise. Its OK button only dismisses it.
         */
        fun showLowMemoryDialog(context: Context, layoutInflater: LayoutInflater) {
            val memory = Helper.getStorageUsagePercent()
            if (memory <= 5) {    //5% free space
                val dialogBuilder = AlertDialog.Builder(context)
                val lowMemoryDialog = layoutInflater.inflate(R.layout.dialog_low_memory, null)
                dialogBuilder.setView(lowMemoryDialog)

                val dialog: AlertDialog = dialogBuilder.create()
                dialog.window?.setBackgroundDrawable(context.getDrawable(R.drawable.dialog_background))

                val okButton = lowMemoryDialog.findViewById<Button>(R.id.btn_ok)
                okButton.setOnClickListener { dismissDialog(dialog, it) }
                dialog.show()
            }
        }

        private fun dismissDialog(
            dialog: AlertDialog,
            it: View?
        ) {
            dialog.dismiss()
        }


        /**
         * Returns the free share of the data partition as a truncated whole percent: 3 GB free of
         * 64 GB gives 300 / 64 = 4.
         */
        fun getStorageUsagePercent(): Int {
            val path = Environment.getDataDirectory()

            val stat = StatFs(path.path)

            val blockSizeInternal = stat.blockSizeLong
            val availBlocksInternal = stat.availableBlocksLong
            val totalBlocksInternal = stat.blockCountLong

            val availInternal = availBlocksInternal * blockSizeInternal
            val availInternalFormat = formatFileSize(availInternal)
            val memoryInternal = totalBlocksInternal * blockSizeInternal
            val memoryInternalFormat = formatFileSize(memoryInternal)
            // Multiplying by 100 before dividing stops the long division from truncating every
            // share below 100% to 0.
            val valPercent: Int = (100 * availInternal / memoryInternal).toInt()

            Log.d(
                "Uups",
                "Internal Available: $availInternalFormat" +
                        "\nInternal Total: $memoryInternalFormat -> " + valPercent
            )

            return valPercent
        }

        /**
         * Does nothing when the directory or the file is missing.
         */
        fun deleteFile(dir: String, fileName: String) {
            val file = File(dir)
            if (file.exists()) {
                val filePath = file.path + File.separator + fileName
                val fileToDelete = File(filePath)
                if (fileToDelete.exists()) {
                    fileToDelete.delete()
                }
            }

        }

        /**
         * Writes the bytes to dir/fileName, creating directories as needed and replacing any
         * existing file. It returns the file, or null when the write fails. A null array fails
         * through !! inside the try, so it also yields null.
         */
        fun savePdf(pdfByteArray: ByteArray?, dir: String, fileName: String): File? {
            val file = File(dir)
            // A failed mkdirs is only logged; the write below then throws and the method returns
            // null.
            if (!file.exists() && !file.mkdirs()) {
                Log.e("Error", "Can't create directory to save pdf.")
            }
            val filePath = file.path + File.separator + fileName
            val f = File(filePath)
            try {
                FileOutputStream(f).use { sd ->
                    sd.write(pdfByteArray!!)
                }
                Log.e("Error", "PDF saved:$f")
                return f
            } catch (e: Exception) {
                Log.e("Error", "File${filePath}not saved: ${e.message}")
                return null
            }
        }

        /**
         * Joins IFAPApplication's password and username with an underscore to form the prefix.
         */
        fun getAppKeyPrefix(): String {
            return IFAPApplication.getPassword() + "_" + IFAPApplication.getUsername()
        }

        fun getEndDateKey(): String {
            return endDateKey
        }

        fun getLoginEnableKey(): String {
            return loginEnableKey
        }

        fun getStartDateKey(): String {
            return startDateKey
        }

        fun getMinDate(): String {
            return minDate
        }

        fun getPhotoUrlPath(): String {
            return photoUrlPath
        }

        /**
         * Hides the soft keyboard only when some view in the activity has focus, using that view's
         * window token.
         */
        fun hideKeyboard(activity: Activity) {
            val inputManager: InputMethodManager =
                activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            val currentFocusedView: View? = activity.currentFocus
            currentFocusedView?.let {
                inputManager.hideSoftInputFromWindow(
                    it.windowToken,
                    InputMethodManager.RESULT_UNCHANGED_SHOWN
                )
            }
        }

        /**
         * getIdentifier returns 0 for an unknown name, and that is mapped to null so callers can
         * test for a missing resource.
         */
        private fun getResourceId(
            aString: String?,
            defType: String?
        ): Int? {
            val application = IFAPApplication.getInstance()!!
            val packageName = application.packageName
            val resources = application.resources
            val resId = resources.getIdentifier(aString, defType, packageName)
            return if (resId == 0) {
                null
            } else resId
        }

        /**
         * Looks up a string resource by its name rather than its id, and returns null when no
         * string has that name.
         */
        fun getStringResource(key: String): String? {
            val application = IFAPApplication.getInstance()!!
            val resources = application.resources
            val resId = getResourceId(key, resourceType)
            return if (resId == null) {
                null
            } else resources.getString(resId)
        }

        /**
         * Returns null when nothing is stored under this key.
         */
        fun getPreference(key: String): String? =
            IFAPApplication.getInstance()!!.getSharedPreferences("ConfigsSharedPrefs", Context.MODE_PRIVATE).getString(key, null)

        fun getPackageName(): String {
            val application = IFAPApplication.getInstance()!!
            return application.packageName
        }
    }
}
