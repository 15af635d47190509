package com.soldara.ifapmobile.activities

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.graphics.Color
import android.location.Location
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.ifap.mobile.R
import com.soldara.ifapmobile.IFAPApplication
import com.soldara.ifapmobile.database.ImageRecord
import com.soldara.ifapmobile.fragments.ExplorationsFragment
import com.soldara.ifapmobile.fragments.GalleryFragment
import com.soldara.ifapmobile.fragments.GalleryTabFragment
import com.soldara.ifapmobile.fragments.PhotoFragment
import com.soldara.ifapmobile.models.GenericResponse
import com.soldara.ifapmobile.models.ImageScope
import com.soldara.ifapmobile.models.ImageState
import com.soldara.ifapmobile.models.InvestmentPolygon
import com.soldara.ifapmobile.models.Parcel
import com.soldara.ifapmobile.models.ResponseInvestment
import com.soldara.ifapmobile.models.ResponseParcel
import com.soldara.ifapmobile.models.SubParcel
import com.soldara.ifapmobile.models.UploadPhotoResponse
import com.soldara.ifapmobile.util.PrefKeys
import com.soldara.ifapmobile.util.AppUtils
import com.soldara.ifapmobile.viewmodel.ImageViewModel
import com.soldara.ifapmobile.networking.IFAPApi
import java.io.File
import kotlin.jvm.internal.Ref
import java.net.SocketTimeoutException
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Represents the Activity for presenting and managing an image.
 *
 * It allows users to view an image, add a scope, a parcel and a comment to the image.
 * It also allows users to send the image to the server when not in offline mode.
 *
 * @property fusedLocationProviderClient The FusedLocationProviderClient that provides the device's last known location.
 * @property lastLocation The device's last known location.
 * @property locationGranted Whether the location permission is granted by the user.
 * @property insertParcelView The view presenting the list of parcels.
 * @property parcelTextView The TextView presenting the label of the parcel section.
 * @property parcelSelected The TextView presenting the selected parcel.
 * @property detailImageLayout The layout presenting the image details view.
 * @property image The ImageRecord representing the image presented and its associated characteristics such as the scope or the parcel.
 * @property imageViewLoading The ImageView responsible for presenting the loading image.
 * @property loadingText The TextView responsible for presenting the loading text.
 * @property sendButton The button that sends the image to the server.
 * @property loadingLayout The layout presenting the loading image.
 * @property photoParcels The TextView presenting the parcels associated with the image.
 * @property photoStatusText The TextView presenting the status associated with the image.
 * @property parcelAdapter The adapter that manages the RecyclerView presenting available Parcels.
 * @property investmentAdapter The adapter that manages the RecyclerView presenting available Investment Polygons.
 * @property offlineMode Whether the activity was opened in offline mode.
 * @property selectedParcelText The parcel or investment polygon last selected by the user.
 * @property currentScopeButtonId The id of the scope radio button currently checked.
 */
class ImageActivity : AbstractActivity() {
    private lateinit var fusedLocationProviderClient: FusedLocationProviderClient
    private var lastLocation: Location? = null
    private var locationGranted: Boolean = false
    private lateinit var insertParcelView: ConstraintLayout
    private lateinit var parcelTextView: TextView
    private lateinit var parcelSelected: TextView
    private lateinit var detailImageLayout: ConstraintLayout
    internal lateinit var image: ImageRecord
    private lateinit var imageViewLoading: ImageView
    private lateinit var loadingText: TextView
    private lateinit var sendButton: Button
    private lateinit var loadingLayout: ConstraintLayout
    lateinit var photoParcels: TextView
    private lateinit var photoStatusText: TextView
    lateinit var parcelAdapter: ParcelAdapter
    lateinit var investmentAdapter: InvestmentAdapter
    private var offlineMode : Boolean = false

    private val locationRequestCode = 1
    private val permissionRequestCode = 2
    var selectedParcelText: String = ""
    private var currentScopeButtonId: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_image)
        fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(this)
        photoStatusText = findViewById(R.id.photo_status_text)
        //Get the image passed in the intent
        image = intent.getSerializableExtra("image") as ImageRecord
        // Both extras are required. A missing "image" or "offlineMode" fails its cast and ends
        // onCreate with an exception.
        offlineMode = (intent.getSerializableExtra("offlineMode") as Boolean)

        val imageViewModel = ViewModelProviders.of(this).get(ImageViewModel::class.java)

        //Get the loading
        imageViewLoading = findViewById(R.id.img_loading)
        loadingText = findViewById(R.id.txt_loading)
        loadingLayout = findViewById(R.id.loading_layout)

        //Get all the necessary UI components
        val titleScopeText = findViewById<TextView>(R.id.photo_scope_text)
        val backButtonToGallery = findViewById<ImageButton>(R.id.back_button)
        val backButtonChangeScopeOperation =
            findViewById<ImageButton>(R.id.change_scope_back)
        val backButtonChangeParcel = findViewById<ImageButton>(R.id.change_parcel_back)
        val photoImageView = findViewById<ImageView>(R.id.framed_image)
        val enlargePhotoButton = findViewById<ImageButton>(R.id.enlarge_photo_button)
        val scopeSection = findViewById<ConstraintLayout>(R.id.insert_scope)
        val parcelSection = findViewById<ConstraintLayout>(R.id.insert_parcel)
        val scopeText = findViewById<TextView>(R.id.scope_selected)
        parcelTextView = findViewById(R.id.detail_parcel_text)
        val changeScopeText = findViewById<TextView>(R.id.detail_scope_text)
        photoParcels = findViewById(R.id.details_photo_parcels)
        parcelSelected = findViewById(R.id.parcel_selected)
        sendButton = findViewById(R.id.photo_send_button)
        val buttonAddNote = findViewById<ConstraintLayout>(R.id.add_note_layout)
        val buttonDisplayNote = findViewById<ConstraintLayout>(R.id.display_note_layout)
        val note = findViewById<TextView>(R.id.note)
        val insertScopeView = findViewById<ConstraintLayout>(R.id.insert_scope_view)
        insertParcelView = findViewById(R.id.insert_parcel_view)
        val parcelSectionTitle = findViewById<TextView>(R.id.toolbar_change_parcel_title)
        detailImageLayout = findViewById(R.id.detail_image_layout)
        val changeScopeConfirmButton = findViewById<Button>(R.id.change_scope_confirm_btn)
        val insertNoteView = findViewById<ConstraintLayout>(R.id.insert_note_view)
        val limitCountTextView = findViewById<TextView>(R.id.limit_count_text_view)
        val noteEditText = findViewById<EditText>(R.id.note_edit_text)
        val confirmNoteButton = findViewById<Button>(R.id.confirm_note_button)
        val userNameDateTextView = findViewById<TextView>(R.id.user_name_date_text_view)
        val editNoteButton = findViewById<ImageButton>(R.id.edit_note)
        val deleteNoteButton = findViewById<ImageButton>(R.id.delete_note)
        val backButtonNoteCancel = findViewById<ImageButton>(R.id.add_comment_cancel_back)

        //Conditions to allow the user to send the photo
        sendButton.apply {
            // In offline mode, sending is disabled and the parcel section is hidden.
            if(offlineMode){
                this.isEnabled = false
                isClickable = false
                background = ContextCompat.getDrawable(this@ImageActivity, R.color.button_not_selected)
                parcelSection.visibility = View.GONE
            } else{
                this.isEnabled = true
                isClickable = true
                background = ContextCompat.getDrawable(this@ImageActivity, R.color.tab_selected)
                parcelSection.visibility = View.VISIBLE
            }
            // This is checked after the offline branch, so an accepted image keeps the send button
            // off even when online.
            if(image.state == "Accepted"){
                this.isEnabled = false
                isClickable = false
                background = ContextCompat.getDrawable(this@ImageActivity, R.color.button_not_selected)
            }
        }

        // Button that returns to the main screen (Gallery screen)
        backButtonToGallery.setOnClickListener {
            onBackPressed()
        }

        // Button that, once clicked, makes the section related to the change of scope operation disappear.
        backButtonChangeScopeOperation.setOnClickListener {
            // Leaving the picker resets confirm to disabled, so a reopened picker starts with no
            // pending change.
            changeScopeConfirmButton.isEnabled = false
            changeScopeConfirmButton.setTextColor(resources.getColor(R.color.tab_not_selected))
            onBackPressed()
        }

        //Button that, once clicked, makes the section related to the change of parcel operation disappear
        backButtonChangeParcel.setOnClickListener {
            onBackPressed()
        }

        //Button that cancels the insertion of a note
        backButtonNoteCancel.setOnClickListener {
            (getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(
                (currentFocus ?: View(this)).windowToken, 0
            )
            // This restores whichever note row matches the saved comment, and the unsaved draft is
            // dropped below.
            if (image.comment.isNotEmpty()) {
                buttonDisplayNote.visibility = View.VISIBLE
                buttonAddNote.visibility = View.GONE
            } else {
                buttonDisplayNote.visibility = View.GONE
                buttonAddNote.visibility = View.VISIBLE
            }
            noteEditText.text.clear()
            insertNoteView.visibility = View.GONE
            detailImageLayout.visibility = View.VISIBLE
        }

        // Shared preferences holding the user name
        val sharedPreferences: SharedPreferences =
            getSharedPreferences("USERNAME", Context.MODE_PRIVATE)
        val pattern = "dd/MM"
        val date = Ref.ObjectRef<String>()
        // The formatter uses a fixed Locale.US, so the dd/MM date does not depend on the device
        // locale.
        val formatter = DateTimeFormatter.ofPattern(pattern, Locale.US)

        // Verifies if the image have any note associated
        if (!image.timestampNote.isNullOrEmpty()) {
            buttonDisplayNote.visibility = View.VISIBLE
            buttonAddNote.visibility = View.GONE
            note.text = image.comment
            // A difference of 0 days shows the "today" string and 1 shows the "yesterday" string.
            // Any other value shows dd/MM; for example, 5 March shows as 05/03.
            date.element = when (LocalDateTime.now().dayOfYear - LocalDateTime.parse(image.timestampNote).dayOfYear) {
                0 -> getString(R.string.today_string_gallery)
                1 -> getString(R.string.yesterday_string_gallery)
                else -> LocalDateTime.parse(image.timestampNote).format(formatter)
            }
            userNameDateTextView.text = HtmlCompat.fromHtml(
                getString(R.string.note_user_and_date, sharedPreferences.getString("username", ""), date.element), HtmlCompat.FROM_HTML_MODE_LEGACY
            )
        } else {
            buttonAddNote.visibility = View.VISIBLE
            buttonDisplayNote.visibility = View.GONE
        }

        //Change the texts related to the parcels of the image
        if (image.relationItemNumber == "") {
            if (image.scope == ImageScope.INVESTMENT.enumID) {
                parcelTextView.text = getString(R.string.details_photo_associar_poligono_investimento)
                photoParcels.text = "Sem Polígonos de Investimento"
            } else {
                parcelTextView.text = getString(R.string.details_photo_associar_sub_parcela)
                photoParcels.text = "Sem Parcelas"
            }
        } else {
            if (image.scope == ImageScope.INVESTMENT.enumID) {
                photoParcels.text = "Com Polígonos de Investimento"
            } else {
                photoParcels.text = "Com Parcelas"
            }
        }

        //Allows the user to confirm a note associated with the image
        confirmNoteButton.setOnClickListener(
            ImageClickListener(confirmNoteButton, buttonAddNote, buttonDisplayNote, note, noteEditText, date, this,
                userNameDateTextView, sharedPreferences, insertNoteView)
        )

        // Deleting clears both the shown note and the saved timestamp and comment, and it also
        // empties the draft so the editor reopens blank.
        deleteNoteButton.setOnClickListener {
            buttonAddNote.visibility = View.VISIBLE
            buttonDisplayNote.visibility = View.GONE
            note.text = ""
            userNameDateTextView.text = ""
            image.timestampNote = ""
            image.comment = ""
            noteEditText.text.clear()
            CoroutineScope(Dispatchers.IO).launch {
                imageViewModel.updateImage(image)
            }
        }

        editNoteButton.setOnClickListener {
            buttonAddNote.visibility = View.GONE
            insertNoteView.visibility = View.VISIBLE
            detailImageLayout.visibility = View.GONE
            buttonDisplayNote.visibility = View.GONE
            // The editor is pre-filled with the note currently shown.
            noteEditText.setText(note.text)
        }

        //Initial character count of the note
        limitCountTextView.text = HtmlCompat.fromHtml(
            getString(R.string.note_text_length, 0.toString()), HtmlCompat.FROM_HTML_MODE_LEGACY
        )

        //Opens the section to insert a note
        buttonAddNote.setOnClickListener {
            buttonAddNote.visibility = View.GONE
            insertNoteView.visibility = View.VISIBLE
            detailImageLayout.visibility = View.GONE
            buttonDisplayNote.visibility = View.GONE
        }

        // Set a TextWatcher to listen for changes in the text
        noteEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                // No action needed here
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Update the character count and color based on the current text
                val currentLength = s?.length ?: 0
                limitCountTextView.text =
                    HtmlCompat.fromHtml( getString(R.string.note_text_length, currentLength.toString()), HtmlCompat.FROM_HTML_MODE_LEGACY )
                // Confirm is enabled only while the note has at least one character.
                if (currentLength > 0) {
                    confirmNoteButton.isEnabled = true
                } else {
                    confirmNoteButton.isEnabled = false
                }
            }

            override fun afterTextChanged(s: Editable?) {
                // No action needed here
            }
        })

        // Scope 0 means no scope has been chosen, so the scope label stays hidden.
        if (image.scope != ImageScope.NOSCOPE.enumID) {
            scopeText.visibility = View.VISIBLE
            scopeText.text = getString(ImageScope.values()[image.scope].scopeText)
            changeScopeText.text = getString(R.string.details_photo_alterar_ambito)
        }

        if (scopeText.text.isNotEmpty()) {
            // Left, Top, Right and Bottom image
            scopeText.setCompoundDrawablesWithIntrinsicBounds(
                0,
                0,
                R.drawable.ic_photo_detail_check_mark,
                0
            )
        }

        // Index 0 is used here as well, so with no scope chosen the title shows the first
        // ImageScope's text.
        val scopeTextString = HtmlCompat.fromHtml(getString(R.string.gallery_scope_text, getString(
            ImageScope.values()[image.scope].scopeText)
        ), HtmlCompat.FROM_HTML_MODE_LEGACY)
        titleScopeText.text = scopeTextString

        if (image.relationItemNumber != "") {
            parcelSelected.visibility = View.VISIBLE
            parcelSelected.text = image.relationItemNumber
            if (image.scope == ImageScope.INVESTMENT.enumID) {
                parcelTextView.text = getString(R.string.details_photo_alterar_poligono_investimento)
            } else {
                parcelTextView.text = getString(R.string.details_photo_alterar_subparcel)
            }
        }

        if (parcelSelected.text.isNotEmpty()) {
            // Left, Top, Right and Bottom image
            parcelSelected.setCompoundDrawablesWithIntrinsicBounds(
                0,
                0,
                R.drawable.ic_photo_detail_check_mark,
                0
            )
        }

        // The state string is matched against enum names. A state with no matching ImageState
        // constant leaves the status text empty.
        photoStatusText.text = ImageState.values().firstOrNull { it.name == image.state }?.let { resources.getString(it.stateText) }
        // Only these four states get an icon here; any other state keeps the view's current
        // drawable.
        when (image.state) {
            ImageState.Stateless.toString() -> {
                photoStatusText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_photo_card_state_por_enviar, 0, 0, 0)
            }
            ImageState.Accepted.toString() -> {
                photoStatusText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_photo_card_state_aceite, 0, 0, 0)
            }
            ImageState.Rejected.toString() -> {
                photoStatusText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_photo_card_state_rejeitada, 0, 0, 0)
            }
            ImageState.Error.toString() -> {
                photoStatusText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_photo_card_state_erro, 0, 0, 0)
            }
        }

        val bitmap = BitmapFactory.decodeFile(image.imageSrc)
        // A missing or unreadable file decodes to null.
        photoImageView.scaleType = if (bitmap != null && bitmap.width > bitmap.height) {
            ImageView.ScaleType.FIT_XY
        } else {
            ImageView.ScaleType.FIT_XY
        }
        // thumbnail(0.1f) shows a copy at a tenth of the size while the full image loads.
        // getInstance()!! throws if no application instance is set.
        Glide.with(IFAPApplication.getInstance()!!.applicationContext).load(image.imageSrc)
            .centerCrop()
            .thumbnail(0.1f)
            .transform(GalleryTabFragment.RoundedCornersTransform(IFAPApplication.getInstance()!!.applicationContext, 90f))
            .into(photoImageView)
        //Button to obtain the enlarged image
        enlargePhotoButton.setOnClickListener { openEnlargeImage(it)
        }

        //Arrays with the icons associated with the insertion of data related to the image.
        val imageDrawableList: List<Int> = listOf(
            R.drawable.ic_camera_scope_parcelario,
            R.drawable.ic_camera_scope_monitorization,
            R.drawable.ic_camera_scope_investimento,
            R.drawable.ic_camera_scope_control
        )

        // This holds the scope picked in the picker until it is confirmed. Only the radio listener
        // sets it, so it stays 0 until a button is checked.
        var scopeSelectedId = 0

        //When you click on the insertion box associated with the scope type, you are brought to the section related to the selection of the desired scope.
        scopeSection.setOnClickListener {
            insertScopeView.visibility = View.VISIBLE
            detailImageLayout.visibility = View.GONE

            val radioGroupPicker = findViewById<RadioGroup>(R.id.radio_group_picker)
            val userType = getSharedPreferences("USERTYPE", Context.MODE_PRIVATE).getString(
                "userType", ""
            )

            // For user type "B", the control-scope option is hidden. The button is matched by its
            // displayed text, not by its id.
            if (userType == "B") {
                for (index in 0 until radioGroupPicker.childCount) {
                    val radioButton = radioGroupPicker.getChildAt(index) as RadioButton
                    if (radioButton.text == getString(R.string.scope_controlo)) {
                        radioButton.visibility = View.GONE
                    }
                }
            }

            if (image.scope != ImageScope.NOSCOPE.enumID){
                val scopeText = getString(ImageScope.values()[image.scope].scopeText)
                for (element in 0 until radioGroupPicker.childCount) {
                    val radioButton = radioGroupPicker.getChildAt(element) as RadioButton
                    if (radioButton.text == scopeText) {
                        radioButton.isChecked = true
                        // imageDrawableList is indexed by the button's child position, so its
                        // order must match the radio group's children. A fifth child would go past
                        // the four icons.
                        radioButton.setCompoundDrawablesWithIntrinsicBounds(
                            imageDrawableList.get(radioGroupPicker.indexOfChild(radioButton)), 0,
                            R.drawable.ic_camera_scope_check_mark, 0
                        )
                        currentScopeButtonId = radioButton.id
                        // Setting isChecked can fire the listener registered on an earlier open.
                        // That listener enables the confirm button and sets scopeSelectedId, so
                        // confirm is disabled again here and stays off until the user picks a
                        // different scope.
                        changeScopeConfirmButton.isEnabled = false
                        changeScopeConfirmButton.setTextColor(resources.getColor(R.color.tab_not_selected))
                    }
                }
            }

            radioGroupPicker.setOnCheckedChangeListener { _, checkedId ->
                changeScopeConfirmButton.isEnabled = true
                changeScopeConfirmButton.setTextColor(Color.WHITE)
                // 0 means no scope button was checked yet. Otherwise the previously checked button
                // gets its plain left icon back and loses the check mark.
                if (currentScopeButtonId != 0) {
                    val currentSelectedButton =
                        findViewById<RadioButton>(currentScopeButtonId)
                    currentSelectedButton.setCompoundDrawablesWithIntrinsicBounds(
                        /* left = */ imageDrawableList.get(
                        radioGroupPicker.indexOfChild(currentSelectedButton)
                    ),
                        /* top = */ 0,
                        /* right = */ 0,
                        /* bottom = */ 0
                    )
                }


                val chosenScopeButton =
                    findViewById<RadioButton>(checkedId)
                chosenScopeButton.setCompoundDrawablesWithIntrinsicBounds(
                    /* left = */ imageDrawableList.get(
                    radioGroupPicker.indexOfChild(chosenScopeButton)
                ),
                    /* top = */ 0,
                    /* right = */ R.drawable.ic_camera_scope_check_mark,
                    /* bottom = */ 0
                )

                val selectedScope = ImageScope.values().firstOrNull {
                    this.getString(it.scopeText) == chosenScopeButton.text.toString()
                }
                // image.scope holds ImageScope.enumID but is also used as an index into
                // ImageScope.values(), so each enumID must equal its ordinal. The !! throws when
                // the checked button's text matches no scope's string.
                scopeSelectedId = selectedScope?.enumID!!

                currentScopeButtonId = checkedId
            }
        }

        //It is possible to choose the parcel of a given selected scope, through the section's availability and by clicking on a parcel.
        parcelSection.setOnClickListener {
            // Scope 3 uses the investment-polygon title; every other scope uses the sub-parcel
            // title.
            parcelSectionTitle.text = getString(
                if (image.scope == ImageScope.INVESTMENT.enumID) R.string.details_photo_associar_poligono_investimento
                else R.string.details_photo_associar_sub_parcela
            )
            insertParcelView.visibility = View.VISIBLE
            detailImageLayout.visibility = View.GONE
            // Permissions are checked before loading because loadParcelsOrInvestments fetches only
            // while locationGranted is true. Without it, only a log line is written.
            requestLocationPermissions()
            loadParcelsOrInvestments(this)
        }
        //If the confirmation button is clicked, it is possible to return to the detail one
        changeScopeConfirmButton.setOnClickListener {
            insertScopeView.visibility = View.GONE
            detailImageLayout.visibility = View.VISIBLE
            scopeText.visibility = View.VISIBLE
            // The investment scope selects the investment-polygon wording; any other value uses
            // the sub-parcel wording.
            if (scopeSelectedId != ImageScope.INVESTMENT.enumID) {
                parcelTextView.text = getString(R.string.details_photo_associar_sub_parcela)
            } else {
                parcelTextView.text = getString(R.string.details_photo_associar_poligono_investimento)
            }

            image.scope = scopeSelectedId
            val scopeSelected =
                getString(ImageScope.values()[image.scope].scopeText)
            // This is read before titleScopeText is rewritten below, so it still holds the
            // previous scope's title. Comparing the old and new titles with the investment title
            // detects a move into or out of the investment scope.
            val parcelText = titleScopeText.text.toString()
            scopeText.text = scopeSelected
            val textView = titleScopeText

            val resourceName = getString(R.string.gallery_scope_text, scopeSelected)

            // Builds an html by replacing the placeholder with the desired value
            val html = HtmlCompat.fromHtml(resourceName, HtmlCompat.FROM_HTML_MODE_LEGACY)
            val inv = HtmlCompat.fromHtml(getString(R.string.gallery_scope_text, "Investimento"), HtmlCompat.FROM_HTML_MODE_LEGACY)

            textView.text = html

            // Clears the selected parcels when the scope changes to or from investment
            if (textView.text.toString() == inv.toString() || parcelText == inv.toString()){
                image.relationItemNumber = ""
                parcelSelected.text = ""
                parcelSelected.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0)

                if (scopeSelectedId == ImageScope.INVESTMENT.enumID) {
                    photoParcels.text = "Sem Polígonos de Investimento"
                }
                else photoParcels.text = "Sem parcelas"

                parcelSelected.text = ""

                if (parcelSelected.text.isNotEmpty()) {
                    parcelSelected.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_photo_detail_check_mark, 0)
                }
            }

            // insertImage persists the new scope, together with the cleared parcels when they were
            // reset above.
            CoroutineScope(Dispatchers.IO).launch {
                imageViewModel.insertImage(image)
            }

        }
        sendButton.setOnClickListener {
            sendImage(image)
        }
    }
    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<out String>, grantResults: IntArray
    ) {
        // Every result first resets locationGranted to false. Only a request made with
        // locationRequestCode (the fine-location request) can set it back to true.
        locationGranted = false
        when (requestCode) {
            // The coarse-location request uses permissionRequestCode, so its answer goes to super
            // and never sets locationGranted.
            locationRequestCode -> if (grantResults.isNotEmpty()
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                locationGranted = true
            }
            else -> super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    /**
     * Handles the click event of the back button and navigates backward in the app's navigation stack.
     * If the device is in the "change scope", "add comment" or "change parcel" screen,
     * it hides the relevant layout and shows the detail image layout.
     * Otherwise, it pops the fragment back stack or delegates the back-press action to the super class implementation.
     */
    override fun onBackPressed() {
        val fragmentManager = supportFragmentManager
        val count = fragmentManager.backStackEntryCount
        val changeScopeView = findViewById<ConstraintLayout>(R.id.insert_scope_view)
        val changeParcelView = findViewById<ConstraintLayout>(R.id.insert_parcel_view)
        val detailImageView = findViewById<ConstraintLayout>(R.id.detail_image_layout)
        val addCommentView = findViewById<ConstraintLayout>(R.id.insert_note_view)
        val addNoteLayout = findViewById<ConstraintLayout>(R.id.add_note_layout)
        val imageComment = findViewById<TextView>(R.id.note)
        val displayNoteLayout = findViewById<ConstraintLayout>(R.id.display_note_layout)
        // Overlays are closed in a fixed order: scope picker, then note editor, then parcel
        // picker. Only when none is open does back reach the fragment stack.
        if (changeScopeView.visibility == View.VISIBLE) {
            changeScopeView.visibility = View.GONE
            detailImageView.visibility = View.VISIBLE
        } else if(addCommentView.visibility == View.VISIBLE) {
            addCommentView.visibility = View.GONE
            detailImageView.visibility = View.VISIBLE
            // The note row to restore is chosen from the shown note text, not from image.comment.
            if(imageComment.text.isNotEmpty()){
                displayNoteLayout.visibility = View.VISIBLE
            } else{
                addNoteLayout.visibility = View.VISIBLE
            }
        } else if(changeParcelView.visibility == View.VISIBLE){
            changeParcelView.visibility = View.GONE
            detailImageView.visibility = View.VISIBLE
        } else{
            // With no overlay open, back pops the enlarged photo fragment if one is on the back
            // stack; otherwise it closes the activity.
            if (count == 0) {
                super.onBackPressed()
            } else {
                fragmentManager.popBackStack()
            }
        }
    }

    /**
     * Loads the investment polygons or the parcels near the device's last known location,
     * depending on the image scope, and displays them for the user to select one that is
     * associated with the currently handled image.
     */
    private fun loadParcelsOrInvestments(context: Context) {
        val layout = findViewById<ConstraintLayout>(R.id.empty_parcel_list)
        val recyclerView = findViewById<RecyclerView>(R.id.subparcel_recycler_view)
        val imageView = findViewById<View>(R.id.loaderImg) as ImageView
        val parcelsList: MutableList<Parcel> = mutableListOf()
        val investmentsList: MutableList<InvestmentPolygon> = mutableListOf()
        val imageScopeText = getString(ImageScope.values()[image.scope].scopeText)

        // The branch is chosen by the scope's displayed string, not by image.scope. It matches
        // only where that string reads exactly "Investimento"; the other checks in this class use
        // image.scope == ImageScope.INVESTMENT.enumID.
        if (imageScopeText == "Investimento"){
            investmentAdapter = InvestmentAdapter(investmentsList, { selectedInvestment ->
                selectedParcelText = selectedInvestment!!
                // An empty selection leaves the picker open and only changes the summary text.
                if (selectedParcelText != ""){
                    photoParcels.text = "Com Polígono de Investimento"
                    insertParcelView.visibility = View.GONE
                    detailImageLayout.visibility = View.VISIBLE
                    parcelSelected.visibility = View.VISIBLE
                    parcelSelected.text = selectedParcelText
                    parcelTextView.text = getString(R.string.details_photo_associar_poligono_investimento)
                    if(parcelSelected.text.isNotEmpty()){
                        // Left, Top, Right and Bottom image
                        parcelSelected.setCompoundDrawablesWithIntrinsicBounds(
                            0,
                            0,
                            R.drawable.ic_photo_detail_check_mark,
                            0
                        )
                    }
                    image.relationItemNumber = selectedParcelText
                    // With the activity as owner, this returns the same ImageViewModel instance
                    // that onCreate obtained.
                    val imageViewModel = ViewModelProviders.of(this).get(ImageViewModel::class.java)
                    CoroutineScope(Dispatchers.IO).launch {
                        imageViewModel.insertImage(image)
                    }
                } else{
                    photoParcels.text = "Sem Polígono de Investimento"
                }
            })

            recyclerView.adapter = investmentAdapter
            try {
                if (locationGranted) {
                    fusedLocationProviderClient.lastLocation.addOnCompleteListener { task ->
                        // A device without a last known location answers null: the empty state shows.
                        if (task.isSuccessful && task.result != null) {
                            lastLocation = task.result
                            // Inside these lambdas, `this` is the activity, so the LiveData is
                            // observed on the activity's lifecycle.
                            IFAPApi.INSTANCE.getInvestmentPolygons(lastLocation!!.latitude, lastLocation!!.longitude).observe(this) { response ->
                                when (response?.status) {
                                    // Status 91 hides the empty-state layout and shows the loader.
                                    // Status 90 carries a ResponseInvestment, and 92 carries an
                                    // errorType.
                                    GenericResponse.LOADING -> {
                                        layout.visibility = View.GONE
                                        AppUtils.showImageLoading(imageView, this)
                                    }
                                    GenericResponse.SUCCESS -> {
                                        val responseInvestment =
                                            response.data as ResponseInvestment
                                        // investmentsList is created on each call, so items are
                                        // appended only to this call's list. The adapter is handed
                                        // that same list below.
                                        investmentsList.addAll(responseInvestment.items)
                                        AppUtils.hideImageLoading(imageView)
                                        if (investmentsList.isNotEmpty()) {
                                            recyclerView?.visibility = View.VISIBLE
                                            layout?.visibility = View.GONE
                                            recyclerView.adapter = investmentAdapter
                                        } else{
                                            recyclerView?.visibility = View.GONE
                                            layout?.visibility = View.VISIBLE
                                        }
                                        investmentAdapter.updateList(investmentsList)
                                    }
                                    GenericResponse.ERROR -> {
                                        when (response.errorType) {
                                            //Session expired
                                            401 -> {
                                                val builderSE: AlertDialog.Builder =
                                                    AlertDialog.Builder(context, R.style.dialog)
                                                builderSE.setTitle(getString(R.string.session_expired_title))
                                                builderSE.setMessage(getString(R.string.session_expired_msg))
                                                builderSE.setCancelable(true)
                                                builderSE.setPositiveButton(getString(R.string.ok)) { _, _ ->
                                                    IFAPApplication.companion.usernameNetwork =
                                                        AppUtils.getStringResource(PrefKeys.serverUsername)!!
                                                    IFAPApplication.companion.passwordNetwork =
                                                        AppUtils.getStringResource(PrefKeys.serverPassword)!!
                                                    val intent = Intent(applicationContext, LoginActivity::class.java)
                                                    intent.flags =
                                                        Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                                                    startActivity(intent);
                                                    finish()
                                                }

                                                builderSE.show()
                                            }
                                        }
                                        // The empty-state layout is shown after any error status,
                                        // including after the session dialog.
                                        layout.visibility = View.VISIBLE
                                    }
                                }
                            }
                        } else {
                            Log.e("DeviceLocation", "Exception: %s", task.exception)
                            layout.visibility = View.VISIBLE
                        }
                    }
                } else {
                    Log.e("Permission", "Not Granted")
                }
            } catch (e: SecurityException) {
                Log.e("Exception: %s", e.message, e)
            }
        } else{
            parcelAdapter = ParcelAdapter(parcelsList.toParcelItems(), { selectedParcel ->
                selectedParcelText = selectedParcel!!
                // An empty selection leaves the picker open and only changes the summary text.
                if (selectedParcelText != ""){
                    insertParcelView.visibility = View.GONE
                    detailImageLayout.visibility = View.VISIBLE
                    parcelSelected.visibility = View.VISIBLE
                    parcelSelected.text = selectedParcelText
                    if (image.scope == ImageScope.INVESTMENT.enumID) {
                        photoParcels.text = "Com Polígonos de Investimento"
                        parcelTextView.text = getString(R.string.details_photo_alterar_poligono_investimento)
                    } else {
                        photoParcels.text = "Com Parcelas"
                        parcelTextView.text = getString(R.string.details_photo_alterar_subparcel)
                    }

                    if(parcelSelected.text.isNotEmpty()){
                        // Left, Top, Right and Bottom image
                        parcelSelected.setCompoundDrawablesWithIntrinsicBounds(
                            0,
                            0,
                            R.drawable.ic_photo_detail_check_mark,
                            0
                        )
                    }
                    image.relationItemNumber = selectedParcelText
                    val imageViewModel = ViewModelProviders.of(this).get(ImageViewModel::class.java)
                    CoroutineScope(Dispatchers.IO).launch {
                        imageViewModel.insertImage(image)
                    }
                } else{
                 if (image.scope == ImageScope.INVESTMENT.enumID) {
                     photoParcels.text = "Sem Polígonos de Investimento"
                 }
                 else photoParcels.text = "Sem Parcelas"
                }
            })
            recyclerView.adapter = parcelAdapter
            try {
                if (locationGranted) {
                    fusedLocationProviderClient.lastLocation.addOnCompleteListener { task ->
                        // A device without a last known location answers null: the empty state shows.
                        if (task.isSuccessful && task.result != null) {
                            lastLocation = task.result
                            IFAPApi.INSTANCE.getUserParcels(lastLocation!!.latitude, lastLocation!!.longitude).observe(this) { response ->
                                when (response?.status) {
                                    // Status 91 hides the empty-state layout and shows the loader.
                                    // Status 90 carries a ResponseParcel, and 92 carries an
                                    // errorType.
                                    GenericResponse.LOADING -> {
                                        layout.visibility = View.GONE
                                        AppUtils.showImageLoading(imageView, this)
                                    }
                                    GenericResponse.SUCCESS -> {
                                        layout.visibility = View.GONE
                                        AppUtils.hideImageLoading(imageView)
                                        val responseParcel =
                                            response.data as ResponseParcel
                                        parcelsList.addAll(responseParcel.items)
                                        if (responseParcel.items.isNotEmpty()) {
                                            recyclerView.visibility = View.VISIBLE
                                        } else{
                                            layout.visibility = View.VISIBLE
                                        }
                                        // Rewrapping builds fresh ParcelItems, so every parcel
                                        // starts collapsed after a load.
                                        parcelAdapter.updateList(parcelsList.toParcelItems())
                                    }
                                    GenericResponse.ERROR -> {
                                        when (response.errorType) {
                                            //Session expired
                                            401 -> {
                                                val builderSE: AlertDialog.Builder =
                                                    AlertDialog.Builder(context, R.style.dialog)
                                                builderSE.setTitle(getString(R.string.session_expired_title))
                                                builderSE.setMessage(getString(R.string.session_expired_msg))
                                                builderSE.setCancelable(true)
                                                builderSE.setPositiveButton(getString(R.string.ok)) { _, _ ->
                                                    IFAPApplication.companion.usernameNetwork =
                                                        AppUtils.getStringResource(PrefKeys.serverUsername)!!
                                                    IFAPApplication.companion.passwordNetwork =
                                                        AppUtils.getStringResource(PrefKeys.serverPassword)!!
                                                    val intent = Intent(applicationContext, LoginActivity::class.java)
                                                    intent.flags =
                                                        Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                                                    startActivity(intent);
                                                    finish()
                                                }

                                                builderSE.show()
                                            }
                                        }
                                        // The empty-state layout is shown after any error status,
                                        // including after the session dialog.
                                        layout.visibility = View.VISIBLE
                                    }
                                }
                            }
                        } else {
                            Log.e("DeviceLocation", "Exception: %s", task.exception)
                            layout.visibility = View.VISIBLE
                        }
                    }
                } else {
                    Log.e("Permission", "Not Granted")
                }
            } catch (e: SecurityException) {
                Log.e("Exception: %s", e.message, e)
            }
        }
    }

    /**
     * Request permissions from the user, to have access to the device's location
     * services.
     */
    private fun requestLocationPermissions() {
        // Each permission is checked and requested separately, and either one already granted sets
        // locationGranted.
        if (ContextCompat.checkSelfPermission (
            applicationContext, Manifest.permission.ACCESS_COARSE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED) {
            locationGranted = true
        }
        else {
            ActivityCompat.requestPermissions(
                this, arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION), permissionRequestCode
            )
        }
        if (ContextCompat.checkSelfPermission (
            applicationContext, Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED) {
            locationGranted = true
        }
        else {
            ActivityCompat.requestPermissions(
                this, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), locationRequestCode
            )
        }
    }

    /**
     * Handles the click event of the enlarge photo button and opens the enlarge image fragment.
     */
    private fun openEnlargeImage(view: View) {
        val bundle = Bundle()
        bundle.putString(AppUtils.getPhotoUrlPath(), image.imageSrc)
        val photoFragment = PhotoFragment()
        photoFragment.arguments = bundle

        // The fragment is added with addToBackStack, so back pops it through onBackPressed instead
        // of closing the activity.
        supportFragmentManager.beginTransaction().add(R.id.activity_image_layout, photoFragment)
            .addToBackStack("Enlarge_Image").commit()
    }

    /**
     * Sends the image file, together with its comment, parcels and scope, to the server
     * and observes the upload response.
     *
     * @param imagePicked The image to send.
     */
    private fun sendImage(imagePicked: ImageRecord) {
        try {
            val imageFile = File(imagePicked.imageSrc)
            // The comment, parcels and scope are sent as they stand on the record, so an
            // unconfirmed draft note is not included.
            IFAPApi.INSTANCE.uploadImageWithContext(
                imageFile, imagePicked.comment, imagePicked.relationItemNumber, imagePicked.scope
            ).observe(this
            ) { response -> onUploadResponse(this, imagePicked, this, response) }
        } catch (e: SocketTimeoutException) {
            Log.e("ImageActivityException", e.toString())
        }

    }

    /**
     * Handles the upload response of an image.
     *
     * Shows the loading while the upload is in progress, updates and stores the image state
     * once the upload is finished, or marks the image with an error, showing a session expired
     * dialog when the session is no longer valid.
     *
     * @param activity The activity presenting the image.
     * @param image The uploaded image.
     * @param context The context used to build the session expired dialog.
     * @param response The response of the upload.
     */
    private fun onUploadResponse(
        activity: ImageActivity,
        image: ImageRecord,
        context: Context,
        response: GenericResponse<*>?
    ) {
        when (response?.status) {
            // This status only shows the loader; the 90 and 92 branches both hide it again.
            GenericResponse.LOADING -> {
                AppUtils.showImageLoading(imageViewLoading, activity)
                loadingLayout.visibility = View.VISIBLE
            }
            GenericResponse.SUCCESS -> {
                AppUtils.hideImageLoading(imageViewLoading)
                loadingLayout.visibility = View.GONE
                Log.d("Endpoint", "->  + ${response.data}")
                val responseData = response.data as UploadPhotoResponse
                // "S" and "P" lock the send button. "I" and "R" leave it enabled, so the image can
                // be sent again. Any other code resets the state to Stateless.
                when (responseData.photoStatus) {
                    "S" -> {
                        image.state = "Accepted"
                        photoStatusText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_photo_card_state_aceite, 0, 0, 0)
                        sendButton.isEnabled = false
                        sendButton.isClickable = false
                        sendButton.background = ContextCompat.getDrawable(activity, R.color.button_not_selected)
                    }
                    "P" -> {
                        image.state = "Pending"
                        photoStatusText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_photo_card_state_submetida, 0, 0, 0)
                        sendButton.isEnabled = false
                        sendButton.isClickable = false
                        sendButton.background = ContextCompat.getDrawable(activity, R.color.button_not_selected)
                    }
                    "I" -> {
                        image.state = "Error"
                        photoStatusText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_photo_card_state_erro, 0, 0, 0)
                    }
                    "R" -> {
                        image.state = "Rejected"
                        photoStatusText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_photo_card_state_rejeitada, 0, 0, 0)
                    }
                    else -> {
                        image.state = "Stateless"
                        photoStatusText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_photo_card_state_por_enviar, 0, 0, 0)
                    }
                }

                // This uses the same name lookup as onCreate: a state string with no matching
                // ImageState constant leaves the text empty.
                photoStatusText.text = ImageState.values().firstOrNull { it.name == image.state }?.let { activity.getString(it.stateText) }
                val imageViewModel = ViewModelProviders.of(activity).get(ImageViewModel::class.java)
                // This is the only branch of the response handler that persists the new state.
                CoroutineScope(Dispatchers.IO).launch { imageViewModel.updateImage(image) }
            }
            GenericResponse.ERROR -> {
                AppUtils.hideImageLoading(imageViewLoading)
                loadingLayout.visibility = View.GONE
                when (response.errorType) {
                    //Session expired
                    401 -> {
                        val builderSE: AlertDialog.Builder =
                            AlertDialog.Builder(context, R.style.dialog)
                        builderSE.setTitle(activity.getString(R.string.session_expired_title))
                        builderSE.setMessage(activity.getString(R.string.session_expired_msg))
                        builderSE.setCancelable(true)
                        // On session expiry, the network credentials are reset to the server values
                        // from resources, and each !! throws if its value is missing. LoginActivity
                        // then starts as the root of a new task, which clears every activity in
                        // the current one.
                        builderSE.setPositiveButton(activity.getString(R.string.ok)) { _, _ ->
                            IFAPApplication.companion.usernameNetwork =
                                AppUtils.getStringResource(PrefKeys.serverUsername)!!
                            IFAPApplication.companion.passwordNetwork =
                                AppUtils.getStringResource(PrefKeys.serverPassword)!!
                            val intent = Intent(activity.applicationContext, LoginActivity::class.java)
                            intent.flags =
                                Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                            activity.startActivity(intent);
                            activity.finish()
                        }

                        builderSE.show()
                    }
                }
                // A 401 leaves image.state unchanged. Any other error marks it Error in memory
                // only, since this branch launches no update.
                if (response.errorType != 401) image.state = "Error"
            }
        }
    }

    /**
     * Wraps each parcel into a collapsed ParcelItem.
     *
     * @return A list of ParcelItems.
     */
    private fun List<Parcel>.toParcelItems(): MutableList<ExplorationsFragment.ParcelItem> {
        val parcelsList: MutableList<ExplorationsFragment.ParcelItem> = mutableListOf()
        this.forEach { parcel ->
            parcelsList.add(ExplorationsFragment.ParcelItem(parcel, false))
        }
        return parcelsList
    }

    /**
     * Adapter that presents a list of parcels in a RecyclerView view.
     *
     * @property explorationsList The list of parcel items to present in the list.
     * @property onSelect The function to be executed upon a specific parcel is chosen for a given image.
     */
    class ParcelAdapter(
        private var explorationsList: MutableList<ExplorationsFragment.ParcelItem>, private val onSelect: (String?) -> Unit
    ) : RecyclerView.Adapter<ParcelAdapter.ParcelViewHolder>() {

        /**
         * ViewHolder for the ParcelAdapter list.
         * 
         * @property numberText The TextView presenting the parcel's number.
         * @property nameText The TextView presenting the parcel's name.
         * @property areaText The TextView presenting the parcel's area.
         * @property subParcelRecycler The RecyclerView that holds a list of subparcels associated with the parcel.
         * @property arrowImage The ImageView presenting an arrow icon.
         */
        inner class ParcelViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val numberText: TextView = itemView.findViewById(R.id.explorations_parcel_number_text_view)
            val nameText: TextView = itemView.findViewById(R.id.explorations_parcel_name_text_view)
            val areaText: TextView = itemView.findViewById(R.id.explorations_area_text_view)
            val subParcelRecycler: RecyclerView =
                itemView.findViewById(R.id.explorations_subparcel_recycler_view)
            val arrowImage: ImageView = itemView.findViewById(R.id.arrow_image)

            init {
                // A tap anywhere on the row toggles that parcel's expansion.
                itemView.setOnClickListener { this@ParcelAdapter.toggleExpanded(adapterPosition) }
            }
        }

        /**
         * Creates a new ParcelViewHolder instance by inflating the view for the list item.
         *
         * @param parent The ViewGroup that will contain the newly created view.
         * @param viewType The view type of the new View.
         * @return A new ParcelViewHolder instance.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ParcelViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.explorations_parcel_item, parent, false)
            return ParcelViewHolder(view)
        }

        /**
         * Binds data to the visual elements of the ParcelViewHolder.
         *
         * @param holder The ParcelViewHolder to bind the data to.
         * @param position The position of the item in the list.
         */
        override fun onBindViewHolder(holder: ParcelViewHolder, position : Int) {
            with(explorationsList[position]) {
                holder.numberText.text = parcel.number
                holder.nameText.text =
                    HtmlCompat.fromHtml(
                        holder.itemView.context.getString(
                            R.string.explorations_name_parcel, parcel.name
                        ), HtmlCompat.FROM_HTML_MODE_LEGACY
                    )
                holder.areaText.text = HtmlCompat.fromHtml(
                    holder.itemView.context.getString(
                        R.string.explorations_area_parcel, parcel.area.toString()
                    ), HtmlCompat.FROM_HTML_MODE_LEGACY
                )
                holder.subParcelRecycler.visibility = if (!explorationsList[position].expanded) {
                    View.GONE
                } else {
                    View.VISIBLE
                }
                // A new SubParcelAdapter is built on every bind, so a recycled row always shows
                // the children of the parcel now bound to it.
                holder.subParcelRecycler.adapter =
                    SubParcelAdapter(
                        parcel.childs, { selectedSubParcel -> onSelect(parcel.number + " - " + selectedSubParcel) }
                    )
                holder.arrowImage.setImageResource(if (expanded) R.drawable.ic_arrow_up else R.drawable.ic_arrow_down)
            }
        }

        /**
         * Returns the number of items in the parcel list.
         *
         * @return The number of items in the parcel list.
         */
        override fun getItemCount(): Int {
            return explorationsList.size
        }

        /**
         * Toggles the expansion state of the item at the specified position in the parcel list.
         *
         * @param position The position of the item in the list.
         */
        fun toggleExpanded(position: Int) {
            // Expansion is stored in the ParcelItem, not in the holder, so it survives recycling.
            // notifyItemChanged rebinds only that row to update its sub-list visibility and arrow.
            explorationsList[position].expanded = !explorationsList[position].expanded
            notifyItemChanged(position)
        }

        /**
         * Updates the list of parcels and notifies the adapter that the data set has changed.
         *
         * @param newList The new list of parcels to display.
         */
        @SuppressLint("NotifyDataSetChanged")
        fun updateList(newList: MutableList<ExplorationsFragment.ParcelItem>) {
            // The adapter keeps the given list by reference and rebinds every row.
            explorationsList = newList
            notifyDataSetChanged()
        }
    }

    /**
     * Adapter class for the subparcels list.
     *
     * Creates instances of SubParcelViewHolder for the items of the parcel list where they display
     * the information of the sub-parcels located within the parcel in the RecyclerView.
     *
     * @property subparcelList The list of sub-parcels displayed in the RecyclerView.
     * @property onSelect The function to be executed when a sub-parcel is chosen.
     */
    class SubParcelAdapter(
        private var subparcelList: List<SubParcel>, private val onSelect: (String?) -> Unit
    ) : RecyclerView.Adapter<SubParcelAdapter.SubParcelViewHolder>() {

        /**
         * ViewHolder for the SubParcelAdapter list.
         *
         * @property sequentialText The TextView for the sub-parcel sequential number.
         * @property classText The TextView for the sub-parcel classification.
         * @property areaText The TextView for the sub-parcel area.
         */
        inner class SubParcelViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

            val sequentialText : TextView = itemView.findViewById(R.id.explorations_subparcel_sequential_text_view)
            val classText : TextView = itemView.findViewById(R.id.explorations_subparcel_class_text_view)
            val areaText : TextView = itemView.findViewById(R.id.explorations_sub_parcel_area_text_view)

            /**
             * The listener is replaced on every bind, so a recycled holder reports the sub-parcel
             * now shown in it.
             */
            fun bindClick(sequential: String?, onSelect: (String?) -> Unit) {
                itemView.setOnClickListener {
                    onSelect(sequential)
                }
            }
        }

        /**
         * Creates a new SubParcelViewHolder instance by inflating the view for the list item.
         *
         * @param parent The ViewGroup that will contain the newly created view.
         * @param viewType The view type of the new View.
         * @return A new SubParcelViewHolder instance.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SubParcelViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.explorations_sub_parcel_item, parent, false)
            return SubParcelViewHolder(view)
        }

        /**
         * Returns the number of items in the sub-parcel list.
         *
         * @return The number of items in the sub-parcel list.
         */
        override fun getItemCount(): Int {
            return subparcelList.size
        }

        /**
         * Binds data to the visual elements of the SubParcelViewHolder.
         *
         * @param holder The SubParcelViewHolder to bind the data to.
         * @param position The position of the item in the list.
         */
        override fun onBindViewHolder(holder: SubParcelViewHolder, position: Int) {
            with(subparcelList[position]) {
                holder.bindClick(sequential, onSelect)
                holder.sequentialText.text = sequential
                holder.classText.text =
                    HtmlCompat.fromHtml(holder.itemView.context.getString(R.string.explorations_class_subparcel, className), HtmlCompat.FROM_HTML_MODE_LEGACY)
                holder.areaText.text = HtmlCompat.fromHtml(holder.itemView.context.getString(R.string.explorations_area_parcel, area.toString()), HtmlCompat.FROM_HTML_MODE_LEGACY)
            }
        }
    }

    // Adaptador para o RecyclerView
    class InvestmentAdapter(
        private var polygonsList: MutableList<InvestmentPolygon>,
        private val onClick: (String?) -> Unit
    ) : RecyclerView.Adapter<InvestmentAdapter.InvestmentViewHolder>() {

        inner class InvestmentViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val numberText: TextView = itemView.findViewById(R.id.explorations_parcel_number_text_view)
            val nameText: TextView = itemView.findViewById(R.id.explorations_parcel_name_text_view)
            val areaText: TextView = itemView.findViewById(R.id.explorations_area_text_view)
            private val arrowImage: ImageView = itemView.findViewById(R.id.arrow_image)
            private val subParcelRecycler: RecyclerView = itemView.findViewById(R.id.explorations_subparcel_recycler_view)

            init {
                // Investment rows reuse the parcel layout but have no sub-list to expand, so the
                // arrow is hidden.
                arrowImage.visibility = View.GONE
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): InvestmentViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.explorations_parcel_item, parent, false)
            return InvestmentViewHolder(view)
        }

        override fun onBindViewHolder(holder: InvestmentViewHolder, position: Int) {
            val polygon = polygonsList[position]
            holder.numberText.text = polygon.number
            // A null or empty name is formatted as an empty string.
            holder.nameText.text = HtmlCompat.fromHtml(
                holder.itemView.context.getString(R.string.explorations_operation_investment, if (polygon.name.isNullOrEmpty()) "" else polygon.name ), HtmlCompat.FROM_HTML_MODE_LEGACY)
            holder.areaText.text = HtmlCompat.fromHtml(holder.itemView.context.getString(R.string.explorations_area_parcel, polygon.area.toString()), HtmlCompat.FROM_HTML_MODE_LEGACY)

            // Clique no item
            holder.itemView.setOnClickListener {
                // The selection is the bare polygon number, with no sub-parcel part, unlike the
                // strings from ParcelAdapter.
                onClick(polygon.number)
            }
        }

        override fun getItemCount(): Int = polygonsList.size

        @SuppressLint("NotifyDataSetChanged")
        fun updateList(newList: MutableList<InvestmentPolygon>) {
            // The adapter keeps the given list by reference and rebinds every row.
            polygonsList = newList
            notifyDataSetChanged()
        }
    }

    companion object {
        /**
         * Saves the typed note on the image, or closes the editor when the confirm button is
         * disabled.
         */
        @JvmStatic
        fun confirmNote(confirmNoteButton: Button, buttonAddNote: ConstraintLayout, buttonDisplayNote: ConstraintLayout,
                        note: TextView, noteEditText: EditText, date: Ref.ObjectRef<String>, activity: ImageActivity,
                        userNameDateTextView: TextView, sharedPreferences: SharedPreferences,
                        insertNoteView: ConstraintLayout, view: View) {
            if (confirmNoteButton.isEnabled) {
                buttonAddNote.visibility = View.GONE
                buttonDisplayNote.visibility = View.VISIBLE
                // note.text is set first because activity.image.comment is copied from it below.
                note.text = noteEditText.text
                date.element = activity.getString(R.string.today_string_gallery)
                userNameDateTextView.text = HtmlCompat.fromHtml(
                    activity.getString(R.string.note_user_and_date, sharedPreferences.getString("username", ""), date.element), HtmlCompat.FROM_HTML_MODE_LEGACY
                )
                // The timestamp is stored in the ISO form from LocalDateTime.toString(), which
                // LocalDateTime.parse reads back when the activity opens again.
                activity.image.timestampNote = LocalDateTime.now().toString()
                activity.image.comment = note.text.toString()
                // The coroutine runs on a new Dispatchers.IO scope that is not tied to this
                // activity, so the write continues after the activity closes.
                CoroutineScope(Dispatchers.IO).launch {
                    ViewModelProviders.of(activity).get(ImageViewModel::class.java).updateImage(activity.image)
                }
            } else {
                buttonDisplayNote.visibility = View.GONE
                buttonAddNote.visibility = View.VISIBLE
            }
            (activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(
                (activity.currentFocus ?: View(activity)).windowToken, 0
            )
            insertNoteView.visibility = View.GONE
            activity.findViewById<ConstraintLayout>(R.id.detail_image_layout).visibility = View.VISIBLE
        }
    }
}
