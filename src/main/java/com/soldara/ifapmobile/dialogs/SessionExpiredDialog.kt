/*
 * Shows a modal alert saying the session expired; its OK button starts LoginActivity with a fade
 * transition.
 */
package com.soldara.ifapmobile.dialogs

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import androidx.appcompat.app.AlertDialog
import com.ifap.mobile.R
import com.soldara.ifapmobile.activities.LoginActivity

class SessionExpiredDialog(context: Context) {

    private var context: Context? = context

    /**
     * The login screen is started first, and then the context is cast to Activity for the
     * transition; that cast throws if the context is not an Activity.
     */
    private fun navigateToLogin(sessionExpiredDialog: SessionExpiredDialog, dialog: DialogInterface, which: Int) {
        val intent = Intent(sessionExpiredDialog.context, LoginActivity::class.java)
        sessionExpiredDialog.context!!.startActivity(intent)
        (sessionExpiredDialog.context as Activity).overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
    }

    fun show() {
        // context is only ever set from the non-null constructor argument, so these !! calls do
        // not fail.
        AlertDialog.Builder(context!!, R.style.dialog)
                .setTitle(context!!.getString(R.string.dialog_title_session_expired))
                .setMessage(context!!.getString(R.string.dialog_message_session_expired))
                .setPositiveButton(android.R.string.ok, { dialog, which ->
                    navigateToLogin(this, dialog, which)
                })
                .show()
    }
}
