package com.soldara.ifapmobile;

import com.ifap.mobile.R;

/**
 * Styleable attribute sets read by the app's custom views.
 */
public final class AttributeIds {
    /** The custom-font views' attributes: index 0 is customFont, the OpenSans style name. */
    public static final int[] customFont = R.styleable.CustomFontTextView;

    private AttributeIds() {
    }
}
