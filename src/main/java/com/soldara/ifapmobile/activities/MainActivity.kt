/*
 * Hosts the app's fragment screens under one toolbar, and can offer to store the user's username
 * and password encrypted behind a biometric check. onCreate sets up the toolbar; when biometrics
 * are available, a username extra is present and a stored flag allows it, it builds the cipher
 * helper, prompt and prompt info, then starts authentication. A successful prompt passes its
 * CryptoObject to saveEncryptedCredentials, which stores the ciphertext and IV in shared
 * preferences and clears the flag. Back-stack changes and refresh calls read the visible
 * BiometricFragment and restyle the toolbar, layout and menu from its fields. Permission requests
 * are keyed by page position, and their results go back to that fragment.
 */
package com.soldara.ifapmobile.activities

import android.content.Context
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.util.Base64
import android.security.keystore.KeyPermanentlyInvalidatedException
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentManager
import com.bumptech.glide.Glide
import com.ifap.mobile.R
import com.soldara.ifapmobile.IFAPApplication
import com.soldara.ifapmobile.ViewIds
import com.soldara.ifapmobile.j.EncryptedData
import com.soldara.ifapmobile.j.CipherFactory
import com.soldara.ifapmobile.j.FingerprintCipher
import com.soldara.ifapmobile.fragments.BiometricFragment
import com.soldara.ifapmobile.fragments.DashboardFragment
import com.soldara.ifapmobile.util.PermissionHelper
import com.soldara.ifapmobile.util.PrefKeys
import com.soldara.ifapmobile.views.CustomFontTextView
import storage.prefs.shared.helper.SharedPrefsHelper

class MainActivity : AbstractActivity(),
    FragmentManager.OnBackStackChangedListener {
    /**
     * Null when the layout has no toolbar view, but updateToolbar dereferences it with !!, so a
     * BiometricFragment screen needs one.
     */
    private var toolbar: Toolbar? = null
    /**
     * Set in onCreate and cleared by the first onResume, so the dashboard is added once per
     * activity instance, not on every resume.
     */
    private var showWelcome = false
    /**
     * These lateinit fields are assigned only inside the fingerprint dialog callback in onCreate;
     * authenticateWithBiometrics and saveEncryptedCredentials throw if they run before that.
     */
    private lateinit var biometricPrompt: BiometricPrompt
    private lateinit var promptInfo: BiometricPrompt.PromptInfo

    private lateinit var cryptographyManager: FingerprintCipher

    /**
     * Stays null until onCreateOptionsMenu, so menu updates before then do nothing.
     */
    private var optionsMenu: Menu? = null
    private var welcomeMessage: String = ""
    /**
     * Binds the prompt to an encrypting cipher for the app's key name, so success returns a
     * CryptoObject that can encrypt; any canAuthenticate result other than success does nothing.
     * If the key was permanently invalidated, a short error toast is shown and no prompt appears.
     */
    private fun authenticateWithBiometrics() {
        when (BiometricManager.from(applicationContext).canAuthenticate()) {
            BiometricManager.BIOMETRIC_SUCCESS ->
                try {
                    val cipher = cryptographyManager.createEncryptCipher(IFAPApplication.companion.secretKeyName)
                    biometricPrompt.authenticate(promptInfo,
                        BiometricPrompt.CryptoObject(cipher))
                } catch (e: KeyPermanentlyInvalidatedException) {
                    Toast.makeText(applicationContext,
                        "Error",
                        Toast.LENGTH_SHORT).show()
                }
        }
    }

    /**
     * Makes the menu show exactly the given ids: every item is hidden, then each listed id is
     * shown again; a null list leaves all items hidden. Each id must exist in the menu, as
     * findItem's result is used without a null check.
     */
    private fun updateMenuItems(itemsIds: ArrayList<Int>?) {
        optionsMenu?.let { menu ->
            for (i in 0 until menu.size()) {
                menu.getItem(i).isVisible = false
            }
            itemsIds?.let { ids ->
                for (id in ids) {
                    menu.findItem(id).isVisible = true
                }
            }
        }
    }

    /**
     * The CryptoObject and its cipher must be non-null, or the !! throws.
     */
    private fun saveEncryptedCredentials(BiometricAuthenticationResult: BiometricPrompt.CryptoObject?) {
        val sharedPreferences = IFAPApplication.companion.instance!!
            .getSharedPreferences("ConfigsSharedPrefs", Context.MODE_PRIVATE)

        // Both values are joined with a bar and encrypted as one string, e.g. "user" and "pass"
        // become "user|pass".
        val dataToEncrypt = "${IFAPApplication.companion.username}|${IFAPApplication.companion.password}"

        val encryptedData: EncryptedData = cryptographyManager.encrypt(
            dataToEncrypt,
            BiometricAuthenticationResult?.cipher!!
        )

        // Ciphertext and IV are stored as Base64 without line breaks; decrypting later needs both.
        SharedPrefsHelper.putString(
            sharedPreferences,
            PrefKeys.userId,
            Base64.encodeToString(encryptedData.ciphertext, Base64.NO_WRAP)
        )
        SharedPrefsHelper.putString(
            sharedPreferences,
            PrefKeys.initializationVector,
            Base64.encodeToString(encryptedData.initializationVector, Base64.NO_WRAP)
        )
        // Clearing the flag stops onCreate from offering the fingerprint dialog on later launches.
        SharedPrefsHelper.putBoolean(sharedPreferences, PrefKeys.isShowFingerprintDialog, false)

        showInitFingerprintDialog()
        dismissFingerprintDialog()
    }

    private fun showCustomToast(layout: View) {
        val toast = Toast(baseContext)
        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0)
        toast.duration = Toast.LENGTH_LONG
        toast.view = layout
        toast.show()
    }

    /**
     * Reads the fragment under currentFragmentTag; if it is not a BiometricFragment, nothing
     * changes.
     */
    private fun updateToolbar() {
        val tag = mFragmentManager!!.findFragmentByTag(currentFragmentTag)
        val layout: ConstraintLayout
        val constraints: ConstraintSet
        if (tag is BiometricFragment) {
            val fragment = mFragmentManager!!.findFragmentByTag(currentFragmentTag)
            val f = fragment as BiometricFragment
            toolbar!!.visibility =
                if (f.isPasswordUsed) View.VISIBLE else View.GONE
            val actionBar = supportActionBar
            if (f.isPasswordUsed && actionBar != null) {
                actionBar.setDisplayShowTitleEnabled(f.locationChecked)
                actionBar.setDisplayShowHomeEnabled(f.locationChecked)
                // A positive attemptCount is passed as an icon resource id; zero or less removes
                // the icon.
                if (f.attemptCount > 0) {
                    actionBar.setIcon(f.attemptCount)
                } else {
                    actionBar.setIcon(null)
                }
            }
            val ivLogo = findViewById<ImageView>(ViewIds.logo)
            ivLogo.visibility =
                if (f.isFallbackEnabled) View.VISIBLE else View.GONE
            // Runs even when isPasswordUsed is false, so a support action bar must already be set
            // or the !! throws.
            actionBar!!.setDisplayHomeAsUpEnabled(f.isFallbackEnabled)
            actionBar.setDisplayShowHomeEnabled(f.isFallbackEnabled)
            // A positive errorCount is used as a string resource id for the title; otherwise the
            // fragment's pin text is shown.
            if (f.errorCount > 0) {
                toolbar!!.title = this.resources.getText(f.errorCount)
            } else {
                toolbar!!.title = f.pin
            }
            constraints = ConstraintSet()
            layout = findViewById<View>(ViewIds.rootLayout) as ConstraintLayout
            constraints.clone(layout)
            // A status below 255 is used as the toolbar background alpha, and the content is
            // pinned to the root's top so it sits under a see-through white toolbar, e.g. 128
            // gives about half-opaque white. At 255 the content starts below the toolbar instead.
            if (f.status < 255) {
                constraints.clear(R.id.fragment_content, ConstraintSet.TOP)
                constraints.connect(R.id.fragment_content,
                    ConstraintSet.TOP,
                    layout.id,
                    ConstraintSet.TOP,
                    0)
                toolbar!!.setBackgroundColor(Color.WHITE)
                toolbar!!.background.alpha = f.status
            } else {
                constraints.connect(R.id.fragment_content,
                    ConstraintSet.TOP,
                    R.id.toolbar,
                    ConstraintSet.BOTTOM,
                    0)
                // The color is set only on API 23 and up; on lower levels the background is left
                // unchanged.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        toolbar!!.setBackgroundColor(this.getColor(R.color.colorPrimary))
                    }
                }
            }
            // The connections above take effect only once the set is applied to the layout.
            constraints.applyTo(layout)
            updateMenuItems(f.pendingCodes)
        }
    }

    /**
     * If the permission for this position is already held, the fragment is told at once with true;
     * otherwise the answer comes later through onRequestPermissionsResult.
     */
    override fun onPageSelected(position: Int) {
        if (PermissionHelper.companion.hasPermission(this, position)) {
            notifyFragmentPermission(position, true)
        } else {
            PermissionHelper.companion.checkAndRequestPermission(this, position)
        }
    }

    /**
     * An id not in the menu, or a call before the menu exists, is ignored.
     */
    override fun onToggle(itemId: Int, activated: Boolean) {
        optionsMenu?.let { menu ->
            menu.findItem(itemId)?.let { menuItem ->
                menuItem.isEnabled = activated
            }
        }
    }

    override fun onVisibleRefresh() {
        updateToolbar()
    }

    override fun onBackStackChanged() {
        // The tag is refreshed first so updateToolbar styles the fragment that is now on top.
        currentFragmentTag = findVisibleFragmentTag()
        updateToolbar()
    }

    override fun onBackPressed() {
        // When the current fragment is not active, the back press is ignored and the superclass is
        // never called.
        if (isCurrentFragmentActive()) {
            popBackStack()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // Registering here is what makes onBackStackChanged run.
        mFragmentManager!!.addOnBackStackChangedListener(this)
        Glide.with(this)
            .load(R.drawable.ic_logo_ifap_small)
            .into(findViewById<ImageView>(ViewIds.logo))
        val drawable = ContextCompat.getDrawable(this, R.drawable.ic_back_toolbar)
        val toolbar: Toolbar? = findViewById(ViewIds.toolbar)
        if (toolbar != null) {
            this.toolbar = toolbar
            toolbar.navigationIcon = drawable
            toolbar.setTitleTextColor(Color.WHITE)
            setSupportActionBar(this.toolbar)
        }
        showWelcome = true
        val stringExtra = intent.getStringExtra(getString(R.string.EXTRA_WELCOME_MESSAGE))
        welcomeMessage = stringExtra ?: ""

        val username = intent.getStringExtra(getString(R.string.username))

        // All of these must hold before the fingerprint dialog is offered: API 23 or higher,
        // usable biometrics, a username extra, and the stored flag set to true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (BiometricManager.from(applicationContext)
                    .canAuthenticate() == BiometricManager.BIOMETRIC_SUCCESS) {

                val sharedPreferences = IFAPApplication.companion.instance!!
                    .getSharedPreferences("ConfigsSharedPrefs",
                        Context.MODE_PRIVATE)


                if (username != null) {
                    val isShowFingerprint = SharedPrefsHelper.getBoolean(sharedPreferences,
                        PrefKeys.isShowFingerprintDialog,
                        false)

                    if (isShowFingerprint) {

                        // The cipher helper, prompt and prompt info must be created in this order
                        // before authentication starts.
                        showFingerprintAuthDialog {
                            cryptographyManager = CipherFactory.create()
                            biometricPrompt = createBiometricPrompt { result ->
                                saveEncryptedCredentials(result)
                            }

                            promptInfo = createPromptInfo()
                            authenticateWithBiometrics()


                        }


                    }

                }


            }

        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.gallery, menu)
        // Kept so later toolbar and toggle calls can change item visibility and enabled state.
        optionsMenu = menu
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Only these ids are forwarded to fragments; the superclass still handles every item and
        // its result is returned.
        val id = item.itemId
        if (id == android.R.id.home
            || id == R.id.action_filter_images
            || id == R.id.action_select
            || id == R.id.clean_selection
            || id == R.id.select_all
            || id == R.id.delete_selected_old) {
            notifyMenuItemSelected(item.itemId)
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        granted: IntArray
    ) {
        // 0 is PERMISSION_GRANTED. The request code is the page position the permission was asked
        // for (onPageSelected); allow is false when any entry was denied.
        val position = requestCode
        var allow = true
        // For example, results [0, -1] give allow false; an empty array leaves allow true.
        for (index in granted.indices) {
            if (granted[index] == 0) {
                if (active) {
                    active = false
                }
            } else {
                if (active) {
                    active = false
                }
                allow = false
            }
        }
        notifyFragmentPermission(position, allow)
    }

    override fun onResume() {
        super.onResume()
        // Shows the dashboard with the welcome message from the launching intent.
        if (showWelcome) {
            val args = Bundle()
            args.putString(getString(R.string.EXTRA_WELCOME_MESSAGE), welcomeMessage)
            showFragment(DashboardFragment::class.java, args)
            showWelcome = false
        }
    }

    /**
     * The toast is posted with runOnUiThread, so callers may be on another thread.
     */
    override fun showMessage(message: String) {
        val inflater = layoutInflater
        val layout = inflater.inflate(R.layout.toast,
            findViewById<View>(ViewIds.toastContainer) as LinearLayout?)
        val labelTV =
            layout!!.findViewById<CustomFontTextView>(ViewIds.toastText)
        labelTV.text = message
        runOnUiThread { showCustomToast(layout) }
    }

    /**
     * Called by onPageSelected and onRequestPermissionsResult with the page position and the
     * outcome.
     */
    fun notifyFragmentPermission(position: Int, allow: Boolean) {
        // The current fragment must be an BiometricFragment, or the cast throws.
        val fragment =
            mFragmentManager!!.findFragmentByTag(currentFragmentTag) as BiometricFragment
        fragment.onActionResult(position, allow)
    }

    companion object
}
