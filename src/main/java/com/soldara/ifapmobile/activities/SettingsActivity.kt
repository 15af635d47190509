/*
 * Shows a settings list with a fingerprint-login switch and a logout entry, rebuilt from shared
 * preferences on every resume. onResume refills the list the adapter holds, and the adapter's
 * click and switch callbacks drive the actions. Turning the switch on runs a biometric prompt, and
 * the cipher it authenticates encrypts the stored username and password into preferences. Turning
 * it off, or logging out, calls clearCredentials. cryptographyManager, biometricPrompt and
 * promptInfo are set only in toggleFingerprint, so launchBiometricAuth must run after that setup.
 */
package com.soldara.ifapmobile.activities

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.util.Base64
import android.security.keystore.KeyPermanentlyInvalidatedException
import android.util.Log
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import com.bumptech.glide.Glide
import com.ifap.mobile.R
import com.soldara.ifapmobile.IFAPApplication
import com.soldara.ifapmobile.adapters.SettingsAdapter
import com.soldara.ifapmobile.j.CipherFactory
import com.soldara.ifapmobile.j.FingerprintCipher
import com.soldara.ifapmobile.l.SessionAction
import com.soldara.ifapmobile.l.SettingsItemType
import com.soldara.ifapmobile.models.SettingsItem
import com.soldara.ifapmobile.util.PrefKeys
import storage.prefs.shared.helper.SharedPrefsHelper
import kotlinx.android.synthetic.main.activity_settings.*

class SettingsActivity : AbstractActivity() {

    // The adapter keeps this exact list instance, so it is only mutated in place and never
    // reassigned.
    private val settingsItems: ArrayList<SettingsItem> = ArrayList()
    private val settingsAdapter = SettingsAdapter(settingsItems, this)
    private lateinit var cryptographyManager: FingerprintCipher
    private lateinit var biometricPrompt: BiometricPrompt
    private lateinit var promptInfo: BiometricPrompt.PromptInfo

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)

        Glide.with(this)
                .load(R.drawable.ic_logo_ifap_small)
                .into(ivToolbarLogo)

        setupToolbar()
        setupTitle()
        setupRecyclerView()
    }

    override fun onResume() {
        super.onResume()

        // Clearing before adding keeps a single copy of each row and lets the switch state follow
        // the preferences as they are now.
        settingsItems.clear()
        val itemsList = buildSettingsItems()
        settingsItems.addAll(itemsList)

        refreshAdapter()
    }

    private fun refreshAdapter() {
        // A ClassCastException from the refresh is logged instead of crashing the screen.
        try {
            settingsAdapter.notifyDataSetChanged()
        } catch (error: ClassCastException) {
            Log.d("Error", "Failed to set values", error)
        }
    }

    private fun setupRecyclerView() {
        recyclerViewSettings.isNestedScrollingEnabled = false
        recyclerViewSettings.overScrollMode = View.OVER_SCROLL_NEVER
        recyclerViewSettings.layoutManager = LinearLayoutManager(this)
        recyclerViewSettings.adapter = settingsAdapter

        settingsAdapter.onItemClickListener = { type ->
            when (type) {
                SessionAction.Logout -> {
                    clearCredentials(true)
                    val intent = Intent(this@SettingsActivity, LoginActivity::class.java)
                    // CLEAR_TASK with NEW_TASK empties the back stack, so Back from the login
                    // screen cannot return to these settings.
                    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                    startActivity(intent)
                    overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
                    finish()
                }
                else -> {
                }
            }
        }

        settingsAdapter.onSwitchChangeListener = { type ->
            when (type) {
                SessionAction.FingerPrint -> runOnUiThread { toggleFingerprint() }
                else -> {
                }
            }
        }

    }

    private fun toggleFingerprint() {
        // switchEnabled on the adapter holds the switch's new state, which decides whether this
        // call enables or disables fingerprint login.
        val item = settingsItems.firstOrNull { settingsItem -> settingsItem.selectableItemType == SessionAction.FingerPrint }
        val index = settingsItems.indexOf(item)
        if (settingsAdapter.switchEnabled) {
            cryptographyManager = CipherFactory.create()
            // The lambda is the callback that createBiometricPrompt is given; it receives the
            // CryptoObject and passes it to saveCredentials.
            biometricPrompt = createBiometricPrompt { cryptoObject -> saveCredentials(cryptoObject) }
            promptInfo = createPromptInfo()


            launchBiometricAuth()


        } else {
            clearCredentials(false)
        }
        // The row is replaced with a copy whose switch flag equals switchEnabled, so a later
        // rebind shows the state the user chose.
        settingsItems[index] = SettingsItem(item!!.text, item.icon, settingsAdapter.switchEnabled, item.isClickable, item.selectableItemType, item.settingsType)
        // post defers the notification until after the current event, so the row is not changed
        // while the RecyclerView is still handling the switch.
        recyclerViewSettings.post { settingsAdapter.notifyItemChanged(index) }
    }

    private fun launchBiometricAuth() {
        // If biometrics cannot authenticate, no prompt is shown.
        if (BiometricManager.from(applicationContext).canAuthenticate() == BiometricManager.BIOMETRIC_SUCCESS) {
            try {
                // The cipher is set up for encryption with the application's named key; the prompt
                // then authenticates it through the CryptoObject.
                val cipher = cryptographyManager.createEncryptCipher(IFAPApplication.companion.secretKeyName)
                biometricPrompt.authenticate(promptInfo, BiometricPrompt.CryptoObject(cipher))
            } catch (e: KeyPermanentlyInvalidatedException) {
                Toast.makeText(applicationContext, "Error", Toast.LENGTH_SHORT).show()
            }
        }
    }

    // Plaintext is "username|password". Ciphertext and IV are stored as separate NO_WRAP Base64
    // strings because decryption later needs both.
    private fun saveCredentials(result: BiometricPrompt.CryptoObject?) {
        val builder = StringBuilder()
        val sharedPreferences = IFAPApplication.companion.instance!!.getSharedPreferences("ConfigsSharedPrefs", Context.MODE_PRIVATE)
        builder.append(IFAPApplication.companion.username).append("|").append(IFAPApplication.companion.password)
        val encrypted = cryptographyManager.encrypt(builder.toString(), result?.cipher!!)
        SharedPrefsHelper.putString(sharedPreferences, PrefKeys.userId, Base64.encodeToString(encrypted.ciphertext, Base64.NO_WRAP))
        SharedPrefsHelper.putString(sharedPreferences, PrefKeys.initializationVector, Base64.encodeToString(encrypted.initializationVector, Base64.NO_WRAP))
        // Setting this flag to false and storing userId are the two conditions buildSettingsItems
        // checks before showing the switch on.
        SharedPrefsHelper.putBoolean(sharedPreferences, PrefKeys.isShowFingerprintDialog, false)
    }

    private fun buildSettingsItems(): ArrayList<SettingsItem> {
        val itemsList = ArrayList<SettingsItem>()
        val biometricItem = SettingsItem(
                baseContext.getString(R.string.settings_fingerprint_text),
                null,
                false,
                false,
                SessionAction.FingerPrint,
                SettingsItemType.SwitchItem
        )
        val sharedPreferences = IFAPApplication.companion.instance!!.getSharedPreferences("ConfigsSharedPrefs", Context.MODE_PRIVATE)
        // An absent key reads as true, so a fresh install shows the switch off.
        val fingerprintShowDialog = SharedPrefsHelper.getBoolean(sharedPreferences, PrefKeys.isShowFingerprintDialog, true)

        // The switch starts on only when the dialog was dismissed and credentials are stored
        if (fingerprintShowDialog || SharedPrefsHelper.getString(sharedPreferences, PrefKeys.userId, null) == null) {
            itemsList.add(biometricItem)
        } else {
            itemsList.add(SettingsItem(
                    baseContext.getString(R.string.settings_fingerprint_text),
                    null,
                    true,
                    false,
                    SessionAction.FingerPrint,
                    SettingsItemType.SwitchItem
            ))
        }
        // The separator row carries no text, icon or action, only its type.
        itemsList.add(SettingsItem(null, null, false, false, null, SettingsItemType.Separator))
        // Only logout is clickable; the fingerprint row reacts through its switch instead.
        itemsList.add(SettingsItem(
                baseContext.getString(R.string.settings_logout_text),
                baseContext.getDrawable(R.drawable.ic_logout_red),
                false,
                true,
                SessionAction.Logout,
                SettingsItemType.SelectableItem
        )
        )

        return itemsList
    }

    private fun setupToolbar() {
        val backButton = ContextCompat.getDrawable(this, R.drawable.ic_back_toolbar)
        findViewById<Toolbar>(R.id.settings_toolbar)!!.apply {
            navigationIcon = backButton
            // The toolbar's own title stays blank because setupTitle writes the visible title into
            // a separate view.
            title = ""
            setTitleTextColor(Color.WHITE)
            setSupportActionBar(this)
        }
    }

    private fun setupTitle() {
        // The title view is looked up inside the titleBar container rather than directly on the
        // activity.
        val titleText = getString(R.string.settings_activity_title)
        (findViewById<View>(R.id.titleBar).findViewById<View>(R.id.activityTitleView) as TextView).text = titleText
    }

}
