/*
 * Each constant pairs a string resource id with an integer enumID running 0 to 4 in declaration
 * order, so enumID equals ordinal() as long as that order is kept.
 */
package com.soldara.ifapmobile.models;

import com.ifap.mobile.R;

import kotlin.text.StringsKt;

import java.util.Locale;

public enum ImageScope {
    NOSCOPE(R.string.scope_no, 0),
    INSTALLMENT(R.string.scope_parcelario, 1),
    MONITORIZATION(R.string.scope_monitorizacao, 2),
    INVESTMENT(R.string.scope_investimento, 3),
    CONTROL(R.string.scope_controlo, 4);

    private final int scopeText;

    private final int enumID;

    ImageScope(int scopeText, int enumID) {
        this.scopeText = scopeText;
        this.enumID = enumID;
    }

    public final int getScopeText() {
        return scopeText;
    }

    public final int getEnumID() {
        return enumID;
    }

    @Override
    public String toString() {
        String name = this.name();
        // Locale.ROOT keeps the lowercasing independent of the device locale, so INSTALLMENT
        // always becomes "installment" and then "Installment".
        Locale locale = Locale.ROOT;
        String lowerCase = name.toLowerCase(locale);
        return StringsKt.capitalize(lowerCase, locale);
    }
}
