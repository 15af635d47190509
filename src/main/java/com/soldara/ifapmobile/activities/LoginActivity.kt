/*
 * Runs the sign-in screen, where typed credentials or credentials recovered through a biometric
 * prompt both go through performLogin, which observes IFAPApi.INSTANCE.login and reacts to its
 * loading, success and error states. On resume, the prompt is set up only when the
 * "ConfigsSharedPrefs" flag under PrefKeys.isShowFingerprintDialog is stored as false and an
 * encoded user id is stored; it is shown only on API 23+ with a non-empty Base64 initialization
 * vector stored. A successful prompt returns a cipher that decrypts the stored user id into a
 * username and password split on "|". On login success, credentials and the user type are written
 * to IFAPApplication.companion and preferences, and TabActivity replaces this screen.
 */
package com.soldara.ifapmobile.activities

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.util.Base64
import android.security.keystore.KeyPermanentlyInvalidatedException
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.microsoft.appcenter.AppCenter
import com.microsoft.appcenter.analytics.Analytics
import com.microsoft.appcenter.crashes.Crashes
import com.ifap.mobile.R
import com.soldara.ifapmobile.IFAPApplication
import com.soldara.ifapmobile.models.GenericResponse
import com.soldara.ifapmobile.models.Login
import com.soldara.ifapmobile.networking.IFAPApi
import com.soldara.ifapmobile.util.AppUtils
import com.soldara.ifapmobile.util.PrefKeys
import com.soldara.ifapmobile.views.CustomFontTextView
import com.soldara.ifapmobile.j.CipherFactory
import com.soldara.ifapmobile.j.FingerprintCipher
import storage.prefs.shared.helper.SharedPrefsHelper
import kotlinx.android.synthetic.main.activity_login.*
import kotlinx.android.synthetic.main.toast.*
import javax.crypto.Cipher

class LoginActivity : AbstractActivity() {
    private lateinit var firebaseAnalytics: FirebaseAnalytics
    /**
     * Assigned only in onResume's biometric branch, so this field and the next two are safe to
     * read only from the code that branch starts.
     */
    private lateinit var promptInfo: BiometricPrompt.PromptInfo
    private lateinit var biometricPrompt: BiometricPrompt
    private lateinit var cryptographyManager: FingerprintCipher

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Crash collection is switched on before the layout is set, so failures while building the
        // screen are also collected.
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true)
        this.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
        setContentView(R.layout.activity_login)
        applyTypefaces()

        // AppCenter is started on every onCreate with a key read from a string resource, enabling
        // its analytics and crash modules.
        AppCenter.start(application, AppUtils.getStringResource(PrefKeys.apiKeyAppCenter), Analytics::class.java, Crashes::class.java)

        firebaseAnalytics = FirebaseAnalytics.getInstance(applicationContext)

        login_button.setOnClickListener {
            AppUtils.hideKeyboard(this)

            // Called with null before each manual attempt, unlike the false passed when the
            // biometric key is invalidated.
            clearCredentials(null)

            // Both input layouts are expected to hold an EditText; the !! throws otherwise.
            val username = username_InputLayout.editText!!.text.toString()
            val password = password_InputLayout.editText!!.text.toString()
            performLogin(username, password)
        }

        usernameEditTextInput.addTextChangedListener(textWatcher)
        passwordEditTextInput.addTextChangedListener(textWatcher)

        fab.setOnClickListener {
            startActivity(Intent(baseContext, NewGalleryActivity::class.java))
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
        }

        AppUtils.hideKeyboard(this)
    }

    override fun onResume() {
        super.onResume()

        AppUtils.hideKeyboard(this)

        // Requires the application instance to exist; the !! throws if the companion has not been
        // set.
        val sharedPrefsOverall: SharedPreferences = IFAPApplication.companion.instance!!.getSharedPreferences(
                "ConfigsSharedPrefs",
                Context.MODE_PRIVATE)

        // Defaults to true, so the biometric flow is skipped unless the flag was explicitly stored
        // as false.
        val skipFingerprint: Boolean = SharedPrefsHelper.getBoolean(
                sharedPrefsOverall,
                PrefKeys.isShowFingerprintDialog,
                true)

        if (!skipFingerprint) {
            val encodedUserId: String? = SharedPrefsHelper.getString(sharedPrefsOverall, PrefKeys.userId, null)

            if (encodedUserId != null) {
                cryptographyManager = CipherFactory.create()
                // The callback receives the authenticated crypto object; credentials[0] becomes
                // the username and credentials[1] the password before logging in.
                biometricPrompt = createBiometricPrompt { cryptoObject ->

                        // Authentication succeeded
                        val credentials = decryptCredentials(cryptoObject.cipher!!, encodedUserId)
                        // Null when the device is below API 23 or the key was permanently
                        // invalidated, in which case nothing happens and the form stays.
                        if (credentials != null) {
                            IFAPApplication.companion.username = credentials[0]
                            IFAPApplication.companion.password = credentials[1]

                            val username = IFAPApplication.companion.username
                            val password = IFAPApplication.companion.password
                            performLogin(username, password)
                        }
                }

                promptInfo = createPromptInfo()

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    val encodedInitializationVector: String? = sharedPrefsOverall.getString(PrefKeys.initializationVector, null)
                    // A missing or empty stored vector skips the prompt entirely; the decrypt
                    // cipher cannot be built without it.
                    if (encodedInitializationVector != null && encodedInitializationVector.isNotEmpty()) {
                        authenticateWithBiometric(Base64.decode(encodedInitializationVector, Base64.NO_WRAP))
                    }
                }
            }
        }
    }

    /**
     * Decrypts the Base64 (NO_WRAP) value with the authenticated cipher and splits it on "|",
     * dropping trailing empty pieces; for example "alice|secret|" gives ["alice", "secret"].
     */
    private fun decryptCredentials(cipher: Cipher?, encodedUserId: String?): Array<String>? {
        return if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            try {
                val plaintext = cryptographyManager.decrypt(Base64.decode(encodedUserId!!, Base64.NO_WRAP), cipher!!)
                plaintext?.split("\\|".toRegex())?.dropLastWhile { it.isEmpty() }?.toTypedArray()
            } catch (e: KeyPermanentlyInvalidatedException) {
                e.printStackTrace()
                null
            }
        } else {
            null
        }
    }

    private fun authenticateWithBiometric(initializationVector: ByteArray) {
        // When biometrics are unavailable or not enrolled, no prompt is shown and the user must
        // type credentials.
        if (BiometricManager.from(applicationContext).canAuthenticate() == BiometricManager.BIOMETRIC_SUCCESS) {
            try {
                // The cipher is bound to the key named by IFAPApplication.companion.secretKeyName
                // and the stored vector, and the prompt must unlock it before decryption.
                val cipher = cryptographyManager.createDecryptCipher(IFAPApplication.companion.secretKeyName, initializationVector)
            biometricPrompt.authenticate(promptInfo, BiometricPrompt.CryptoObject(cipher))
            } catch (e: KeyPermanentlyInvalidatedException) {
            clearCredentials(false)
            showMessage(getString(R.string.key_permanently_invalidated_message_error))
            }
        }
    }

    /**
     * Builds a new non-cancelable dialog per login call, so the user cannot dismiss it while the
     * request is loading.
     */
    private fun createLoadingDialog(): AlertDialog {
        val builder = AlertDialog.Builder(this)

        val inflater = layoutInflater
        val dialogView = inflater.inflate(R.layout.dialog_loading, null)

        val circleView = dialogView.findViewById<ImageView>(R.id.progressBar_cyclic)
        circleView.startAnimation(AnimationUtils.loadAnimation(applicationContext, R.anim.rotate_indefinitely))

        builder.setView(dialogView)
        builder.setCancelable(false)
        val alertDialog: AlertDialog = builder.create()
        alertDialog.window!!.setBackgroundDrawableResource(R.color.loadingDialogBackgroundColor)

        return alertDialog
    }

    /**
     * Any edit hides the loading overlay and recomputes whether the button is enabled; the null
     * check guards against the view not being found.
     */
    private val textWatcher: TextWatcher = object : TextWatcher {
        override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {
            hideLoadingOverlay()
            if (login_button != null) {
                login_button.isEnabled = hasFilledCredentials()
            }
        }

        override fun afterTextChanged(editable: Editable) {}
    }

    private fun hideLoadingOverlay() {
        // INVISIBLE keeps the overlay's layout space, unlike GONE.
        loading_overlay.visibility = View.INVISIBLE
    }

    /**
     * True only when both fields hold at least one character; whitespace counts as content.
     */
    private fun hasFilledCredentials(): Boolean {
        val valueUsername = if (usernameEditTextInput != null) usernameEditTextInput.text.length > 0 else false
        val valuePassword = if (passwordEditTextInput != null) passwordEditTextInput.text.length > 0 else false
        var canEnable = false

        if (valueUsername && valuePassword) {
            canEnable = true
        }

        return canEnable
    }

    /**
     * OpenSans bold goes to the button and OpenSans regular to both input fields.
     */
    private fun applyTypefaces() {
        val robotoRegularFont = Typeface.createFromAsset(assets, "fonts/OpenSans-Regular.ttf")
        val robotoBoldFont = Typeface.createFromAsset(assets, "fonts/OpenSans-Bold.ttf")

        login_button.typeface = robotoBoldFont

        usernameEditTextInput.typeface = robotoRegularFont
        passwordEditTextInput.typeface = robotoRegularFont
    }


    /**
     * Observes with this activity as lifecycle owner, so updates stop when it is destroyed; each
     * call adds a new observation with its own dialog.
     */
    private fun performLogin(username: String, password: String) {
        val dialog = createLoadingDialog()
        IFAPApi.INSTANCE.login(username, password)
                .observe(this) { response ->
                if (response == null) {
                    return@observe
                }
                when (response.status) {
                    // loading
                    GenericResponse.LOADING -> dialog.show()
                    // success
                    GenericResponse.SUCCESS -> {
                        // response.data is cast to Login here and below; a different type throws
                        // ClassCastException.
                        Log.d("LoginActivity", "--> Success! | loaded " + (response.data as Login) + ".")
                        println("LoginActivity :  " + (response.data as Login))
                        run {
                            val login = response.data as Login
                            val mainActivityIntent = Intent(baseContext, TabActivity::class.java)
                            mainActivityIntent.putExtra(getString(R.string.EXTRA_WELCOME_MESSAGE), login.nome)
                            mainActivityIntent.putExtra(getString(R.string.username), login.utilizador.utilizador)
                            // Network credentials are replaced by the returned user name and
                            // token, while the typed username and password are stored separately.
                            IFAPApplication.companion.usernameNetwork = login.utilizador.utilizador
                            IFAPApplication.companion.passwordNetwork = login.utilizador.token
                            IFAPApplication.companion.password = password
                            IFAPApplication.companion.username = username
                            IFAPApplication.companion.setUserType(login.tipoUtente)
                            val preferences = getSharedPreferences("USERTYPE", MODE_PRIVATE)
                            // The user type is saved both in the application companion and in the
                            // "USERTYPE" preferences.
                            preferences.edit().putString("userType", login.tipoUtente).apply()
                            val sharedPreferences = getSharedPreferences("CURRENT_SCOPE", MODE_PRIVATE)
                            // commit writes synchronously, so the saved scope button is removed
                            // before TabActivity starts.
                            sharedPreferences.edit().remove("currentCheckedButtonID").commit()
                            dialog.dismiss()
                            startActivity(mainActivityIntent)
                            overridePendingTransition(R.anim.fade_in, R.anim.fade_out)

                            // Finishing removes the login screen from the back stack.
                            finish()
                        }
                    }

                    // error
                    GenericResponse.ERROR ->{
                        // On error the dialog is closed and the form and overlay are shown again.
                        dialog.dismiss()
                        showLoginForm()
                        // A 401 resets the network credentials to the server username and password
                        // from resources; the !! throws if either is missing.
                        if (response.errorType == 401) {
                            IFAPApplication.companion.usernameNetwork = AppUtils.getStringResource(PrefKeys.serverUsername)!!
                            IFAPApplication.companion.passwordNetwork = AppUtils.getStringResource(PrefKeys.serverPassword)!!
                        }
                    }
                }
            }
    }

    @SuppressLint("RestrictedApi")
    private fun showLoginForm() {
        // Made visible here and hidden again by the first text edit through the text watcher.
        loading_overlay.visibility = View.VISIBLE
        username_InputLayout.visibility = View.VISIBLE
        password_InputLayout.visibility = View.VISIBLE
        login_button.visibility = View.VISIBLE
        fab.visibility = View.VISIBLE
        gallery.visibility = View.VISIBLE
    }

    /**
     * Inflates the custom toast layout on the calling thread, but creates and shows the toast on
     * the UI thread so the message appears centered for the long duration.
     */
    override fun showMessage(message: String) {

        val inflater = layoutInflater
        val layout = inflater.inflate(R.layout.toast,
                toast_layout_root as ViewGroup?)!!

        val text = layout.findViewById<CustomFontTextView>(R.id.text)

        text.text = message
        runOnUiThread {
            val toast = Toast(baseContext)
            toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0)
            toast.setDuration(Toast.LENGTH_LONG)
            toast.setView(layout)
            toast.show()
        }
    }

    companion object
}
