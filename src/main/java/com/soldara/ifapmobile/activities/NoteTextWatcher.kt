/*
 * Keeps a note's character counter and a button in step with an editable text. After each edit, it
 * shows the new length through a formatted string resource and enables the button only for
 * non-empty text. The before and during callbacks are empty, so all work runs once the edit is
 * applied.
 */
package com.soldara.ifapmobile.activities

import android.graphics.Color
import android.text.Editable
import android.text.TextWatcher
import android.widget.Button
import android.widget.TextView

import androidx.core.text.HtmlCompat

import com.ifap.mobile.R

class NoteTextWatcher(
    private val counterView: TextView,
    private val activity: ImageActivity,
    private val button: Button
) : TextWatcher {
    override fun beforeTextChanged(
        s: CharSequence,
        start: Int,
        count: Int,
        after: Int
    ) {
    }

    override fun onTextChanged(
        s: CharSequence,
        start: Int,
        before: Int,
        count: Int
    ) {
    }

    override fun afterTextChanged(s: Editable) {
        // The format string may hold HTML markup.
        counterView.text = HtmlCompat.fromHtml(
            activity.getString(R.string.note_text_length, s.length.toString()),
            HtmlCompat.FROM_HTML_MODE_LEGACY
        )

        // For example, deleting the last character disables the button and greys its label.
        if (s.isNotEmpty()) {
            button.isEnabled = true
            button.setTextColor(Color.WHITE)
        } else {
            button.isEnabled = false
            button.setTextColor(activity.resources.getColor(R.color.tab_not_selected))
        }
    }
}
