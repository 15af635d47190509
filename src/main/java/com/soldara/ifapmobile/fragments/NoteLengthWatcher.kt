/*
 * After each edit, writes the text's length into the note_text_length string resource and shows
 * the result in the text view as HTML.
 */
package com.soldara.ifapmobile.fragments

import android.text.Editable
import android.text.TextWatcher
import android.widget.TextView
import androidx.core.text.HtmlCompat
import com.ifap.mobile.R

class NoteLengthWatcher(
    private val fragment: GeometryMapFragment,
    private val textView: TextView,
): TextWatcher {
    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) { }
    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) { }

    override fun afterTextChanged(text: Editable) {
        val value = fragment.getString(R.string.note_text_length, "" + text.length)
        // Legacy mode parses the formatted string as HTML, so markup in the resource is rendered.
        textView.text = HtmlCompat.fromHtml(value, HtmlCompat.FROM_HTML_MODE_LEGACY)
    }
}
