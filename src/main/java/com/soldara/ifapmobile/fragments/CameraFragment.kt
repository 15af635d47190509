package com.soldara.ifapmobile.fragments

import android.Manifest
import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.app.AlertDialog
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.Point
import android.graphics.RectF
import android.graphics.SurfaceTexture
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.CaptureResult
import android.hardware.camera2.TotalCaptureResult
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.media.ImageReader
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import android.util.Size
import android.util.SparseIntArray
import android.view.LayoutInflater
import android.view.OrientationEventListener
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog as AppCompatAlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProviders

import androidx.core.view.children
import com.microsoft.appcenter.utils.HandlerUtils

import com.bumptech.glide.Glide
import com.ifap.mobile.R
import com.microsoft.appcenter.analytics.Analytics
import com.soldara.ifapmobile.ViewIds
import com.soldara.ifapmobile.activities.AbstractActivity
import com.soldara.ifapmobile.activities.TabActivity
import com.soldara.ifapmobile.models.ImageScope
import com.soldara.ifapmobile.util.ImageSaver
import com.soldara.ifapmobile.util.PermissionHelper
import com.soldara.ifapmobile.util.SizeAreaComparator
import com.soldara.ifapmobile.viewmodel.ImageViewModel
import com.soldara.ifapmobile.views.AutoFitTextureView
import com.soldara.ifapmobile.views.CustomFontTextView

import java.io.File
import java.util.ArrayList
import java.util.Arrays
import java.util.Collections
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit

class CameraFragment : BiometricFragment(), View.OnClickListener {

    companion object {
        /**
         * Conversion from screen rotation to JPEG orientation.
         */
        private val ORIENTATIONS = SparseIntArray()

        //Camera state: Showing camera preview.
        private val STATE_PREVIEW = 0

        //Camera state: Waiting for the focus to be locked.
        private val STATE_WAITING_LOCK = 1

        //Camera state: Waiting for the exposure to be precapture state.
        private val STATE_WAITING_PRECAPTURE = 2

        //Camera state: Waiting for the exposure state to be something other than precapture.
        private val STATE_WAITING_NON_PRECAPTURE = 3

        //Camera state: Picture was taken.
        private val STATE_PICTURE_TAKEN = 4

        //Max preview width that is guaranteed by Camera2 API
        private val MAX_PREVIEW_WIDTH = 1920

        //Max preview height that is guaranteed by Camera2 API
        private val MAX_PREVIEW_HEIGHT = 1080

        /**
         * Given `choices` of `Size`s supported by a camera, chooses the smallest one whose
         * width and height are at least as large as the respective requested values, and whose aspect
         * ratio matches with the specified value.
         *
         * @param choices     The list of sizes that the camera supports for the intended output class
         * @param width       The minimum desired width
         * @param height      The minimum desired height
         * @param maxWidth    The maximum allowed width
         * @param maxHeight   The maximum allowed height
         * @param aspectRatio The aspect ratio
         * @return The optimal `Size`, the largest smaller one if none were big enough, or the first
         * choice if none matched at all
         */
        private fun chooseOptimalSize(
            choices: Array<Size>,
            width: Int,
            height: Int,
            maxWidth: Int,
            maxHeight: Int,
            aspectRatio: Size
        ): Size {
            // Collect the supported resolutions that are at least as big as the preview Surface
            val bigEnough = ArrayList<Size>()
            // Collect the supported resolutions that are smaller than the preview Surface
            val notBigEnough = ArrayList<Size>()
            // The ratio passed in is the largest JPEG size, so the preview and the still capture
            // share one aspect ratio.
            val w = aspectRatio.width
            val h = aspectRatio.height
            for (option in choices) {
                // The aspect check uses integer division, so it truncates. With a 4000x3000 JPEG
                // as the ratio, 1440x1080 matches because 1440 * 3000 / 4000 = 1080. Sizes that
                // are only approximately proportional can be dropped, and a zero aspect width
                // would throw.
                if (option.width <= maxWidth && option.height <= maxHeight &&
                        option.height == option.width * h / w) {
                    if (option.width >= width && option.height >= height) {
                        bigEnough.add(option)
                    } else {
                        notBigEnough.add(option)
                    }
                }
            }
            // Pick the smallest of those big enough. If there is no one big enough, pick the
            // largest of those not big enough.
            val chosenResolution: Size
            if (bigEnough.size > 0) {
                // The smallest area that covers the view keeps bandwidth down. The largest
                // undersized match is used only when nothing covers the view.
                chosenResolution = Collections.min(bigEnough, SizeAreaComparator())
            } else if (notBigEnough.size > 0) {
                chosenResolution = Collections.max(notBigEnough, SizeAreaComparator())
            } else {
                Log.e(TAG, "Couldn't find any suitable preview size")
                // This is reached only when no size matches the ratio within the limits. An empty
                // choices array would throw here.
                return choices[0]
            }
            return chosenResolution
        }

        /**
         * Tag for the [Log].
         */
        val TAG = "Camera2BasicFragment"

        private val FRAGMENT_DIALOG_TAG = "dialog"

        init {
            ORIENTATIONS.append(Surface.ROTATION_0, 90)
            ORIENTATIONS.append(Surface.ROTATION_90, 0)
            ORIENTATIONS.append(Surface.ROTATION_180, 270)
            ORIENTATIONS.append(Surface.ROTATION_270, 180)
        }
    }

    /**
     * The default is NOSCOPE until a radio is picked or restored.
     */
    private var selectedScopeId = ImageScope.NOSCOPE.enumID
    private var isNumberIdPhoto = false
    private var numberId = ""
    private lateinit var textureView: AutoFitTextureView

    /**
     * An [OrientationEventListener] used to determine when device rotation has occurred.
     * This is mainly necessary for when the device is rotated by 180 degrees, in which
     * case onCreate or onConfigurationChanged is not called as the view dimensions remain the same,
     * but the orientation of the has changed, and thus the preview rotation must be updated.
     */
    private var orientationListener: OrientationEventListener? = null

    // Permissions required.
    private var requiredPermissions = arrayOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.CAMERA
    )

    /**
     * A [CameraCaptureSession] for camera preview.
     */
    private var captureSession: CameraCaptureSession? = null

    /**
     * A reference to the opened [CameraDevice].
     */
    private var cameraDevice: CameraDevice? = null

    /**
     * The [android.util.Size] of camera preview.
     */
    private lateinit var previewSize: Size


    private var selectedButtonId: Int = 0

    /**
     * An additional thread for running tasks that shouldn't block the UI.
     */
    private var backgroundThread: HandlerThread? = null

    /**
     * A [Handler] for running tasks in the background.
     */
    private var backgroundHandler: Handler? = null

    /**
     * An [ImageReader] that handles still image capture.
     */
    private var imageReader: ImageReader? = null

    /**
     * ID of the current [CameraDevice].
     */
    private lateinit var cameraId: String

    val permissionRequestCode = 1

    /**
     * This is the output file for our picture.
     */
    val photoFileName = "pic.jpg"
    private lateinit var file: File

    /**
     * This a callback object for the [ImageReader]. "onImageAvailable" will be called when a
     * picture is taken.
     */
    private val onImageAvailableListener = ImageReader.OnImageAvailableListener { reader ->
        HandlerUtils.runOnUiThread { loadingDialog!!.show() }
        // This polls every 10 ms until the loading dialog is gone, then restores the preview
        // through unlockFocus.
        uiHandler.postDelayed(dialogCheckRunnable!!, 10)
        // The sensor accuracy, azimuth, location, orientation and scope in effect when the image
        // arrives are handed to ImageSaver. Changes made after this point do not affect this
        // photo.
        backgroundHandler?.post(
                ImageSaver(
                        reader.acquireNextImage(),
                        file,
                        cameraViewModel!!,
                        sensorAccuracy,
                        lastAzimuth,
                        location,
                        listener!!,
                        requireContext(),
                        loadingDialog!!,
                        orientation,
                        selectedScopeId,
                        numberId
                )
        )
    }

    /**
     * [CaptureRequest.Builder] for the camera preview
     */
    private lateinit var previewRequestBuilder: CaptureRequest.Builder

    /**
     * [CaptureRequest] generated by [.previewRequestBuilder]
     */
    private lateinit var previewRequest: CaptureRequest

    /**
     * The current state of camera state for taking pictures.
     *
     * @see .captureCallback
     */
    private var state = STATE_PREVIEW

    /**
     * A [Semaphore] to prevent the app from exiting before closing the camera.
     */
    private val cameraOpenCloseLock = Semaphore(1)

    /**
     * Whether the current camera device supports Flash or not.
     */
    private var flashSupported: Boolean = false

    /**
     * Orientation of the camera sensor
     */
    private var sensorOrientationValue: Int = 0

    // Capture Button Container
    private var pictureButton: View? = null

    // Permission Widgets
    private var captureButton: View? = null
    private var permissionGrantedView: View? = null
    private var permissionDeniedView: View? = null

    // View Models
    private var cameraViewModel: ImageViewModel? = null

    // Waits for the loading dialog to close before unlocking the focus
    private var dialogCheckRunnable: Runnable? = null

    // Sensor Service Manager
    private var sensorManager: SensorManager? = null
    private var locationManager: LocationManager? = null
    private var cameraPermitted = false

    // Magnetic sensor
    private var magneticSensor: Sensor? = null

    // Register sensor handler
    private var sensorsRegistered = false

    /**
     * Declination of the camera orientation in relation to north magnetic pole
     * @see .getDeclination
     */
    private var declination = 0f

    /**
     * Azimuth of the camera in relation to north magnetic pole
     * @see .setAzimuth
     * @see .getAzimuth
     */
    private var azimuth = 0f

    /**
     * Accelerometer sensor reference to get orientation
     * @see .sensorListener
     */
    private var accelerometer: Sensor? = null

    /**
     * Rotation Matrix to indicate the camera orientation in relation to device's current position
     * @see .sensorListener
     */
    private val rotationMatrix = FloatArray(9)

    /**
     * Inclination matrix of the device to get the device's current position
     * @see .sensorListener
     */
    private val inclinationMatrix = FloatArray(9)

    /**
     * Accuracy of the magnetic sensor. It changes periodically according to sensor calibration
     * calculation.
     * @see .setSensorAccuracy
     * @see .getSensorAccuracy
     */
    private var sensorAccuracy = -1

    /**
     * Last cached value of azimuth to stabilize the compass and remove jiggling.
     * @see .setLastAzimuth
     */
    private var lastAzimuth = -1.0

    /**
     * Compass dialog shown on demand when location and magnetic sensors are enabled.
     * @see View
     * @see .getCompassDialog
     */
    private var compassDialog: AlertDialog? = null

    /**
     * Dialog shown on demand when loading and waiting for location services and magnetometer
     * sensors to provide valid information
     * @see View
     * @see .getLocationWaitDialog
     */
    private var locationWaitDialog: AlertDialog? = null

    /**
     * Loading dialog shown when a picture is taken
     * @see View
     * @see .getLoadingDialog
     */
    private var loadingDialog: AppCompatAlertDialog? = null

    /**
     * Last known and used location of the camera
     * @see Location
     * @see .setLocation
     * @see .getLocation
     */
    private var location: Location? = null

    /**
     * Accuracy of the last known location
     * @see Location
     * @see .setLocationAccuracy
     */
    private var locationAccuracy = 0f

    /**
     * Location service listener to provide latest location information
     * @see LocationListener
     * @see .startLocationAndSensors
     */
    private val locationListener = object : LocationListener {
        override fun onLocationChanged(location: Location) {
            setLocation(location)
            setLocationAccuracy(location.accuracy)
        }

        @SuppressLint("LogNotTimber")
        override fun onStatusChanged(provider: String, status: Int, extras: Bundle) {

        }

        @SuppressLint("LogNotTimber")
        override fun onProviderEnabled(provider: String) {

        }

        @SuppressLint("LogNotTimber")
        override fun onProviderDisabled(provider: String) {

        }
    }

    /**
     * Used to set current sensor's measured location.
     * @param location preponderantly measured GPS value
     * @see Location
     */
    fun setLocation(location: Location?) {
        this.location = location
    }

    /**
     * Used to set the relative angle of Camera's x-axis to North and converted to °
     * @param azimuth
     * @see . sensorListener
     */
    fun setAzimuth(azimuth: Float) {
        this.azimuth = azimuth
    }

    /**
     * Set Current Location Accuracy
     * @param accuracy
     */
    fun setLocationAccuracy(accuracy: Float) {
        locationAccuracy = accuracy
    }

    /**
     * Set Current Magnetic Sensor Accuracy
     * @param accuracy
     * @see .sensorListener
     */
    fun setSensorAccuracy(accuracy: Int) {
        sensorAccuracy = accuracy
    }

    /**
     * Current Device Orientation
     * @see .orientationListener
     */
    private var orientation = 0

    /**
     * @param orientation
     * @see . orientationListener
     */
    fun setOrientation(orientation: Int) {
        this.orientation = orientation
    }

    /**
     * Used to set last calculated azimuth
     * @param lastAzimuth
     * @see .sensorListener
     * @see .lastAzimuth
     */
    fun setLastAzimuth(lastAzimuth: Double) {
        this.lastAzimuth = lastAzimuth
    }

    /**
     * Low-pass filtered accelerometer and magnetic field readings used to compute the azimuth.
     */
    private val gravity = FloatArray(3)
    private val geomagnetic = FloatArray(3)

    /**
     * UI Handler to run due interface actions like update text label
     * @see .run
     */
    private val uiHandler = Handler()

    // Polls for a good enough fix before the camera opens; stopped when the screen pauses.
    private val locationPollHandler = Handler()

    private var calibrationView: View? = null

    private val cameraStateCallback: CameraDevice.StateCallback = object : CameraDevice.StateCallback() {

        override fun onOpened(currentCameraDevice: CameraDevice) {
            // This method is called when the camera is opened.  We start camera preview here.
            cameraOpenCloseLock.release()
            cameraDevice = currentCameraDevice
            createCameraPreviewSession()
        }

        override fun onDisconnected(currentCameraDevice: CameraDevice) {
            cameraOpenCloseLock.release()
            currentCameraDevice.close()
            cameraDevice = null
        }

        override fun onError(currentCameraDevice: CameraDevice, error: Int) {
            // An unrecoverable camera error closes the device and ends the whole activity, not
            // just this fragment.
            onDisconnected(currentCameraDevice)
            activity?.finish()
        }

    }

    private val surfaceTextureListener = object : TextureView.SurfaceTextureListener {

        override fun onSurfaceTextureAvailable(texture: SurfaceTexture, width: Int, height: Int) {
            openCamera(width, height)
        }

        override fun onSurfaceTextureSizeChanged(texture: SurfaceTexture, width: Int, height: Int) {
            configureTransform(width, height)
        }

        // Returning true lets the view release the SurfaceTexture itself.
        override fun onSurfaceTextureDestroyed(texture: SurfaceTexture) = true
        override fun onSurfaceTextureUpdated(texture: SurfaceTexture) = Unit
    }

    private val captureCallback: CameraCaptureSession.CaptureCallback = object : CameraCaptureSession.CaptureCallback() {

        private fun process(result: CaptureResult) {
            // Driven by every partial and complete preview result. The flow is STATE_WAITING_LOCK,
            // then optionally the two precapture states, then STATE_PICTURE_TAKEN, after which
            // nothing further fires until unlockFocus resets the state to STATE_PREVIEW.
            when (state) {
                STATE_PREVIEW -> Unit // Do nothing when the camera preview is working normally
                STATE_WAITING_LOCK -> capturePicture(result)
                STATE_WAITING_PRECAPTURE -> {
                    // CONTROL_AE_STATE can be null on some devices
                    val aeState = result.get(CaptureResult.CONTROL_AE_STATE)
                    // A null AE state is treated as having already entered precapture, so devices
                    // that never report it do not stall.
                    if (aeState == null || aeState == CaptureResult.CONTROL_AE_STATE_PRECAPTURE || aeState == CaptureResult.CONTROL_AE_STATE_FLASH_REQUIRED) {
                        state = STATE_WAITING_NON_PRECAPTURE
                    }
                }
                STATE_WAITING_NON_PRECAPTURE -> {
                    // CONTROL_AE_STATE can be null on some devices
                    val aeState = result.get(CaptureResult.CONTROL_AE_STATE)
                    // This waits for exposure to leave precapture. Again, null counts as done.
                    if (aeState == null || aeState != CaptureResult.CONTROL_AE_STATE_PRECAPTURE) {
                        // The state is set before the capture, so frames that arrive meanwhile
                        // cannot trigger a second still capture.
                        state = STATE_PICTURE_TAKEN
                        captureStillPicture()
                    }
                }
            }
        }

        private fun capturePicture(result: CaptureResult) {
            // A device that reports no AF state captures at once, and only once.
            val afState = result.get(CaptureResult.CONTROL_AF_STATE)
                    ?: return run { state = STATE_PICTURE_TAKEN; captureStillPicture() }
            // Both locked outcomes proceed, so a failed focus still takes the picture. Any other
            // AF state waits for the next frame.
            if (afState == CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED || afState == CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED) {
                // CONTROL_AE_STATE can be null on some devices
                val aeState = result.get(CaptureResult.CONTROL_AE_STATE)
                // Converged (or unreported) exposure captures immediately. Otherwise, a precapture
                // metering sequence runs first.
                if (aeState == null || aeState == CaptureResult.CONTROL_AE_STATE_CONVERGED) {
                    state = STATE_PICTURE_TAKEN
                    captureStillPicture()
                } else {
                    runPrecaptureSequence()
                }
            }
        }

        override fun onCaptureProgressed(session: CameraCaptureSession, request: CaptureRequest, partialResult: CaptureResult) {
            process(partialResult)
        }

        override fun onCaptureCompleted(session: CameraCaptureSession, request: CaptureRequest, result: TotalCaptureResult) {
            process(result)
        }

    }

    private fun onScopeRadioSelected(pickedScopeRadio: RadioButton?) {
        // This acts only on the radio that is already selected. A new selection is handled by the
        // checked-change listener.
        if (pickedScopeRadio!!.id == selectedButtonId) {
            val photoScopePicker = view?.findViewById<View>(R.id.photo_scope_picker)
            pictureButton?.visibility = View.VISIBLE
            photoScopePicker?.visibility = View.GONE
        }
    }

    private fun createLoadingDialog(): AppCompatAlertDialog {
        val builder = AppCompatAlertDialog.Builder(requireContext())
        val inflater = layoutInflater
        val dialogView = inflater.inflate(R.layout.dialog_loading, null)
        val loadingImage = dialogView.findViewById<ImageView>(ViewIds.loadingImage)
        val rotateInfinitely: Animation = AnimationUtils.loadAnimation(context, R.anim.rotate_indefinitely)
        loadingImage.startAnimation(rotateInfinitely)
        builder.setView(dialogView)
        builder.setCancelable(false)
        val alertDialog = builder.create()
        val window = alertDialog.window
        window!!.setBackgroundDrawableResource(R.color.loadingDialogBackgroundColor)
        return alertDialog
    }

    /**
     * Custom code used to build and present the compass dialog.
     * @see .compassDialog
     */
    fun showCalibrationDialog() {
        if (isAdded) {
            if (!compassDialog!!.isShowing) {
                compassDialog!!.show()
            }
            updateAccuracyLabel()
        }
    }

    override fun onPostCreate() {
        locationChecked = true
        isPasswordUsed = true
        isFallbackEnabled = true
        pendingCodes = ArrayList()
    }

    /**
     * Creates the output file for the picture.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        /** This is the output file for our picture.  */
        super.onCreate(savedInstanceState)
        // Every capture uses the same file name in the app's external files directory.
        file = File(requireActivity().getExternalFilesDir(null), photoFileName)
    }

    override fun onClick(view: View) {
        if (view.id == R.id.picture) {
            lockFocus()
        }
    }

    /**
     * Will initialize the sensors and make magnetic sensor functional.
     */
    fun initSensors() {
        sensorManager = requireActivity().getSystemService(Context.SENSOR_SERVICE) as SensorManager
        locationManager = requireActivity().getSystemService(Context.LOCATION_SERVICE) as LocationManager
        if (sensorManager!!.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD) != null) {
            Log.d(ContentValues.TAG, "found magnetic sensor")
            magneticSensor = sensorManager!!.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)
        } else {
            Log.d(ContentValues.TAG, "no support for magnetic sensor")
        }
        if (sensorManager!!.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null) {
            Log.d(ContentValues.TAG, "found ACCELEROMETER sensor")
            accelerometer = sensorManager!!.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
        } else {
            Log.d(ContentValues.TAG, "no support for ACCELEROMETER sensor")
        }
    }

    /**
     * Listener for the accelerometer and magnetic sensors
     */
    private val sensorListener = object : SensorEventListener {
        override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {
            setSensorAccuracy(accuracy)
            // If shown update calibration text label
            if (getCompassDialog() != null && getCompassDialog()!!.isShowing) {
                updateAccuracyLabel()
            }
        }

        override fun onSensorChanged(event: SensorEvent) {

            // -1 means no accuracy report has arrived yet. The dialog is requested on every sensor
            // event while this holds, and showCalibrationDialog does not re-show a dialog that is
            // already visible.
            if (getSensorAccuracy() == SensorManager.SENSOR_STATUS_UNRELIABLE || getSensorAccuracy() == -1) {
                showCalibrationDialog()
            }
            // This locks on the listener object itself.
            synchronized(this) {
                if (event.sensor.type == Sensor.TYPE_ACCELEROMETER) {
                    // Single-pole low-pass filter: each reading adds 3% and the previous value
                    // keeps 97%. Both arrays start at zero, so gravity[0] reaches only 0.294 after
                    // one 9.8 reading. Until both filtered vectors have built up,
                    // getRotationMatrix can return false and the azimuth is left unchanged.
                    gravity[0] = 0.97f * gravity[0] + (1 - 0.97f) * event.values[0]
                    gravity[1] = 0.97f * gravity[1] + (1 - 0.97f) * event.values[1]
                    gravity[2] = 0.97f * gravity[2] + (1 - 0.97f) * event.values[2]
                }
                if (event.sensor.type == Sensor.TYPE_MAGNETIC_FIELD) {
                    geomagnetic[0] = 0.97f * geomagnetic[0] + (1 - 0.97f) * event.values[0]
                    geomagnetic[1] = 0.97f * geomagnetic[1] + (1 - 0.97f) * event.values[1]
                    geomagnetic[2] = 0.97f * geomagnetic[2] + (1 - 0.97f) * event.values[2]
                }
                val success = SensorManager.getRotationMatrix(rotationMatrix,
                        inclinationMatrix, gravity, geomagnetic)
                if (success) {
                    val orientation = FloatArray(3)
                    val adjustedRotationMatrix = FloatArray(9)
                    // Remapping X and Z makes the azimuth follow the direction the rear camera
                    // faces when the device is held upright, rather than the direction of the top
                    // edge when the device lies flat.
                    SensorManager.remapCoordinateSystem(rotationMatrix, SensorManager.AXIS_X, SensorManager.AXIS_Z, adjustedRotationMatrix)
                    SensorManager.getOrientation(adjustedRotationMatrix, orientation)
                    setAzimuth(Math.toDegrees(orientation[0].toDouble()).toFloat())
                    // getOrientation gives radians in -π..π, so the degrees are in -180..180.
                    // Adding 360 before the modulo keeps the result in 0..360. For example, -30 +
                    // 0 + 360 = 330 and 45 + 0 + 360 = 405 % 360 = 45. The modulo must come after
                    // the addition, because Kotlin's % keeps the sign of a negative operand.
                    setAzimuth((getAzimuth() + getDeclination() + 360) % 360)
                    setLastAzimuth(getAzimuth().toDouble())
                }
            }
        }
    }

    /**
     * Will make sensors operate unregister any sensor listener.
     *
     */
    private fun unregisterSensors() {
        // The flag keeps location, sensor and orientation listeners from being removed twice when
        // onPause, onStop and onDestroy all run.
        if (sensorsRegistered) {
            Log.d(ContentValues.TAG, "unregister magneticListener")
            sensorManager!!.unregisterListener(sensorListener)
            locationManager!!.removeUpdates(locationListener)
            orientationListener!!.disable()
            sensorsRegistered = false
        } else {
            Log.d(ContentValues.TAG, "magneticListener wasn't registered")
        }
    }

    /**
     * If coarse location is granted and location checking is enabled, requests GPS and network
     * location updates and starts listening to sensor events
     * @see LocationManager.requestLocationUpdates
     * @see LocationListener
     * @see SensorEventListener
     * @see SensorManager.registerListener
     */
    @SuppressLint("LogNotTimber")
    private fun startLocationAndSensors() {
        // This checks the coarse location permission together with checkLocationEnabled().
        if (ContextCompat.checkSelfPermission(requireContext(),
                        Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                checkLocationEnabled()) {
            // Zero interval and zero distance ask for updates as often as each provider delivers
            // them. These requests run on every call, unlike the sensor registration below.
            locationManager!!.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0f, locationListener)
            locationManager!!.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0f, locationListener)
            // The flag keeps the sensor listeners and orientationListener from being registered
            // twice across repeated onResume calls.
            if (!sensorsRegistered) {
                Log.d(ContentValues.TAG, "register magneticListener")
                sensorManager!!.registerListener(sensorListener, magneticSensor, SensorManager.SENSOR_DELAY_FASTEST)
                sensorManager!!.registerListener(sensorListener, accelerometer, SensorManager.SENSOR_DELAY_FASTEST)
                sensorsRegistered = true
                // orientationListener is created in onViewCreated, so this must not run before the
                // view exists.
                orientationListener!!.enable()
            } else {
                Log.d(ContentValues.TAG, "magneticListener already registered")
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        // setting up view preferences
        val sharedPreference = view.context.getSharedPreferences("CURRENT_SCOPE", Context.MODE_PRIVATE)
        val scopesPickerRadioGroup: RadioGroup = view.findViewById(R.id.radio_group_picker)
        val cancelScopeButton: ImageButton = view.findViewById(R.id.geometry_cancel_scope_btn)
        val photoScopePicker: View = view.findViewById(R.id.photo_scope_picker)
        val scopePickerTextView = this.activity?.findViewById<TextView>(R.id.edit_scope)
        val cancelPhotoButton = this.activity?.findViewById<ImageButton>(R.id.camera_cancel_photo)
        pictureButton = view.findViewById(R.id.picture)
        captureButton = pictureButton
        permissionGrantedView = view.findViewById(R.id.camera_preview)
        permissionDeniedView = view.findViewById(R.id.camera_permission_denied)

        val sharedPreferences = view.context.getSharedPreferences("USERTYPE", Context.MODE_PRIVATE)
        val palmerName = sharedPreferences.getString("userType","")


        // For userType "B", the radio whose text equals scope_controlo is hidden. The match is by
        // visible text, not by id.
        if(palmerName=="B"){
            for (i in 0 until scopesPickerRadioGroup.childCount){
                var button = scopesPickerRadioGroup.getChildAt(i) as RadioButton
                if(button.text.equals(getString(R.string.scope_controlo))){
                    button!!.visibility= View.GONE
                }
            }

        }

        // Handling scope selection
        cancelScopeButton.setOnClickListener {
            photoScopePicker.visibility = View.GONE
            pictureButton?.visibility = View.VISIBLE
            // Cancelling clears the stored id and returns to ImageScope.NOSCOPE.
            if(sharedPreference.getInt("currentCheckedButtonID", -1) != -1){
                sharedPreference.edit().putInt("currentCheckedButtonID", -1).apply()
                selectedScopeId = ImageScope.NOSCOPE.enumID
            }
            scopePickerTextView!!.text = ""
        }
        scopePickerTextView?.setOnClickListener{
            photoScopePicker.visibility = View.VISIBLE
            pictureButton?.visibility = View.GONE
        }
        cancelPhotoButton?.setOnClickListener{ activity?.onBackPressed() }

        val radioIcons = listOf<Int>(
                R.drawable.ic_camera_scope_parcelario,
                R.drawable.ic_camera_scope_monitorization,
                R.drawable.ic_camera_scope_investimento,
                R.drawable.ic_camera_scope_control
        )


        // setting up last checked scope radio button if present
        val checkID = sharedPreference.getInt("currentCheckedButtonID", -1)
        if ( checkID != -1) {
            val pickedScopeRadio = view.findViewById<View>(checkID) as? RadioButton
            pickedScopeRadio?.let {
                it.isChecked = true
                // radioIcons is indexed by child position, so its order must match the order of
                // the radios in the group.
                it.setCompoundDrawablesWithIntrinsicBounds(radioIcons[scopesPickerRadioGroup.indexOfChild(pickedScopeRadio)],
                                                                    0,
                                                                    R.drawable.ic_camera_scope_check_mark, 0)
                selectedButtonId = checkID
                // The scope is found by comparing the radio label with each scope's string, so the
                // labels and scope texts must stay identical.
                selectedScopeId = ImageScope.values().find {  scope ->
                    getString(scope.scopeText) == pickedScopeRadio.text.toString()
                }?.enumID!!
                scopePickerTextView?.text = pickedScopeRadio.text
            }
        }

        // Call this at last select code execution
        scopesPickerRadioGroup.setOnCheckedChangeListener { radioGroup, pickedScopeId ->
            if(selectedButtonId != 0) {
                val previousScopeRadio = view.findViewById<View>(selectedButtonId) as RadioButton
                previousScopeRadio.setCompoundDrawablesWithIntrinsicBounds(
                                radioIcons[scopesPickerRadioGroup.indexOfChild(previousScopeRadio)],
                                0,
                                0, 0)
            }
            val pickedScopeRadio = view.findViewById<View>(pickedScopeId) as RadioButton
            photoScopePicker.visibility = View.GONE
            pickedScopeRadio.setCompoundDrawablesWithIntrinsicBounds(radioIcons[scopesPickerRadioGroup.indexOfChild(pickedScopeRadio)],
                                                                                    0,
                                                                                    R.drawable.ic_camera_scope_check_mark, 0)
            pictureButton?.visibility = View.VISIBLE
            selectedScopeId = ImageScope.values().find {  scope ->
                getString(scope.scopeText) == pickedScopeRadio.text.toString()
            }?.enumID!!
            scopePickerTextView?.text = pickedScopeRadio.text
            selectedButtonId = pickedScopeId
            // The checked id is persisted so it can be restored next time. -1 in
            // "currentCheckedButtonID" means no scope.
            sharedPreference.edit().putInt("currentCheckedButtonID", pickedScopeId).apply()
        }
        // Clicking the already checked radio fires no checked-change event. This click listener
        // still closes the picker in that case.
        for(radio in scopesPickerRadioGroup.children) {
            radio.setOnClickListener { onScopeRadioSelected(it as RadioButton?) }
        }
        pictureButton!!.setOnClickListener(this)

        // setting up view components
        textureView = view.findViewById(R.id.texture)
        cameraViewModel = ViewModelProviders.of(this).get(ImageViewModel::class.java)

        // setting up compass calibration dialog
        calibrationView = layoutInflater.inflate(R.layout.dialog_compass_calibration, null)
        val builder = AlertDialog.Builder(context)
        Glide.with(calibrationView!!).load(R.drawable.compass_calibration_help).into(calibrationView!!.findViewById<ImageView>(ViewIds.compassHelpImage))
        calibrationView!!.findViewById<Button>(ViewIds.compassDialogButton)!!
                .setOnClickListener {
                    compassDialog!!.dismiss()
                    // Once calibration is no longer unreliable, onResume is run again to restart
                    // the flow. Otherwise the screen is left.
                    if(sensorAccuracy != SensorManager.SENSOR_STATUS_UNRELIABLE) {
                        // onResume starts its own background thread, so the current one is ended.
                        stopBackgroundThread()
                        onResume()
                    }else{
                        listener!!.onBackRequested()
                    }
                }
        builder.setView(calibrationView)
        builder.setCancelable(false)
        compassDialog = builder.create()

        // setting up loading dialog
        loadingDialog = createLoadingDialog()
        dialogCheckRunnable = object : Runnable {
            override fun run() {
                if(!getLoadingDialog()!!.isShowing) {
                    unlockFocus()
                    // This clears every pending callback on uiHandler, not just this runnable.
                    getUiHandler().removeCallbacksAndMessages(null)
                }else{
                    getUiHandler().postDelayed(this, 10)
                }
            }
        }

        // setting up orientation listener
        orientationListener = object : OrientationEventListener(context) {
            // The value is 0..359 degrees, or ORIENTATION_UNKNOWN (-1) when the device lies flat.
            // It is stored for ImageSaver.
            override fun onOrientationChanged(orientation: Int) {
                Log.e(TAG, "Orientation value : ${orientation}")
                setOrientation(orientation)
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val intent = requireActivity().intent
        val numberIdPhoto = "numberIdPhoto"
        // The extra's presence decides how unlockFocus leaves the screen after a capture.
        if (intent.hasExtra(numberIdPhoto)) {
            isNumberIdPhoto = true
            numberId = intent.getSerializableExtra(numberIdPhoto) as String
        }else{
            isNumberIdPhoto = false
        }
        return inflater.inflate(R.layout.fragment_camera, container, false)
    }


    override fun onResume() {

        super.onResume()

        // setting up background thread
        startBackgroundThread()
        // dismissing dialogs
        locationWaitDialog?.dismiss()

        // requesting permissions if needed and starting sensors
        val ctx = requireActivity().baseContext
        // Missing permissions are requested, and no sensors or camera are started in this pass.
        if(!hasPermissions(ctx, requiredPermissions)) {
            // request missing permissions
            ActivityCompat.requestPermissions(requireActivity() as AbstractActivity,
                                              requiredPermissions, PermissionHelper.companion.getCameraRequestCode())

        } else {
            initSensors()
            startLocationAndSensors()
            // With an unreliable magnetometer, the calibration dialog is shown instead of opening
            // the camera.
            if (sensorAccuracy == SensorManager.SENSOR_STATUS_UNRELIABLE) {
                showCalibrationDialog()
            } else {
                // waiting for camera texture to get initialized
                val handler = locationPollHandler
                // This polls every 10 ms until a location fix exists and is accurate to 50 m or
                // better. The camera is not opened before then.
                handler.postDelayed(object : Runnable {
                    override fun run() {
                        // An accuracy of exactly 50 m passes. Only values above 50 keep waiting.
                        if (getLocation() != null && !(getLocation()!!.accuracy > 50)) { // 50 minimum meters of accuracy
                            // If the texture is not ready yet, the camera is opened later from
                            // surfaceTextureListener instead.
                            if (textureView.isAvailable) {
                                openCamera(textureView.width, textureView.height)
                            } else {
                                textureView.surfaceTextureListener = surfaceTextureListener
                            }
                            locationWaitDialog?.dismiss()
                        } else {
                            handler.postDelayed(this, 10)
                        }
                    }
                }, 10)
            }
        }

    }

    /**
     * Starts a background thread and its [Handler].
     */
    private fun startBackgroundThread() {
        backgroundThread = HandlerThread("CameraBackground").also { it.start() }
        // backgroundHandler stays null if the thread has no looper.
        backgroundHandler = backgroundThread?.looper?.run {
            Handler(this)
        }
    }

    /**
     * Stops the background thread and its [Handler].
     */
    private fun stopBackgroundThread() {
        // quitSafely lets queued work, such as a posted ImageSaver, finish before join returns. If
        // interrupted, the thread and handler fields stay set.
        backgroundThread?.quitSafely()
        try {
            backgroundThread?.join()
            backgroundThread = null
            backgroundHandler = null
        } catch (e: InterruptedException) {
            Log.e(TAG, e.toString())
            Analytics.trackEvent("stopBackgroundThread -> InterruptedException: $e")
        }

    }

    /**
     * Determines if the dimensions are swapped given the phone's current rotation.
     *
     * @param displayRotation The current rotation of the display
     *
     * @return true if the dimensions are swapped, false otherwise.
     */
    private fun shouldSwapDimensions(displayRotation: Int): Boolean {
        // True when the display and the sensor disagree on which axis is long. For example,
        // ROTATION_0 on a 90° sensor swaps, and ROTATION_90 on a 90° sensor does not. An unknown
        // rotation is logged and treated as not swapped.
        var swappedDimensions = false
        when (displayRotation) {
            Surface.ROTATION_0, Surface.ROTATION_180 -> {
                if (sensorOrientationValue == 90 || sensorOrientationValue == 270) {
                    swappedDimensions = true
                }
            }
            Surface.ROTATION_90, Surface.ROTATION_270 -> {
                if (sensorOrientationValue == 0 || sensorOrientationValue == 180) {
                    swappedDimensions = true
                }
            }
            else -> {
                Log.e(TAG, "Display rotation is invalid: $displayRotation")
            }
        }
        return swappedDimensions
    }

    /**
     * Tries to open a [CameraDevice]. The result is listened by `cameraStateCallback`.
     */
    @SuppressLint("MissingPermission")
    private fun openCamera(width: Int, height: Int) {

        // process the camera preview configurations and start camera preview
        setUpCameraOutputs(width, height)
        configureTransform(width, height)
        val manager = requireActivity().getSystemService(Context.CAMERA_SERVICE) as CameraManager
        // Whether this method still holds the permit (it does until the camera is being opened).
        var locked = false
        try {
            // The permit taken here is given back by cameraStateCallback when the device opens,
            // disconnects or errors, or in finally when the camera is not opened. This keeps an
            // open and a close from overlapping. If the camera has not reported back after 2.5 s,
            // the wait gives up and the failure is logged below.
            if (!cameraOpenCloseLock.tryAcquire(2500, TimeUnit.MILLISECONDS)) {
                throw RuntimeException("Time out waiting to lock camera opening.")
            }
            locked = true
            if (ContextCompat.checkSelfPermission(this.requireActivity(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                manager.openCamera(cameraId, cameraStateCallback, backgroundHandler)
                locked = false
            }else{
                // request missing permissions
                ActivityCompat.requestPermissions(requireActivity() as AbstractActivity,
                                                  requiredPermissions, PermissionHelper.companion.getCameraRequestCode())
            }
        } catch (e: CameraAccessException) {
            Log.e(TAG, e.toString())
            Analytics.trackEvent("openCamera -> CameraAccessException: $e")
        } catch (e: InterruptedException) {
            Analytics.trackEvent("openCamera -> InterruptedException: $e")
            throw RuntimeException("Interrupted while trying to lock camera opening.", e)
        } catch (e: Exception) {
            Log.e(TAG, e.toString())
            Analytics.trackEvent("openCamera -> Exception: $e")
        } finally {
            if (locked) {
                cameraOpenCloseLock.release()
            }
        }

    }

    /**
     * Closes the current [CameraDevice].
     */
    private fun closeCamera() {
        try {
            // This blocks until a pending open has reported back through cameraStateCallback. The
            // finally block then returns the permit so the next open can proceed.
            cameraOpenCloseLock.acquire()
            captureSession?.close()
            captureSession = null
            cameraDevice?.close()
            cameraDevice = null
            imageReader?.close()
            imageReader = null
        } catch (e: InterruptedException) {
            Analytics.trackEvent("closeCamera -> InterruptedException: $e")
            throw RuntimeException("Interrupted while trying to lock camera closing.", e)
        } finally {
            cameraOpenCloseLock.release()
        }
    }

    /**
     * Sets up member variables related to camera.
     *
     * @param width  The width of available size for camera preview
     * @param height The height of available size for camera preview
     */
    private fun setUpCameraOutputs(width: Int, height: Int) {

        val manager = requireActivity().getSystemService(Context.CAMERA_SERVICE) as CameraManager
        try {
            // Only the first camera that is not front-facing and has a stream configuration map is
            // used, because of the return at the end of the loop. If no camera qualifies, cameraId
            // and previewSize stay uninitialised.
            for (cameraId in manager.cameraIdList) {
                val characteristics = manager.getCameraCharacteristics(cameraId)

                // We don't use a front facing camera.
                val cameraDirection = characteristics.get(CameraCharacteristics.LENS_FACING)
                if (cameraDirection != null && cameraDirection == CameraCharacteristics.LENS_FACING_FRONT) {
                    continue
                }


                val map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
                        ?: continue

                // For still image captures, we use the largest available size.
                val largest = Collections.max(listOf(*map.getOutputSizes(ImageFormat.JPEG)), SizeAreaComparator())
                imageReader = ImageReader.newInstance(largest.width, largest.height,
                                                                ImageFormat.JPEG, /*maxImages*/2).apply {
                    setOnImageAvailableListener(onImageAvailableListener, backgroundHandler)
                }

                // Find out if we need to swap dimension to get the preview size relative to sensor
                // coordinate.
                val displayRotation = requireActivity().windowManager.defaultDisplay.rotation

                // A missing sensor orientation throws a NullPointerException here. The catch at
                // the end of the method logs it and returns.
                sensorOrientationValue = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION)!!

                val swappedDimensions = shouldSwapDimensions(displayRotation)

                val displaySize = Point()
                requireActivity().windowManager.defaultDisplay.getSize(displaySize)
                var rotatedPreviewWidth = width
                var rotatedPreviewHeight = height
                var maxPreviewWidth = displaySize.x
                var maxPreviewHeight = displaySize.y

                if (swappedDimensions) {
                    rotatedPreviewWidth = height
                    rotatedPreviewHeight = width
                    maxPreviewWidth = displaySize.y
                    maxPreviewHeight = displaySize.x
                }

                // 1920x1080 is the largest preview size Camera2 guarantees. Larger sizes are
                // capped even on bigger displays.
                if (maxPreviewWidth > MAX_PREVIEW_WIDTH) {
                    maxPreviewWidth = MAX_PREVIEW_WIDTH
                }

                if (maxPreviewHeight > MAX_PREVIEW_HEIGHT) {
                    maxPreviewHeight = MAX_PREVIEW_HEIGHT
                }

                // Danger, W.R.! Attempting to use too large a preview size could  exceed the camera
                // bus' bandwidth limitation, resulting in gorgeous previews but the storage of
                // garbage capture data.
                previewSize = chooseOptimalSize(map.getOutputSizes(SurfaceTexture::class.java),
                                                          rotatedPreviewWidth, rotatedPreviewHeight,
                                                          maxPreviewWidth, maxPreviewHeight, largest)

                // We fit the aspect ratio of TextureView to the size of preview we picked.
                val orientation = resources.configuration.orientation
                // In portrait the view's ratio is the preview's ratio turned on its side, because
                // preview sizes are reported in landscape.
                if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    textureView.setAspectRatio(previewSize.width, previewSize.height)
                } else {
                    textureView.setAspectRatio(previewSize.height, previewSize.width)
                }

                // Check if the flash is supported.
                flashSupported = characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE) == true



                this.cameraId = cameraId

                return
            }
        } catch (e: CameraAccessException) {
            Log.e(TAG, e.toString())
            Analytics.trackEvent("setUpCameraOutputs -> CameraAccessException: $e")
        } catch (e: NullPointerException) {
            Analytics.trackEvent("setUpCameraOutputs -> NullPointerException: $e")
        }
    }

    /**
     * Configures the necessary [android.graphics.Matrix] transformation to `textureView`.
     * This method should be called after the camera preview size is determined in setUpCameraOutputs and also the size of "textureView" is fixed.
     *
     * @param viewWidth  The width of `textureView`
     * @param viewHeight The height of `textureView`
     */
    private fun configureTransform(viewWidth: Int, viewHeight: Int) {
        if (null == activity) {
            return
        }
        val rotation = requireActivity().windowManager.defaultDisplay.rotation
        val matrix = Matrix()
        val viewRect = RectF(0.0f, 0.0f, viewWidth.toFloat(), viewHeight.toFloat())
        // Width and height are swapped because preview sizes are in sensor (landscape)
        // orientation, while the buffer is compared against the rotated view.
        val bufferRect = RectF(0.0f, 0.0f, previewSize.height.toFloat(), previewSize.width.toFloat())
        val centerX = viewRect.centerX()
        val centerY = viewRect.centerY()
        if (Surface.ROTATION_90 == rotation || Surface.ROTATION_270 == rotation) {
            bufferRect.offset(centerX - bufferRect.centerX(), centerY - bufferRect.centerY())
            matrix.setRectToRect(viewRect, bufferRect, Matrix.ScaleToFit.FILL)
            // The scale fills the view and crops the overflow. For a 1080x1920 view with a
            // 1920x1080 preview, max(1920/1080, 1080/1920) = 1.78.
            val scale = Math.max(viewHeight.toFloat() / previewSize.height,
                    viewWidth.toFloat() / previewSize.width)
            with(matrix) {
                postScale(scale, scale, centerX, centerY)
                // Surface.ROTATION_90 is 1 and ROTATION_270 is 3, so 90 * (rotation - 2) gives -90
                // and +90 respectively. This undoes the display rotation on the preview buffer.
                postRotate((90 * (rotation - 2)).toFloat(), centerX, centerY)
            }
        } else if (Surface.ROTATION_180 == rotation) {
            matrix.postRotate(180f, centerX, centerY)
        }
        textureView.setTransform(matrix)
    }

    /**
     * Creates a new [CameraCaptureSession] for camera preview.
     */
    private fun createCameraPreviewSession() {
        try {
            val texture = textureView.surfaceTexture
            // We configure the size of default buffer to be the size of camera preview we want.
            texture?.setDefaultBufferSize(previewSize.width, previewSize.height)
            // This is the output Surface we need to start preview.
            val surface = Surface(texture)
            // We set up a CaptureRequest.Builder with the output Surface.
            previewRequestBuilder = cameraDevice!!.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW).apply {
                addTarget(surface)
            }
            // Here, we create a CameraCaptureSession for camera preview.
            cameraDevice?.createCaptureSession(Arrays.asList(surface, imageReader?.surface),
                                               object : CameraCaptureSession.StateCallback() {
                                                   override fun onConfigured(cameraCaptureSession: CameraCaptureSession) {
                                                       // The camera is already closed
                                                       if (null == cameraDevice) {
                                                           return
                                                       }
                                                       // When the session is ready, we start displaying the preview.
                                                       captureSession = cameraCaptureSession
                                                       try {
                                                           // Auto focus should be continuous for camera preview.
                                                           previewRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE,
                                                                                     CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE)
                                                           // Flash is automatically enabled when necessary.
                                                           applyAutoFlash(previewRequestBuilder)
                                                           // Finally, we start displaying the camera preview.
                                                           previewRequest = previewRequestBuilder.build()
                                                           // Every preview frame passes through
                                                           // captureCallback. That is how the focus/exposure
                                                           // state machine advances without a separate polling
                                                           // step.
                                                           captureSession?.setRepeatingRequest(previewRequest, captureCallback, backgroundHandler)
                                                       } catch (e: CameraAccessException) {
                                                           Log.e(TAG, e.toString())
                                                           Analytics.trackEvent("createCameraPreviewSession -> CameraAccessException: $e")
                                                       }
                                                   }

                                                   override fun onConfigureFailed(cameraCaptureSession: CameraCaptureSession) {

                                                   }
                                               }, null
            )
        } catch (e: CameraAccessException) {
            Log.e(TAG, e.toString())
            Analytics.trackEvent("createCameraPreviewSessionGlobal -> CameraAccessException: $e")
        }
    }

    /**
     * If flash is supported, enables auto-flash on the given [CaptureRequest.Builder].
     *
     * @param requestBuilder The builder of [CaptureRequest].
     */
    private fun applyAutoFlash(requestBuilder: CaptureRequest.Builder) {
        if (flashSupported) {
            requestBuilder.set(CaptureRequest.CONTROL_AE_MODE,
                    CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH)
        }
    }

    /**
     * Initiate a still image capture.
     */
    private fun lockFocus() {
        try {
            // Nothing is captured unless checkLocationEnabled() passes.
            if (!checkLocationEnabled()) {
                return
            }
            // This is how to tell the camera to lock focus.
            previewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER,
                                      CameraMetadata.CONTROL_AF_TRIGGER_START)
            // Tell #captureCallback to wait for the lock.
            state = STATE_WAITING_LOCK
            captureSession?.capture(previewRequestBuilder.build(), captureCallback,
                    backgroundHandler)

            //disable button
            pictureButton!!.isEnabled = false
        } catch (e: CameraAccessException) {
            Log.e(TAG, e.toString())
            Analytics.trackEvent("lockFocus -> CameraAccessException: $e")
        }

    }

    /**
     * Run the precapture sequence for capturing a still image. This method should be called when
     * we get a response in [.captureCallback] from [.lockFocus].
     */
    private fun runPrecaptureSequence() {
        try {
            // This is how to tell the camera to trigger.
            previewRequestBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER,
                                      CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_START)
            // Tell #captureCallback to wait for the precapture sequence to be set.
            state = STATE_WAITING_PRECAPTURE
            captureSession?.capture(previewRequestBuilder.build(), captureCallback,
                    backgroundHandler)
        } catch (e: CameraAccessException) {
            Log.e(TAG, e.toString())
            Analytics.trackEvent("runPrecaptureSequence -> CameraAccessException: $e")
        }

    }

    private fun captureStillPicture() {
        if (null == activity || null == cameraDevice) {
            return
        }
        val rotation = requireActivity().windowManager.defaultDisplay.rotation

        // This is the CaptureRequest.Builder that we use to take a picture.
        val captureBuilder = cameraDevice?.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE)?.apply {
            imageReader?.surface?.also {
                addTarget(it)
            }
            // Orientation
            set(CaptureRequest.JPEG_ORIENTATION, (ORIENTATIONS.get(rotation) + sensorOrientationValue + 270) % 360)
            set(CaptureRequest.CONTROL_AF_MODE,
                                CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE)

            // Use the same AE and AF modes as the preview.

            applyAutoFlash(this)
        }

        // This callback does nothing. The image itself arrives through onImageAvailableListener on
        // the ImageReader.
        val captureCallback = StillCaptureCallback()

        captureSession?.apply {
            try {
                // Stopping the repeating preview and aborting queued frames lets the still request
                // run next instead of waiting behind preview frames.
                stopRepeating()
                abortCaptures()
            } catch (e: CameraAccessException) {
                // The still request is sent once, below.
                Analytics.trackEvent("captureStillPicture -> CameraAccessException: $e")
            } catch (e: IllegalStateException) {
                // The session is already closed: there is nothing to capture with.
                Analytics.trackEvent("captureStillPicture -> IllegalStateException: $e")
                return
            }
            captureBuilder?.let {
                capture(it.build(), captureCallback, null)
            }
        }
    }


    /**
     * Unlock the focus. This method should be called when still image capture sequence is
     * finished.
     */
    private fun unlockFocus() {
        try {
            // Reset the auto-focus trigger
            previewRequestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER,
                                      CameraMetadata.CONTROL_AF_TRIGGER_CANCEL)
            applyAutoFlash(previewRequestBuilder)
            // The cancel trigger is sent once. The repeating request then resumes with
            // previewRequest, which was built without any trigger.
            captureSession?.capture(previewRequestBuilder.build(), captureCallback,
                    backgroundHandler)
            // After this, the camera will go back to the normal state of preview.
            state = STATE_PREVIEW
            captureSession?.setRepeatingRequest(previewRequest, captureCallback,
                    backgroundHandler)

            // Enable button
            pictureButton!!.isEnabled = true

            // In GalleryActivity the saver's session reset may already have taken this fragment
            // off the back stack, and with it off its activity: then there is nowhere to go back.
            if (!isAdded) return
            // The toast comes first: going back can take this fragment off its activity at once.
            Toast.makeText(requireActivity(), "A sua foto foi adicionada à galeria de fotos", Toast.LENGTH_SHORT).show()
            // A capture started with a numberIdPhoto extra switches TabActivity to tab 1 and
            // finishes the activity. Any other capture just goes back.
            if (isNumberIdPhoto) {
                TabActivity.ActivityHolder.activity?.selectTab(1)
                requireActivity().finish()
            } else {
                requireActivity().onBackPressed()
            }
        } catch (e: CameraAccessException) {
            Log.e(TAG, e.toString())
            Analytics.trackEvent("unlockFocus -> CameraAccessException: $e")
        }
    }

    /**
     * Capture callback for still picture requests
     */
    private class StillCaptureCallback : CameraCaptureSession.CaptureCallback() {
        override fun onCaptureCompleted(session: CameraCaptureSession, request: CaptureRequest, result: TotalCaptureResult) {
        }

    }

    /**
     * Called with the result of a permission request. If the camera permission was granted the
     * preview is shown, otherwise the denied view is shown or the listener is notified.
     *
     * @param permissionRequestCode request value
     * @param permissionGranted     granted or not
     */
    override fun onActionResult(permissionRequestCode: Int, permissionGranted: Boolean) {
        val permissionHelper = PermissionHelper.companion
        when (permissionRequestCode) {
            permissionHelper.getCameraRequestCode() -> {

                cameraPermitted = permissionGranted
                if (cameraPermitted) {
                    if (textureView.isAvailable) {
                        openCamera(textureView.width, textureView.height)
                    } else {
                        textureView.surfaceTextureListener = surfaceTextureListener
                    }
                    textureView.visibility = View.VISIBLE
                    permissionGrantedView!!.visibility = View.VISIBLE
                    permissionDeniedView!!.visibility = View.GONE
                    captureButton!!.isClickable = true
                } else {
                    if (permissionHelper.hasPermission(requireContext(), permissionHelper.getCameraRequestCode())) {
                        permissionDeniedView!!.visibility = View.VISIBLE
                        permissionGrantedView!!.visibility = View.GONE
                        textureView.visibility = View.INVISIBLE

                    } else {
                        listener!!.onPageSelected(permissionHelper.getCameraRequestCode())
                    }
                }
            }
        }
    }

    @TargetApi(24)
    override fun onMenuItemSelected(item: Int) {
        super.onMenuItemSelected(item)
        when (item) {
            android.R.id.home -> listener!!.onBackRequested()
        }
    }

    /**
     * Dismisses the location wait dialog, stops camera, stops background thread to process photos and unregister sensors
     */
    override fun onStop() {
        // dismissing dialogs
        locationWaitDialog?.dismiss()
        // Running these again after onPause has no effect. Every step is null-safe or guarded by
        // sensorsRegistered.
        closeCamera()
        stopBackgroundThread()
        unregisterSensors()
        super.onStop()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Stops camera, stops background thread to process photos, unregister sensors and dismisses all dialogs
     */
    override fun onPause() {
        // The camera is closed before its handler thread is stopped.
        locationPollHandler.removeCallbacksAndMessages(null)
        closeCamera()
        stopBackgroundThread()
        unregisterSensors()
        compassDialog?.dismiss()
        locationWaitDialog?.dismiss()
        loadingDialog?.dismiss()
        super.onPause()
    }


    /**
     * Dismisses the location wait dialog, stops camera, stops background thread to process photos and unregister sensors
     */
    override fun onDestroy() {
        locationWaitDialog?.dismiss()
        closeCamera()
        stopBackgroundThread()
        unregisterSensors()
        super.onDestroy()
    }

    /**
     * @return the declination added to the azimuth
     */
    fun getDeclination(): Float {
        // get current calculated declination
        return declination
    }

    fun getCompassDialog(): AlertDialog? {
        return compassDialog
    }

    fun getLoadingDialog(): AppCompatAlertDialog? {
        return loadingDialog
    }

    fun getLocationWaitDialog(): AlertDialog? {
        return locationWaitDialog
    }

    fun getAzimuth(): Float {
        return azimuth
    }

    fun getUiHandler(): Handler {
        return uiHandler
    }

    fun getRotationMatrix(): FloatArray {
        return rotationMatrix
    }

    fun getInclinationMatrix(): FloatArray {
        return inclinationMatrix
    }

    fun getGeomagnetic(): FloatArray {
        return geomagnetic
    }

    fun getGravity(): FloatArray {
        return gravity
    }

    fun getSensorAccuracy(): Int {
        return sensorAccuracy
    }

    fun getLocation(): Location? {
        return location
    }


    private fun hasPermissions(context: Context?, permissions: Array<String>): Boolean {
        for (permission in permissions) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if ((activity as AbstractActivity).checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                    return false
                }
            } else if (ContextCompat.checkSelfPermission(requireActivity().applicationContext, permission) != PackageManager.PERMISSION_GRANTED) {
                return false
            }

        }
        return true
    }

    /**
     * Update current label with a quality color classification. Colors go from red (unavailable) to
     * dark green (high accuracy)
     */
    fun updateAccuracyLabel() {
        val sensorAccuracy = getSensorAccuracy()
        // Red is used for unreliable, low and any unrecognised accuracy. Only medium and high
        // change the colour.
        var color = "#ff0000"
        if (sensorAccuracy == SensorManager.SENSOR_STATUS_UNRELIABLE) {
            calibrationView!!.findViewById<CustomFontTextView>(ViewIds.accuracyText).text = "Não Viavel"
            calibrationView!!.findViewById<CustomFontTextView>(ViewIds.accuracyText).setTextColor(Color.parseColor(color))
        } else if (sensorAccuracy == SensorManager.SENSOR_STATUS_ACCURACY_LOW) {
            calibrationView!!.findViewById<CustomFontTextView>(ViewIds.accuracyText).text = "Baixa"
            calibrationView!!.findViewById<CustomFontTextView>(ViewIds.accuracyText).setTextColor(Color.parseColor(color))
        } else if (sensorAccuracy == SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM) {
            color = "#ff9900"
            calibrationView!!.findViewById<CustomFontTextView>(ViewIds.accuracyText).text = "Média"
            calibrationView!!.findViewById<CustomFontTextView>(ViewIds.accuracyText).setTextColor(Color.parseColor(color))
        } else if (sensorAccuracy == SensorManager.SENSOR_STATUS_ACCURACY_HIGH) {
            color = "#006600"
            calibrationView!!.findViewById<CustomFontTextView>(ViewIds.accuracyText).text = "Alta"
            calibrationView!!.findViewById<CustomFontTextView>(ViewIds.accuracyText).setTextColor(Color.parseColor(color))
        } else {
            calibrationView!!.findViewById<CustomFontTextView>(ViewIds.accuracyText).text = "Indisponivel"
            calibrationView!!.findViewById<CustomFontTextView>(ViewIds.accuracyText).setTextColor(Color.parseColor(color))
        }
    }
}
