/*
 * Shows on a satellite Google Map the geometry of either a sub-parcel or an investment polygon
 * taken from the host activity's intent, and lets the user open the camera for that item.
 * onCreateView reads the intent extras into subParcel or investmentPolygon and builds numberId, so
 * it runs before onViewCreated asks for the map. When the map is ready, the GeoJSON-like geometry
 * string is parsed with Gson into one of the nested coordinate classes and drawn as a marker, a
 * chain of polylines or a filled polygon, and the camera moves to centeredPosition at zoom 17. The
 * camera button only launches CameraActivity once all listed permissions are granted and
 * checkLocationEnabled() passes, and it then finishes the host activity.
 */
package com.soldara.ifapmobile.fragments

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.PolygonOptions
import com.google.android.gms.maps.model.Polyline
import com.google.android.gms.maps.model.PolylineOptions
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.gson.Gson
import com.ifap.mobile.R
import com.soldara.ifapmobile.ViewIds
import com.soldara.ifapmobile.activities.AbstractActivity
import com.soldara.ifapmobile.activities.CameraActivity
import com.soldara.ifapmobile.models.InvestmentPolygon
import com.soldara.ifapmobile.models.SubParcel

class ExplorationsMapFragment : BiometricFragment() {

    /**
     * Only one of these two is assigned, by onCreateView, depending on whether the intent has
     * "subParcelInfo"; the map callback uses isInitialized to find out which.
     */
    lateinit var subParcel: SubParcel
    lateinit var investmentPolygon: InvestmentPolygon

    private lateinit var mMap: GoogleMap

    /**
     * Camera target set by whichever draw path ran last: the point itself, the first line point or
     * the polygon's mean.
     */
    private lateinit var centeredPosition: LatLng

    /**
     * Every entry must be granted before the camera opens; a single missing one triggers a request
     * for the whole array.
     */
    private var permissions = arrayOf(
        Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE,
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.CAMERA
    )

    /**
     * Passed to CameraActivity as "numberIdPhoto"; for a sub-parcel it is the parcel number, a
     * dash and the sequential, for a polygon its number.
     */
    lateinit var numberId: String

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // A safe cast, so when no map fragment is found, getMapAsync is skipped and nothing is
        // drawn.
        val supportMapFragment =
            childFragmentManager.findFragmentById(R.id.explorations_map) as SupportMapFragment?

        supportMapFragment?.getMapAsync(mapReadyCallback)

        val fab = view.findViewById<FloatingActionButton>(R.id.take_picture_button)
        val compassButton = view.findViewById<ImageButton>(R.id.explorations_compass_button)

        fab.setOnClickListener {
            val activity = requireActivity()
            val sensorManager = activity.getSystemService(Context.SENSOR_SERVICE) as SensorManager
            // The camera is offered only when the device reports a magnetic-field sensor;
            // otherwise the listener shows an error message.
            val gyroscopeSensor: Sensor? = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)
            if (gyroscopeSensor != null) {
                openCamera()
            } else {
                listener!!.showMessage(activity.getString(R.string.label_error_gyroscope_unavailable))
            }
        }
        compassButton.setOnClickListener {
            // Keeps the current target and zoom but sets bearing to 0 so the map faces north
            // again; tilt is not copied, so it falls back to the builder's default.
            mMap.moveCamera(
                CameraUpdateFactory.newCameraPosition(
                    CameraPosition.Builder()
                        .target(mMap.cameraPosition.target)
                        .zoom(mMap.cameraPosition.zoom)
                        .bearing(0.0f)
                        .build()
                )
            )
        }

    }

    /**
     * Runs once the map is available; it sets mMap, which the compass button and all draw helpers
     * rely on.
     */
    private val mapReadyCallback = OnMapReadyCallback { googleMap ->
        mMap = googleMap

        mMap.uiSettings.setCompassEnabled(false)
        mMap.uiSettings.setMapToolbarEnabled(false)
        mMap.uiSettings.setMyLocationButtonEnabled(false)
        mMap.mapType = GoogleMap.MAP_TYPE_SATELLITE

        // The sub-parcel takes priority when both could be set.
        val geometry = if (::subParcel.isInitialized) {
            subParcel.geometry
        } else if (::investmentPolygon.isInitialized) {
            investmentPolygon.geometry
        } else {
            ""
        }

        // Type is chosen by substring, in this order: any text containing "Point" becomes a
        // marker, then any text containing "Line" becomes polylines, and everything else is read
        // as a polygon.
        if (geometry.contains("Point")) {
            val pointGeometry =
                Gson().fromJson(geometry, PointGeometry::class.java)

            // Coordinates are stored as [longitude, latitude]
            val pointLat = pointGeometry.coordinates[1].toDouble()
            val pointLng = pointGeometry.coordinates[0].toDouble()

            val markerParcelLatLng = LatLng(pointLat, pointLng)

            addMarker("Ponto", markerParcelLatLng)
            centeredPosition = markerParcelLatLng
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(centeredPosition, 17f))
        } else if (geometry.contains("Line")) {
            val lineGeometry =
                Gson().fromJson(geometry, LineGeometry::class.java)

            val markersList: ArrayList<LatLng> = arrayListOf()

            // Each point is a [longitude, latitude] pair of strings, so index 1 becomes the
            // latitude.
            for (point in lineGeometry.coordinates) {
                val markerParcelLatLng = LatLng(point[1].toDouble(), point[0].toDouble())
                markersList.add(markerParcelLatLng)
            }
            drawLine(markersList)
        } else {
            val polygonGeometry =
                Gson().fromJson(geometry, PolygonGeometry::class.java)

            val markersList: ArrayList<LatLng> = arrayListOf()

            // Only the first ring of the polygon's coordinates is drawn; any further rings are
            // ignored.
            for (point in polygonGeometry.coordinates[0]) {
                val markerParcelLatLng = LatLng(point[1].toDouble(), point[0].toDouble())
                markersList.add(markerParcelLatLng)
            }
            drawPolygon(markersList)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val activity = requireActivity()
        val bundle: Intent = activity.intent
        // Example: parcelNumberId "12" and a sequential of 3 give numberId "12-3".
        if (bundle.hasExtra("subParcelInfo")) {
            subParcel =
                bundle.getSerializableExtra("subParcelInfo") as SubParcel
            numberId =
                bundle.getSerializableExtra("parcelNumberId") as String + "-" + subParcel.sequential
        } else {
            investmentPolygon =
                bundle.getSerializableExtra("polygonInfo") as InvestmentPolygon
            numberId = investmentPolygon.number
        }

        // The intent is read here rather than in onViewCreated so the fields are set before the
        // map callback can run.
        return inflater.inflate(R.layout.fragment_map_explorations, container, false)
    }

    /**
     * Gson target for a polygon: rings, then points, then [longitude, latitude] as strings.
     */
    class PolygonGeometry {
        lateinit var coordinates: ArrayList<ArrayList<ArrayList<String>>>
    }

    /**
     * Gson target for a line: a list of [longitude, latitude] string pairs.
     */
    class LineGeometry {
        lateinit var coordinates: ArrayList<ArrayList<String>>
    }

    /**
     * Gson target for a single point: [longitude, latitude] as strings.
     */
    class PointGeometry {
        lateinit var coordinates: ArrayList<String>
    }

    /**
     * Stops at the first permission that is not granted and returns false; an empty array returns
     * true.
     */
    private fun hasPermissions(permissions: Array<String>): Boolean {
        for (perm in permissions) {
            // From API 23 the activity's own check is used, below that ContextCompat's.
            val isGrantedPermission = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                (activity as AbstractActivity).checkSelfPermission(perm) ==
                        PackageManager.PERMISSION_GRANTED
            } else {
                ContextCompat.checkSelfPermission(
                    requireActivity().applicationContext, perm
                ) == PackageManager.PERMISSION_GRANTED
            }
            if (!isGrantedPermission) return false
        }
        return true
    }

    private fun openCamera() {
        val fabTakePicture = requireView().findViewById<FloatingActionButton>(ViewIds.TAKE_PHOTO)
        // Disabled while the checks run and re-enabled at the end of every path, including after
        // the camera is started.
        fabTakePicture.isEnabled = false
        if (!hasPermissions(permissions)
        ) {
            // Request code 1; the camera is not opened in this call, so the user must tap again
            // after granting.
            ActivityCompat.requestPermissions(
                requireActivity() as AbstractActivity,
                permissions, 1
            )
        } else {
            // Nothing happens when checkLocationEnabled() returns false, apart from re-enabling
            // the button.
            if (checkLocationEnabled()) {
                val intent = Intent(activity, CameraActivity::class.java)
                intent.putExtra("numberIdPhoto", numberId)
                startActivity(intent)
                // The host activity is closed, so returning from the camera does not come back to
                // this map.
                requireActivity().finish()
            }
        }
        fabTakePicture.isEnabled = true
    }

    private fun addMarker(title: String, position: LatLng) {
        val context = requireActivity()

        // Only a title equal to the maps_point_geometry_text string gets the point icon; the empty
        // titles used for line and polygon vertices get the transparent image.
        val draw = if (title == getString(R.string.maps_point_geometry_text)) {
            R.drawable.ic_map_point_marker
        } else {
            R.drawable.transparent_image
        }

        val icon = BitmapHelper.INSTANCE.createMarker(context, draw)

        // Anchor 0.5, 0.5 centres the icon on the coordinate instead of placing its bottom edge
        // there.
        mMap.addMarker(MarkerOptions().position(position).icon(icon).anchor(0.5f, 0.5f))!!
    }

    // Average of the given points
    private fun computeCenter(points: Array<LatLng>): LatLng {
        // Plain arithmetic mean; for (0,0) and (2,4) it returns (1,2).
        var lat = 0.0
        var lng = 0.0
        for (point in points) {
            lat += point.latitude
            lng += point.longitude
        }
        return LatLng(lat / points.size, lng / points.size)
    }

    fun drawPolygon(markerPoints: List<LatLng>) {
        val strokeColor = ContextCompat.getColor(requireContext(), R.color.map_icon_orange)
        // Stroke color with half transparency for the fill
        val shadeColor: Int = 0x80000000.toInt() or (0x00ffffff and strokeColor)

        // Converted to an array so it can be spread into PolygonOptions.add.
        val pointsList = markerPoints.toTypedArray()

        mMap.addPolygon(
            PolygonOptions().add(*pointsList)
                .strokeWidth(7f)
                .fillColor(shadeColor)
                .strokeColor(strokeColor)
        )
        // Vertices get empty titles, so their markers use the transparent image.
        for (point in pointsList) {
            addMarker("", point)
        }

        val bounds = LatLngBounds.Builder()
        for (marker in pointsList) {
            bounds.include(marker)
        }
        val builtBounds: LatLngBounds = bounds.build()

        // The mean of the vertices is used as the camera target at zoom 17.
        centeredPosition = computeCenter(pointsList)
        mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(centeredPosition, 17f))
    }

    fun drawLine(markerPoints: List<LatLng>) {
        val linesList: MutableList<Polyline> = arrayListOf()

        val pointsList = markerPoints.toTypedArray()

        for (point in pointsList) {
            addMarker("", point)
        }

        // Two points produce a single geodesic segment.
        if (pointsList.size == 2) {
            linesList.add(
                mMap.addPolyline(
                    PolylineOptions().geodesic(true)
                        .add(
                            LatLng(pointsList[0].latitude, pointsList[0].longitude),
                            LatLng(pointsList[1].latitude, pointsList[1].longitude)
                        )
                )
            )
        } else {
            // Draws segments (i-1, i) for i up to size-2, then the last segment below adds
            // (size-2, size-1); for 4 points that is 0-1, 1-2 and 2-3.
            for (i in 1..pointsList.size - 2) {
                linesList.add(
                    mMap.addPolyline(
                        PolylineOptions().geodesic(true)
                            .add(
                                LatLng(pointsList[i - 1].latitude, pointsList[i - 1].longitude),
                                LatLng(pointsList[i].latitude, pointsList[i].longitude)
                            )
                    )
                )
            }
            linesList.add(
                mMap.addPolyline(
                    PolylineOptions().geodesic(true)
                        .add(
                            LatLng(pointsList[pointsList.size - 2].latitude, pointsList[pointsList.size - 2].longitude),
                            LatLng(pointsList[pointsList.size - 1].latitude, pointsList[pointsList.size - 1].longitude)
                        )
                )
            )
        }

        // Width and colour are set on each Polyline after it is added, not through
        // PolylineOptions.
        for (line in linesList) {
            line.setWidth(10f)
            line.setColor(ContextCompat.getColor(requireContext(), R.color.map_icon_orange))
        }

        // A line is centred on its first point, not on its mean as polygons are.
        centeredPosition = pointsList[0]
        mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(centeredPosition, 17f))
    }
}
