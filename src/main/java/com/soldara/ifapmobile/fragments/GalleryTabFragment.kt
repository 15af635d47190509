/*
 * Builds the gallery screen in onViewCreated. That method must run before any handler, because
 * viewModel, sectionAdapter and tabListener are lateinit. Room data arrives through ImageViewModel
 * LiveData: the images observer refreshes the shared images list and, while no state filter is
 * active, lists it again through the selected tab. A filter instead swaps in its own source and
 * observer, held in filterSource and filterObserver. The selected list is shared by the adapter,
 * the selection toggle, the toolbar handler and the send and delete actions. Companion handlers
 * take the fragment as host and change its private state directly. Upload and refresh answers are
 * counted against the number of requests, so the dialog or spinner closes only after the last
 * answer.
 */
package com.soldara.ifapmobile.fragments

import android.app.Dialog
import android.content.Context
import android.content.Intent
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
import android.widget.Button
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.gridlayout.widget.GridLayout
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.tabs.TabLayout
import com.ifap.mobile.R
import com.soldara.ifapmobile.ViewIds
import com.soldara.ifapmobile.activities.CameraActivity
import com.soldara.ifapmobile.activities.ImageActivity
import com.soldara.ifapmobile.database.ImageRecord
import com.soldara.ifapmobile.models.GenericResponse
import com.soldara.ifapmobile.models.ImageState
import com.soldara.ifapmobile.models.InfoPhotoResponse
import com.soldara.ifapmobile.models.UploadPhotoResponse
import com.soldara.ifapmobile.networking.IFAPApi
import com.soldara.ifapmobile.util.AppUtils
import com.soldara.ifapmobile.viewmodel.ImageViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref
import java.io.File
import java.security.MessageDigest
import java.time.LocalDate
import java.time.format.DateTimeFormatter

/**
 * The gallery: tab 1 of the tab screen and the offline gallery of NewGalleryActivity. The photos of
 * Room are listed by day (newest first) under the tabs All and Unsynced; a state filter replaces the
 * list with the photos of one state; in selection mode single photos or whole days are chosen, then
 * sent to the server or deleted. Offline (no login) nothing is sent and photos open read-only.
 */
class GalleryTabFragment : BiometricFragment() {
    /**
     * Read from the IS_READ_ONLY argument. When true, it hides the send button, turns off
     * pull-to-refresh, skips server deletes and is passed to ImageActivity as offlineMode.
     */
    private var offlineMode = false
    private var currentTab = 0
    /**
     * The photo count of the active filter, as text. setFilterText also treats "0" as the value
     * that ends the filter.
     */
    private var filterText = "0"
    /**
     * Non-null while a state filter is shown. During that time the images observer leaves the list
     * alone, so the full list does not replace the filtered one.
     */
    private var filterState: ImageState? = null
    private var selectedTab: TabLayout.Tab? = null
    /**
     * Each tab has its own selection flag; isSelecting picks the flag that matches the selected
     * tab's position.
     */
    private var unsyncedMode = false
    private var allMode = false
    /**
     * Wrapped in Ref so that this fragment and the companion handlers swap the same filter source
     * and observer. The old observer is removed before a new one is stored.
     */
    private val filterSource = Ref.ObjectRef<LiveData<List<ImageRecord>>>()
    private val filterObserver = Ref.ObjectRef<Observer<List<ImageRecord>>>()
    /**
     * The latest full list from Room. It is shared with GalleryTabListener, and deleteSelected
     * prunes it before Room emits again.
     */
    private val images = ArrayList<ImageRecord>()
    /**
     * The chosen photos, shared by the adapter, the selection toggle and the toolbar handler.
     * onToolbarAction and setSelectionEnabled(false) both clear it when selection ends.
     */
    private val selected = ArrayList<ImageRecord>()
    private lateinit var viewModel: ImageViewModel
    private lateinit var sectionAdapter: SectionAdapter
    private lateinit var tabListener: GalleryTabListener

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_gallery_tab, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // If the arguments or the key are missing, the screen runs in online mode.
        offlineMode = arguments?.getBoolean(AppUtils.Helper.IS_READ_ONLY) ?: false
        viewModel = ViewModelProviders.of(this).get(ImageViewModel::class.java)
        val galleryToolbar = view.findViewById<Toolbar>(R.id.gallery_toolbar)
        val selectionToolbar = view.findViewById<Toolbar>(R.id.selection_toolbar)
        val fab = view.findViewById<FloatingActionButton>(R.id.take_picture_button)
        val actions = view.findViewById<LinearLayout>(R.id.selection_actions_layout)
        val sendButton = view.findViewById<Button>(R.id.send_photos_button)
        val filterView = view.findViewById<View>(R.id.filter_view)
        val loadedGallery = view.findViewById<ConstraintLayout>(R.id.loaded_gallery)
        val radioGroup = view.findViewById<RadioGroup>(R.id.filter_radio_group)
        val tabLayout = view.findViewById<TabLayout>(R.id.gallery_tab_layout)
        val refresh = view.findViewById<SwipeRefreshLayout>(R.id.gallery_refresh)

        sectionAdapter = SectionAdapter(this, ImageSelectionToggle(selected, sendButton, this))
        view.findViewById<RecyclerView>(R.id.gallery_sections).adapter = sectionAdapter
        tabListener = GalleryTabListener(this, view.findViewById(R.id.filter_header_text), emptyList(), images, sectionAdapter,
            selectionToolbar, galleryToolbar, view.findViewById(R.id.filter_empty_text), view.findViewById(R.id.clear_filter_button),
            filterView, fab, loadedGallery)
        tabLayout.addOnTabSelectedListener(tabListener)
        // Clearing the filter re-selects the current tab, or the first tab if none has been chosen
        // yet. The !! throws if the layout has no tabs.
        view.findViewById<View>(R.id.clear_filter_button).setOnClickListener { tabListener.onTabSelected(selectedTab ?: tabLayout.getTabAt(0)!!) }

        // The list is passed wrapped so that a handler can clear this same list when selection
        // ends.
        val selectedRef = Ref.ObjectRef<MutableList<ImageRecord>>().apply { element = selected }
        val toolbarListener = ToolbarClickListener(selectionToolbar, galleryToolbar, this, selectedRef, actions, fab)
        view.findViewById<View>(R.id.gallery_select_button).setOnClickListener(toolbarListener)
        view.findViewById<View>(R.id.cancel_selection_button).setOnClickListener(toolbarListener)

        val states = ArrayList<String>()
        // The states list fills asynchronously. The filter button reads whatever it holds at click
        // time to decide which radios are enabled.
        viewModel.getImageStates().observe(viewLifecycleOwner) { states.clear(); states.addAll(it) }
        val preferences = requireContext().getSharedPreferences(FILTER_PREFERENCES, Context.MODE_PRIVATE)
        view.findViewById<View>(R.id.gallery_filter_button).setOnClickListener(FilterClickListener(filterSource, fab, this, filterView,
            preferences, radioGroup, selectionToolbar, galleryToolbar, filterObserver, loadedGallery, states, viewModel))
        radioGroup.setOnCheckedChangeListener(RadioGroupListener(this, filterView, states, radioGroup, loadedGallery, filterSource,
            selectionToolbar, galleryToolbar, filterObserver, fab, viewModel))

        sendButton.visibility = if (offlineMode) View.GONE else View.VISIBLE
        sendButton.setOnClickListener { sendSelected() }
        view.findViewById<View>(R.id.delete_photos_button).setOnClickListener { deleteSelected() }
        fab.setOnClickListener { startActivity(Intent(requireContext(), CameraActivity::class.java)) }
        refresh.isEnabled = !offlineMode
        refresh.setOnRefreshListener { refreshStates(refresh) }

        // Every Room emission replaces the shared list and toggles the empty view. The list is
        // rebuilt through the tab listener only when no state filter is active.
        viewModel.getImages().observe(viewLifecycleOwner) { records ->
            images.clear()
            images.addAll(records) // buildSections orders them
            loadedGallery.findViewById<View>(ViewIds.emptyGalleryView).visibility = if (images.isEmpty()) View.VISIBLE else View.GONE
            if (filterState == null) {
                tabListener.onTabSelected(selectedTab ?: tabLayout.getTabAt(0)!!)
            }
        }
    }

    fun setCurrentTab(tab: Int) {
        currentTab = tab
    }

    /** "0" ends the state filter. */
    fun setFilterText(text: String) {
        filterText = text
        if (text == "0") {
            filterState = null
            filterObserver.element?.let { filterSource.element?.removeObserver(it) }
            filterObserver.element = null
        }
    }

    /** The chosen state and how many photos it has, or "" without a filter. */
    fun getHeaderText(): String {
        val state = filterState ?: return ""
        return "${getString(state.stateText)} ($filterText)"
    }

    /** The photos by day, newest first, each day under "Hoje", "Ontem" or its date. */
    fun buildSections(images: List<ImageRecord>): List<PhotoGroup> {
        // today is taken once, so every day in this call is labelled against the same date in the
        // device's default time zone.
        val today = LocalDate.now()
        val sections = ArrayList<PhotoGroup>()
        // Keeps insertion order, so days appear in the order their first photo comes out of the
        // sort.
        val days = LinkedHashMap<String, MutableList<ImageRecord>>()
        for (image in images.sortedWith(EntryComparator.INSTANCE as Comparator<ImageRecord>)) {
            // The first eight characters of yyyyMMdd_HHmmss are the day, so all photos taken on
            // one day share a key.
            days.getOrPut(image.timestamp.take(8)) { ArrayList() }.add(image)
        }
        for ((day, photos) in days) {
            // Throws DateTimeParseException if a timestamp does not start with eight date digits.
            val date = LocalDate.parse(day, DateTimeFormatter.BASIC_ISO_DATE)
            // today minus one day gets the yesterday title. Every other date, including future
            // ones, is formatted as dd/MM/yyyy.
            val title = when (date) {
                today -> getString(R.string.today_string_gallery)
                today.minusDays(1) -> getString(R.string.yesterday_string_gallery)
                else -> date.format(DateTimeFormatter.ofPattern("dd/MM/yyyy"))
            }
            sections.add(PhotoGroup(title, photos))
        }
        return sections
    }

    fun setSelectedTab(tab: TabLayout.Tab) {
        selectedTab = tab
    }

    /** Selection mode on the Unsynced tab. */
    fun setUnsyncedMode(enabled: Boolean) {
        unsyncedMode = enabled
    }

    /** Selection mode on the All tab. */
    fun setAllMode(enabled: Boolean) {
        allMode = enabled
    }

    /**
     * Tab position 1 uses the Unsynced flag. Every other position, and the case where no tab has
     * been chosen yet, uses the All flag.
     */
    private fun isSelecting() = if (currentTabPosition() == 1) unsyncedMode else allMode

    private fun currentTabPosition() = selectedTab?.position ?: 0

    /** A photo tapped: chosen or not in selection mode, otherwise its detail. */
    private fun onPhotoTapped(item: PhotoItem, toggle: ImageSelectionToggle) {
        if (isSelecting()) {
            // The item flag drives the check mark. The toggle keeps the shared selected list in
            // step, and then the whole list is bound again.
            item.selected = !item.selected
            toggle.toggleSelection(item.record)
            sectionAdapter.notifyDataSetChanged()
        } else {
            startActivity(Intent(requireContext(), ImageActivity::class.java)
                .putExtra("image", item.record).putExtra("offlineMode", offlineMode))
        }
    }

    /** Sends the chosen photos that the server has not accepted, one request each, under a progress dialog. */
    private fun sendSelected() {
        // Photos in state Accepted are skipped; all others, including Error ones, are sent again.
        val toSend = selected.filter { it.state != "Accepted" }
        if (toSend.isEmpty()) {
            return
        }
        val dialogView = layoutInflater.inflate(R.layout.upload_photo_dialog, null)
        // The dialog cannot be cancelled, so it stays open until onPhotosLoaded dismisses it after
        // the last answer.
        val dialog = AlertDialog.Builder(requireContext()).setView(dialogView).setCancelable(false).create()
        val progressBar = dialogView.findViewById<ProgressBar>(R.id.progressBar)
        val countText = dialogView.findViewById<TextView>(R.id.progress_count)
        countText.text = getString(R.string.gallery_sent_count, 0, toSend.size)
        dialog.show()
        // Every upload's observer shares these two values: the number of answers so far and the
        // updated copies to save at the end.
        val answered = Ref.IntRef()
        val updated = Ref.ObjectRef<MutableList<ImageRecord>>().apply { element = ArrayList() }
        for (image in toSend) {
            val upload = IFAPApi.INSTANCE.uploadImage(File(image.imageSrc))
            val source = Ref.ObjectRef<LiveData<*>>().apply { element = upload }
            // Each observer gets a clone, so the records in selected and images stay unchanged
            // until Room emits the saved copies. The arguments are in the order onPhotosLoaded
            // takes them.
            upload.observe(viewLifecycleOwner, ResponseObserver(answered, progressBar, toSend.size, countText, toSend, dialog,
                image.clone() as ImageRecord, updated, source, this, viewModel))
        }
    }

    /** Deletes the chosen photos from Room and their files, and from the server those it has. */
    private fun deleteSelected() {
        for (image in selected.toList()) {
            // A serverId of 0 marks a photo the server never stored. In offline mode no server
            // call is made at all.
            if (image.serverId != 0 && !offlineMode) {
                // The answer is ignored, so the local copy is deleted whether or not the server
                // call succeeds.
                IFAPApi.INSTANCE.deleteImage(image.serverId).observe(viewLifecycleOwner) { }
            }
            // The !! throws if a chosen record has no Room id.
            viewModel.deleteImage(image.recordId!!)
            File(image.imageSrc).delete()
            // Removes the photo from the shared list now, before Room's next emission.
            images.removeAll(SamePhotoFilter(image))
        }
        selected.clear()
        leaveSelection()
    }

    /** Asks the server for the state of every sent photo and keeps the ones that changed. */
    private fun refreshStates(refresh: SwipeRefreshLayout) {
        // Only photos that have a server id can be asked about.
        val sent = images.filter { it.serverId != 0 }
        var answers = 0
        // With nothing to ask, no answer will arrive to stop the spinner, so it is stopped here.
        if (sent.isEmpty()) {
            refresh.isRefreshing = false
        }
        for (image in sent) {
            IFAPApi.INSTANCE.getImageInfo(image.serverId).observe(viewLifecycleOwner) { response ->
                if (response?.status == GenericResponse.LOADING) {
                    return@observe
                }
                if (response?.status == GenericResponse.SUCCESS) {
                    val state = stateOf((response.data as InfoPhotoResponse).photoStatus)
                    // Only a changed state is saved. The change goes on a clone, written on the IO
                    // dispatcher.
                    if (state != image.state) {
                        val changed = image.clone() as ImageRecord
                        changed.state = state
                        GlobalScope.launch(Dispatchers.IO) { GalleryImageUpdateAction(viewModel, changed).run() }
                    }
                }
                // Errors and missing data count as answers too, so the spinner stops once every
                // request has answered. For example, 4 sent photos stop it on the fourth answer of
                // any kind.
                if (++answers == sent.size) {
                    refresh.isRefreshing = false
                }
            }
        }
    }

    private fun leaveSelection() {
        val view = requireView()
        // Passing the cancel button as the clicked view makes onToolbarAction take its leaving
        // branch, which clears selected and turns selection off in the adapter.
        onToolbarAction(view.findViewById(R.id.selection_toolbar), view.findViewById(R.id.gallery_toolbar), this,
            Ref.ObjectRef<MutableList<ImageRecord>>().apply { element = selected },
            view.findViewById(R.id.selection_actions_layout), view.findViewById(R.id.take_picture_button),
            view.findViewById(R.id.cancel_selection_button))
    }

    /** The day groups of the gallery list, each a title (with a check box in selection mode) over a grid of photos. */
    class SectionAdapter(private val fragment: GalleryTabFragment, private val toggle: ImageSelectionToggle) :
        RecyclerView.Adapter<SectionAdapter.Holder>() {
        private var groups: List<SelectablePhotoGroup> = emptyList()
        private var selectionEnabled = false

        class Holder(view: View) : RecyclerView.ViewHolder(view)

        fun setSections(sections: List<PhotoGroup>) {
            /**
             * Each photo starts checked if the shared selected list contains it. The day's box
             * starts unchecked on every rebuild.
             */
            groups = sections.map { section ->
                SelectablePhotoGroup(section.title, false, section.photos.map { PhotoItem(it, fragment.selected.contains(it)) })
            }
            notifyDataSetChanged()
        }

        fun setSelectionEnabled(enabled: Boolean) {
            selectionEnabled = enabled
            // Turning selection off forgets every choice, clearing both the shared list and each
            // group and photo flag.
            if (!enabled) {
                fragment.selected.clear()
                for (group in groups) {
                    group.isSelected = false
                    group.photos.forEach { it.selected = false }
                }
            }
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            Holder(LayoutInflater.from(parent.context).inflate(R.layout.gallery_section_item, parent, false))

        override fun getItemCount() = groups.size

        override fun onBindViewHolder(holder: Holder, position: Int) {
            val group = groups[position]
            val view = holder.itemView
            val grid = view.findViewById<GridLayout>(R.id.gallery_section_grid)
            val check = view.findViewById<CheckBox>(R.id.gallery_section_check)
            view.findViewById<TextView>(R.id.gallery_section_title).text = group.title
            check.visibility = if (selectionEnabled) View.VISIBLE else View.GONE
            check.isChecked = group.isSelected
            val groupRef = Ref.ObjectRef<SelectablePhotoGroup>().apply { element = group }
            val toggleRef = Ref.ObjectRef<ImageSelectionToggle>().apply { element = toggle }
            val adapterRef = Ref.ObjectRef<SectionAdapter>().apply { element = this@SectionAdapter }
            val checkRef = Ref.ObjectRef<CheckBox>().apply { element = check }
            // The arguments are in the order handleGridClick takes them; the Refs give it the
            // group, toggle, adapter and box of this row.
            check.setOnClickListener(GridClickListener(fragment, group.photos, fragment.selected, grid, grid, groupRef, view,
                toggleRef, adapterRef, checkRef))
            // Holders are recycled, so the previous day's cells are removed before this day's
            // cells are inflated.
            grid.removeAllViews()
            for (item in group.photos) {
                val cell = LayoutInflater.from(view.context).inflate(R.layout.gallery_photo_item, grid, false)
                // The 20 is in pixels of the bitmap that Glide passes to the transform.
                Glide.with(cell).load(item.record.imageSrc).centerCrop()
                    .transform(RoundedCornersTransform(view.context, 20f)).into(cell.findViewById(R.id.gallery_photo_image))
                cell.findViewById<ImageView>(R.id.gallery_photo_state).setImageResource(stateIcon(item.record.state))
                cell.findViewById<View>(R.id.gallery_photo_check).visibility = if (item.selected) View.VISIBLE else View.GONE
                cell.setOnClickListener { fragment.onPhotoTapped(item, toggle) }
                grid.addView(cell)
            }
        }
    }

    /** A photo of a day group. */
    class PhotoItem(val record: ImageRecord, var selected: Boolean)

    /**
     * Draws the bitmap with its corners rounded by radius pixels.
     */
    class RoundedCornersTransform(context: Context, private val radius: Float) : BitmapTransformation() {
        /**
         * The result has the source bitmap's size, not outWidth by outHeight. The rectangle covers
         * the whole source, so only the four corners are cut away.
         */
        override fun transform(pool: BitmapPool, toTransform: Bitmap, outWidth: Int, outHeight: Int): Bitmap {
            val result = pool.get(toTransform.width, toTransform.height, Bitmap.Config.ARGB_8888)
            val paint = Paint(Paint.ANTI_ALIAS_FLAG)
            paint.shader = BitmapShader(toTransform, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
            val rect = RectF(0f, 0f, toTransform.width.toFloat(), toTransform.height.toFloat())
            Canvas(result).drawRoundRect(rect, radius, radius, paint)
            return result
        }

        /**
         * The radius is part of the key, so results cached on disk with different radii are kept
         * apart.
         */
        override fun updateDiskCacheKey(messageDigest: MessageDigest) {
            messageDigest.update("RoundedCornersTransform$radius".toByteArray())
        }

        /**
         * Equality and hash depend on the radius alone, so two transforms with the same radius
         * count as the same for Glide's caches.
         */
        override fun equals(other: Any?) = other is RoundedCornersTransform && other.radius == radius

        override fun hashCode() = radius.hashCode()
    }

    companion object {
        /**
         * Name of the SharedPreferences file handed to the filter button's listener.
         */
        private const val FILTER_PREFERENCES = "GALLERY_FILTER"
        /**
         * Maps each radio id to its state. onFilterAction enables only these radios, and
         * handleRadioCheckedChanged ignores any checked id that is not in this map.
         */
        private val FILTER_RADIOS = mapOf(
            R.id.filter_stateless to ImageState.Stateless, R.id.filter_pending to ImageState.Pending,
            R.id.filter_accepted to ImageState.Accepted, R.id.filter_rejected to ImageState.Rejected,
            R.id.filter_error to ImageState.Error)

        /** The state the server's photoStatus letter stands for. */
        private fun stateOf(photoStatus: String?) = when (photoStatus) {
            "S" -> "Accepted"
            "R" -> "Rejected"
            "P" -> "Pending"
            "I" -> "Error"
            else -> "Stateless"
        }

        /**
         * Maps a state string to its card icon. Any unknown state, Stateless included, falls back
         * to ic_photo_card_state_por_enviar.
         */
        private fun stateIcon(state: String) = when (state) {
            "Accepted" -> R.drawable.ic_photo_card_state_aceite
            "Rejected" -> R.drawable.ic_photo_card_state_rejeitada
            "Pending" -> R.drawable.ic_photo_card_state_submetida
            "Error" -> R.drawable.ic_photo_card_state_erro
            else -> R.drawable.ic_photo_card_state_por_enviar
        }

        /** Newest first: the timestamps are yyyyMMdd_HHmmss. */
        @JvmStatic
        fun compareRecords(first: ImageRecord, second: ImageRecord): Int = second.timestamp.compareTo(first.timestamp)

        /** Select (on the gallery toolbar) enters selection mode; cancel (on the selection toolbar) leaves it. */
        @JvmStatic
        fun onToolbarAction(primaryToolbar: Toolbar, secondaryToolbar: Toolbar, host: GalleryTabFragment, callback: Ref.ObjectRef<*>,
                            view: View, fab: FloatingActionButton, clicked: View) {
            // Only the select button enters selection mode; any other clicked view, such as the
            // cancel button, leaves it.
            val selecting = clicked.id == R.id.gallery_select_button
            primaryToolbar.visibility = if (selecting) View.VISIBLE else View.GONE
            secondaryToolbar.visibility = if (selecting) View.GONE else View.VISIBLE
            view.visibility = if (selecting) View.VISIBLE else View.GONE
            // On leaving, the camera button comes back only on tab 0.
            if (selecting) fab.hide() else if (host.currentTabPosition() == 0) fab.show()
            // Only the current tab's mode flag is set, so the other tab keeps its own.
            if (host.currentTabPosition() == 1) host.setUnsyncedMode(selecting) else host.setAllMode(selecting)
            if (!selecting) {
                (callback.element as MutableList<*>).clear()
                // The send button starts disabled for the next selection.
                view.findViewById<View>(R.id.send_photos_button).isEnabled = false
            }
            host.sectionAdapter.setSelectionEnabled(selecting)
        }

        /** The check box of a day: every photo of the day chosen, or none. */
        @JvmStatic
        fun handleGridClick(host: GalleryTabFragment, itemList: List<*>, secondList: List<*>, gridLayout: GridLayout, gridLayout2: GridLayout,
                            firstRef: Ref.ObjectRef<*>, view: View, secondRef: Ref.ObjectRef<*>, thirdRef: Ref.ObjectRef<*>,
                            fourthRef: Ref.ObjectRef<*>, clicked: View) {
            // The Ref contents are cast without checks, so a Ref holding another type throws
            // ClassCastException.
            val group = firstRef.element as SelectablePhotoGroup
            val toggle = secondRef.element as ImageSelectionToggle
            // The box has already changed when the click arrives, so its new checked state is what
            // the whole day should become.
            group.isSelected = (fourthRef.element as CheckBox).isChecked
            for (item in itemList) {
                item as PhotoItem
                // Only photos whose flag differs are toggled, so photos that were already chosen
                // are not flipped back by the toggle.
                if (item.selected != group.isSelected) {
                    item.selected = group.isSelected
                    toggle.toggleSelection(item.record)
                }
            }
            (thirdRef.element as SectionAdapter).notifyDataSetChanged()
        }

        /** The filter button: the state list takes the screen, the states that have photos can be chosen. */
        @JvmStatic
        fun onFilterAction(property: Ref.ObjectRef<*>, fab: FloatingActionButton, host: GalleryTabFragment, view: View,
                           preferences: SharedPreferences, radioGroup: RadioGroup, primaryToolbar: Toolbar, secondaryToolbar: Toolbar,
                           reference: Ref.ObjectRef<*>, secondView: View, items: List<*>, viewModel: ImageViewModel, clicked: View) {
            showFilterPanel(host, true, view, secondView, primaryToolbar, secondaryToolbar, fab)
            radioGroup.clearCheck() // choosing the same state again is a change too
            for ((id, state) in FILTER_RADIOS) {
                // state.name is the enum constant's name, so the states list must use exactly that
                // spelling, for example Pending, for the radio to be enabled.
                radioGroup.findViewById<View>(id).isEnabled = items.contains(state.name)
            }
        }

        /** A state chosen: the list shows that state's photos under a header, and the filter closes. */
        @JvmStatic
        fun handleRadioCheckedChanged(host: GalleryTabFragment, view: View, list: List<*>, radioGroup: RadioGroup, galleryView: View,
                                      firstRef: Ref.ObjectRef<*>, toolbar: Toolbar, galleryToolbar: Toolbar, secondRef: Ref.ObjectRef<*>,
                                      fab: FloatingActionButton, viewModel: ImageViewModel, group: RadioGroup, checkedId: Int) {
            // a radio being unchecked is reported too (clearCheck): only a checked one chooses
            val state = FILTER_RADIOS[checkedId]?.takeIf { group.findViewById<RadioButton>(checkedId).isChecked } ?: return
            @Suppress("UNCHECKED_CAST")
            val source = firstRef as Ref.ObjectRef<LiveData<List<ImageRecord>>>
            @Suppress("UNCHECKED_CAST")
            val observer = secondRef as Ref.ObjectRef<Observer<List<ImageRecord>>>
            // The previous filter's observer is detached first, so only one state's photos feed
            // the list.
            observer.element?.let { source.element?.removeObserver(it) }
            val page = host.requireView()
            val header = page.findViewById<TextView>(R.id.filter_header_text)
            observer.element = Observer { records ->
                host.filterState = state
                // Written directly, not through setFilterText, so a state with no photos shows 0
                // without ending the filter.
                host.filterText = records.size.toString()
                header.text = host.getHeaderText()
                header.visibility = View.VISIBLE
                page.findViewById<View>(R.id.filter_empty_text).visibility = if (records.isEmpty()) View.VISIBLE else View.GONE
                page.findViewById<View>(R.id.clear_filter_button).visibility = View.VISIBLE
                host.sectionAdapter.setSections(host.buildSections(records))
            }
            source.element = viewModel.getImagesByState(state)
            source.element!!.observe(host.viewLifecycleOwner, observer.element!!)
            showFilterPanel(host, false, view, galleryView, toolbar, galleryToolbar, fab)
        }

        /** The state list over the whole screen (tab bars, toolbars and camera button hidden), or the gallery back. */
        private fun showFilterPanel(host: GalleryTabFragment, shown: Boolean, panel: View, gallery: View, selectionToolbar: Toolbar,
                                    galleryToolbar: Toolbar, fab: FloatingActionButton) {
            val galleryVisibility = if (shown) View.GONE else View.VISIBLE
            panel.visibility = if (shown) View.VISIBLE else View.GONE
            gallery.visibility = galleryVisibility
            // The selection toolbar is hidden both when the panel opens and when it closes.
            selectionToolbar.visibility = View.GONE
            galleryToolbar.visibility = galleryVisibility
            // Looked up in the host activity. If that activity has no tab_layout view, the ?.
            // chain skips it and nothing is hidden.
            host.activity?.findViewById<View>(R.id.tab_layout)?.visibility = galleryVisibility
            if (shown) fab.hide() else fab.show()
        }

        /**
         * One photo's upload answered: its state and server id are kept, the dialog counts it, and
         * when every photo has answered the records are saved and selection mode ends.
         */
        @JvmStatic
        fun onPhotosLoaded(photoRef: Ref.IntRef, progressBar: ProgressBar, count: Int, titleView: TextView, items: List<*>,
                           dialog: Dialog, record: ImageRecord, firstRef: Ref.ObjectRef<*>, secondRef: Ref.ObjectRef<*>,
                           host: GalleryTabFragment, viewModel: ImageViewModel, response: GenericResponse<*>?) {
            // Only SUCCESS or ERROR counts as an answer; LOADING or null returns before anything
            // changes. The upload's observers are removed only after a counted answer, so one
            // photo is never counted twice.
            when (response?.status) {
                GenericResponse.SUCCESS -> {
                    val answer = response.data as UploadPhotoResponse
                    record.state = stateOf(answer.photoStatus)
                    record.serverId = answer.photoid
                }
                GenericResponse.ERROR -> record.state = "Error"
                else -> return
            }
            (secondRef.element as LiveData<*>).removeObservers(host.viewLifecycleOwner)
            @Suppress("UNCHECKED_CAST")
            val updated = firstRef.element as MutableList<ImageRecord>
            updated.add(record)
            // This counter is shared by all uploads. Progress is answers*100/count with integer
            // division, so 3 photos give 33, 66 and then 100.
            photoRef.element++
            progressBar.progress = photoRef.element * 100 / count
            titleView.text = host.getString(R.string.gallery_sent_count, photoRef.element, count)
            // Only the last answer saves the batch. The save is launched on the IO dispatcher
            // without waiting, so the dialog closes and selection ends before the write completes.
            if (photoRef.element == count) {
                GlobalScope.launch(Dispatchers.IO) {
                    for (image in updated) {
                        GalleryImageUpdateAction(viewModel, image).run()
                    }
                }
                dialog.dismiss()
                host.leaveSelection()
            }
        }
    }
}
