/*
 * Provides a base fragment that subclasses extend for biometric sign-in, location checks and
 * callbacks to the host activity. On attach it requires the host to implement FragmentListener and
 * keeps it, then calls onVisibleRefresh on every resume and whenever the fragment is shown again.
 * buildPromptInfo and createBiometricPrompt together configure a BiometricPrompt whose success
 * hands the CryptoObject to a caller-supplied lambda. clearSecureCredentials removes the keystore
 * key and stored user data. checkLocationEnabled tests the GPS and network providers and, when
 * both are off, opens a dialog pointing to location settings and flags the host AbstractActivity
 * as active until a button is pressed.
 */
package com.soldara.ifapmobile.fragments

import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.view.ContextThemeWrapper
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.ifap.mobile.R
import com.soldara.ifapmobile.IFAPApplication
import com.soldara.ifapmobile.activities.AbstractActivity
import com.soldara.ifapmobile.util.AppUtils
import com.soldara.ifapmobile.util.PrefKeys
import storage.prefs.shared.helper.SharedPrefsHelper
import java.security.KeyStore

open class BiometricFragment : Fragment() {
    /**
     * Only showMessage lacks a body, so a host can supply this interface as a lambda and override
     * the other hooks as needed.
     */
    fun interface FragmentListener {
        fun showMessage(message: String)
        fun onPageSelected(page: Int) {}
        fun openScreen(screen: Class<*>, args: Bundle) {}
        fun onToggle(position: Int, isChecked: Boolean) {}
        fun onVisibleRefresh() {}

        fun onSessionReset() {}
        fun onBackRequested() {}
    }

    /**
     * Each outcome is logged, but only success reaches the optional lambda; errors and failed
     * attempts go no further than the log.
     */
    class AuthCallback(private val result: ((BiometricPrompt.CryptoObject) -> Unit)?) :
        BiometricPrompt.AuthenticationCallback() {
        override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
            super.onAuthenticationError(errorCode, errString)
            Log.d("MainActivity", "$errorCode :: $errString")
        }

        override fun onAuthenticationFailed() {
            super.onAuthenticationFailed()
            Log.d("MainActivity", "Authentication failed for an unknown reason")
        }

        override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
            super.onAuthenticationSucceeded(result)
            Log.d("MainActivity", "Authentication was successful")
            // The prompt must be authenticated with a CryptoObject, otherwise the !! throws a
            // NullPointerException here.
            this.result?.invoke(result.cryptoObject!!)
        }
    }

    /**
     * It is set only in onAttach, and the !! uses in onResume and onHiddenChanged depend on that
     * having run first.
     */
    var listener: FragmentListener? = null
        private set

    var isPasswordUsed: Boolean = false
    var isFallbackEnabled: Boolean = false
    var errorCount: Int = 0
        private set

    var attemptCount: Int = 0
    var pendingCodes: ArrayList<Int>? = null

    var status: Int = 0xFF
        private set

    var pin: String = ""

    private var locationManager: LocationManager? = null
    private var dialog: androidx.appcompat.app.AlertDialog? = null

    var locationChecked: Boolean = false

    /**
     * Runs only when the fragment becomes visible again: subclasses refresh through onHidden
     * before the host is told.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        if (!hidden) {
            onHidden()

            listener!!.onVisibleRefresh()
        }
    }

    open fun onMenuItemSelected(itemId: Int) {}
    open fun onActionResult(code: Int, shouldPop: Boolean) {}
    open fun onHidden() {}

    open fun onPostCreate() {}

    /**
     * onPostCreate runs after the base setup, so subclass work can rely on the fragment already
     * being created.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        onPostCreate()
    }

    override fun onResume() {
        super.onResume()

        listener!!.onVisibleRefresh()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // A host that does not implement the interface fails at attach time with a
        // RuntimeException, not later at a !! call.
        if (context is FragmentListener) {
            listener = context
        } else {
            throw RuntimeException("$context must implement FragmentInteractionsListener")
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * The host must be an AbstractActivity, or each cast below throws ClassCastException; its
     * active flag is true while the dialog is open.
     */
    fun showLocationDialog(
        title: String?, message: String,
        positive: String, negative: String, action: String
    ) {
        val builder = androidx.appcompat.app.AlertDialog.Builder(
            ContextThemeWrapper(
                context,
                R.style.AlertDialog
            )
        )

        builder.setTitle(title)
            .setMessage(message)
            .setPositiveButton(positive) { _, _ ->
                startActivity(Intent(action))
                dialog!!.dismiss()
                (activity as AbstractActivity).active = false
            }
            .setNegativeButton(negative) { _, _ ->
                dialog!!.dismiss()
                (activity as AbstractActivity).active = false
            }

        // The field is assigned before the user can press either button, which is why the click
        // handlers can dismiss through dialog!!.
        dialog = builder.show()

        (activity as AbstractActivity).active = true
    }

    /**
     * A null argument leaves the biometric flag as it is; a non-null one overwrites it.
     */
    fun clearSecureCredentials(biometricsEnabled: Boolean?) {
        val sharedPreferences = IFAPApplication.companion.instance!!.getSharedPreferences(
            "ConfigsSharedPrefs",
            Context.MODE_PRIVATE
        )

        // Only reset when a user is currently stored
        if (SharedPrefsHelper.getString(sharedPreferences, PrefKeys.userId, null) != null) {
            // The key named by secretKeyName is deleted from the Android keystore, so anything
            // encrypted with it can no longer be decrypted.
            val ks: KeyStore = KeyStore.getInstance("AndroidKeyStore")
            ks.load(null)
            ks.deleteEntry(IFAPApplication.companion.secretKeyName)

            if (biometricsEnabled != null) {
                SharedPrefsHelper.putBoolean(sharedPreferences, PrefKeys.isBiometricActivated, biometricsEnabled)
            }

            // The user id and IV are overwritten with empty strings rather than removed.
            SharedPrefsHelper.putString(sharedPreferences, PrefKeys.userId, "")
            SharedPrefsHelper.putString(sharedPreferences, PrefKeys.initializationVector, "")

            // Network credentials fall back to values from string resources; a null lookup makes
            // !! throw.
            IFAPApplication.companion.usernameNetwork = AppUtils.getStringResource(PrefKeys.serverUsername)!!
            IFAPApplication.companion.passwordNetwork = AppUtils.getStringResource(PrefKeys.serverPassword)!!
        }
    }

    /**
     * Returns true when either the GPS or the network provider is on, and keeps the
     * LocationManager in a field.
     */
    fun isLocationProviderEnabled(): Boolean {
        locationManager = requireActivity().getSystemService(Context.LOCATION_SERVICE) as LocationManager
        return locationManager!!.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager!!.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
    }

    fun checkLocationEnabled(): Boolean {
        if (!isLocationProviderEnabled()) {
            showLocationDialog(
                "Ligar Localiza\u00e7\u00e3o",
                "Suas configura\u00e7\u00f5es de localiza\u00e7\u00e3o est\u00e3o definidas como 'Off'.\n Por favor ligue a localiza\u00e7\u00e3o para utilizar esta aplica\u00e7\u00e3o",
                "Configura\u00e7\u00f5es de localiza\u00e7\u00e3o",
                "Cancelar",
                Settings.ACTION_LOCATION_SOURCE_SETTINGS
            )
        }

        // AlertDialog.show returns without waiting for the user, so this second check normally
        // gives the same result as the first.
        return isLocationProviderEnabled()
    }

    /**
     * The library needs negative-button text when device credentials are not allowed, and that
     * button label offers the app password instead.
     */
    fun buildPromptInfo(): BiometricPrompt.PromptInfo {
        return BiometricPrompt.PromptInfo.Builder()
            .setTitle(getString(R.string.prompt_dialog_info_title))
            .setDescription(getString(R.string.prompt_dialog_info_description))
            .setConfirmationRequired(false)
            .setNegativeButtonText(getString(R.string.prompt_dialog_info_use_app_password))
            .build()
    }

    /**
     * The callback may be null, in which case a successful authentication is only logged.
     */
    fun createBiometricPrompt(callback: ((BiometricPrompt.CryptoObject) -> Unit)?): BiometricPrompt {
        // The main executor delivers the authentication callbacks on the UI thread.
        val executor = ContextCompat.getMainExecutor(requireContext())
        val callback = AuthCallback(callback)
        return BiometricPrompt(this, executor, callback)
    }

    open fun onAuthSetup() {}

    open fun clearViewCache() {}

}
