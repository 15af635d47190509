/*
 * Shows, in two tabs, the parcels and the investment polygons the IFAP API returns for the
 * device's last known location. ExplorationsFragment reads that location through the fused
 * location client only once location permission is flagged as granted. It then observes two API
 * calls whose LiveData results fill the parcel list (tab 0) and the investment list (tab 1) and
 * switch an empty-state view. Parcel rows expand to show a nested sub-parcel list, and tapping a
 * sub-parcel opens ExplorationsMapActivity. A 401 from either call offers a dialog that resets the
 * network credentials and restarts at LoginActivity.
 */
package com.soldara.ifapmobile.fragments

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.Toast
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.material.tabs.TabLayout
import com.ifap.mobile.R
import com.soldara.ifapmobile.IFAPApplication
import com.soldara.ifapmobile.activities.ExplorationsMapActivity
import com.soldara.ifapmobile.activities.LoginActivity
import com.soldara.ifapmobile.adapters.ExplorationsParcelAdapter
import com.soldara.ifapmobile.models.GenericResponse
import com.soldara.ifapmobile.models.InvestmentPolygon
import com.soldara.ifapmobile.models.Parcel
import com.soldara.ifapmobile.models.ResponseInvestment
import com.soldara.ifapmobile.models.ResponseParcel
import com.soldara.ifapmobile.models.SubParcel
import com.soldara.ifapmobile.networking.IFAPApi
import com.soldara.ifapmobile.util.AppUtils.Helper
import com.soldara.ifapmobile.util.PrefKeys

/**
 * The fields below are shared by the loadExplorations callbacks and the tab listener. The two
 * lists decide what the tab listener shows, and selectedTab decides whether the investment
 * callback may change visibility.
 */
class ExplorationsFragment : BiometricFragment() {

    private lateinit var investmentAdapter: ExplorationsParcelAdapter
    private lateinit var explorationAdapter: ParcelAdapter
    /**
     * Replaced, not mutated, on each parcel SUCCESS. It stays empty until then, so tab 0 shows the
     * empty view.
     */
    var parcelItems: List<ParcelItem> = ArrayList()
    /**
     * Null until the user picks a tab, because tab 0 is selected before the listener is attached.
     */
    private var selectedTab: TabLayout.Tab? = null
    var investmentPolygons: List<InvestmentPolygon> = ArrayList()
    private lateinit var fusedLocationClient: FusedLocationProviderClient
    /**
     * Request code sent with the permission request; the activity receives the answer.
     */
    private val permissionRequestCode = 1
    /**
     * Gate for loadExplorations: while false, it reads no location and makes no API call.
     */
    private var locationPermissionGranted = false
    private var lastLocation: Location? = null

    /**
     * Pairs a parcel with its row's expanded flag. The flag is mutable so ParcelAdapter.toggleItem
     * can flip it in place.
     */
    class ParcelItem(val parcel: Parcel, var expanded: Boolean)

    /**
     * Records a permission result and reloads. With true, the location read and both API calls
     * start; with false, loadExplorations returns without doing anything.
     */
    fun setLocationPermissionGranted(status: Boolean) {
        locationPermissionGranted = status
        loadExplorations()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The client must exist before loadExplorations runs, since loadExplorations reads it
        // whenever the permission flag is true.
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(requireActivity())
        // The permission flag starts false, so this call loads only if the flag was already set to
        // true.
        loadExplorations()

        val explorationsRV = view.findViewById<RecyclerView>(R.id.explorations_recycler_view)
        val explorationsInvestmentRv = view.findViewById<RecyclerView>(R.id.explorations_investment_recycler_view)
        val setEmpty = view.findViewById<ConstraintLayout>(R.id.empty_parcel_list)

        val tabLayout = view.findViewById<TabLayout>(R.id.explorations_tab_layout)
        // Selected before the listener is attached, so this selection does not reach onTabSelected
        // and selectedTab stays null.
        tabLayout.getTabAt(0)!!.select()
        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                selectedTab = tab
                // Each tab hides the other list and shows its own list, or the empty view if its
                // data has not arrived. For example, switching to tab 1 before
                // getInvestmentPolygons succeeds shows the empty view.
                when (tab.position) {
                    0 -> {
                        explorationsInvestmentRv.visibility = View.GONE
                        if (parcelItems.isEmpty()) {
                            setEmpty.visibility = View.VISIBLE
                            explorationsRV.visibility = View.GONE
                        } else {
                            setEmpty.visibility = View.GONE
                            explorationsRV.visibility = View.VISIBLE
                        }
                    }
                    1 -> {
                        explorationsRV.visibility = View.GONE
                        if (investmentPolygons.isEmpty()) {
                            setEmpty.visibility = View.VISIBLE
                            explorationsInvestmentRv.visibility = View.GONE
                        } else {
                            setEmpty.visibility = View.GONE
                            explorationsInvestmentRv.visibility = View.VISIBLE
                        }
                    }
                }
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {

            }

            override fun onTabReselected(tab: TabLayout.Tab) {}
        })
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_explorations, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Prompts the user for permission to use the device location.
     */
    fun requestLocationPermission() {
        // If the permission is already held, loading starts at once. Otherwise the system prompt
        // is shown and this method returns without loading.
        if (ContextCompat.checkSelfPermission(requireActivity().applicationContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            locationPermissionGranted = true
            loadExplorations()
        } else {
            // The request goes through the activity, so the result arrives at the activity's
            // onRequestPermissionsResult rather than at this fragment.
            ActivityCompat.requestPermissions(requireActivity(),
                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                permissionRequestCode)
        }
    }

    /**
     * Reads the last known location, then requests the parcels and the investment polygons for it.
     * Both results arrive asynchronously and update views looked up when this method runs. Those
     * lookups are nullable because the fragment may have no view at that moment.
     */
    private fun loadExplorations() {
        val explorationsRV = view?.findViewById<RecyclerView>(R.id.explorations_recycler_view)
        val explorationsInvestmentRv = view?.findViewById<RecyclerView>(R.id.explorations_investment_recycler_view)
        val setEmpty = view?.findViewById<ConstraintLayout>(R.id.empty_parcel_list)

        // Fresh on each call; the observers below append to these captured lists.
        val itemsList = ArrayList<Parcel>()
        val investmentList = ArrayList<InvestmentPolygon>()

        try {
            if (locationPermissionGranted) {
                // Reading lastLocation can throw SecurityException if the permission is missing
                // while the flag is true; the catch at the end handles that.
                val locationResult = fusedLocationClient.lastLocation
                locationResult.addOnCompleteListener {
                    // A device without a last known location answers null: nothing is listed.
                    if (it.isSuccessful && it.result != null) {
                        val lat : Double
                        val lng : Double
                        lastLocation = it.result
                        lat = lastLocation!!.latitude
                        lng = lastLocation!!.longitude

                        // Observed on the activity's lifecycle, so delivery follows the activity
                        // rather than this fragment's view.
                        IFAPApi.INSTANCE.getUserParcels(lat, lng).observe(requireActivity(), {
                            // After the fragment's view is gone the answer has nowhere to go.
                            val loadingImageView = view?.findViewById<ImageView>(R.id.loaderImg) ?: return@observe

                            // status 91: loading, 90: completed, 92: error
                            when (it?.status) {
                                GenericResponse.LOADING -> {
                                    Helper.showImageLoading(loadingImageView, requireActivity())
                                }
                                GenericResponse.SUCCESS -> {
                                    Helper.hideImageLoading(loadingImageView)

                                    (it.data as ResponseParcel).items.forEach { parcel: Parcel ->
                                        itemsList.add(parcel)
                                    }
                                    if (itemsList.isNotEmpty()) {
                                        explorationsRV?.visibility = View.VISIBLE
                                        setEmpty?.visibility = View.GONE
                                        // toParcelItems starts every row collapsed and a new
                                        // adapter is set, so expanded rows reset on each
                                        // successful load.
                                        parcelItems = toParcelItems(itemsList)
                                        explorationAdapter = ParcelAdapter(parcelItems)
                                        explorationsRV?.adapter = explorationAdapter
                                    } else {
                                        explorationsRV?.visibility = View.GONE
                                        setEmpty?.visibility = View.VISIBLE
                                    }
                                }
                                GenericResponse.ERROR -> {
                                    Helper.hideImageLoading(loadingImageView)
                                    when (it.errorType) {
                                        // 401 asks to log in again; other errors are told in a toast.
                                        401 -> {
                                            // Cancelable, so dismissing it keeps the user on this
                                            // screen; only the OK button leads to login.
                                            val dialogBuilder = AlertDialog.Builder(requireActivity(), R.style.dialog)
                                            dialogBuilder.setTitle(getString(R.string.session_expired_title))
                                            dialogBuilder.setMessage(getString(R.string.session_expired_msg))
                                            dialogBuilder.setCancelable(true)
                                            dialogBuilder.setPositiveButton(
                                                getString(R.string.ok)
                                            ) { dialog, _ ->
                                                IFAPApplication.companion.usernameNetwork = Helper.getStringResource(PrefKeys.serverUsername)!!
                                                IFAPApplication.companion.passwordNetwork = Helper.getStringResource(PrefKeys.serverPassword)!!
                                                val intent =
                                                    Intent(requireContext(), LoginActivity::class.java)
                                                // CLEAR_TASK with NEW_TASK starts LoginActivity as
                                                // the only activity in a new task, and finish() also
                                                // closes the current activity.
                                                intent.flags =
                                                    Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                                                startActivity(intent)
                                                requireActivity().finish()
                                            }

                                            dialogBuilder.show()
                                        }
                                        else -> Toast.makeText(requireContext(), getString(R.string.label_error_service), Toast.LENGTH_LONG).show()
                                    }
                                }
                            }
                        })
                        // This observer has no LOADING branch; the loader image follows only the
                        // parcel request.
                        IFAPApi.INSTANCE.getInvestmentPolygons(lat, lng) .observe(requireActivity(), {
                            when(it?.status){
                                GenericResponse.SUCCESS -> {
                                    (it.data as ResponseInvestment).items.forEach { investmentPolygon: InvestmentPolygon ->
                                        investmentList.add(investmentPolygon)
                                    }
                                    // The investment list and the empty view are set here only
                                    // while the investments' tab is selected.
                                    if (investmentList.isNotEmpty()) {
                                        // selectedTab is null until the user picks a tab, so on
                                        // first load the investment views keep their current
                                        // visibility.
                                        if (selectedTab?.position == 1) {
                                            explorationsInvestmentRv?.visibility = View.VISIBLE
                                            setEmpty?.visibility = View.GONE
                                        }
                                        // The adapter is attached even when tab 1 is not showing,
                                        // so switching to that tab later shows the list at once.
                                        investmentPolygons = investmentList
                                        investmentAdapter = ExplorationsParcelAdapter(investmentPolygons)
                                        explorationsInvestmentRv?.adapter = investmentAdapter
                                    } else if (selectedTab?.position == 1) {
                                        explorationsInvestmentRv?.visibility = View.GONE
                                        setEmpty?.visibility = View.VISIBLE
                                    }
                                }
                                GenericResponse.ERROR -> {
                                    // Only 401 is handled here; other error types leave the
                                    // investment views unchanged and show no message.
                                    when (it.errorType) {
                                        401 -> {
                                            val dialogBuilder = AlertDialog.Builder(requireActivity(), R.style.dialog)
                                            dialogBuilder.setTitle(getString(R.string.session_expired_title))
                                            dialogBuilder.setMessage(getString(R.string.session_expired_msg))
                                            dialogBuilder.setCancelable(true)
                                            dialogBuilder.setPositiveButton(
                                                getString(R.string.ok)
                                            ) { dialog, _ ->
                                                IFAPApplication.companion.usernameNetwork = Helper.getStringResource(PrefKeys.serverUsername)!!
                                                IFAPApplication.companion.passwordNetwork = Helper.getStringResource(PrefKeys.serverPassword)!!
                                                val intent =
                                                    Intent(requireContext(), LoginActivity::class.java)
                                                intent.flags =
                                                    Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                                                startActivity(intent)
                                                requireActivity().finish()
                                            }

                                            dialogBuilder.show()
                                        }
                                    }
                                }
                            }

                        })
                    } else {
                        // Reached on a failed task or on a null location; in the null case the
                        // logged exception is null.
                        Log.e("DeviceLocation", "Exception: %s", it.exception)
                    }
                }
            }
        } catch (e: SecurityException) {
            // Only logged, so a missing permission leaves both lists as they were.
            Log.e("Exception: %s", e.message, e)
        }
    }

    /**
     * Wraps each parcel in list order, all collapsed; an empty list yields an empty list.
     */
    private fun toParcelItems(list: List<Parcel>): List<ParcelItem> {
        val items = ArrayList<ParcelItem>()
        for (parcel in list) {
            items.add(ParcelItem(parcel, false))
        }
        return items
    }

    /**
     * One row per parcel. Its expanded flag lives in the shared ParcelItem, so expansion is kept
     * when row views are recycled.
     */
    private class ParcelAdapter(private val parcels: List<ParcelItem>) :
        RecyclerView.Adapter<ParcelAdapter.ParcelViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ParcelViewHolder {
            val layoutInflater = LayoutInflater.from(parent.context)
            val view = layoutInflater.inflate(R.layout.explorations_parcel_item, parent, false)

            return ParcelViewHolder(view)
        }

        inner class ParcelViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val numberText: TextView = itemView.findViewById(R.id.explorations_parcel_number_text_view)
            val nameText: TextView = itemView.findViewById(R.id.explorations_parcel_name_text_view)
            val areaText: TextView = itemView.findViewById(R.id.explorations_area_text_view)
            val arrowImage: ImageView = itemView.findViewById(R.id.arrow_image)
            val subParcelRecycler: RecyclerView = itemView.findViewById(R.id.explorations_subparcel_recycler_view)

            init {
                // The position is read when the click happens, not at bind time, so the tapped row
                // toggles even after items shift.
                itemView.setOnClickListener { onItemClick(this@ParcelAdapter, this@ParcelViewHolder,it) }
            }
        }

        private fun onItemClick(adapter: ParcelAdapter, holder: ParcelViewHolder, it: View?) {
            adapter.toggleItem(holder.adapterPosition)
        }


        override fun onBindViewHolder(holder: ParcelViewHolder, position: Int) {
            val parcelItem = parcels[position]
            holder.numberText.text = parcelItem.parcel.number
            // The formatted string is parsed as HTML, so markup in the resource or in the parcel
            // name is rendered as styled text.
            holder.nameText.text =  HtmlCompat.fromHtml((holder.itemView.context.getString(
                R.string.explorations_name_parcel,
                parcelItem.parcel.name
            )), HtmlCompat.FROM_HTML_MODE_LEGACY)
            holder.areaText.text =  HtmlCompat.fromHtml(holder.itemView.context.getString(
                R.string.explorations_area_parcel,
                parcelItem.parcel.area.toString()
            ), HtmlCompat.FROM_HTML_MODE_LEGACY)
            // Both the nested list's visibility and the arrow follow expanded, so toggleItem only
            // has to rebind the row.
            holder.subParcelRecycler.visibility = if (parcels[position].expanded) View.VISIBLE else View.GONE
            // A new SubParcelAdapter is built on each bind, carrying the parcel number that
            // sub-parcel clicks pass on.
            holder.subParcelRecycler.adapter = SubParcelAdapter(parcelItem.parcel.childs, parcelItem.parcel.number)
            holder.arrowImage.setImageResource(if (parcelItem.expanded) R.drawable.ic_arrow_up else R.drawable.ic_arrow_down)
        }

        override fun getItemCount() = parcels.size

        /**
         * Flips the flag in the shared list and rebinds only that row. For example, a collapsed
         * row at position 2 becomes expanded, and onBindViewHolder then shows its sub-parcels with
         * the up arrow.
         */
        fun toggleItem(adapterPosition: Int) {
            parcels[adapterPosition].expanded = !parcels[adapterPosition].expanded
            notifyItemChanged(adapterPosition)
        }
    }

    /**
     * Lists the sub-parcels of one parcel. parcelId is the parent parcel's number, kept so every
     * click can send it along with the sub-parcel.
     */
    class SubParcelAdapter(private val subParcels: List<SubParcel>, val parcelId: String) :
        RecyclerView.Adapter<SubParcelAdapter.SubParcelViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SubParcelViewHolder {
            val layoutInflater = LayoutInflater.from(parent.context)
            val view = layoutInflater.inflate(R.layout.explorations_sub_parcel_item, parent, false)

            return SubParcelViewHolder(view)
        }

        inner class SubParcelViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val sequentialText: TextView = itemView.findViewById(R.id.explorations_subparcel_sequential_text_view)
            val classText: TextView = itemView.findViewById(R.id.explorations_subparcel_class_text_view)
            val areaText: TextView = itemView.findViewById(R.id.explorations_sub_parcel_area_text_view)
        }

        override fun onBindViewHolder(holder: SubParcelViewHolder, position: Int) {
            val subParcelItem = subParcels[position]
            holder.sequentialText.text = subParcelItem.sequential
            holder.classText.text = HtmlCompat.fromHtml(holder.itemView.context.getString(
                R.string.explorations_class_subparcel,
                subParcelItem.className
            ), HtmlCompat.FROM_HTML_MODE_LEGACY)
            // Uses the parcel area string resource, so sub-parcel areas are formatted like parcel
            // areas.
            holder.areaText.text = HtmlCompat.fromHtml(holder.itemView.context.getString(
                R.string.explorations_area_parcel,
                subParcelItem.area.toString()
            ), HtmlCompat.FROM_HTML_MODE_LEGACY)
            // Set on each bind so the listener captures the sub-parcel now shown at this position.
            holder.itemView.setOnClickListener { onSubParcelClick(holder,subParcelItem, this,it) }
        }

        /**
         * Starts the map activity from the row's context, with the sub-parcel object and the
         * parent number as extras under the keys "subParcelInfo" and "parcelNumberId".
         */
        private fun onSubParcelClick(holder: SubParcelViewHolder,subParcelItem: SubParcel, asd: SubParcelAdapter, it: View?) {
            val myIntent =
                Intent(holder.itemView.context, ExplorationsMapActivity::class.java)
            myIntent.putExtra("subParcelInfo", subParcelItem)
            myIntent.putExtra("parcelNumberId", asd.parcelId)
            holder.itemView.context.startActivity(myIntent)
        }

        override fun getItemCount() = subParcels.size

    }
}
