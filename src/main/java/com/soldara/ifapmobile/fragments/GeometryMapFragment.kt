/*
 * Lets the user record a point, line or polygon from the device location, attach a title and note,
 * save it through GeometryViewModel, and browse or filter the saved geometries in a list.
 * onViewCreated wires the layout's controls to private handlers, and the map-ready callback later
 * adds click listeners for markers, segments and the filled polygon. The shape being drawn lives
 * in shared fields that the add, close, delete and save handlers all read and reset: markers,
 * polylines, polygon, polygonClosed and selectedGeometryType. Location arrives two ways:
 * getDeviceLocation reads the cached last location once, while requestLocationPermission registers
 * a stream that enables or dims the add button by accuracy. The list side observes the view model,
 * rebuilds GeometryAdapter on each non-empty emission and filters it by state through a grid of
 * checkboxes.
 */
package com.soldara.ifapmobile.fragments

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context.INPUT_METHOD_SERVICE
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.os.Bundle
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import androidx.core.view.children
import androidx.gridlayout.widget.GridLayout
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView

import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.Polygon
import com.google.android.gms.maps.model.PolygonOptions
import com.google.android.gms.maps.model.Polyline
import com.google.android.gms.maps.model.PolylineOptions
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.tabs.TabLayout
import com.ifap.mobile.R
import com.soldara.ifapmobile.activities.GeometryActivity
import com.soldara.ifapmobile.database.Coordinates
import com.soldara.ifapmobile.database.Geometry
import com.soldara.ifapmobile.viewmodel.GeometryViewModel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import kotlin.jvm.internal.Ref
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

/**
 * The handlers are separate methods that receive the views they touch as arguments, so the fields
 * below are the only state they share; most of them assume onViewCreated and the map-ready
 * callback have already run.
 */
class GeometryMapFragment : BiometricFragment() {

    /**
     * Count of state checkboxes currently checked in the filter grid. onGeoStateCheckChanged
     * raises and lowers it per toggle, onConfirmFilterClick recounts it from the grid, and it is
     * clamped to 0 if it would go negative.
     */
    private var checkedFilterCount = 0
    /**
     * View id of the radio button last checked in the type picker, or 0 before any choice.
     * onGeometryTypeChecked uses it to restore the previous button's icon, and
     * onRadioButtonSelected acts only when the clicked button has this id.
     */
    private var selectedRadioId: Int = 0
    /**
     * Nullable because it is looked up in onViewCreated; handlers reach it with safe calls, and
     * getAddGeometryButton exposes it to the location callback.
     */
    private var addGeometryButton: ImageButton? = null
    /**
     * Set by onClosePolygonClick once the filled polygon exists. While true, onAddGeometryClick
     * adds no polygon points, polygon marker clicks open nothing, and the edit buttons in the
     * manage dialogs get no listener. Every path that removes the polygon sets it back to false.
     */
    private var polygonClosed = false
    /**
     * Request code sent with the fine location permission request in startLocationUpdates; the
     * answer is delivered to the activity's permission result with this code.
     */
    private val LOCATION_PERMISSION_REQUEST = 1
    /**
     * Assigned only in mapReadyCallback. The compass button, setPinValue, the segment code and the
     * listeners in getDeviceLocation all use it, so they throw if they run before the map is
     * ready.
     */
    private lateinit var googleMap: GoogleMap
    /**
     * Created in onViewCreated and shared by the one-off last-location read and the streaming
     * updates.
     */
    private lateinit var fusedLocationClient: FusedLocationProviderClient
    /**
     * Most recent location from either getDeviceLocation or the update callback.
     * onAddGeometryClick places every new vertex here, so a point lands where the device last
     * reported being, not where the screen was tapped.
     */
    private var lastKnownLocation: Location? = null
    /**
     * Assigned in mapReadyCallback; onViewCreated only has local variables of the same names, so
     * the handlers that toggle this button need the map to be ready first.
     */
    lateinit var startGeometryButton: Button
    lateinit var startGeometryTxtView: TextView
    /**
     * Zoom used for every camera move to the device or the fallback location, converted to float
     * at each use; the compass button uses the literal 21f.
     */
    private val DEFAULT_ZOOM = 21
    /**
     * Camera target used only when reading the last location fails.
     */
    private val DEFAULT_LOCATION = LatLng(-33.8523341, 151.2106085)
    /**
     * Built in onViewCreated; requestLocationPermission dereferences it with !!, so it must run
     * after the view is created.
     */
    private var locationRequest: LocationRequest? = null
    // The callback registered for location updates, removed with the view.
    private var locationCallback: LocationCallback? = null
    /**
     * Markers of the shape being drawn, in the order added. The delete handlers pop from the end,
     * the save path copies every position into the stored coordinates, and a closed polygon holds
     * its first marker at both ends.
     */
    private val markers: MutableList<Marker> = mutableListOf()
    /**
     * Segments joining consecutive markers, one per added vertex after the first, plus the closing
     * segment of a polygon. The undo handlers remove the last segment together with the last
     * marker, keeping both lists in step.
     */
    private val polylines: MutableList<Polyline> = mutableListOf()
    /**
     * Created by onClosePolygonClick. Callers check isInitialized before removing it, and after
     * removal the property still holds the removed object, so isInitialized stays true from the
     * first polygon on.
     */
    private lateinit var polygon: Polygon
    /**
     * Text of the filter count captured when the filter panel opens; starts as "0", and
     * onFilterBackClick writes it back into the count view.
     */
    private var filterTitle = "0"
    /**
     * Writing true immediately triggers getDeviceLocation, so startLocationUpdates both records
     * the grant and centers the camera. Writing false only stores the value.
     */
    var locationPermissionGranted: Boolean = false
        set(value) {
            field = value
            if (value) {
                getDeviceLocation()
            }
        }
    /**
     * Bottom sheet of the type picker, recreated on every showGeometryPicker call. Several
     * handlers dismiss it and assume it exists; onGeometryListBackClick checks isInitialized
     * first.
     */
    lateinit var dialog: BottomSheetDialog
    /**
     * Inflated picker layout, kept so onGeometryTypeChecked can find the radio buttons by id.
     */
    lateinit var bottomSheet: View
    /**
     * Text of the chosen radio button, compared with the point, line and polygon string resources
     * to choose behavior everywhere. Empty means no type is chosen; onNoteConfirmClick resets it
     * to empty after saving.
     */
    private var selectedGeometryType: String = ""
    /**
     * Assigned each time the picker is shown, so it always refers to the radio group of the latest
     * sheet.
     */
    lateinit var radioGroupPicker: RadioGroup
    /**
     * Replaced by a new adapter on every non-empty emission in updateGeometryList; the filter
     * handlers push filtered or full lists into it.
     */
    lateinit var geometryAdapter: GeometryAdapter
    /**
     * Last non-empty list emitted by the view model, used as the unfiltered source when filtering
     * and when restoring the full list. An empty emission leaves it unchanged.
     */
    private var geometryList: List<Geometry> = mutableListOf()

    /**
     * Shows one row per Geometry and opens GeometryActivity for the tapped row; it holds a single
     * list reference that is swapped whole.
     */
    class GeometryAdapter(geometryList: List<Geometry>) :
        RecyclerView.Adapter<GeometryAdapter.GeometryViewHolder>() {

        // Held by reference, not copied; updateGeometries points it at another list.
        private var geometries = geometryList

        // Replaces the whole list and redraws every row, since no item-level changes are computed.
        @SuppressLint("NotifyDataSetChanged")
        fun updateGeometries(newGeometryList: List<Geometry>) {
            this.geometries = newGeometryList
            notifyDataSetChanged()
        }

        // Looks up the five text views once per row view, so binding only sets values.
        inner class GeometryViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val statusView: TextView = itemView.findViewById(R.id.geometry_status)
            val dateView: TextView = itemView.findViewById(R.id.geometry_date)
            val titleView: TextView = itemView.findViewById(R.id.geometry_title)
            val typeView: TextView = itemView.findViewById(R.id.geometry_type)
            val commentaryView: TextView = itemView.findViewById(R.id.geometry_commentary)
        }

        override fun onBindViewHolder(holder: GeometryAdapter.GeometryViewHolder, position: Int) {
            // position comes from getItemCount, so it is always within geometries.
            val geometry = geometries[position]
            // Only the exact state "Submetida" gets the accepted icon; any other state, including
            // the "Por submeter" written on save, gets the pending icon.
            if (geometry.state == "Submetida") {
                holder.statusView.setCompoundDrawablesWithIntrinsicBounds(
                    R.drawable.ic_accepted,
                    0,
                    0,
                    0
                )
            } else {
                holder.statusView.setCompoundDrawablesWithIntrinsicBounds(
                    R.drawable.ic_photo_card_state_por_enviar,
                    0,
                    0,
                    0
                )
            }
            // The state text is shown as stored, next to the icon chosen above.
            holder.statusView.text = geometry.state
            // Parsed as an ISO local date-time, the form LocalDateTime.now().toString() produces
            // in onNoteConfirmClick; a timestamp in any other form makes parse throw while
            // binding.
            val dateTime =
                LocalDateTime.parse(geometry.timestamp)
            // Prints the abbreviated month and two-digit day in the default locale with no year,
            // so the same day in different years looks the same in the list.
            val formatter =
                DateTimeFormatter.ofPattern("MMM dd")
            val formattedDate = formatter.format(dateTime)
            holder.dateView.text = formattedDate
            holder.titleView.text = geometry.name
            holder.typeView.text = geometry.type
            holder.commentaryView.text = geometry.comment
            // The whole Geometry is passed as the extra geometryInfo; the putExtra overload
            // requires Geometry to be Serializable or Parcelable.
            holder.itemView.setOnClickListener { view ->
                val intent = Intent(holder.itemView.context, GeometryActivity::class.java)
                intent.putExtra("geometryInfo", geometry)
                holder.itemView.context.startActivity(intent)
            }
        }

        // Inflates with attachToRoot false so the RecyclerView attaches the row itself.
        override fun onCreateViewHolder(
            parent: ViewGroup, viewType: Int
        ): GeometryViewHolder {
            val itemView =
                LayoutInflater.from(parent.context).inflate(R.layout.geometry_list_item, parent, false)
            return GeometryViewHolder(itemView)
        }

        override fun getItemCount(): Int {
            return geometries.size
        }

    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Only inflates; all lookups and listeners are set in onViewCreated once the view exists.
        return inflater.inflate(R.layout.fragment_maps, container, false)
    }

    /**
     * Finds the views, starts the asynchronous map load, builds the location request, and gives
     * each control a lambda that forwards to a private handler along with the views that handler
     * changes.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val saveGeometryText =
            view.findViewById<TextView>(R.id.save_geometry_txt_view)
        val startGeometryButton =
            view.findViewById<Button>(R.id.start_geometry_button)
        val startGeometryTextView =
            view.findViewById<TextView>(R.id.start_geometry_text_view)
        // Stored in the field, unlike the other views here, because the location callback and
        // several handlers reach it later.
        addGeometryButton = view.findViewById(R.id.add_geometry_button)
        val insertGeometryNote = view.findViewById<ConstraintLayout>(R.id.insert_geometry_note)
        val showGeometryList = view.findViewById<ImageButton>(R.id.show_geometry_list_button)
        val geometryListBackBtn = view.findViewById<ImageButton>(R.id.geometry_list_back_button)
        val geometryListFilterBtn = view.findViewById<ImageButton>(R.id.geometry_list_filter_button)
        val geometryList = view.findViewById<ConstraintLayout>(R.id.geometry_list_layout)
        val geometryListRV: RecyclerView = view.findViewById(R.id.geometry_list)
        val saveGeometryBackButton = view.findViewById<ImageButton>(R.id.save_geometry_back_button)
        val noteTitleEditText = view.findViewById<EditText>(R.id.geometry_note_title_edit_text)
        val noteEditText = view.findViewById<EditText>(R.id.geometry_note_edit_text)
        val confirmNoteButton = view.findViewById<Button>(R.id.geometry_confirm_note_button)
        val noteLimitCount = view.findViewById<TextView>(R.id.geometry_limit_count_text_view)
        val closePolygonButton = view.findViewById<ImageButton>(R.id.close_polygon_button)
        val filterCountTextView = view.findViewById<TextView>(R.id.txt_filter_count)
        // Must be created before anything reads or streams location, since both paths use this
        // client.
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(requireActivity())
        // getMapAsync returns at once and mapReadyCallback runs later, so nothing in this method
        // can use googleMap.
        val mapFragment = childFragmentManager.findFragmentById(R.id.map) as SupportMapFragment?
        mapFragment?.getMapAsync(mapReadyCallback)

        // The builder takes a priority and an interval of 100 ms; with a 50 ms minimum interval
        // and a 100 ms maximum delay, updates come about ten times a second once
        // requestLocationPermission registers its callback.
        locationRequest = LocationRequest.Builder(100, 100)
            .setWaitForAccurateLocation(false).setMinUpdateIntervalMillis(50)
            .setMaxUpdateDelayMillis(100).build()

        val currentLocationBtn = view.findViewById<ImageButton>(R.id.current_location)
        val compassBtn = view.findViewById<ImageButton>(R.id.compass_button)
        // Re-reads the cached last location and recenters; it does nothing until
        // locationPermissionGranted is true.
        currentLocationBtn.setOnClickListener(View.OnClickListener {
            getDeviceLocation()
        })
        compassBtn.setOnClickListener(View.OnClickListener {
            // Keeps the current target but resets zoom to 21 and bearing to 0, so north points up
            // again; moveCamera jumps without animation.
            val compass = CameraUpdateFactory.newCameraPosition(
                CameraPosition.Builder().target(googleMap.cameraPosition.target).zoom(21f)
                    .bearing(0f).build()
            )
            googleMap.moveCamera(compass)
        })
        // the filter count starts hidden
        filterCountTextView.visibility = View.GONE

        // limit text of the note
        val text = getString(R.string.note_text_length, "0")
        // The count placeholder is filled with "0" and the result parsed as HTML, so the string
        // resource may carry markup.
        noteLimitCount.text = HtmlCompat.fromHtml(text, HtmlCompat.FROM_HTML_MODE_LEGACY)

        // Each handler below works on the views found here, passed as arguments, instead of
        // looking them up again.
        startGeometryButton.setOnClickListener {
            onStartGeometryClick(startGeometryButton, startGeometryTextView, it)
        }
        saveGeometryText.setOnClickListener {
            onInsertNoteClick(insertGeometryNote, it)
        }

        saveGeometryBackButton.setOnClickListener {
            onNoteCancelClick(insertGeometryNote, noteTitleEditText, noteEditText,
                confirmNoteButton, noteLimitCount, it)
        }
        confirmNoteButton.setOnClickListener {
            onNoteConfirmClick(insertGeometryNote, geometryList, noteTitleEditText,
                noteEditText, saveGeometryText, it)
        }

        // Both focus listeners only swap the field background to show which field is active.
        noteTitleEditText.setOnFocusChangeListener { v, hasFocus ->
            onTitleFocusChanged(noteTitleEditText, v, hasFocus)
        }
        noteEditText.setOnFocusChangeListener { v, hasFocus ->
            onNoteFocusChanged(noteEditText, v, hasFocus)
        }

        // The title watcher is given the confirm button and the note watcher the count text, the
        // same two views onNoteCancelClick resets.
        noteTitleEditText.addTextChangedListener(NoteEmptyWatcher(confirmNoteButton))
        noteEditText.addTextChangedListener(NoteLengthWatcher(this, noteLimitCount))

        // The add and close handlers share the save text so that adding or closing a shape can
        // enable saving.
        addGeometryButton?.setOnClickListener {
            onAddGeometryClick(closePolygonButton, saveGeometryText, view, it)
        }
        closePolygonButton.setOnClickListener {
            onClosePolygonClick(saveGeometryText, view, closePolygonButton, it)
        }

        // The list opens over the map and the back button restores the drawing controls that fit
        // the chosen type.
        showGeometryList.setOnClickListener {
            onShowGeometryListClick(geometryList, startGeometryButton,
                startGeometryTextView, view, it)
        }
        geometryListBackBtn.setOnClickListener {
            onGeometryListBackClick(geometryList, startGeometryButton,
                startGeometryTextView, it)
        }

        val filterConstraint =
            view.findViewById<ConstraintLayout>(R.id.geometry_list_filter)
        val geometryListToolbar =
            view.findViewById<Toolbar>(R.id.geometry_list_toolbar)
        // The tab layout belongs to the host activity, so the lookup may return null and every
        // handler uses safe calls on it.
        val tabLayout = requireActivity().findViewById<TabLayout>(R.id.tab_layout)
        val listConstraint =
            view.findViewById<ConstraintLayout>(R.id.constraint_layout_list)

        geometryListFilterBtn.setOnClickListener {
            onFilterButtonClick(filterCountTextView, tabLayout,
                geometryListToolbar, filterConstraint, listConstraint, it)
        }

        val geometryGridLayout = view.findViewById<GridLayout>(R.id.geometry_grid_layout)
        val geometryFilterBackBtn = view.findViewById<ImageButton>(R.id.geometry_filter_back_button)
        val geometryConfirmFilterButton =
            view.findViewById<Button>(R.id.geometry_confirm_filter_btn)
        val cleanFilterTextView =
            view.findViewById<TextView>(R.id.geometry_clean_filter_text_view)
        // Shared record of checked state boxes; the check listeners append to it,
        // onConfirmFilterClick rebuilds it, and onCleanFilterClick clears it.
        val checkboxGeoStateList: MutableList<CheckBox> = mutableListOf()
        val noGeometrySelectedLayout =
            view.findViewById<ConstraintLayout>(R.id.geometry_empty_list)

        // Every child of the grid must be a CheckBox, or the cast throws. Each box gets a
        // CheckedChangeListener built from the shared record, this fragment and the views it
        // updates.
        for (i in 0 until geometryGridLayout.childCount) {
            val checkbox = geometryGridLayout.getChildAt(i) as CheckBox
            // The clean filter view is wrapped in a Ref.ObjectRef, the holder type that
            // handleCheckedChange unwraps through element.
            val cleanFilterRef = Ref.ObjectRef<TextView>()
            cleanFilterRef.element = cleanFilterTextView
            checkbox.setOnCheckedChangeListener(CheckedChangeListener(checkboxGeoStateList, checkbox, this,
                filterCountTextView, geometryConfirmFilterButton, cleanFilterRef, view))
        }

        geometryFilterBackBtn.setOnClickListener{
            onFilterBackClick(filterCountTextView, tabLayout,
                geometryListToolbar, filterConstraint, listConstraint, it)
        }
        // Confirming receives the grid itself so the checked state is read from the boxes, not
        // from the record.
        geometryConfirmFilterButton.setOnClickListener {
            onConfirmFilterClick(checkboxGeoStateList, tabLayout,
                geometryListToolbar, filterConstraint, listConstraint,
                geometryGridLayout, filterCountTextView, geometryListRV,
                noGeometrySelectedLayout, it)
        }
        // Cleaning needs the list and empty views to bring the unfiltered list back into view.
        cleanFilterTextView.setOnClickListener {
            onCleanFilterClick(cleanFilterTextView, view, checkboxGeoStateList,
                geometryListRV, noGeometrySelectedLayout, it)
        }
    }

    /**
     * Opens the type picker and swaps the start button for its caption straight away;
     * onGeometryPickerCancel swaps them back if no type was chosen.
     */
    private fun onStartGeometryClick(
        button: Button,
        txtView: TextView,
        it: View)
    {
        showGeometryPicker()
        button.visibility = View.GONE
        txtView.visibility = View.VISIBLE
    }

    /**
     * Builds a fresh bottom sheet each call, so listeners and icons start from the layout's
     * defaults, while selectedRadioId still holds the id chosen in an earlier sheet.
     */
    private fun showGeometryPicker() {
        dialog = BottomSheetDialog(requireContext())
        val layoutInflater: LayoutInflater = layoutInflater
        val bottomSheet = layoutInflater.inflate(R.layout.maps_geometry_picker, null)
        this.bottomSheet = bottomSheet
        radioGroupPicker = bottomSheet.findViewById(R.id.radio_group_geometry_picker)
        val cleanBtn = bottomSheet.findViewById<ImageButton>(R.id.geometry_cancel_scope_btn)

        val iconDrawables =
            listOf(R.drawable.ic_maps_point, R.drawable.ic_maps_line, R.drawable.ic_maps_polygon)
        // Checking a button restyles it and sets the type. The click listeners below also fire
        // when the already checked button is tapped again, which produces no checked change, so
        // that tap still confirms the choice and closes the sheet.
        radioGroupPicker.setOnCheckedChangeListener { _, checkedId ->
            onGeometryTypeChecked(iconDrawables, radioGroupPicker, checkedId)
        }

        // Every child of the radio group gets the same click handler, which expects RadioButton
        // children.
        radioGroupPicker.children.forEach { view ->
            view.setOnClickListener { view ->
                onGeometryTypeClicked(view)
            }
        }
        cleanBtn.setOnClickListener {
            onGeometryPickerCancel(it)
        }

        dialog.setContentView(bottomSheet)
        // With cancel disabled, the back key and outside taps do not close the sheet; only a type
        // choice or the cancel button does.
        dialog.setCancelable(false)
        dialog.show()
    }

    /**
     * Acts only on the button whose id is already recorded, so it confirms a repeated choice: it
     * stores the text as the type, closes the picker and shows the add button at full opacity. It
     * looks the add button up again rather than using the field.
     */
    private fun onRadioButtonSelected(radioButton: RadioButton) {
        if (radioButton.id == selectedRadioId) {
            val addGeometryButton = requireView().findViewById<ImageButton>(R.id.add_geometry_button)
            selectedGeometryType = radioButton.text.toString()
            dialog.dismiss()
            addGeometryButton.isEnabled = true
            addGeometryButton.isClickable = true
            addGeometryButton.visibility = View.VISIBLE
            addGeometryButton.alpha = 1f
        }
    }

    /**
     * Closing the picker keeps any type chosen earlier: with a type set, the add button and
     * caption stay visible; with none, the start button comes back.
     */
    private fun onGeometryPickerCancel(it: View) {
        dialog.dismiss()
        if (selectedGeometryType != "") {
            addGeometryButton?.isEnabled = true
            addGeometryButton?.isClickable = true
            addGeometryButton?.visibility = View.VISIBLE
            startGeometryButton.visibility = View.GONE
            startGeometryTxtView.visibility = View.VISIBLE
        } else {
            startGeometryButton.visibility = View.VISIBLE
            startGeometryTxtView.visibility = View.GONE
        }
    }

    private fun onGeometryTypeClicked(view: View)
    {
        // The cast throws if a non-RadioButton child is clicked.
        val radioButton = view as RadioButton
        onRadioButtonSelected(radioButton)
    }

    /**
     * Moves the check mark from the previous button to the new one, records the type, closes the
     * picker and enables the add button. Icons are picked by child index, so iconDrawables must
     * list one icon per radio button in the group's child order.
     */
    private fun onGeometryTypeChecked(
        iconDrawables: List<Int>,
        radioGroupPicker: RadioGroup,
        checkedId: Int
    ) {
        // Skipped for the first choice, when no earlier button exists; otherwise the earlier
        // button gets back only its type icon. Example: checking child 2 after child 0 resets
        // child 0 to iconDrawables[0] and gives child 2 iconDrawables[2] on the left and the check
        // mark on the right.
        if (selectedRadioId != 0) {
            val previouslySelectedRadioButton =
                bottomSheet.findViewById<RadioButton>(selectedRadioId)
            val index = radioGroupPicker.indexOfChild(previouslySelectedRadioButton)
            previouslySelectedRadioButton.setCompoundDrawablesWithIntrinsicBounds(
                iconDrawables[index],
                0,
                0,
                0
            )
        }

        // Recorded before the lookups below so onRadioButtonSelected sees the new id if the click
        // listener runs afterwards.
        selectedRadioId = checkedId

        val selectedRadioButton = bottomSheet.findViewById<View>(checkedId) as RadioButton
        val iconIndex = radioGroupPicker.indexOfChild(selectedRadioButton)
        val checkMarkIcon = R.drawable.ic_camera_scope_check_mark
        // The cast assumes the button text is a plain String; styled text would make it throw.
        selectedGeometryType = selectedRadioButton.text as String
        selectedRadioButton.setCompoundDrawablesWithIntrinsicBounds(
            iconDrawables[iconIndex], 0,
            checkMarkIcon, 0
        )
        dialog.dismiss()
        addGeometryButton?.isEnabled = true
        addGeometryButton?.isClickable = true
        addGeometryButton?.visibility = View.VISIBLE
    }

    /**
     * Runs once the map exists: stores it, centers on the device if permission is already set,
     * turns off the map's own compass, toolbar and my-location button, and attaches the click
     * listeners for the drawn shapes.
     */
    private val mapReadyCallback = OnMapReadyCallback { googleMap ->
        this.googleMap = googleMap
        getDeviceLocation()
        this.googleMap.uiSettings.setCompassEnabled(false)
        this.googleMap.uiSettings.setMapToolbarEnabled(false)
        this.googleMap.uiSettings.setMyLocationButtonEnabled(false)
        this.googleMap.mapType = GoogleMap.MAP_TYPE_HYBRID

        // These lookups use !!, so the callback throws if the fragment's view is gone when the map
        // becomes ready; it also fills the start button and caption fields here.
        val saveGeometryText = view?.findViewById<TextView>(R.id.save_geometry_txt_view)!!
        val addGeometryButton = view?.findViewById<ImageButton>(R.id.add_geometry_button)!!
        startGeometryButton = view?.findViewById<Button>(R.id.start_geometry_button)!!
        startGeometryTxtView =
            view?.findViewById<TextView>(R.id.start_geometry_text_view)!!
        val closePolygonButton = view?.findViewById<ImageButton>(R.id.close_polygon_button)!!

        // The marker listener's return value tells the map whether the click was consumed;
        // onMarkerClicked always returns false, so the map's default marker behavior also runs.
        googleMap.setOnPolygonClickListener { polygonEvent ->
            onPolygonClickShowDialog(saveGeometryText, addGeometryButton, closePolygonButton, polygonEvent)
        }
        googleMap.setOnPolylineClickListener { lineEvent ->
            onPolylineClick(saveGeometryText, addGeometryButton, closePolygonButton, lineEvent)
        }
        googleMap.setOnMarkerClickListener { markerClick ->
            onMarkerClicked(saveGeometryText, addGeometryButton, closePolygonButton, markerClick)
        }
    }

    /**
     * Undoes the last vertex: removes the last marker and, if any, the last segment, disables
     * saving once no segment is left, and dims the close button. Example: 3 markers and 2 segments
     * become 2 and 1, with saving untouched. When no marker remains, the start button returns and
     * add is hidden.
     */
    private fun confirmPolygonDelete(saveGeometryText: TextView, addGeometryButton: ImageButton,
                                     closePolygonButton: ImageButton, di: DialogInterface, i: Int) {
        if (markers.isNotEmpty()) {
            markers.last().remove()
            markers.removeAt(markers.size - 1)
            if (polylines.isNotEmpty()) {
                polylines.last().remove()
                polylines.removeAt(polylines.size - 1)
            }
            if (polylines.size < 1) {
                saveGeometryText.isEnabled = false
                saveGeometryText.isClickable = false
                saveGeometryText.setTextColor(
                    ContextCompat.getColor(
                        requireView().context,
                        R.color.clean_filter_no_filter_selected
                    )
                )
            }
            startGeometryButton.visibility = View.GONE
            startGeometryTxtView.visibility = View.VISIBLE
            addGeometryButton.isEnabled = true
            addGeometryButton.isClickable = true
            addGeometryButton.visibility = View.VISIBLE
            addGeometryButton.setImageResource(R.drawable.ic_add_sign_white)
            closePolygonButton.isEnabled = false
            closePolygonButton.isClickable = false
            closePolygonButton.alpha = 0.4f
            addGeometryButton.alpha = 1f
            if (markers.isEmpty()) {
                startGeometryButton.visibility = View.VISIBLE
                startGeometryTxtView.visibility = View.GONE
                addGeometryButton.visibility = View.GONE
            }
        }
    }

    /**
     * Closes the manage dialog and asks for confirmation; only the positive button removes the
     * last vertex, through confirmPolygonDelete.
     */
    private fun onPolygonChangeClick(manageDialog: AlertDialog, builder: AlertDialog.Builder, saveGeometryText: TextView,
                                     addGeometryButton: ImageButton, closePolygonButton: ImageButton, view: View) {
        manageDialog.dismiss()
        val builderWarning = AlertDialog.Builder(requireActivity(), R.style.dialog)
        builderWarning.setTitle("Apagar Geometria")
        builderWarning.setMessage("Ainda não gravou esta geometria. " +
                "Se decidir apagá-la sem a gravar primeiro, " +
                "irá perder toda a informação feita até ao momento " +
                "\n\nTem a certeza que deseja continuar?")
        // The dialog can be dismissed by tapping outside, which removes nothing.
        builderWarning.setCancelable(true)
            .setPositiveButton("Sim, continuar") { dialogInterface, i ->
                confirmPolygonDelete(saveGeometryText, addGeometryButton, closePolygonButton, dialogInterface, i)
            }
            .setNegativeButton("Não, desistir") { dialogInterface, i ->
                ignoreDeleteWarningClick(dialogInterface, i)
            }
        builderWarning.show()
    }

    /**
     * Removes only the last marker and its segment, like the other undo handlers, but leaves the
     * close button's state alone and hides it entirely once no marker remains.
     */
    private fun confirmDeleteAll(saveGeometryText: TextView, addGeometryButton: ImageButton,
                                 closePolygonButton: ImageButton, di: DialogInterface, i: Int) {
        if (markers.isNotEmpty()) {
            markers.last().remove()
            markers.removeAt(markers.size - 1)
            if (polylines.isNotEmpty()) {
                polylines.last().remove()
                polylines.removeAt(polylines.size - 1)
            }
            if (polylines.size < 1) {
                saveGeometryText.isEnabled = false
                saveGeometryText.isClickable = false
                saveGeometryText.setTextColor(
                    ContextCompat.getColor(
                        requireView().context,
                        R.color.clean_filter_no_filter_selected
                    )
                )
            }
            startGeometryButton.visibility = View.GONE
            startGeometryTxtView.visibility = View.VISIBLE
            addGeometryButton.isEnabled = true
            addGeometryButton.isClickable = true
            addGeometryButton.visibility = View.VISIBLE
            addGeometryButton.setImageResource(R.drawable.ic_add_sign_white)
            addGeometryButton.alpha = 1f
            if (markers.isEmpty()) {
                startGeometryButton.visibility = View.VISIBLE
                startGeometryTxtView.visibility = View.GONE
                addGeometryButton.visibility = View.GONE
                closePolygonButton.visibility = View.GONE
            }
        }
    }

    /**
     * Only the newest segment opens the manage dialog, and only in line or polygon mode. Delete
     * clears the whole shape at once; edit, which gets a listener only while polygonClosed is
     * false, asks before removing just the last vertex.
     */
    private fun onPolylineClick(saveGeometryText: TextView, addGeometryButton: ImageButton,
                                closePolygonButton: ImageButton, polyline: Polyline) {
        if (selectedGeometryType == getString(R.string.maps_line_geometry_text)) {
            // Clicks on any segment other than the newest return without a dialog.
            if (polyline != polylines.last()) return
            val builder = AlertDialog.Builder(requireActivity())
            val view = layoutInflater.inflate(R.layout.dialog_manage_geometry, null)
            builder.setView(view)
            val dialog = builder.create()
            val window = dialog.window
            window?.setBackgroundDrawable(requireContext().getDrawable(R.drawable.dialog_config))
            val editButton = view.findViewById<Button>(R.id.button_change)
            val deleteButton = view.findViewById<Button>(R.id.button_delete)
            val infoText = view.findViewById<TextView>(R.id.txt_title)
            editButton.visibility = View.VISIBLE
            infoText.text = selectedGeometryType

            deleteButton.setOnClickListener {
                deleteLineGeometryOnClick(saveGeometryText, addGeometryButton, closePolygonButton, dialog, it)
            }

            // For a line polygonClosed is normally false, so the edit button works there.
            if (!polygonClosed) {
                editButton.setOnClickListener {
                    onLineChangeClick(dialog, builder, saveGeometryText, addGeometryButton, closePolygonButton, it)
                }
            }

            dialog.show()
        } else if (selectedGeometryType == getString(R.string.maps_polygon_geometry_text)) {
            // The polygon branch mirrors the line branch but routes delete and edit through the
            // polygon handlers, which also remove the filled polygon.
            if (polyline != polylines.last()) return
            val builder = AlertDialog.Builder(requireActivity())
            val view = layoutInflater.inflate(R.layout.dialog_manage_geometry, null)
            builder.setView(view)
            val dialog = builder.create()
            val window = dialog.window
            window?.setBackgroundDrawable(requireContext().getDrawable(R.drawable.dialog_config))
            val editButton = view.findViewById<Button>(R.id.button_change)
            val deleteButton = view.findViewById<Button>(R.id.button_delete)
            val infoText = view.findViewById<TextView>(R.id.txt_title)
            editButton.visibility = View.VISIBLE
            infoText.text = selectedGeometryType

            deleteButton.setOnClickListener {
                deletePolygonGeometry(saveGeometryText, addGeometryButton, closePolygonButton, dialog, it)
            }
            if (!polygonClosed) {
                editButton.setOnClickListener {
                    onPolygonChangeClick(dialog, builder, saveGeometryText, addGeometryButton,
                        closePolygonButton, it)
                }
            }

            dialog.show()
        }
    }

    /**
     * Left empty because AlertDialog buttons dismiss their dialog on their own; declining needs no
     * other action.
     */
    private fun ignorePolygonCancel(dialogInterface: DialogInterface, i: Int) {

    }

    /**
     * Reached from the edit button of the marker dialog for an open polygon; the manage dialog
     * closes first, and on confirmation deletePolygonGeometryWarned removes the last vertex.
     */
    private fun showPolygonDeleteWarning(manageDialog: AlertDialog, builder: AlertDialog.Builder,
                                         saveGeometryText: TextView, addGeometryButton: ImageButton,
                                         closePolygonButton: ImageButton, view: View) {
        manageDialog.dismiss()
        val builderWarning = AlertDialog.Builder(requireActivity(), R.style.dialog)
        builderWarning.setTitle("Apagar Geometria")
        builderWarning.setMessage("Ainda não gravou esta geometria. " +
                "Se decidir apagá-la sem a gravar primeiro, " +
                "irá perder toda a informação feita até ao momento " +
                "\n\nTem a certeza que deseja continuar?")
        builderWarning.setCancelable(true)
            .setPositiveButton("Sim, continuar") { dialogInterface, i ->
                deletePolygonGeometryWarned(saveGeometryText, addGeometryButton, closePolygonButton, dialogInterface, i)
            }
            .setNegativeButton("Não, desistir") { dialogInterface, i ->
                ignorePolygonCancel(dialogInterface, i)
            }
        builderWarning.show()
    }

    /**
     * Same undo as confirmPolygonDelete: drops the last marker and segment, disables saving when
     * no segment is left, dims the close button, and returns to the start button when no marker
     * remains.
     */
    private fun deletePolygonGeometryWarned(saveGeometryText: TextView, addGeometryButton: ImageButton,
                                            closePolygonButton: ImageButton, di: DialogInterface, i: Int) {
        if (markers.isNotEmpty()) {
            markers.last().remove()
            markers.removeAt(markers.size - 1)
            if (polylines.isNotEmpty()) {
                polylines.last().remove()
                polylines.removeAt(polylines.size - 1)
            }
            if (polylines.size < 1) {
                saveGeometryText.isEnabled = false
                saveGeometryText.isClickable = false
                saveGeometryText.setTextColor(
                    ContextCompat.getColor(
                        requireView().context,
                        R.color.clean_filter_no_filter_selected
                    )
                )
            }
            startGeometryButton.visibility = View.GONE
            startGeometryTxtView.visibility = View.VISIBLE
            addGeometryButton.isEnabled = true
            addGeometryButton.isClickable = true
            addGeometryButton.visibility = View.VISIBLE
            addGeometryButton.setImageResource(R.drawable.ic_add_sign_white)
            closePolygonButton.isEnabled = false
            closePolygonButton.isClickable = false
            closePolygonButton.alpha = 0.4f
            addGeometryButton.alpha = 1f
            if (markers.isEmpty()) {
                startGeometryButton.visibility = View.VISIBLE
                startGeometryTxtView.visibility = View.GONE
                addGeometryButton.visibility = View.GONE
            }
        }
    }

    /**
     * Clears the whole line: every marker and segment leaves the map and the lists, saving is
     * disabled, and the screen ends with the start button shown and add and close hidden.
     * selectedGeometryType is kept, and the manage dialog closes last.
     */
    private fun deleteLineGeometryOnClick(saveGeometryText: TextView, addGeometryButton: ImageButton,
                                          closePolygonButton: ImageButton, manageDialog: AlertDialog, view: View) {
        if (markers.isNotEmpty()) {
            for (marker in markers) marker.remove()
            markers.clear()
        }
        if (polylines.isNotEmpty()) {
            for (polyline in polylines) polyline.remove()
            polylines.clear()
        }
        if (polylines.size < 1) {
            saveGeometryText.isEnabled = false
            saveGeometryText.isClickable = false
            saveGeometryText.setTextColor(
                ContextCompat.getColor(
                    requireView().context,
                    R.color.clean_filter_no_filter_selected
                )
            )
        }
        startGeometryButton.visibility = View.GONE
        startGeometryTxtView.visibility = View.VISIBLE
        addGeometryButton.isEnabled = true
        addGeometryButton.isClickable = true
        addGeometryButton.visibility = View.VISIBLE
        addGeometryButton.setImageResource(R.drawable.ic_add_sign_white)
        addGeometryButton.alpha = 1f
        startGeometryButton.visibility = View.VISIBLE
        startGeometryTxtView.visibility = View.GONE
        addGeometryButton.visibility = View.GONE
        closePolygonButton.visibility = View.GONE
        manageDialog.dismiss()
    }

    /**
     * Undo for a line, reached after the marker dialog's warning; it removes the last marker and
     * segment and hides add and close only once no marker remains. Example: 2 markers and 1
     * segment become 1 marker and none, and saving is disabled.
     */
    private fun deleteLineGeometry(saveGeometryText: TextView, addGeometryButton: ImageButton,
                                   closePolygonButton: ImageButton, di: DialogInterface, i: Int) {
        if (markers.isNotEmpty()) {
            markers.last().remove()
            markers.removeAt(markers.size - 1)
            if (polylines.isNotEmpty()) {
                polylines.last().remove()
                polylines.removeAt(polylines.size - 1)
            }
            if (polylines.size < 1) {
                saveGeometryText.isEnabled = false
                saveGeometryText.isClickable = false
                saveGeometryText.setTextColor(
                    ContextCompat.getColor(
                        requireView().context,
                        R.color.clean_filter_no_filter_selected
                    )
                )
            }
            startGeometryButton.visibility = View.GONE
            startGeometryTxtView.visibility = View.VISIBLE
            addGeometryButton.isEnabled = true
            addGeometryButton.isClickable = true
            addGeometryButton.visibility = View.VISIBLE
            addGeometryButton.setImageResource(R.drawable.ic_add_sign_white)
            addGeometryButton.alpha = 1f
            if (markers.isEmpty()) {
                startGeometryButton.visibility = View.VISIBLE
                startGeometryTxtView.visibility = View.GONE
                addGeometryButton.visibility = View.GONE
                closePolygonButton.visibility = View.GONE
            }
        }
    }

    /**
     * Left empty; the negative button dismisses the warning by itself.
     */
    private fun ignoreDeleteClick(dialogInterface: DialogInterface, i: Int) {

    }

    /**
     * Reached from the edit button of a line marker's dialog; the manage dialog closes before the
     * warning appears.
     */
    private fun showLineDeleteWarning(manageDialog: AlertDialog, builder: AlertDialog.Builder,
                                      saveGeometryText: TextView, addGeometryButton: ImageButton,
                                      closePolygonButton: ImageButton, view: View) {
        manageDialog.dismiss()
        val builderWarning = AlertDialog.Builder(requireActivity(), R.style.dialog)
        builderWarning.setTitle("Apagar Geometria")
        builderWarning.setMessage("Ainda não gravou esta geometria. " +
                "Se decidir apagá-la sem a gravar primeiro, " +
                "irá perder toda a informação feita até ao momento " +
                "\n\nTem a certeza que deseja continuar?")
        builderWarning.setCancelable(true)
            .setPositiveButton("Sim, continuar") { dialogInterface, i ->
                deleteLineGeometry(saveGeometryText, addGeometryButton, closePolygonButton, dialogInterface, i)
            }
            .setNegativeButton("Não, desistir") { dialogInterface, i ->
                ignoreDeleteClick(dialogInterface, i)
            }
        builderWarning.show()
    }

    /**
     * Reached from the edit button of the newest line segment's dialog; confirming runs
     * confirmDeleteAll, which removes just the last vertex.
     */
    private fun onLineChangeClick(
        manageDialog: AlertDialog,
        builder: AlertDialog.Builder,
        saveGeometryText: TextView,
        addGeometryButton: ImageButton,
        closePolygonButton: ImageButton,
        view: View
    ) {
        manageDialog.dismiss()
        val builderWarning = AlertDialog.Builder(requireActivity(), R.style.dialog)
        builderWarning.setTitle("Apagar Geometria")
        builderWarning.setMessage(
            "Ainda não gravou esta geometria. " + "Se decidir apagá-la sem a gravar primeiro, " + "irá perder toda a informação feita até ao momento " + "\n\nTem a certeza que deseja continuar?"
        )
        builderWarning.setCancelable(true).setPositiveButton("Sim, continuar") { dialogInterface, i ->
            confirmDeleteAll(
                saveGeometryText,
                addGeometryButton,
                closePolygonButton,
                dialogInterface,
                i
            )
        }.setNegativeButton("Não, desistir") { dialogInterface, i ->
            ignoreDeleteWarningClick(dialogInterface, i)
        }
        builderWarning.show()
    }

    /**
     * Left empty; shared by the two warnings above as the decline action, which only dismisses.
     */
    private fun ignoreDeleteWarningClick(dialogInterface: DialogInterface, i: Int) {

    }

    /**
     * Opens a manage dialog by type and returns false on every path. Point: delete only, behind a
     * warning. Line: only the newest marker; delete clears everything, edit undoes the last vertex
     * behind a warning. Polygon: like line but only while open.
     */
    private fun onMarkerClicked(saveGeometryText: TextView, addGeometryButton: ImageButton,
                                closePolygonButton: ImageButton, marker: Marker): Boolean {
        if (selectedGeometryType == getString(R.string.maps_point_geometry_text)) {
            val builder = AlertDialog.Builder(requireActivity())
            val view = layoutInflater.inflate(R.layout.dialog_manage_geometry, null)
            builder.setView(view)
            val dialog = builder.create()
            val window = dialog.window
            window?.setBackgroundDrawable(requireContext().getDrawable(R.drawable.dialog_config))
            val editButton = view.findViewById<Button>(R.id.button_change)
            val deleteButton = view.findViewById<Button>(R.id.button_delete)
            val infoText = view.findViewById<TextView>(R.id.txt_title)
            // A point has nothing to edit, so only delete is offered.
            editButton.visibility = View.GONE
            infoText.text = selectedGeometryType

            // The manage dialog stays open behind the warning; it is dismissed only if the
            // deletion is confirmed.
            deleteButton.setOnClickListener {
                showDeleteGeometryWarning(builder, dialog,
                    saveGeometryText, addGeometryButton, it)
            }

            dialog.show()
        } else if (selectedGeometryType == getString(R.string.maps_line_geometry_text)) {
            // Line markers after the first use a transparent image, but they still get clicks;
            // only the newest one opens a dialog.
            if (marker != markers.last()) return false
            val builder = AlertDialog.Builder(requireActivity())
            val view = layoutInflater.inflate(R.layout.dialog_manage_geometry, null)
            builder.setView(view)
            val dialog = builder.create()
            val window = dialog.window
            window?.setBackgroundDrawable(requireContext().getDrawable(R.drawable.dialog_config))
            val editButton = view.findViewById<Button>(R.id.button_change)
            val deleteButton = view.findViewById<Button>(R.id.button_delete)
            val infoText = view.findViewById<TextView>(R.id.txt_title)
            editButton.visibility = View.VISIBLE
            infoText.text = selectedGeometryType

            deleteButton.setOnClickListener {
                deleteLineGeometryConfirmed(saveGeometryText, addGeometryButton, closePolygonButton, dialog, it)
            }
            if (!polygonClosed) {
                editButton.setOnClickListener {
                    showLineDeleteWarning(dialog, builder, saveGeometryText, addGeometryButton, closePolygonButton, it)
                }
            }
            dialog.show()
        } else if (selectedGeometryType == getString(R.string.maps_polygon_geometry_text)) {
            // Once the polygon is closed its markers open nothing, and the polygon's own click
            // listener offers deletion instead.
            if (!polygonClosed)
            {
                if (marker != markers.last()) return false
                val builder = AlertDialog.Builder(requireActivity())
                val view = layoutInflater.inflate(R.layout.dialog_manage_geometry, null)
                builder.setView(view)
                val dialog = builder.create()
                val window = dialog.window
                window?.setBackgroundDrawable(requireContext().getDrawable(R.drawable.dialog_config))
                val editButton = view.findViewById<Button>(R.id.button_change)
                val deleteButton = view.findViewById<Button>(R.id.button_delete)
                val infoText = view.findViewById<TextView>(R.id.txt_title)
                editButton.visibility = View.VISIBLE
                infoText.text = selectedGeometryType

                deleteButton.setOnClickListener {
                    deletePolygonGeometry(saveGeometryText, addGeometryButton, closePolygonButton, dialog, it)
                }
                if (!polygonClosed) {
                    editButton.setOnClickListener {
                        showPolygonDeleteWarning(dialog, builder, saveGeometryText, addGeometryButton, closePolygonButton, it)
                    }
                }
                dialog.show()
            } else {
                return false
            }
        }
        return false
    }

    /**
     * Clears the whole polygon drawing: markers, segments and, if one was ever built, the filled
     * polygon, resetting polygonClosed so new vertices can be added. Called from the delete button
     * of both the segment and marker dialogs in polygon mode; the manage dialog closes last.
     */
    private fun deletePolygonGeometry(saveGeometryText: TextView, addGeometryButton: ImageButton,
                                      closePolygonButton: ImageButton, manageDialog: AlertDialog, view: View,
    ) {
        if (markers.isNotEmpty()) {
            for (marker in markers) marker.remove()
            markers.clear()
        }
        if (polylines.isNotEmpty()) {
            for (polyline in polylines)
                polyline.remove()
            polylines.clear()
        }
        // Because isInitialized stays true after the first polygon, this also runs while a later
        // polygon is still open.
        if (this::polygon.isInitialized) {
            polygon.remove()
            polygonClosed = false
            if (polylines.isNotEmpty()) {
                for (polyline in polylines) {
                    polyline.remove()
                }
                polylines.clear()
            }
        }
        // The lists are empty by this point, so saving is always disabled here.
        if (polylines.size < 1) {
            saveGeometryText.isEnabled = false
            saveGeometryText.isClickable = false
            saveGeometryText.setTextColor(
                ContextCompat.getColor(
                    requireView().context,
                    R.color.clean_filter_no_filter_selected
                )
            )
        }
        startGeometryButton.visibility = View.GONE
        startGeometryTxtView.visibility = View.VISIBLE
        addGeometryButton.isEnabled = true
        addGeometryButton.isClickable = true
        addGeometryButton.visibility = View.VISIBLE
        addGeometryButton.setImageResource(R.drawable.ic_add_sign_white)
        addGeometryButton.alpha = 1f
        startGeometryButton.visibility = View.VISIBLE
        startGeometryTxtView.visibility = View.GONE
        addGeometryButton.visibility = View.GONE
        closePolygonButton.visibility = View.GONE
        manageDialog.dismiss()
    }

    /**
     * Reached from the delete button of a line marker's dialog; clears every marker and segment at
     * once, with the same final controls as deleteLineGeometryOnClick.
     */
    private fun deleteLineGeometryConfirmed(saveGeometryText: TextView, addGeometryButton: ImageButton,
                                            closePolygonButton: ImageButton, manageDialog: AlertDialog, view: View) {
        if (markers.isNotEmpty()) {
            for (marker in markers) marker.remove()
            markers.clear()
        }
        if (polylines.isNotEmpty()) {
            for (polyline in polylines) polyline.remove()
            polylines.clear()
        }
        if (polylines.size < 1) {
            saveGeometryText.isEnabled = false
            saveGeometryText.isClickable = false
            saveGeometryText.setTextColor(
                ContextCompat.getColor(
                    requireView().context,
                    R.color.clean_filter_no_filter_selected
                )
            )
        }
        startGeometryButton.visibility = View.GONE
        startGeometryTxtView.visibility = View.VISIBLE
        addGeometryButton.isEnabled = true
        addGeometryButton.isClickable = true
        addGeometryButton.visibility = View.VISIBLE
        addGeometryButton.setImageResource(R.drawable.ic_add_sign_white)
        addGeometryButton.alpha = 1f
        startGeometryButton.visibility = View.VISIBLE
        startGeometryTxtView.visibility = View.GONE
        addGeometryButton.visibility = View.GONE
        closePolygonButton.visibility = View.GONE
        manageDialog.dismiss()
    }

    /**
     * Point-mode delete confirmation. The manage dialog stays open behind it, so declining returns
     * to that dialog, and confirming closes it inside deleteGeometryAndReset.
     */
    private fun showDeleteGeometryWarning(builder: AlertDialog.Builder, manageDialog: AlertDialog, saveGeometryText: TextView,
                                          addGeometryButton: ImageButton, view: View)
    {
        val builderWarning = AlertDialog.Builder(requireActivity(), R.style.dialog)
        builderWarning.setTitle("Apagar Geometria")
        builderWarning.setMessage("Ainda não gravou esta geometria. " +
                "Se decidir apagá-la sem a gravar primeiro, " +
                "irá perder toda a informação feita até ao momento " +
                "\n\nTem a certeza que deseja continuar?")
        builderWarning.setCancelable(true)
            .setPositiveButton("Sim, continuar") { dialogInterface, i ->
                deleteGeometryAndReset(manageDialog, saveGeometryText, addGeometryButton, dialogInterface, i)
            }
            .setNegativeButton("Não, desistir") { dialogInterface, i ->
                ignoreWarningClick(dialogInterface, i)
            }
        builderWarning.show()
    }
    
    /**
     * Closes the manage dialog and removes the last marker. With none left, saving is disabled and
     * the start button returns; otherwise the add button stays hidden. Example: a point geometry
     * holds one marker, so one confirmed delete empties the list and shows the start button.
     */
    private fun deleteGeometryAndReset(
        manageDialog: AlertDialog,
        saveGeometryText: TextView, 
        addGeometryButton: ImageButton, 
        dialogInterface: DialogInterface, 
        i: Int
    ) {
        manageDialog.dismiss()
        if (markers.isNotEmpty()) {
            markers.last().remove()
            markers.removeAt(markers.size - 1)
            if (markers.isEmpty()) {
                saveGeometryText.isEnabled = false
                saveGeometryText.isClickable = false
                saveGeometryText.setTextColor(
                    ContextCompat.getColor(
                        requireView().context,
                        R.color.clean_filter_no_filter_selected
                    )
                )
                startGeometryButton.visibility = View.VISIBLE
                startGeometryTxtView.visibility = View.GONE
                addGeometryButton.isEnabled = true
                addGeometryButton.visibility = View.GONE
                addGeometryButton.isClickable = true
                addGeometryButton.setImageResource(R.drawable.ic_add_sign_white)
                addGeometryButton.alpha = 1f
            } else {
                addGeometryButton.isEnabled = true
                addGeometryButton.visibility = View.GONE
                addGeometryButton.isClickable = true
                addGeometryButton.setImageResource(R.drawable.ic_add_sign_white)
                addGeometryButton.alpha = 1f
            }
        }
    }

    /**
     * Left empty; declining only dismisses the warning.
     */
    private fun ignoreWarningClick(dialogInterface: DialogInterface, i: Int) {

    }

    /**
     * Tapping the filled polygon offers only delete: edit is hidden and delete's start margin is
     * set to 0 to fill the freed space. Delete runs onPointGeometryDeleteClicked without a
     * warning.
     */
    private fun onPolygonClickShowDialog(
        saveGeometryText: TextView,
        addGeometryButton: ImageButton,
        closePolygonButton: ImageButton,
        it: Polygon
    ) {
        val builder = AlertDialog.Builder(requireActivity())
        val view = layoutInflater.inflate(R.layout.dialog_manage_geometry, null)
        builder.setView(view)
        val dialog = builder.create()
        val window = dialog.window
        window?.setBackgroundDrawable(requireContext().getDrawable(R.drawable.dialog_background))
        val editButton = view.findViewById<Button>(R.id.button_change)
        val deleteButton = view.findViewById<Button>(R.id.button_delete)
        val infoText = view.findViewById<TextView>(R.id.txt_title)
        editButton.visibility = View.GONE
        // The cast assumes the delete button sits in a LinearLayout; other parent layout params
        // would make it throw.
        val params = deleteButton.layoutParams as LinearLayout.LayoutParams
        params.marginStart = 0
        deleteButton.layoutParams = params
        infoText.text = selectedGeometryType

        deleteButton.setOnClickListener {
            onPointGeometryDeleteClicked(saveGeometryText, addGeometryButton, closePolygonButton, it)
        }

        dialog.show()

    }

    /**
     * Removes every marker and, when a polygon has been built at some point, the polygon and all
     * segments, resetting polygonClosed. Saving is disabled once no segment remains, and the
     * screen returns to the start button with add and close hidden.
     */
    private fun onPointGeometryDeleteClicked(saveGeometryText: TextView, addGeometryButton: ImageButton,
                                             closePolygonButton: ImageButton, view: View) {
        if (markers.isNotEmpty()) {
            for (marker in markers) marker.remove()
            markers.clear()
        }
        if (this::polygon.isInitialized) {
            polygon.remove()
            polygonClosed = false
            if (polylines.isNotEmpty()) {
                for (polyline in polylines) polyline.remove()
                polylines.clear()
            }
        }
        if (polylines.size < 1) {
            saveGeometryText.isEnabled = false
            saveGeometryText.isClickable = false
            saveGeometryText.setTextColor(
                ContextCompat.getColor(
                    requireView().context,
                    R.color.clean_filter_no_filter_selected
                )
            )
        }
        startGeometryButton.visibility = View.GONE
        startGeometryTxtView.visibility = View.VISIBLE
        addGeometryButton.isEnabled = true
        addGeometryButton.isClickable = true
        addGeometryButton.visibility = View.VISIBLE
        addGeometryButton.setImageResource(R.drawable.ic_add_sign_white)
        addGeometryButton.alpha = 1f
        startGeometryButton.visibility = View.VISIBLE
        startGeometryTxtView.visibility = View.GONE
        addGeometryButton.visibility = View.GONE
        closePolygonButton.visibility = View.GONE
    }

    private fun ignoreDialogClick(dialogInterface: DialogInterface, i: Int) {

    }

    /**
     * Reads the cached last location once, only if permission is recorded. On success with a
     * location it centers the camera at DEFAULT_ZOOM and refreshes the location UI; a successful
     * task with a null location changes nothing; a failed task falls back to DEFAULT_LOCATION.
     */
    private fun getDeviceLocation() {
        try {
            if (locationPermissionGranted) {
                // lastLocation returns the provider's cached location without waiting for a new
                // one, and it can be null, for example right after location services were turned
                // on.
                val locationResult = fusedLocationClient.lastLocation
                locationResult.addOnCompleteListener { task ->
                    if (task.isSuccessful) {
                        // Set the map's camera position to the current location of the device.
                        lastKnownLocation = task.result as Location?
                        lastKnownLocation?.let {
                            googleMap.moveCamera(
                                CameraUpdateFactory.newLatLngZoom(
                                    LatLng(it.latitude, it.longitude), DEFAULT_ZOOM.toFloat()
                                )
                            )
                            // Called only after a real location arrived, so the map's location dot
                            // is turned on once there is something to show.
                            updateMyLocationUi()
                        }
                    } else {
                        Log.e("DeviceLocation", "Exception: %s", task.exception)
                        googleMap.moveCamera(
                            CameraUpdateFactory.newLatLngZoom(
                                DEFAULT_LOCATION, DEFAULT_ZOOM.toFloat()))
                        // Keeps the map's own my-location button off on the fallback path as well.
                        googleMap.uiSettings.setMyLocationButtonEnabled(false)
                    }
                }
            }
        } catch (e: SecurityException) {
            // Reading location without the permission throws SecurityException; it is only logged
            // and the camera stays where it was.
            Log.e("Exception: %s", e.message, e)
        }
    }

    /**
     * Gives the location callback access to the add button; returns null until onViewCreated has
     * run.
     */
    fun getAddGeometryButton(): ImageButton? {
        return addGeometryButton
    }

    /**
     * Adds a marker at latLng and appends it to markers. Point geometries and the first vertex of
     * a line or polygon get the visible pin; later vertices get a transparent image, so only the
     * start of a shape shows a pin and the segments draw the rest.
     */
    private fun setPinValue(latLng: LatLng, s: String) {
        val bitmapMarker: BitmapDescriptor =
            if (selectedGeometryType == getString(R.string.maps_point_geometry_text)) {
                BitmapHelper.INSTANCE.createMarker(requireActivity(), R.drawable.ic_map_point_marker)
            } else if (markers.size == 0) {
                BitmapHelper.INSTANCE.createMarker(requireActivity(), R.drawable.ic_map_point_marker)
            } else {
                BitmapHelper.INSTANCE.createMarker(requireActivity(), R.drawable.transparent_image)
            }
        val markerOptions = MarkerOptions().position(latLng).icon(bitmapMarker)
            .anchor(0.5f, 0.5f)
        val marker = googleMap.addMarker(markerOptions)

        // addMarker returns a nullable Marker here; !! throws if none came back, so markers never
        // holds a null.
        markers.add(marker!!)
    }

    /**
     * If fine location is already granted, sets locationPermissionGranted, whose setter reads the
     * last location; otherwise asks for it, and the answer goes to the activity's permission
     * result with LOCATION_PERMISSION_REQUEST.
     */
    fun startLocationUpdates() {
        if (ContextCompat.checkSelfPermission(requireActivity().applicationContext, Manifest.permission.ACCESS_FINE_LOCATION)
            == PackageManager.PERMISSION_GRANTED) {
            locationPermissionGranted = true
        } else {
            ActivityCompat.requestPermissions(requireActivity(),
                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), LOCATION_PERMISSION_REQUEST)
        }
    }

    /**
     * Turns on the map's location dot when permission is recorded; otherwise turns it off and
     * forgets the last location, so onAddGeometryClick adds nothing until a new one arrives.
     */
    private fun updateMyLocationUi() {
        try {
            if (locationPermissionGranted) {
                // isMyLocationEnabled needs the location permission and throws SecurityException
                // without it, which the catch logs.
                googleMap.isMyLocationEnabled = true
            } else {
                googleMap.isMyLocationEnabled = false
                lastKnownLocation = null
            }
        } catch (e: SecurityException) {
            Log.e("Exception: %s", e.message, e)
        }
    }

    /**
     * Registers a stream of locations that enables or dims the add button by accuracy and keeps
     * one warning dialog open while accuracy is poor. Every location is stored in
     * lastKnownLocation. It registers only if the permission is already held, and calling it again
     * replaces the earlier registration.
     */
    fun requestLocationPermission() {
        // Tracks whether this registration's dialog is showing, so a run of poor readings shows it
        // once and the first good reading dismisses it once.
        var accuracyDialogShown = false
        // One warning dialog for the registration, so the one dismissed is the one shown.
        val accuracyWarning =
            AlertDialog.Builder(requireActivity(), R.style.dialog)
        accuracyWarning.setTitle("Atenção")
        accuracyWarning.setMessage("Precisão do GPS inválida, aguarde uns instantes e tente novamente")
        accuracyWarning.setCancelable(true)
        accuracyWarning.setPositiveButton("Ok") { _, _ -> }
        val accuracyDialog = accuracyWarning.create()
        // Registers for location updates; it does nothing without ACCESS_FINE_LOCATION. Results
        // arrive on the main looper, so views can be changed directly. An earlier registration is
        // replaced.
        locationCallback?.let { fusedLocationClient.removeLocationUpdates(it) }
        val locationCallback = object : LocationCallback() {
            override fun onLocationResult(locationResult: LocationResult) {
                // A result may carry several locations; each is judged in order, so the last one
                // in the batch decides the button state.
                for (location in locationResult.locations) {
                    // The accuracy checks run only while isAccuracyWarningShown returns false; the
                    // location is stored either way.
                    if (!isAccuracyWarningShown()) {
                        // an accuracy above 5 meters blocks adding new points
                        if (location.accuracy > 5f) {
                            // Example: a fix at 8 m while the add button is shown leaves it
                            // unclickable at alpha 0.4. A later fix at 3 m makes it clickable at
                            // full opacity again, unless a point geometry already has its point.
                            if (getAddGeometryButton()?.visibility != View.GONE) {
                                getAddGeometryButton()?.isClickable = false
                                getAddGeometryButton()?.setImageResource(R.drawable.ic_add_sign_white)
                                getAddGeometryButton()?.alpha = 0.4f
                            }
                            if (!accuracyDialogShown) {
                                accuracyDialog.show()
                                accuracyDialogShown = true
                            }
                        } else {
                            // Only the point type is capped at one marker; for a line or polygon a
                            // good reading enables the button at any count. Example: line type,
                            // three markers and a 2 m reading, and the button becomes clickable at
                            // full opacity.
                            if (selectedGeometryType != getString(R.string.maps_point_geometry_text) || markers.isEmpty()) {
                                getAddGeometryButton()?.isClickable = true
                                getAddGeometryButton()?.setImageResource(R.drawable.ic_add_sign_white)
                                getAddGeometryButton()?.alpha = 1f
                            }
                            if (accuracyDialogShown) {
                                accuracyDialog.dismiss()
                                accuracyDialogShown = false
                            }
                        }
                    }
                    // Stored after the checks even for a poor reading; only the dimmed,
                    // unclickable add button keeps such a reading from becoming a vertex.
                    lastKnownLocation = location
                }
            }
        }
        if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_FINE_LOCATION)
            == PackageManager.PERMISSION_GRANTED) {
            fusedLocationClient.requestLocationUpdates(locationRequest!!, locationCallback, Looper.getMainLooper())
            // Kept only when registration happens, so the next call and onDestroyView can remove
            // exactly this callback.
            this.locationCallback = locationCallback
        }
    }

    /**
     * Read by the location callback, which skips its accuracy checks while this returns true.
     */
    fun isAccuracyWarningShown(): Boolean {
        return accuracyWarningShown
    }

    /**
     * Read only through isAccuracyWarningShown; it starts false.
     */
    private var accuracyWarningShown = false

    /**
     * Adds the current location as a vertex by type. Point: one pin, then the add button is dimmed
     * and saving enabled. Line: a pin, plus a segment from the previous pin from the second tap
     * on. Polygon, while open: a segment from the last pin, then the pin, with close enabled from
     * the third tap.
     */
    private fun onAddGeometryClick(closePolygonButton: ImageButton,
                                   saveGeometryText: TextView, view: View,
                                   it: View) {
        // getDeviceLocation fills lastKnownLocation from a completion listener. Without any fix yet
        // the tap adds nothing; a later tap adds the point.
        if (lastKnownLocation == null) {
            getDeviceLocation()
        }
        // Returns quietly when no location is known yet; no marker or segment is added.
        val location = lastKnownLocation ?: return

        val currentLatLng =
            LatLng(location.latitude, location.longitude)

        val accuracyWarning =
            AlertDialog.Builder(requireActivity(), R.style.dialog)
        accuracyWarning.setTitle("Atenção")
        accuracyWarning.setMessage("Precisão do GPS inválida, aguarde uns instantes e tente novamente")
        accuracyWarning.setCancelable(true)
            .setPositiveButton("Ok") { dialog, i ->
                ignoreDialogClick(dialog, i)
            }
        accuracyWarning.create()

        // Nothing here checks markers first; dimming the add button here, and the location
        // callback keeping it unclickable while a marker exists, is what limits a point to one
        // pin.
        if (selectedGeometryType == getString(R.string.maps_point_geometry_text)) {
            closePolygonButton.visibility = View.GONE
            addGeometryButton?.isClickable = false
            addGeometryButton?.setImageResource(R.drawable.ic_add_sign_white)
            addGeometryButton?.alpha = 0.4f
            setPinValue(currentLatLng, "")
            saveGeometryText.isEnabled = true
            saveGeometryText.isClickable = true
            saveGeometryText.setTextColor(
                ContextCompat.getColor(
                    view.context,
                    R.color.white
                )
            )
        } else if (selectedGeometryType == getString(R.string.maps_line_geometry_text)) {
            closePolygonButton.visibility = View.GONE
            // Read before setPinValue, so size 1 means this tap adds the second vertex, the first
            // that makes a line saveable. Example: tap one leaves 1 marker and no segment; tap two
            // enables saving and leaves 2 markers and 1 segment.
            if (markers.size == 1) {
                saveGeometryText.isEnabled = true
                saveGeometryText.isClickable = true
                saveGeometryText.setTextColor(
                    ContextCompat.getColor(
                        view.context,
                        R.color.white
                    )
                )
            }

            setPinValue(currentLatLng, "")

            // Joins the two newest markers. Example: the third tap leaves 3 markers and adds a
            // segment from markers[1] to markers[2].
            if (markers.size >= 2) {
                val polylineOptions =
                    PolylineOptions().geodesic(true).add(
                        markers[markers.size - 2].position,
                        markers[markers.size - 1].position
                    )

                val polyline = googleMap.addPolyline(polylineOptions)
                polyline.setWidth(10f)
                polyline.setColor(
                    ContextCompat.getColor(
                        view.context,
                        R.color.map_icon_orange
                    )
                )
                polylines.add(polyline)
            }
        } else if (selectedGeometryType == getString(R.string.maps_polygon_geometry_text) &&
            !polygonClosed) {
            // Counted before this tap's pin is added. Example: taps one and two show close dimmed
            // and disabled, and tap three enables it at full opacity, since three vertices are the
            // least a polygon can close.
            if (markers.size >= 2) {
                closePolygonButton.isEnabled = true
                closePolygonButton.isClickable = true
                closePolygonButton.alpha = 1f
            } else {
                closePolygonButton.visibility = View.VISIBLE
                closePolygonButton.isEnabled = false
                closePolygonButton.alpha = 0.4f
            }

            // The segment runs from the previous pin to the new position before the pin itself is
            // added, so segment i always joins markers i and i+1.
            if (markers.size >= 1) {
                val polylineOptions =
                    PolylineOptions().geodesic(true).add(
                        markers.last().position,
                        currentLatLng
                    )
                val polyline = googleMap.addPolyline(polylineOptions)
                polyline.setWidth(10f)
                polyline.setColor(
                    ContextCompat.getColor(
                        view.context,
                        R.color.map_icon_orange
                    )
                )
                polylines.add(polyline)
            }
            setPinValue(currentLatLng, "")
        }
    }

    /**
     * Closes an open polygon once: enables saving, dims the add button, draws a closing segment,
     * repeats the first marker at the end of markers, builds a clickable filled polygon from every
     * marker position, and sets polygonClosed. markers.first() throws on an empty list;
     * onAddGeometryClick enables the close button only from the third vertex.
     */
    private fun onClosePolygonClick(saveGeometryText: TextView, view: View,
                                    closePolygonButton: ImageButton, it: View,
    ) {
        if (!polygonClosed) {
            addGeometryButton?.setImageResource(R.drawable.ic_add_sign_white)
            addGeometryButton?.alpha = 0.4f
            saveGeometryText.isEnabled = true
            saveGeometryText.isClickable = true
            saveGeometryText.setTextColor(
                ContextCompat.getColor(
                    view.context,
                    R.color.white
                )
            )
            val color = ContextCompat.getColor(requireContext(), R.color.map_icon_orange)
            // same color at half opacity
            val fillColor = (0x80 shl 24) or (color and 0xFFFFFF)
            // Create a closing polyline from the first marker to the last marker
            val closingPolyline =
                PolylineOptions().geodesic(true).add(
                    markers.first().position,
                    markers.last().position
                )
            // Unlike the other segments, the closing one keeps the default width; only its color
            // is set below.
            val closingPolylineD =
                googleMap.addPolyline(closingPolyline)

            // The first pin leaves the map, and then that same Marker object is appended, so
            // markers holds it at both ends; the polygon below and the saved coordinates both read
            // positions from this list.
            markers[0].remove()
            markers.add(markers.first())

            closingPolylineD.setColor(color)
            polylines.add(closingPolylineD)
            val polygonOptions = PolygonOptions()
            for (m in markers) {
                polygonOptions.add(m.position)
            }
            polygonOptions.fillColor(fillColor) // Set the desired fill color
            polygonOptions.strokeColor(color) // Set the desired stroke color
            // The polygon is made clickable so taps on it reach onPolygonClickShowDialog.
            polygon = googleMap.addPolygon(polygonOptions)
            polygon.setClickable(true)
            polygonClosed = true
            // The close button stays enabled but dimmed; further taps do nothing because of the
            // polygonClosed guard.
            closePolygonButton.isEnabled = true
            closePolygonButton.isClickable = true
            closePolygonButton.alpha = 0.4f
        }
    }

    /**
     * Shows the saved-geometry list over the map, disables its save text, and starts observing the
     * view model's geometries. Each call registers the same observer with viewLifecycleOwner,
     * which LiveData accepts without adding a duplicate.
     */
    private fun onShowGeometryListClick(geometryListLayout: ConstraintLayout,
                                        startGeometryButton: Button,
                                        startGeometryTxtView: TextView, view: View,
                                        it: View
    ) {
        geometryListLayout.visibility = View.VISIBLE
        startGeometryButton.visibility = View.GONE
        startGeometryTxtView.visibility = View.VISIBLE
        val saveGeometryListTextView =
            view.findViewById<TextView>(R.id.save_geometry_list_txt_view)

        saveGeometryListTextView.isEnabled = false
        saveGeometryListTextView.isClickable = false
        saveGeometryListTextView.setTextColor(
            ContextCompat.getColor(
                requireView().context,
                R.color.clean_filter_no_filter_selected
            )
        )
        // Scoped to this fragment, so it is the same view model instance that onNoteConfirmClick
        // saves through.
        val mapsViewModel = ViewModelProviders.of(this).get(
            GeometryViewModel::class.java
        )
        mapsViewModel.geometries.observe(
            viewLifecycleOwner,
            geometriesObserver
        )

    }

    /**
     * Hides the list and restores the drawing controls: with no type chosen, the start button,
     * closing any open picker; with a type chosen, the caption and the add button.
     */
    private fun onGeometryListBackClick(geometryListLayout: ConstraintLayout,
                                        startGeometryButton: Button,
                                        startGeometryTxtView: TextView, view: View,
                                        ) {
        geometryListLayout.visibility = View.GONE
        if (selectedGeometryType == "") {
            startGeometryButton.visibility = View.VISIBLE
            startGeometryTxtView.visibility = View.GONE
            addGeometryButton?.visibility = View.GONE
            if (this::dialog.isInitialized) {
                dialog.dismiss()
            }
        } else {
            startGeometryButton.visibility = View.GONE
            startGeometryTxtView.visibility = View.VISIBLE
            addGeometryButton?.visibility = View.VISIBLE
        }
    }

    /**
     * Opens the filter panel in place of the list and hides the activity's tabs and the list
     * toolbar; the count text is saved first so backing out can write it back.
     */
    private fun onFilterButtonClick(filterCountTextView: TextView, tabLayout: TabLayout?,
                                    geometryListToolbar: Toolbar, filterConstraint: ConstraintLayout,
                                    listConstraint: ConstraintLayout, it: View
    ) {
        filterTitle = filterCountTextView.text.toString()
        tabLayout?.visibility = View.GONE
        geometryListToolbar.visibility = View.GONE
        filterConstraint.visibility = View.VISIBLE
        listConstraint.visibility = View.GONE
    }

    /**
     * Keeps the count and the filter controls in step with each checkbox toggle. A checked box is
     * appended to the record; an unchecked one is only subtracted from the count. Example:
     * checking two boxes shows 2 and enables confirm and clean; unchecking both goes to 1, then 0,
     * hides the count and restores the full list.
     */
    private fun onGeoStateCheckChanged(checkboxGeoStateList: MutableList<CheckBox>,
                                       checkbox: CheckBox,
                                       filterCountTextView: TextView,
                                       confirmFilterButton: Button,
                                       cleanFilterTextView: TextView,
                                       view: View,
                                       isChecked: Boolean,
    ) {
        if (isChecked) {
            checkboxGeoStateList.add(checkbox)
            checkedFilterCount++
        } else {
            checkedFilterCount--
        }
        if (filterCountTextView.visibility == View.GONE) {
            filterCountTextView.visibility = View.VISIBLE
        }
        // The count is shown for every toggle, then hidden again below when it reaches 0.
        filterCountTextView.text = checkedFilterCount.toString()
        // the confirm button and the clean filter option are only active while a filter is checked
        if (checkedFilterCount <= 0) {
            confirmFilterButton.isEnabled = false
            filterCountTextView.visibility = View.GONE
            // Any count that went negative is clamped back to 0.
            checkedFilterCount = 0
            cleanFilterTextView.isEnabled = false
            cleanFilterTextView.setTextColor(
                ContextCompat.getColor(
                    view.context,
                    R.color.clean_filter_no_filter_selected
                )
            )
            // The adapter exists only after a non-empty list has been observed, so the full list
            // is restored only then.
            if (this::geometryAdapter.isInitialized) {
                geometryAdapter.updateGeometries(geometryList)
                view.findViewById<View>(R.id.geometry_list).visibility = View.VISIBLE
                view.findViewById<View>(R.id.geometry_empty_list).visibility = View.GONE
            }
        } else {
            confirmFilterButton.isEnabled = true
            cleanFilterTextView.isEnabled = true
            cleanFilterTextView.setTextColor(
                ContextCompat.getColor(
                    view.context,
                    R.color.white
                )
            )
        }
    }

    /**
     * Leaves the filter panel without applying it; checkbox states are not undone. With boxes
     * still checked, the count view gets back the text saved on open, and a saved "0" also hides
     * it.
     */
    private fun onFilterBackClick(saveTxt: TextView, tabLayout: TabLayout?,
                                  geometryListToolbar: Toolbar, filterConstraint: ConstraintLayout,
                                  listConstraint: ConstraintLayout, it: View
    ) {
        if (checkedFilterCount > 0) {
            if (filterTitle == "0") {
                saveTxt.visibility = View.GONE
            }
            saveTxt.text = filterTitle
        }
        tabLayout?.visibility = View.VISIBLE
        geometryListToolbar.visibility = View.VISIBLE
        filterConstraint.visibility = View.GONE
        listConstraint.visibility = View.VISIBLE
    }

    /**
     * Unchecks every box in the record, shows the full list again and empties the record; boxes
     * missing from the record stay as they are.
     */
    private fun onCleanFilterClick(cleanFilterTextView: TextView, view: View,
                                   checkboxGeoStateList: MutableList<CheckBox>,
                                   geometryListRV: RecyclerView, noGeometrySelectedLayout: ConstraintLayout, it: View
    ) {
        cleanFilterTextView.isEnabled = false
        cleanFilterTextView.setTextColor(
            ContextCompat.getColor(
                view.context,
                R.color.clean_filter_no_filter_selected
            )
        )
        // Each uncheck fires that box's change listener as well, which lowers the count and
        // updates the controls.
        for (checkbox in checkboxGeoStateList) {
            checkbox.isChecked = false
        }
        geometryListRV.visibility = View.VISIBLE
        noGeometrySelectedLayout.visibility = View.GONE
        if (this::geometryAdapter.isInitialized) {
            geometryAdapter.updateGeometries(geometryList)
        }
        checkboxGeoStateList.clear()
    }

    // Leaves the filter view, showing the toolbar and the tab layout again,
    // and lists only the geometries whose state is checked
    private fun onConfirmFilterClick(checkboxGeoStateList: MutableList<CheckBox>, tabLayout: TabLayout?,
                                     geometryListToolbar: Toolbar, filterConstraint: ConstraintLayout,
                                     listConstraint: ConstraintLayout, geometryGridLayout: GridLayout,
                                     filterCountTextView: TextView, geometryListRV: RecyclerView,
                                     noGeometrySelectedLayout: ConstraintLayout, it: View
    ) {
        // The record is rebuilt from the grid, so afterwards it holds exactly the boxes checked
        // now, and the count below is recounted to match.
        checkboxGeoStateList.clear()
        tabLayout?.visibility = View.VISIBLE
        geometryListToolbar.visibility = View.VISIBLE
        filterConstraint.visibility = View.GONE
        listConstraint.visibility = View.VISIBLE
        checkedFilterCount = 0
        for (i in 0 until geometryGridLayout.childCount) {
            var checkbox = geometryGridLayout.getChildAt(i) as CheckBox
            if (checkbox.isChecked) {
                checkedFilterCount++
                checkboxGeoStateList.add(checkbox)
            }
        }
        filterCountTextView.text = checkedFilterCount.toString()
        // Matches are appended per checked box, in grid order, and a geometry is added once for
        // every box whose text equals its state. Example: with two states checked, geometries of
        // the first checked state come first, followed by those of the second.
        if (checkboxGeoStateList.isNotEmpty()) {
            val filteredGeometryList: MutableList<Geometry> = mutableListOf()
            for (checkbox in checkboxGeoStateList) {
                if (geometryList.isNotEmpty()) {
                    val matchingName =
                        geometryList.filter { it ->
                            it.state == checkbox.text.toString()
                        }
                    filteredGeometryList.addAll(matchingName)
                }

            }

            // An empty result shows the empty view instead of the list.
            if (filteredGeometryList.size == 0) {
                geometryListRV.visibility = View.GONE
                noGeometrySelectedLayout.visibility = View.VISIBLE
            } else {
                geometryListRV.visibility = View.VISIBLE
                noGeometrySelectedLayout.visibility = View.GONE
                geometryAdapter.updateGeometries(filteredGeometryList)
            }
        } else {
            // With nothing checked the full list is shown again.
            geometryAdapter.updateGeometries(geometryList)
        }
    }

    /**
     * Swaps the title background with focus, to mark which field is active.
     */
    private fun onTitleFocusChanged(noteTitleEditText: EditText, v: View, hasFocus: Boolean) {
        if (hasFocus) {
            noteTitleEditText.background =
                ContextCompat.getDrawable(
                    requireContext(),
                    R.drawable.edit_text_note_pressed_background
                )
        } else {
            noteTitleEditText.background =
                ContextCompat.getDrawable(
                    requireContext(),
                    R.drawable.edit_text_note_non_pressed_background
                )
        }
    }

    /**
     * Same focus styling for the note field.
     */
    private fun onNoteFocusChanged(noteEditText: EditText, v: View, hasFocus: Boolean) {
        if (hasFocus) {
            noteEditText.background =
                ContextCompat.getDrawable(
                    requireContext(),
                    R.drawable.edit_text_note_pressed_background
                )
        } else {
            noteEditText.background =
                ContextCompat.getDrawable(
                    requireContext(),
                    R.drawable.edit_text_note_non_pressed_background
                )
        }
    }

    /**
     * Saves the drawn shape and resets the drawing: it copies marker positions into coordinates,
     * builds a Geometry, launches the save on a background coroutine without waiting, removes
     * every shape, clears both fields and the type, disables saving, re-observes the list, shows
     * the tabs and hides the keyboard.
     */
    private fun onNoteConfirmClick(insertGeometryNote: ConstraintLayout,
                                   geometryList: ConstraintLayout, noteTitleEditText: EditText,
                                   noteEditText: EditText, saveGeometryText: TextView, it: View
    ) {
        insertGeometryNote.visibility = View.GONE
        geometryList.visibility = View.VISIBLE

        // Taken from markers in insertion order, so a closed polygon stores its first position
        // again at the end.
        val coordinates: MutableList<Coordinates> = mutableListOf()
        for (marker in markers) {
            val latitude = marker.position.latitude
            val longitude = marker.position.longitude
            coordinates.add(Coordinates(latitude, longitude))
        }

        // Stamped with LocalDateTime.now().toString(), the ISO form that onBindViewHolder parses
        // back, with state "Por submeter" and the chosen type.
        val geometry = Geometry(
            LocalDateTime.now().toString(),
            noteTitleEditText.text.toString(),
            "Por submeter",
            noteEditText.text.toString(),
            selectedGeometryType,
            ArrayList(coordinates)
        )

        val viewModel = ViewModelProviders.of(this).get(
            GeometryViewModel::class.java)

        // A new scope is made for each save and nothing keeps or cancels it, so the save runs on
        // its own while the UI resets below without waiting for it.
        val coroutineScope = CoroutineScope(Dispatchers.IO)
        coroutineScope.launch(
            block = { SaveGeometryAction(viewModel, geometry, this@GeometryMapFragment).run() }
        )

        when (selectedGeometryType) {
            getString(R.string.maps_point_geometry_text) -> {
            }
            getString(R.string.maps_line_geometry_text) -> {

            }
            getString(R.string.maps_polygon_geometry_text) -> {

            }
        }

        if (markers.isNotEmpty()) {
            for (marker in markers) marker.remove()
            markers.clear()
        }
        if (polylines.isNotEmpty()) {
            for (polyline in polylines) polyline.remove()
            polylines.clear()
        }
        // polygonClosed goes back to false so the next polygon can take vertices.
        if (this::polygon.isInitialized) {
            polygon.remove()
            polygonClosed = false
        }
        noteTitleEditText.text.clear()
        noteEditText.text.clear()
        // Clearing the type means the next shape starts from the type picker again.
        selectedGeometryType = ""
        saveGeometryText.isEnabled = false
        saveGeometryText.isClickable = false
        saveGeometryText.setTextColor(
            ContextCompat.getColor(
                requireView().context,
                R.color.clean_filter_no_filter_selected
            )
        )
        // The add button is enabled, but its visibility is not changed here.
        addGeometryButton?.isEnabled = true
        addGeometryButton?.isClickable = true
        // Same observer and owner as in onShowGeometryListClick, so LiveData keeps a single
        // registration.
        viewModel.geometries.observe(
            viewLifecycleOwner,
            geometriesObserver
        )

        // Shows the tabs that onInsertNoteClick hid.
        val tabLayout = requireActivity().findViewById<TabLayout>(R.id.tab_layout)
        tabLayout?.visibility = View.VISIBLE

        // Hide the keyboard

        val inputMethodManager = requireActivity()
            .getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        // Uses the fragment's root window token, so the keyboard closes whichever note field has
        // focus.
        inputMethodManager.hideSoftInputFromWindow(requireView().windowToken, 0)
    }

    /**
     * Closes the note panel without saving: clears both fields, disables confirm and resets the
     * counter to "0"; the drawn shape and the chosen type are kept.
     */
    private fun onNoteCancelClick(insertGeometryNote: ConstraintLayout,
                                  noteTitleEditText: EditText, noteEditText: EditText,
                                  confirmNoteButton: Button, noteLimitCount: TextView, it: View) {
        insertGeometryNote.visibility = View.GONE
        noteTitleEditText.text?.clear()
        noteEditText.text.clear()
        confirmNoteButton.isEnabled = false
        val text = getString(R.string.note_text_length, "0")
        noteLimitCount.text = HtmlCompat.fromHtml(text, HtmlCompat.FROM_HTML_MODE_LEGACY)

        // hide the keyboard
        val inputMethodManager = requireActivity().getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.hideSoftInputFromWindow(requireView().windowToken, 0)
    }

    /**
     * Shows the note panel and hides the activity's tabs; onNoteConfirmClick shows them again.
     */
    private fun onInsertNoteClick(insertGeometryNote: ConstraintLayout, it: View) {
        insertGeometryNote.visibility = View.VISIBLE
        val tabLayout = requireActivity().findViewById<TabLayout>(R.id.tab_layout)
        tabLayout?.visibility = View.GONE
    }

    /**
     * One observer instance for every observe call, so repeated registrations with the same owner
     * reuse it.
     */
    private var geometriesObserver = Observer<List<Geometry>> { geometries ->
        updateGeometryList(geometries)
    }

    /**
     * Shows the empty view for a null or empty list; otherwise builds a new adapter, keeps the
     * list as the unfiltered source and attaches it. A new emission therefore replaces any
     * filtered view even while boxes stay checked. The lookups use !!, so it must run while the
     * view exists, which observing through viewLifecycleOwner provides.
     */
    private fun updateGeometryList(geometries: List<Geometry>?) {
        val geometryListRV = view?.findViewById<RecyclerView>(R.id.geometry_list)
        val noGeometrySelectedLayout = view?.findViewById<ConstraintLayout>(R.id.geometry_empty_list)
        if (geometries.isNullOrEmpty()) {
            geometryListRV!!.visibility = View.GONE
            noGeometrySelectedLayout!!.visibility = View.VISIBLE
        } else {
            geometryListRV!!.visibility = View.VISIBLE
            noGeometrySelectedLayout!!.visibility = View.GONE
            // Update your adapter with the new data and refresh the RecyclerView
            geometryAdapter = GeometryAdapter(geometries)
            geometryList = geometries
            geometryListRV.adapter = geometryAdapter
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The callback changes the add button and a dialog of this view, so updates stop with the
        // view; clearing the field lets a later requestLocationPermission register afresh.
        locationCallback?.let { fusedLocationClient.removeLocationUpdates(it) }
        locationCallback = null
    }

    companion object {
        /**
         * Static bridge with a Java-friendly signature: unwraps the clean filter view from its Ref
         * holder and forwards to the private onGeoStateCheckChanged; buttonView is not passed on.
         */
        @JvmStatic
        fun handleCheckedChange(checkboxGeoStateList: MutableList<CheckBox>, checkbox: CheckBox, fragment: GeometryMapFragment,
                                filterCountTextView: TextView, confirmFilterButton: Button,
                                cleanFilterTextView: Ref.ObjectRef<TextView>, view: View, buttonView: CompoundButton,
                                isChecked: Boolean) {
            fragment.onGeoStateCheckChanged(checkboxGeoStateList, checkbox, filterCountTextView, confirmFilterButton,
                cleanFilterTextView.element, view, isChecked)
        }
    }
}
