/*
 * Lists the user's messages. onCreate styles the toolbar and calls loadMessages, which observes
 * the messages request and, on success, binds the returned list to a new MessagesAdapter. Tapping
 * a row marks that message read in the shared list, refreshes the adapter and opens
 * MessageDetailActivity with the message as an extra. Errors fill a shared error view that has a
 * retry button. A 401 error with a stored username logs in again, and onLoginResponse reloads the
 * list once that login succeeds.
 */
package com.soldara.ifapmobile.activities

import android.app.Application
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat

import com.ifap.mobile.R
import com.soldara.ifapmobile.IFAPApplication
import com.soldara.ifapmobile.adapters.MessagesAdapter
import com.soldara.ifapmobile.dialogs.SessionExpiredDialog
import com.soldara.ifapmobile.models.GenericResponse
import com.soldara.ifapmobile.models.Message
import com.soldara.ifapmobile.networking.IFAPApi
import com.soldara.ifapmobile.util.AppUtils.Helper

class MessagesActivity : AppCompatActivity() {

    /**
     * Set from the latest successful response and indexed by row position in the click listener.
     * The adapter is built on this same list, so changes made through it show after
     * notifyDataSetChanged.
     */
    private var messagesList: ArrayList<Message>? = null
    /**
     * Assigned only in the success branch, and reading it earlier throws. The click listener
     * cannot run before then, because the list has no rows until an adapter is set.
     */
    lateinit var messagesAdapter: MessagesAdapter

    /**
     * The message is marked read in the local list before the detail screen opens, so the row
     * looks read at once. MessageDetailActivity then sends the read state to the server.
     */
    private val itemClickListener = AdapterView.OnItemClickListener { parent, view, position, id ->
        val clickedMessage = messagesList!![position]
        clickedMessage.isReaded = true
        messagesAdapter.notifyDataSetChanged()
        val intent = Intent(baseContext, MessageDetailActivity::class.java)
        intent.putExtra("message", clickedMessage)
        startActivity(intent)
    }

    private val retryClickListener = View.OnClickListener {
        findViewById<View>(R.id.error_view).visibility = View.GONE
        loadMessages()
    }

    /**
     * Shows the loader at once, before the first status arrives. Each call sets the item listener
     * again, replacing the previous one.
     */
    private fun loadMessages() {

        val listView = findViewById<ListView>(R.id.messagesListView)
        val imageViewLoad = findViewById<ImageView>(R.id.loaderImg)
        listView.onItemClickListener = itemClickListener
        Helper.showImageLoading(imageViewLoad, applicationContext)
        val activity = this

        IFAPApi.INSTANCE.getMessages().observe(this) {

            // status 91: loading, 90: success, 92: error
            when (it?.status) {
                GenericResponse.LOADING -> Helper.showImageLoading(imageViewLoad,
                    baseContext
                )
                GenericResponse.SUCCESS -> {
                    Helper.hideImageLoading(imageViewLoad)

                    // A success with null data is treated as an empty mailbox: the no-messages
                    // text appears and retry is hidden. A non-null list, even an empty one, gets a
                    // new adapter.
                    if (it.data != null) {

                        // The data is cast to a list of Message without a check. Each reload
                        // builds a new adapter rather than updating the old one.
                        messagesList = it.data as ArrayList<Message>?
                        messagesAdapter = MessagesAdapter(baseContext, messagesList)
                        listView.adapter = messagesAdapter

                    } else {
                        val errorText = findViewById<TextView>(R.id.textView)
                        errorText.text = getString(R.string.calendar_without_messages)
                        findViewById<View>(R.id.error_view).visibility = View.VISIBLE
                        findViewById<View>(R.id.button_try_again).visibility = View.GONE
                    }
                }
                // Same pattern as the detail screen: the generic text and retry button are set
                // first, then the errorType cases override the text or the buttons.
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
                            // Credentials come from the app's private shared preferences; a
                            // missing password becomes an empty string before login.
                            val ifapApplication: Application = IFAPApplication.companion.instance!!
                            val sharedPref =
                                ifapApplication.getSharedPreferences("ConfigsSharedPrefs", Context.MODE_PRIVATE)
                            val username = sharedPref.getString(applicationContext.getString(R.string.USERNAME_PREF_ID), null)

                            if (username != null) {
                                // Made invisible rather than gone while the login runs. A
                                // successful login calls loadMessages again through
                                // onLoginResponse.
                                findViewById<View>(R.id.error_view).visibility = View.INVISIBLE

                                val password = sharedPref.getString(applicationContext!!.getString(R.string.PASSWORD_PREF_ID), "")
                                IFAPApi.INSTANCE.login(username, password!!).observe(activity) { it1 ->
                                    onLoginResponse(imageViewLoad, activity, it1)
                                }

                            } else {

                                SessionExpiredDialog(activity).show()
                            }
                        }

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

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_messages)

        setupToolbar()
        loadMessages()

    }

    /**
     * The navigation icon, title and title colour are set on the toolbar before
     * setSupportActionBar hands it to the activity.
     */
    private fun setupToolbar() {
        // Generating style from resources
        val backArrow = ContextCompat.getDrawable(this, R.drawable.ic_back_toolbar)
        val toolbar = findViewById<Toolbar>(R.id.messages_toolbar)
        toolbar.navigationIcon = backArrow
        toolbar.title = getString(R.string.messages_activity_title)
        toolbar.setTitleTextColor(Color.WHITE)
        setSupportActionBar(toolbar)
    }

    companion object {

        /**
         * Companion helper that receives the activity explicitly. A login error only hides the
         * loader and starts no new request.
         */
        @JvmStatic
        private fun onLoginResponse(imageViewLoad: ImageView, activity: MessagesActivity, response: GenericResponse<*>?) {
            when (response?.status) {

                GenericResponse.LOADING -> Helper.showImageLoading(imageViewLoad, activity.baseContext)
                GenericResponse.SUCCESS -> {

                    Helper.hideImageLoading(imageViewLoad)
                    activity.loadMessages()
                }
                GenericResponse.ERROR -> {

                    Helper.hideImageLoading(imageViewLoad)
                }
            }
        }
    }
}
