/*
 * Shows one stored geometry on a satellite Google Map. The geometry is read from the hosting
 * activity's intent when the view is created, and once the map fragment reports ready, the
 * callback draws it by type. A point gets one marker, a line is drawn as orange segments between
 * consecutive points, and any other type is drawn as a filled polygon with a marker at each
 * vertex. The map and centre fields are set only in the callback and the drawing methods, so
 * drawPolyline and drawPolygon need the map to be ready first.
 */
package com.soldara.ifapmobile.fragments

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.PolygonOptions
import com.google.android.gms.maps.model.Polyline
import com.google.android.gms.maps.model.PolylineOptions
import com.ifap.mobile.R
import com.soldara.ifapmobile.database.Geometry
import java.util.ArrayList

class GeometryFragment : BiometricFragment() {

    /**
     * Set in onCreateView, which runs before the map callback reads it.
     */
    lateinit var geometry: Geometry
    /**
     * Assigned only in mapReadyCallback; drawing before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var map: GoogleMap
    private lateinit var centeredPosition: LatLng

    private fun addMarker(title: String, latLng: LatLng) {

        // Only a title equal to the point-geometry string gets the point marker icon; every other
        // title, including the empty one used for line and polygon vertices, gets the
        // transparent_image drawable.
        val markerImage: BitmapDescriptor =
            if (title == getString(R.string.maps_point_geometry_text))
                BitmapHelper.INSTANCE.createMarker(
                    requireActivity(),
                    R.drawable.ic_map_point_marker
                )
            else
                BitmapHelper.INSTANCE.createMarker(
                    requireActivity(),
                    R.drawable.transparent_image
                )

        // The !! throws if the map returns no marker.
        map.addMarker(
            MarkerOptions()
                .position(latLng)
                .icon(markerImage)
                .anchor(0.5f, 0.5f)
        )!!
    }

    @SuppressLint("MissingPermission")
    private val mapReadyCallback = OnMapReadyCallback { googleMap ->
        map = googleMap

        map.uiSettings.isMapToolbarEnabled = false
        map.uiSettings.isCompassEnabled = false
        map.uiSettings.isMyLocationButtonEnabled = false
        map.mapType = GoogleMap.MAP_TYPE_SATELLITE

        // The type is matched against the literal strings "Ponto" and "Linha"; any other value,
        // including an unknown one, is drawn as a polygon.
        if (geometry.type == "Ponto") {
            // Only the first point is used, and an empty point list throws here.
            val pl = geometry.points[0]
            // The !! makes a point with a null latitude or longitude throw.
            val l = LatLng(pl.latitude!!, pl.longitude!!)
            // The point icon appears only if the point-geometry string resource equals "Ponto".
            addMarker("Ponto", l)
            centeredPosition = l
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(centeredPosition, 17.0f))
        } else if (geometry.type == "Linha") {
            val fmtndPolylines = ArrayList<LatLng>()
            for (p in geometry.points) fmtndPolylines.add(LatLng(p.latitude!!, p.longitude!!))
            drawPolyline(fmtndPolylines)
        } else {
            val fmtdPolygons = ArrayList<LatLng>()
            for (p in geometry.points) fmtdPolygons.add(LatLng(p.latitude!!, p.longitude!!))
            drawPolygon(fmtdPolygons)
        }
    }

    // Average of the points' coordinates, used to centre the camera on polygons
    private fun centroid(pointsArray: Array<LatLng>): LatLng {
        // Example: points (0,0) and (2,4) give (1,2). An empty array divides by zero, which gives
        // NaN coordinates.
        var totalLat = 0.0
        var totalLon = 0.0
        val totalPoints = pointsArray.size
        for (point in pointsArray) {
            totalLat += point.latitude
            totalLon += point.longitude
        }
        totalLat /= totalPoints
        totalLon /= totalPoints
        return LatLng(totalLat, totalLon)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // If no map fragment with this id exists, the callback never runs, and map and
        // centeredPosition stay unset.
        val supportMapFragment =
            childFragmentManager.findFragmentById(R.id.geo_map) as SupportMapFragment?
        supportMapFragment?.getMapAsync(mapReadyCallback)
    }

    // Draw polylines
    fun drawPolyline(points: List<LatLng>) {
        // Needs at least two points; with one point the final segment reads index -1 and throws.
        val pointsArray = points.toTypedArray()

        for (p in pointsArray)
            addMarker("", p)

        val polylines = ArrayList<Polyline>()

        // Each segment is a separate geodesic polyline so that all of them can be styled in the
        // loop below.
        if (pointsArray.size == 2)
            polylines.add(
                map.addPolyline(
                    PolylineOptions().geodesic(true).add(
                        LatLng(pointsArray[0].latitude, pointsArray[0].longitude),
                        LatLng(pointsArray[1].latitude, pointsArray[1].longitude),
                    )
                )
            )
        else {
            // Draws the segments (i-1, i) for i from 1 to size-2; the last segment is added after
            // the loop. Example: four points give 0-1 and 1-2 here, then 2-3.
            for (i in 1..pointsArray.size - 2)
                polylines.add(
                    map.addPolyline(
                        PolylineOptions().geodesic(true).add(
                            LatLng(pointsArray[i - 1].latitude, pointsArray[i - 1].longitude),
                            LatLng(pointsArray[i].latitude, pointsArray[i].longitude)
                        )
                    )
                )

            polylines.add(
                map.addPolyline(
                    PolylineOptions().geodesic(true).add(
                        LatLng(
                            pointsArray[pointsArray.size - 2].latitude,
                            pointsArray[pointsArray.size - 2].longitude
                        ),
                        LatLng(
                            pointsArray[pointsArray.size - 1].latitude,
                            pointsArray[pointsArray.size - 1].longitude
                        )
                    )
                )
            )
        }

        for (polyline in polylines) {
            polyline.width = 10f
            polyline.color =
                ContextCompat.getColor(requireView().context, R.color.map_icon_orange)
        }

        // The camera centres on the first point, not on the middle of the line.
        centeredPosition = pointsArray[0]
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(centeredPosition, 30f))
    }

    // Draw polygons
    fun drawPolygon(points: List<LatLng>) {
        val boundsBuilder = LatLngBounds.Builder()
        val pointsArray = points.toTypedArray()

        val color = ContextCompat.getColor(requireContext(), R.color.map_icon_orange)
        // Same colour at half opacity for the fill
        val fillColor = (0x00ffffff and color) or -0x80000000

        map.addPolygon(
            PolygonOptions()
                .add(*pointsArray)
                .strokeWidth(7f)
                .fillColor(fillColor)
                .strokeColor(color)
        )

        for (p in pointsArray)
            addMarker("", p)

        for (point in pointsArray)
            boundsBuilder.include(point)
        // The built bounds are not used; the camera below centres on the centroid instead.
        boundsBuilder.build()

        centeredPosition = centroid(pointsArray)
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(centeredPosition, 30f))
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Throws if the activity's intent has no serializable "geometryInfo" extra, or if that
        // extra is not a Geometry.
        geometry = requireActivity().intent.getSerializableExtra("geometryInfo") as Geometry

        return inflater.inflate(R.layout.fragment_geometry, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
