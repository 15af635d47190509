/*
 * Shows one calendar event passed in the launching intent, fetching its header image and its
 * details through IFAPApi and rendering each observed GenericResponse as it arrives. onCreate
 * reads the event extra and starts the image request, sending a cached timestamp when ImageCache
 * already holds the image id. It then calls loadEvent, which every retry and successful re-login
 * also goes through. The response handlers are companion functions that receive the activity and
 * its views as parameters. On an unauthorized error they log in again with the stored credentials
 * and reload, or show the session-expired dialog when no username is saved.
 */
package com.soldara.ifapmobile.activities

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.util.Base64
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.app.NavUtils
import androidx.core.app.TaskStackBuilder
import androidx.core.content.ContextCompat
import com.ifap.mobile.R
import com.soldara.ifapmobile.IFAPApplication
import com.soldara.ifapmobile.dialogs.SessionExpiredDialog
import com.soldara.ifapmobile.models.EventResponse
import com.soldara.ifapmobile.models.GenericResponse
import com.soldara.ifapmobile.models.ImageResponse
import com.soldara.ifapmobile.networking.IFAPApi
import com.soldara.ifapmobile.util.AppUtils
import app.state.ImageCache
import java.net.HttpURLConnection

class CalendarEventDetailActivity : AppCompatActivity() {

    /**
     * Assigned once in onCreate from the intent extra; loadEvent dereferences it with !!, so
     * loadEvent must not run before onCreate has set it.
     */
    private var event: EventResponse? = null

    companion object {
        /**
         * Hides the error view before reloading, so only the loader and then the new result are
         * visible during the retry; the clicked view itself is not used.
         */
        private fun onRetryClicked(calendarEventDetailActivity: CalendarEventDetailActivity, view: View) {
            calendarEventDetailActivity.findViewById<View>(R.id.error_view)!!.visibility = View.GONE
            calendarEventDetailActivity.loadEvent()
        }

        /**
         * Observer body for the event request. A null response, or one whose status matches no
         * branch, falls through the when and changes nothing on screen.
         */
        private fun onEventResponse(
            calendarLoader:ImageView,
            calendarEventDetailActivity: CalendarEventDetailActivity,
            dateView: TextView,
            titleView: TextView,
            descriptionView: TextView,
            scrollView: ScrollView,
            genericResponse: GenericResponse<*>?
        ) {
            // 91: request in progress, 90: finished, 92: failed
            when (genericResponse?.status) {
                GenericResponse.LOADING -> {
                    AppUtils.showImageLoading(calendarLoader, calendarEventDetailActivity)
                }
                GenericResponse.SUCCESS -> {
                    AppUtils.hideImageLoading(calendarLoader)
                    // On success the payload must be an EventResponse; any other data type makes
                    // this cast throw.
                    val event: EventResponse = genericResponse.data as EventResponse
                    var dateIni: String? = event.dateIni
                    var dateEnd: String? = event.dateEnd
                    // Kotlin's equals on a nullable String is null-safe, so two null dates count
                    // as equal and leave the text empty. Example: dateIni "A" and dateEnd "B" show
                    // "A até B", while equal values show only one date.
                    dateView.text = if (dateIni.equals(dateEnd)) dateIni else "$dateIni até $dateEnd"
                    titleView.text = event.subject
                    descriptionView.text = event.eventBody
                    scrollView.visibility = View.VISIBLE
                }
                // The generic service-error text and the retry button are set first; the errorType
                // cases below then replace the text or hide the button for known HTTP codes, and
                // any other code keeps the generic message.
                GenericResponse.ERROR -> {
                    AppUtils.hideImageLoading(calendarLoader)
                    calendarEventDetailActivity.findViewById<View>(R.id.button_try_again)!!.visibility = View.VISIBLE
                    calendarEventDetailActivity.findViewById<View>(R.id.button_try_again)!!.setOnClickListener(
                        calendarEventDetailActivity.retryListener
                    )
                    calendarEventDetailActivity.findViewById<TextView>(R.id.textView).text =
                        calendarEventDetailActivity.getString(R.string.label_error_service)
                    calendarEventDetailActivity.findViewById<View>(R.id.error_view)!!.visibility = View.VISIBLE
                    when (genericResponse.errorType) {
                        // No content means there is no event to show, so a retry cannot help and
                        // the button that was just shown is hidden again.
                        HttpURLConnection.HTTP_NO_CONTENT -> {
                            calendarEventDetailActivity.findViewById<TextView>(R.id.textView).text =
                                calendarEventDetailActivity.getString(R.string.calendar_without_events)
                            calendarEventDetailActivity.findViewById<View>(R.id.error_view)!!.visibility = View.VISIBLE
                            calendarEventDetailActivity.findViewById<View>(R.id.button_try_again)!!.visibility = View.GONE
                        }
                        HttpURLConnection.HTTP_UNAVAILABLE -> {
                            calendarEventDetailActivity.findViewById<TextView>(R.id.textView).text =
                                calendarEventDetailActivity.getString(R.string.label_error_service_unavailable)
                            calendarEventDetailActivity.findViewById<View>(R.id.error_view)!!.visibility = View.VISIBLE
                        }
                        // Unauthorized is handled as an expired session: the saved credentials in
                        // ConfigsSharedPrefs are used to sign in again without asking the user.
                        HttpURLConnection.HTTP_UNAUTHORIZED -> {
                            val app = IFAPApplication.getInstance()!!
                            val prefs = app.getSharedPreferences(
                                "ConfigsSharedPrefs",
                                Context.MODE_PRIVATE
                            )

                            val username = prefs.getString(
                                calendarEventDetailActivity.applicationContext.getString(R.string.USERNAME_PREF_ID),
                                null
                            )
                            // The error view is made invisible, still keeping its layout space,
                            // while the silent re-login runs.
                            if (username != null) {
                                calendarEventDetailActivity.findViewById<View>(R.id.error_view)!!.visibility =
                                    View.INVISIBLE
                                // A missing password defaults to an empty string, so the !! in the
                                // login call does not throw for an absent key.
                                val password = prefs.getString(
                                    calendarEventDetailActivity.applicationContext.getString(R.string.PASSWORD_PREF_ID),
                                    ""
                                )
                                // The activity is passed as the observer owner, and every login
                                // update is routed to onLoginResponse.
                                IFAPApi.INSTANCE.login(username, password!!)
                                    .observe(
                                        calendarEventDetailActivity
                                    ) { loginResponse: GenericResponse<*>? ->
                                        onLoginResponse(
                                            calendarLoader,
                                            calendarEventDetailActivity,
                                            loginResponse
                                        )
                                    }
                            } else {
                                SessionExpiredDialog(calendarEventDetailActivity).show()
                            }
                        }
                    }
                }
            }
        }

        /**
         * Drives the loader through the re-login. On success it calls loadEvent again, which
         * issues a fresh event request with its own observer. A failed login only hides the loader
         * and leaves the error view invisible.
         */
        private fun onLoginResponse(
            calendarLoader: ImageView,
            calendarEventDetailActivity: CalendarEventDetailActivity,
            loginResponse: GenericResponse<*>?
        ) {
            when (loginResponse?.status) {
                GenericResponse.LOADING -> {
                    AppUtils.showImageLoading(calendarLoader, calendarEventDetailActivity.baseContext)
                }
                GenericResponse.SUCCESS -> {
                    AppUtils.hideImageLoading(calendarLoader)
                    calendarEventDetailActivity.loadEvent()
                }
                GenericResponse.ERROR -> {
                    AppUtils.hideImageLoading(calendarLoader)
                }
            }
        }

        /**
         * The header image is set and revealed only when the response carries both the encoded
         * image and a timestamp. Loading, error and other statuses leave the image view as it was.
         */
        private fun onHeaderImageResponse(
            headerImageView: ImageView,
            genericResponse: GenericResponse<*>?
        ) {
            when (genericResponse?.status) {
                GenericResponse.LOADING -> {
                }
                GenericResponse.SUCCESS -> {
                    val response: ImageResponse = genericResponse.data as ImageResponse
                    if (response.objecto != null && response.timestamp != null) {
                        // objecto holds Base64 text, which is decoded with default flags into raw
                        // image bytes and then into a Bitmap.
                        val b: ByteArray = Base64.decode(response.objecto, Base64.DEFAULT)
                        val bmp = BitmapFactory.decodeByteArray(b, 0, b.size) as Bitmap
                        headerImageView.setImageBitmap(bmp)
                        headerImageView.visibility = View.VISIBLE
                    }
                }
                GenericResponse.ERROR -> {
                }
                else -> {
                }
            }
        }
    }

    /**
     * Created once per activity and attached to the retry button each time an error is shown.
     */
    private val retryListener = View.OnClickListener {
        onRetryClicked(
            this,
            it
        )
    }

    /**
     * Replaces the navigation icon with a custom back arrow and clears the title. Installing the
     * toolbar as the support action bar is what lets the home button reach onOptionsItemSelected.
     */
    private fun setupToolbar() {
        val upArrow: Drawable? = ContextCompat.getDrawable(
            this,
            R.drawable.ic_back_toolbar
        )
        val toolbar = findViewById<Toolbar>(R.id.calendar_event_toolbar)
        toolbar.navigationIcon = upArrow
        toolbar.title = ""
        toolbar.setTitleTextColor(Color.WHITE)
        setSupportActionBar(toolbar)
    }

    /**
     * The views are looked up here and handed to onEventResponse because the companion handlers
     * keep no activity state. The loader is shown at once, before the first LOADING update
     * arrives.
     */
    private fun loadEvent() {
        val scrollView = findViewById<ScrollView>(R.id.scrollView)
        val dateView = findViewById<TextView>(R.id.dateTextView)
        val titleView = findViewById<TextView>(R.id.titleTextView)
        val descriptionView = findViewById<TextView>(R.id.descriptionTextView)

        val calendarLoader = findViewById<ImageView>(R.id.loaderImg)
        AppUtils.showImageLoading(calendarLoader, applicationContext)
        IFAPApi.INSTANCE.getCalendarEvent(event!!.idEvent.toString())
            .observe(this) { genericResponse ->
                onEventResponse(
                    calendarLoader,
                    this,
                    dateView,
                    titleView,
                    descriptionView,
                    scrollView,
                    genericResponse
                )
            }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_calendar_event_detail)

        setupToolbar()

        // The activity requires an EventResponse under "event"; a missing or differently typed
        // extra makes this cast throw.
        event = intent.getSerializableExtra("event") as EventResponse

        val titleBar = findViewById<View>(R.id.titleBar)
        titleBar.findViewById<TextView>(R.id.activityTitleView).text = "Detalhe de Evento"

        val headerImageView = findViewById<ImageView>(R.id.headerImageView)
        // Stays null when the image id is not yet a key in ImageCache, and in that case null is
        // sent with the image request.
        var timestamp: String? = null
        val cache: ImageCache = ImageCache.getInstance()!!
        val idImgKey = event!!.idImage.toString()
        if (cache.containsKey(idImgKey)) {
            timestamp = ImageCache.getInstance()!!.getTimestamp(idImgKey)
        }
        IFAPApi.INSTANCE.getImage(event!!.idImage, timestamp).observe(this) { genericResponse: GenericResponse<*>? ->
            onHeaderImageResponse(
                headerImageView,
                genericResponse
            )
        }

        // The event request is started after the image request, and the two responses are handled
        // independently.
        loadEvent()
    }

    /**
     * Up navigation: when the parent is not in this task, a new back stack is built from the
     * parent intent; otherwise the activity finishes and returns to the existing parent.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                // The !! requires a parent activity to be declared for this activity; without one
                // this line throws.
                val upIntent = NavUtils.getParentActivityIntent(this)!!
                if (NavUtils.shouldUpRecreateTask(this, upIntent)) {
                    TaskStackBuilder.create(this).addNextIntentWithParentStack(upIntent).startActivities()
                } else {
                    finish()
                }
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

}
