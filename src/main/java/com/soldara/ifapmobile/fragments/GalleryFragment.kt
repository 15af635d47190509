/*
 * Runs the photo grid screen: it loads image records from ImageViewModel and turns them into date
 * sections of ImageItem rows in a two-column FastAdapter grid. The user can filter the grid by
 * ImageState, select photos, delete them and send them. Every list reload goes through
 * updateState, which picks the LiveData to observe (all images, the not-pending ones, or one
 * state) and rebuilds the adapter through displayImages. selectedImages outlives those rebuilds
 * and is re-applied by record id. The selection flag drives setSelectionMode and
 * updateSelectionUi, which set fields inherited from BiometricFragment and call listener to toggle
 * menu actions. Sending starts with the first selected photo in startUpload and continues with the
 * rest in uploadImages, while a background thread polls uploadProgress until the progress dialog
 * can be dismissed and the results stored.
 */
package com.soldara.ifapmobile.fragments

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Build
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.DynamicDrawableSpan
import android.text.style.ImageSpan
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.GridLayoutManager
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.ifap.mobile.R
import com.mikepenz.fastadapter.FastAdapter
import com.mikepenz.fastadapter.IItem
import com.mikepenz.fastadapter.adapters.ItemAdapter
import com.mikepenz.materialize.MaterializeBuilder
import com.soldara.ifapmobile.IFAPApplication
import com.soldara.ifapmobile.ImageItem
import com.soldara.ifapmobile.ImageSection
import com.soldara.ifapmobile.SectionItem
import com.soldara.ifapmobile.activities.AbstractActivity
import com.soldara.ifapmobile.activities.LoginActivity
import com.soldara.ifapmobile.database.ImageRecord
import com.soldara.ifapmobile.dialogs.SessionExpiredDialog
import com.soldara.ifapmobile.models.GenericResponse
import com.soldara.ifapmobile.models.ImageState
import com.soldara.ifapmobile.models.InfoPhotoResponse
import com.soldara.ifapmobile.models.UploadPhotoResponse
import com.soldara.ifapmobile.networking.IFAPApi
import com.soldara.ifapmobile.util.AppUtils
import com.soldara.ifapmobile.util.PrefKeys
import com.soldara.ifapmobile.viewmodel.ImageViewModel
import com.soldara.ifapmobile.views.CustomFontTextView
import java.io.File
import java.net.SocketTimeoutException
import java.text.SimpleDateFormat
import kotlin.jvm.internal.Ref
import java.util.Calendar
import java.util.LinkedHashMap
import java.util.Locale
import kotlinx.android.synthetic.main.fragment_bottom_sheet_dialog.view.*
import kotlinx.android.synthetic.main.fragment_gallery.*
import kotlinx.android.synthetic.main.fragment_gallery.view.*
import kotlinx.android.synthetic.main.toast.view.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

// Main gallery screen. Shows images in sections, supports selection and upload.
class GalleryFragment : BiometricFragment() {

    /**
     * Fragment-scoped and obtained in onCreateView; every database read and write in this class
     * goes through it, hence the !! uses once the view exists.
     */
    var viewModel: ImageViewModel? = null
    /**
     * True while the user is picking photos. It decides which list updateState loads, whether
     * sections show checkboxes, and what the toolbar and menu show.
     */
    private var selectionMode = false
    /**
     * Selected images keyed by ImageItem.getRecordId(). Items are rebuilt on every list refresh, so the
     * map is the source of truth and is re-applied to the new items afterwards.
     */
    private var selectedImages = HashMap<Int, ImageItem>()
    /**
     * Holds the rows the grid shows, section headers and images interleaved in display order;
     * displayImages clears and refills it on each list emission.
     */
    private val itemsAdapter = ItemAdapter<IItem<*, *>>()
    /**
     * Replaced in onViewCreated by one that wraps itemsAdapter; this first empty instance only
     * exists until then.
     */
    private var fastAdapter: FastAdapter<IItem<*, *>> = FastAdapter()
    /**
     * Current filter. Null means no filter, so updateState shows all images (or the not-pending
     * ones while selecting) instead of a single state.
     */
    private var imageState: ImageState? = null

    // The photos the grid shows, and those whose states the last refresh asks the server for;
    // each is observed once, so a new one replaces the one before.
    private var shownImages: LiveData<List<ImageRecord>>? = null
    private var refreshedImages: LiveData<List<ImageRecord>>? = null
    /**
     * Set false in onCreate and read nowhere else; the firstLaunch parameters of updateState,
     * onFilteredImages and displayImages shadow it and carry the selection flag instead.
     */
    private var firstLaunch = true
    /**
     * Clones of the sent records with their new state and server id; they are written to the
     * database when the progress dialog is dismissed.
     */
    private var uploadedImages = ArrayList<ImageRecord>()
    /**
     * Counter polled by the progress thread, which stops once it reaches 99; error paths add 100
     * so the poll ends at once.
     */
    private var uploadProgress = 0.0
    /**
     * Photos that came back with a server id (photoid other than -1). It drives the summary toast
     * and forces progress to 100 when it equals the send size.
     */
    private var uploadedCount = 0
    // How many photos the current send holds.
    private var uploadTotal = 0
    /**
     * True when the login option is turned off; see the comment in onViewCreated. It gates server
     * work, pull-to-refresh and the selecting of Pending photos.
     */
    private var readOnly = false
    /**
     * Requested all together under request code 1. onActionResult looks up a permission by its
     * index in this array.
     */
    private var requiredPermissions = arrayOf(
        "android.permission.READ_EXTERNAL_STORAGE",
        "android.permission.WRITE_EXTERNAL_STORAGE",
        "android.permission.ACCESS_FINE_LOCATION",
        "android.permission.CAMERA"
    )

    /**
     * Fetched on each camera tap, only to check for a magnetic field sensor.
     */
    private var sensorManager: SensorManager? = null

    // Updated when the list of images changes. We refresh the adapter items.
    private var imagesObserver = Observer<List<ImageRecord>> { images ->
        onImagesChanged(images)
    }

    /**
     * Used by the grid's span lookup to ask for the view type at each position.
     */
    fun getFastAdapter(): FastAdapter<IItem<*, *>> {
        return fastAdapter
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (firstLaunch) {
            firstLaunch = false
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        val root = inflater.inflate(R.layout.fragment_gallery, container, false)

        // Scoped to this fragment, so the same ImageViewModel comes back while the fragment lives,
        // including across configuration changes.
        viewModel = ViewModelProviders.of(this).get(ImageViewModel::class.java)

        return root
    }

    /**
     * Base-class hook. It sets inherited flags and lists the filter and select actions in
     * pendingCodes, then turns both actions off until displayImages or updateState turns them back
     * on.
     */
    override fun onPostCreate() {
        locationChecked = true
        isPasswordUsed = true
        isFallbackEnabled = true
        pendingCodes = ArrayList()
        pendingCodes!!.add(R.id.action_filter_images)
        pendingCodes!!.add(R.id.action_select)
        listener!!.onToggle(R.id.action_select, false)
        listener!!.onToggle(R.id.action_filter_images, false)
    }

    override fun onStart() {
        super.onStart()
    }

    @SuppressLint("RestrictedApi")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Without the login on offer (GalleryActivity turns it off) the user is signed in: photos
        // are sent, refreshed and deleted on the server, and back does not lead to the login.
        if (arguments != null) {
            // The key defaults to true when absent, so readOnly stays false unless the caller
            // passes false.
            readOnly = !requireArguments().getBoolean(AppUtils.getLoginEnableKey(), true)
        }

        // Pull-to-refresh works only for a signed-in user, because a refresh queries the server.
        swipe_refresh_layout.isActivated = readOnly
        swipe_refresh_layout.isEnabled = readOnly

        MaterializeBuilder().withActivity(activity).build()

        fastAdapter = FastAdapter.with(itemsAdapter)
        // The adapter's own selection is off. Selection lives in selectedImages and in the items'
        // checked flags, which the click listeners below handle.
        fastAdapter.withSelectable(false)
        fastAdapter.withMultiSelect(true)
        // On tap, an ImageItem whose isSelected flag is on (displayImages sets it in selection
        // mode) toggles its check; otherwise the tap opens PhotoFragment with the image path. A
        // SectionItem toggles only while its checkbox shows, and setItemSelected spreads that
        // toggle to every image of the section. Returning false leaves the event unconsumed.
        fastAdapter.withOnClickListener { v: View?, adapter, item, position ->
            if (item is ImageItem) {
                if (item.isSelected) {
                    item.setChecked(!item.isChecked)
                    setItemSelected(item, item.isChecked)
                } else {
                    val bundle = Bundle()
                    bundle.putString(AppUtils.Helper.getPhotoUrlPath(), item.getImageUrl())
                    listener!!.openScreen(PhotoFragment::class.java, bundle)
                }
            }
            if (item is SectionItem) {
                if (item.isCheckBoxVisible()) {
                    item.setChecked(!item.isChecked)
                    setItemSelected(item, item.isChecked)
                }
            }

            false
        }


        // A long press starts selection mode with the pressed photo checked. Without sign-in a
        // Pending photo cannot start it, which matches the not-pending list updateState loads for
        // selection. updateState reloads the list, and onImagesChanged checks this photo again in
        // the rebuilt items by its record id.
        fastAdapter.withOnLongClickListener { v, adapter, item, position ->

            if (!selectionMode) {
                if (item is ImageItem) {
                    if (item.state != ImageState.Pending || readOnly) {
                        selectionMode = true
                        item.setSelected(true)
                        item.setChecked(true)
                        setItemSelected(item, item.isChecked)
                        updateState(selectionMode)
                        setSelectionMode(selectionMode)
                    }
                }
            }

            false
        }

        view.recycler.adapter = fastAdapter
        // Two columns: each photo takes one cell and each section header spans the whole row, so
        // every section starts on a new row.
        val gridLayoutManager = GridLayoutManager(requireActivity().baseContext, 2)

        gridLayoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                // Returns -1 for any other view type; displayImages adds only these two.
                return when (getFastAdapter().getItemViewType(position)) {
                    R.id.IMAGE_ID -> 1
                    R.id.SECTION_ID -> 2
                    else -> -1
                }
            }
        }

        view.recycler.layoutManager = gridLayoutManager

        view.recycler.setHasFixedSize(true)

        // The adapter is still empty here; the first LiveData emission fills it.
        view.recycler.adapter!!.notifyDataSetChanged()

        filter_images.setOnClickListener {

            onClearFilterClick(it)
        }

        view.upload_images.setOnClickListener {

            onUploadClick(it)
        }

        camera_button.setOnClickListener {
            onCameraClick(it)

        }

        // First load of the grid. With no filter and selection off, this observes the full image
        // list.
        updateState(selectionMode)

        // A refresh only starts fetchImages, whose server answers are observed asynchronously, so
        // the spinner is hidden at once rather than when those answers arrive.
        val swipeRefreshListener = object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                fetchImages()
                view.swipe_refresh_layout.isRefreshing = false
            }
        }
        view.swipe_refresh_layout.setOnRefreshListener(swipeRefreshListener)
        // A signed-in user gets one refresh on open, posted so that it runs after this setup
        // finishes.
        if (readOnly) {
            view.swipe_refresh_layout.post(Runnable() {
                view.swipe_refresh_layout.isRefreshing = true
                swipeRefreshListener.onRefresh()
            })
        }
    }



    /**
     * Drops the filter and reloads all images; the filter bar hides, and the search bar and camera
     * button come back.
     */
    private fun onClearFilterClick(view: View) {

        imageState = null
        updateState(selectionMode)
        filter_layout.visibility = View.GONE
        toolbar_search_layout.visibility = View.VISIBLE
        camera_button.visibility = View.VISIBLE
        listener!!.onToggle(R.id.action_filter_images, true)
    }

    private fun onUploadClick(view: View) {
        startUpload()
    }


    /**
     * Only request code 1, the one openCamera uses, is handled here; it asks again for the same
     * permissions through the activity.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {

        if (requestCode == 1) {
            ActivityCompat.requestPermissions(
                requireActivity() as AbstractActivity, permissions, 1
            )
        }
    }

    /**
     * When a permission was refused and the system will no longer show a rationale, app settings
     * are the only way left, so the dialog offers that settings action.
     */
    override fun onActionResult(index: Int, granted: Boolean) {
        super.onActionResult(index, granted)
        if (!granted && !shouldShowRequestPermissionRationale(requiredPermissions[index])) {
            showLocationDialog(
                "Permitir acesso nas defeni\u00e7\u00f5es da app",
                "Desativou\u00a0anteriormente a permiss\u00e3o de c\u00e2mera, localiza\u00e7\u00e3o ou armazenamento. \n\nPara activar esta op\u00e7\u00e3o, clique abaixo em Defini\u00e7\u00f5es de Aplica\u00e7\u00f5es e ative a C\u00e2mera, a Localiza\u00e7\u00e3o e o Armazenamento no menu de Permiss\u00f5es.",
                "Defini\u00e7\u00f5es de Aplica\u00e7\u00f5es",
                "Agora n\u00e3o",
                "android.settings.APPLICATION_SETTINGS"
            )
        }
    }

    private fun hasCameraPermissions(): Boolean =
        hasPermissions(requireContext(), arrayOf(android.Manifest.permission.CAMERA))

    // Returns false as soon as one of the permissions is not granted.
    private fun hasPermissions(context: Context, permissions: Array<String>): Boolean {
        // On API 23 and up the activity's own checkSelfPermission is asked; below that,
        // ContextCompat with the application context.
        for (permission in permissions) {
            val denied = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                (activity as AbstractActivity).checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED
            } else {
                ContextCompat.checkSelfPermission(
                    requireActivity().applicationContext,
                    permission
                ) != PackageManager.PERMISSION_GRANTED
            }
            if (denied) return false
        }
        return true
    }

    /**
     * The camera is offered only on a device that reports a magnetic field sensor; without one, a
     * message is shown and nothing opens.
     */
    private fun onCameraClick(view: View) {
        sensorManager =
            requireActivity().getSystemService(Context.SENSOR_SERVICE) as SensorManager
        val sensor = sensorManager!!.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)
        if (sensor == null) {
            listener!!.showMessage(requireActivity().getString(R.string.label_error_gyroscope_unavailable))
        } else {
            openCamera()
        }
    }

    /**
     * The button is disabled while permissions are checked and enabled again before return. The
     * request is asynchronous, so a missing permission requests all four and leaves the camera
     * closed until the next tap.
     */
    private fun openCamera() {
        camera_button.isEnabled = false
        val context = requireActivity().baseContext
        if (!hasPermissions(context, requiredPermissions)) {
            ActivityCompat.requestPermissions(
                requireActivity() as AbstractActivity, requiredPermissions, 1
            )
        } else {
            if (hasCameraPermissions()) listener!!.openScreen(
                CameraFragment::class.java,
                Bundle.EMPTY
            )
        }
        camera_button.isEnabled = true
    }



    /**
     * Lights up the filter rows for the states present among the images. Each name must match an
     * ImageState constant, because valueOf throws IllegalArgumentException otherwise. Rows for
     * states not listed keep the dimmed look that showBottomSheet set.
     */
    private fun onStatesChanged(view: View, names: List<String>) {
        for (name in names) {
            val state = ImageState.valueOf(name)
            when (state) {
                ImageState.Error -> {
                    view.findViewById<LinearLayout>(R.id.ERROR_ID).isEnabled = true
                    view.findViewById<LinearLayout>(R.id.ERROR_ID).alpha = 1F
                }
                ImageState.Stateless -> {
                    view.findViewById<LinearLayout>(R.id.STATELESS_ID).isEnabled = true
                    view.findViewById<LinearLayout>(R.id.STATELESS_ID).alpha = 1F
                }
                ImageState.Pending -> {
                    view.findViewById<LinearLayout>(R.id.PENDING_ID).isEnabled = true
                    view.findViewById<LinearLayout>(R.id.PENDING_ID).alpha = 1F
                }
                ImageState.Rejected -> {
                    view.findViewById<LinearLayout>(R.id.REJECTED_ID).isEnabled = true
                    view.findViewById<LinearLayout>(R.id.REJECTED_ID).alpha = 1F
                }
                ImageState.Accepted -> {
                    view.findViewById<LinearLayout>(R.id.ACCEPTED_ID).isEnabled = true
                    view.findViewById<LinearLayout>(R.id.ACCEPTED_ID).alpha = 1F
                }
                else -> {
                }
            }
        }
    }

    /**
     * Builds the filter sheet with every state row dimmed and disabled and every check mark
     * hidden, then enables the rows whose state occurs among the images. Each choice sets
     * imageState and reloads through updateState. The states observer is owned by the fragment,
     * not by the dialog.
     */
    fun showBottomSheet() {

        val dialog = BottomSheetDialog(activity as AbstractActivity)
        val view = this.layoutInflater.inflate(R.layout.fragment_bottom_sheet_dialog, null)
        view.findViewById<LinearLayout>(R.id.STATELESS_ID).isEnabled = false
        view.findViewById<LinearLayout>(R.id.STATELESS_ID).alpha = 0.3f
        view.findViewById<LinearLayout>(R.id.ACCEPTED_ID).isEnabled = false
        view.findViewById<LinearLayout>(R.id.ACCEPTED_ID).alpha = 0.3f
        view.findViewById<LinearLayout>(R.id.ERROR_ID).isEnabled = false
        view.findViewById<LinearLayout>(R.id.ERROR_ID).alpha = 0.3f
        view.findViewById<LinearLayout>(R.id.REJECTED_ID).isEnabled = false
        view.findViewById<LinearLayout>(R.id.REJECTED_ID).alpha = 0.3f
        view.findViewById<LinearLayout>(R.id.PENDING_ID).isEnabled = false
        view.findViewById<LinearLayout>(R.id.PENDING_ID).alpha = 0.3f

        view.findViewById<View>(R.id.bot_check_stateless).visibility = View.GONE
        view.findViewById<View>(R.id.bot_check_error).visibility = View.GONE
        view.findViewById<View>(R.id.bot_check_accepted).visibility = View.GONE
        view.findViewById<View>(R.id.bot_check_rejected).visibility = View.GONE
        view.findViewById<View>(R.id.bot_check_pending).visibility = View.GONE

        // getImageStates emits state names. onStatesChanged only enables rows, so a row once
        // enabled in this sheet stays enabled.
        viewModel!!.getImageStates().observe(this, Observer { names ->
            onStatesChanged(view, names)
        })

        view.btn_clear.setOnClickListener { onDismissDialog(dialog, it) }
        view.PENDING_ID.setOnClickListener { onPendingClick(dialog, it) }
        view.STATELESS_ID.setOnClickListener { onStatelessClick(dialog, it) }
        view.ACCEPTED_ID.setOnClickListener { onAcceptClick(dialog, it) }
        view.REJECTED_ID.setOnClickListener { onRejectClick(dialog, it) }
        view.ERROR_ID.setOnClickListener { onErrorClick(dialog, it) }

        dialog.setContentView(view)
        dialog.show()

    }

    /**
     * This handler and the next four differ only in the state they set; the sheet closes after the
     * reload has started.
     */
    private fun onErrorClick(dialog: BottomSheetDialog, view: View) {
        imageState = ImageState.Error
        updateState(selectionMode)
        dialog.dismiss()
    }

    private fun onRejectClick(dialog: BottomSheetDialog, view: View) {
        imageState = ImageState.Rejected
        updateState(selectionMode)
        dialog.dismiss()
    }

    private fun onAcceptClick(dialog: BottomSheetDialog, view: View) {
        imageState = ImageState.Accepted
        updateState(selectionMode)
        dialog.dismiss()
    }

    private fun onStatelessClick(dialog: BottomSheetDialog, view: View) {
        imageState = ImageState.Stateless
        updateState(selectionMode)
        dialog.dismiss()
    }

    private fun onPendingClick(dialog: BottomSheetDialog, view: View) {
        imageState = ImageState.Pending
        updateState(selectionMode)
        dialog.dismiss()
    }

    /**
     * Closes the sheet without changing the filter.
     */
    private fun onDismissDialog(dialog: BottomSheetDialog, view: View) {
        dialog.dismiss()
    }

    /**
     * Every caller passes the current selection mode as firstLaunch. The subtitle names the active
     * filter; with no filter it keeps its last text, but the filter bar is hidden then.
     */
    private fun updateState(firstLaunch: Boolean) {

        when (imageState) {
            ImageState.Stateless -> filter_subtitle.text = "Por enviar"
            ImageState.Pending -> filter_subtitle.text = "Pendente"
            ImageState.Accepted -> filter_subtitle.text = "Aceite"
            ImageState.Rejected -> filter_subtitle.text = "Rejeitada"
            ImageState.Error -> filter_subtitle.text = "Erro no envio"
            else -> {
            }
        }

        // The grid follows one list at a time: the one observed before stops rebuilding it.
        shownImages?.removeObservers(viewLifecycleOwner)
        // With no filter, all images are shown, or only those not Pending when selecting without
        // sign-in, since those are the ones that can be selected.
        if (imageState == null) {

            listener!!.onToggle(R.id.action_filter_images, true)

            filter_layout.visibility = View.GONE
            toolbar_search_layout.visibility = View.VISIBLE


            val name = if (selectionMode && !readOnly) viewModel!!.getImagesNotPending() else viewModel!!.getImages()

            shownImages = name
            // onImagesChanged then rebuilds the grid using the selection mode as it stands at each
            // emission.
            name.observe(viewLifecycleOwner, imagesObserver)


        } else {
            filter_layout.visibility = View.VISIBLE
            toolbar_search_layout.visibility = View.GONE
            // The filtered observer captures firstLaunch now, so its later emissions keep this
            // call's selection mode until updateState runs again.
            val filtered = viewModel!!.getImagesByState(imageState!!)
            shownImages = filtered
            filtered.observe(viewLifecycleOwner, Observer { list ->
                onFilteredImages(list, firstLaunch)
            })
            // The filter action is off while a filter is active; the filter bar's clear button
            // removes the filter instead.
            listener!!.onToggle(R.id.action_filter_images, false)
        }
        this.listener!!.onVisibleRefresh()

    }

    /**
     * An empty filtered list drops the filter, leaves selection mode and reloads everything.
     * Otherwise the grid is rebuilt and the selection is restored by record id, as in
     * onImagesChanged.
     */
    private fun onFilteredImages(list: List<ImageRecord>, firstLaunch: Boolean) {
        if (list.isEmpty()) {
            imageState = null
            selectionMode = false
            updateState(false)
            setSelectionMode(selectionMode)

        } else {
            setSelectionMode(selectionMode)
            displayImages(list, firstLaunch)

            // Putting a new item under a key already in the map is not a structural change to the
            // HashMap, so setItemSelected may write while the keys are iterated. Each write
            // replaces the stale item with the rebuilt one.
            for (selectedId in selectedImages.keys) {
                for (mitem in itemsAdapter.adapterItems) {
                    if (mitem is ImageItem) {
                        if (mitem.getRecordId() == selectedId) {

                            mitem.setSelected(true)
                            mitem.setChecked(true)
                            setItemSelected(mitem, mitem.isChecked)
                        }
                    }
                }
            }
            filter_subtitle_image_count.text =
                "(" + list.size.toString() + " imagens)"

            // Pending photos cannot be selected without sign-in, so a Pending filter turns the
            // select action off, overriding what displayImages set.
            if (imageState == ImageState.Pending && !readOnly) {
                listener!!.onToggle(R.id.action_select, false)
            }
        }
    }

    /**
     * Keeps selectedImages and the checked flags in step. An image changes only its own entry. A
     * section (or any non-image) checks or unchecks every image with the same identifier, which
     * displayImages gives to a section and its photos. Afterwards a section is checked exactly
     * when all its images are selected: a section of 3 images is checked with 3 selected and
     * unchecked with 2.
     */
    private fun setItemSelected(item: IItem<*, *>, isSelected: Boolean) {

        if (item is ImageItem) {
            item.setChecked(isSelected)
            if (isSelected)
                selectedImages[item.getRecordId()] = item
            else
                selectedImages.remove(item.getRecordId())
        } else {

            for (mitem in itemsAdapter.adapterItems) {
                if (mitem is ImageItem) {
                    if (item.identifier == mitem.identifier) {
                        if (isSelected) {
                            selectedImages[mitem.getRecordId()] = mitem
                            mitem.setChecked(true)
                        } else {
                            selectedImages.remove(mitem.getRecordId())
                            mitem.setChecked(false)
                        }
                    }
                }

            }
        }

        //Update Section Checboxes
        for (mitem in itemsAdapter.adapterItems) {
            if (mitem is SectionItem) {
                // The cast requires adapterItems to be an ArrayList at runtime.
                mitem.setChecked(
                    countItemsWithId(
                        mitem.identifier,
                        itemsAdapter.adapterItems as ArrayList<IItem<*, *>>
                    ) == countSelectionsWithId(
                        mitem.identifier,
                        selectedImages
                    )
                )
            }
        }

        // The refresh is posted, so notifyAdapterDataSetChanged runs after the current click or
        // checkbox callback returns rather than inside it.
        recycler.post(java.lang.Runnable {
            refreshAdapter()
        })
    }

    /**
     * Counts only ImageItems, so the section header, which shares the identifier, is not counted.
     */
    private fun countItemsWithId(id: Long, items: ArrayList<IItem<*, *>>): Int {
        var res = 0;
        for (item in items) {
            if (item is ImageItem) {
                if (item.identifier == id) {
                    res++
                }
            }
        }
        return res
    }

    /**
     * Counts the selected images whose identifier, that is their section id, equals id.
     */
    private fun countSelectionsWithId(id: Long, items: HashMap<Int, ImageItem>): Int {
        var res = 0;
        for (item in items) {
            if (item.value.identifier == id) {
                res++
            }
        }
        return res
    }

    /**
     * Redraws every row, then the selection title and the menu toggles.
     */
    private fun refreshAdapter() {

        fastAdapter.notifyAdapterDataSetChanged()
        this.updateSelectionUi()
    }

    /**
     * Sends the selected Stateless and Error photos: the first one here and, once it succeeds, the
     * rest together through uploadImages. At least one such photo must be selected;
     * updateSelectionUi enables the upload button only then, and with none, 100 / list.size would
     * throw ArithmeticException. The grid is disabled during the send. Dismissing the progress
     * dialog reports the result, stores the new states and leaves selection mode.
     */
    private fun startUpload() {

        // These counters are shared with uploadImages, onUploadResponse and the progress thread,
        // so they are reset before anything starts.
        uploadedImages.clear()
        uploadedCount = 0
        uploadProgress = 0.0
        recycler.isFocusable = false
        recycler.isEnabled = false


        // Same filter as the one that enables the upload button: only photos in state Stateless or
        // Error.
        val list: ArrayList<ImageItem> = ArrayList()
        for (item in selectedImages.values) {
            if (item.getState() == ImageState.Stateless || item.getState() == ImageState.Error)
                list.add(item)
        }


        val dialogView: View?

        val builder = AlertDialog.Builder(requireContext())
        dialogView = layoutInflater.inflate(R.layout.upload_photo_dialog, null)
        builder.setView(dialogView)
        // Not cancelable: the dialog closes only when the progress thread dismisses it or a
        // timeout is caught.
        builder.setCancelable(false)
        val dialog: AlertDialog = builder.create()
        dialog.show()


        // The first photo's share of progress. Each of the rest adds 100/(n-1) in
        // onUploadResponse, so with 3 photos the total goes 33, 83, 133 and the poll stops after
        // the last; a single photo adds 100 at once.
        var uploadProgressCount = 100 / list.size
        var size = list.size
        uploadTotal = size
        // Runs once the dialog closes, whichever path closed it. The toast counts the photos that
        // got a server id: 0 gives the error text and 1 the singular form.
        dialog.setOnDismissListener(object : DialogInterface.OnDismissListener {
            override fun onDismiss(dialog: DialogInterface?) {

                val inflater = layoutInflater
                val layout: View = inflater.inflate(
                    R.layout.toast,
                    toast_root_container
                )

                if (uploadedCount == 0) {
                    layout.text.text = "Ocorreu um erro no envio"
                } else if (uploadedCount == 1) {
                    layout.text.text = uploadedCount.toString() + " fotografia enviada para IFAP"
                } else {
                    layout.text.text = uploadedCount.toString() + " fotografias enviadas para IFAP"
                }

                val toast = Toast(requireActivity().baseContext)
                toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                toast.duration = (Toast.LENGTH_LONG)
                toast.view = layout
                toast.show()

                // The database writes run in GlobalScope; the UI below is reset without waiting
                // for them.
                GlobalScope.launch {
                    for (image in uploadedImages) {
                        viewModel!!.updateImage(image)
                    }
                }

                selectedImages.clear()
                selectionMode = false
                setSelectionMode(false)
                updateState(selectionMode)
                updateSelectionUi()

                dialog!!.dismiss()
            }
        })

        // Only the first photo is sent here; its file is the path stored in the item.
        val file = File(list.first().getImageUrl())

        var upl: ImageRecord? = null

        // The stored image is cloned asynchronously. The upload handlers change the clone only
        // once it exists.
        viewModel!!.getImage(list.first().getRecordId()).observe(viewLifecycleOwner, Observer { image ->
            if (image != null) {
                upl = image.clone() as ImageRecord
            }
        })

        try {
            // The answer's data is the UploadPhotoResponse itself, not the declared Response: taken
            // as GenericResponse<*>, so Kotlin does not cast it to Response on reading.
            IFAPApi.INSTANCE.uploadImage(file).observe(viewLifecycleOwner, Observer { response: GenericResponse<*>? ->
                when (response?.status) {
                    GenericResponse.ERROR -> {
                        // Any error except 401 marks the clone Error, keeps it for the database
                        // write, and adds 100 so the progress poll stops and the dialog closes.
                        if (response.errorType != 401) {
                            upl?.let {
                                it.state = "Error"
                                uploadedImages.add(it)
                            }
                            uploadProgress += 100
                        }
                        // On 401 with a stored username, the code logs in again with the saved
                        // password and client settings. On success it sends the whole list, first
                        // photo included, through uploadImages. A failed login, or no username,
                        // ends the send like other errors; the no-username case also shows
                        // SessionExpiredDialog.
                        if (response.errorType == 401) {
                            val sharedPreferences = IFAPApplication.companion.instance!!
                                .getSharedPreferences("ConfigsSharedPrefs", Context.MODE_PRIVATE)
                            val username = sharedPreferences.getString(
                                requireContext().getString(R.string.USERNAME_PREF_ID), null
                            )
                            if (username != null) {
                                val password = sharedPreferences.getString(
                                    requireContext().getString(R.string.PASSWORD_PREF_ID), ""
                                )!!
                                IFAPApplication.companion.clientId =
                                    AppUtils.Helper.getPreference(PrefKeys.CLIENT_ID)!!
                                IFAPApplication.companion.clientSecret =
                                    AppUtils.Helper.getPreference(PrefKeys.CLIENT_SECRET)!!
                                IFAPApi.INSTANCE.login(username, password)
                                    .observe(viewLifecycleOwner, Observer { loginResponse ->
                                        when (loginResponse?.status) {
                                            GenericResponse.ERROR -> {
                                                upl?.let {
                                                    it.state = "Error"
                                                    uploadedImages.add(it)
                                                }
                                                uploadProgress += 100
                                            }
                                            // The full list goes out again, so each answer adds
                                            // 100 / list.size; 3 photos add 33 each and reach 99,
                                            // which stops the poll.
                                            GenericResponse.SUCCESS -> uploadImages(list, dialog)
                                        }
                                    })
                            } else {
                                uploadProgress += 100
                                SessionExpiredDialog(requireActivity()).show()
                            }
                        }
                    }
                    GenericResponse.SUCCESS -> {

                        println(response.data.toString())
                        val res = response.data as UploadPhotoResponse

                        if (upl != null) {
                            // Same letter-to-state mapping as in onUploadResponse and onImageInfo;
                            // an unknown letter stores Stateless.
                            when (res.photoStatus) {
                                "S" -> upl!!.state = "Accepted"
                                "R" -> upl!!.state = "Rejected"
                                "P" -> upl!!.state = "Pending"
                                "I" -> upl!!.state = "Error"
                                else -> upl!!.state = "Stateless"
                            }

                            // A photo id of -1 means the server did not assign one. The image
                            // keeps its server id and is not counted as uploaded.
                            if (res.photoid != -1) {
                                upl!!.serverId = res.photoid
                                uploadedCount++
                            }
                            uploadedImages.add(upl!!)
                        }
                        // Added even when upl was still null, so progress advances even though no
                        // record is kept for this photo.
                        uploadProgress += uploadProgressCount

                        // The remaining photos go out together; each upload is observed separately
                        // and adds its own share in onUploadResponse.
                        if (list.size > 1) {
                            val listUpload: ArrayList<ImageItem> =
                                ArrayList(list.subList(1, list.size))
                            uploadImages(listUpload, dialog)
                        } else {

                            viewModel!!.getImage(list.first().getRecordId()).removeObservers(this)

                        }
                    }
                }
            })

        } catch (e: SocketTimeoutException) {
            //display this error
            dialog.dismiss()
            // Waits 3.5 seconds on the calling thread before building the error toast.
            Thread.sleep(3500)
            val inflater = layoutInflater
            val layout: View = inflater.inflate(
                R.layout.toast,
                toast_root_container
            )
            layout.text.text = " Ocurreu um erro ao enviar algumas fotos para o IFAP"


            val toast = Toast(requireActivity().baseContext)
            toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
            toast.duration = (Toast.LENGTH_LONG)
            toast.view = layout
            toast.show()


        }

        // Polls every millisecond on its own thread until uploadProgress reaches 99, updating the
        // bar and, through runOnUiThread, the count text. When every photo of the send has a
        // server id, progress is forced to 100 to end the loop. Dismissing the dialog afterwards
        // fires its dismiss listener.
        val runn = Runnable {
            while (uploadProgress < 99) {

                if (dialogView != null) {
                    dialogView.findViewById<ProgressBar>(R.id.progressBar).progress =
                        uploadProgress.toInt()

                    requireActivity().runOnUiThread(java.lang.Runnable {
                        dialogView.findViewById<TextView>(R.id.progress_count).text =
                            "Enviada ${uploadedCount} fotos de $size"
                    })

                    if (uploadedCount == size) uploadProgress = 100.0
                }

                Thread.sleep(1)

                println("Progress Status : $uploadProgress")
            }

            dialog.dismiss()
        }

        val thr = Thread(runn)
        thr.start()

    }

    /**
     * Starts one upload per remaining photo without waiting for the one before. Each upload pairs
     * a clone of its stored record with its own response, handled by onUploadResponse. upload is a
     * var captured by both lambdas, so Kotlin shares it through a reference, and the response sees
     * the clone if it has arrived by then.
     */
    private fun uploadImages(images: ArrayList<ImageItem>, dialog: AlertDialog) {

        for (item in images) {

            val file = File(item.getImageUrl())

            var upload: ImageRecord? = null

            viewModel!!.getImage(item.getRecordId()).observe(viewLifecycleOwner, Observer { image ->
                if (image != null) {
                    upload = image.clone() as ImageRecord
                }
            })

            try {
                IFAPApi.INSTANCE.uploadImage(file).observe(viewLifecycleOwner, Observer { req ->
                    onUploadResponse(upload, images, req, dialog)

                })

            } catch (e: SocketTimeoutException) {
                //display this error
                dialog.dismiss()
                Thread.sleep(3500)
                val inflater = layoutInflater
                val layout: View = inflater.inflate(
                    R.layout.toast,
                    toast_root_container
                )
                layout.text.text = " Ocurreu um erro ao enviar algumas fotos para o IFAP"


                val toast = Toast(requireActivity().baseContext)
                toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                toast.duration = (Toast.LENGTH_LONG)
                toast.view = layout
                toast.show()

            }
            viewModel!!.getImage(item.getRecordId()).removeObservers(this)
        }
    }

    /**
     * Handles one answer of the batch. images is the remaining list, so each answer adds 100 /
     * images.size. On ERROR the clone is kept as Error; on SUCCESS it takes the mapped state and,
     * when photoid is not -1, the server id and a count. Any other status changes nothing.
     */
    private fun onUploadResponse(
        upload: ImageRecord?,
        images: ArrayList<ImageItem>,
        req: GenericResponse<*>?,
        dialog: AlertDialog
    ) {
        when (req?.status) {

            GenericResponse.ERROR -> {
                upload?.let {
                    it.state = "Error"
                    uploadedImages.add(it)
                }
                uploadProgress += (100 / images.size)
            }
            GenericResponse.SUCCESS -> {

                println(req.data.toString())
                var res = req.data as UploadPhotoResponse

                if (upload != null) {
                    when (res.photoStatus) {
                        "S" -> upload.state = "Accepted"
                        "R" -> upload.state = "Rejected"
                        "P" -> upload.state = "Pending"
                        "I" -> upload.state = "Error"
                        else -> upload.state = "Stateless"
                    }
                    if (res.photoid != -1) {
                        upload.serverId = res.photoid
                        uploadedCount++
                    }

                    uploadedImages.add(upload)


                }


                uploadProgress += (100 / images.size)

                // This text lives in the upload dialog's layout. images holds only the photos still
                // to send, so the count is of all the photos of the send.
                dialog.findViewById<TextView>(R.id.progress_count).text =
                    "Enviada $uploadedCount fotos de $uploadTotal"
            }
        }


    }

    /**
     * Rebuilds the grid for the current selection mode, then restores the selection by record id
     * as onFilteredImages does.
     */
    private fun onImagesChanged(list: List<ImageRecord>) {
        displayImages(list, selectionMode)
        for (selectedId in selectedImages.keys) {
            for (mitem in itemsAdapter.adapterItems) {
                if (mitem is ImageItem) {
                    if (mitem.getRecordId() == selectedId) {

                        mitem.setSelected(true)
                        mitem.setChecked(true)
                        setItemSelected(mitem, mitem.isChecked)
                    }
                }
            }
        }
    }

    /**
     * Rebuilds every row from the records; firstLaunch carries the selection mode. When it is
     * true, section checkboxes show and every image is marked selected and gets a check listener.
     * When it is false, all rows are unchecked and their listeners removed. The method also sets
     * the image count text, the empty screen and the select and filter toggles.
     */
    private fun displayImages(list: List<ImageRecord>, firstLaunch: Boolean) {

        itemsAdapter.clear()

        val sdf: SimpleDateFormat = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US)

        if (list.isNotEmpty()) {

            var items = ArrayList<ImageItem>()
            var state: ImageState

            for (image in list) {

                // A stored state that is not an ImageState name shows as Stateless instead of
                // throwing.
                state = try {
                    ImageState.valueOf(image.state)
                } catch (e: IllegalArgumentException) {
                    ImageState.Stateless
                }

                items.add(
                    ImageItem(
                        image.imageSrc, image.timestamp, image.recordId!!, state, image.serverId
                    )
                )
            }

            // The format is handed to SortComparator in a Ref holder; it uses the same
            // yyyyMMdd_HHmmss pattern as formatSectionDate.
            val sortKey = Ref.ObjectRef<SimpleDateFormat>()
            sortKey.element = sdf
            items.sortWith(SortComparator(sortKey))

            //creating a new list for each section
            val mappedList = groupByDate(items)

            // Section ids start at 1 and follow display order. A header and its photos share the
            // id, which setItemSelected and the count helpers use to find a section's photos; for
            // example, today's photos sit under id 1 and yesterday's under id 2.
            var sectionId = 0L

            //adding each new image to be under his corresponding section
            for (k in mappedList) {
                sectionId++

                itemsAdapter.add(SectionItem(k.title).withIdentifier(sectionId))

                for (photo in k.images) {

                    itemsAdapter.add(photo.withIdentifier(sectionId))
                }
            }

            for (item in itemsAdapter.adapterItems) {

                if (item is SectionItem) {
                    item.setCheckBoxVisible(firstLaunch)
                    if (firstLaunch)
                        item.setCheckedChangeListener { buttonView, isChecked ->
                            onSectionCheckedChanged(item, buttonView, isChecked)
                        }
                    else {
                        item.setChecked(firstLaunch)
                        item.setCheckedChangeListener(null)
                    }
                }
                if (item is ImageItem) {
                    item.setSelected(firstLaunch)

                    var checkChangeListener: CompoundButton.OnCheckedChangeListener?
                    if (firstLaunch) checkChangeListener =
                        CompoundButton.OnCheckedChangeListener { buttonView, isChecked ->
                            onImageCheckedChanged(item, buttonView, isChecked)
                        }
                    else {
                        item.setChecked(firstLaunch)
                        checkChangeListener = null
                    }

                    item.setCheckedChangeListener(checkChangeListener)
                }
            }

            // The singular text is for exactly one image; any other count gets the plural.
            if (list.size == 1) requireView().image_count.text =
                "(" + list.size.toString() + " imagem)"
            else requireView().image_count.text =
                "(" + list.size.toString() + " imagens)"
            swipe_refresh_layout.visibility = View.VISIBLE
            no_pictures_layout.visibility = View.GONE

            // Without sign-in, the select action is on only if some image is not Pending. The
            // return leaves displayImages entirely, so the filter toggle below runs only when
            // every image is Pending or readOnly is true.
            if (!readOnly) {
                listener!!.onToggle(R.id.action_select, false)
                for (item in itemsAdapter.adapterItems) {

                    if (item is ImageItem) {
                        if (item.state != ImageState.Pending) {
                            listener!!.onToggle(R.id.action_select, true)
                            return
                        }
                    }
                }
            } else {
                listener!!.onToggle(R.id.action_select, true)
            }

            if (imageState == null) {
                listener!!.onToggle(R.id.action_filter_images, true)
            } else listener!!.onToggle(R.id.action_filter_images, false)

        } else {
            // With an empty list, selection mode ends and the placeholder shows instead of the
            // grid, with both menu actions off.
            selectionMode = false
            swipe_refresh_layout.visibility = View.GONE
            no_pictures_layout.visibility = View.VISIBLE
            upload_images.visibility = View.GONE
            listener!!.onToggle(R.id.action_select, false)
            listener!!.onToggle(R.id.action_filter_images, false)
            updateSelectionUi()
            var mySpannable: Spannable =
                SpannableString("Clique no bot\u00e3o   para come\u00e7ar")

            val status = ImageSpan(
                requireActivity().baseContext,
                R.drawable.ic_button_camera_hover,
                DynamicDrawableSpan.ALIGN_BOTTOM
            )

            // The camera icon replaces the single character at index 16, one of the spaces left
            // blank in the text for it.
            mySpannable.setSpan(status, 16, 17, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)


            no_pictures_text.setText(mySpannable)

            requireView().image_count.text = ""
        }
    }

    /**
     * Groups the sorted items by section title. LinkedHashMap keeps first-seen order, so the
     * sections follow the sort. Both branches store the same list object for a date, and that list
     * is changed in place either way.
     */
    private fun groupByDate(items: List<ImageItem>): List<ImageSection> {
        val map = LinkedHashMap<String, MutableList<ImageItem>>()
        for (item in items) {
            val date = formatSectionDate(item.getTimeStamp())
            val sectionImages: MutableList<ImageItem>
            if (!map.containsKey(date)) {
                sectionImages = ArrayList()
                sectionImages.add(item)
            } else {
                sectionImages = map[date]!!
                sectionImages.add(item)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    map.replace(date, sectionImages)
                    continue
                }
            }
            map[date] = sectionImages
        }
        val sections: MutableList<ImageSection> = ArrayList()
        for (entry in map.entries) {
            sections.add(ImageSection(entry.key, entry.value))
        }
        return sections
    }

    // Section title: today, yesterday, day/month in the current year, or a full date.
    fun formatSectionDate(timeStamp: String): String {
        // Days are compared only within one year. A photo taken one day ago on the last day of the
        // previous year shows a full date, not yesterday. A timestamp later than now gives a
        // negative difference and shows day/month. A timestamp not in yyyyMMdd_HHmmss form makes
        // parse throw ParseException.
        val now = Calendar.getInstance()
        val calendar = Calendar.getInstance()
        calendar.time = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).parse(timeStamp)
        if (now.get(Calendar.YEAR) != calendar.get(Calendar.YEAR)) {
            val formatter = SimpleDateFormat("dd/MM/yy", Locale.US)
            return formatter.format(calendar.time)
        }
        return when (now.get(Calendar.DAY_OF_YEAR) - calendar.get(Calendar.DAY_OF_YEAR)) {
            0 -> getString(R.string.today_string_gallery)
            1 -> getString(R.string.yesterday_string_gallery)
            else -> {
                val formatter = SimpleDateFormat("dd/MM", Locale.US)
                formatter.format(calendar.time)
            }
        }
    }

    /**
     * Acts only when the reported state differs from the item's, so a callback that repeats the
     * current state does nothing; setItemSelected then spreads the change to the section's images.
     */
    private fun onSectionCheckedChanged(
        item: IItem<*, *>,
        buttonView: CompoundButton,
        isChecked: Boolean
    ) {
        val res = (item as SectionItem)

        if (res.isChecked() != isChecked) {
            res.setChecked(isChecked)
            setItemSelected(item, isChecked)
        }
    }

    /**
     * Same guard as for sections, applied to a single image.
     */
    private fun onImageCheckedChanged(
        item: IItem<*, *>,
        buttonView: CompoundButton,
        isChecked: Boolean
    ) {
        val res = (item as ImageItem)

        if (res.isChecked() != isChecked) {
            res.setChecked(isChecked)
            setItemSelected(item, isChecked)
        }
    }

    private fun refreshAfterSelectAll() {

        fastAdapter.notifyAdapterDataSetChanged()
        this.updateSelectionUi()
    }

    private fun refreshAfterClean() {

        fastAdapter.notifyAdapterDataSetChanged()
        this.updateSelectionUi()

    }

    /**
     * Keeps one observer: the observers the fragment owns on the previous list are removed before
     * a new list is observed. Each emission asks the server for the state of every sent photo. If
     * onImageInfo's database write makes the list emit again, the states are asked for again; this
     * stops once no state changes, since onImageInfo writes only on a change.
     */
    fun fetchImages() {

        refreshedImages?.removeObservers(this)
        val images = viewModel!!.getImages()
        refreshedImages = images
        images.observe(this, Observer { list ->

            fetchImageInfo(list)
        })

    }


    /**
     * Skips only records that are Stateless and have serverId 0; every other record is queried by
     * its server id.
     */
    private fun fetchImageInfo(list: List<ImageRecord>) {
        for (image in list) {
            if (image.state != "Stateless" || image.serverId != 0)
            IFAPApi.INSTANCE.getImageInfo(image.serverId).observe(this, Observer { response ->
                onImageInfo(image, response)
            })

        }
    }

    /**
     * Works on a copy built from the record's fields plus recordId, so the record held by the
     * observed list is not changed. The status letter is mapped as on upload, and the copy is
     * written only when its state differs.
     */
    private fun onImageInfo(image: ImageRecord, response: GenericResponse<*>?) {
        when (response?.status) {
            GenericResponse.SUCCESS -> {

                val clonedImage = ImageRecord(
                    image.timestamp,
                    image.imageSrc,
                    image.state,
                    image.scope,
                    image.relationItemNumber,
                    image.checksum,
                    image.serverId
                )
                clonedImage.recordId = image.recordId

                val res = response.data as InfoPhotoResponse

                val state: String

                state = when (res.photoStatus) {
                    "S" -> {
                        "Accepted"
                    }
                    "R" -> "Rejected"
                    "P" -> "Pending"
                    "I" -> "Error"
                    else -> "Stateless"
                }

                if (clonedImage.state != state) {
                    clonedImage.state = state
                    // GlobalScope.launch without a dispatcher runs the write on the default
                    // dispatcher, off the main thread.
                    GlobalScope.launch {
                        viewModel!!.updateImage(clonedImage)
                    }
                }
            }
        }
    }

    /**
     * True exactly when readOnly is; the delete action uses it to decide whether to delete on the
     * server as well.
     */
    fun hasFilledCredentials(): Boolean {
        return readOnly
    }

    /**
     * Applies a mode to the toolbar, filter bar, upload and camera buttons and the inherited menu
     * fields. Swipe refresh is turned off first and back on only when leaving selection as a
     * signed-in user. In selection mode attemptCount gets the close icon and pendingCodes the
     * select-all, clear and delete actions; outside it they get the back icon and the filter and
     * select actions, as in onPostCreate.
     */
    @SuppressLint("RestrictedApi")
    fun setSelectionMode(mode: Boolean) {

        swipe_refresh_layout.isActivated = false
        swipe_refresh_layout.isEnabled = false

        if (mode) {


            if (readOnly) {
                requireView().upload_images.visibility = View.VISIBLE
            } else requireView().upload_images.visibility = View.GONE


            requireView().toolbar_search_layout.visibility = View.GONE
            attemptCount = R.drawable.ic_close_bottom_menu_white
            pendingCodes = ArrayList()
            pendingCodes!!.add(R.id.select_all)
            pendingCodes!!.add(R.id.clean_selection)
            pendingCodes!!.add(R.id.delete_selected_old)
            camera_button.visibility = View.GONE
            filter_images.isEnabled = false
            filter_images.alpha = 0.3f



            // With a filter active, a signed-in user filtering Stateless or Error photos gets the
            // upload button in place of the filter bar; any other filter keeps the bar but hides
            // its clear button.
            if (imageState != null) {
                if (readOnly && (imageState == ImageState.Stateless || imageState == ImageState.Error)) {
                    requireView().upload_images.visibility = View.VISIBLE
                    requireView().filter_layout.visibility = View.GONE
                } else {
                    requireView().filter_layout.findViewById<CustomFontTextView>(R.id.filter_images).visibility =
                        View.GONE
                }
            }




        } else {

            filter_images.isEnabled = true
            filter_images.alpha = 1F
            requireView().upload_images.visibility = View.GONE
            requireView().toolbar_search_layout.visibility = View.VISIBLE
            attemptCount = R.drawable.ic_back_toolbar
            pendingCodes = ArrayList()
            pendingCodes!!.add(R.id.action_filter_images)
            pendingCodes!!.add(R.id.action_select)

            if (readOnly) {
                swipe_refresh_layout.setActivated(true)
                swipe_refresh_layout.setEnabled(true)
            }


            if (imageState == null) {

                camera_button.visibility = View.VISIBLE

            } else {
                requireView().upload_images.visibility = View.GONE

                requireView().filter_layout.visibility = View.VISIBLE
                requireView().filter_layout.findViewById<CustomFontTextView>(R.id.filter_images).visibility = View.VISIBLE
                camera_button.visibility = View.GONE
                requireView().toolbar_search_layout.visibility = View.GONE
            }
        }

        // Posted, so it runs after the current call returns.
        recycler.post(java.lang.Runnable {
            updateSelectionUi()
            listener!!.onVisibleRefresh()
        })
    }

    /**
     * Sets the title in pin from the selection count: 1 gives 1 selecionada and 3 gives 3
     * selecionadas, and a prompt shows when nothing is selected. Outside selection, pin is empty.
     * Upload is enabled only if a selected photo is Stateless or Error; delete and clear are
     * enabled only if anything is selected.
     */
    fun updateSelectionUi() {
        var actionbarTitle: String

        if (selectionMode) {
            isFallbackEnabled = false
            if (selectedImages.size > 0) {

                actionbarTitle = if (selectedImages.size == 1) " selecionada"
                else " selecionadas"

                actionbarTitle = selectedImages.size.toString() + actionbarTitle

            } else actionbarTitle = "Selecionar fotos"

            this.pin = actionbarTitle
        } else {
            this.pin = ""
            isFallbackEnabled = true
        }

        // upload_images may be null when no view is available, and then the button is skipped.
        if (upload_images != null) {
            val list = ArrayList<ImageItem>()

            for (item in selectedImages.values) {

                if (item.getState() == ImageState.Stateless || item.getState() == ImageState.Error)
                    list.add(item)
            }

            upload_images.isEnabled = list.size > 0
        }
        listener!!.onToggle(R.id.delete_selected_old, selectedImages.size > 0)
        listener!!.onToggle(R.id.clean_selection, selectedImages.size > 0)
        listener!!.onVisibleRefresh()
    }

    /**
     * Menu actions. Delete, select all, clear and filter return at once; select, and home while
     * selecting, fall through to setSelectionMode at the end; any other id is ignored.
     */
    @TargetApi(24)
    override fun onMenuItemSelected(id: Int) {
        super.onMenuItemSelected(id)

        when (id) {

            R.id.delete_selected_old -> {
                // Each selected image is removed from the database in a coroutine on the main
                // thread (a server call can only be observed there), and from the server as well
                // when hasFilledCredentials is true. The local file is deleted
                // right away.
                for (itemm in selectedImages) {
                    // itemm is a new val in each iteration, so each coroutine keeps its own entry.
                    // Dispatchers.Main dispatches, so these coroutines run after this handler
                    // returns, by which time the map below has been cleared.
                    GlobalScope.launch(Dispatchers.Main) {

                        viewModel!!.deleteImage(itemm.key)

                        if (hasFilledCredentials()) {
                            IFAPApi.INSTANCE.deleteImage(itemm.value.getServerId())
                                .observe(this@GalleryFragment, Observer { })
                        }
                    }

                    File(itemm.value.getImageUrl()).delete()
                }

                val inflater = layoutInflater
                val layout: View = inflater.inflate(
                    R.layout.toast,
                    toast_root_container
                )

                if (selectedImages.size == 1) {
                    layout.text.text =
                        selectedImages.size.toString() + " fotografia eliminada"
                } else {
                    layout.text.text =
                        selectedImages.size.toString() + " fotografias eliminadas"
                }

                val toast = Toast(requireActivity().baseContext)
                toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                toast.duration = (Toast.LENGTH_SHORT)
                toast.view = layout

                // Counts the image rows before the map is cleared. Deleting all of them ends
                // selection mode: 4 of 4 selected ends it, while 3 of 4 keeps it.
                var mSize = 0

                for (item in itemsAdapter.adapterItems) {
                    if (item is ImageItem) mSize++
                }

                if (selectedImages.size == mSize)
                    selectionMode = false

                toast.show()
                selectedImages.clear()
                setSelectionMode(selectionMode)
                updateState(selectionMode)
                return
            }

            // Selects every image row now in the grid and checks every header; the refresh is
            // posted, as in setItemSelected.
            R.id.select_all -> {

                selectedImages.clear()
                for (item in itemsAdapter.adapterItems) {
                    if (item is ImageItem) {
                        selectedImages.put(item.getRecordId(), item)
                        item.setChecked(true)
                    }
                    if (item is SectionItem) {
                        item.setChecked(true)
                    }
                }

                recycler.post {
                    this.refreshAfterSelectAll()
                }
                return
            }
            // Unchecks every row but stays in selection mode.
            R.id.clean_selection -> {
                selectedImages.clear()
                for (item in itemsAdapter.adapterItems) {
                    if (item is ImageItem) item.setChecked(false)
                    if (item is SectionItem) item.setChecked(false)
                }

                recycler.post {
                    this.refreshAfterClean()
                }
                return
            }
            // Toggles selection and reloads the list (only not-Pending images when selecting
            // without sign-in); the map is not cleared here.
            R.id.action_select -> {
                selectionMode = !selectionMode
                updateState(selectionMode)
            }
            R.id.action_filter_images -> {
                showBottomSheet()
                return
            }
            // Outside selection, back without sign-in returns to LoginActivity and closes this
            // activity, and the session reset runs in both cases. While selecting, back only
            // clears the selection and leaves selection mode.
            android.R.id.home -> {

                if (!selectionMode) {
                    if (!readOnly) {
                        val myIntent =
                            Intent(requireActivity().baseContext, LoginActivity::class.java)
                        startActivity(myIntent)
                        requireActivity().overridePendingTransition(
                            R.anim.fade_in,
                            R.anim.fade_out
                        )
                        requireActivity().finish()
                    }
                    listener!!.onSessionReset()
                    return
                } else {
                    selectedImages.clear()
                    selectionMode = false
                    updateState(false)
                }

            }
            else -> return
        }
        setSelectionMode(selectionMode)
    }

    /**
     * In compareByDate, with l one day later than r, parse(r).compareTo(parse(l)) is negative, so
     * l comes first.
     */
    companion object {
        /** Newest first: compares the two timestamps parsed with the format held by sortKey. */
        @JvmStatic
        fun compareByDate(sortKey: Ref.ObjectRef<SimpleDateFormat>, l: ImageItem, r: ImageItem): Int =
            sortKey.element.parse(r.getTimeStamp()).compareTo(sortKey.element.parse(l.getTimeStamp()))
    }
}
