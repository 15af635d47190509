/*
 * Shows one message passed in the launching intent. onCreate reads the message, requests the
 * header image, marks the message read and calls loadMessage. loadMessage observes the message
 * request and fills the date, subject and body views. Each GenericResponse status drives the
 * loader image, the content or the error view. A 401 error with a stored username logs in again,
 * and onLoginResponse re-runs loadMessage once that succeeds; a 401 without a stored username
 * opens the session-expired dialog. The message field is set in onCreate, and every later request
 * reads its ids.
 */
package com.soldara.ifapmobile.activities

import android.app.Application
import android.content.Context
import android.graphics.BitmapFactory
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

import com.ifap.mobile.R
import com.soldara.ifapmobile.IFAPApplication
import com.soldara.ifapmobile.dialogs.SessionExpiredDialog
import com.soldara.ifapmobile.models.GenericResponse
import com.soldara.ifapmobile.models.ImageResponse
import com.soldara.ifapmobile.models.Message
import com.soldara.ifapmobile.networking.IFAPApi
import com.soldara.ifapmobile.util.AppUtils.Helper

import java.text.SimpleDateFormat
import java.util.Date

class MessageDetailActivity : AppCompatActivity() {

    /**
     * Holds the message from the intent extra and stays null until onCreate assigns it, so
     * loadMessage and the requests in onCreate must run after that assignment.
     */
    private var message: Message? = null

    /**
     * Hides the error view before retrying, so only the loader shows while the new request runs.
     * This listener is attached to the retry button only in the ERROR branch.
     */
    private val retryClickListener = View.OnClickListener {
        findViewById<View>(R.id.error_view).visibility = View.GONE
        loadMessage()
    }

    /**
     * Looks up its views on each call, then observes the message request with this activity as
     * lifecycle owner. The scroll view holding the content is made visible only on success.
     */
    private fun loadMessage() {

        val scrollView = findViewById<ScrollView>(R.id.scrollView)
        val dateTextView = findViewById<TextView>(R.id.dateTextView)
        val titleTextView = findViewById<TextView>(R.id.titleTextView)
        val descriptionTextView = findViewById<TextView>(R.id.descriptionTextView)
        val imageViewLoad = findViewById<ImageView>(R.id.loaderImg)
        // Used by the nested callbacks as the lifecycle owner for the login request and as the
        // context for the dialog.
        val activity = this

        IFAPApi.INSTANCE.getMessage(message!!.idMessage).observe(this) {

            // status 91: loading, 90: success, 92: error
            when (it?.status) {
                GenericResponse.LOADING -> Helper.showImageLoading(
                    imageViewLoad,
                    applicationContext
                )

                GenericResponse.SUCCESS -> {

                    Helper.hideImageLoading(imageViewLoad)

                    (it.data as Message?)?.let { message ->

                        val timestamp: Long = message.date!!.toLong()

                        // The date string is parsed as epoch milliseconds and formatted in the
                        // device's default time zone; for example "86400000" becomes 1970-01-02 in
                        // UTC. A null date or non-numeric text throws here.
                        val sdf: SimpleDateFormat = SimpleDateFormat("yyyy-MM-dd")
                        val netDate = Date(timestamp)

                        dateTextView.text = sdf.format(netDate)
                        titleTextView.text = message.subject
                        descriptionTextView.text = message.messageBody
                        scrollView.visibility = View.VISIBLE

                    }
                }

                // The generic service error text, the retry button and the error view are set up
                // first; the errorType cases below then overwrite the text or hide parts of that
                // state.
                GenericResponse.ERROR -> {

                    Helper.hideImageLoading(imageViewLoad)
                    findViewById<View>(R.id.button_try_again).visibility = View.VISIBLE
                    findViewById<View>(R.id.button_try_again)
                        .setOnClickListener(retryClickListener)

                    val errorText = findViewById<TextView>(R.id.textView)
                    errorText.text = getString(R.string.label_error_service)

                    findViewById<View>(R.id.error_view).visibility = View.VISIBLE

                    when (it.errorType) {

                        503 -> {

                            errorText.text = getString(R.string.label_error_service_unavailable)
                            findViewById<View>(R.id.error_view).visibility = View.VISIBLE
                        }

                        // Session expired: log in again with the stored credentials
                        401 -> {

                            // Reads the stored credentials from the app's private shared
                            // preferences. A missing password falls back to an empty string, so
                            // login is still attempted with the stored username.
                            val ifapApplication: Application = IFAPApplication.companion.instance!!
                            val sharedPref =
                                ifapApplication.getSharedPreferences("ConfigsSharedPrefs", Context.MODE_PRIVATE)
                            val username = sharedPref.getString(applicationContext.getString(R.string.USERNAME_PREF_ID), null)

                            if (username != null) {
                                // The error view is hidden while the login runs. onLoginResponse
                                // reloads the message on success and only hides the loader on a
                                // login error.
                                findViewById<View>(R.id.error_view).visibility = View.INVISIBLE

                                val password = sharedPref.getString(applicationContext!!.getString(R.string.PASSWORD_PREF_ID), "")
                                IFAPApi.INSTANCE.login(username, password!!).observe(activity) {
                                    onLoginResponse(imageViewLoad, activity, it)
                                }

                            } else {

                                // With no stored username there is nothing to log in with, so the
                                // session-expired dialog is shown.
                                SessionExpiredDialog(activity).show()
                            }
                        }

                        // Treated as an empty result: the no-messages text is shown and the retry
                        // button is hidden.
                        204 -> {

                            errorText.text = getString(R.string.calendar_without_messages)
                            findViewById<View>(R.id.error_view).visibility = View.VISIBLE
                            findViewById<View>(R.id.button_try_again).visibility = View.GONE
                        }
                    }
                }
            }
        }
    }

    private fun setupToolbar() {

        val toolbar = findViewById<Toolbar>(R.id.message_detail_toolbar)
        setSupportActionBar(toolbar)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_message_detail)

        setupToolbar()

        // The cast requires a Message under the "message" key; a missing or different extra throws
        // here, before any view is filled.
        message = intent.getSerializableExtra("message") as Message

        val backImageView = findViewById<ImageView>(R.id.message_detail_back)

        val headerImageView = findViewById<ImageView>(R.id.headerImageView)

        val activity = this

        backImageView.setOnClickListener {
            onBackClick(activity, it)
        }

        // The header image is requested separately from the message text, so either one may appear
        // first on screen.
        IFAPApi.INSTANCE.getImage(message!!.idImage, null).observe(this) {

            onImageLoaded(headerImageView, it)
        }

        // The result of this call is not observed, so whatever it returns does not change what
        // this screen shows.
        IFAPApi.INSTANCE.setMessageAsRead(message!!.idMessage)
        loadMessage()
    }

    companion object {

        private fun onBackClick(activity: MessageDetailActivity, view: View) {

            activity.onBackPressed()
        }

        /**
         * Only a successful response with both objecto and timestamp set changes the header.
         * objecto is Base64-decoded into bytes and then into a bitmap. Loading and error statuses
         * leave the header as the layout defines it.
         */
        @JvmStatic
        private fun onImageLoaded(headerImageView: ImageView, it: GenericResponse<*>?) {

            when (it?.status) {

                GenericResponse.SUCCESS ->
                    (it.data as ImageResponse?)?.let { image ->

                        if (image.objecto != null && image.timestamp != null) {

                            val imageBytes = Base64.decode(image.objecto, Base64.DEFAULT)
                            val decodedImage =
                                BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size)
                            headerImageView.setImageBitmap(decodedImage)
                            headerImageView.visibility = View.VISIBLE
                        }
                    }
            }
        }

        /**
         * Lives in the companion, so it receives the activity explicitly. On success it calls
         * loadMessage again, which starts a new message request with the same error handling.
         */
        @JvmStatic
        private fun onLoginResponse(imageViewLoad: ImageView, activity: MessageDetailActivity, response: GenericResponse<*>?) {

            when (response?.status) {

                GenericResponse.LOADING -> Helper.showImageLoading(imageViewLoad, activity.baseContext)
                GenericResponse.SUCCESS -> {

                    Helper.hideImageLoading(imageViewLoad)
                    activity.loadMessage()
                }
                GenericResponse.ERROR -> {

                    Helper.hideImageLoading(imageViewLoad)
                }
            }
        }
    }

    /**
     * Handles the toolbar's home item. getParentActivityIntent must find a parent declared for
     * this activity, or the !! throws.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val id = item.itemId

        if (id == android.R.id.home) {
            val upIntent = NavUtils.getParentActivityIntent(this)!!
            if (NavUtils.shouldUpRecreateTask(this, upIntent)) {

                // This activity is NOT part of this app's task, so create a new task
                // when navigating up, with a synthesized back stack.
                TaskStackBuilder.create(this)
                    // Add all of this activity's parents to the back stack
                    .addNextIntentWithParentStack(upIntent)
                    // Navigate up to the closest parent
                    .startActivities()
            } else {

                finish()
                // This activity is part of this app's task, so simply
                // navigate up to the logical parent activity.
            }
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
