/*
 * Each constant carries a string resource id read through getStateText, and toString turns the
 * constant name into display text.
 */
package com.soldara.ifapmobile.models;

import com.ifap.mobile.R;

import kotlin.text.StringsKt;

import java.util.Locale;

public enum ImageState {
    Stateless(R.string.state_stateless),
    Pending(R.string.state_pending),
    Accepted(R.string.state_accepted),
    Rejected(R.string.state_rejected),
    Error(R.string.state_error);

    private final int stateText;

    ImageState(int stateText) {
        this.stateText = stateText;
    }

    public final int getStateText() {
        return this.stateText;
    }

    @Override
    public String toString() {
        // The constant names are mixed case, so "Pending" becomes "pending" before it is passed to
        // StringsKt.capitalize.
        String name = this.name();
        // Locale.ROOT keeps the result independent of the device language.
        Locale locale = Locale.ROOT;
        String lowerCase = name.toLowerCase(locale);
        // All five constant names already start with one capital followed by lowercase letters, so
        // the result equals name(), for example Rejected.
        return StringsKt.capitalize(lowerCase, locale);
    }
}
