/*
 * Shows one saved geometry passed in through the intent, with a GeometryFragment below a toolbar
 * that has back, erase and submit buttons. Erasing asks for confirmation, then deletes the record
 * on an IO coroutine and closes the screen. Submitting sends the geometry with a type name of
 * Point, LineString or Polygon through IFAPApi and observes the returned LiveData. On success the
 * geometry is marked "Submetida" and saved, and the submit button is hidden; a 401 error offers a
 * way back to login. onCreate wires every listener and assigns submitGeometryBtn, so it runs
 * before any of the other methods.
 */
package com.soldara.ifapmobile.activities

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.ViewModelProviders
import com.ifap.mobile.R
import com.soldara.ifapmobile.IFAPApplication
import com.soldara.ifapmobile.ViewIds
import com.soldara.ifapmobile.database.Geometry
import com.soldara.ifapmobile.fragments.GeometryFragment
import com.soldara.ifapmobile.models.GenericResponse
import com.soldara.ifapmobile.models.ResponseGeometry
import com.soldara.ifapmobile.networking.IFAPApi
import com.soldara.ifapmobile.util.AppUtils
import com.soldara.ifapmobile.util.PrefKeys
import com.soldara.ifapmobile.viewmodel.GeometryViewModel
import com.soldara.ifapmobile.views.CustomFontTextView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class GeometryActivity : AbstractActivity() {

    /**
     * Assigned in onCreate; handleSubmitResponse hides it after a successful upload, so it must be
     * set before any response arrives.
     */
    lateinit var submitGeometryBtn: Button

    private fun onBackClicked(view: View) {
        onBackPressed()
    }

    /**
     * Only the positive button leads to eraseGeometry; the negative button and cancelling both
     * leave the geometry untouched.
     */
    private fun showEraseConfirmDialog(geometryViewModel: GeometryViewModel, geometry: Geometry?, view: View) {
        val dialog = AlertDialog.Builder(this, R.style.dialog)
        dialog.setTitle("Apagar Geometria")
        dialog.setCancelable(true)
        dialog.setMessage("Está prestes a apagar esta geometria. Irá perder toda a informação guardada até ao momento. \n\nTem a certeza que deseja continuar?")
        dialog.setPositiveButton("Sim, Continuar") { di, i -> eraseGeometry(geometryViewModel, geometry, di, i) }
        dialog.setNegativeButton("Não, desistir") { di, i -> dismissDialog(di, i) }
        dialog.show()
    }

    private fun eraseGeometry(
        geometryViewModel: GeometryViewModel,
        geometry: Geometry?,
        di: DialogInterface,
        i: Int
    ) {
        // The delete runs on a coroutine scope not tied to this activity, so the toast and
        // finish() below run without waiting for it to complete.
        CoroutineScope(Dispatchers.IO).launch {
            geometryViewModel.deleteGeometry(
                geometry?.id!!
            )
        }

        Toast.makeText(
            this,
            "A geometria foi apagada da lista.",
            Toast.LENGTH_LONG
        ).show()
        finish()
    }

    /**
     * Nothing to do here, because AlertDialog dismisses itself when one of its buttons is pressed.
     */
    private fun dismissDialog(di: DialogInterface, i: Int) {}

    private fun onSubmitClicked(
        geometry: Geometry?,
        geometryViewModel: GeometryViewModel,
        type: String,
        view: View
    ) {
        // onCreate has already dereferenced geometry with !!, so by the time this click arrives it
        // is non-null.
        submitGeometry(this, geometry!!, geometryViewModel, type)
    }

    private fun submitGeometry(
        context: Context,
        geometry: Geometry,
        geometryViewModel: GeometryViewModel,
        type: String
    ) {
        val geometryResponseLiveData = IFAPApi.INSTANCE.uploadGeometry(
            geometry.name,
            geometry.comment,
            type,
            geometry.points
        )
        // Observing with the activity as lifecycle owner stops callbacks once the screen is
        // destroyed; each emitted response goes to handleSubmitResponse.
        geometryResponseLiveData.observe(
            this
        ) { response ->
            handleSubmitResponse(geometry, context, geometryViewModel, response)
        }
    }

    private fun handleSubmitResponse(
        geometry: Geometry,
        context: Context,
        geometryViewModel: GeometryViewModel,
        response: GenericResponse<*>?
    ) {
        // A null response, or any status other than SUCCESS or ERROR, falls through with no
        // action.
        when (response?.status) {
            // Upload accepted
            GenericResponse.SUCCESS -> {
                val geometryResponse = response.data as ResponseGeometry
                // The local state is only updated, and the activity finished, when the returned id
                // is not "-1"; "-1" is shown as a failed upload.
                if (geometryResponse.geometryId != "-1") {
                    val layout = layoutInflater.inflate(
                        R.layout.toast,
                        findViewById<LinearLayout>(ViewIds.toastLayout)
                    )
                    val body =
                        layout.findViewById<CustomFontTextView>(ViewIds.toastText)
                    body.text = getString(R.string.submitted_geometry_toast_msg)
                    runOnUiThread { showSubmittedToast(layout) }
                    // This is the same value onCreate checks, so the submit button stays hidden
                    // when this geometry is reopened.
                    geometry.state = "Submetida"
                    submitGeometryBtn.visibility = View.GONE
                    // The update is launched without waiting, so finish() below can close the
                    // screen before the save completes.
                    CoroutineScope(Dispatchers.IO).launch {
                        geometryViewModel.updateGeometry(geometry)
                    }
                } else {
                    showMessage(getString(R.string.label_error_service))
                    return
                }
                finish()
            }
            // Upload failed; error type 401 means the session has expired
            GenericResponse.ERROR -> {
                // Only 401 is handled; any other error type gives the user no feedback.
                if (response.errorType == 401) {
                    val dialog = AlertDialog.Builder(context, R.style.dialog)
                    dialog.setTitle(getString(R.string.session_expired_title))
                    dialog.setMessage(getString(R.string.session_expired_msg))
                    dialog.setCancelable(true)
                    // The dialog has only this button; cancelling it keeps the user on this screen
                    // with the expired session.
                    dialog.setNegativeButton(getString(R.string.ok)) { di, i -> logoutToLogin(di, i) }
                    dialog.show()
                }
            }
        }
    }

    private fun showSubmittedToast(layout: View) {
        val toast = Toast(baseContext)
        toast.duration = Toast.LENGTH_SHORT
        toast.view = layout
        toast.show()
    }

    private fun logoutToLogin(di: DialogInterface, i: Int) {
        // The network credentials kept on IFAPApplication.companion are reloaded from the stored
        // serverUsername and serverPassword values, and !! throws if either one is missing.
        IFAPApplication.companion.usernameNetwork = AppUtils.getStringResource(PrefKeys.serverUsername)!!
        IFAPApplication.companion.passwordNetwork = AppUtils.getStringResource(PrefKeys.serverPassword)!!
        val logoutIntent = Intent(applicationContext, LoginActivity::class.java)
        // CLEAR_TASK together with NEW_TASK empties the current task, so LoginActivity is left
        // alone and Back cannot return here.
        logoutIntent.flags =
            Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(logoutIntent)
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_geometry)
        // as? gives null if the extra is absent or not a Geometry. The toolbar title accepts null,
        // but the !! further down then throws.
        val geometry = intent.getSerializableExtra("geometryInfo") as? Geometry
        val fragmentManager = supportFragmentManager
        fragmentManager.beginTransaction()
            .replace(R.id.geometry_activity_layout, GeometryFragment())
            .commit()
        val geometryName = findViewById<TextView>(R.id.geometry_toolbar_title)
        val backBtn = findViewById<ImageButton>(R.id.geometry_geometry_back)
        val eraseBtn = findViewById<Button>(R.id.erase_geometry_btn)
        submitGeometryBtn = findViewById(R.id.submit_geometry_btn)
        geometryName.text = geometry?.name
        backBtn.setOnClickListener { view -> onBackClicked(view) }
        // A geometry that was already submitted cannot be submitted again from this screen.
        if (geometry != null && geometry.state == "Submetida")
            submitGeometryBtn.visibility = View.GONE
        val geometryViewModel = ViewModelProviders.of(this).get(
            GeometryViewModel::class.java
        )
        eraseBtn.setOnClickListener { view -> showEraseConfirmDialog(geometryViewModel, geometry, view) }
        val localType = geometry!!.type
        // The stored type is compared with the localized map labels. For example, a geometry whose
        // type equals maps_line_geometry_text uploads as "LineString", while an unmatched type
        // becomes an empty string and is still sent.
        val type: String = when {
            localType == getString(R.string.maps_point_geometry_text) -> "Point"
            localType == getString(R.string.maps_line_geometry_text) -> "LineString"
            localType == getString(R.string.maps_polygon_geometry_text) -> "Polygon"
            else -> ""
        }
        // type is worked out once here and captured by the listener, so later changes to
        // geometry.type do not affect the upload.
        submitGeometryBtn.setOnClickListener { view -> onSubmitClicked(geometry, geometryViewModel, type, view) }
    }
}
