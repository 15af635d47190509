/*
 * Builds the dashboard screen from three sources: up to three unsent photos, up to three
 * geometries in the "Por submeter" state, and up to three events returned by IFAPApi.
 * onViewCreated stores the welcome name and shows it, then registers LiveData observers on
 * ImageViewModel and GeometryViewModel that redraw the photo gallery and the geometry list on each
 * emission, and then starts the event request. fetchDefaultEvents merges SearchFilter values with
 * date and list defaults and hands them to fetchEvents, which builds the request map and sends
 * every emitted response to onEventsResponse. A 401 error there leads, through a dialog, to
 * logoutAndRedirect, which replaces the task with LoginActivity. All observers are bound to
 * viewLifecycleOwner, so they stop delivering once the view is destroyed.
 */
package com.soldara.ifapmobile.fragments

import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.bumptech.glide.Glide
import com.google.android.material.card.MaterialCardView
import com.ifap.mobile.R
import com.soldara.ifapmobile.IFAPApplication
import com.soldara.ifapmobile.ViewIds
import com.soldara.ifapmobile.activities.LoginActivity
import com.soldara.ifapmobile.adapters.GeometryAdapter
import com.soldara.ifapmobile.adapters.NextEventsAdapter
import com.soldara.ifapmobile.database.Geometry
import com.soldara.ifapmobile.database.ImageRecord
import com.soldara.ifapmobile.models.EventResponse
import com.soldara.ifapmobile.models.GenericResponse
import com.soldara.ifapmobile.models.ImageScope
import com.soldara.ifapmobile.models.ImageState
import com.soldara.ifapmobile.models.NextEvents
import com.soldara.ifapmobile.networking.IFAPApi
import com.soldara.ifapmobile.util.AppUtils
import com.soldara.ifapmobile.util.PrefKeys
import com.soldara.ifapmobile.viewmodel.GeometryViewModel
import com.soldara.ifapmobile.viewmodel.ImageViewModel
import app.state.SearchFilter
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Calendar

/**
 * onCreateView must inflate fragment_dashboard before onViewCreated runs, because every lookup in
 * this class goes through that inflated view; the only state kept across calls is the
 * unsentGeometries list view and the geometry observer.
 */
class DashboardFragment : com.soldara.ifapmobile.fragments.BiometricFragment() {
    /**
     * Assigned in onViewCreated before the geometries observer is registered, so
     * updateUnsentGeometries can read it; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var unsentGeometries: RecyclerView

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The name comes from the hosting activity's intent under a key taken from a string
        // resource; if the extra is absent it is null, putString with null removes the "username"
        // entry, and the TextView shows empty text.
        val userFullname = requireActivity().intent.getStringExtra(getString(R.string.EXTRA_WELCOME_MESSAGE))
        // Mode 0 is Context.MODE_PRIVATE, so the "USERNAME" preferences file is readable only by
        // this app.
        val mPrefs: SharedPreferences = view.context.getSharedPreferences("USERNAME", 0)

        val editor = mPrefs.edit()
        editor.putString("username", userFullname)
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // later reads in this process see the name immediately.
        editor.apply()

        // requireView returns the same view passed in here, because onCreateView returned it.
        requireView().findViewById<TextView>(ViewIds.userNameText).text = userFullname

        // Setup recyclerView
        requireView().findViewById<RecyclerView>(ViewIds.nextEventsList).layoutManager = LinearLayoutManager(context)

        // Gallery
        val gallery: LinearLayoutCompat = view.findViewById(R.id.unsent_photos_layout)
        // Must stay before the geometries observer at the end of this method, since that observer
        // may deliver a cached list as soon as it is registered.
        unsentGeometries = view.findViewById(R.id.unsent_geo_rview)

        // ViewModelProviders.of(this) scopes the view model to this fragment; the observer redraws
        // the gallery each time the set of Stateless images changes.
        val imagesViewModel = ViewModelProviders.of(this).get(ImageViewModel::class.java)
        imagesViewModel.getImagesByState(ImageState.Stateless).observe(viewLifecycleOwner, {
            updatePhotoGallery(gallery, it)
        })

        // The method reference fits View.OnClickListener, so a tap anywhere on the gallery block
        // switches the pager to its second page.
        gallery.setOnClickListener(::openGallery)

        // Events box
        fetchDefaultEvents()

        // Geometries box
        val geometriesViewModel = ViewModelProviders.of(this).get(GeometryViewModel::class.java)
        // The state is matched as the literal string "Por submeter", so only geometries stored
        // with exactly that value reach the observer.
        geometriesViewModel.getGeometriesByState("Por submeter")
            .observe(viewLifecycleOwner, geometriesObserver)


    }

    /**
     * Created once with the fragment rather than per view, and forwards each emitted list to
     * updateUnsentGeometries.
     */
    private val geometriesObserver = Observer<List<Geometry>> {
        updateUnsentGeometries(it)
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ):
            View {
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_dashboard, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * A null or empty list hides the whole unsent-geometries section; otherwise the section is
     * shown and a new GeometryAdapter replaces the previous one, so five geometries, for example,
     * give an adapter with the first three. The !! on the layout assumes the view exists, which
     * the viewLifecycleOwner binding of the observer ensures.
     */
    private fun updateUnsentGeometries(geometriesList: List<Geometry>?) {
        val unsentGeoLayout = view?.findViewById<LinearLayoutCompat>(R.id.unsent_geometries_layout)

        var hidden: Int = if ( geometriesList == null || geometriesList.isEmpty()) 1 else 0
        if(hidden == 1) {
            unsentGeoLayout!!.visibility = View.GONE
        }
        else {
            unsentGeoLayout!!.visibility = View.VISIBLE
            // take(3) returns the whole list when it has fewer than three items, so one geometry
            // yields a one-item adapter.
            val limitedList: List<Geometry> = geometriesList!!.take(3)
            val adapter: GeometryAdapter =
                GeometryAdapter(limitedList)
            unsentGeometries.adapter = adapter
        }
    }

    /**
     * Chooses one of three fixed layouts by list size: exactly one, exactly two, or three and
     * more, in which case only the first three are shown; each branch hides the other two layouts
     * so a change in count never leaves two layouts visible, and an empty list hides the gallery
     * block. The one- and two-photo layouts also set the parcels label and scope text, while the
     * three-photo layout sets only the images and no-scope markers.
     */
    private fun updatePhotoGallery(gallery: LinearLayoutCompat, imagesList: List<ImageRecord>) {
        if (imagesList.isNotEmpty()) {
            gallery.visibility = View.VISIBLE
            when (imagesList.size) {
                1 -> {
                    requireView().findViewById<View>(ViewIds.threePhotosLayout).visibility = View.GONE
                    requireView().findViewById<View>(ViewIds.twoPhotosLayout).visibility = View.GONE
                    requireView().findViewById<View>(ViewIds.onePhotoLayout).visibility = View.VISIBLE
                    // take(1) leaves a one-element list, so index 0 is the only valid position
                    // here.
                    val carouselImages: List<ImageRecord> = imagesList.take(1)

                    // change unsent photos dashboad text acording to related items number
                    if(carouselImages[0].relationItemNumber==""){
                        // An empty relationItemNumber selects the "Sem Parcelas" label and any
                        // other value "Com Parcelas".
                        requireView().findViewById<TextView>(ViewIds.onePhotoParcels).text = "Sem Parcelas"
                    }
                    else{
                        requireView().findViewById<TextView>(ViewIds.onePhotoParcels).text = "Com Parcelas"
                    }

                    // Glide is given the application context, so the load follows the application
                    // lifecycle rather than this fragment's; this requires
                    // IFAPApplication.companion.instance to be set. Every image in this method
                    // uses the same center crop and RoundedCornersTransform with radius 90f.
                    Glide.with(IFAPApplication.companion.instance!!.applicationContext)
                        .load(carouselImages[0].imageSrc).centerCrop().transform(
                            GalleryTabFragment.RoundedCornersTransform(
                                IFAPApplication.companion.instance!!.applicationContext,
                                radius = 90f
                            )
                        ).into(
                            requireView().findViewById<ImageView>(ViewIds.onePhotoImage)
                        )

                    // The stored scope is used as an index into ImageScope.values(), so it must
                    // lie between 0 and the number of constants minus one; the constant's
                    // scopeText resource is inserted into gallery_scope_text and the result is
                    // parsed as HTML so markup in that resource renders.
                    requireView().findViewById<TextView>(ViewIds.onePhotoScope).text =  HtmlCompat.fromHtml(
                        getString(
                            R.string.gallery_scope_text, getString(ImageScope.values()[carouselImages[0].scope].scopeText)
                        )
                    , HtmlCompat.FROM_HTML_MODE_LEGACY)

                    // This test compares scope with NOSCOPE.enumID, while the label above indexes
                    // values() by the same number. Both branches set the stroke width and the
                    // marker visibility, because the same card views are reused on every emission
                    // and must be reset when an image changes scope.
                    if (carouselImages[0].scope == ImageScope.NOSCOPE.enumID) {
                        requireView().findViewById<TextView>(ViewIds.onePhotoNoScope).visibility = View.VISIBLE
                        requireView().findViewById<MaterialCardView>(ViewIds.onePhotoCard).strokeColor = ContextCompat.getColor(requireContext(), R.color.no_scope_card_color)
                        requireView().findViewById<MaterialCardView>(ViewIds.onePhotoCard).strokeWidth = 4
                    } else {
                        requireView().findViewById<MaterialCardView>(ViewIds.onePhotoCard).strokeWidth = 0
                        requireView().findViewById<TextView>(ViewIds.onePhotoNoScope).visibility = View.GONE
                    }
                }
                // Same steps as the single-photo case, done separately for the first and second
                // image.
                2 -> {
                    requireView().findViewById<View>(ViewIds.threePhotosLayout).visibility = View.GONE
                    requireView().findViewById<View>(ViewIds.twoPhotosLayout).visibility = View.VISIBLE
                    requireView().findViewById<View>(ViewIds.onePhotoLayout).visibility = View.GONE
                    // Both indexes 0 and 1 exist because this branch runs only when the list holds
                    // exactly two records.
                    val carouselImages: List<ImageRecord> = imagesList.take(2).toList()

                    if(carouselImages[0].relationItemNumber==""){
                        requireView().findViewById<TextView>(ViewIds.twoPhotosFirstParcels).text = "Sem Parcelas"
                    }
                    else{
                        requireView().findViewById<TextView>(ViewIds.twoPhotosFirstParcels).text = "Com Parcelas"
                    }

                    Glide.with(IFAPApplication.companion.instance!!.applicationContext)
                        .load(carouselImages[0].imageSrc).centerCrop().transform(
                            GalleryTabFragment.RoundedCornersTransform(
                                IFAPApplication.companion.instance!!.applicationContext,
                                radius = 90f
                            )
                        ).into(
                            requireView().findViewById<ImageView>(ViewIds.twoPhotosFirstImage)
                        )

                    // The second card's parcels label follows the same empty-or-not rule as the
                    // first.
                    if(carouselImages[1].relationItemNumber==""){
                        requireView().findViewById<TextView>(ViewIds.twoPhotosSecondParcels).text = "Sem Parcelas"
                    }
                    else{
                        requireView().findViewById<TextView>(ViewIds.twoPhotosSecondParcels).text = "Com Parcelas"
                    }

                    Glide.with(IFAPApplication.companion.instance!!.applicationContext)
                        .load(carouselImages[1].imageSrc).centerCrop().transform(
                            GalleryTabFragment.RoundedCornersTransform(
                                IFAPApplication.companion.instance!!.applicationContext,
                                radius = 90f
                            )
                        ).into(
                            requireView().findViewById<ImageView>(ViewIds.twoPhotosSecondImage)
                        )

                    // Same ordinal lookup as in the single-photo case; each scope value must be a
                    // valid index into ImageScope.values().
                    requireView().findViewById<TextView>(ViewIds.twoPhotosFirstScope).text =  HtmlCompat.fromHtml(
                        getString(
                            R.string.gallery_scope_text, getString(ImageScope.values()[carouselImages[0].scope].scopeText)
                        )
                    , HtmlCompat.FROM_HTML_MODE_LEGACY)

                    requireView().findViewById<TextView>(ViewIds.twoPhotosSecondScope).text =  HtmlCompat.fromHtml(
                        getString(
                            R.string.gallery_scope_text, getString(ImageScope.values()[carouselImages[1].scope].scopeText)
                        )
                    , HtmlCompat.FROM_HTML_MODE_LEGACY)

                    // First card: a NOSCOPE image gets a 4-pixel stroke in no_scope_card_color and
                    // a visible marker; otherwise the stroke is removed and the marker hidden.
                    if (carouselImages[0].scope == ImageScope.NOSCOPE.enumID) {
                        requireView().findViewById<TextView>(ViewIds.twoPhotosFirstNoScope).visibility = View.VISIBLE
                        requireView().findViewById<MaterialCardView>(ViewIds.twoPhotosFirstCard).strokeColor = ContextCompat.getColor(requireContext(), R.color.no_scope_card_color)
                        requireView().findViewById<MaterialCardView>(ViewIds.twoPhotosFirstCard).strokeWidth = 4
                    } else {
                        requireView().findViewById<MaterialCardView>(ViewIds.twoPhotosFirstCard).strokeWidth = 0
                        requireView().findViewById<TextView>(ViewIds.twoPhotosFirstNoScope).visibility = View.GONE
                    }

                    // Second card: same rule, applied independently, so one card can be marked
                    // while the other is not.
                    if (carouselImages[1].scope == ImageScope.NOSCOPE.enumID) {
                        requireView().findViewById<TextView>(ViewIds.twoPhotosSecondNoScope).visibility = View.VISIBLE
                        requireView().findViewById<MaterialCardView>(ViewIds.twoPhotosSecondCard).strokeColor = ContextCompat.getColor(requireContext(), R.color.no_scope_card_color)
                        requireView().findViewById<MaterialCardView>(ViewIds.twoPhotosSecondCard).strokeWidth = 4
                    } else {
                        requireView().findViewById<MaterialCardView>(ViewIds.twoPhotosSecondCard).strokeWidth = 0
                        requireView().findViewById<TextView>(ViewIds.twoPhotosSecondNoScope).visibility = View.GONE
                    }
                }
                else -> {
                    // Reached for three or more images; for a list of seven, only indexes 0 to 2
                    // are drawn and the rest are not shown on the dashboard.
                    requireView().findViewById<View>(ViewIds.threePhotosLayout).visibility = View.VISIBLE
                    requireView().findViewById<View>(ViewIds.twoPhotosLayout).visibility = View.GONE
                    requireView().findViewById<View>(ViewIds.onePhotoLayout).visibility = View.GONE
                    val carouselImages: List<ImageRecord> = imagesList.take(3).toList()

                    Glide.with(IFAPApplication.companion.instance!!.applicationContext).load(carouselImages[0].imageSrc)
                        .centerCrop().transform(
                            GalleryTabFragment.RoundedCornersTransform(
                                IFAPApplication.companion.instance!!.applicationContext,
                                radius = 90f
                            )
                        ).into(requireView().findViewById<ImageView>(ViewIds.threePhotosFirstImage))
                    Glide.with(IFAPApplication.companion.instance!!.applicationContext).load(carouselImages[1].imageSrc)
                        .centerCrop().transform(
                            GalleryTabFragment.RoundedCornersTransform(
                                IFAPApplication.companion.instance!!.applicationContext,
                                radius = 90f
                            )
                        ).into(requireView().findViewById<ImageView>(ViewIds.threePhotosSecondImage))
                    Glide.with(IFAPApplication.companion.instance!!.applicationContext).load(carouselImages[2].imageSrc)
                        .centerCrop().transform(
                            GalleryTabFragment.RoundedCornersTransform(
                                IFAPApplication.companion.instance!!.applicationContext,
                                radius = 90f
                            )
                        ).into(requireView().findViewById<ImageView>(ViewIds.threePhotosThirdImage))


                    // Each of the three cards is reset or marked independently by the same NOSCOPE
                    // rule as the smaller layouts.
                    if (carouselImages[0].scope == ImageScope.NOSCOPE.enumID) {
                        requireView().findViewById<TextView>(ViewIds.threePhotosFirstNoScope).visibility = View.VISIBLE
                        requireView().findViewById<MaterialCardView>(ViewIds.threePhotosFirstCard).strokeColor = ContextCompat.getColor(requireContext(), R.color.no_scope_card_color)
                        requireView().findViewById<MaterialCardView>(ViewIds.threePhotosFirstCard).strokeWidth = 4
                    } else {
                        requireView().findViewById<MaterialCardView>(ViewIds.threePhotosFirstCard).strokeWidth = 0
                        requireView().findViewById<TextView>(ViewIds.threePhotosFirstNoScope).visibility = View.GONE
                    }

                    if (carouselImages[1].scope == ImageScope.NOSCOPE.enumID) {
                        requireView().findViewById<TextView>(ViewIds.threePhotosSecondNoScope).visibility = View.VISIBLE
                        requireView().findViewById<MaterialCardView>(ViewIds.threePhotosSecondCard).strokeColor = ContextCompat.getColor(requireContext(), R.color.no_scope_card_color)
                        requireView().findViewById<MaterialCardView>(ViewIds.threePhotosSecondCard).strokeWidth = 4
                    } else {
                        requireView().findViewById<MaterialCardView>(ViewIds.threePhotosSecondCard).strokeWidth = 0
                        requireView().findViewById<TextView>(ViewIds.threePhotosSecondNoScope).visibility = View.GONE
                    }

                    if (carouselImages[2].scope == ImageScope.NOSCOPE.enumID) {
                        requireView().findViewById<TextView>(ViewIds.threePhotosThirdNoScope).visibility = View.VISIBLE
                        requireView().findViewById<MaterialCardView>(ViewIds.threePhotosThirdCard).strokeColor = ContextCompat.getColor(requireContext(), R.color.no_scope_card_color)
                        requireView().findViewById<MaterialCardView>(ViewIds.threePhotosThirdCard).strokeWidth = 4
                    } else {
                        requireView().findViewById<MaterialCardView>(ViewIds.threePhotosThirdCard).strokeWidth = 0
                        requireView().findViewById<TextView>(ViewIds.threePhotosThirdNoScope).visibility = View.GONE
                    }
                }
            }

        } else {
            gallery.visibility = View.GONE
        }
    }

    // Gallery click
    private fun openGallery(view: View) {
        // The pager is looked up in the activity, not in this fragment's view, so the hosting
        // layout must contain view_pager; index 1 is its second page and true animates the scroll.
        requireActivity().findViewById<ViewPager>(R.id.view_pager).setCurrentItem(1, true)
    }

    /**
     * Builds the request map with "datas" holding "dataIni" and "dataFim", plus each filter list
     * that is non-null and non-empty under its own key. For example, empty event-type and
     * help-type lists with two regions give a map with only "datas" and "regiao". The lists are
     * cast to ArrayList, so callers must pass ArrayList instances.
     */
    private fun fetchEvents(
        startDate: String,
        endDate: String,
        listEventType: List<String>?,
        listRegion: List<String>?,
        listHelpType: List<String>?
    ) {
        // Collects only the filters that carry values; absent or empty ones are left out of the
        // request entirely, not sent as empty arrays.
        val filterParams = HashMap<String, ArrayList<String>>()

        if (listEventType != null)
            if (listEventType.size > 0)
                filterParams["tipoEvento"] = listEventType as ArrayList<String>

        if (listRegion != null)
            if (listRegion.size > 0)
                filterParams["regiao"] = listRegion as ArrayList<String>

        if (listHelpType != null)
            if (listHelpType.size > 0)
                filterParams["ajuda"] = listHelpType as ArrayList<String>

        val params = HashMap<String, Any>()
        val datesParams = HashMap<String, String>()


        datesParams["dataIni"] = startDate
        datesParams["dataFim"] = endDate
        params["datas"] = datesParams
        // Copies each collected filter into the top-level map next to "datas".
        for (mapKey in filterParams.keys) params[mapKey] = filterParams[mapKey] as ArrayList


        // Each value emitted by the returned LiveData, whether loading, success or error, goes to
        // onEventsResponse while the view exists; every call registers a new observer.
        IFAPApi.INSTANCE.getAllEvents(params).observe(viewLifecycleOwner) {
            onEventsResponse(it)
        }
    }

    /**
     * Dispatches on the response status; a null response matches no branch and changes nothing,
     * and ERROR responses with any errorType other than 401 are ignored.
     */
    private fun onEventsResponse(response: GenericResponse<*>?) {

        when (response?.status) {
            GenericResponse.ERROR -> when (response?.errorType) {
                401 -> {

                    // The dialog is cancelable, so dismissing it without pressing OK leaves the
                    // user on this screen; only the OK button logs out.
                    val dialogBuilder = AlertDialog.Builder(requireActivity(), R.style.dialog)
                        .setTitle(getString(R.string.session_expired_title))
                        .setMessage(getString(R.string.session_expired_msg))
                        .setCancelable(true)
                        .setPositiveButton(getString(R.string.ok)) { _, _ ->
                            logoutAndRedirect()
                        }

                    // Show dialog
                    dialogBuilder.show()

                }
            }
            GenericResponse.LOADING -> {
                Log.e("Events", "Loading")
            }
            GenericResponse.SUCCESS -> {
                Log.e("Events", "Success")
                Log.e("Events", response?.data.toString())

                if(response?.data != null) {
                    // The data is cast unchecked to ArrayList<EventResponse>, since the sort below
                    // works on it in place.
                    val events = response.data as ArrayList<EventResponse>
                    // With at least one event, the list is sorted by idEvent and then dateEnd, and
                    // reversed, giving descending ids with ties broken by later dateEnd first; ids
                    // 4, 9 and 7 become 9, 7, 4, and the first three are shown.
                    if (events.size > 0) {
                        //sort events given their Id and End Date
                        events.sortWith(
                            compareBy<EventResponse>({ it.idEvent }, { it.dateEnd }).reversed()
                        )


                        val nextEvents: ArrayList<NextEvents> = arrayListOf()

                        // remove last character from the date
                        for (i in 0 until minOf(events.size, 3)) {
                            // Drops the last character of dateEnd in place on the event object, so
                            // the remaining text must match yyyy-MM-dd exactly; any other shape
                            // makes LocalDate.parse throw DateTimeParseException.
                            events[i].dateEnd = events[i].dateEnd?.substring(0, events[i].dateEnd?.length!! - 1)
                            val formatterDateEnd = DateTimeFormatter.ofPattern("yyyy-MM-dd")
                            val newDateEnd = LocalDate.parse(events[i].dateEnd, formatterDateEnd)
                            // The subject is lowercased, split on single spaces and each word
                            // capitalized, so "ANNUAL FIELD VISIT" becomes "Annual Field Visit"; a
                            // null body becomes an empty string, and the date label is the month
                            // abbreviation for monthValue 1 to 12 followed by the day, for example
                            // the abbreviation for month 3 then "7".
                            nextEvents!!.add(
                                NextEvents(events[i].subject!!.toLowerCase().split(" ")
                                    .joinToString(" ") { it.capitalize() }, events[i].eventBody ?: "", "${AppUtils.Helper.getMonthAbbreviation(newDateEnd.monthValue)} ${newDateEnd.dayOfMonth}"
                                )
                            )
                        }

                        val nextEventsAdapter: NextEventsAdapter =
                            NextEventsAdapter(nextEvents!!)
                        // The adapter is replaced only on a successful, non-empty response;
                        // otherwise the list keeps whatever it showed before.
                        requireView().findViewById<RecyclerView>(ViewIds.nextEventsList).adapter =
                            nextEventsAdapter

                        // Counts all returned events, not only the three displayed.
                        val lastEvents:String = "Events: "+events.size.toString()
                        println(lastEvents)
                    }
                }

            }
        }

    }

    /**
     * Sets the network username and password in IFAPApplication to the values stored under the
     * PrefKeys server entries, starts LoginActivity with NEW_TASK and CLEAR_TASK so the back stack
     * is emptied and Back cannot return here, then finishes the current activity.
     */
    private fun logoutAndRedirect() {
        // Clear credentials
        IFAPApplication.companion.usernameNetwork = AppUtils.Helper.getStringResource(PrefKeys.serverUsername)!!
        IFAPApplication.companion.passwordNetwork = AppUtils.Helper.getStringResource(PrefKeys.serverPassword)!!
        // obtain an Intent object to navigate to the new page
        val intent = Intent(requireContext(), LoginActivity::class.java)
        // instruct the system that the new page will be the only one in history
        intent.flags =
            Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        // execute the navigation to the new page
        startActivity(intent)
        // Terminate the now irrelevant authenticated activities
        requireActivity().finish()
    }

    /**
     * Computes default dates and empty filter lists, lets any value set in SearchFilter override
     * them, and requests events with the result.
     */
    private fun fetchDefaultEvents() {
        val format = AppUtils.Helper.getDateFormat()
        val startDateDefault = format.format(AppUtils.Helper.getFirstDayOfMonth())
        val endDateDefault = format.format(AppUtils.Helper.getDatePlusSixMonths())

        // default range: first day of the current month to six months from now
        val now = Calendar.getInstance()
        // Despite the names, these hold the first day of the current month and the date six months
        // ahead, each formatted with the AppUtils date format.
        now.time = AppUtils.Helper.getFirstDayOfMonth()
        val startDateFirstDayOfYear = format.format(now.time)

        now.time = AppUtils.Helper.getDatePlusSixMonths()
        val endDateLastDayOfYear = format.format(now.time)

        // Empty default lists make fetchEvents omit those filters, so with no SearchFilter values
        // only the date range is sent.
        val listEventTypeDefault: ArrayList<String> = arrayListOf()
        val listRegionDefault: ArrayList<String> = arrayListOf()
        val listHelpTypeDefault: ArrayList<String> = arrayListOf()

        // SearchFilter.getInstance() must already exist. Each of its values that is set overrides the
        // matching default below, and a null falls back to it.
        val searchFilter = SearchFilter.getInstance()!!

        // A SearchFilter list that is set but empty also adds no filter, since fetchEvents skips
        // empty lists.
        val startDate: String = searchFilter.startDate ?: startDateFirstDayOfYear
        val endDate: String = searchFilter.endDate ?: endDateLastDayOfYear
        val listEventType: List<String> = searchFilter.listEventType ?: listEventTypeDefault
        val listRegion: List<String> = searchFilter.listRegion ?: listRegionDefault
        val listHelpType: List<String> = searchFilter.listHelpType ?: listHelpTypeDefault

        // Each call starts a new request and observer, so calling this again adds another observer
        // rather than replacing the first.
        fetchEvents(startDate, endDate, listEventType, listRegion, listHelpType)
    }
}
