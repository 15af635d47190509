/*
 * Base activity for the app's screens. It swaps fragments into the fragment_content container by
 * class name and tracks the shown one through currentFragmentTag. It also forwards
 * BiometricFragment.FragmentListener calls to that fragment, builds the biometric prompt, shows
 * the fingerprint dialogs and wipes stored credentials. Navigation only runs while the resumed
 * flag is set, which onResume sets and onPause clears. mFragmentManager is assigned in onCreate,
 * and every navigation method needs it set by then.
 */
package com.soldara.ifapmobile.activities

import android.content.Context
import android.os.Bundle
import android.os.PersistableBundle
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.ifap.mobile.R
import com.soldara.ifapmobile.IFAPApplication
import com.soldara.ifapmobile.fragments.BiometricFragment
import com.soldara.ifapmobile.fragments.FingerprintAuthDialog
import com.soldara.ifapmobile.fragments.FingerprintSuccessDialog
import com.soldara.ifapmobile.util.AppUtils
import com.soldara.ifapmobile.util.PrefKeys
import storage.prefs.shared.helper.SharedPrefsHelper
import java.security.KeyStore

/**
 * Base activity that serves as a parent to the rest of activities,
 * handling fragment navigation and the fingerprint setup
 */
open class AbstractActivity : AppCompatActivity(), BiometricFragment.FragmentListener {
    companion object

    /**
     * A single dialog instance is reused, so dismissFingerprintDialog reaches the same dialog that
     * showFingerprintAuthDialog showed.
     */
    private val dialog = FingerprintAuthDialog()

    /**
     * True only between onResume and onPause; showFragment and popBackStack do nothing while it is
     * false, so no fragment transaction is made while paused.
     */
    private var resumed = false
    var mFragmentManager: FragmentManager? = null
        private set

    private var application: IFAPApplication? = null
    var active = false
    /**
     * Holds the class name of the last fragment requested through showFragment, which is also its
     * tag; it stays empty until the first call.
     */
    var currentFragmentTag : String = ""

    /**
     * If an entry with this tag is already on the back stack, popBackStackImmediate with flag 0
     * pops back to it and leaves it on top, and no new instance is made. Otherwise a fresh
     * instance gets the bundle, replaces the container and is added to the back stack under its
     * tag. For example, showing A, then B, then A again pops B and returns to the existing A, and
     * the new bundle is not applied to it.
     */
    fun showFragment(fragmentClass: Class<*>, bundle: Bundle) {
        if (resumed) {
            synchronized(this.mFragmentManager!!) {
                try {
                    // The outgoing fragment gets onAuthSetup first; the cast assumes every tagged
                    // fragment is an BiometricFragment, and any failure is caught and logged below.
                    val fragment = mFragmentManager!!.findFragmentByTag(currentFragmentTag)
                    fragment?.let {
                        (it as BiometricFragment).onAuthSetup()
                    }
                    val fragmentTag = fragmentClass.name
                    val transaction = this.mFragmentManager!!.beginTransaction()
                    // The tag is updated before the pop or commit, so it names the requested
                    // fragment even if a later step throws.
                    currentFragmentTag = fragmentTag
                    if (!mFragmentManager!!.popBackStackImmediate(fragmentTag, 0)) {
                        val fragmentInstance = Fragment.instantiate(this, fragmentClass.name)
                        fragmentInstance.arguments = bundle
                        transaction.replace(R.id.fragment_content, fragmentInstance, fragmentTag).addToBackStack(fragmentTag)
                        transaction.commit()
                    } else {
                        Log.d("ABSTRACTACTIVITY", "nada foi adicionado")
                    }
                } catch (ex: Exception) {
                    Log.d("ABSTRACTACTIVITY", ex.toString())
                }

                for (entry in 0 until this.mFragmentManager!!.backStackEntryCount) {
                    val stackEntry = mFragmentManager!!.getBackStackEntryAt(entry)
                    stackEntry.id
                }
            }
        }
    }

    /**
     * Callbacks run on the main thread. Errors and failed attempts are only logged, and only a
     * success reaches the caller, with the CryptoObject the prompt was started with. The !! means
     * authenticate must have been given a CryptoObject, as TabActivity.showBiometricPrompt does.
     */
    open fun createBiometricPrompt(callback: ((BiometricPrompt.CryptoObject) -> Unit)?): BiometricPrompt {
        val executor = ContextCompat.getMainExecutor(this@AbstractActivity)
        val authenticationCallback = object : BiometricPrompt.AuthenticationCallback() {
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

                callback?.invoke(result.cryptoObject!!)
            }
        }
        return BiometricPrompt(this@AbstractActivity, executor, authenticationCallback)
    }

    /**
     * Confirmation is not required, so a passive biometric can finish without an extra tap. The
     * negative button, labelled for using the app password, is needed because build() rejects
     * prompts that have neither a negative button nor device-credential fallback.
     */
    open fun createPromptInfo(): BiometricPrompt.PromptInfo {
        return BiometricPrompt
            .PromptInfo.Builder().run {
                setTitle(getString(R.string.prompt_dialog_info_title))
                setDescription(getString(R.string.prompt_dialog_info_description))
                setConfirmationRequired(false)
                setNegativeButtonText(getString(R.string.prompt_dialog_info_use_app_password))
                build()
            }
    }

    /**
     * Throws when no fragment matches the current tag or it is not an BiometricFragment.
     */
    fun isCurrentFragmentActive(): Boolean {
        val fragment = mFragmentManager!!.findFragmentByTag(currentFragmentTag)
        return (fragment as BiometricFragment).locationChecked
    }

    override fun showMessage(message: String) {

    }

    fun dismissFingerprintDialog(){
        this.dialog.dismiss()
    }

    /**
     * A session reset steps back one fragment, and only while the activity is resumed.
     */
    override fun onSessionReset() {
        popBackStack()
    }

    /**
     * Goes back as the system's back does: the fragment back stack first, then the activity. The
     * dispatcher is used rather than onBackPressed, which a host may hand to the current fragment
     * again (GalleryActivity).
     */
    override fun onBackRequested() {
        onBackPressedDispatcher.onBackPressed()
    }

    /**
     * Returns the tag of the last non-hidden fragment in the manager's list when the back stack is
     * non-empty; otherwise it returns currentFragmentTag. The !! throws if that fragment has no
     * tag.
     */
    fun findVisibleFragmentTag(): String {
        var tag = currentFragmentTag

        if(mFragmentManager!!.backStackEntryCount > 0) {
            for (fragment in mFragmentManager!!.fragments) {
                if ((fragment != null) && !fragment.isHidden) {
                    tag = fragment.tag!!
                }
            }
        }
        return tag
    }

    fun popBackStack(){
        if(resumed) {
            mFragmentManager!!.popBackStack()
        }
    }

    /**
     * Forwards a menu selection to the fragment under currentFragmentTag; the cast throws when
     * there is none or it is not a BiometricFragment.
     */
    fun notifyMenuItemSelected(itemId: Int) {
        val fragment = mFragmentManager!!.findFragmentByTag(currentFragmentTag)
        (fragment as BiometricFragment).onMenuItemSelected(itemId)
    }

    override fun openScreen(fragmentClass: Class<*>, bundle: Bundle) {
        showFragment(fragmentClass, bundle)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mFragmentManager = supportFragmentManager
    }

    /**
     * The platform calls this two-argument onCreate only for activities declared to persist across
     * reboots. Only on that path is Crashlytics collection turned on.
     */
    override fun onCreate(savedInstanceState: Bundle?, persistentState: PersistableBundle?) {
        super.onCreate(savedInstanceState, persistentState)
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true)
        mFragmentManager = supportFragmentManager
    }

    override fun onPause() {
        super.onPause()

        AppUtils.hideKeyboard(this@AbstractActivity)
        resumed = false
    }

    override fun onResume() {
        super.onResume()
        resumed = true
    }

    override fun attachBaseContext(context: Context) {
        application = IFAPApplication.companion.instance
        super.attachBaseContext(context)
    }

    override fun onPageSelected(position: Int) {
    }

    override fun onToggle(position: Int, isChecked: Boolean) {
    }

    override fun onVisibleRefresh() {
    }

    /**
     * Shows a FingerprintSuccessDialog that cannot be cancelled by back press or outside touch,
     * under the same tag the auth dialog uses.
     */
    fun showInitFingerprintDialog() {
        val dialogFragment: DialogFragment = FingerprintSuccessDialog()
        dialogFragment.isCancelable = false
        dialogFragment.show(this.supportFragmentManager, "InitFingerprintDialog")
    }

    /**
     * The callback runs from the dialog's success hook, and the dialog cannot be cancelled by back
     * press or outside touch.
     */
    fun showFingerprintAuthDialog(callback: (() -> Unit)?) {
        dialog.isCancelable = false
        dialog.setOnSuccess { callback?.invoke() }
        dialog.show(
            this.supportFragmentManager,
            "InitFingerprintDialog")
    }

    /**
     * Does nothing unless a userId is stored; the check is against null only, so a userId this
     * method has already blanked still passes. It then deletes the keystore key named
     * secretKeyName and records whether to show the fingerprint dialog again, leaving that setting
     * as it is when null. Finally it blanks the stored userId and IV and resets the network
     * username and password from string resources.
     */
    open fun clearCredentials(showFingerprintDialog: Boolean?) {
        val sharedPreferences = IFAPApplication.companion.instance!!.getSharedPreferences("ConfigsSharedPrefs", Context.MODE_PRIVATE)

        if (SharedPrefsHelper.getString(sharedPreferences, PrefKeys.userId, null) != null) {
            val keyStore = KeyStore.getInstance("AndroidKeyStore")
            // An AndroidKeyStore instance must be loaded before any entry can be deleted.
            keyStore.load(null)

            keyStore.deleteEntry(IFAPApplication.companion.secretKeyName)

            if (showFingerprintDialog != null) {
                SharedPrefsHelper.putBoolean(sharedPreferences, PrefKeys.isShowFingerprintDialog, showFingerprintDialog)
            }
            SharedPrefsHelper.apply {
                putString(sharedPreferences, PrefKeys.userId, "")
                putString(sharedPreferences, PrefKeys.initializationVector, "")
                IFAPApplication.companion.usernameNetwork = AppUtils.getStringResource(PrefKeys.serverUsername)!!
                IFAPApplication.companion.passwordNetwork = AppUtils.getStringResource(PrefKeys.serverPassword)!!
            }
        }
    }
}
