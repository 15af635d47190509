/*
 * Provides a Button that loads an OpenSans font face named by a custom XML attribute when it is
 * inflated. If that font file cannot be loaded, the button keeps its default typeface.
 */
package com.soldara.ifapmobile.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

import com.soldara.ifapmobile.AttributeIds;

public class CustomFontButton extends Button {
    public CustomFontButton(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        applyCustomFont(context, attributeSet);
    }

    private void applyCustomFont(Context context, AttributeSet attributeSet) {
        TypedArray obtainStyledAttributes = context.obtainStyledAttributes(attributeSet, AttributeIds.customFont);
        // A value of Bold gives OpenSans-Bold.ttf. If the attribute is absent, getString returns
        // null and the name contains null, so the load fails.
        String fontFile = "OpenSans-" + obtainStyledAttributes.getString(0) + ".ttf";
        loadFontFromAsset(context, fontFile);
        // Recycled only after the value has been read, since the array may be reused once
        // recycled.
        obtainStyledAttributes.recycle();
    }

    /**
     * Any exception from createFromAsset gives false and leaves the current typeface in place.
     */
    public boolean loadFontFromAsset(Context context, String fontFile) {
        Typeface typeface;
        try {
            typeface = Typeface.createFromAsset(context.getAssets(), "fonts/" + fontFile);
        } catch (Exception e) {
            return false;
        }
        setTypeface(typeface);
        return true;
    }
}
