/*
 * Hosts the gallery screen and keeps the toolbar, logo, layout constraints and options menu
 * matched to the current fragment. onResume shows GalleryFragment each time it runs. When the back
 * stack changes or a refresh is requested, updateForFragment restyles the screen from the current
 * fragment's state, but only if that fragment is a BiometricFragment. Menu selections and back
 * presses are forwarded through notifyMenuItemSelected, and permission outcomes go to the current
 * fragment through notifyFragmentPermission.
 */
package com.soldara.ifapmobile.activities

import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentManager
import com.bumptech.glide.Glide
import com.ifap.mobile.R
import com.soldara.ifapmobile.ViewIds
import com.soldara.ifapmobile.fragments.BiometricFragment
import com.soldara.ifapmobile.fragments.GalleryFragment
import com.soldara.ifapmobile.util.AppUtils
import com.soldara.ifapmobile.util.PermissionHelper
import com.soldara.ifapmobile.views.CustomFontTextView

class GalleryActivity : AbstractActivity(), FragmentManager.OnBackStackChangedListener {

    /**
     * Set in onCreate only when the layout contains the main toolbar; updateForFragment
     * dereferences it with !!.
     */
    private var toolbar: Toolbar? = null
    /**
     * Null until onCreateOptionsMenu runs; the methods that change items check it with ?.let and
     * skip the work while it is null.
     */
    private var menu: Menu? = null

    /**
     * Hides every item, then shows only the ids in codes, so null codes leave the whole menu
     * hidden. Example: codes [select_all] leaves just that item visible.
     */
    private fun updateMenuItems(codes: ArrayList<Int>?) {
        menu?.let { menu ->
            for (i in 0 until menu.size()) {
                menu.getItem(i).isVisible = false
            }
            codes?.forEach { code -> menu.findItem(code).isVisible = true }
        }
    }

    /**
     * Syncs the toolbar, logo, layout constraints and menu to the fragment under the current tag.
     * Does nothing when that fragment is not an BiometricFragment.
     */
    private fun updateForFragment() {
        if (mFragmentManager!!.findFragmentByTag(currentFragmentTag) is BiometricFragment) {
            val fragment: BiometricFragment =
                mFragmentManager!!.findFragmentByTag(currentFragmentTag) as BiometricFragment
            // The title and home settings only apply when isPasswordUsed is true. The up and home
            // settings further down apply in every case, so actionBar must be non-null there.
            toolbar!!.visibility = if (fragment.isPasswordUsed) View.VISIBLE else View.GONE
            val actionBar = supportActionBar
            if (fragment.isPasswordUsed) {
                actionBar?.let {
                    it.setDisplayShowTitleEnabled(fragment.locationChecked)
                    it.setDisplayShowHomeEnabled(fragment.locationChecked)
                    if (fragment.attemptCount > 0) {
                        it.setHomeAsUpIndicator(fragment.attemptCount)
                    } else it.setHomeAsUpIndicator(null)
                }
            }
            val fallbackEnabled = findViewById<ImageView>(ViewIds.logoImageView)
            fallbackEnabled.visibility = if (fragment.isFallbackEnabled) View.VISIBLE else View.GONE
            actionBar!!.setDisplayHomeAsUpEnabled(fragment.isFallbackEnabled)
            actionBar.setDisplayShowHomeEnabled(fragment.isFallbackEnabled)
            // status is used as the toolbar background alpha, in the range 0–255.
            toolbar!!.background.alpha = fragment.status
            val errorResId = fragment.errorCount
            // A positive errorCount is read as a string resource id, and it takes precedence over
            // pin as the title.
            if (errorResId > 0) {
                toolbar!!.setTitle(resources.getText(errorResId))
            } else {
                toolbar!!.title = fragment.pin
            }
            val constraintSet = ConstraintSet()
            val constraintLayout =
                findViewById<ConstraintLayout>(ViewIds.mainLayout)
            constraintSet.clone(constraintLayout)
            // Below full opacity, the content is pinned to the parent top so it shows under the
            // translucent white toolbar. At 255 it sits below the toolbar, which then gets the
            // primary colour. Example: status 128 gives a half-transparent white bar over the
            // content.
            if (fragment.status < 255) {
                constraintSet.clear(R.id.fragment_content, ConstraintSet.TOP)
                constraintSet.connect(
                    R.id.fragment_content,
                    ConstraintSet.TOP,
                    constraintLayout.id,
                    ConstraintSet.TOP,
                    0
                )
                toolbar!!.setBackgroundColor(Color.WHITE)
                toolbar!!.background.alpha = fragment.status
            } else {
                constraintSet.connect(
                    R.id.fragment_content,
                    ConstraintSet.TOP,
                    R.id.toolbar,
                    ConstraintSet.BOTTOM,
                    0
                )
                // Context.getColor(int) needs API 23, so on older versions the toolbar keeps its
                // previous background.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        toolbar!!.setBackgroundColor(getColor(R.color.colorPrimary))
                    }
                }
            }
            // The cloned and edited constraints take effect only when they are applied back to the
            // layout here.
            constraintSet.applyTo(constraintLayout)
            updateMenuItems(fragment.pendingCodes)
        }
    }

    /**
     * If the permission for code is already held, the fragment is told it is granted straight
     * away. Otherwise PermissionHelper starts a request, and onRequestPermissionsResult later
     * reports the outcome to the fragment.
     */
    override fun onPageSelected(code: Int) {
        if (PermissionHelper.companion.hasPermission(this, code)) {
            notifyFragmentPermission(code, true)
        } else {
            PermissionHelper.companion.checkAndRequestPermission(this, code)
        }
    }

    /**
     * Requires the fragment under currentFragmentTag to be a BiometricFragment; any other
     * fragment, or none at all, makes the cast throw.
     */
    fun notifyFragmentPermission(requestCode: Int, granted: Boolean) {
        val fragment = mFragmentManager!!.findFragmentByTag(currentFragmentTag)
        (fragment as BiometricFragment).onActionResult(requestCode, granted)
    }

    /**
     * Enables or disables only an item that exists in the inflated menu; unknown ids and a menu
     * not yet created are ignored.
     */
    override fun onToggle(optionId: Int, enabled: Boolean) {
        menu?.let {
            if (it.findItem(optionId) != null) {
                it.findItem(optionId).isEnabled = enabled
            }
        }
    }

    override fun onVisibleRefresh() {
        updateForFragment()
    }

    override fun onBackStackChanged() {
        // The tag is refreshed first so that updateForFragment reads the fragment found by
        // findVisibleFragmentTag.
        currentFragmentTag = findVisibleFragmentTag()
        updateForFragment()
        // The signed-in gallery goes back by popping itself (its session reset): with nothing
        // left to show, the screen closes rather than stay empty.
        if (mFragmentManager!!.backStackEntryCount == 0) finish()
    }

    /**
     * Back is routed the same way as the toolbar home item, and the super method is not called.
     * The activity therefore does not close here; an empty back stack in onBackStackChanged
     * finishes it.
     */
    override fun onBackPressed() {
        notifyMenuItemSelected(android.R.id.home)

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // Glide loads the small logo into the view that updateForFragment later shows or hides.
        Glide.with(this).load(R.drawable.ic_logo_ifap_small)
            .into(findViewById<ImageView>(ViewIds.logoImageView))

        val fragmentManager: FragmentManager = mFragmentManager!!
        // Back-stack changes from this point on call onBackStackChanged on this activity.
        fragmentManager.addOnBackStackChangedListener(this)

        val upArrow: Drawable? = ContextCompat.getDrawable(
            this,
            R.drawable.ic_back_toolbar
        )

        val toolbarContainer = findViewById<Toolbar>(ViewIds.mainToolbar)
        // When the layout lacks this toolbar, toolbar stays null and no support action bar is
        // installed.
        if (toolbarContainer != null) {
            toolbar = toolbarContainer
            toolbarContainer.navigationIcon = upArrow
            toolbarContainer.setTitleTextColor(Color.WHITE)
            setSupportActionBar(toolbarContainer)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.gallery, menu)
        this.menu = menu
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * These ids are passed to notifyMenuItemSelected, and the super call still runs for them, so
     * its result is what is returned.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home,
            R.id.action_filter_images, R.id.action_select, R.id.clean_selection, R.id.delete_selected_old,
            R.id.select_all -> {
                notifyMenuItemSelected(item.itemId)
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        // Starts as granted, and any denied entry turns it false and records that entry's index.
        // Example: results [granted, denied] pass 1 and false; all granted pass 1 and true. When
        // any results arrive, active ends up false.
        var allPermissionsGranted = true
        var failingPermissionRequestCode = 1
        for (i in grantResults.indices) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                if (active) {
                    active = false
                }
                failingPermissionRequestCode = i
                allPermissionsGranted = false
            } else {
                if (active) {
                    active = false
                }
            }
        }
        notifyFragmentPermission(failingPermissionRequestCode, allPermissionsGranted)
    }

    override fun onResume() {
        super.onResume()

        // The login-enable flag is sent as false in the fragment's extras.
        val extras = Bundle().apply {
            putBoolean(AppUtils.getLoginEnableKey(), false)
        }

        // The gallery fragment is shown again on every resume.
        showFragment(GalleryFragment::class.java, extras)
    }

    /**
     * The custom toast layout is inflated and its text filled, then showing the toast is posted to
     * the UI thread.
     */
    override fun showMessage(message: String) {
        val layout = layoutInflater.inflate(
            R.layout.toast,
            findViewById<LinearLayout>(ViewIds.toastContainer)
        )
        layout.findViewById<CustomFontTextView>(
            ViewIds.toastText
        ).text = message
        runOnUiThread { showToast(this, layout) }
    }

    companion object {
        /**
         * Shows a long toast centred vertically with the inflated custom view, using the
         * activity's baseContext.
         */
        private fun showToast(galleryActivity: GalleryActivity, layout: View) {
            val toast = Toast(galleryActivity.baseContext)
            toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0)
            toast.duration = Toast.LENGTH_LONG
            toast.view = layout
            toast.show()
        }
    }
}
