/*
 * Shows a month calendar as a header above a sticky-header list of events, and keeps the two in
 * step. onCreate builds the toolbar, the calendar fragment and its header container, sets
 * selectedDate to today at midnight and calls loadEvents. loadEvents merges the SearchFilter
 * values with a default range and hands them to fetchEvents, whose observer sorts the response,
 * expands each event into one copy per day and fills the list. The calendar listener, the toggle
 * menu item, the filter callback and the item-click listener all read and write the shared events,
 * selectedDate, minDate and eventAdapter fields. A 401 reply triggers a login with stored
 * credentials and then repeats the same request.
 */
package com.soldara.ifapmobile.activities

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.AbsListView
import android.widget.AdapterView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentTransaction
import com.ifap.mobile.R
import com.roomorama.caldroid.CaldroidListener
import com.soldara.ifapmobile.IFAPApplication
import com.soldara.ifapmobile.adapters.EventsSectionAdapter
import com.soldara.ifapmobile.dialogs.AppLogger
import com.soldara.ifapmobile.dialogs.SessionExpiredDialog
import com.soldara.ifapmobile.fragments.CalendarFilterFragment
import com.soldara.ifapmobile.fragments.CalendarFragment
import com.soldara.ifapmobile.models.EventResponse
import com.soldara.ifapmobile.models.GenericResponse
import com.soldara.ifapmobile.networking.IFAPApi
import com.soldara.ifapmobile.util.AppUtils
import app.state.SearchFilter
import se.emilsjolander.stickylistheaders.StickyListHeadersListView
import java.text.DateFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Collections
import java.util.Date

/**
 * Implements FilterCallback so the dialog opened from the search menu item can hand its choices
 * back through onFilterApplied.
 */
class CalendarActivity : AppCompatActivity(), CalendarFilterFragment.FilterCallback {
    private var calendarFragment: CalendarFragment? = null
    private var eventListView: StickyListHeadersListView? = null
    private var calendarContainer: FrameLayout? = null
    private var eventAdapter: EventsSectionAdapter? = null
    /**
     * Null until a response arrives; after a non-empty success it holds the per-day copies sorted
     * by sectionDate, not the raw server list.
     */
    private var events: ArrayList<EventResponse>? = null
    /**
     * Lower bound for filterEventsFrom whenever the calendar header is shown. It is moved by day
     * picks, arrow clicks, a filter start date, and a stored SearchFilter start date.
     */
    private var selectedDate: Date? = null
    /**
     * Set to the first day of the current month by loadEvents, or to the chosen start by
     * onFilterApplied, and read only by onChangeMonth to decide whether Previous is enabled.
     */
    private var minDate: Date? = null

    private val caldroidCallback: CaldroidListener = object : CaldroidListener() {
        // month is 1-based, as passed in onCreate, while Calendar.set takes a 0-based index. So
        // for March (month 3), set(year, 3, 1) is April and Next reads "04", and going back two
        // months gives February, so Previous reads "02".
        override fun onChangeMonth(month: Int, year: Int) {
            "month: $month year: $year".let {  }
            val btPrevious = calendarFragment!!.leftArrowButton
            val btNext = calendarFragment!!.rightArrowButton

            // The handlers are rebound on every month change so they capture the month now shown,
            // which the move methods use to compute the new selectedDate.
            btNext.setOnClickListener { view -> moveToNextMonth(this@CalendarActivity, year, month, view) }
            btPrevious.setOnClickListener { view -> moveToPreviousMonth(this@CalendarActivity, year, month, view) }

            val sdf = SimpleDateFormat("MM")

            val cal = Calendar.getInstance()
            cal.set(year, month, 1)
            btNext.text = sdf.format(cal.time)

            cal.set(year, month, 1)
            cal.add(Calendar.MONTH, -2)
            btPrevious.text = sdf.format(cal.time)

            // Date.month is 0-based and Date.year counts from 1900, so month+1 matches the 1-based
            // month, and both years compared below share the same offset.
            cal.set(year, month, 1)
            cal.add(Calendar.MONTH, -2)
            // When the shown month is minDate's month, Previous stays enabled only if the month
            // before it is in a later year than minDate (a later year's same month). With no
            // minDate the first test never matches, so Previous stays enabled.
            btPrevious.isEnabled = if ((minDate?.month?.plus(1)) == month) {
                (cal.time.year > (minDate?.year ?: 0))
            } else {
                true
            }
        }

        // Picking a day lists only events from that day onward (no list after an empty load).
        override fun onSelectDate(date: Date, view: View) {
            AppLogger.INSTANCE.logInfo(localClassName, "onSelectDate -> $date")
            eventAdapter?.setEvents(filterEventsFrom(events!!, date))
            // Stored after filtering, so the toggle and later refetches reuse the picked day as
            // the list's lower bound.
            selectedDate = date
            eventAdapter?.notifyDataSetChanged()
        }

        // Restyles both arrows: the default background is removed, and the arrow drawable sits
        // beside the month-number text that onChangeMonth writes.
        override fun onCaldroidViewCreated() {
            val btPrevious = calendarFragment!!.leftArrowButton
            val btNext = calendarFragment!!.rightArrowButton

            calendarFragment!!.monthTitleTextView.textSize = 15f

            val arrowBack = baseContext.resources.getDrawable(R.drawable.ic_calendario_seta_back)
            btPrevious.setBackgroundDrawable(null)
            btPrevious.setCompoundDrawablesWithIntrinsicBounds(arrowBack, null, null, null)
            btPrevious.textSize = 11f


            val arrowForward = baseContext.resources.getDrawable(R.drawable.ic_calendario_seta_forward)
            btNext.setBackgroundDrawable(null)
            btNext.setCompoundDrawablesWithIntrinsicBounds(null, null, arrowForward, null)
            btNext.textSize = 11f

            // Stepping forward and then back leaves the same month shown. It also runs the
            // month-change path, so the arrow labels and click handlers are set once the view
            // exists.
            calendarFragment!!.nextMonth()
            calendarFragment!!.prevMonth()
        }

        override fun onLongClickDate(date: Date?, view: View?) {

        }

        // month is the 1-based month shown before the move, so as a 0-based index it is the month
        // moved to. With March shown (3), selectedDate becomes April 1 at 00:00. Nothing changes
        // in the list until events have been loaded.
        private fun moveToNextMonth(activity: CalendarActivity, year: Int, month: Int, view: View) {
            activity.calendarFragment!!.nextMonth()
            if (activity.events != null && activity.events!!.isNotEmpty()) {
                // Time fields are zeroed before the date is set, so the bound is the start of that
                // day and events on the first day are not cut off by the time of day.
                val curr = Calendar.getInstance()
                curr[Calendar.HOUR_OF_DAY] = 0
                curr[Calendar.MINUTE] = 0
                curr[Calendar.SECOND] = 0
                curr[Calendar.MILLISECOND] = 0

                curr[year, month] = 1
                val newDate = curr.time
                activity.eventAdapter!!.setEvents(activity.filterEventsFrom(activity.events!!, newDate))
                activity.selectedDate = newDate
                activity.eventAdapter!!.notifyDataSetChanged()
            }
        }

        // month-2 as a 0-based index is the month moved back to. If that month is today's month,
        // the bound is today at midnight, so past days stay hidden. Otherwise it is the 1st. With
        // January shown (month 1) the index is -1, which never equals Calendar.MONTH, so the else
        // branch runs, and the lenient Calendar turns it into December 1 of the previous year.
        private fun moveToPreviousMonth(activity: CalendarActivity, year: Int, month: Int, view: View) {
            activity.calendarFragment!!.prevMonth()
            if (activity.events != null && activity.events!!.isNotEmpty()) {
                val curr = Calendar.getInstance()
                curr[Calendar.HOUR_OF_DAY] = 0
                curr[Calendar.MINUTE] = 0
                curr[Calendar.SECOND] = 0
                curr[Calendar.MILLISECOND] = 0

                if (curr[Calendar.YEAR] == year && curr[Calendar.MONTH] == month - 2) {
                    activity.selectedDate = curr.time
                    activity.eventAdapter!!.setEvents(activity.filterEventsFrom(activity.events!!, activity.selectedDate))
                } else {
                    Log.e("EventsApp", "Month --> $month")
                    Date()
                    curr[year, month - 2] = 1
                    val newDate = curr.time
                    activity.eventAdapter!!.setEvents(activity.filterEventsFrom(activity.events!!, newDate))
                    activity.selectedDate = newDate
                }

                activity.eventAdapter!!.notifyDataSetChanged()
            }
        }
    }
    /**
     * While the calendar header is in the list it takes position 0, so every row position is one
     * ahead of its adapter index. Only calendarContainer is ever added as a header.
     */
    private val itemClickListener =
        AdapterView.OnItemClickListener { _, _, pos, id ->
            val index = pos - if (eventListView!!.headerViewsCount > 0) 1 else 0
            val evtResponse = eventAdapter!!.getItem(index) as EventResponse
            val evtDetailIntent = Intent(baseContext, CalendarEventDetailActivity::class.java)
            evtDetailIntent.putExtra("event", evtResponse)
            startActivity(evtDetailIntent)
        }
    /**
     * Retries through loadEvents, so the request is rebuilt from SearchFilter and the defaults
     * rather than from the arguments of the call that failed.
     */
    private val retryClickListener = View.OnClickListener {
        findViewById<View>(R.id.error_view).visibility =
            View.GONE
        loadEvents()
    }

    /**
     * Falls back to the current moment, time of day included, when the string does not parse in
     * AppUtils' format.
     */
    private fun parseDate(dateString: String): Date {
        val dateFormat = AppUtils.getDateFormat()
        var date: Date = Date()
        try {
            date = dateFormat.parse(dateString)
        } catch (e: ParseException) {
        }
        return date
    }

    /**
     * Keeps, in their original order, the events whose sectionDate is on or after startDate. An
     * entry whose sectionDate cannot be parsed is silently dropped.
     */
    private fun filterEventsFrom(eventsResponse: ArrayList<EventResponse>, startDate: Date?): ArrayList<EventResponse> {
        val filteredEvents: ArrayList<EventResponse> = ArrayList()
        for (i in eventsResponse.indices) {
            val formatter: DateFormat = AppUtils.getDateFormat()
            try {
                val sectionDate: Date = formatter.parse(eventsResponse[i].sectionDate)
                if (!sectionDate.before(startDate)) {
                    filteredEvents.add(eventsResponse[i])
                }
            } catch (e1: ParseException) {
            }
        }
        return filteredEvents
    }

    /**
     * The default range runs from the first day of this month to AppUtils.getDatePlusSixMonths().
     * Each SearchFilter field that is non-null overrides its default. Empty lists are left out of
     * the request by fetchEvents.
     */
    private fun loadEvents() {
        val formatter: DateFormat = AppUtils.getDateFormat()
        var start: String? = formatter.format(AppUtils.getFirstDayOfMonth())
        val end = formatter.format(AppUtils.getDatePlusSixMonths())
        var eventType: List<String>? = ArrayList()
        var region: List<String>? = ArrayList()
        var helpType: List<String>? = ArrayList()
        // search filters
        val filters: SearchFilter = app.state.SearchFilter.getInstance()!!
        // check if filters are already set
        if (filters.startDate != null) {
            start = filters.startDate
            selectedDate = parseDate(filters.startDate!!)
        }
        var finish: String? = end
        if (filters.endDate != null) {
            finish = filters.endDate
        }
        if (filters.listEventType != null) {
            eventType = filters.listEventType
        }
        if (filters.listRegion != null) {
            region = filters.listRegion
        }
        if (filters.listHelpType != null) {
            helpType = filters.listHelpType
        }
        // Always the current month's first day here, even when a stored filter start differs. Only
        // onFilterApplied sets it to a chosen date.
        minDate = AppUtils.getFirstDayOfMonth()
        fetchEvents(start!!, finish!!, eventType, region, helpType)
    }

    /**
     * Turns each event into one clone per day of its range, from date onward, with sectionDate set
     * to that day's formatted string. This lets the list group an event under every day it spans.
     * The annotation covers reading a colour resource through getString below.
     */
    @SuppressLint("ResourceType")
    private fun expandEventsPerDay(eventsResponse: ArrayList<EventResponse>, date: Date): ArrayList<EventResponse>? {
        val expandedEventsResponse: ArrayList<EventResponse> = ArrayList()
        val colorEvents: HashMap<String?, String?> = HashMap()
        for (i in eventsResponse.indices) {
            val formatter: DateFormat = AppUtils.getDateFormat()
            try {
                val date1: Date = formatter.parse(eventsResponse[i].dateIni)
                val date2: Date = formatter.parse(eventsResponse[i].dateEnd)

                // An event whose start equals its end still yields its single day. An event that
                // ends before it starts, or has a date that cannot be parsed, is dropped.
                if (!date1.after(date2)) {
                    val intervalDate: MutableList<Date?> = ArrayList()
                    intervalDate.addAll(AppUtils.getDateRange(date1, date2))
                    for (j in intervalDate.indices) {
                        // Days before the lower bound get neither a clone nor a colour, so earlier
                        // days of a long event stay blank on the calendar.
                        if (!intervalDate[j]!!.before(date)) {
                            val newDate: String = formatter.format(intervalDate[j])
                            var clone: EventResponse? = null
                            try {
                                clone = eventsResponse[i].clone() as EventResponse
                            } catch (e: CloneNotSupportedException) {
                                AppLogger.INSTANCE.logError(localClassName, e)
                            }

                            if (clone != null) {
                                clone.sectionDate = newDate
                                expandedEventsResponse.add(clone)
                            }
                            // A day keeps the event's own colour unless it already has another
                            // colour. Then the holo blue marks it. A red then a blue event on one
                            // day turns that day blue-light, and it stays so.
                            val eventColor: String = if (colorEvents.containsKey(newDate) && colorEvents[newDate] != clone!!.color)
                                resources.getString(R.color.caldroid_holo_blue_light)
                            else
                                clone!!.color!!
                            colorEvents[newDate] = eventColor
                        }
                    }
                }
            } catch (e1: ParseException) {
            }
        }
        // The map is keyed by the same formatted day strings used for sectionDate. The extra-data
        // entry is written before refreshView redraws the grid with the new colours.
        calendarFragment!!.setEventColors(colorEvents)
        val state: MutableMap<String, Any> = calendarFragment!!.extraData
        state["YOUR_CUSTOM_DATA_KEY1"] = "updateCalendar"
        calendarFragment!!.refreshView()
        return expandedEventsResponse
    }

    /**
     * Builds the request body as a "datas" map with dataIni/dataFim, plus "tipoEvento", "regiao"
     * and "ajuda" only for non-empty lists. With only one region chosen, the body holds "datas"
     * and "regiao". The observer is tied to this activity's lifecycle, and each call adds a new
     * observer.
     */
    private fun fetchEvents(
        startDate: String,
        endDate: String,
        eventType: List<String>?,
        region: List<String>?,
        helpType: List<String>?) {
        val loadingImage: ImageView = findViewById(R.id.loaderImg)
        eventListView!!.visibility = View.INVISIBLE
        AppUtils.showImageLoading(loadingImage, applicationContext)
        val filterParams: MutableMap<String, Any?> = HashMap()
        if (eventType != null && eventType.isNotEmpty()) {
            filterParams["tipoEvento"] = eventType
        }
        if (region != null && region.isNotEmpty()) {
            filterParams["regiao"] = region
        }
        if (helpType != null && helpType.isNotEmpty()) {
            filterParams["ajuda"] = helpType
        }
        val parameters: HashMap<String, Any?> = HashMap()
        val dates: MutableMap<String, String?> = HashMap()
        dates["dataIni"] = startDate
        dates["dataFim"] = endDate
        parameters["datas"] = dates
        for (key: String in filterParams.keys) {
            parameters[key] = filterParams[key]
        }
        IFAPApi.INSTANCE
            .getAllEvents(parameters)
            .observe( this,  {
                if (it?.status == GenericResponse.LOADING) {
                    AppUtils.showImageLoading(loadingImage, baseContext)
                } else if (it?.status == GenericResponse.SUCCESS) {
                    eventListView!!.visibility = View.VISIBLE
                    AppUtils.hideImageLoading(loadingImage)
                    events = it.data as ArrayList<EventResponse>?
                    if (events != null && events!!.size > 0) {
                        // Sorting by start date before expanding keeps the clones of earlier
                        // events first within each day, once the stable sort by sectionDate runs.
                        Collections.sort(events, Comparator(DateIniOrder))
                        val startDateE = parseDate(startDate)
                        calendarFragment!!.moveToDate(startDateE)
                        // The expansion starts at the requested start date, not selectedDate. The
                        // list filter below then narrows further to selectedDate, but only while
                        // the calendar header is shown.
                        events = expandEventsPerDay(events!!, startDateE)
                        Collections.sort(events, Comparator(SectionDateComparator))
                        if (eventListView!!.headerViewsCount > 0) {
                            eventAdapter = EventsSectionAdapter(this, filterEventsFrom(events!!, selectedDate))
                        } else {
                            eventAdapter = EventsSectionAdapter(this, events!!)
                        }
                        eventListView!!.adapter = eventAdapter
                    } else {
                        val tvError = findViewById<TextView>(R.id.textView)
                        tvError.text = getString(R.string.calendar_without_events)
                        findViewById<View>(R.id.error_view).visibility = View.VISIBLE
                    }
                } else if (it?.status == GenericResponse.ERROR) {
                    findViewById<View>(R.id.button_try_again).visibility = View.VISIBLE
                    findViewById<View>(R.id.button_try_again).setOnClickListener(retryClickListener)

                    val tvServiceError = findViewById<TextView>(R.id.textView)
                    tvServiceError.text = getString(R.string.label_error_service)

                    findViewById<View>(R.id.error_view).visibility = View.VISIBLE

                    if (it.errorType == 503) {
                        val tvError = findViewById<TextView>(R.id.textView)
                        tvError.text = getString(R.string.label_error_service_unavailable)
                        findViewById<View>(R.id.error_view).visibility = View.VISIBLE
                    } else if (it.errorType == 204) {
                        val tvError = findViewById<TextView>(R.id.textView)
                        tvError.text = getString(R.string.calendar_without_events)
                        findViewById<View>(R.id.error_view).visibility = View.VISIBLE
                        findViewById<View>(R.id.button_try_again).visibility = View.GONE
                    }else if (it.errorType == 401) {
                        val configsPrefs: SharedPreferences =
                            IFAPApplication.getInstance()!!.getSharedPreferences(
                                "ConfigsSharedPrefs",
                                Context.MODE_PRIVATE
                            )
                        val username: String? = configsPrefs.getString(applicationContext.getString(R.string.USERNAME_PREF_ID), null)
                        if(username != null){
                            val password: String = configsPrefs.getString(applicationContext.getString(R.string.PASSWORD_PREF_ID), "")!!

                            IFAPApi.INSTANCE.login(username, password).observe(this) {
                                if (it?.status == GenericResponse.LOADING) {
                                    AppUtils.showImageLoading(loadingImage, baseContext)
                                } else if (it?.status == GenericResponse.SUCCESS) {
                                    AppUtils.hideImageLoading(loadingImage)
                                    fetchEvents(startDate, endDate, eventType, region, helpType)
                                } else if (it?.status == GenericResponse.ERROR) {
                                    AppUtils.hideImageLoading(loadingImage)
                                }
                            }
                        } else{
                            SessionExpiredDialog(this).show()
                        }
                    }
                }
            })
    }

    /**
     * Opens the filter dialog preset to the default range, the first of this month to six months
     * ahead, with this activity as the callback.
     */
    private fun showDateRangePicker() {
        val dateFormat: DateFormat = AppUtils.getDateFormat()
        val start = dateFormat.format(AppUtils.getFirstDayOfMonth())
        val end = dateFormat.format(AppUtils.getDatePlusSixMonths())
        val dateSnackbarFrag: CalendarFilterFragment = CalendarFilterFragment.newInstance(start, end)
        dateSnackbarFrag.setCallback(this)
        dateSnackbarFrag.show(supportFragmentManager, "")
    }

    private fun setupToolbar() {
        //toolbar, title & back button setup
        val backArrow: Drawable? = ContextCompat.getDrawable(this, R.drawable.ic_back_toolbar)
        val myToolbar: Toolbar = findViewById(R.id.calendar_toolbar)
        myToolbar.navigationIcon = backArrow
        myToolbar.title = getString(R.string.calendar_activity_title)
        myToolbar.setTitleTextColor(Color.WHITE)
        setSupportActionBar(myToolbar)
    }

    /**
     * With the header shown, it switches to the full list and removes the calendar. Otherwise it
     * narrows to selectedDate and re-adds the calendar. The click listener's position offset
     * follows whichever state results.
     */
    private fun toggleCalendarView(item: MenuItem) {
        AppLogger.INSTANCE.logDebug(
            localClassName,
            "Implement toggleCalendarView"
        )
        if (eventListView!!.headerViewsCount > 0) {
            try {
                eventAdapter!!.setEvents(events)
                eventListView!!.removeHeaderView(calendarContainer)
                item.setIcon(R.drawable.ic_calendar)
            } catch (e: Exception) {
                AppLogger.INSTANCE.logError(localClassName, e)
            }
        } else {
            try {
                eventAdapter!!.setEvents(filterEventsFrom(events!!, selectedDate))
                eventListView!!.addHeaderView(calendarContainer)
                item.setIcon(R.drawable.ic_lista)
            } catch (e: Exception) {
                AppLogger.INSTANCE.logError(localClassName, e)
                eventListView!!.adapter = null
                eventListView!!.addHeaderView(calendarContainer)
                eventListView!!.adapter = eventAdapter
                item.setIcon(R.drawable.ic_lista)
            }
        }
    }

    /**
     * Hides any earlier error. The chosen start becomes both the list bound and the earliest month
     * for the Previous arrow, before the arguments go straight to fetchEvents.
     */
    override fun onFilterApplied(
        startDate: String,
        endDate: String,
        eventType: List<String>?,
        region: List<String>?,
        helpType: List<String>?
    ) {
        findViewById<View>(R.id.error_view).visibility = View.GONE
        selectedDate = parseDate(startDate)
        minDate = selectedDate
        fetchEvents(startDate, endDate, eventType, region, helpType)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_calendar)

        setupToolbar()

        eventListView = findViewById(R.id.calendarEventList)

        calendarFragment = CalendarFragment()

        val args = Bundle()
        val cal = Calendar.getInstance()
        // Calendar.MONTH is 0-based and the fragment takes a 1-based month: March, index 2, is
        // passed as 3.
        args.putInt("month", cal[Calendar.MONTH] + 1)
        args.putInt("year", cal[Calendar.YEAR])
        // With swipe off, month changes come only from the arrow handlers, which also move
        // selectedDate and refilter the list.
        args.putBoolean("enableSwipe", false)
        args.putBoolean("sixWeeksInCalendar", true)
        calendarFragment!!.arguments = args

        val curr = Calendar.getInstance()
        curr[Calendar.HOUR_OF_DAY] = 0
        curr[Calendar.MINUTE] = 0
        curr[Calendar.SECOND] = 0
        curr[Calendar.MILLISECOND] = 0
        selectedDate = curr.time

        // The listener is attached before the fragment is committed, so it also receives
        // onCaldroidViewCreated.
        calendarFragment!!.setCaldroidListener(caldroidCallback)

        // Setup layout params
        calendarContainer = FrameLayout(baseContext)
        // The container exists only in code, not in the layout. It needs an id so the transaction
        // below can place the fragment in it.
        calendarContainer!!.id = 123456
        val t: FragmentTransaction = supportFragmentManager.beginTransaction()
        t.replace(calendarContainer!!.id, calendarFragment!!, "caldroid")
        t.commit()
        // List header views need AbsListView layout params. The fixed calendar_height pairs with
        // the always-six-weeks grid so the header does not change size between months.
        calendarContainer!!.layoutParams = AbsListView.LayoutParams(
            AbsListView.LayoutParams.MATCH_PARENT,
            resources.getDimension(R.dimen.calendar_height).toInt()
        )
        // The header is added before any adapter is set, because the adapter is only created in
        // fetchEvents' success branch.
        eventListView!!.addHeaderView(calendarContainer)

        loadEvents()

        eventListView!!.setOnItemClickListener(itemClickListener)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.calendar, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id: Int = item.getItemId()

        // The toggle item swaps between calendar-plus-list and list-only. The search item opens
        // the filter dialog.
        if (id == R.id.action_toggle_calendar_view) {
            toggleCalendarView(item)
            return true
        } else if (id == R.id.action_search) {
            showDateRangePicker()
            return true
        }

        return super.onOptionsItemSelected(item)
    }

    companion object {
        /**
         * Compares the raw date strings, not parsed dates, so the order is chronological only when
         * the format's text order follows date order.
         */
        private val DateIniOrder: (EventResponse, EventResponse) -> Int = { eventResponse, eventResponse2 ->
            eventResponse.dateIni!!.compareTo(eventResponse2.dateIni!!)
        }
        /**
         * Orders the per-day clones by their formatted day strings, so the same text-order rule
         * applies.
         */
        private val SectionDateComparator: (EventResponse, EventResponse) -> Int = { eventResponse, eventResponse2 ->
            eventResponse.sectionDate!!.compareTo(eventResponse2.sectionDate!!)
        }
    }
}
