/*
 * Enables the button after each edit only while the text is non-empty.
 */
package com.soldara.ifapmobile.fragments

import android.text.Editable
import android.text.TextWatcher
import android.widget.Button

class NoteEmptyWatcher(
    private val button: Button,
): TextWatcher {
    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) { }
    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) { }

    override fun afterTextChanged(text: Editable) {
        button.isEnabled = text.isNotEmpty()
    }
}
