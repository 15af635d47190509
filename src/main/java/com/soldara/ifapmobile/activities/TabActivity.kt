/*
 * Hosts the main tab screen: a ViewPager fed by TabsPagerAdapter with the fragments and titles
 * from MainTabConfig, linked to a TabLayout whose icon tints mark the selected tab. On creation,
 * if biometrics are usable and the intent carries a username, it may offer fingerprint login.
 * Success in the auth dialog leads to a BiometricPrompt bound to an encrypt cipher, and a
 * successful scan stores the credentials encrypted in shared preferences. Selecting the map or
 * exploration tab asks that fragment for location permission, and the permission result is passed
 * back to it. Back first closes the gallery filter view if it is open.
 */
package com.soldara.ifapmobile.activities

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.util.Base64
import android.security.keystore.KeyPermanentlyInvalidatedException
import android.view.View
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.viewpager.widget.ViewPager
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.tabs.TabLayout
import com.ifap.mobile.R
import com.soldara.ifapmobile.IFAPApplication
import com.soldara.ifapmobile.adapters.TabsPagerAdapter
import com.soldara.ifapmobile.j.CipherFactory
import com.soldara.ifapmobile.j.FingerprintCipher
import com.soldara.ifapmobile.fragments.ExplorationsFragment
import com.soldara.ifapmobile.fragments.GeometryMapFragment
import com.soldara.ifapmobile.util.AppUtils
import com.soldara.ifapmobile.util.PrefKeys
import storage.prefs.shared.helper.SharedPrefsHelper

class TabActivity : AbstractActivity() {

    /**
     * The same list is given to the adapter, so entries 2 and 3 are the live fragment instances
     * that tab selection casts and calls.
     */
    private val tabFragments = MainTabConfig.getTabFragments()
    lateinit var viewPager: ViewPager
    lateinit var tabLayout: TabLayout
    var mapsFragment : GeometryMapFragment? = null
    /**
     * Permission results are applied to the fragments only for this request code; any other code
     * goes to the superclass.
     */
    private val permissionRequestCode : Int = 1
    var explorationsFragment: ExplorationsFragment? = null
    private lateinit var biometricPrompt: BiometricPrompt
    private lateinit var promptInfo: BiometricPrompt.PromptInfo
    private lateinit var cryptographyManager: FingerprintCipher

    /**
     * Holds the most recently created TabActivity, set in onCreate.
     */
    object ActivityHolder {
        var activity: TabActivity? = null
    }

    /**
     * While the filter view is visible, back restores the gallery views (tabs, loaded gallery,
     * toolbar, camera button) and hides the filter, consuming the press; otherwise the default
     * back handling runs.
     */
    override fun onBackPressed() {
        val filterView = this.findViewById<ConstraintLayout>(R.id.filter_view)
        if (filterView != null && filterView.visibility == View.VISIBLE) {
            val loadedGallery: ConstraintLayout = findViewById(R.id.loaded_gallery)
            val button: FloatingActionButton = findViewById(R.id.take_picture_button)
            val tabLayout: TabLayout = findViewById(R.id.tab_layout)
            val toolbar: Toolbar = findViewById(R.id.gallery_toolbar)
            tabLayout.visibility = ConstraintLayout.VISIBLE
            filterView.visibility = ConstraintLayout.GONE
            loadedGallery.visibility = ConstraintLayout.VISIBLE
            toolbar.visibility = ConstraintLayout.VISIBLE
            button.show()
        } else {
            super.onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tab)
        ActivityHolder.activity = this@TabActivity

        // The extra's key is itself a string resource; a null username means no fingerprint login
        // is offered.
        val username: String? = intent.getStringExtra(getString(R.string.username))

        // The offer needs API 23 or later, usable biometrics and isShowFingerprintDialog, which
        // counts as true when unset. Inside the dialog's success callback, the cipher manager,
        // prompt and prompt info are created before showBiometricPrompt, because it reads those
        // lateinit fields.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (BiometricManager.from(this.applicationContext).canAuthenticate() == BiometricManager.BIOMETRIC_SUCCESS) {
                val sharedPreferences = IFAPApplication.companion.instance!!.getSharedPreferences("ConfigsSharedPrefs", Context.MODE_PRIVATE)
                if (username != null && SharedPrefsHelper.getBoolean(sharedPreferences,PrefKeys.isShowFingerprintDialog, true)) {
                    showFingerprintAuthDialog {
                        cryptographyManager = CipherFactory.create()
                        this.biometricPrompt = createBiometricPrompt { storeCredentials(it) }
                        this.promptInfo = createPromptInfo()
                        showBiometricPrompt()
                    }
                }
            }
        }

        tabLayout = findViewById(R.id.tab_layout)
        viewPager = findViewById(R.id.view_pager)
        tabLayout.setupWithViewPager(viewPager)
        // setupWithViewPager makes the TabLayout build its tabs from the adapter once it is set.
        // The getTabAt(0..4) calls below need at least five pages, or !! throws.
        viewPager.adapter = TabsPagerAdapter(this, supportFragmentManager, MainTabConfig.getTabTitles(), tabFragments)
        viewPager.currentItem = 0
        tabLayout.tabGravity = TabLayout.GRAVITY_FILL

        tabLayout.getTabAt(0)!!.setIcon(R.drawable.ic_dashboard_tab) // dashboard
        tabLayout.getTabAt(1)!!.setIcon(R.drawable.ic_gallery_tab) // gallery
        tabLayout.getTabAt(2)!!.setIcon(R.drawable.ic_gps_tab) // gps
        tabLayout.getTabAt(3)!!.setIcon(R.drawable.ic_polygons_tab) // polygons
        tabLayout.getTabAt(4)!!.setIcon(R.drawable.ic_menu_tab) // menu

        // Current tab icon
        val currentTabDrawable = tabLayout.getTabAt(viewPager.currentItem)!!.icon
        currentTabDrawable?.setTint(resources.getColor(R.color.tab_selected))

        // Keeps the selected tab in step with swipes; its tab selection also fires onTabSelected
        // below.
        viewPager.addOnPageChangeListener(TabLayout.TabLayoutOnPageChangeListener(tabLayout))
        viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

            override fun onPageSelected(position: Int) {}

            override fun onPageScrollStateChanged(state: Int) {}
        })

        tabLayout.addOnTabSelectedListener(
            object : TabLayout.OnTabSelectedListener {
                override fun onTabReselected(tab: TabLayout.Tab) {
                    // change tabs colors
                    tab.icon?.setTint(resources.getColor(R.color.tab_selected))
                }

                override fun onTabUnselected(tab: TabLayout.Tab) {
                    // change unfocused tabs colors
                    tab.icon?.setTint(resources.getColor(R.color.tab_not_selected))
                }

                override fun onTabSelected(tab: TabLayout.Tab) {
                    viewPager.currentItem = tab.position // go to tab of view pager
                    // change selected tabs colors
                    tab.icon?.setTint(resources.getColor(R.color.tab_selected))
                    // Indices follow the tab order above: index 2 must be a GeometryMapFragment and 3 an
                    // ExplorationsFragment, or the casts throw.
                    when (tab.position) {
                        1 -> {
                            AppUtils.showLowMemoryDialog(this@TabActivity, this@TabActivity.layoutInflater)
                        }

                        2 -> {
                            // map tab - require location permissions
                            mapsFragment = tabFragments[2] as GeometryMapFragment
                            mapsFragment!!.requestLocationPermission()
                            mapsFragment!!.startLocationUpdates()
                        }

                        3 -> {
                            explorationsFragment = tabFragments[3] as ExplorationsFragment
                            explorationsFragment!!.requestLocationPermission()
                        }
                    }
                }
            },
        )
    }

    /**
     * Only the first result is checked. A grant marks both fragments as having location
     * permission, but each is null until its tab has been selected.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if(requestCode == permissionRequestCode) {
            if(grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                this.mapsFragment?.locationPermissionGranted = true
                this.explorationsFragment?.setLocationPermissionGranted(true)
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    /**
     * Changing the page makes the page listener select the matching tab, so onTabSelected and its
     * permission requests run as if the tab were tapped.
     */
    fun selectTab(index: Int){
        viewPager.currentItem = index
    }

    /**
     * Biometric availability is checked again here. The encrypt cipher for secretKeyName goes to
     * the prompt in a CryptoObject, so a success hands the unlocked cipher to storeCredentials. A
     * key permanently invalidated, for example by a new biometric enrolment, only raises a toast.
     */
    private fun showBiometricPrompt() {
        if (BiometricManager.from(applicationContext).canAuthenticate() == BiometricManager.BIOMETRIC_SUCCESS) {
            try {
                val cipher = cryptographyManager.createEncryptCipher(IFAPApplication.companion.secretKeyName)
                biometricPrompt.authenticate(promptInfo, BiometricPrompt.CryptoObject(cipher))
            } catch (e: KeyPermanentlyInvalidatedException) {
                Toast.makeText(applicationContext, "Error", Toast.LENGTH_SHORT)
                    .show()
            }
        }
    }

    /**
     * Joins username and password with a bar, so "user" and "pass" become "user|pass", then
     * encrypts that with the cipher from the prompt. The ciphertext and IV are stored as unwrapped
     * Base64; the IV is kept because decryption needs it. It then turns off the fingerprint offer,
     * marks biometrics as active, shows the success dialog and dismisses the auth dialog.
     */
    private fun storeCredentials(it: BiometricPrompt.CryptoObject?) {
        val sharedPreferences = IFAPApplication.companion.instance!!.getSharedPreferences("ConfigsSharedPrefs", Context.MODE_PRIVATE)
        val userToEncrypt = IFAPApplication.companion.username + "|" + IFAPApplication.companion.password
        val encryptedResult = cryptographyManager.encrypt(userToEncrypt, it?.cipher!!)

        SharedPrefsHelper.apply {
            putString(sharedPreferences, PrefKeys.userId, Base64.encodeToString(encryptedResult.ciphertext, Base64.NO_WRAP))
            putString(sharedPreferences, PrefKeys.initializationVector, Base64.encodeToString(encryptedResult.initializationVector, Base64.NO_WRAP))
            putBoolean(sharedPreferences, PrefKeys.isShowFingerprintDialog, false)
            putBoolean(sharedPreferences, PrefKeys.isBiometricActivated, true)
        }

        this.showInitFingerprintDialog()
        this.dismissFingerprintDialog()
    }
}
