/*
 * Shows a full-screen dialog where the user picks a date range and ticks event-type, region and
 * help-type filters, then hands them to the host. onCreateDialog builds the window and the date
 * buttons from the arguments given to newInstance. onStart requests the filter lists from IFAPApi,
 * and onFiltersLoaded turns the answer into checkbox sections, pre-checked from the SearchFilter
 * singleton, or into an error view, with a silent re-login on 401. Checkbox listeners keep the
 * three lists of selected codes current, and the date pickers keep the start no later than the
 * end. Applying writes the dates and lists to SearchFilter, calls the FilterCallback and dismisses
 * the dialog.
 */
package com.soldara.ifapmobile.fragments

import android.app.DatePickerDialog
import android.app.Dialog
import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.view.animation.AnimationUtils
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.DatePicker
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatCheckBox
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.Observer

import app.state.SearchFilter

import com.ifap.mobile.R
import com.soldara.ifapmobile.IFAPApplication
import com.soldara.ifapmobile.dialogs.SessionExpiredDialog
import com.soldara.ifapmobile.models.EventFilter
import com.soldara.ifapmobile.models.FiltersResponse
import com.soldara.ifapmobile.models.GenericResponse
import com.soldara.ifapmobile.networking.IFAPApi
import com.soldara.ifapmobile.util.AppUtils
import com.soldara.ifapmobile.views.CustomFontTextView

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * Must be created through newInstance, because onCreateDialog reads its arguments without a null
 * check.
 */
class CalendarFilterFragment : DialogFragment() {

    companion object {
        /**
         * Locale code used by applyLanguage before the dialog is built. It is private and the
         * shown code only reads it, so the dialog's strings and the JVM default locale are always
         * switched to it.
         */
        private var language = "pt"

        /**
         * Stores the two date strings under the AppUtils keys that onCreateDialog reads back. They
         * must be in the format AppUtils.getDateFormat() parses, or that date's picker will not
         * open until a parsable date is set.
         */
        fun newInstance(startDate: String, endDate: String): CalendarFilterFragment {
            val sessionFilters = CalendarFilterFragment()

            val bundle = Bundle()
            bundle.putString(AppUtils.getStartDateKey(), startDate)
            bundle.putString(AppUtils.getEndDateKey(), endDate)
            sessionFilters.arguments = bundle

            return sessionFilters
        }
    }

    /**
     * Receiver of the applied filters, set through setCallback and required by applyFilters.
     */
    private var callback: FilterCallback? = null
    /**
     * Codes of the checked event types. The section builder replaces this with SearchFilter's
     * stored list when there is one, and the checkbox listeners then keep it current. The region
     * and help-type lists below work the same way.
     */
    private var selectedEventTypes: MutableList<String>? = ArrayList()
    private var selectedRegions: MutableList<String>? = ArrayList()
    private var selectedHelpTypes: MutableList<String>? = ArrayList()

    /**
     * Bounds of the date range: each picker opens at its own calendar and is checked against the
     * other. They stay null until a date string parses, and a null one keeps its picker from
     * opening.
     */
    private var startCalendar: Calendar? = null
    private var endCalendar: Calendar? = null

    /**
     * Date strings read from the arguments in onCreateDialog.
     */
    private var endDateText: String? = null
    private var startDateText: String? = null

    /**
     * Builds a fresh params object for each section. Every view in that section is added with this
     * same instance, so changing it later would move all of them. The margins are in pixels: 10
     * above and 10 below.
     */
    private fun buildSectionParams(): LinearLayout.LayoutParams {
        val params = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT)
        params.setMargins(0, 10, 0, 10)
        return params
    }

    /**
     * Hides the section container while loading and subscribes onFiltersResponse to the filter
     * request, tied to this fragment's lifecycle. It is called from onStart, from the retry button
     * and after a successful silent login.
     */
    private fun loadFilters() {
        dialog!!.findViewById<View>(R.id.container).visibility = View.INVISIBLE
        IFAPApi.INSTANCE.getFilters().observe(this, onFiltersResponse)
    }

    /**
     * Opens the picker at the current start date; nothing happens while startCalendar is null.
     * Calendar months are zero-based, as DatePickerDialog expects, so they pass through unchanged.
     */
    private fun showStartDatePicker(view: View) {
        if (startCalendar != null)
            DatePickerDialog(requireActivity(), R.style.DatePickerDialog, onStartDateSet, startCalendar!!.get(Calendar.YEAR),
                    startCalendar!!.get(Calendar.MONTH), startCalendar!!.get(Calendar.DAY_OF_MONTH)).show()
    }

    private val onStartDateSet = DatePickerDialog.OnDateSetListener { datePicker: DatePicker, year: Int, month: Int, day: Int ->
        onStartDatePicked(datePicker, year, month, day)
    }

    private fun onStartDatePicked(datePicker: DatePicker, year: Int, month: Int, day: Int) {
        // The start is taken at 00:00, as the end is parsed, so a start on the end's day is
        // accepted.
        val chosenDate = Calendar.getInstance()
        chosenDate.set(year, month, day, 0, 0, 0)
        chosenDate.set(Calendar.MILLISECOND, 0)

        // A start after the end is refused: the picker moves back to the end's date, and
        // startCalendar and the button keep their old values. Example: with the end parsed as day
        // 20 at 00:00, picking day 20 gives an equal time, which is not after, so it is kept; day
        // 21 is refused. If endCalendar is null, after() is false and any date is accepted.
        if (chosenDate.after(endCalendar))
            datePicker.updateDate(endCalendar!!.get(Calendar.YEAR), endCalendar!!.get(Calendar.MONTH),
                    endCalendar!!.get(Calendar.DAY_OF_MONTH))
        else {
            startCalendar = chosenDate
            val sdf = AppUtils.getDateFormat()
            // applyFilters later saves the button text rather than the calendar, so both are
            // updated together.
            val button = dialog!!.findViewById<View>(R.id.fistDateButton) as CustomFontTextView
            button.text = sdf.format(chosenDate.time)
        }
    }

    /**
     * Shows the loader and keeps it spinning until hideLoader clears the animation.
     */
    private fun showLoader() {
        val loader = dialog!!.findViewById<View>(R.id.loaderImg) as ImageView
        loader.visibility = View.VISIBLE
        val animation = AnimationUtils.loadAnimation(this.context, R.anim.rotate_indefinitely)
        loader.startAnimation(animation)
    }

    private fun hideLoader() {
        val loader = dialog!!.findViewById<View>(R.id.loaderImg) as ImageView
        loader.visibility = View.INVISIBLE
        loader.clearAnimation()
    }

    /**
     * Sets both the JVM default locale and this context's resource configuration, so later
     * getString calls in onCreateDialog and the section builders resolve in that language. The new
     * Configuration carries only the locale.
     */
    private fun applyLanguage(){
        val locale = Locale(language)
        Locale.setDefault(locale)
        val config = Configuration()
        config.locale = locale
        requireContext().resources.updateConfiguration(config, requireContext().resources.displayMetrics)
    }

    /**
     * Builds the event-type section only for a non-empty list: a title row, then one checkbox per
     * filter, appended after any sections already in the container. Boxes whose code is in the
     * stored selection start checked, so a reopened dialog shows the last applied choice.
     */
    private fun addEventTypeSection(eventTypeFilter: List<EventFilter>?) {
        if (eventTypeFilter != null) {
            if (eventTypeFilter.size > 0) {
                // Starts empty, so a missing stored list means nothing is checked.
                selectedEventTypes = ArrayList()

                if (SearchFilter.getInstance()!!.listEventType != null)
                    selectedEventTypes = SearchFilter.getInstance()!!.listEventType as MutableList<String>?

                val params = buildSectionParams()

                val sectionTitle = View.inflate(context, R.layout.section_divider, null) as RelativeLayout
                val channelTitleTextView = sectionTitle.findViewById<View>(R.id.text_view_title) as TextView
                channelTitleTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_tipo_evento, 0, 0, 0)
                channelTitleTextView.compoundDrawablePadding = 10
                channelTitleTextView.text = getString(R.string.calendar_filter_section_event_type)

                val container = this.dialog!!.findViewById<View>(R.id.container) as LinearLayout
                container.addView(sectionTitle, params)

                val plainTextFont = Typeface.createFromAsset(requireActivity().assets, "fonts/OpenSans-Regular.ttf")

                for (eventType in eventTypeFilter) {
                    val checkBoxItem = View.inflate(context, R.layout.check_box_item, null) as CheckBox
                    checkBoxItem.typeface = plainTextFont

                    // Keeps the layout's own left padding. Only when the layout gives none does it
                    // set a left padding of 15 pixels, with zero on the other sides.
                    if (checkBoxItem.paddingLeft <= 0)
                        checkBoxItem.setPadding(15, 0, 0, 0)


                    checkBoxItem.text = AppUtils.capitalizeWords(eventType.description)
                    // The box is checked before its listener is attached, so this initial state
                    // does not call onEventTypeChecked; the state already matches the list.
                    if (this.selectedEventTypes!!.contains(eventType.code))
                        checkBoxItem.isChecked = true

                    checkBoxItem.setOnCheckedChangeListener { buttonView: CompoundButton, isChecked: Boolean ->
                        onEventTypeChecked(eventType,buttonView,isChecked)
                    }
                    container.addView(checkBoxItem, params)
                }
            }
        }
    }

    /**
     * On check, adds the code only if it is absent, so this path adds no duplicates. On uncheck,
     * removes the first occurrence. clearFilters relies on the uncheck path to empty the list.
     */
    private fun onEventTypeChecked(eventType: EventFilter, buttonView: CompoundButton, isChecked: Boolean) {
        if (isChecked) {
            if (!this.selectedEventTypes!!.contains(eventType.code))
                this.selectedEventTypes!!.add(eventType.code)
        } else {
            this.selectedEventTypes!!.remove(eventType.code)
        }

    }

    /**
     * Follows the same steps as addEventTypeSection for help types, with its own icon, title and
     * selection list. onFiltersLoaded adds this section last, after the regions.
     */
    private fun addHelpTypeSection(helpTypeFilter: List<EventFilter>?) {
        if (helpTypeFilter != null) {
            if (helpTypeFilter.size > 0) {
                selectedHelpTypes = ArrayList()

                if (SearchFilter.getInstance()!!.listHelpType != null)
                    selectedHelpTypes = SearchFilter.getInstance()!!.listHelpType as MutableList<String>?

                val params = buildSectionParams()

                val sectionTitle = View.inflate(context, R.layout.section_divider, null) as RelativeLayout
                val channelTitleTextView = sectionTitle.findViewById<View>(R.id.text_view_title) as TextView
                channelTitleTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_ajuda_popover, 0, 0, 0)
                channelTitleTextView.compoundDrawablePadding = 10
                channelTitleTextView.text = getString(R.string.calendar_filter_section_help_type)

                val container = dialog!!.findViewById<View>(R.id.container) as LinearLayout
                container.addView(sectionTitle, params)

                val plainTextFont = Typeface.createFromAsset(requireActivity().assets, "fonts/OpenSans-Regular.ttf")

                for (helpType in helpTypeFilter) {
                    val checkBoxItem = View.inflate(context, R.layout.check_box_item, null) as CheckBox
                    checkBoxItem.typeface = plainTextFont

                    if (checkBoxItem.paddingLeft <= 0)
                        checkBoxItem.setPadding(15, 0, 0, 0)


                    checkBoxItem.text = AppUtils.capitalizeWords(helpType.description)
                    if (selectedHelpTypes!!.contains(helpType.code))
                        checkBoxItem.isChecked = true

                    checkBoxItem.setOnCheckedChangeListener { buttonView: CompoundButton, isChecked: Boolean ->
                        onHelpTypeChecked(helpType,buttonView,isChecked)
                    }
                    container.addView(checkBoxItem, params)
                }
            }
        }
    }

    /**
     * Applies the same add-if-absent and remove rules as onEventTypeChecked to selectedHelpTypes.
     */
    private fun onHelpTypeChecked(helpType: EventFilter, buttonView: CompoundButton, isChecked: Boolean) {
        if (isChecked) {
            if (!selectedHelpTypes!!.contains(helpType.code))
                selectedHelpTypes!!.add(helpType.code)
        } else {
            selectedHelpTypes!!.remove(helpType.code)
        }

    }

    /**
     * Follows the same steps as addEventTypeSection for regions. This section is placed between
     * the event types and the help types.
     */
    private fun addRegionSection(regionFilter: List<EventFilter>?) {
        if (regionFilter != null) {
            if (regionFilter.size > 0) {
                selectedRegions = ArrayList()

                if (SearchFilter.getInstance()!!.listRegion != null)
                    selectedRegions = SearchFilter.getInstance()!!.listRegion as MutableList<String>?

                val params = buildSectionParams()

                val sectionTitle = View.inflate(context, R.layout.section_divider, null) as RelativeLayout
                val channelTitleTextView = sectionTitle.findViewById<View>(R.id.text_view_title) as TextView
                channelTitleTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_regiao_popover, 0, 0, 0)
                channelTitleTextView.compoundDrawablePadding = 10
                channelTitleTextView.text = getString(R.string.calendar_filter_section_region)

                val container = dialog!!.findViewById<View>(R.id.container) as LinearLayout
                container.addView(sectionTitle, params)

                val plainTextFont = Typeface.createFromAsset(requireActivity().assets, "fonts/OpenSans-Regular.ttf")

                for (region in regionFilter) {
                    val checkBoxItem = View.inflate(context, R.layout.check_box_item, null) as CheckBox
                    checkBoxItem.typeface = plainTextFont

                    if (checkBoxItem.paddingLeft <= 0)
                        checkBoxItem.setPadding(15, 0, 0, 0)


                    checkBoxItem.text = AppUtils.capitalizeWords(region.description)
                    if (selectedRegions!!.contains(region.code))
                        checkBoxItem.isChecked = true

                    checkBoxItem.setOnCheckedChangeListener { buttonView: CompoundButton, isChecked: Boolean ->
                        onRegionChecked(region,buttonView,isChecked)
                    }
                    container.addView(checkBoxItem, params)
                }
            }
        }
    }

    /**
     * Applies the same rules as onEventTypeChecked to selectedRegions.
     */
    private fun onRegionChecked(region: EventFilter, buttonView: CompoundButton, isChecked: Boolean) {
        if (isChecked) {
            if (!selectedRegions!!.contains(region.code))
                selectedRegions!!.add(region.code)
        } else {
            selectedRegions!!.remove(region.code)
        }

    }

    /**
     * Resets the range to the dates from AppUtils.getFirstDayOfMonth and
     * AppUtils.getDatePlusSixMonths and empties all three lists. The reset is written straight
     * into SearchFilter, so it stays even if the dialog closes without applying, but the callback
     * is not called.
     */
    private fun clearFilters(view: View) {
        val sdf = AppUtils.getDateFormat()
        val startDate = sdf.format(AppUtils.getFirstDayOfMonth())
        val endDate = sdf.format(AppUtils.getDatePlusSixMonths())

        val eventTypes = ArrayList<String>()
        val regions = ArrayList<String>()
        val helpTypes = ArrayList<String>()

        val searchFilter = SearchFilter.getInstance()
        searchFilter!!.startDate = startDate
        searchFilter.endDate = endDate
        searchFilter.listEventType = eventTypes
        searchFilter.listRegion = regions
        searchFilter.listHelpType = helpTypes


        val startDateButton = dialog!!.findViewById<View>(R.id.fistDateButton) as CustomFontTextView
        startDateButton.text = searchFilter.startDate
        val endDateButton = dialog!!.findViewById<View>(R.id.lastDateButton) as CustomFontTextView
        endDateButton.text = searchFilter.endDate

        // Reparses the new strings so the pickers open at, and check against, the reset range.
        setStartDate(startDate)
        setEndDate(endDate)

        val container = dialog!!.findViewById<View>(R.id.container) as LinearLayout
        // Section titles are RelativeLayouts and are skipped. Unchecking fires each box's
        // listener, which removes its code from the selection fields; those lists are not the new
        // empty ones set on SearchFilter above. Only children whose runtime class is exactly
        // AppCompatCheckBox match; a subclass would not.
        for (i in 0 until container.childCount) {
            val view = container.getChildAt(i)
            if (view.javaClass == AppCompatCheckBox::class.java)
                (view as CheckBox).isChecked = false
        }
    }

    /**
     * Parses with the AppUtils format. endCalendar is assigned only after the parse succeeds; on
     * ParseException it keeps its previous value, which may be null.
     */
    private fun setEndDate(sdate: String?) {

        val sdf = AppUtils.getDateFormat()
        try {
            val date = sdf.parse(sdate)
            val calendar = Calendar.getInstance()
            endCalendar = calendar
            calendar.time = date
        } catch (ex: ParseException) {

        }

    }

    /**
     * Same as setEndDate, for startCalendar.
     */
    private fun setStartDate(sDate: String?) {
        val sdf = AppUtils.getDateFormat()
        try {
            val date = sdf.parse(sDate)
            val calendar = Calendar.getInstance()
            startCalendar = calendar
            calendar.time = date
        } catch (ex: ParseException) {

        }

    }

    /**
     * Mirrors showStartDatePicker for the end date.
     */
    private fun showEndDatePicker(view: View) {
        if (endCalendar != null)
            DatePickerDialog(requireActivity(), R.style.DatePickerDialog, onEndDateSet, endCalendar!!.get(Calendar.YEAR),
                    endCalendar!!.get(Calendar.MONTH), endCalendar!!.get(Calendar.DAY_OF_MONTH)).show()
    }

    private val onEndDateSet = DatePickerDialog.OnDateSetListener { datePicker: DatePicker, year: Int, month: Int, day: Int ->
        onEndDatePicked(datePicker, year, month, day)
    }

    private fun onEndDatePicked(datePicker: DatePicker, year: Int, month: Int, day: Int) {
        val chosenDate = Calendar.getInstance()
        // Unlike the start, this keeps the current clock time of day. Example: with the start at
        // 00:00 of day 20, an end picked as day 20 at 14:30 is not before the start, so a one-day
        // range is kept. Day 19 is refused, and the picker moves back to day 20. A null
        // startCalendar makes before() false.
        chosenDate.set(year, month, day)

        if (chosenDate.before(startCalendar))
            datePicker.updateDate(startCalendar!!.get(Calendar.YEAR), startCalendar!!.get(Calendar.MONTH),
                    startCalendar!!.get(Calendar.DAY_OF_MONTH))
        else {
            endCalendar = chosenDate
            // The end text is formatted with the R.string.date_format pattern, while setEndDate
            // parses with AppUtils.getDateFormat(). The two must describe the same pattern for a
            // later parse of this text to succeed.
            val sdf = SimpleDateFormat(getString(R.string.date_format))
            val button = dialog!!.findViewById<View>(R.id.lastDateButton) as CustomFontTextView
            button.text = sdf.format(chosenDate.time)
        }
    }

    /**
     * Observer passed to each filter request; it sends every status change to onFiltersLoaded.
     */
    private val onFiltersResponse =
            Observer<GenericResponse<*>?> { response: GenericResponse<*>? -> onFiltersLoaded(response) }

    private val onFilterClick = View.OnClickListener { view: View -> applyFilters(view) }

    private val onClearClick = View.OnClickListener { view: View -> clearFilters(view) }

    /**
     * Hides the error view and reloads. loadFilters keeps the container invisible until the new
     * answer arrives.
     */
    private fun onRetryClicked(view: View) {
        dialog!!.findViewById<View>(R.id.error_view).visibility = View.GONE
        loadFilters()
    }

    /**
     * Saves the dates as shown on the buttons, not the calendars, so the stored strings match what
     * the user saw. SearchFilter and the callback receive the same three list objects, and the
     * dialog closes afterwards.
     */
    private fun applyFilters(view: View) {
        val startDateButton = dialog!!.findViewById<View>(R.id.fistDateButton) as CustomFontTextView
        val endDateButton = dialog!!.findViewById<View>(R.id.lastDateButton) as CustomFontTextView

        val startDate = startDateButton.text.toString()
        val endDate = endDateButton.text.toString()

        val searchFilters = SearchFilter.getInstance()
        searchFilters!!.setFilters(startDate, endDate, selectedEventTypes!!, selectedRegions!!, selectedHelpTypes!!)

        callback!!.onFilterApplied(startDate, endDate, selectedEventTypes, selectedRegions, selectedHelpTypes)

        dismiss()
    }

    private fun onFiltersLoaded(response: GenericResponse<*>?) {
        // Status 91: loading, 90: loaded, 92: failed
        when (response?.status) {
            // A null response has a null status, matches no branch, and leaves the view as it is.
            GenericResponse.LOADING -> showLoader()
            GenericResponse.SUCCESS -> {
                hideLoader()
                dialog!!.findViewById<View>(R.id.container).visibility = View.VISIBLE

                // The data is cast without a check, so a SUCCESS answer must carry a
                // FiltersResponse.
                val filtersResponse = response!!.data as FiltersResponse
                addEventTypeSection(filtersResponse.eventType)
                addRegionSection(filtersResponse.region)
                addHelpTypeSection(filtersResponse.help)
                // Dates stored in SearchFilter override those from the arguments, both on the
                // buttons and in the calendars, so the pickers reflect the last applied or cleared
                // range.
                if (SearchFilter.getInstance()!!.startDate != null) {
                    val startDateButton = dialog!!.findViewById<View>(R.id.fistDateButton) as CustomFontTextView
                    startDateButton.text = SearchFilter.getInstance()!!.startDate
                    setStartDate(SearchFilter.getInstance()!!.startDate)
                }
                if (SearchFilter.getInstance()!!.endDate != null) {
                    setEndDate(SearchFilter.getInstance()!!.endDate)
                    val endtDateButton = dialog!!.findViewById<View>(R.id.lastDateButton) as CustomFontTextView
                    endtDateButton.text = SearchFilter.getInstance()!!.endDate
                }
            }
            GenericResponse.ERROR -> {
                hideLoader()
                dialog!!.findViewById<View>(R.id.container).visibility = View.VISIBLE
                // The generic error text and the retry button are set first; the cases below
                // override them for specific error types.
                dialog!!.findViewById<View>(R.id.button_try_again).visibility = View.VISIBLE
                dialog!!.findViewById<View>(R.id.button_try_again).setOnClickListener(onRetryClick)
                (dialog!!.findViewById<View>(R.id.textView) as TextView).text = getString(R.string.label_error_service)

                dialog!!.findViewById<View>(R.id.error_view).visibility = View.VISIBLE

                // Error type 204: no content, 503: service unavailable, 401: unauthorized
                if (response!!.errorType == 204) {
                    (dialog!!.findViewById<View>(R.id.textView) as TextView).text = getString(R.string.calendar_without_events)
                    dialog!!.findViewById<View>(R.id.error_view).visibility = View.VISIBLE
                    // No content is not retryable, so the retry button is hidden.
                    dialog!!.findViewById<View>(R.id.button_try_again).visibility = View.GONE
                } else if (response.errorType == 503) {
                    (dialog!!.findViewById<View>(R.id.textView) as TextView).text = getString(R.string.label_error_service_unavailable)
                    dialog!!.findViewById<View>(R.id.error_view).visibility = View.VISIBLE
                } else if (response.errorType == 401) {
                    // Log in again with the stored credentials, if there are any
                    val sharedPref = IFAPApplication.companion.instance!!.getSharedPreferences("ConfigsSharedPrefs", Context.MODE_PRIVATE)
                    // Reads the username and password from the shared preferences file named
                    // above. The password defaults to an empty string when only the username is
                    // stored.
                    val iFAPUserName = sharedPref.getString(requireContext().getString(R.string.USERNAME_PREF_ID), null)
                    if (iFAPUserName != null) {
                        // The error view is hidden while the login runs. On login success the
                        // filters are requested again through loadFilters; on failure only the
                        // loader is hidden, so the error view stays hidden.
                        dialog!!.findViewById<View>(R.id.error_view).visibility = View.INVISIBLE
                        val iFAPPass = sharedPref.getString(requireContext().getString(R.string.PASSWORD_PREF_ID), "")
                        IFAPApi.INSTANCE.login(iFAPUserName, iFAPPass!!).observe(this, Observer<GenericResponse<*>?> { loginResponse: GenericResponse<*>? ->
                            when (loginResponse?.status) {
                                GenericResponse.LOADING -> showLoader()
                                GenericResponse.SUCCESS -> {
                                    hideLoader()

                                    loadFilters()
                                }
                                GenericResponse.ERROR -> hideLoader()
                            }
                        })
                    } else {
                        // Without a stored username, the session-expired dialog is shown instead.
                        val sessionExpiredDialog = SessionExpiredDialog(requireActivity())
                        sessionExpiredDialog.show()
                    }
                }
            }
        }
    }

    /**
     * Declared after its use in onFiltersLoaded, but property initializers run when the fragment
     * is constructed, so it is set before any answer arrives. The same holds for the date click
     * listeners at the end.
     */
    private val onRetryClick = View.OnClickListener { view: View -> onRetryClicked(view) }

    /**
     * Must be called before the user taps the filter button, because applyFilters uses the
     * callback without a null check.
     */
    fun setCallback(callback: FilterCallback) {
        this.callback = callback
    }

    /**
     * Implemented by the host to receive the applied range as display strings, together with the
     * codes checked in each section.
     */
    interface FilterCallback {
        fun onFilterApplied(startDate: String, endDate: String, eventTypeFilters: List<String>?, regionFilters: List<String>?, helpTypeFilters: List<String>?)
    }
    
    override fun onStart() {
        super.onStart()
        // onStart runs every time the fragment starts; the filters are requested until their
        // sections are shown, so a restarted dialog does not add them twice.
        if ((dialog!!.findViewById<View>(R.id.container) as LinearLayout).childCount == 0)
            loadFilters()
    }

    /**
     * Runs applyLanguage first, so every string fetched below uses the configured locale.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        applyLanguage()

        val dialog = Dialog(requireActivity())
        // requestFeature must come before setContentView; Android throws an exception if the
        // content is already set.
        dialog.window!!.requestFeature(Window.FEATURE_NO_TITLE)
        dialog.window!!.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN)
        dialog.setContentView(R.layout.fragment_calendar_filter)
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.show()

        // Arguments come from newInstance; the !! below makes a missing bundle fail here.
        val bundle = this.arguments

        val channelTitleTextView = dialog.findViewById<View>(R.id.text_view_title) as TextView
        channelTitleTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_calendario_datas, 0, 0, 0)
        channelTitleTextView.compoundDrawablePadding = 10
        channelTitleTextView.text = getString(R.string.calendar_filter_section_date_range)

        val startDateButton = dialog.findViewById<View>(R.id.fistDateButton) as CustomFontTextView
        startDateButton.setOnClickListener(onStartDateClick)
        startDateText = bundle!!.getString(AppUtils.getStartDateKey())
        startDateButton.text = startDateText

        val endDateButton = dialog.findViewById<View>(R.id.lastDateButton) as CustomFontTextView
        endDateButton.setOnClickListener(onEndDateClick)
        endDateText = bundle.getString(AppUtils.getEndDateKey())
        endDateButton.text = endDateText

        // Parsing the argument strings enables the pickers. onFiltersLoaded may later replace them
        // with SearchFilter's dates.
        setStartDate(startDateText)
        setEndDate(endDateText)

        val filterButton = dialog.findViewById<View>(R.id.button_filter) as CustomFontTextView
        val clearButton = dialog.findViewById<View>(R.id.button_clear) as CustomFontTextView
        clearButton.setOnClickListener(onClearClick)
        filterButton.setOnClickListener(onFilterClick)

        return dialog
    }

    /**
     * Open the pickers; each does nothing while its calendar is null.
     */
    private val onStartDateClick = View.OnClickListener { view: View -> showStartDatePicker(view) }

    private val onEndDateClick = View.OnClickListener { view: View -> showEndDatePicker(view) }
}
